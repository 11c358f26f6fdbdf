/*
 * Graph team.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok adds accessors; id and error come from BaseResponse, and BackupHandler treats a team
 * without an id as an error answer.
 */
@Getter
@Setter
public class Team extends BaseResponse {

    private static final long serialVersionUID = -3022826480400301543L;

    private String displayName;
    private String description;
    private Timestamp createdDateTime;
    private String webUrl;
}
