/*
 * Describes one user record as a fixed-width row of sixteen slots held by AbstractRow. Each
 * column's position, name, Java class, JDBC type, nullability and common index live in parallel
 * static arrays that share one ordering. Typed getters and setters read and write a slot through
 * its index constant, so the index constants and every parallel array must stay aligned position
 * by position. The metadata methods return the shared static arrays themselves rather than copies,
 * so every UserRow sees the same arrays and a write into one changes them for all rows.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class UserRow extends AbstractRow {

    private static final long serialVersionUID = -2422063254167761278L;

    /**
     * Positions in the backing Object array; each constant must match the slot of the same column
     * in COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES and COMMON_INDEXES.
     */
    public static final int ID_INDEX = 0;
    public static final int DISPLAY_NAME_INDEX = 1;
    public static final int GIVEN_NAME_INDEX = 2;
    public static final int JOB_TITLE_INDEX = 3;
    public static final int MAIL_INDEX = 4;
    public static final int MOBILE_PHONE_INDEX = 5;
    public static final int OFFICE_LOCATION_INDEX = 6;
    public static final int PREFERRED_LANGUAGE_INDEX = 7;
    public static final int SURNAME_INDEX = 8;
    public static final int PRINCIPAL_NAME_INDEX = 9;
    public static final int EXTERNAL_ID_INDEX = 10;
    public static final int POINT_ID_INDEX = 11;
    public static final int CHECKSUM_INDEX = 12;
    public static final int STATUS_INDEX = 13;
    public static final int TYPE_INDEX = 14;
    public static final int ARCHIVE_NAME_INDEX = 15;

    /**
     * Size of the array allocated in the constructor; it must equal the number of index constants,
     * here 16 for positions 0 to 15.
     */
    public static final int TOTAL_COLUMN_COUNT = 16;

    /**
     * Lists every index in column order; adding a column means adding it here as well as to each
     * parallel array and raising TOTAL_COLUMN_COUNT.
     */
    public static final int[] COLUMN_INDEXES = {ID_INDEX, DISPLAY_NAME_INDEX, GIVEN_NAME_INDEX, JOB_TITLE_INDEX, MAIL_INDEX, MOBILE_PHONE_INDEX, OFFICE_LOCATION_INDEX, PREFERRED_LANGUAGE_INDEX, SURNAME_INDEX, PRINCIPAL_NAME_INDEX, EXTERNAL_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX, TYPE_INDEX, ARCHIVE_NAME_INDEX};

    public static final String ID_SUFFIX = "OU";
    public static final String TABLE_NAME = "Office365Users";

    public static final String ID_COLUMN_NAME = "UserId";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String GIVEN_NAME_COLUMN_NAME = "GivenName";
    public static final String JOB_TITLE_COLUMN_NAME = "JobTitle";
    public static final String MAIL_COLUMN_NAME = "Mail";
    public static final String MOBILE_PHONE_COLUMN_NAME = "MobilePhone";
    public static final String OFFICE_LOCATION_COLUMN_NAME = "OfficeLocation";
    public static final String PREFERRED_LANGUAGE_COLUMN_NAME = "PreferredLanguage";
    public static final String SURNAME_COLUMN_NAME = "Surname";
    public static final String PRINCIPAL_NAME_COLUMN_NAME = "PrincipalName";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalUserId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String ARCHIVE_NAME_COLUMN_NAME = "ArchiveName";

    /**
     * Same order as the index constants, so COLUMN_NAMES[i] names the slot at index i, for example
     * COLUMN_NAMES[9] is PrincipalName.
     */
    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME, GIVEN_NAME_COLUMN_NAME, JOB_TITLE_COLUMN_NAME, MAIL_COLUMN_NAME, MOBILE_PHONE_COLUMN_NAME, OFFICE_LOCATION_COLUMN_NAME, PREFERRED_LANGUAGE_COLUMN_NAME, SURNAME_COLUMN_NAME, PRINCIPAL_NAME_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME, TYPE_COLUMN_NAME, ARCHIVE_NAME_COLUMN_NAME};
    /**
     * Every slot holds a String except 13, which holds Status, and 14, which holds UserType,
     * matching the types the typed accessors use.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Status.class, UserType.class, String.class};
    /**
     * The two enum-backed columns, Status and Type, map to CHAR and all others to VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.CHAR, JDBCType.VARCHAR};

    /**
     * UserId alone forms the primary key.
     */
    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * NULLABLE_INDEXES and NOT_NULL_INDEXES together cover all 16 slots with no overlap, 9
     * nullable plus 7 not-null, so a new column must go into exactly one of them.
     */
    public static final int[] NULLABLE_INDEXES = {GIVEN_NAME_INDEX, JOB_TITLE_INDEX, MAIL_INDEX, MOBILE_PHONE_INDEX, OFFICE_LOCATION_INDEX, PREFERRED_LANGUAGE_INDEX, SURNAME_INDEX, TYPE_INDEX, ARCHIVE_NAME_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, DISPLAY_NAME_INDEX, PRINCIPAL_NAME_INDEX, EXTERNAL_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * One entry per slot, aligned with the index constants; null means no common index for that
     * column, so only slots 0 and 10 to 13 carry definitions.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null, null, null, null, null, null, null, IndexDefinition.EXTERNAL_ID, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS, null, null};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        // The same getGenericColumnValue call returns String here and Status or UserType further
        // down, the result type being taken from each getter's declared return.
        return getGenericColumnValue(ID_INDEX);
    }

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName() {
        return getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setGivenName(String givenName) {
        setColumnValue(GIVEN_NAME_INDEX, givenName);
    }

    public String getGivenName() {
        return getGenericColumnValue(GIVEN_NAME_INDEX);
    }

    public void setJobTitle(String jobTitle) {
        setColumnValue(JOB_TITLE_INDEX, jobTitle);
    }

    public String getJobTitle() {
        return getGenericColumnValue(JOB_TITLE_INDEX);
    }

    public void setMail(String mail) {
        setColumnValue(MAIL_INDEX, mail);
    }

    public String getMail() {
        return getGenericColumnValue(MAIL_INDEX);
    }

    public void setMobilePhone(String mobilePhone) {
        setColumnValue(MOBILE_PHONE_INDEX, mobilePhone);
    }

    public String getMobilePhone() {
        return getGenericColumnValue(MOBILE_PHONE_INDEX);
    }

    public void setOfficeLocation(String officeLocation) {
        setColumnValue(OFFICE_LOCATION_INDEX, officeLocation);
    }

    public String getOfficeLocation() {
        return getGenericColumnValue(OFFICE_LOCATION_INDEX);
    }

    public void setPreferredLanguage(String preferredLanguage) {
        setColumnValue(PREFERRED_LANGUAGE_INDEX, preferredLanguage);
    }

    public String getPreferredLanguage() {
        return getGenericColumnValue(PREFERRED_LANGUAGE_INDEX);
    }

    public void setSurname(String surname) {
        setColumnValue(SURNAME_INDEX, surname);
    }

    public String getSurname() {
        return getGenericColumnValue(SURNAME_INDEX);
    }

    public void setPrincipalName(String principalName) {
        setColumnValue(PRINCIPAL_NAME_INDEX, principalName);
    }

    public String getPrincipalName() {
        return getGenericColumnValue(PRINCIPAL_NAME_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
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

    /**
     * Stores the enum object itself in slot 13, matching Status.class in COLUMN_CLASSES; the
     * setter does not enforce that this not-null column gets a value.
     */
    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    public void setType(UserType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public UserType getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setArchiveName(String archiveName) {
        setColumnValue(ARCHIVE_NAME_INDEX, archiveName);
    }

    public String getArchiveName() {
        return getGenericColumnValue(ARCHIVE_NAME_INDEX);
    }

    /**
     * Returns the static array directly, so all rows share it; the other metadata getters below do
     * the same.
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
     * Returns a new empty UserRow on every call, never this instance.
     */
    @Override
    public UserRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static UserRow me() {
        return new UserRow();
    }

    /**
     * All 16 slots start as null and receive values only through the setters.
     */
    public UserRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
