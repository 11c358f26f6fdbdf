package com.company.office365.groups.dao;

import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.outlook.dao.OutlookDao;

/**
 * Group rows; the incremental-backup scripts live in the implementation's script folder.
 */
public interface GroupDao extends OutlookDao<GroupRow> {

    @Override
    default GroupRow get(String groupId) {
        GroupRow row = new GroupRow();
        row.setId(groupId);
        return get(row);
    }

}
