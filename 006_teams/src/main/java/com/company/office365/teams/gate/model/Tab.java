/*
 * Graph teamsTab of a channel, listed with its Teams app expanded; a new tab names its app by the
 * teamsApp@odata.bind URL.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Tab extends BaseResponse {

    private static final long serialVersionUID = 3166716375839522315L;

    private String displayName;
    private String webUrl;
    private InstalledApp.TeamsApp teamsApp;
    private TeamsTabConfiguration configuration;
    @JsonProperty("teamsApp@odata.bind")
    private String teamAppBind;

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }
}
