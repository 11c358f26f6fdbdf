/*
 * Provides the default data-access steps for incremental backups of one row type, using SQL
 * scripts loaded from getScriptPath(). The delta workflow starts with copyLastSavepointIntoTemp,
 * which fills a temp table from the parent points' last savepoint. getTempLastSavepoint,
 * deleteTempLastSavepoint, markDeleted and getDeleted then work on that table. Every temp-table
 * script passes through queryWithTempTable, which in parallel mode swaps the shared temp table
 * name for a per-thread name kept in getUniqTempTableName. The other methods run point-scoped
 * reads, searches, duplicate checks and moves through the session factory's system DAO.
 */
package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.jdbc.TempTableConnection;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface IncrementalBackupDao<T extends Row> extends Dao<T> {

    /**
     * Row cap bound as the Limit parameter by move, getDuplicates and search; getDeleted binds its
     * own cap of 100 instead.
     */
    int DEFAULT_LIMIT = 1_000;
    /**
     * Named-parameter keys that the loaded scripts must spell the same way; PointId carries a
     * single point id in the getRowList paths but the whole parent-id list in search.
     */
    String PARAM_NAME_POINT_ID = "PointId";
    String PARAM_NAME_FROM_POINT_ID = "FromPointId";
    String PARAM_NAME_TO_POINT_ID = "ToPointId";
    String PARAM_NAME_POINT_IDS = "PointIds";
    String PARAM_NAME_EXTERNAL_IDS = "ExternalIds";
    String PARAM_NAME_IDS = "Ids";
    String PARAM_NAME_STATUS = "Status";
    String PARAM_NAME_NAME = "Name";
    String PARAM_SEARCH_TEXT = "searchText";

    String getScriptPath();

    /**
     * Per-thread holder of the unique temp table name: queryWithTempTable sets it when the copy
     * script runs in parallel mode and reads it for every later temp-table script on the same
     * thread.
     */
    ThreadLocal<String> getUniqTempTableName();

    /**
     * Serves both as the source of the table name from which the temp table name is derived and as
     * the prototype for every row mapper built here.
     */
    T getEmptyRow();

    SessionFactory<?, ?> getSessionFactory();

    default void copyLastSavepointIntoTemp(
            SessionFactory<?, ?> sessionFactory,
            PointRow pointRow,
            Row entityRow,
            Map<String, String> masterExternalIds
    ) {
        // Only incremental points need a delta baseline, so any other backup type returns without
        // touching the temp table.
        if (!Objects.equals(BackupType.INCREMENTAL, pointRow.getType())) {
            return;
        }

        List<PointRow> pointRows = sessionFactory.getDaoFactory().getPointDao().getAllParent(pointRow.getId());
        // With no parent points, a point row with a fresh random id is added, so the PointIds list
        // bound below always has at least one entry.
        if (pointRows.isEmpty()) {
            PointRow fakePointRow = new PointRow();
            fakePointRow.setId(StringUtils.uuid());

            pointRows.add(fakePointRow);
        }

        sessionFactory.info("Prepare previous backups for getting delta!");

        // Entity fields become parameters first and parent ids next; masterExternalIds entries are
        // added last, so a key repeated there ends up with the map's value.
        MapSqlParameterSource params = RowUtils.mapSqlParameters(entityRow);
        params.addValue(PARAM_NAME_POINT_IDS, pointRows.stream().map(PointRow::getId).collect(Collectors.toList()));
        if (Objects.nonNull(masterExternalIds)) {
            masterExternalIds.forEach(params::addValue);
        }

        // This script name makes queryWithTempTable drop the temp table and, in parallel mode,
        // pick a new per-thread name, so this call must come before the other temp-table methods
        // on the same thread.
        int count = updateTempTable(queryWithTempTable("copy-last-savepoint-into-temp.sql"), params);

        sessionFactory.info("Prepared {} items!", count);
    }

    default List<T> getTempLastSavepoint(List<String> externalIds) {
        // An empty id list returns an empty result without running the query.
        if (externalIds.isEmpty()) {
            return Collections.emptyList();
        }

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(PARAM_NAME_EXTERNAL_IDS, externalIds);

        return queryTempTable(queryWithTempTable("select-temp-last-savepoint.sql"), params);
    }

    default int deleteTempLastSavepoint(List<String> ids) {
        // An empty id list returns 0 without running the delete.
        if (ids.isEmpty()) {
            return 0;
        }

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(PARAM_NAME_IDS, ids);

        return updateTempTable(queryWithTempTable("delete-temp-last-savepoint.sql"), params);
    }

    /**
     * Runs through updateTempTable with the id of Status.DELETE bound as Status; the script
     * text still gets the per-thread table name from queryWithTempTable.
     */
    default int markDeleted() {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(PARAM_NAME_STATUS, Status.DELETE.getId());

        return updateTempTable(queryWithTempTable("mark-delete.sql"), params);
    }

    default List<T> getRowList(
            String scriptName,
            PointRow pointRow,
            String paramNameFilterId,
            String filterId,
            DaoCriteria daoCriteria
    ) {
        // Delegates to RepositoryUtil with PointId as the point parameter name and getEmptyRow()
        // as the row prototype; the overloads without criteria pass null here.
        return RepositoryUtil.getRowList(
                getSessionFactory(),
                getScriptPath(),
                scriptName,
                PARAM_NAME_POINT_ID,
                pointRow,
                paramNameFilterId,
                filterId,
                daoCriteria,
                getEmptyRow()
        );
    }

    default List<T> getRowList(
            String scriptName,
            PointRow pointRow,
            String paramNameFilterId,
            String filterId
    ) {
        return getRowList(scriptName, pointRow, paramNameFilterId, filterId, null);
    }

    default T getFirstRow(
            String scriptName,
            PointRow pointRow,
            String paramNameFilterId,
            String filterId
    ) {
        // Runs the full list query and keeps only the first row, returning null when nothing
        // matches.
        return getRowList(scriptName, pointRow, paramNameFilterId, filterId, null)
                .stream()
                .findFirst()
                .orElse(null);
    }

    default List<T> getRowList(
            String scriptName,
            PointRow pointRow,
            String paramNameFilterId1,
            String filterId1,
            String paramNameFilterId2,
            String filterId2,
            DaoCriteria daoCriteria
    ) {
        // Two-filter form of the delegation above, with both filter names and values passed
        // through unchanged.
        return RepositoryUtil.getRowList(
                getSessionFactory(),
                getScriptPath(),
                scriptName,
                PARAM_NAME_POINT_ID,
                pointRow,
                paramNameFilterId1,
                filterId1,
                paramNameFilterId2,
                filterId2,
                daoCriteria,
                getEmptyRow()
        );
    }

    default List<T> getRowList(
            String scriptName,
            PointRow pointRow,
            String paramNameFilterId1,
            String filterId1,
            String paramNameFilterId2,
            String filterId2
    ) {
        return getRowList(
                scriptName,
                pointRow,
                paramNameFilterId1,
                filterId1,
                paramNameFilterId2,
                filterId2,
                null
        );
    }

    default List<T> getRecursive(
            PointRow pointRow,
            String paramNameFilterId,
            String filterId,
            DaoCriteria daoCriteria
    ) {
        // Fixes the script to select-recursive.sql and leaves the single filter and criteria to
        // the caller.
        return getRowList("select-recursive.sql", pointRow, paramNameFilterId, filterId, daoCriteria);
    }

    default List<T> getRecursive(
            PointRow pointRow,
            String paramNameFilterId,
            String filterId
    ) {
        return getRecursive(pointRow, paramNameFilterId, filterId, null);
    }

    default List<T> getRecursiveFull(
            PointRow pointRow,
            DaoCriteria daoCriteria
    ) {
        // Takes no filter at all; only the point and the criteria reach select-recursive-full.sql.
        return RepositoryUtil.getRowList(
                getSessionFactory(),
                getScriptPath(),
                "select-recursive-full.sql",
                PARAM_NAME_POINT_ID,
                pointRow,
                daoCriteria,
                getEmptyRow()
        );
    }

    default int move(PointRow fromPointRow, PointRow toPointRow) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(PARAM_NAME_FROM_POINT_ID, fromPointRow.getId());
        params.addValue(PARAM_NAME_TO_POINT_ID, toPointRow.getId());
        params.addValue("Limit", DEFAULT_LIMIT);

        // Loads the plain script rather than going through queryWithTempTable, so no temp-table
        // renaming applies; the result is the update count from the system DAO.
        return getSessionFactory().getDaoFactory().getSystemDao().update(
                SqlUtils.loadScript(getScriptPath(), "move.sql"),
                params
        );
    }

    default List<T> getDuplicates(PointRow pointRow) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(PARAM_NAME_POINT_ID, pointRow.getId());
        params.addValue("Limit", DEFAULT_LIMIT);
        // Binds both the point's own id and the ids of all its parents from the point DAO.
        params.addValue(PARAM_NAME_POINT_IDS, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        String query = "";
        // The optimized script is used only when the odUseOptimizedQuery argument is true; if that
        // flag is off or the script loads empty, select-duplicates.sql is used instead.
        if (ProtobufUtil.getJavaBoolArg(getSessionFactory(), "odUseOptimizedQuery")) {
            query = SqlUtils.loadScript(getScriptPath(), "select-duplicates-optimized.sql");
        }

        if (StringUtils.isEmpty(query)) {
            query = SqlUtils.loadScript(getScriptPath(), "select-duplicates.sql");
        }

        return getSessionFactory().getDaoFactory().getSystemDao().query(
                query,
                params,
                RowUtils.createMapper(getEmptyRow())
        );
    }

    default List<T> search(
            PointRow pointRow,
            String parentIdParamName,
            String parentIdValue,
            String searchParamName,
            String searchValue
    ) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Unlike the getRowList paths, PointId here is bound to the list of all parent ids of the
        // point.
        params.addValue(PARAM_NAME_POINT_ID, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        if (Objects.nonNull(parentIdParamName)) {
            params.addValue(parentIdParamName, parentIdValue);
        }
        // searchValue must not be null; it is lowercased and wrapped in %, so Report becomes
        // %report%. The parent filter is bound only when its name is non-null.
        params.addValue(searchParamName, StringUtils.wrap(searchValue.toLowerCase(), "%"));
        params.addValue("Limit", DEFAULT_LIMIT);

        return getSessionFactory().getDaoFactory().getSystemDao().query(
                SqlUtils.loadScript(getScriptPath(), "search.sql"),
                params,
                RowUtils.createMapper(getEmptyRow())
        );
    }

    default List<T> searchBySearchText(
            PointRow pointRow,
            String parentIdParamName,
            String parentIdValue,
            String searchValue
    ) {
        // Searches on the searchText parameter while keeping the optional parent filter.
        return search(pointRow, parentIdParamName, parentIdValue, PARAM_SEARCH_TEXT, searchValue);
    }

    default List<T> search(
            PointRow pointRow,
            String searchParamName,
            String searchValue
    ) {
        return search(pointRow, null, null, searchParamName, searchValue);
    }

    default List<T> search(
            PointRow pointRow,
            String searchValue
    ) {
        // Searches on the Name parameter with no parent filter.
        return search(pointRow, null, null, PARAM_NAME_NAME, searchValue);
    }

    default List<T> getDeleted() {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Caps the result at 100 rows and binds the cap explicitly as an SQL integer.
        params.addValue("Limit", 100, Types.INTEGER);

        return queryTempTable(queryWithTempTable("select-deleted.sql"), params);
    }

    /**
     * Loads a script and adapts its temp table name to the session and thread; the shared name is
     * an underscore plus the row's table name, so item becomes _item.
     */
    default String queryWithTempTable(String scriptName) {
        boolean parallelProcessing = isParallelProcessing();

        ThreadLocal<String> uniqTempTableName = getUniqTempTableName();
        String tempTableName = '_' + getEmptyRow().getTableName();

        // Only the copy script resets temp tables. It drops the shared name; in parallel mode it
        // also drops the thread's previous unique table, then generates a name such as _item_ plus
        // a random uuid and drops that as well.
        if (Objects.equals(scriptName, "copy-last-savepoint-into-temp.sql")) {
            dropTempTable(tempTableName);
            if (parallelProcessing) {
                if (StringUtils.notEmpty(uniqTempTableName.get())) {
                    getSessionFactory().getDaoFactory().getSystemDao().dropTable(uniqTempTableName.get());
                }

                uniqTempTableName.set(tempTableName + '_' + StringUtils.uuid());

                getSessionFactory().getDaoFactory().getSystemDao().dropTable(uniqTempTableName.get());
            }
        }

        String query = SqlUtils.loadScript(getScriptPath(), scriptName);

        // For stream sessions every " TEMPORARY " keyword is removed from the script, so any table
        // it creates is not temporary.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            query = query.replace(" TEMPORARY ", " ");
        }

        // In parallel mode every occurrence of the shared name in the script text becomes the
        // thread's unique name. When this thread has no name yet, the shared name is kept.
        return parallelProcessing
                ? query.replace(
                tempTableName,
                CommonUtils.valueOrDefault(uniqTempTableName.get(), tempTableName)
        )
                : query;
    }

    /**
     * Uses the TempTableConnection found for this session factory and DAO when there is one,
     * otherwise the system DAO; the name is double-quoted so its case is kept.
     */
    private void dropTempTable(String tableName) {
        TempTableConnection tempTableConnection = TempTableConnection.find(getSessionFactory(), this);
        if (Objects.isNull(tempTableConnection)) {
            getSessionFactory().getDaoFactory().getSystemDao().dropTable(tableName);
        } else {
            tempTableConnection.execute(template -> {
                template.getJdbcTemplate().execute("DROP TABLE IF EXISTS \"" + tableName + "\";");
                return null;
            });
        }
    }

    /**
     * Same connection choice as dropTempTable; returns the affected row count.
     */
    private int updateTempTable(String query, MapSqlParameterSource params) {
        TempTableConnection tempTableConnection = TempTableConnection.find(getSessionFactory(), this);
        if (Objects.isNull(tempTableConnection)) {
            return getSessionFactory().getDaoFactory().getSystemDao().update(query, params);
        }

        return tempTableConnection.<Integer>execute(template -> template.update(query, params));
    }

    /**
     * Same connection choice as dropTempTable; each result row is mapped with a mapper built from
     * getEmptyRow().
     */
    private List<T> queryTempTable(String query, MapSqlParameterSource params) {
        TempTableConnection tempTableConnection = TempTableConnection.find(getSessionFactory(), this);
        if (Objects.isNull(tempTableConnection)) {
            return getSessionFactory().getDaoFactory().getSystemDao().query(
                    query,
                    params,
                    RowUtils.createMapper(getEmptyRow())
            );
        }

        return tempTableConnection.<List<T>>execute(template -> template.query(query, params, RowUtils.createMapper(getEmptyRow())));
    }

    /**
     * SaaS sessions never run in parallel mode. Otherwise only the three SHARE_POINT_* product
     * types do, and only when the configured site thread count is above 1, so 4 gives true and 1
     * gives false.
     */
    private boolean isParallelProcessing() {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            return false;
        }

        switch (RepositoryUtil.getProductType(getSessionFactory())) {
            case SHARE_POINT_GROUP_SITE:
            case SHARE_POINT_PERSONAL_SITE:
            case SHARE_POINT_NON_PERSONAL_SITE:
                return ApplicationContextProvider.getIntProperty("sharepoint.site.backup.max.thread.count") > 1;
            default:
                return false;
        }
    }
}
