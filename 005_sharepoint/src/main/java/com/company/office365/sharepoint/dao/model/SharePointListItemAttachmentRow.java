/*
 * One attachment of a list item row; its content is a blob keyed by this row.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * Persists one attachment as a six-slot row mapped to SharePointListItemAttachments. It links to
 * its list item by a required String id. Unlike the content type and drive item rows, it has no
 * checksum or status slot.
 */
public class SharePointListItemAttachmentRow extends AbstractRow {

    private static final long serialVersionUID = 3573092778437503476L;

    public static final int ID_INDEX = 0;
    public static final int LIST_ITEM_ID_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int URL_INDEX = 3;
    public static final int SIZE_INDEX = 4;
    public static final int POINT_ID_INDEX = 5;

    /**
     * Must be the highest index plus one, 5 + 1 = 6, because the constructor sizes the value array
     * from it.
     */
    public static final int TOTAL_COLUMN_COUNT = 6;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, LIST_ITEM_ID_INDEX, NAME_INDEX, URL_INDEX, SIZE_INDEX, POINT_ID_INDEX};

    public static final String ID_SUFFIX = "SA";
    public static final String TABLE_NAME = "SharePointListItemAttachments";

    public static final String ID_COLUMN_NAME = "ListItemAttachmentId";
    public static final String LIST_ITEM_ID_COLUMN_NAME = "ListItemId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String URL_COLUMN_NAME = "Url";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String POINT_ID_COLUMN_NAME = "PointId";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, LIST_ITEM_ID_COLUMN_NAME, NAME_COLUMN_NAME, URL_COLUMN_NAME, SIZE_COLUMN_NAME, POINT_ID_COLUMN_NAME};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, Long.class, String.class};
    /**
     * Size is the only numeric slot, a Long in Java and BIGINT in JDBC; every other slot is String
     * and VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Only the url and size may be null. The name is required, along with the id, list item id and
     * point id.
     */
    public static final int[] NULLABLE_INDEXES = {URL_INDEX, SIZE_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, LIST_ITEM_ID_INDEX, NAME_INDEX, POINT_ID_INDEX};
    /**
     * Only the internal id and point id slots use a shared index definition; the list item id has
     * none here.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null, null, IndexDefinition.POINT_ID};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setListItemId(String listItemId) {
        setColumnValue(LIST_ITEM_ID_INDEX, listItemId);
    }

    public String getListItemId() {
        return getGenericColumnValue(LIST_ITEM_ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setUrl(String url) {
        setColumnValue(URL_INDEX, url);
    }

    public String getUrl() {
        return getGenericColumnValue(URL_INDEX);
    }

    /**
     * Takes a Long wrapper so the nullable size can be cleared, although getSize turns that null
     * into 0.
     */
    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    /**
     * A null size reads as 0, so through this getter an attachment with no stored size looks the
     * same as one of zero bytes.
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
     * Returns a fresh row with all six slots null rather than a copy of this row.
     */
    @Override
    public SharePointListItemAttachmentRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointListItemAttachmentRow me() {
        return new SharePointListItemAttachmentRow();
    }

    /**
     * All six slots start null, including the four required ones.
     */
    public SharePointListItemAttachmentRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
