/*
 * One backed-up channel tab in one point; Type is the display name of the tab's Teams app and ChannelId the ChannelRow id.
 */
package com.company.office365.teams.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * Nine columns are kept in parallel arrays ordered by *_INDEX; index 5, for example, is ChannelId
 * in COLUMN_NAMES, String in COLUMN_CLASSES and VARCHAR in COLUMN_TYPES.
 */
public class TabRow extends AbstractRow {

    private static final long serialVersionUID = -6635081472470958213L;

    public static final int ID_INDEX = 0;
    /**
     * External tab id; its column carries the EXTERNAL_ID common index, like the external id
     * columns of the other Teams rows.
     */
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int DISPLAY_NAME_INDEX = 2;
    /**
     * Type and WebUrl are the only nullable columns of a tab.
     */
    public static final int TYPE_INDEX = 3;
    public static final int WEB_URL_INDEX = 4;
    /**
     * Column name ChannelId matches ChannelRow.ID_COLUMN_NAME.
     */
    public static final int CHANNEL_ID_INDEX = 5;
    public static final int POINT_ID_INDEX = 6;
    /**
     * Checksum column, not null and indexed with the CHECKSUM definition.
     */
    public static final int CHECKSUM_INDEX = 7;
    /**
     * Status is the last column and is stored as CHAR.
     */
    public static final int STATUS_INDEX = 8;

    /**
     * Size of the value array made in the constructor; each column array here has nine entries.
     */
    public static final int TOTAL_COLUMN_COUNT = 9;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, TYPE_INDEX, WEB_URL_INDEX, CHANNEL_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * Suffix returned by getIdSuffix; TC, TD and TS belong to the other Teams rows.
     */
    public static final String ID_SUFFIX = "TB";
    public static final String TABLE_NAME = "Office365Tabs";

    public static final String ID_COLUMN_NAME = "TabId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalTabId";
    public static final String DISPLAY_NAME_COLUMN_NAME = "DisplayName";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String WEB_URL_COLUMN_NAME = "WebUrl";
    public static final String CHANNEL_ID_COLUMN_NAME = "ChannelId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, DISPLAY_NAME_COLUMN_NAME, TYPE_COLUMN_NAME, WEB_URL_COLUMN_NAME, CHANNEL_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Every column is a String except Status, whose Status type is stored as CHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * The two nullable and seven not-null columns together cover all nine.
     */
    public static final int[] NULLABLE_INDEXES = {TYPE_INDEX, WEB_URL_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, DISPLAY_NAME_INDEX, CHANNEL_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Indexes 2 to 5 have no common index; id, external id, point, checksum and status do, the
     * same five kinds of column as in ChannelRow and ChatMessageRow.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

    /**
     * Setters write into the value array at their index, so setId fills slot 0 and getId reads it
     * back.
     */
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

    public void setDisplayName(String displayName) {
        setColumnValue(DISPLAY_NAME_INDEX, displayName);
    }

    public String getDisplayName() {
        return getGenericColumnValue(DISPLAY_NAME_INDEX);
    }

    public void setType(String type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public String getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setWebUrl(String webUrl) {
        setColumnValue(WEB_URL_INDEX, webUrl);
    }

    public String getWebUrl() {
        return getGenericColumnValue(WEB_URL_INDEX);
    }

    public void setChannelId(String channelId) {
        setColumnValue(CHANNEL_ID_INDEX, channelId);
    }

    public String getChannelId() {
        return getGenericColumnValue(CHANNEL_ID_INDEX);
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
     * Returns the static array itself, shared by all TabRow instances.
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
     * Only the id column is primary.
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

    public IndexDefinition[] getCommonIndexes() {
        return COMMON_INDEXES;
    }

    /**
     * New empty row from me(), with no values copied.
     */
    @Override
    public TabRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static TabRow me() {
        return new TabRow();
    }

    /**
     * All nine slots start null until a setter runs.
     */
    public TabRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
