/*
 * Reads one tab by id: the id goes onto an empty TabRow, which the inherited get(row) matches.
 */
package com.company.office365.teams.dao;

import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.teams.dao.model.TabRow;

/**
 * Channel tab rows.
 */
public interface TabDao extends OutlookDao<TabRow> {

    @Override
    default TabRow get(String tabId) {
        TabRow row = new TabRow();
        row.setId(tabId);
        return get(row);
    }

}
