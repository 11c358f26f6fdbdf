/*
 * Graph passwordProfile used when a user is created.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Null fields are left out when written, so a profile with only a password sends no
 * forceChangePasswordNextSignIn.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PasswordProfile implements Serializable {
    private String password;
    /**
     * Boolean wrapper: when it is null the flag is omitted and the server applies its own default.
     */
    private Boolean forceChangePasswordNextSignIn;
}
