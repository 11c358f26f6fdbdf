/*
 * Builds the "newest row per external object" queries of the SharePoint DAOs: the row id filter
 * of a main query is replaced with a grouped subquery that picks the maximum id per group among
 * the filtered rows.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

final class SharePointNewestRows {

    private SharePointNewestRows() {
    }

    /**
     * @param mainQuery   a select whose filter holds the id column as "IN (:Id)"
     * @param filterIndexes columns filtering the subquery, used when they hold a value
     * @param groupIndexes  columns naming one external object
     */
    static String replaceIdFilter(Row row, String mainQuery, int[] filterIndexes, int[] groupIndexes) {
        int idIndex = row.getPrimaryIndexes()[0];
        String subQuery = RowUtils.createSelect(row, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumnsHavingValue(row, filterIndexes))
                .setGroupColumns(groupIndexes)
                .setMaxColumns(idIndex)
                .setOrderColumns(RowUtils.buildColumns(row)));
        subQuery = subQuery.substring(0, subQuery.length() - 1);
        return mainQuery.replace(":" + row.getColumnName(idIndex), subQuery);
    }
}
