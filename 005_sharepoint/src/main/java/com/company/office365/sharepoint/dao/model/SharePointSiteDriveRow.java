/*
 * Links a site to one of its drives; DriveId is the internal id of the drive row.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * Each SharePointSiteDriveRow keeps four String values by position. Apart from its own id, it
 * holds a site's external id, a drive's external id and the drive row's internal id.
 */
public class SharePointSiteDriveRow extends AbstractRow {

    private static final long serialVersionUID = -3194499282151642766L;

    /**
     * Positions 0 to 3 into the value array, one per column.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_SITE_ID_INDEX = 1;
    public static final int EXTERNAL_DRIVE_ID_INDEX = 2;
    public static final int DRIVE_ID_INDEX = 3;

    /**
     * Must equal the length of each per-column array below, which are all 4 long.
     */
    public static final int TOTAL_COLUMN_COUNT = 4;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_SITE_ID_INDEX, EXTERNAL_DRIVE_ID_INDEX, DRIVE_ID_INDEX};

    public static final String ID_SUFFIX = "SV";
    public static final String TABLE_NAME = "SharePointSiteDrives";

    public static final String ID_COLUMN_NAME = "SiteDriveId";
    /**
     * ExternalSiteId and ExternalDriveId use the same column names as in SharePointSiteRow, so a
     * link row can be matched to a site by either external id.
     */
    public static final String EXTERNAL_SITE_ID_COLUMN_NAME = "ExternalSiteId";
    public static final String EXTERNAL_DRIVE_ID_COLUMN_NAME = "ExternalDriveId";
    public static final String DRIVE_ID_COLUMN_NAME = "DriveId";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_SITE_ID_COLUMN_NAME, EXTERNAL_DRIVE_ID_COLUMN_NAME, DRIVE_ID_COLUMN_NAME};
    /**
     * All four columns are String with VARCHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Empty: every column is listed as not null, so a link row needs all four values set.
     */
    public static final int[] NULLABLE_INDEXES = {};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_SITE_ID_INDEX, EXTERNAL_DRIVE_ID_INDEX, DRIVE_ID_INDEX};
    /**
     * Only the id at position 0 has a shared index definition. This table has no point id,
     * checksum or status column, unlike the site, list and item rows.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setExternalSiteId(String externalSiteId) {
        setColumnValue(EXTERNAL_SITE_ID_INDEX, externalSiteId);
    }

    public String getExternalSiteId() {
        return getGenericColumnValue(EXTERNAL_SITE_ID_INDEX);
    }

    public void setExternalDriveId(String externalDriveId) {
        setColumnValue(EXTERNAL_DRIVE_ID_INDEX, externalDriveId);
    }

    public String getExternalDriveId() {
        return getGenericColumnValue(EXTERNAL_DRIVE_ID_INDEX);
    }

    public void setDriveId(String driveId) {
        setColumnValue(DRIVE_ID_INDEX, driveId);
    }

    public String getDriveId() {
        return getGenericColumnValue(DRIVE_ID_INDEX);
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
    public SharePointSiteDriveRow newInstance() {
        // Returns a new, empty row.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointSiteDriveRow me() {
        return new SharePointSiteDriveRow();
    }

    public SharePointSiteDriveRow() {
        // All four slots start null until set.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
