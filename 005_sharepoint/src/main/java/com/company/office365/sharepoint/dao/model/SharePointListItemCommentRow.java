/*
 * One comment of a list item row.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * Persists one comment of a list item as a seven-slot row mapped to SharePointListItemComments. It
 * links to its list item by the internal ListItemId and keeps the source comment id only as an
 * optional text column.
 */
public class SharePointListItemCommentRow extends AbstractRow {

    private static final long serialVersionUID = 3181550859731053032L;

    public static final int ID_INDEX = 0;
    public static final int LIST_ITEM_ID_INDEX = 1;
    public static final int EXTERNAL_COMMENT_ID_INDEX = 2;
    public static final int TEXT_INDEX = 3;
    public static final int AUTHOR_INDEX = 4;
    public static final int CREATED_INDEX = 5;
    public static final int POINT_ID_INDEX = 6;

    /**
     * Equals the highest index plus one, 6 + 1 = 7, and the constructor sizes the value array from
     * it.
     */
    public static final int TOTAL_COLUMN_COUNT = 7;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, LIST_ITEM_ID_INDEX, EXTERNAL_COMMENT_ID_INDEX, TEXT_INDEX, AUTHOR_INDEX, CREATED_INDEX, POINT_ID_INDEX};

    public static final String ID_SUFFIX = "SC";
    public static final String TABLE_NAME = "SharePointListItemComments";

    public static final String ID_COLUMN_NAME = "ListItemCommentId";
    public static final String LIST_ITEM_ID_COLUMN_NAME = "ListItemId";
    public static final String EXTERNAL_COMMENT_ID_COLUMN_NAME = "ExternalCommentId";
    public static final String TEXT_COLUMN_NAME = "Text";
    public static final String AUTHOR_COLUMN_NAME = "Author";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String POINT_ID_COLUMN_NAME = "PointId";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, LIST_ITEM_ID_COLUMN_NAME, EXTERNAL_COMMENT_ID_COLUMN_NAME, TEXT_COLUMN_NAME, AUTHOR_COLUMN_NAME, CREATED_COLUMN_NAME, POINT_ID_COLUMN_NAME};
    /**
     * Created is the only slot that is not a String; it is a java.sql.Timestamp stored as JDBC
     * TIMESTAMP.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, Timestamp.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * All of the comment's own data (external id, text, author and creation time) may be null.
     * Only the row id, list item id and point id are required.
     */
    public static final int[] NULLABLE_INDEXES = {EXTERNAL_COMMENT_ID_INDEX, TEXT_INDEX, AUTHOR_INDEX, CREATED_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, LIST_ITEM_ID_INDEX, POINT_ID_INDEX};
    /**
     * Shared index definitions cover just the internal id and the point id; the list item id
     * column has none here.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null, null, null, IndexDefinition.POINT_ID};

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

    public void setExternalCommentId(String externalCommentId) {
        setColumnValue(EXTERNAL_COMMENT_ID_INDEX, externalCommentId);
    }

    public String getExternalCommentId() {
        return getGenericColumnValue(EXTERNAL_COMMENT_ID_INDEX);
    }

    public void setText(String text) {
        setColumnValue(TEXT_INDEX, text);
    }

    public String getText() {
        return getGenericColumnValue(TEXT_INDEX);
    }

    public void setAuthor(String author) {
        setColumnValue(AUTHOR_INDEX, author);
    }

    public String getAuthor() {
        return getGenericColumnValue(AUTHOR_INDEX);
    }

    /**
     * Null is allowed, matching the nullable Created column. getCreated then returns null with no
     * default, unlike the size getters of the attachment and drive item rows.
     */
    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    /**
     * Returns null when the creation time was never set.
     */
    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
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
     * Returns a fresh row with all seven slots null, with nothing copied from this one.
     */
    @Override
    public SharePointListItemCommentRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointListItemCommentRow me() {
        return new SharePointListItemCommentRow();
    }

    /**
     * Required slots start null like the rest and must be set before the row meets
     * NOT_NULL_INDEXES.
     */
    public SharePointListItemCommentRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
