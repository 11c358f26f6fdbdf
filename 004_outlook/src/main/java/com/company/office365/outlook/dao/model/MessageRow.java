/*
 * Describes the OutlookMessages table with 23 columns whose positions are set by the constants 0
 * to 22. Each constant indexes every parallel array below (names, Java classes, JDBC types and
 * common index definitions) as well as the row's value array. Each typed setter passes its value
 * to setColumnValue for one slot, and the matching getter reads that slot through
 * getGenericColumnValue. The nullability lists describe the columns but are not checked anywhere
 * in this class. newInstance and me both yield an empty row, and the constructor sizes the value
 * array from TOTAL_COLUMN_COUNT.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.InferenceClassification;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One stored mail message; the body and the recipients are kept in MailBodyRow and RecipientRow.
 */
public class MessageRow extends AbstractRow {

    private static final long serialVersionUID = 4210820546635423314L;

    /**
     * Positions must stay 0 through 22 with no gaps, because each constant is used both as an
     * index into the parallel arrays and as a slot in the value array. For example, STATUS_INDEX
     * 22 selects the name Status, class Status, type CHAR and the STATUS common index.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int SUBJECT_INDEX = 2;
    public static final int FOLDER_ID_INDEX = 3;
    public static final int RECEIVED_INDEX = 4;
    public static final int SENT_INDEX = 5;
    public static final int CREATED_INDEX = 6;
    public static final int MODIFIED_INDEX = 7;
    public static final int IMPORTANCE_INDEX = 8;
    public static final int INFERENCE_CLASSIFICATION_INDEX = 9;
    public static final int HAS_ATTACHMENT_INDEX = 10;
    public static final int CHANGE_KEY_INDEX = 11;
    public static final int READ_INDEX = 12;
    public static final int DRAFT_INDEX = 13;
    public static final int FLAGGED_INDEX = 14;
    public static final int READ_RECEIPT_REQUESTED_INDEX = 15;
    public static final int DELIVERY_RECEIPT_REQUESTED_INDEX = 16;
    public static final int CATEGORIES_INDEX = 17;
    public static final int SIZE_INDEX = 18;
    public static final int IMMUTABLE_ID_INDEX = 19;
    public static final int POINT_ID_INDEX = 20;
    public static final int CHECKSUM_INDEX = 21;
    public static final int STATUS_INDEX = 22;

    /**
     * Must equal the highest position plus one (22 + 1), so that every constant above has a slot
     * in the array the constructor allocates.
     */
    public static final int TOTAL_COLUMN_COUNT = 23;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, SUBJECT_INDEX, FOLDER_ID_INDEX, RECEIVED_INDEX, SENT_INDEX, CREATED_INDEX, MODIFIED_INDEX, IMPORTANCE_INDEX, INFERENCE_CLASSIFICATION_INDEX, HAS_ATTACHMENT_INDEX, CHANGE_KEY_INDEX, READ_INDEX, DRAFT_INDEX, FLAGGED_INDEX, READ_RECEIPT_REQUESTED_INDEX, DELIVERY_RECEIPT_REQUESTED_INDEX, CATEGORIES_INDEX, SIZE_INDEX, IMMUTABLE_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    public static final String ID_SUFFIX = "OM";
    public static final String TABLE_NAME = "OutlookMessages";

