/*
 * One SharePoint site (site collection root or sub-site) in one point; ParentId is the internal id of the parent site row.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * Each SharePointSiteRow keeps twenty values by position in the array given to AbstractRow.
 * SharePointPathableSiteRow extends it, calling this class's no-argument constructor implicitly
 * and then copying another site row's values slot by slot.
 */
public class SharePointSiteRow extends AbstractRow {

    private static final long serialVersionUID = -2620167207312113373L;

    /**
     * Positions 0 to 19 into the value array. Each accessor pair reads or writes only its own
     * slot.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int PARENT_ID_INDEX = 2;
    public static final int EXTERNAL_PARENT_ID_INDEX = 3;
    public static final int NAME_INDEX = 4;
    public static final int DISPLAY_NAME_INDEX = 5;
    public static final int DESCRIPTION_INDEX = 6;
    public static final int WEB_URL_INDEX = 7;
    public static final int CREATED_INDEX = 8;
    public static final int MODIFIED_INDEX = 9;
    public static final int RECOVERABLE_INDEX = 10;
    public static final int ROOT_INDEX = 11;
    public static final int EXTERNAL_DRIVE_ID_INDEX = 12;
    public static final int SIZE_INDEX = 13;
    public static final int OWNER_INFO_INDEX = 14;
    public static final int LANGUAGE_INDEX = 15;
    public static final int WEB_TEMPLATE_INDEX = 16;
    public static final int POINT_ID_INDEX = 17;
    public static final int CHECKSUM_INDEX = 18;
    public static final int STATUS_INDEX = 19;

    /**
     * Sizes the value array; it must match the 20 entries of each per-column array.
     */
    public static final int TOTAL_COLUMN_COUNT = 20;

    /**
     * SharePointPathableSiteRow walks this array to copy a site row, so a position left out here
     * would be missing from every such copy.
     */
    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, PARENT_ID_INDEX, EXTERNAL_PARENT_ID_INDEX, NAME_INDEX, DISPLAY_NAME_INDEX, DESCRIPTION_INDEX, WEB_URL_INDEX, CREATED_INDEX, MODIFIED_INDEX, RECOVERABLE_INDEX, ROOT_INDEX, EXTERNAL_DRIVE_ID_INDEX, SIZE_INDEX, OWNER_INFO_INDEX, LANGUAGE_INDEX, WEB_TEMPLATE_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    public static final String ID_SUFFIX = "SS";
    public static final String TABLE_NAME = "SharePointSites";

    public static final String ID_COLUMN_NAME = "SiteId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalSiteId";
    /**
     * ParentId holds the internal id of the parent site row. The external parent column is named
     * ExternalParentSiteId, which differs from its constant's name, so code should refer to it
     * through the constant.
     */
    public static final String PARENT_ID_COLUMN_NAME = "ParentId";
    public static final String EXTERNAL_PARENT_ID_COLUMN_NAME = "ExternalParentSiteId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String DESCRIPTION_COLUMN_NAME = "Description";
    public static final String WEB_URL_COLUMN_NAME = "WebUrl";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String RECOVERABLE_COLUMN_NAME = "Recoverable";
    public static final String ROOT_COLUMN_NAME = "Root";
    /**
     * Same column name as in SharePointListRow and SharePointSiteDriveRow.
     */
    public static final String EXTERNAL_DRIVE_ID_COLUMN_NAME = "ExternalDriveId";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String OWNER_INFO_COLUMN_NAME = "OwnerInfo";
    public static final String LANGUAGE_COLUMN_NAME = "Language";
    public static final String WEB_TEMPLATE_COLUMN_NAME = "WebTemplate";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, PARENT_ID_COLUMN_NAME, EXTERNAL_PARENT_ID_COLUMN_NAME, NAME_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME, DESCRIPTION_COLUMN_NAME, WEB_URL_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, RECOVERABLE_COLUMN_NAME, ROOT_COLUMN_NAME, EXTERNAL_DRIVE_ID_COLUMN_NAME, SIZE_COLUMN_NAME, OWNER_INFO_COLUMN_NAME, LANGUAGE_COLUMN_NAME, WEB_TEMPLATE_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Classes and JDBC types pair up by position. Created and Modified (8, 9) are
     * Timestamp/TIMESTAMP, Recoverable and Root (10, 11) are Boolean/BOOLEAN, Size (13) is
     * Long/BIGINT, Status (19) is Status/CHAR, and the rest are String/VARCHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Timestamp.class, Timestamp.class, Boolean.class, Boolean.class, String.class, Long.class, String.class, String.class, String.class, String.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Fifteen nullable positions plus five not-null ones below make 20. Both parent columns are
     * nullable, so a site with no parent keeps them null.
     */
    public static final int[] NULLABLE_INDEXES = {PARENT_ID_INDEX, EXTERNAL_PARENT_ID_INDEX, NAME_INDEX, DISPLAY_NAME_INDEX, DESCRIPTION_INDEX, WEB_URL_INDEX, CREATED_INDEX, MODIFIED_INDEX, RECOVERABLE_INDEX, ROOT_INDEX, EXTERNAL_DRIVE_ID_INDEX, SIZE_INDEX, OWNER_INFO_INDEX, LANGUAGE_INDEX, WEB_TEMPLATE_INDEX};
    /**
     * Only id, external id, point id, checksum and status must be set before the row counts as
     * complete.
     */
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Shared index definitions sit at id (0), external id (1), point id (17), checksum (18) and
     * status (19); every other slot is null.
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

