/*
 * One blob of a legacy per-point blob table, laid out like UserRow: the blob name and its bytes.
 * The table name of a point's blob table comes from SystemDao.getBlobTableName.
 */
package com.company.core.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class FileRow extends AbstractRow {

    private static final long serialVersionUID = -1826339071164094377L;

    /**
     * Column positions that index the names, classes and JDBC types arrays below, so changing one
     * position means changing every array.
     */
    public static final int FILE_ID_INDEX = 0;
    public static final int CONTENT_INDEX = 1;

    public static final int TOTAL_COLUMN_COUNT = 2;

    public static final int[] COLUMN_INDEXES = {FILE_ID_INDEX, CONTENT_INDEX};

    public static final String ID_SUFFIX = "FL";
    /**
     * Base name only: each point's blob table appends an underscore and the point id (see
     * SystemDaoImpl.getRecoveryPointBlobTable).
     */
    public static final String TABLE_NAME = "Blobs";

    public static final String FILE_ID_COLUMN_NAME = "FileId";
    public static final String CONTENT_COLUMN_NAME = "Content";

    public static final String[] COLUMN_NAMES = {FILE_ID_COLUMN_NAME, CONTENT_COLUMN_NAME};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, byte[].class};
    /**
     * The content is declared BINARY here, while the created table uses BLOB on SQLite and BYTEA
     * on PostgreSQL.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.BINARY};

    public static final int[] PRIMARY_INDEXES = {FILE_ID_INDEX};
    public static final int[] NULLABLE_INDEXES = {CONTENT_INDEX};
    public static final int[] NOT_NULL_INDEXES = {FILE_ID_INDEX};
    /**
     * One entry per column: the file id carries the internal id index and the content carries
     * none.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null};

    public Class<?>[] getClasses() {
        return COLUMN_CLASSES;
    }

    public JDBCType[] getColumnTypes() {
        return COLUMN_TYPES;
    }

    public String[] getColumnNames() {
        return COLUMN_NAMES;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public int[] getPrimaryIndexes() {
        return PRIMARY_INDEXES;
    }

    public int[] getNullableIndexes() {
        return NULLABLE_INDEXES;
    }

    public int[] getNotNullIndexes() {
        return NOT_NULL_INDEXES;
    }

    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    @Override
    public FileRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static FileRow me() {
        return new FileRow();
    }

    public FileRow() {
        // Both slots start as null; the slot array is sized by TOTAL_COLUMN_COUNT.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
