/*
 * Spring component for team rows, built from AbstractDao alone with this class's script path.
 */
package com.company.office365.teams.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.teams.dao.TeamDao;
import com.company.office365.teams.dao.model.TeamRow;

import org.springframework.stereotype.Component;

@Component
public class TeamDaoImpl extends AbstractDao<TeamRow> implements TeamDao {

    /**
     * The trailing %s is a format slot inside the team script folder.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/team/%s";

    public TeamDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
