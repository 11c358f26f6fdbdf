/*
 * Plain SQL on the session's repository: generic named-parameter statements, table upkeep and the
 * legacy per-point blob tables. Statements that differ between PostgreSQL (SaaS) and SQLite
 * (stream) pick their form by the session's repository type.
 */
package com.company.core.dao.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.AbstractDao;
import com.company.core.dao.SystemDao;
import com.company.core.dao.model.FileRow;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.product.row.Row;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class SystemDaoImpl extends AbstractDao<Row> implements SystemDao {
    private static final String PATH_SCRIPT_FOLDER = "com/company/core/script/system/%s";

    public SystemDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    /**
     * Looks the repository provider up in the Spring context on each call and asks whether the
     * current session's repository is a stream (SQLite) one; otherwise the PostgreSQL form of a
     * statement is used.
     */
    private boolean isStream() {
        return ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory());
    }

    /**
     * Double quotes keep mixed-case names such as Blobs or FileId as written in PostgreSQL, which
     * folds unquoted identifiers to lower case. SQLite accepts the same quoting.
     */
    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    @Override
    public boolean dropRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow) {
        // Returns true once the drop has run; a database error propagates as an exception instead
        // of producing false.
        dropTable(getRecoveryPointBlobTable(pointRow));
        return true;
    }

    @Override
    public List<String> getUserAllTables() {
        // On SQLite, lists every table in sqlite_master; on PostgreSQL, lists only the tables of
        // the current schema.
        String sql = isStream()
                ? "SELECT name FROM sqlite_master WHERE type = 'table'"
                : "SELECT tablename FROM pg_tables WHERE schemaname = current_schema()";
        return getJdbcTemplate().queryForList(sql, String.class);
    }

    @Override
    public boolean vacuumAnalyze(String tableName) {
        // SQLite has no VACUUM ANALYZE, so on stream repositories only the statistics of that
        // table are refreshed.
        if (isStream()) {
            return execute("ANALYZE " + quote(tableName));
        }
        return execute("VACUUM ANALYZE " + quote(tableName));
    }

    @Override
    public boolean vacuumFull(String tableName) {
        // SQLite's VACUUM rebuilds the whole database file, so the table name is not used on
        // stream repositories.
        if (isStream()) {
            return execute("VACUUM");
        }
        return execute("VACUUM FULL " + quote(tableName));
    }

    @Override
    public boolean createRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow) {
        // IF NOT EXISTS makes a repeated call for the same point a no-op. The file id is the
        // primary key, and the content type is BLOB on SQLite and BYTEA on PostgreSQL.
        return execute(String.format("CREATE TABLE IF NOT EXISTS %s (%s VARCHAR(255) PRIMARY KEY, %s %s)",
                quote(getRecoveryPointBlobTable(pointRow)),
                quote(FileRow.FILE_ID_COLUMN_NAME),
                quote(FileRow.CONTENT_COLUMN_NAME),
                isStream() ? "BLOB" : "BYTEA"));
    }

    @Override
    public String getRecoveryPointBlobTable(PointRow pointRow) {
        // Appends the point id as it is. Example: a point with id P1 gets the table Blobs_P1.
        return FileRow.TABLE_NAME + "_" + pointRow.getId();
    }

    /**
     * Ids of the blobs present in both tables.
     */
    @Override
    public List<String> duplicateBlobId(String source, String target) {
        String column = quote(FileRow.FILE_ID_COLUMN_NAME);
        // An inner join on the file id column returns only the ids found in both tables.
        return getJdbcTemplate().queryForList(String.format("SELECT s.%s FROM %s s JOIN %s t ON s.%s = t.%s",
                column, quote(source), quote(target), column, column), String.class);
    }

    @Override
    public int updatePointBlobId(String pointId, String oldBlobId, String newBlobId) {
        PointRow pointRow = new PointRow();
        pointRow.setId(pointId);
        // The two ids are bound as named parameters; only the table and column names are formatted
        // into the SQL, because identifiers cannot be bound. Returns the number of rows changed, 0
        // when oldBlobId is absent.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("OldFileId", oldBlobId);
        params.addValue("NewFileId", newBlobId);
        String column = quote(FileRow.FILE_ID_COLUMN_NAME);
        return update(String.format("UPDATE %s SET %s = :NewFileId WHERE %s = :OldFileId",
                quote(getBlobTableName(pointRow)), column, column), params);
    }

    @Override
    public String getBlobTableName(PointRow pointRow) {
        return getRecoveryPointBlobTable(pointRow);
    }

    @Override
    public boolean execute(String sql) {
        // Returns true whenever the statement runs; failures surface as Spring's
        // DataAccessException rather than false.
        getJdbcTemplate().execute(sql);
        return true;
    }

    @Override
    public int update(String sql, MapSqlParameterSource params) {
        return getNamedParameterJdbcTemplate().update(sql, params);
    }

    @Override
    public <T> List<T> query(String sql, MapSqlParameterSource params, RowMapper<T> rowMapper) {
        return getNamedParameterJdbcTemplate().query(sql, params, rowMapper);
    }

    @Override
    public <T> List<T> queryList(String sql, MapSqlParameterSource params, Class<T> type) {
        return getNamedParameterJdbcTemplate().queryForList(sql, params, type);
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    @Override
    public <T> T singleQuery(String sql, MapSqlParameterSource params, Class<T> type) {
        List<T> values = queryList(sql, params, type);
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public long rowCount(String tableName) {
        // The zero fallback guards the unboxing of a null Long.
        Long count = getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM " + quote(tableName), Long.class);
        return count == null ? 0L : count;
    }

    /**
     * Bytes held by free pages (SQLite) or estimated dead tuples (PostgreSQL).
     */
    @Override
    public long getSpace2Reuse() {
        if (isStream()) {
            // Example: 10 free pages of 4096 bytes give 40960 bytes.
            Long pages = getJdbcTemplate().queryForObject("PRAGMA freelist_count", Long.class);
            Long pageSize = getJdbcTemplate().queryForObject("PRAGMA page_size", Long.class);
            return (pages == null ? 0L : pages) * (pageSize == null ? 0L : pageSize);
        }
        // Each table's size is scaled by its share of dead tuples, in integer arithmetic: 8192
        // bytes with 1 dead of 4 tuples gives 2048. GREATEST avoids dividing by zero on empty
        // tables, and COALESCE gives 0 when there are no user tables.
        Long space = getJdbcTemplate().queryForObject(
                "SELECT COALESCE(SUM(pg_relation_size(relid) * n_dead_tup / GREATEST(n_live_tup + n_dead_tup, 1)), 0)"
                        + " FROM pg_stat_user_tables", Long.class);
        return space == null ? 0L : space;
    }

    @Override
    public String getMaxId(String tableName, String columnName) {
        // An empty table yields one row holding null, so the result is null.
        return singleQuery(String.format("SELECT MAX(%s) FROM %s", quote(columnName), quote(tableName)),
                new MapSqlParameterSource(), String.class);
    }

    @Override
    public void dropTable(String tableName) {
        // IF EXISTS turns dropping a table that is not there into a no-op.
        execute("DROP TABLE IF EXISTS " + quote(tableName));
    }
}
