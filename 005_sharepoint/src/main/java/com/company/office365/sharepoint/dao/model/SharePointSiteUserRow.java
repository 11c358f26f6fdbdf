/*
 * One user of a site (SharePoint REST siteusers) in one point; ParentId is the internal id of the site row.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * Keeps one site user as an array of 20 column values, with static parallel tables (names, Java
 * classes, JDBC types, nullability, common indexes) all ordered by the *_INDEX constants; the
 * accessors read and write single slots, and the getter overrides hand those tables to the base
 * class.
 */
public class SharePointSiteUserRow extends AbstractRow {

    private static final long serialVersionUID = 4139086444244258932L;

    /**
     * Slot positions 0 to 19 into the value array; every per-column array below lists its entries
     * in this same order, so inserting a column means renumbering the constants after it and
     * updating every array, TOTAL_COLUMN_COUNT included.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int PARENT_ID_INDEX = 2;
    public static final int EMAIL_INDEX = 3;
    public static final int IS_HIDDEN_IN_UI_INDEX = 4;
    public static final int IS_SITE_ADMIN_INDEX = 5;
    public static final int LOGIN_NAME_INDEX = 6;
    public static final int PRINCIPAL_TYPE_INDEX = 7;
    public static final int TITLE_INDEX = 8;
    public static final int USER_ID_INDEX = 9;
    public static final int NAME_ID_INDEX = 10;
    public static final int NAME_ID_ISSUER_INDEX = 11;
    public static final int IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX = 12;
    public static final int IS_SHARE_BY_EMAIL_GUEST_USER_INDEX = 13;
    public static final int EXPIRATION_INDEX = 14;
    public static final int USER_PRINCIPAL_NAME_INDEX = 15;
    public static final int EXTERNAL_SITE_ID_INDEX = 16;
    public static final int POINT_ID_INDEX = 17;
    public static final int CHECKSUM_INDEX = 18;
    public static final int STATUS_INDEX = 19;

    /**
     * Size of the value array made in the constructor; it must equal the highest index plus one,
     * here 19 + 1.
     */
    public static final int TOTAL_COLUMN_COUNT = 20;

    /**
     * Lists every index once in ascending order, so position i holds i.
     */
    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, PARENT_ID_INDEX, EMAIL_INDEX, IS_HIDDEN_IN_UI_INDEX, IS_SITE_ADMIN_INDEX, LOGIN_NAME_INDEX, PRINCIPAL_TYPE_INDEX, TITLE_INDEX, USER_ID_INDEX, NAME_ID_INDEX, NAME_ID_ISSUER_INDEX, IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX, IS_SHARE_BY_EMAIL_GUEST_USER_INDEX, EXPIRATION_INDEX, USER_PRINCIPAL_NAME_INDEX, EXTERNAL_SITE_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    public static final String ID_SUFFIX = "SU";
    public static final String TABLE_NAME = "SharePointSiteUsers";

