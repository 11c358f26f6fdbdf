/*
 * Maps one row of the calendar event table to a 21-slot Object array handed to AbstractRow. Each
 * column has an index constant, a name, a Java class, a JDBC type, a nullability entry and an
 * optional index kind, and each typed setter and getter pair reads or writes one slot by its
 * index. The per-column arrays are parallel and ordered by index. Adding or moving a column
 * therefore means changing TOTAL_COLUMN_COUNT, the index constant and the same position in every
 * array together. The positions differ from the other row classes; CHECKSUM_INDEX, for one, is 18
 * here but 9 in ContactRow.
 */
package com.company.office365.outlook.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One stored calendar event; the body and the attendees are kept in CalendarBodyRow and AttendeeRow.
 */
public class CalendarRow extends AbstractRow {

    /**
     * Fixes the serialized-form identifier; if rows are serialized, changing it makes CalendarRows
     * serialized earlier unreadable.
     */
    private static final long serialVersionUID = 3868954761429146068L;

    /**
     * Positions run from 0 to 20 without gaps, matching the order of COLUMN_NAMES and the other
     * per-column arrays.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int SUBJECT_INDEX = 2;
    public static final int FOLDER_ID_INDEX = 3;
    public static final int ORGANIZER_INDEX = 4;
    public static final int LOCATION_INDEX = 5;
    public static final int START_INDEX = 6;
    public static final int END_INDEX = 7;
    public static final int POINT_ID_INDEX = 8;
    public static final int IMPORTANCE_INDEX = 9;
    public static final int CREATED_INDEX = 10;
    public static final int SIZE_INDEX = 11;
    public static final int CATEGORIES_INDEX = 12;
    public static final int CHANGE_KEY_INDEX = 13;
    public static final int HAS_ATTACHMENT_INDEX = 14;
    public static final int REMINDER_INDEX = 15;
    public static final int DRAFT_INDEX = 16;
    public static final int MODIFIED_INDEX = 17;
    public static final int CHECKSUM_INDEX = 18;
    public static final int IMMUTABLE_ID_INDEX = 19;
    public static final int STATUS_INDEX = 20;

    /**
     * Must equal 21, the highest index plus one, so the constructor's array has a slot for every
     * index constant.
     */
    public static final int TOTAL_COLUMN_COUNT = 21;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, SUBJECT_INDEX, FOLDER_ID_INDEX, ORGANIZER_INDEX, LOCATION_INDEX, START_INDEX, END_INDEX, POINT_ID_INDEX, IMPORTANCE_INDEX, CREATED_INDEX, SIZE_INDEX, CATEGORIES_INDEX, CHANGE_KEY_INDEX, HAS_ATTACHMENT_INDEX, REMINDER_INDEX, DRAFT_INDEX, MODIFIED_INDEX, CHECKSUM_INDEX, IMMUTABLE_ID_INDEX, STATUS_INDEX};

    /**
     * Returned by getIdSuffix; it differs from OT, OD, OC and OF, the suffixes of the attachment,
     * body, contact and folder rows.
     */
    public static final String ID_SUFFIX = "OE";
    public static final String TABLE_NAME = "OutlookCalendars";

    public static final String ID_COLUMN_NAME = "CalendarId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalId";
    public static final String SUBJECT_COLUMN_NAME = "Subject";
    public static final String FOLDER_ID_COLUMN_NAME = "FolderId";
    public static final String ORGANIZER_COLUMN_NAME = "Organizer";
    public static final String LOCATION_COLUMN_NAME = "Location";
    public static final String START_COLUMN_NAME = "Start";
    public static final String END_COLUMN_NAME = "End";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String IMPORTANCE_COLUMN_NAME = "Importance";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String CATEGORIES_COLUMN_NAME = "Categories";
    public static final String CHANGE_KEY_COLUMN_NAME = "ChangeKey";
    public static final String HAS_ATTACHMENT_COLUMN_NAME = "HasAttachment";
    public static final String REMINDER_COLUMN_NAME = "Reminder";
    public static final String DRAFT_COLUMN_NAME = "Draft";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String IMMUTABLE_ID_COLUMN_NAME = "ImmutableId";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, SUBJECT_COLUMN_NAME, FOLDER_ID_COLUMN_NAME, ORGANIZER_COLUMN_NAME, LOCATION_COLUMN_NAME, START_COLUMN_NAME, END_COLUMN_NAME, POINT_ID_COLUMN_NAME, IMPORTANCE_COLUMN_NAME, CREATED_COLUMN_NAME, SIZE_COLUMN_NAME, CATEGORIES_COLUMN_NAME, CHANGE_KEY_COLUMN_NAME, HAS_ATTACHMENT_COLUMN_NAME, REMINDER_COLUMN_NAME, DRAFT_COLUMN_NAME, MODIFIED_COLUMN_NAME, CHECKSUM_COLUMN_NAME, IMMUTABLE_ID_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Importance at 9 and Status at 20 are held as objects of those types, while their JDBC types
     * are VARCHAR and CHAR. Start, End, Created and Modified are Timestamps, and Size is a Long
     * mapped to BIGINT.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, Timestamp.class, Timestamp.class, String.class, Importance.class, Timestamp.class, Long.class, String.class, String.class, Boolean.class, Boolean.class, Boolean.class, Timestamp.class, String.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.BIGINT, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.BOOLEAN, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * With NOT_NULL_INDEXES this covers all 21 columns once. Fifteen may be null and six may not:
     * the key, ExternalId, FolderId, PointId, Checksum and Status.
     */
    public static final int[] NULLABLE_INDEXES = {SUBJECT_INDEX, ORGANIZER_INDEX, LOCATION_INDEX, START_INDEX, END_INDEX, IMPORTANCE_INDEX, CREATED_INDEX, SIZE_INDEX, CATEGORIES_INDEX, CHANGE_KEY_INDEX, HAS_ATTACHMENT_INDEX, REMINDER_INDEX, DRAFT_INDEX, MODIFIED_INDEX, IMMUTABLE_ID_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, FOLDER_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};
    /**
     * One entry per column in index order: INTERNAL_ID at 0, EXTERNAL_ID at 1, POINT_ID at 8,
     * CHECKSUM at 18 and STATUS at 20. Every indexed column is also NOT NULL, though FolderId, NOT
     * NULL too, gets no index kind.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, IndexDefinition.POINT_ID, null, null, null, null, null, null, null, null, null, IndexDefinition.CHECKSUM, null, IndexDefinition.STATUS};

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

    public void setOrganizer(String organizer) {
        setColumnValue(ORGANIZER_INDEX, organizer);
    }

    public String getOrganizer() {
        return getGenericColumnValue(ORGANIZER_INDEX);
    }

    public void setLocation(String location) {
        setColumnValue(LOCATION_INDEX, location);
    }

    public String getLocation() {
        return getGenericColumnValue(LOCATION_INDEX);
    }

    /**
     * Start and End are written independently; since both columns are nullable, a row may hold
     * either one without the other.
     */
    public void setStart(Timestamp start) {
        setColumnValue(START_INDEX, start);
    }

    public Timestamp getStart() {
        return getGenericColumnValue(START_INDEX);
    }

    public void setEnd(Timestamp end) {
        setColumnValue(END_INDEX, end);
    }

    public Timestamp getEnd() {
        return getGenericColumnValue(END_INDEX);
    }

    /**
     * PointId is NOT NULL and has the POINT_ID index kind, as in ContactRow and FolderRow, where
     * it sits at 8 and 7.
     */
    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setImportance(Importance importance) {
        setColumnValue(IMPORTANCE_INDEX, importance);
    }

    public Importance getImportance() {
        return getGenericColumnValue(IMPORTANCE_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
    }

    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
    }

    public void setCategories(String categories) {
        setColumnValue(CATEGORIES_INDEX, categories);
    }

    public String getCategories() {
        return getGenericColumnValue(CATEGORIES_INDEX);
    }

    public void setChangeKey(String changeKey) {
        setColumnValue(CHANGE_KEY_INDEX, changeKey);
    }

    public String getChangeKey() {
        return getGenericColumnValue(CHANGE_KEY_INDEX);
    }

    public void setHasAttachment(Boolean hasAttachment) {
        setColumnValue(HAS_ATTACHMENT_INDEX, hasAttachment);
    }

    /**
     * The column is nullable and the setter accepts null, so this, like isReminder and isDraft,
     * may return null. Unboxing that null into a boolean would throw NullPointerException.
     */
    public Boolean hasAttachment() {
        return getGenericColumnValue(HAS_ATTACHMENT_INDEX);
    }

    public void setReminder(Boolean reminder) {
        setColumnValue(REMINDER_INDEX, reminder);
    }

    public Boolean isReminder() {
        return getGenericColumnValue(REMINDER_INDEX);
    }

    public void setDraft(Boolean draft) {
        setColumnValue(DRAFT_INDEX, draft);
    }

    public Boolean isDraft() {
        return getGenericColumnValue(DRAFT_INDEX);
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return getGenericColumnValue(MODIFIED_INDEX);
    }

    /**
     * Checksum is one of the six NOT NULL columns and has the CHECKSUM index kind, so every stored
     * event is expected to carry one.
     */
    public void setChecksum(String checksum) {
        setColumnValue(CHECKSUM_INDEX, checksum);
    }

    public String getChecksum() {
        return getGenericColumnValue(CHECKSUM_INDEX);
    }

    public void setImmutableId(String immutableId) {
        setColumnValue(IMMUTABLE_ID_INDEX, immutableId);
    }

    public String getImmutableId() {
        return getGenericColumnValue(IMMUTABLE_ID_INDEX);
    }

    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    public Class<?>[] getClasses() {
        // Hands out the shared static array rather than a copy, so writing into the result changes
        // the column classes for every CalendarRow.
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
    public CalendarRow newInstance() {
        // Creates a separate empty CalendarRow through me(); the covariant return type spares
        // callers a cast.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static CalendarRow me() {
        return new CalendarRow();
    }

    public CalendarRow() {
        // The new array has 21 null slots, so the six NOT NULL columns start unset until their
        // setters run.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
