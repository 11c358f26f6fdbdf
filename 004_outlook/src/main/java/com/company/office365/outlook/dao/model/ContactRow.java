/*
 * Maps one row of the contact table to a 16-slot Object array handed to AbstractRow. Each column
 * has one index constant, name, Java class, JDBC type, nullability entry and optional index kind,
 * and every column has a typed setter and getter. The arrays are parallel and ordered by index, so
 * a column change touches the constant, TOTAL_COLUMN_COUNT and the same position in each array.
 * The same six columns are NOT NULL as in CalendarRow, but at other positions, so one class's
 * index constants cannot be used on the other.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One stored contact; the full contact is kept in its blob.
 */
public class ContactRow extends AbstractRow {

    /**
     * Fixes the serialized-form identifier; if rows are serialized, changing it breaks reading
     * ContactRows serialized earlier.
     */
    private static final long serialVersionUID = 498652101235200065L;

    /**
     * Positions run from 0 to 15 with no gaps; Modified sits at 5 and Created at 10, a different
     * order from CalendarRow.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int EMAIL_ADDRESS_INDEX = 2;
    public static final int DISPLAY_NAME_INDEX = 3;
    public static final int BUSINESS_PHONE_INDEX = 4;
    public static final int MODIFIED_INDEX = 5;
    public static final int CHANGE_KEY_INDEX = 6;
    public static final int FOLDER_ID_INDEX = 7;
    public static final int POINT_ID_INDEX = 8;
    public static final int CHECKSUM_INDEX = 9;
    public static final int CREATED_INDEX = 10;
    public static final int CELL_PHONE_INDEX = 11;
    public static final int CAR_PHONE_INDEX = 12;
    public static final int SIZE_INDEX = 13;
    public static final int IMMUTABLE_ID_INDEX = 14;
    public static final int STATUS_INDEX = 15;

    /**
     * Equals the highest index plus one, 16, and the length of every per-column array.
     */
    public static final int TOTAL_COLUMN_COUNT = 16;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, EMAIL_ADDRESS_INDEX, DISPLAY_NAME_INDEX, BUSINESS_PHONE_INDEX, MODIFIED_INDEX, CHANGE_KEY_INDEX, FOLDER_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, CREATED_INDEX, CELL_PHONE_INDEX, CAR_PHONE_INDEX, SIZE_INDEX, IMMUTABLE_ID_INDEX, STATUS_INDEX};

    public static final String ID_SUFFIX = "OC";
    public static final String TABLE_NAME = "OutlookContacts";

    public static final String ID_COLUMN_NAME = "ContactId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalId";
    public static final String EMAIL_ADDRESS_COLUMN_NAME = "EmailAddress";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String BUSINESS_PHONE_COLUMN_NAME = "BusinessPhone";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String CHANGE_KEY_COLUMN_NAME = "ChangeKey";
    public static final String FOLDER_ID_COLUMN_NAME = "FolderId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String CELL_PHONE_COLUMN_NAME = "CellPhone";
    public static final String CAR_PHONE_COLUMN_NAME = "CarPhone";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String IMMUTABLE_ID_COLUMN_NAME = "ImmutableId";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, EMAIL_ADDRESS_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME, BUSINESS_PHONE_COLUMN_NAME, MODIFIED_COLUMN_NAME, CHANGE_KEY_COLUMN_NAME, FOLDER_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, CREATED_COLUMN_NAME, CELL_PHONE_COLUMN_NAME, CAR_PHONE_COLUMN_NAME, SIZE_COLUMN_NAME, IMMUTABLE_ID_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Timestamps sit at 5 and 10, a Long mapped to BIGINT at 13, and a Status object at 15 whose
     * JDBC type is CHAR. Every other column is a String mapped to VARCHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, Timestamp.class, String.class, String.class, String.class, String.class, Timestamp.class, String.class, String.class, Long.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Ten nullable and six NOT NULL columns name each of the 16 positions once; every contact
     * field, the phone numbers and size included, may be absent.
     */
    public static final int[] NULLABLE_INDEXES = {EMAIL_ADDRESS_INDEX, DISPLAY_NAME_INDEX, BUSINESS_PHONE_INDEX, MODIFIED_INDEX, CHANGE_KEY_INDEX, CREATED_INDEX, CELL_PHONE_INDEX, CAR_PHONE_INDEX, SIZE_INDEX, IMMUTABLE_ID_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, FOLDER_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * INTERNAL_ID is at 0, EXTERNAL_ID at 1, POINT_ID at 8, CHECKSUM at 9 and STATUS at 15.
     * FolderId at 7 is NOT NULL but gets no index kind.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, null, null, null, null, null, IndexDefinition.STATUS};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setEmailAddress(String emailAddress) {
        setColumnValue(EMAIL_ADDRESS_INDEX, emailAddress);
    }

    public String getEmailAddress() {
        return getGenericColumnValue(EMAIL_ADDRESS_INDEX);
    }

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName() {
        return getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    /**
     * The three phone setters write separate nullable columns: BusinessPhone at 4, CellPhone at 11
     * and CarPhone at 12.
     */
    public void setBusinessPhone(String businessPhone) {
        setColumnValue(BUSINESS_PHONE_INDEX, businessPhone);
    }

    public String getBusinessPhone() {
        return getGenericColumnValue(BUSINESS_PHONE_INDEX);
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return getGenericColumnValue(MODIFIED_INDEX);
    }

    public void setChangeKey(String changeKey) {
        setColumnValue(CHANGE_KEY_INDEX, changeKey);
    }

    public String getChangeKey() {
        return getGenericColumnValue(CHANGE_KEY_INDEX);
    }

    public void setFolderId(String folderId) {
        setColumnValue(FOLDER_ID_INDEX, folderId);
    }

    public String getFolderId() {
        return getGenericColumnValue(FOLDER_ID_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    /**
     * Checksum sits at 9 here, directly after PointId, and both are NOT NULL with their own index
     * kinds.
     */
    public void setChecksum(String checksum) {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum() {
        return getGenericColumnValue(CHECKSUM_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
    }

    public void setCellPhone(String cellPhone) {
        setColumnValue(CELL_PHONE_INDEX, cellPhone);
    }

    public String getCellPhone() {
        return getGenericColumnValue(CELL_PHONE_INDEX);
    }

    public void setCarPhone(String carPhone) {
        setColumnValue(CAR_PHONE_INDEX, carPhone);
    }

    public String getCarPhone() {
        return getGenericColumnValue(CAR_PHONE_INDEX);
    }

    /**
     * Size is a nullable Long, so unboxing a null from getSize into a long would throw
     * NullPointerException.
     */
    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
    }

    public void setImmutableId(String immutableId) {
        setColumnValue(IMMUTABLE_ID_INDEX, immutableId);
    }

    public String getImmutableId() {
        return getGenericColumnValue(IMMUTABLE_ID_INDEX);
    }

    /**
     * Status is NOT NULL and has the STATUS index kind; it is stored as a Status object although
     * its column type is CHAR.
     */
    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    public Class<?>[] getClasses() {
        // Returns the static array itself, so entries written by a caller would change the column
        // classes for every ContactRow.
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
    public ContactRow newInstance() {
        // Builds a separate empty ContactRow through me(); the narrowed return type spares callers
        // a cast.
        return me();
    }

    public String getIdSuffix() {
        // Returns OC, which differs from the suffixes of the calendar, attachment, body and folder
        // rows.
        return ID_SUFFIX;
    }

    public static ContactRow me() {
        return new ContactRow();
    }

    public ContactRow() {
        // Supplies 16 slots, all null at first, so the six NOT NULL columns start unset until
        // their setters run.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
