/*
 * Runs drive item queries whose SQL comes from script files in this class's folder, executing them
 * all through the system DAO. Counts split active items into folders and files, search widens a
 * point to its parent points, and the recursive select is built by embedding one generated select
 * inside another. Each method builds its own parameter source, so calls share no state beyond the
 * inherited session factory.
 */
package com.company.office365.onedrive.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.model.ActiveDriveItemCounts;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class DriveItemDaoImpl extends AbstractDao<DriveItemRow> implements DriveItemDao {

    /**
     * The %s is a slot for a script file name; the folder is passed to the AbstractDao
     * constructor.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/onedrive/script/drive-item/%s";
    private static final String ITEM_COUNT_COLUMN_NAME = "ItemCount";

    public DriveItemDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public ActiveDriveItemCounts getActiveCounts(List<String> pointIds) {
        // A null or empty point list returns zero counts without running any query.
        if (Objects.isNull(pointIds) || pointIds.isEmpty()) return new ActiveDriveItemCounts(0L, 0L);
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", pointIds);

        List<Pair<Boolean, Long>> rows = getSessionFactory().getDaoFactory().getSystemDao().query(getActiveCountQuery(), params,
                (resultSet, rowNumber) -> {
                    boolean container = resultSet.getBoolean("Container");
                    // The wasNull check keeps a NULL Container column from being read as false,
                    // which would count it as files.
                    return Pair.of(resultSet.wasNull() ? null : container, resultSet.getLong(ITEM_COUNT_COLUMN_NAME));
                });

        // Example: rows (true,3), (false,10), (null,4), (false,2) give 3 folders and 12 files; the
        // null row's 4 is dropped.
        long folderCount = 0L;
        long fileCount = 0L;
        for (Pair<Boolean, Long> row : rows) {
            // rows without a container flag are counted neither as folders nor as files
            if (Objects.isNull(row.getLeft())) continue;
            if (row.getLeft()) {
                folderCount += row.getRight();
            } else {
                fileCount += row.getRight();
            }
        }

        return new ActiveDriveItemCounts(folderCount, fileCount);
    }

    protected String getActiveCountQuery() {
        return SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_ACTIVE_COUNT_BY_CONTAINER);
    }

    @Override
    public long getRecursiveCount(List<PointRow> pointRows, String driveItemId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ParentDriveItemId", driveItemId);
        params.addValue("PointId", pointRows.stream().map(PointRow::getId).collect(Collectors.toList()));
        // A null or empty driveItemId keeps the count-null script, counting from the top; any
        // other value switches to the parent-keyed script.
        String query = SqlUtils.loadScript(getScriptPath(), "select-recursive-count-null.sql");
        if (StringUtils.notEmpty(driveItemId)) {
            query = SqlUtils.loadScript(getScriptPath(), "select-recursive-count.sql");
        }
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(query, params, long.class);
    }

    @Override
    public List<DriveItemRow> search(DriveItemRow driveItemRow) {
        // The row's point and every parent of it are searched, so the search covers items stored
        // under those points too.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(driveItemRow.getPointId()));
        params.addValue("DriveId", driveItemRow.getDriveId());
        params.addValue("ParentDriveItemId", driveItemRow.getParentId());
        // The name is lowercased before binding, so it must be non-null.
        params.addValue("Name", driveItemRow.getName().toLowerCase());
        params.addValue("Limit", 1000);
        String query = SqlUtils.loadScript(getScriptPath(), "search.sql");
        // Without a parent id the search-full script is used instead of the parent-scoped one.
        if (StringUtils.isEmpty(driveItemRow.getParentId())) {
            query = SqlUtils.loadScript(getScriptPath(), "search-full.sql");
        }
        // DELETE rows are removed after the query, so a full 1000-row result can shrink below the
        // limit.
        return getSessionFactory().getDaoFactory().getSystemDao().query(query, params, RowUtils.createMapper(getEmptyRow()))
                .stream().filter(row -> !Status.DELETE.equals(row.getStatus()))
                .collect(Collectors.toList());
    }

    @Override
    public Long size(String id, List<String> pointIds) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // This script binds lowercase points and id, unlike the capitalized names used elsewhere
        // in this class.
        params.addValue("points", pointIds);
        params.addValue("id", id);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils.loadScript(getScriptPath(), "size.sql"),
                params, long.class);
    }

    @Override
    public List<DriveItemRow> getRecursive(DriveItemRow driveItemRow, DaoCriteria.Builder builder) {
        // Parameters are captured before the id column is overwritten, so the row's original id
        // value stays bound.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(driveItemRow);
        driveItemRow.setColumnValue(DriveItemRow.ID_INDEX, Collections.emptyList());
        // The main select filters on the id and status columns and orders by created descending.
        String mainQuery = RowUtils.createSelect(driveItemRow, builder
                .setFilterColumns(RowUtils.buildColumns(driveItemRow, DriveItemRow.ID_INDEX, DriveItemRow.STATUS_INDEX))
                .setOrderColumns(RowUtils.buildColumns(DriveItemRow.class, DriveItemRow.CREATED_INDEX)).setOrder(Ordering.DESC));
        return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(driveItemRow, mainQuery), params, RowUtils.createMapper(getEmptyRow()));
    }

    private String getRecursive(DriveItemRow driveItemRow, String mainQuery) {
        // The inner select filters on the point id, groups by the external id, takes the maximum id
        // and orders by the row's columns.
        String secondQuery = RowUtils.createSelect(driveItemRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(driveItemRow, DriveItemRow.POINT_ID_INDEX))
                .setGroupColumns(RowUtils.buildColumns(driveItemRow, DriveItemRow.EXTERNAL_ID_INDEX))
                .setMaxColumns(RowUtils.buildColumns(driveItemRow, DriveItemRow.ID_INDEX))
                .setOrderColumns(RowUtils.buildColumns(driveItemRow)));
        // drop the last character so the select can be embedded as a subquery
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // Each :DriveItemId placeholder in the main query is replaced by the inner select text
        // itself, not a bound value.
        return mainQuery.replace(":DriveItemId", secondQuery);
    }

}
