/*
 * Reads one team by id: the id goes onto an empty TeamRow, which the inherited get(row) matches.
 */
package com.company.office365.teams.dao;

import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.teams.dao.model.TeamRow;

/**
 * Team rows.
 */
public interface TeamDao extends OutlookDao<TeamRow> {

    @Override
    default TeamRow get(String teamId) {
        TeamRow row = new TeamRow();
        row.setId(teamId);
        return get(row);
    }

}
