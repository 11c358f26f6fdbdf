/*
 * Graph teamworkTag of a team (beta); its members are counted, not listed.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TeamTag extends BaseResponse {

    private static final long serialVersionUID = 6093402441216627563L;

    private String displayName;
    private String description;
    private int memberCount;
}