    /**
     * Column names of the table; COLUMN_NAMES puts them in index order.
     */
    public static final String ID_COLUMN_NAME = "SiteUserId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalSiteUserId";
    public static final String PARENT_ID_COLUMN_NAME = "ParentId";
    public static final String EMAIL_COLUMN_NAME = "Email";
    public static final String IS_HIDDEN_IN_UI_COLUMN_NAME = "IsHiddenInUI";
    public static final String IS_SITE_ADMIN_COLUMN_NAME = "IsSiteAdmin";
    public static final String LOGIN_NAME_COLUMN_NAME = "LoginName";
    public static final String PRINCIPAL_TYPE_COLUMN_NAME = "PrincipalType";
    public static final String TITLE_COLUMN_NAME = "Title";
    public static final String USER_ID_COLUMN_NAME = "UserId";
    public static final String NAME_ID_COLUMN_NAME = "NameId";
    public static final String NAME_ID_ISSUER_COLUMN_NAME = "NameIdIssuer";
    public static final String IS_EMAIL_AUTHENTICATION_GUEST_USER_COLUMN_NAME = "IsEmailAuthenticationGuestUser";
    public static final String IS_SHARE_BY_EMAIL_GUEST_USER_COLUMN_NAME = "IsShareByEmailGuestUser";
    public static final String EXPIRATION_COLUMN_NAME = "Expiration";
    public static final String USER_PRINCIPAL_NAME_COLUMN_NAME = "UserPrincipalName";
    public static final String EXTERNAL_SITE_ID_COLUMN_NAME = "ExternalSiteId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    /**
     * Entry i names column i; for example, entry 7 is PrincipalType and entry 19 is Status.
     */
    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, PARENT_ID_COLUMN_NAME, EMAIL_COLUMN_NAME, IS_HIDDEN_IN_UI_COLUMN_NAME, IS_SITE_ADMIN_COLUMN_NAME, LOGIN_NAME_COLUMN_NAME, PRINCIPAL_TYPE_COLUMN_NAME, TITLE_COLUMN_NAME, USER_ID_COLUMN_NAME, NAME_ID_COLUMN_NAME, NAME_ID_ISSUER_COLUMN_NAME, IS_EMAIL_AUTHENTICATION_GUEST_USER_COLUMN_NAME, IS_SHARE_BY_EMAIL_GUEST_USER_COLUMN_NAME, EXPIRATION_COLUMN_NAME, USER_PRINCIPAL_NAME_COLUMN_NAME, EXTERNAL_SITE_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Java class per column, matched by position to COLUMN_NAMES and COLUMN_TYPES: PrincipalType
     * (7) is Integer, Status (19) is Status, the Boolean entries sit at 4, 5, 9, 12 and 13, and
     * the rest are String.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, Boolean.class, Boolean.class, String.class, Integer.class, String.class, Boolean.class, String.class, String.class, Boolean.class, Boolean.class, String.class, String.class, String.class, String.class, String.class, Status.class};
    /**
     * SQL type per column, aligned with COLUMN_CLASSES: String maps to VARCHAR, Boolean to BOOLEAN
     * and Integer to INTEGER, while the Status column is declared CHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.INTEGER, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    /**
     * The key is the internal id alone.
     */
    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Together with NOT_NULL_INDEXES these split the 20 columns: the 15 indexes 2 to 16 may be
     * null and the 5 others may not, so a column moves from one list to the other rather than
     * appearing in both.
     */
    public static final int[] NULLABLE_INDEXES = {PARENT_ID_INDEX, EMAIL_INDEX, IS_HIDDEN_IN_UI_INDEX, IS_SITE_ADMIN_INDEX, LOGIN_NAME_INDEX, PRINCIPAL_TYPE_INDEX, TITLE_INDEX, USER_ID_INDEX, NAME_ID_INDEX, NAME_ID_ISSUER_INDEX, IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX, IS_SHARE_BY_EMAIL_GUEST_USER_INDEX, EXPIRATION_INDEX, USER_PRINCIPAL_NAME_INDEX, EXTERNAL_SITE_ID_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * One entry per column index; only id, external id, point id, checksum and status get a shared
     * index definition, and the 15 null entries in between give the other columns none, so the
     * array length must stay 20.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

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

    public void setParentId(String parentId) {
        setColumnValue(PARENT_ID_INDEX, parentId);
    }

    public String getParentId() {
        return getGenericColumnValue(PARENT_ID_INDEX);
    }

    public void setEmail(String email) {
        setColumnValue(EMAIL_INDEX, email);
    }

    public String getEmail() {
        return getGenericColumnValue(EMAIL_INDEX);
    }

    public void setIsHiddenInUI(Boolean isHiddenInUI) {
        setColumnValue(IS_HIDDEN_IN_UI_INDEX, isHiddenInUI);
    }

    /**
     * Boolean.TRUE.equals maps both a null slot and FALSE to false, so this getter cannot tell an
     * unset flag from a false one.
     */
    public boolean isIsHiddenInUI() {
        return Boolean.TRUE.equals(getGenericColumnValue(IS_HIDDEN_IN_UI_INDEX));
    }

    public void setIsSiteAdmin(Boolean isSiteAdmin) {
        setColumnValue(IS_SITE_ADMIN_INDEX, isSiteAdmin);
    }

    /**
     * Same null-to-false rule as isIsHiddenInUI.
     */
    public boolean isIsSiteAdmin() {
        return Boolean.TRUE.equals(getGenericColumnValue(IS_SITE_ADMIN_INDEX));
    }

    public void setLoginName(String loginName) {
        setColumnValue(LOGIN_NAME_INDEX, loginName);
    }

    public String getLoginName() {
        return getGenericColumnValue(LOGIN_NAME_INDEX);
    }

    /**
     * Integer rather than int, so this nullable column can hold null; a caller that unboxes
     * getPrincipalType must handle null.
     */
    public void setPrincipalType(Integer principalType) {
        setColumnValue(PRINCIPAL_TYPE_INDEX, principalType);
    }

    public Integer getPrincipalType() {
        return getGenericColumnValue(PRINCIPAL_TYPE_INDEX);
    }

    public void setTitle(String title) {
        setColumnValue(TITLE_INDEX, title);
    }

    public String getTitle() {
        return getGenericColumnValue(TITLE_INDEX);
    }

    public void setUserId(Boolean userId) {
        setColumnValue(USER_ID_INDEX, userId);
    }

    /**
     * Same null-to-false rule as the other is* getters.
     */
    public boolean isUserId() {
        return Boolean.TRUE.equals(getGenericColumnValue(USER_ID_INDEX));
    }

    public void setNameId(String nameId) {
        setColumnValue(NAME_ID_INDEX, nameId);
    }

    public String getNameId() {
        return getGenericColumnValue(NAME_ID_INDEX);
    }

    public void setNameIdIssuer(String nameIdIssuer) {
        setColumnValue(NAME_ID_ISSUER_INDEX, nameIdIssuer);
    }

    public String getNameIdIssuer() {
        return getGenericColumnValue(NAME_ID_ISSUER_INDEX);
    }

    public void setIsEmailAuthenticationGuestUser(Boolean isEmailAuthenticationGuestUser) {
        setColumnValue(IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX, isEmailAuthenticationGuestUser);
    }

    /**
     * Same null-to-false rule: an unset slot reads as false.
     */
    public boolean isIsEmailAuthenticationGuestUser() {
        return Boolean.TRUE.equals(getGenericColumnValue(IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX));
    }

    public void setIsShareByEmailGuestUser(Boolean isShareByEmailGuestUser) {
        setColumnValue(IS_SHARE_BY_EMAIL_GUEST_USER_INDEX, isShareByEmailGuestUser);
    }

    /**
     * Same null-to-false rule: an unset slot reads as false.
     */
    public boolean isIsShareByEmailGuestUser() {
        return Boolean.TRUE.equals(getGenericColumnValue(IS_SHARE_BY_EMAIL_GUEST_USER_INDEX));
    }

    /**
     * Expiration is kept as text (VARCHAR), with no parsing here.
     */
    public void setExpiration(String expiration) {
        setColumnValue(EXPIRATION_INDEX, expiration);
    }

    public String getExpiration() {
        return getGenericColumnValue(EXPIRATION_INDEX);
    }

    public void setUserPrincipalName(String userPrincipalName) {
        setColumnValue(USER_PRINCIPAL_NAME_INDEX, userPrincipalName);
    }

    public String getUserPrincipalName() {
        return getGenericColumnValue(USER_PRINCIPAL_NAME_INDEX);
    }

    /**
     * Nullable, unlike the user's own external id at slot 1.
     */
    public void setExternalSiteId(String externalSiteId) {
        setColumnValue(EXTERNAL_SITE_ID_INDEX, externalSiteId);
    }

    public String getExternalSiteId() {
        return getGenericColumnValue(EXTERNAL_SITE_ID_INDEX);
    }

    /**
     * Point id, checksum and status (slots 17 to 19) are listed as not null, so a stored row is
     * expected to carry all three.
     */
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
     * Stored as a Status object and declared CHAR in COLUMN_TYPES.
     */
    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * Returns the shared static array itself, not a copy, so changing an entry would change it for
     * every row of this class; the same holds for the other table getters.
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

    /**
     * A one-element array: only the id slot forms the key.
     */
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

    /**
     * Holds null entries for slots 2 to 16, the columns without a shared index.
     */
    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    /**
     * Returns a new empty row, not a copy of this one's values.
     */
    @Override
    public SharePointSiteUserRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    /**
     * Just calls the public constructor.
     */
    public static SharePointSiteUserRow me() {
        return new SharePointSiteUserRow();
    }

    /**
     * Allocates 20 null slots, so every column reads null, and every is* getter reads false, until
     * it is set.
     */
    public SharePointSiteUserRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
