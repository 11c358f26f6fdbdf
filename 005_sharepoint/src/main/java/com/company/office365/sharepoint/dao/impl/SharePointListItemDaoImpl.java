/*
 * Reads list item rows so that each external item appears at most once, as its newest stored row.
 * Both methods put an empty list in the filter row's id column and build a main select filtered on
 * id and status. SharePointNewestRows then replaces the id parameter with a subquery of the
 * largest id per site, list and item. Point, site and list values narrow only the subquery; status
 * narrows only the chosen rows.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointListItemDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class SharePointListItemDaoImpl extends AbstractDao<SharePointListItemRow> implements SharePointListItemDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list-item/%s";

    /**
     * Columns that narrow the newest-row subquery when the filter row holds them.
     */
    private static final int[] SUBQUERY_FILTER_INDEXES = {SharePointListItemRow.POINT_ID_INDEX,
            SharePointListItemRow.EXTERNAL_SITE_ID_INDEX, SharePointListItemRow.EXTERNAL_LIST_ID_INDEX};
    /**
     * Site, list and external id together name one item, so rows with the same external id in
     * different lists or sites each keep their own newest row.
     */
    private static final int[] GROUP_INDEXES = {SharePointListItemRow.EXTERNAL_SITE_ID_INDEX,
            SharePointListItemRow.EXTERNAL_LIST_ID_INDEX, SharePointListItemRow.EXTERNAL_ID_INDEX};

    public SharePointListItemDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    /**
     * The caller's builder gains the id and status filter columns and comes back changed.
     */
    @Override
    public List<SharePointListItemRow> getRecursive(SharePointListItemRow listItemRow, DaoCriteria.Builder builder) {
        MapSqlParameterSource parameters = RowUtils.mapSqlParameters(listItemRow);
        // This gives the main query an id filter over a set of ids, the "IN (:Id)" form
        // SharePointNewestRows expects. The caller's row keeps the empty list afterwards.
        listItemRow.setColumnValue(SharePointListItemRow.ID_INDEX, Collections.emptyList());
        String mainQuery = RowUtils.createSelect(listItemRow, builder
                .setFilterColumns(SharePointListItemRow.ID_INDEX, SharePointListItemRow.STATUS_INDEX));
        // Example: item X of list L stored as rows r1 and r2, with r2 the larger id. The subquery
        // picks r2 for group (site, L, X), so only r2 is mapped, and only when its status matches.
        return getSessionFactory().getDaoFactory().getSystemDao().query(
                SharePointNewestRows.replaceIdFilter(listItemRow, mainQuery, SUBQUERY_FILTER_INDEXES, GROUP_INDEXES),
                parameters, RowUtils.createMapper(getEmptyRow()));
    }

    /**
     * Uses a fresh builder, so no ordering or filters from a caller's builder apply to the count.
     */
    @Override
    public long getRecursiveCount(SharePointListItemRow listItemRow) {
        MapSqlParameterSource parameters = RowUtils.mapSqlParameters(listItemRow);
        listItemRow.setColumnValue(SharePointListItemRow.ID_INDEX, Collections.emptyList());
        String mainQuery = RowUtils.createSelect(listItemRow, DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(SharePointListItemRow.class))
                .setCountColumns(SharePointListItemRow.ID_INDEX)
                .setFilterColumns(SharePointListItemRow.ID_INDEX, SharePointListItemRow.STATUS_INDEX));
        // The count is read as a single long. It is zero when no newest row passes the status
        // filter.
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                SharePointNewestRows.replaceIdFilter(listItemRow, mainQuery, SUBQUERY_FILTER_INDEXES, GROUP_INDEXES),
                parameters, long.class);
    }
}
