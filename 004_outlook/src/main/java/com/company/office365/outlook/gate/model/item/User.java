/*
 * Graph user.
 */
package com.company.office365.outlook.gate.model.item;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Also used as the user and the group of an Identity, so for a group most user fields stay null.
 */
@Getter
@Setter
public class User extends BaseResponse {
    private String displayName;
    private String givenName;
    private String surname;
    private String jobTitle;
    private String mail;
    private String email;
    private String mailNickname;
    private String mobilePhone;
    private String officeLocation;
    private String preferredLanguage;
    private String userPrincipalName;
    /**
     * Boolean wrapper, so an absent value stays null rather than false.
     */
    private Boolean accountEnabled;
    private PasswordProfile passwordProfile;
    /**
     * Each license stays an untyped map of its JSON properties, and nothing in it is checked when
     * reading.
     */
    private List<Map<String, Object>> assignedLicenses;
}
