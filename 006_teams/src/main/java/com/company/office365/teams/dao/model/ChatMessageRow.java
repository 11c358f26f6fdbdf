/*
 * One backed-up channel message or reply in one point; the message itself is the blob. ReplyToExternalId is NULL for a root message and ChannelId is the ChannelRow id.
 */
package com.company.office365.teams.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * Thirteen columns are kept in parallel arrays by *_INDEX; index 10, for example, is PointId in
 * COLUMN_NAMES, String in COLUMN_CLASSES, VARCHAR in COLUMN_TYPES and POINT_ID in COMMON_INDEXES.
 */
public class ChatMessageRow extends AbstractRow {

    private static final long serialVersionUID = 3264087191540637702L;

    /**
     * ChatMessageDaoImpl puts a one-element list into this column of the filter row before
     * building the outer select, so that row no longer holds its id after a recursive read or
     * count.
     */
    public static final int ID_INDEX = 0;
    /**
     * The inner select of the recursive reads groups by this column and takes the greatest id,
     * giving one row per message across the chain's points.
     */
    public static final int EXTERNAL_ID_INDEX = 1;
    /**
     * Listed in ChatMessageDaoImpl's outer filter columns, together with id, external id, channel
     * id and status.
     */
    public static final int REPLY_TO_EXTERNAL_ID_INDEX = 2;
    public static final int SUBJECT_INDEX = 3;
    public static final int BODY_TEXT_INDEX = 4;
    public static final int AUTHOR_NAME_INDEX = 5;
    /**
     * Recursive reads order by this column then by id, ascending for getRecursive and descending
     * for getRecursiveByCreated; the id breaks ties between messages created at the same instant.
     */
    public static final int CREATED_INDEX = 6;
    public static final int MODIFIED_INDEX = 7;
    public static final int DELETED_INDEX = 8;
    /**
     * The inner select filters on this column and PointId when they have values, and the outer
     * select filters on it again.
     */
    public static final int CHANNEL_ID_INDEX = 9;
    /**
     * Holds the chain's point ids in a filter row for the recursive reads; only the inner select
     * filters on it.
     */
    public static final int POINT_ID_INDEX = 10;
    public static final int CHECKSUM_INDEX = 11;
    public static final int STATUS_INDEX = 12;

    /**
     * Sizes the value array built in the constructor; every column array here has this many
     * entries.
     */
    public static final int TOTAL_COLUMN_COUNT = 13;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, REPLY_TO_EXTERNAL_ID_INDEX, SUBJECT_INDEX, BODY_TEXT_INDEX, AUTHOR_NAME_INDEX, CREATED_INDEX, MODIFIED_INDEX, DELETED_INDEX, CHANNEL_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * Suffix returned by getIdSuffix for message rows.
     */
    public static final String ID_SUFFIX = "TS";
    public static final String TABLE_NAME = "Office365ChatMessages";

    /**
     * ChatMessageDaoImpl replaces ':' plus this name in the outer select with the inner select
     * text, so the parameter for column 0 must keep this name.
     */
    public static final String ID_COLUMN_NAME = "ChatMessageId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalChatMessageId";
    public static final String REPLY_TO_EXTERNAL_ID_COLUMN_NAME = "ReplyToExternalId";
    public static final String SUBJECT_COLUMN_NAME = "Subject";
    public static final String BODY_TEXT_COLUMN_NAME = "BodyText";
    public static final String AUTHOR_NAME_COLUMN_NAME = "AuthorName";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String DELETED_COLUMN_NAME = "Deleted";
    /**
     * Same name as ChannelRow's id column.
     */
    public static final String CHANNEL_ID_COLUMN_NAME = "ChannelId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, REPLY_TO_EXTERNAL_ID_COLUMN_NAME, SUBJECT_COLUMN_NAME, BODY_TEXT_COLUMN_NAME, AUTHOR_NAME_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, DELETED_COLUMN_NAME, CHANNEL_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Created, Modified and Deleted are Timestamps at indexes 6 to 8, and Status is the only class
     * that is neither String nor Timestamp.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, Timestamp.class, Timestamp.class, Timestamp.class, String.class, String.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Seven nullable and six not-null columns cover all thirteen; a message needs only its ids,
     * channel, point, checksum and status.
     */
    public static final int[] NULLABLE_INDEXES = {REPLY_TO_EXTERNAL_ID_INDEX, SUBJECT_INDEX, BODY_TEXT_INDEX, AUTHOR_NAME_INDEX, CREATED_INDEX, MODIFIED_INDEX, DELETED_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, CHANNEL_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Indexes 2 to 9 have no common index definition; the id, external id, point, checksum and
     * status columns do.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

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

    public void setReplyToExternalId(String replyToExternalId) {
        setColumnValue(REPLY_TO_EXTERNAL_ID_INDEX, replyToExternalId);
    }

    public String getReplyToExternalId() {
        return getGenericColumnValue(REPLY_TO_EXTERNAL_ID_INDEX);
    }

    public void setSubject(String subject) {
        setColumnValue(SUBJECT_INDEX, subject);
    }

    public String getSubject() {
        return getGenericColumnValue(SUBJECT_INDEX);
    }

    public void setBodyText(String bodyText) {
        setColumnValue(BODY_TEXT_INDEX, bodyText);
    }

    public String getBodyText() {
        return getGenericColumnValue(BODY_TEXT_INDEX);
    }

    public void setAuthorName(String authorName) {
        setColumnValue(AUTHOR_NAME_INDEX, authorName);
    }

    public String getAuthorName() {
        return getGenericColumnValue(AUTHOR_NAME_INDEX);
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

    public void setDeleted(Timestamp deleted) {
        setColumnValue(DELETED_INDEX, deleted);
    }

    public Timestamp getDeleted() {
        return getGenericColumnValue(DELETED_INDEX);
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
     * Fresh empty row from me(); values of this row are not carried over.
     */
    @Override
    public ChatMessageRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static ChatMessageRow me() {
        return new ChatMessageRow();
    }

    /**
     * All thirteen slots start null until set.
     */
    public ChatMessageRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
