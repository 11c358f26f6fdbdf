/*
 * Maps one row of the folder table to a 12-slot Object array handed to AbstractRow. Each column is
 * described by index, name, Java class, JDBC type, nullability and optional index kind, and each
 * has a typed setter and getter. ParentId and UserId are nullable Strings. The per-column arrays
 * are parallel and ordered by index, so changing a column means editing its constant,
 * TOTAL_COLUMN_COUNT and the same position in every array.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * One stored mailbox folder, in the column layout of UserRow; ParentId is empty for a root folder.
 */
public class FolderRow extends AbstractRow {

    /**
     * Fixes the serialized-form identifier; if rows are serialized, changing it breaks reading
     * FolderRows serialized earlier.
     */
    private static final long serialVersionUID = 3512850158261512650L;

    /**
     * Positions run from 0 to 11 with no gaps; ExternalId sits at 3 here, not at 1 as in the
     * calendar and contact rows.
     */
    public static final int ID_INDEX = 0;
    public static final int DISPLAY_NAME_INDEX = 1;
    public static final int WELL_KNOWN_NAME_INDEX = 2;
    public static final int EXTERNAL_ID_INDEX = 3;
    public static final int TYPE_INDEX = 4;
    public static final int USER_ID_INDEX = 5;
    public static final int PARENT_ID_INDEX = 6;
    public static final int POINT_ID_INDEX = 7;
    public static final int CHECKSUM_INDEX = 8;
    public static final int STATUS_INDEX = 9;
    public static final int READ_ONLY_INDEX = 10;
    public static final int DESCRIPTION_INDEX = 11;

    /**
     * Twelve, the highest index plus one and the length of every per-column array.
     */
    public static final int TOTAL_COLUMN_COUNT = 12;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, DISPLAY_NAME_INDEX, WELL_KNOWN_NAME_INDEX, EXTERNAL_ID_INDEX, TYPE_INDEX, USER_ID_INDEX, PARENT_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX, READ_ONLY_INDEX, DESCRIPTION_INDEX};

    public static final String ID_SUFFIX = "OF";
    public static final String TABLE_NAME = "OutlookFolders";

    public static final String ID_COLUMN_NAME = "FolderId";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String WELL_KNOWN_NAME_COLUMN_NAME = "WellKnownName";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalId";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String USER_ID_COLUMN_NAME = "UserId";
    public static final String PARENT_ID_COLUMN_NAME = "ParentId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";
    public static final String READ_ONLY_COLUMN_NAME = "ReadOnly";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME, WELL_KNOWN_NAME_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, TYPE_COLUMN_NAME, USER_ID_COLUMN_NAME, PARENT_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME, READ_ONLY_COLUMN_NAME, DESCRIPTION_COLUMN_NAME};
    /**
     * Type at 4 holds a FolderType object and Status at 9 a Status object, both with JDBC type
     * CHAR. ReadOnly at 10 is a Boolean, and every other column is a String mapped to VARCHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, FolderType.class, String.class, String.class, String.class, String.class, Status.class, Boolean.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.BOOLEAN, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Six nullable and six NOT NULL columns cover all 12 positions once. UserId and ParentId are
     * among the nullable ones, so a folder row can lack either.
     */
    public static final int[] NULLABLE_INDEXES = {DISPLAY_NAME_INDEX, WELL_KNOWN_NAME_INDEX, USER_ID_INDEX, PARENT_ID_INDEX, READ_ONLY_INDEX, DESCRIPTION_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, TYPE_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Index kinds sit at 0, 3, 7, 8 and 9; Type at 4 is NOT NULL but gets none.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, IndexDefinition.EXTERNAL_ID, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS, null, null};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName() {
        return getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setWellKnownName(String wellKnownName) {
        setColumnValue(WELL_KNOWN_NAME_INDEX, wellKnownName);
    }

    public String getWellKnownName() {
        return getGenericColumnValue(WELL_KNOWN_NAME_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    /**
     * Type is a NOT NULL FolderType, so every folder row needs one set.
     */
    public void setType(FolderType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public FolderType getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setUserId(String userId) {
        setColumnValue(USER_ID_INDEX, userId);
    }

    public String getUserId() {
        return getGenericColumnValue(USER_ID_INDEX);
    }

    /**
     * Stores whatever String the caller passes; nothing in this class checks it against the ids of
     * other FolderRows.
     */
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

    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    public void setReadOnly(Boolean readOnly) {
        setColumnValue(READ_ONLY_INDEX, readOnly);
    }

    /**
     * May return null, since ReadOnly is nullable; unboxing that null into a boolean throws
     * NullPointerException.
     */
    public Boolean isReadOnly() {
        return getGenericColumnValue(READ_ONLY_INDEX);
    }

    public void setDescription(String description) {
        setColumnValue(DESCRIPTION_INDEX, description);
    }

    public String getDescription() {
        return getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public Class<?>[] getClasses() {
        // Returns the shared static array, so a caller writing into it alters the column classes
        // of every FolderRow.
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
    public FolderRow newInstance() {
        // Gives a separate empty FolderRow through me(), typed as FolderRow so no cast is needed.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static FolderRow me() {
        return new FolderRow();
    }

    public FolderRow() {
        // Twelve null slots at first, so the six NOT NULL columns stay unset until their setters
        // are called.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
