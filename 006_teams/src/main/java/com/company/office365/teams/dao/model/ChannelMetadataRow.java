/*
 * Per point and channel holder of the channel's chat message pack blob; the channel is named by its external id, so the pack of a parent point is found whichever channel row is current.
 */
package com.company.office365.teams.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * Columns are kept in parallel arrays indexed by the *_INDEX constants: entry 3 of each array
 * describes PointId, for example, so adding a column means extending every array and
 * TOTAL_COLUMN_COUNT together.
 */
public class ChannelMetadataRow extends AbstractRow {

    private static final long serialVersionUID = -2785502616301935316L;

    public static final int ID_INDEX = 0;
    public static final int CHANNEL_ID_INDEX = 1;
    public static final int EXTERNAL_CHANNEL_ID_INDEX = 2;
    public static final int POINT_ID_INDEX = 3;

    public static final int TOTAL_COLUMN_COUNT = 4;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, CHANNEL_ID_INDEX, EXTERNAL_CHANNEL_ID_INDEX, POINT_ID_INDEX};

    /**
     * Suffix reported by getIdSuffix; the other Teams rows use TC, TS and TB.
     */
    public static final String ID_SUFFIX = "TD";
    public static final String TABLE_NAME = "Office365ChannelMetadata";

    public static final String ID_COLUMN_NAME = "ChannelMetadataId";
    /**
     * Same column name as ChannelRow's id column.
     */
    public static final String CHANNEL_ID_COLUMN_NAME = "ChannelId";
    /**
     * Same name as ChannelRow's external id column; ChannelMetadataDao.get filters on this column
     * and PointId, not on ChannelId.
     */
    public static final String EXTERNAL_CHANNEL_ID_COLUMN_NAME = "ExternalChannelId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, CHANNEL_ID_COLUMN_NAME, EXTERNAL_CHANNEL_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Empty: every column is listed as not null, so a stored row needs all four values.
     */
    public static final int[] NULLABLE_INDEXES = {};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, CHANNEL_ID_INDEX, EXTERNAL_CHANNEL_ID_INDEX, POINT_ID_INDEX};
    /**
     * One entry per column: column 1 (ChannelId) has no common index, while the external channel
     * id column gets the EXTERNAL_ID definition.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, IndexDefinition.EXTERNAL_ID, IndexDefinition.POINT_ID};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setChannelId(String channelId) {
        setColumnValue(CHANNEL_ID_INDEX, channelId);
    }

    public String getChannelId() {
        return getGenericColumnValue(CHANNEL_ID_INDEX);
    }

    public void setExternalChannelId(String externalChannelId) {
        setColumnValue(EXTERNAL_CHANNEL_ID_INDEX, externalChannelId);
    }

    public String getExternalChannelId() {
        return getGenericColumnValue(EXTERNAL_CHANNEL_ID_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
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

    /**
     * Returns a fresh empty row through me(), not a copy of this one.
     */
    @Override
    public ChannelMetadataRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static ChannelMetadataRow me() {
        return new ChannelMetadataRow();
    }

    /**
     * A new Object array of TOTAL_COLUMN_COUNT slots starts with every column null.
     */
    public ChannelMetadataRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
