/*
 * Maps one row of the Office365Posts table onto the eighteen-slot Object array kept by
 * AbstractRow. Each column has an index constant that selects both its value slot and its entry in
 * the name, Java class, JDBC type and common-index arrays, so those arrays and COLUMN_INDEXES must
 * keep the same order and length. Setters write a slot, getters read it back, and the metadata
 * getters return the static arrays for the base class to use when mapping rows to the table. Rows
 * start empty, and newInstance and me both create a fresh one.
 */
package com.company.office365.groups.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One post of a group conversation; its content is the OFFICE365_POST blob.
 */
public class PostRow extends AbstractRow {

    /**
     * Fixed serialization id, so Java keeps accepting serialized post rows as long as this value
     * stays unchanged.
     */
    private static final long serialVersionUID = -3385071409812630345L;

    /**
     * Slots run from 0 to 17; the last three, point id, checksum and status, have the same names
     * and common-index roles as in the plan and task rows, though at different positions.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int CHANGE_KEY_INDEX = 2;
    public static final int SUBJECT_INDEX = 3;
    public static final int SENDER_ADDRESS_INDEX = 4;
    public static final int SENDER_NAME_INDEX = 5;
    public static final int CREATED_INDEX = 6;
    public static final int MODIFIED_INDEX = 7;
    public static final int RECEIVED_INDEX = 8;
    public static final int HAS_ATTACHMENT_INDEX = 9;
    public static final int INTERNET_MESSAGE_ID_INDEX = 10;
    public static final int IN_REPLY_TO_INDEX = 11;
    public static final int IMMUTABLE_ID_INDEX = 12;
    public static final int IMPORTANCE_INDEX = 13;
    public static final int SIZE_INDEX = 14;
    public static final int POINT_ID_INDEX = 15;
    public static final int CHECKSUM_INDEX = 16;
    public static final int STATUS_INDEX = 17;

    /**
     * Must equal the number of index constants and the length of each per-column array, because
     * the constructor sizes the value array from it.
     */
    public static final int TOTAL_COLUMN_COUNT = 18;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, CHANGE_KEY_INDEX, SUBJECT_INDEX, SENDER_ADDRESS_INDEX, SENDER_NAME_INDEX, CREATED_INDEX, MODIFIED_INDEX, RECEIVED_INDEX, HAS_ATTACHMENT_INDEX, INTERNET_MESSAGE_ID_INDEX, IN_REPLY_TO_INDEX, IMMUTABLE_ID_INDEX, IMPORTANCE_INDEX, SIZE_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * Returned by getIdSuffix; GP here, different from the suffixes of the plan, task and
     * attachment rows.
     */
    public static final String ID_SUFFIX = "GP";
    public static final String TABLE_NAME = "Office365Posts";

