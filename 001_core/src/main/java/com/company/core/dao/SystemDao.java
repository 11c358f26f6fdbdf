/*
 * Declares the low-level database operations the DAOs share: named-parameter updates and queries,
 * table upkeep, and recovery-point blob tables.
 */
package com.company.core.dao;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.product.row.Row;

import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SystemDao extends Dao<Row> {

    boolean dropRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow);

    List<String> getUserAllTables();

    /**
     * Scans every user table for an exact, case-sensitive match with the point's blob table name;
     * an empty table list gives false.
     */
    default boolean existRecoveryPointBlobTable(PointRow pointRow) {
        String blobTable = getRecoveryPointBlobTable(pointRow);

        List<String> tables = getUserAllTables();
        for (String table : tables) {
            if (Objects.equals(table, blobTable)) {
                return true;
            }
        }

        return false;
    }

    boolean vacuumAnalyze(String tableName);

    boolean vacuumFull(String tableName);

    boolean createRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow);

    String getRecoveryPointBlobTable(PointRow pointRow);

    List<String> duplicateBlobId(String source, String target);

    int updatePointBlobId(String pointId, String oldBlobId, String newBlobId);

    String getBlobTableName(PointRow pointRow);

    boolean execute(String sql);

    /**
     * Common path for the named-parameter updates in IncrementalBackupDao, including move and
     * markDeleted.
     */
    int update(String sql, MapSqlParameterSource params);

    <T> List<T> query(String sql, MapSqlParameterSource params, RowMapper<T> rowMapper);

    <T> List<T> queryList(String sql, MapSqlParameterSource params, Class<T> type);

    <T> T singleQuery(String sql, MapSqlParameterSource params, Class<T> type);

    long rowCount(String tableName);

    long getSpace2Reuse();

    String getMaxId(String tableName, String columnName);

    /**
     * Called by queryWithTempTable to clear shared and per-thread temp tables before the copy
     * script runs.
     */
    void dropTable(String tableName);
}
