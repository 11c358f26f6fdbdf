/*
 * Graph channel of a team.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok adds accessors for the fields; id and error come from BaseResponse.
 */
@Getter
@Setter
public class Channel extends BaseResponse {

    private static final long serialVersionUID = 2853305744434407125L;

    private String displayName;
    private String description;
    /**
     * Read through the JsonProperty names of ChannelMembershipType, so private maps to PRIVATE.
     */
    private ChannelMembershipType membershipType;
    private Timestamp createdDateTime;
    private String webUrl;
}
