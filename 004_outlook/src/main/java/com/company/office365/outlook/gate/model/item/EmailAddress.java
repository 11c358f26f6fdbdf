/*
 * Graph emailAddress: display name and SMTP address.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Used by Contact for its single emailAddress and its emailAddresses list, and by Folder for a
 * calendar's owner.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailAddress implements Serializable {
    private String name;
    /**
     * Kept as sent; nothing here checks its form.
     */
    private String address;
}
