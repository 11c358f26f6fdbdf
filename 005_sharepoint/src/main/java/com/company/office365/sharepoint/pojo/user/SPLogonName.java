/*
 * The body of the ensureuser call: the logon name of the user to add to a site.
 */
package com.company.office365.sharepoint.pojo.user;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class SPLogonName implements Serializable {

    private static final long serialVersionUID = 4619570126785932470L;

    @JsonProperty("logonName")
    private final String logonName;

    private SPLogonName(String logonName) {
        this.logonName = logonName;
    }

    public static SPLogonName newEntity(String logonName) {
        return new SPLogonName(logonName);
    }
}
