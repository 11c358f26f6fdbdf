/*
 * Spring component for list rows that adds a count of each external list's newest row.
 * getRecursiveCount turns the filter row's id into an empty list and builds a counting select
 * filtered on id and status. SharePointNewestRows then swaps the id parameter for a
 * largest-id-per-external-list subquery, narrowed by point and site when those hold values.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointListDao;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.Collections;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class SharePointListDaoImpl extends AbstractDao<SharePointListRow> implements SharePointListDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list/%s";

    public SharePointListDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    /**
     * Counts the newest rows of the lists among the row's points (and its site, when set) that
     * match the row's status filter.
     */
    @Override
    public long getRecursiveCount(SharePointListRow listRow) {
        MapSqlParameterSource parameters = RowUtils.mapSqlParameters(listRow);
        // The caller's row keeps this empty id list after the call returns.
        listRow.setColumnValue(SharePointListRow.ID_INDEX, Collections.emptyList());
        String mainQuery = RowUtils.createSelect(listRow, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(SharePointListRow.class))
                .setCountColumns(SharePointListRow.ID_INDEX)
                .setFilterColumns(SharePointListRow.ID_INDEX, SharePointListRow.STATUS_INDEX));
        // The subquery groups by external id alone, unlike list items. A list saved as rows in
        // three points of the filter counts once, and only if its newest row passes the status
        // filter; an older matching row is never counted instead.
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                SharePointNewestRows.replaceIdFilter(listRow, mainQuery,
                        new int[]{SharePointListRow.POINT_ID_INDEX, SharePointListRow.EXTERNAL_SITE_ID_INDEX},
                        new int[]{SharePointListRow.EXTERNAL_ID_INDEX}),
                parameters, long.class);
    }
}
