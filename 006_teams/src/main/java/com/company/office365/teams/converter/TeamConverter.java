/*
 * Converts Teams teams into TeamRow records, keeping the external id, creation time and display
 * name. The reverse direction returns an empty Team.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.gate.model.Team;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class TeamConverter extends AbstractConverter<Team, TeamRow> {
	
	protected Converter<TeamRow, Team> row2dto() {
		return new Converter<TeamRow, Team>() {
			@Override
			public Team convert(TeamRow teamRow) {
				// No row field is copied, so every property of the returned team is unset.
				return new Team();
			}
		};
	}
	
	protected Converter<Team, TeamRow> dto2row() {
		return new Converter<Team, TeamRow>() {
			@Override
			public TeamRow convert(Team team) {
				TeamRow teamRow = new TeamRow();
				teamRow.setExternalId(team.getId());
				teamRow.setCreated(DatetimeUtils.getDateTimeZone(team.getCreatedDateTime()));
				// The display name is passed with a length of MAX_TEAM_LENGTH and an empty default.
				teamRow.setDisplayName(StringUtils.correctValue(team.getDisplayName(), "", TeamsUtil.MAX_TEAM_LENGTH));
				return teamRow;
			}
		};
	}
	
}
