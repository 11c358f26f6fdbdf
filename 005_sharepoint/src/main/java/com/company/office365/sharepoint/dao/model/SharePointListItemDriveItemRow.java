/*
 * The list item behind a document library file or folder in one point.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * Maps to SharePointListItemDriveItems and holds both sides of the pairing. It keeps the source
 * site, list, drive and drive item ids and the internal ListItemId and DriveItemId links. It also
 * stores file metadata, a checksum and a status.
 */
public class SharePointListItemDriveItemRow extends AbstractRow {

    private static final long serialVersionUID = 3170042985762868979L;

    public static final int ID_INDEX = 0;
    /**
     * This slot maps to the ExternalListItemId column, so the row's external id is the source list
     * item id.
     */
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int EXTERNAL_SITE_ID_INDEX = 2;
    public static final int EXTERNAL_LIST_ID_INDEX = 3;
    public static final int EXTERNAL_DRIVE_ID_INDEX = 4;
    public static final int EXTERNAL_DRIVE_ITEM_ID_INDEX = 5;
    public static final int LIST_ITEM_ID_INDEX = 6;
    public static final int DRIVE_ITEM_ID_INDEX = 7;
    public static final int NAME_INDEX = 8;
    public static final int WEB_URL_INDEX = 9;
    public static final int CREATED_INDEX = 10;
    public static final int MODIFIED_INDEX = 11;
    public static final int CONTENT_TYPE_INDEX = 12;
    public static final int ETAG_INDEX = 13;
    public static final int SIZE_INDEX = 14;
    public static final int POINT_ID_INDEX = 15;
    public static final int CHECKSUM_INDEX = 16;
    public static final int STATUS_INDEX = 17;

    /**
     * Equals the highest index plus one, 17 + 1 = 18, and the constructor sizes the value array
     * from it.
     */
    public static final int TOTAL_COLUMN_COUNT = 18;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_SITE_ID_INDEX, EXTERNAL_LIST_ID_INDEX, EXTERNAL_DRIVE_ID_INDEX, EXTERNAL_DRIVE_ITEM_ID_INDEX, LIST_ITEM_ID_INDEX, DRIVE_ITEM_ID_INDEX, NAME_INDEX, WEB_URL_INDEX, CREATED_INDEX, MODIFIED_INDEX, CONTENT_TYPE_INDEX, ETAG_INDEX, SIZE_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * Returned by getIdSuffix; the other row classes here use ST, SA and SC.
     */
    public static final String ID_SUFFIX = "SD";
    public static final String TABLE_NAME = "SharePointListItemDriveItems";

