/*
 * Describes the Office365DriveItems row as a set of parallel static arrays indexed by column
 * position. Entry i of each array belongs to the column whose *_INDEX constant is i. The typed
 * accessors read and write the row's value array at those positions. The metadata getters hand
 * back the shared static arrays, so every row reports the same layout.
 */
package com.company.office365.onedrive.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One drive item (folder or file) in one point. Indexes 0, 1, 2, 3, 4, 5, 8, 10 and 11 are fixed by callers (checksum indexes, getRecursive filters).
 */
public class DriveItemRow extends AbstractRow {

    /**
     * Fixed serialization id of the row class.
     */
    private static final long serialVersionUID = 3170562294487125833L;

    /**
     * Column positions: each one indexes the value array and the metadata arrays below, so
     * reordering any one of them breaks the match.
     */
    public static final int ID_INDEX = 0;
    public static final int NAME_INDEX = 1;
    public static final int EXTERNAL_ID_INDEX = 2;
    public static final int CREATED_INDEX = 3;
    public static final int MODIFIED_INDEX = 4;
    public static final int HASH_INDEX = 5;
    public static final int DRIVE_ID_INDEX = 6;
    public static final int SIZE_INDEX = 7;
    public static final int STATUS_INDEX = 8;
    public static final int CONTAINER_INDEX = 9;
    public static final int PARENT_ID_INDEX = 10;
    public static final int POINT_ID_INDEX = 11;
    public static final int CHECKSUM_INDEX = 12;
    public static final int E_TAG_INDEX = 13;
    public static final int MODIFIED_BY_INDEX = 14;
    public static final int CHUNK_COUNT_INDEX = 15;

    /**
     * Length of the value array each row allocates, one slot per column, 0 through 15.
     */
    public static final int TOTAL_COLUMN_COUNT = 16;

    /**
     * Lists all 16 positions in ascending order, 0 through 15.
     */
    public static final int[] COLUMN_INDEXES = {ID_INDEX, NAME_INDEX, EXTERNAL_ID_INDEX, CREATED_INDEX, MODIFIED_INDEX, HASH_INDEX, DRIVE_ID_INDEX, SIZE_INDEX, STATUS_INDEX, CONTAINER_INDEX, PARENT_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, E_TAG_INDEX, MODIFIED_BY_INDEX, CHUNK_COUNT_INDEX};

    public static final String ID_SUFFIX = "DI";
    public static final String TABLE_NAME = "Office365DriveItems";

    public static final String ID_COLUMN_NAME = "DriveItemId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalDriveItemId";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String HASH_COLUMN_NAME = "Hash";
    public static final String DRIVE_ID_COLUMN_NAME = "DriveId";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String STATUS_COLUMN_NAME = "Status";
    public static final String CONTAINER_COLUMN_NAME = "Container";
    public static final String PARENT_ID_COLUMN_NAME = "ParentDriveItemId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String E_TAG_COLUMN_NAME = "ETag";
    public static final String MODIFIED_BY_COLUMN_NAME = "ModifiedBy";
    public static final String CHUNK_COUNT_COLUMN_NAME = "ChunkCount";

    /**
     * Entry i is the SQL column name for position i, so DriveItemId sits at 0 and ChunkCount at
     * 15.
     */
    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, NAME_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, HASH_COLUMN_NAME, DRIVE_ID_COLUMN_NAME, SIZE_COLUMN_NAME, STATUS_COLUMN_NAME, CONTAINER_COLUMN_NAME, PARENT_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, E_TAG_COLUMN_NAME, MODIFIED_BY_COLUMN_NAME, CHUNK_COUNT_COLUMN_NAME};
    /**
     * Java type of each column. Status holds the Status type, Container a Boolean, and ChunkCount
     * an Integer.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, Timestamp.class, Timestamp.class, String.class, String.class, Long.class, Status.class, Boolean.class, String.class, String.class, String.class, String.class, String.class, Integer.class};
    /**
     * JDBC type of each column. Status is stored as CHAR, Size as BIGINT, and ChunkCount as
     * INTEGER.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.CHAR, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.INTEGER};

    /**
     * The primary key is the DriveItemId column alone.
     */
    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Nine nullable columns. Together with the seven in NOT_NULL_INDEXES they cover all 16
     * positions once each, since 9 + 7 = 16 with no overlap.
     */
    public static final int[] NULLABLE_INDEXES = {CREATED_INDEX, MODIFIED_INDEX, HASH_INDEX, SIZE_INDEX, CONTAINER_INDEX, PARENT_ID_INDEX, E_TAG_INDEX, MODIFIED_BY_INDEX, CHUNK_COUNT_INDEX};
    /**
     * Seven columns that must be set on every row: DriveItemId, Name, ExternalDriveItemId,
     * DriveId, Status, PointId and Checksum.
     */
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, NAME_INDEX, EXTERNAL_ID_INDEX, DRIVE_ID_INDEX, STATUS_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX};
    /**
     * Standard index kinds per position. Only positions 0, 2, 8, 11 and 12 carry one; every other
     * entry is null.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, IndexDefinition.STATUS, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, null, null, null};

    /**
     * Each setter stores its value at its column's position in the row's value array.
     */
    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return getGenericColumnValue(MODIFIED_INDEX);
    }

    public void setHash(String hash) {
        setColumnValue(HASH_INDEX, hash);
    }

    public String getHash() {
        return getGenericColumnValue(HASH_INDEX);
    }

    public void setDriveId(String driveId) {
        setColumnValue(DRIVE_ID_INDEX, driveId);
    }

    public String getDriveId() {
        return getGenericColumnValue(DRIVE_ID_INDEX);
    }

    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
    }

    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    public void setContainer(Boolean container) {
        setColumnValue(CONTAINER_INDEX, container);
    }

    /**
     * An unset or null Container reads as false, so a row counts as a folder only when the value
     * is explicitly TRUE.
     */
    public boolean isContainer() {
        return Boolean.TRUE.equals(getGenericColumnValue(CONTAINER_INDEX));
    }

    public void setParentId(String parentId) {
        setColumnValue(PARENT_ID_INDEX, parentId);
    }

    public String getParentId() {
        return getGenericColumnValue(PARENT_ID_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setChecksum(String checksum) {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum() {
        return getGenericColumnValue(CHECKSUM_INDEX);
    }

    public void setETag(String eTag) {
        setColumnValue(E_TAG_INDEX, eTag);
    }

    public String getETag() {
        return getGenericColumnValue(E_TAG_INDEX);
    }

    public void setModifiedBy(String modifiedBy) {
        setColumnValue(MODIFIED_BY_INDEX, modifiedBy);
    }

    public String getModifiedBy() {
        return getGenericColumnValue(MODIFIED_BY_INDEX);
    }

    public void setChunkCount(Integer chunkCount) {
        setColumnValue(CHUNK_COUNT_INDEX, chunkCount);
    }

    public Integer getChunkCount() {
        return getGenericColumnValue(CHUNK_COUNT_INDEX);
    }

    /**
     * Returns the shared static array, the same instance for every row.
     */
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
    public DriveItemRow newInstance() {
        // Returns a fresh empty row; no column values are carried over from this one.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static DriveItemRow me() {
        return new DriveItemRow();
    }

    public DriveItemRow() {
        // Every one of the 16 columns starts as null until a setter fills it.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