    /**
     * MailBodyRow, MailAttachmentRow and RecipientRow use this same name for their own MessageId
     * column.
     */
    public static final String ID_COLUMN_NAME = "MessageId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalId";
    public static final String SUBJECT_COLUMN_NAME = "Subject";
    public static final String FOLDER_ID_COLUMN_NAME = "FolderId";
    public static final String RECEIVED_COLUMN_NAME = "Received";
    public static final String SENT_COLUMN_NAME = "Sent";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String IMPORTANCE_COLUMN_NAME = "Importance";
    public static final String INFERENCE_CLASSIFICATION_COLUMN_NAME = "InferenceClassification";
    public static final String HAS_ATTACHMENT_COLUMN_NAME = "HasAttachment";
    public static final String CHANGE_KEY_COLUMN_NAME = "ChangeKey";
    public static final String READ_COLUMN_NAME = "Read";
    public static final String DRAFT_COLUMN_NAME = "Draft";
    public static final String FLAGGED_COLUMN_NAME = "Flagged";
    public static final String READ_RECEIPT_REQUESTED_COLUMN_NAME = "ReadReceiptRequested";
    public static final String DELIVERY_RECEIPT_REQUESTED_COLUMN_NAME = "DeliveryReceiptRequested";
    public static final String CATEGORIES_COLUMN_NAME = "Categories";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String IMMUTABLE_ID_COLUMN_NAME = "ImmutableId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, SUBJECT_COLUMN_NAME, FOLDER_ID_COLUMN_NAME, RECEIVED_COLUMN_NAME, SENT_COLUMN_NAME, CREATED_COLUMN_NAME, MODIFIED_COLUMN_NAME, IMPORTANCE_COLUMN_NAME, INFERENCE_CLASSIFICATION_COLUMN_NAME, HAS_ATTACHMENT_COLUMN_NAME, CHANGE_KEY_COLUMN_NAME, READ_COLUMN_NAME, DRAFT_COLUMN_NAME, FLAGGED_COLUMN_NAME, READ_RECEIPT_REQUESTED_COLUMN_NAME, DELIVERY_RECEIPT_REQUESTED_COLUMN_NAME, CATEGORIES_COLUMN_NAME, SIZE_COLUMN_NAME, IMMUTABLE_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Importance, InferenceClassification and Status are their own Java types, but COLUMN_TYPES
     * maps them to VARCHAR, VARCHAR and CHAR respectively. Converting between those types and text
     * is left to whatever code reads these arrays.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, Timestamp.class, Timestamp.class, Timestamp.class, Timestamp.class, Importance.class, InferenceClassification.class, Boolean.class, String.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, Boolean.class, String.class, Long.class, String.class, String.class, String.class, Status.class};
    /**
     * Size is a Long mapped to BIGINT. Categories is a single String mapped to VARCHAR, so several
     * categories have to be passed to setCategories as one string.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.VARCHAR, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * 17 nullable plus 6 not-null columns cover all 23 positions exactly once. The primary key
     * MessageId is among the not-null ones, together with ExternalId, FolderId, PointId, Checksum
     * and Status.
     */
    public static final int[] NULLABLE_INDEXES = {SUBJECT_INDEX, RECEIVED_INDEX, SENT_INDEX, CREATED_INDEX, MODIFIED_INDEX, IMPORTANCE_INDEX, INFERENCE_CLASSIFICATION_INDEX, HAS_ATTACHMENT_INDEX, CHANGE_KEY_INDEX, READ_INDEX, DRAFT_INDEX, FLAGGED_INDEX, READ_RECEIPT_REQUESTED_INDEX, DELIVERY_RECEIPT_REQUESTED_INDEX, CATEGORIES_INDEX, SIZE_INDEX, IMMUTABLE_ID_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, FOLDER_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * Entry i belongs to column i, so the 23 entries must line up with COLUMN_NAMES. MessageId
     * gets INTERNAL_ID and ExternalId gets EXTERNAL_ID, and positions 20 to 22 get POINT_ID,
     * CHECKSUM and STATUS. The 18 nulls in between, FolderId among them, mean no common index.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.CHECKSUM, IndexDefinition.STATUS};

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

    public void setSubject(String subject) {
        setColumnValue(SUBJECT_INDEX, subject);
    }

    public String getSubject() {
        return getGenericColumnValue(SUBJECT_INDEX);
    }

    public void setFolderId(String folderId) {
        setColumnValue(FOLDER_ID_INDEX, folderId);
    }

    public String getFolderId() {
        return getGenericColumnValue(FOLDER_ID_INDEX);
    }

    /**
     * Received, Sent, Created and Modified are all nullable Timestamp columns, so null is an
     * accepted value for each of them.
     */
    public void setReceived(Timestamp received) {
        setColumnValue(RECEIVED_INDEX, received);
    }

    public Timestamp getReceived() {
        return getGenericColumnValue(RECEIVED_INDEX);
    }

    public void setSent(Timestamp sent) {
        setColumnValue(SENT_INDEX, sent);
    }

    public Timestamp getSent() {
        return getGenericColumnValue(SENT_INDEX);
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

    public void setImportance(Importance importance) {
        setColumnValue(IMPORTANCE_INDEX, importance);
    }

    public Importance getImportance() {
        return getGenericColumnValue(IMPORTANCE_INDEX);
    }

    public void setInferenceClassification(InferenceClassification inferenceClassification) {
        setColumnValue(INFERENCE_CLASSIFICATION_INDEX, inferenceClassification);
    }

    public InferenceClassification getInferenceClassification() {
        return getGenericColumnValue(INFERENCE_CLASSIFICATION_INDEX);
    }

    /**
     * Uses Boolean rather than boolean because the column is nullable. The same holds for
     * hasAttachment() and the is getters below: if a null is read back, unboxing it into boolean
     * throws NullPointerException.
     */
    public void setHasAttachment(Boolean hasAttachment) {
        setColumnValue(HAS_ATTACHMENT_INDEX, hasAttachment);
    }

    public Boolean hasAttachment() {
        return getGenericColumnValue(HAS_ATTACHMENT_INDEX);
    }

    public void setChangeKey(String changeKey) {
        setColumnValue(CHANGE_KEY_INDEX, changeKey);
    }

    public String getChangeKey() {
        return getGenericColumnValue(CHANGE_KEY_INDEX);
    }

    public void setRead(Boolean read) {
        setColumnValue(READ_INDEX, read);
    }

    public Boolean isRead() {
        return getGenericColumnValue(READ_INDEX);
    }

    public void setDraft(Boolean draft) {
        setColumnValue(DRAFT_INDEX, draft);
    }

    public Boolean isDraft() {
        return getGenericColumnValue(DRAFT_INDEX);
    }

    public void setFlagged(Boolean flagged) {
        setColumnValue(FLAGGED_INDEX, flagged);
    }

    public Boolean isFlagged() {
        return getGenericColumnValue(FLAGGED_INDEX);
    }

    public void setReadReceiptRequested(Boolean readReceiptRequested) {
        setColumnValue(READ_RECEIPT_REQUESTED_INDEX, readReceiptRequested);
    }

    public Boolean isReadReceiptRequested() {
        return getGenericColumnValue(READ_RECEIPT_REQUESTED_INDEX);
    }

    public void setDeliveryReceiptRequested(Boolean deliveryReceiptRequested) {
        setColumnValue(DELIVERY_RECEIPT_REQUESTED_INDEX, deliveryReceiptRequested);
    }

    public Boolean isDeliveryReceiptRequested() {
        return getGenericColumnValue(DELIVERY_RECEIPT_REQUESTED_INDEX);
    }

    public void setCategories(String categories) {
        setColumnValue(CATEGORIES_INDEX, categories);
    }

    public String getCategories() {
        return getGenericColumnValue(CATEGORIES_INDEX);
    }

    /**
     * Long, to match the BIGINT declared at position 18.
     */
    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
    }

    /**
     * Nullable, unlike ExternalId, which is listed in NOT_NULL_INDEXES.
     */
    public void setImmutableId(String immutableId) {
        setColumnValue(IMMUTABLE_ID_INDEX, immutableId);
    }

    public String getImmutableId() {
        return getGenericColumnValue(IMMUTABLE_ID_INDEX);
    }

    /**
     * PointId, Checksum and Status are not-null, and each has its own common index definition.
     */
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
        // Status maps to CHAR in COLUMN_TYPES, not VARCHAR like the other typed columns.
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    public Class<?>[] getClasses() {
        // Returns the shared static array itself. Every descriptor getter below does the same, so
        // writing into a returned array changes it for all MessageRow instances.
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
    public MessageRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static MessageRow me() {
        return new MessageRow();
    }

    public MessageRow() {
        // Allocates 23 null slots, one per column position.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
