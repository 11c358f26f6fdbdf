/*
 * Holds one drive record as a fixed array of 12 values, addressed by the *_INDEX constants.
 * Parallel static arrays describe each column by position: its name, Java class, JDBC type,
 * nullability and common index. The row framework reads these through the get*() overrides, and
 * the typed setters and getters read and write single slots by index. New rows come from the
 * constructor, me() or newInstance(), and all of them start with every slot null.
 */
package com.company.office365.onedrive.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.onedrive.gate.model.item.DriveType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One backed-up drive (a OneDrive, a site library or a group drive) in one point; column order is fixed by the parallel arrays below.
 */
public class DriveRow extends AbstractRow {

    private static final long serialVersionUID = -5838170093625497210L;

    /**
     * Each index is a position both in the value array and in every parallel array below. Adding a
     * column means appending an entry to all of them and raising TOTAL_COLUMN_COUNT to match.
     */
    public static final int ID_INDEX = 0;
    public static final int NAME_INDEX = 1;
    public static final int EXTERNAL_ID_INDEX = 2;
    public static final int CREATED_INDEX = 3;
    public static final int MODIFIED_INDEX = 4;
    public static final int TYPE_INDEX = 5;
    public static final int TOTAL_SIZE_INDEX = 6;
    public static final int USED_SIZE_INDEX = 7;
    public static final int RELATIONSHIP_INDEX = 8;
    public static final int POINT_ID_INDEX = 9;
    public static final int CHECKSUM_INDEX = 10;
    public static final int STATUS_INDEX = 11;

    /**
     * Sizes the value array built in the constructor, so it must equal the length of each parallel
     * array, which is 12 today.
     */
    public static final int TOTAL_COLUMN_COUNT = 12;

    /**
     * Lists every index once, in ascending order from 0 to 11.
     */
    public static final int[] COLUMN_INDEXES = {ID_INDEX, NAME_INDEX, EXTERNAL_ID_INDEX, CREATED_INDEX, MODIFIED_INDEX, TYPE_INDEX, TOTAL_SIZE_INDEX, USED_SIZE_INDEX, RELATIONSHIP_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    public static final String ID_SUFFIX = "DR";
    public static final String TABLE_NAME = "Office365Drives";

    public static final String ID_COLUMN_NAME = "DriveId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalDriveId";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String TOTAL_SIZE_COLUMN_NAME = "TotalSize";
    public static final String USED_SIZE_COLUMN_NAME = "UsedSize";
    public static final String RELATIONSHIP_COLUMN_NAME = "Relationship";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, NAME_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, TYPE_COLUMN_NAME, TOTAL_SIZE_COLUMN_NAME, USED_SIZE_COLUMN_NAME, RELATIONSHIP_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * The three enum columns (type, relationship and status) pair with JDBCType.CHAR in
     * COLUMN_TYPES. DriveRelationship and DriveType each carry a one-character id.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, Timestamp.class, Timestamp.class, DriveType.class, Long.class, Long.class, DriveRelationship.class, String.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.CHAR, JDBCType.BIGINT, JDBCType.BIGINT, JDBCType.CHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * NULLABLE_INDEXES and NOT_NULL_INDEXES split the 12 columns with no overlap. Indexes 3 to 7
     * (created, modified, type, total size and used size) may be null, and the other seven may
     * not.
     */
    public static final int[] NULLABLE_INDEXES = {CREATED_INDEX, MODIFIED_INDEX, TYPE_INDEX, TOTAL_SIZE_INDEX, USED_SIZE_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, NAME_INDEX, EXTERNAL_ID_INDEX, RELATIONSHIP_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Holds one entry per column, with null where the column has no common index. Entries are set
     * only at ID, EXTERNAL_ID, POINT_ID, CHECKSUM and STATUS.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        // The result type is taken from the call site, so the value stored in a slot must be of
        // the class listed for it in COLUMN_CLASSES.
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

    /**
     * Null is accepted here because TYPE_INDEX is listed in NULLABLE_INDEXES; the same holds for
     * the created, modified and both size setters.
     */
    public void setType(DriveType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public DriveType getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setTotalSize(Long totalSize) {
        setColumnValue(TOTAL_SIZE_INDEX, totalSize);
    }

    public Long getTotalSize() {
        return getGenericColumnValue(TOTAL_SIZE_INDEX);
    }

    public void setUsedSize(Long usedSize) {
        setColumnValue(USED_SIZE_INDEX, usedSize);
    }

    public Long getUsedSize() {
        return getGenericColumnValue(USED_SIZE_INDEX);
    }

    /**
     * Relationship, point id, checksum and status are not-null columns, so these must be set
     * before the row is written.
     */
    public void setRelationship(DriveRelationship relationship) {
        setColumnValue(RELATIONSHIP_INDEX, relationship);
    }

    public DriveRelationship getRelationship() {
        return getGenericColumnValue(RELATIONSHIP_INDEX);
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

    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * These getters return the shared static arrays themselves, so any change made by a caller
     * affects every DriveRow.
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

    /**
     * Returns a new empty row rather than a copy of this one.
     */
    @Override
    public DriveRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static DriveRow me() {
        return new DriveRow();
    }

    public DriveRow() {
        // Allocates TOTAL_COLUMN_COUNT slots, all of them null until set.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
