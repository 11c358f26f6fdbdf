/*
 * Graph group (groups/{id}); the recovery posts it back to create a group, so null fields are left out.
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.Timestamp;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Group extends BaseResponse {
    private String displayName;
    private String description;
    private String mail;
    private String mailNickname;
    private Boolean mailEnabled;
    private Boolean securityEnabled;
    private List<String> groupTypes;
    private List<String> creationOptions;
    private String visibility;
    private String theme;
    private Timestamp createdDateTime;
    private Timestamp renewedDateTime;
    private Timestamp expirationDateTime;

    /**
     * Name shown for the group: its display name.
     */
    @JsonIgnore
    public String getLabel() {
        return displayName;
    }
}
