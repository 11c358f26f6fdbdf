/*
 * Graph teamsAppInstallation of a team, listed with its Teams app expanded.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class InstalledApp extends BaseResponse {

    private static final long serialVersionUID = -4310150592867400069L;

    private TeamsApp teamsApp;

    /**
     * Graph teamsApp: the catalog app of an installation or a tab.
     */
    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TeamsApp implements Serializable {
        private String id;
        private String externalId;
        private String displayName;
    }
}
