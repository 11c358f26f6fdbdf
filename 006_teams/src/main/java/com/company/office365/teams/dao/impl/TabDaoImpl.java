/*
 * Spring component for tab rows, built from AbstractDao alone with this class's script path.
 */
package com.company.office365.teams.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.teams.dao.TabDao;
import com.company.office365.teams.dao.model.TabRow;

import org.springframework.stereotype.Component;

@Component
public class TabDaoImpl extends AbstractDao<TabRow> implements TabDao {

    /**
     * The trailing %s is a format slot inside the tab script folder.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/tab/%s";

    public TabDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
