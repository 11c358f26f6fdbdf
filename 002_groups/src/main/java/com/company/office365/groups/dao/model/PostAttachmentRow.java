package com.company.office365.groups.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

import org.springframework.http.MediaType;

/**
 * One attachment of a group post; its content is the OFFICE365_POST_ATTACHMENT blob.
 */
public class PostAttachmentRow extends AbstractRow {

    private static final long serialVersionUID = 5548193025437718122L;

    public static final int ID_INDEX = 0;
    public static final int POST_ID_INDEX = 1;
    public static final int EXTERNAL_ID_INDEX = 2;
    public static final int NAME_INDEX = 3;
    public static final int TYPE_INDEX = 4;
    public static final int CONTENT_TYPE_INDEX = 5;
    public static final int CONTENT_ID_INDEX = 6;
    public static final int INLINE_INDEX = 7;
    public static final int SIZE_INDEX = 8;
    public static final int MODIFIED_INDEX = 9;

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
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class, Long.class, Timestamp.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BIGINT, JDBCType.TIMESTAMP};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    public static final int[] NULLABLE_INDEXES = {POST_ID_INDEX, EXTERNAL_ID_INDEX, NAME_INDEX, TYPE_INDEX, CONTENT_TYPE_INDEX, CONTENT_ID_INDEX, INLINE_INDEX, SIZE_INDEX, MODIFIED_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX};
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setPostId(String postId) {
        setColumnValue(POST_ID_INDEX, postId);
    }

    public String getPostId() {
        return getGenericColumnValue(POST_ID_INDEX);
    }

    public void setExternalId(String externalId) {
        setColumnValue(EXTERNAL_ID_INDEX, externalId);
    }

    public String getExternalId() {
        return getGenericColumnValue(EXTERNAL_ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setType(String type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public String getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setContentType(MediaType contentType) {
        setColumnValue(CONTENT_TYPE_INDEX, contentType == null ? null : contentType.toString());
    }

    public MediaType getContentType() {
        String value = getGenericColumnValue(CONTENT_TYPE_INDEX);
        return value == null ? null : MediaType.parseMediaType(value);
    }

    public void setContentId(String contentId) {
        setColumnValue(CONTENT_ID_INDEX, contentId);
    }

    public String getContentId() {
        return getGenericColumnValue(CONTENT_ID_INDEX);
    }

    public void setInline(Boolean inline) {
        setColumnValue(INLINE_INDEX, inline);
    }

    public boolean isInline() {
        return Boolean.TRUE.equals(getGenericColumnValue(INLINE_INDEX));
    }

    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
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
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static PostAttachmentRow me() {
        return new PostAttachmentRow();
    }

    public PostAttachmentRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