    public static final String ID_COLUMN_NAME = "ListItemDriveItemId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalListItemId";
    public static final String EXTERNAL_SITE_ID_COLUMN_NAME = "ExternalSiteId";
    public static final String EXTERNAL_LIST_ID_COLUMN_NAME = "ExternalListId";
    public static final String EXTERNAL_DRIVE_ID_COLUMN_NAME = "ExternalDriveId";
    public static final String EXTERNAL_DRIVE_ITEM_ID_COLUMN_NAME = "ExternalDriveItemId";
    public static final String LIST_ITEM_ID_COLUMN_NAME = "ListItemId";
    public static final String DRIVE_ITEM_ID_COLUMN_NAME = "DriveItemId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String WEB_URL_COLUMN_NAME = "WebUrl";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String CONTENT_TYPE_COLUMN_NAME = "ContentType";
    public static final String ETAG_COLUMN_NAME = "ETag";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, EXTERNAL_SITE_ID_COLUMN_NAME, EXTERNAL_LIST_ID_COLUMN_NAME, EXTERNAL_DRIVE_ID_COLUMN_NAME, EXTERNAL_DRIVE_ITEM_ID_COLUMN_NAME, LIST_ITEM_ID_COLUMN_NAME, DRIVE_ITEM_ID_COLUMN_NAME, NAME_COLUMN_NAME, WEB_URL_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, CONTENT_TYPE_COLUMN_NAME, ETAG_COLUMN_NAME, SIZE_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Holds two Timestamp slots for created and modified, one Long slot for size and a Status slot
     * at the end; all other slots are String.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Timestamp.class, Timestamp.class, String.class, String.class, Long.class, String.class, String.class, Status.class};
    /**
     * Kept in step with COLUMN_CLASSES: Timestamp maps to TIMESTAMP, Long to BIGINT, Status to
     * CHAR and String to VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Has twelve nullable slots against six required. Both internal links, ListItemId and
     * DriveItemId, are nullable, so a row can be stored with either link, both or neither. The
     * external list item id and external list id are required.
     */
    public static final int[] NULLABLE_INDEXES = {EXTERNAL_SITE_ID_INDEX, EXTERNAL_DRIVE_ID_INDEX, EXTERNAL_DRIVE_ITEM_ID_INDEX, LIST_ITEM_ID_INDEX, DRIVE_ITEM_ID_INDEX, NAME_INDEX, WEB_URL_INDEX, CREATED_INDEX, MODIFIED_INDEX, CONTENT_TYPE_INDEX, ETAG_INDEX, SIZE_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, EXTERNAL_LIST_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Follows the same pattern as the content type row: the internal id, external id, point id,
     * checksum and status have shared definitions, and the other 13 slots are null.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    /**
     * Holds the source list item id, per the column this slot maps to.
     */
    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setExternalSiteId(String externalSiteId) {
        setColumnValue(EXTERNAL_SITE_ID_INDEX, externalSiteId);
    }

    public String getExternalSiteId() {
        return getGenericColumnValue(EXTERNAL_SITE_ID_INDEX);
    }

    public void setExternalListId(String externalListId) {
        setColumnValue(EXTERNAL_LIST_ID_INDEX, externalListId);
    }

    public String getExternalListId() {
        return getGenericColumnValue(EXTERNAL_LIST_ID_INDEX);
    }

    public void setExternalDriveId(String externalDriveId) {
        setColumnValue(EXTERNAL_DRIVE_ID_INDEX, externalDriveId);
    }

    public String getExternalDriveId() {
        return getGenericColumnValue(EXTERNAL_DRIVE_ID_INDEX);
    }

    public void setExternalDriveItemId(String externalDriveItemId) {
        setColumnValue(EXTERNAL_DRIVE_ITEM_ID_INDEX, externalDriveItemId);
    }

    public String getExternalDriveItemId() {
        return getGenericColumnValue(EXTERNAL_DRIVE_ITEM_ID_INDEX);
    }

    public void setListItemId(String listItemId) {
        setColumnValue(LIST_ITEM_ID_INDEX, listItemId);
    }

    public String getListItemId() {
        return getGenericColumnValue(LIST_ITEM_ID_INDEX);
    }

    public void setDriveItemId(String driveItemId) {
        setColumnValue(DRIVE_ITEM_ID_INDEX, driveItemId);
    }

    public String getDriveItemId() {
        return getGenericColumnValue(DRIVE_ITEM_ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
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

    public void setContentType(String contentType) {
        setColumnValue(CONTENT_TYPE_INDEX, contentType);
    }

    public String getContentType() {
        return getGenericColumnValue(CONTENT_TYPE_INDEX);
    }

    /**
     * Stored in the ETag column as plain text; nothing in this row compares or parses it.
     */
    public void setETag(String eTag) {
        setColumnValue(ETAG_INDEX, eTag);
    }

    public String getETag() {
        return getGenericColumnValue(ETAG_INDEX);
    }

    /**
     * Takes a Long wrapper so the nullable size can be cleared; getSize reads that null back as 0.
     */
    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    /**
     * Returns 0 for a missing size, so through this getter a file with no stored size looks the
     * same as an empty file.
     */
    public long getSize() {
        Long size = getGenericColumnValue(SIZE_INDEX);
        return size == null ? 0L : size;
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
     * Status is required and is stored in a CHAR column.
     */
    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * Returns the same shared static array on every call, not a copy.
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
     * Returns a new row with all 18 slots null, with nothing copied from this one.
     */
    @Override
    public SharePointListItemDriveItemRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointListItemDriveItemRow me() {
        return new SharePointListItemDriveItemRow();
    }

    /**
     * All slots start null, including the six required ones.
     */
    public SharePointListItemDriveItemRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