    public void setExternalParentId(String externalParentId) {
        setColumnValue(EXTERNAL_PARENT_ID_INDEX, externalParentId);
    }

    public String getExternalParentId() {
        return getGenericColumnValue(EXTERNAL_PARENT_ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName() {
        return getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setDescription(String description) {
        setColumnValue(DESCRIPTION_INDEX, description);
    }

    public String getDescription() {
        return getGenericColumnValue(DESCRIPTION_INDEX);
    }

    public void setWebUrl(String webUrl) {
        setColumnValue(WEB_URL_INDEX, webUrl);
    }

    public String getWebUrl() {
        return getGenericColumnValue(WEB_URL_INDEX);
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

    public void setRecoverable(Boolean recoverable) {
        setColumnValue(RECOVERABLE_INDEX, recoverable);
    }

    public boolean isRecoverable() {
        // Null and false both give false, so an unset Recoverable column reads as not recoverable.
        return Boolean.TRUE.equals(getGenericColumnValue(RECOVERABLE_INDEX));
    }

    public void setRoot(Boolean root) {
        setColumnValue(ROOT_INDEX, root);
    }

    public boolean isRoot() {
        // Same rule as isRecoverable: a site whose Root column was never set reads as not the
        // root.
        return Boolean.TRUE.equals(getGenericColumnValue(ROOT_INDEX));
    }

    public void setExternalDriveId(String externalDriveId) {
        setColumnValue(EXTERNAL_DRIVE_ID_INDEX, externalDriveId);
    }

    public String getExternalDriveId() {
        return getGenericColumnValue(EXTERNAL_DRIVE_ID_INDEX);
    }

    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public long getSize() {
        // A null size becomes 0L. For example, a site row loaded without Size reports 0, the same
        // as an empty site.
        Long size = getGenericColumnValue(SIZE_INDEX);
        return size == null ? 0L : size;
    }

    public void setOwnerInfo(String ownerInfo) {
        setColumnValue(OWNER_INFO_INDEX, ownerInfo);
    }

    public String getOwnerInfo() {
        // Returns the stored owner text unchanged.
        return getGenericColumnValue(OWNER_INFO_INDEX);
    }

    public void setLanguage(String language) {
        setColumnValue(LANGUAGE_INDEX, language);
    }

    public String getLanguage() {
        return getGenericColumnValue(LANGUAGE_INDEX);
    }

    public void setWebTemplate(String webTemplate) {
        setColumnValue(WEB_TEMPLATE_INDEX, webTemplate);
    }

    public String getWebTemplate() {
        return getGenericColumnValue(WEB_TEMPLATE_INDEX);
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
        // Returns null until setStatus is called; there is no default.
        return getGenericColumnValue(STATUS_INDEX);
    }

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
    public SharePointSiteRow newInstance() {
        // Returns a new, empty SharePointSiteRow, not a copy of this one.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointSiteRow me() {
        return new SharePointSiteRow();
    }

    public SharePointSiteRow() {
        // All twenty slots start null. SharePointPathableSiteRow relies on this constructor before
        // it fills each slot from the source row.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