    public static final String ID_COLUMN_NAME = "PostId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalPostId";
    public static final String CHANGE_KEY_COLUMN_NAME = "ChangeKey";
    public static final String SUBJECT_COLUMN_NAME = "Subject";
    public static final String SENDER_ADDRESS_COLUMN_NAME = "SenderAddress";
    public static final String SENDER_NAME_COLUMN_NAME = "SenderName";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String RECEIVED_COLUMN_NAME = "Received";
    public static final String HAS_ATTACHMENT_COLUMN_NAME = "HasAttachment";
    public static final String INTERNET_MESSAGE_ID_COLUMN_NAME = "InternetMessageId";
    public static final String IN_REPLY_TO_COLUMN_NAME = "InReplyTo";
    public static final String IMMUTABLE_ID_COLUMN_NAME = "ImmutableId";
    public static final String IMPORTANCE_COLUMN_NAME = "Importance";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, CHANGE_KEY_COLUMN_NAME, SUBJECT_COLUMN_NAME, SENDER_ADDRESS_COLUMN_NAME, SENDER_NAME_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, RECEIVED_COLUMN_NAME, HAS_ATTACHMENT_COLUMN_NAME, INTERNET_MESSAGE_ID_COLUMN_NAME, IN_REPLY_TO_COLUMN_NAME, IMMUTABLE_ID_COLUMN_NAME, IMPORTANCE_COLUMN_NAME, SIZE_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Read by position with COLUMN_TYPES: index 9, HasAttachment, is a Boolean stored as BOOLEAN,
     * index 13 holds an Importance value listed as VARCHAR, index 14, Size, is a Long stored as
     * BIGINT, and index 17 holds a Status value listed as CHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, Timestamp.class, Timestamp.class, Timestamp.class, Boolean.class, String.class, String.class, String.class, Importance.class, Long.class, String.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Together with NOT_NULL_INDEXES this lists each of the eighteen indexes once; only the two
     * ids, the point id and the status are required, so even the change key and all three
     * timestamps may be missing.
     */
    public static final int[] NULLABLE_INDEXES = {CHANGE_KEY_INDEX, SUBJECT_INDEX, SENDER_ADDRESS_INDEX, SENDER_NAME_INDEX, CREATED_INDEX, MODIFIED_INDEX, RECEIVED_INDEX, HAS_ATTACHMENT_INDEX, INTERNET_MESSAGE_ID_INDEX, IN_REPLY_TO_INDEX, IMMUTABLE_ID_INDEX, IMPORTANCE_INDEX, SIZE_INDEX, CHECKSUM_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, POINT_ID_INDEX, STATUS_INDEX};
    /**
     * Non-null slots at 0, 1, 15, 16 and 17 give the internal id, external id, point id, checksum
     * and status their shared index definitions; the thirteen content columns between them have
     * none.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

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

    public void setChangeKey(String changeKey) {
        setColumnValue(CHANGE_KEY_INDEX, changeKey);
    }

    public String getChangeKey() {
        return getGenericColumnValue(CHANGE_KEY_INDEX);
    }

    public void setSubject(String subject) {
        setColumnValue(SUBJECT_INDEX, subject);
    }

    public String getSubject() {
        return getGenericColumnValue(SUBJECT_INDEX);
    }

    public void setSenderAddress(String senderAddress) {
        setColumnValue(SENDER_ADDRESS_INDEX, senderAddress);
    }

    public String getSenderAddress() {
        return getGenericColumnValue(SENDER_ADDRESS_INDEX);
    }

    public void setSenderName(String senderName) {
        setColumnValue(SENDER_NAME_INDEX, senderName);
    }

    public String getSenderName() {
        return getGenericColumnValue(SENDER_NAME_INDEX);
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

    public void setReceived(Timestamp received) {
        setColumnValue(RECEIVED_INDEX, received);
    }

    public Timestamp getReceived() {
        return getGenericColumnValue(RECEIVED_INDEX);
    }

    public void setHasAttachment(Boolean hasAttachment) {
        // Stores the Boolean as given, null included; the getter below reads a null back as false.
        setColumnValue(HAS_ATTACHMENT_INDEX, hasAttachment);
    }

    public boolean isHasAttachment() {
        // Boolean.TRUE.equals gives false both for a stored false and for an unset slot, so
        // callers cannot tell the two apart through this getter.
        return Boolean.TRUE.equals(getGenericColumnValue(HAS_ATTACHMENT_INDEX));
    }

    public void setInternetMessageId(String internetMessageId) {
        setColumnValue(INTERNET_MESSAGE_ID_INDEX, internetMessageId);
    }

    public String getInternetMessageId() {
        return getGenericColumnValue(INTERNET_MESSAGE_ID_INDEX);
    }

    public void setInReplyTo(String inReplyTo) {
        setColumnValue(IN_REPLY_TO_INDEX, inReplyTo);
    }

    public String getInReplyTo() {
        return getGenericColumnValue(IN_REPLY_TO_INDEX);
    }

    public void setImmutableId(String immutableId) {
        setColumnValue(IMMUTABLE_ID_INDEX, immutableId);
    }

    public String getImmutableId() {
        return getGenericColumnValue(IMMUTABLE_ID_INDEX);
    }

    public void setImportance(Importance importance) {
        // Keeps the Importance object itself in the slot, while COLUMN_TYPES lists this column as
        // VARCHAR.
        setColumnValue(IMPORTANCE_INDEX, importance);
    }

    public Importance getImportance() {
        return getGenericColumnValue(IMPORTANCE_INDEX);
    }

    public void setSize(Long size) {
        // Size is a nullable Long, so an unknown size stays null rather than becoming zero.
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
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

    @Override
    public PostRow newInstance() {
        // Delegates to me(), so the new row is empty and shares no values with this one.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static PostRow me() {
        return new PostRow();
    }

    public PostRow() {
        // All eighteen slots start null until their setters run.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
