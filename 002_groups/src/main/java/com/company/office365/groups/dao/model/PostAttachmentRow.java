/*
 * Describes the Office365PostAttachments table on top of AbstractAttachmentRow, which supplies the
 * shared attachment column indexes and their accessors, while this class adds the post link and
 * the modification time. Values live in the base class's array of TOTAL_COLUMN_COUNT slots, and
 * the name, class, JDBC type and common-index arrays are read by column index, so their order has
 * to match the inherited index constants as well as POST_ID_INDEX 1 and MODIFIED_INDEX 9. Only the
 * row id is required; every other column, the post link included, may be null.
 */
package com.company.office365.groups.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One attachment of a group post; its content is the OFFICE365_POST_ATTACHMENT blob.
 */
public class PostAttachmentRow extends AbstractAttachmentRow {

    private static final long serialVersionUID = 5548193025437718122L;

    /**
     * POST_ID_INDEX and MODIFIED_INDEX are the only indexes defined in this class; the other eight
     * come from the parent and fill the remaining slots from 0 to 9.
     */
    public static final int POST_ID_INDEX = 1;
    public static final int MODIFIED_INDEX = 9;

    /**
     * Ten slots: the value array is allocated with this size, so any column index, inherited or
     * local, must stay below 10.
     */
    public static final int TOTAL_COLUMN_COUNT = 10;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, POST_ID_INDEX, EXTERNAL_ID_INDEX, NAME_INDEX, TYPE_INDEX, CONTENT_TYPE_INDEX, CONTENT_ID_INDEX, INLINE_INDEX, SIZE_INDEX, MODIFIED_INDEX};

    public static final String ID_SUFFIX = "GA";
    public static final String TABLE_NAME = "Office365PostAttachments";

    public static final String ID_COLUMN_NAME = "PostAttachmentId";
    public static final String POST_ID_COLUMN_NAME = "PostId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String CONTENT_TYPE_COLUMN_NAME = "ContentType";
    public static final String CONTENT_ID_COLUMN_NAME = "ContentId";
    public static final String INLINE_COLUMN_NAME = "Inline";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String MODIFIED_COLUMN_NAME = "Modified";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, POST_ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, NAME_COLUMN_NAME, TYPE_COLUMN_NAME, CONTENT_TYPE_COLUMN_NAME, CONTENT_ID_COLUMN_NAME, INLINE_COLUMN_NAME, SIZE_COLUMN_NAME, MODIFIED_COLUMN_NAME};
    /**
     * By position with COLUMN_TYPES, the Inline column is a Boolean stored as BOOLEAN and Size is
     * a Long stored as BIGINT, while the other columns before Modified are strings.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class, Long.class, Timestamp.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BIGINT, JDBCType.TIMESTAMP};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    public static final int[] NULLABLE_INDEXES = {POST_ID_INDEX, EXTERNAL_ID_INDEX, NAME_INDEX, TYPE_INDEX, CONTENT_TYPE_INDEX, CONTENT_ID_INDEX, INLINE_INDEX, SIZE_INDEX, MODIFIED_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX};
    /**
     * Only the first and third positions hold shared index definitions, for the internal and
     * external ids; the post link and all content columns have none.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null};

    public void setPostId(String postId) {
        setColumnValue(POST_ID_INDEX, postId);
    }

    public String getPostId() {
        return getGenericColumnValue(POST_ID_INDEX);
    }

    @Override
    public Boolean isInline() {
        // Boolean.TRUE.equals turns a null or unset Inline value into false, so this override
        // never returns null despite its Boolean return type.
        return Boolean.TRUE.equals(getGenericColumnValue(INLINE_INDEX));
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return getGenericColumnValue(MODIFIED_INDEX);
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
    public PostAttachmentRow newInstance() {
        // Fresh empty row from me(), not a copy of this one.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static PostAttachmentRow me() {
        return new PostAttachmentRow();
    }

    public PostAttachmentRow() {
        // All ten slots start null until a setter fills them.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
