package com.company.office365.sharepoint.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;

import java.util.List;

public interface SharePointListColumnDao extends SharePointIdentifiableDao<SharePointListColumnRow> {

    /**
     * The columns of one list as seen from the point.
     */
    default List<SharePointListColumnRow> getListColumns(PointRow pointRow, String externalListId) {
        return getRecursive(pointRow, "ExternalListId", externalListId);
    }
}
