/*
 * Describes the calendar attachment table as eleven fixed-position columns. The constants give
 * each column's index, name, Java class, JDBC type, nullability and index kind, and the getters
 * hand those arrays to the AbstractAttachmentRow base. Only CalendarId, Modified and FileId get
 * accessors here; the other eight index constants are inherited. The arrays are parallel, with
 * position i in each describing the same column, so they have to change together.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One attachment of a stored calendar event; its content is the blob named by FileId.
 */
public class CalendarAttachmentRow extends AbstractAttachmentRow {

    private static final long serialVersionUID = 2930197834982919426L;

    /**
     * CalendarId, Modified and FileId sit at 1, 9 and 10. The name, class and type arrays put ID,
     * ExternalId, Name, Type, ContentType, ContentId, Inline and Size at 0 and 2 to 8, so the
     * inherited constants must hold those values.
     */
    public static final int CALENDAR_ID_INDEX = 1;
    public static final int MODIFIED_INDEX = 9;
    public static final int FILE_ID_INDEX = 10;

    /**
     * Sizes the constructor's value array and has to equal the length of every per-column array
     * below, 11 here.
     */
    public static final int TOTAL_COLUMN_COUNT = 11;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, CALENDAR_ID_INDEX, EXTERNAL_ID_INDEX, NAME_INDEX, TYPE_INDEX, CONTENT_TYPE_INDEX, CONTENT_ID_INDEX, INLINE_INDEX, SIZE_INDEX, MODIFIED_INDEX, FILE_ID_INDEX};

    public static final String ID_SUFFIX = "OT";
    public static final String TABLE_NAME = "OutlookCalendarAttachments";

    public static final String ID_COLUMN_NAME = "AttachmentId";
    public static final String CALENDAR_ID_COLUMN_NAME = "CalendarId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String CONTENT_TYPE_COLUMN_NAME = "ContentType";
    public static final String CONTENT_ID_COLUMN_NAME = "ContentId";
    public static final String INLINE_COLUMN_NAME = "Inline";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String MODIFIED_COLUMN_NAME = "Modified";
    public static final String FILE_ID_COLUMN_NAME = "FileId";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, CALENDAR_ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, NAME_COLUMN_NAME, TYPE_COLUMN_NAME, CONTENT_TYPE_COLUMN_NAME, CONTENT_ID_COLUMN_NAME, INLINE_COLUMN_NAME, SIZE_COLUMN_NAME, MODIFIED_COLUMN_NAME, FILE_ID_COLUMN_NAME};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.class, Long.class, Timestamp.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.BOOLEAN, JDBCType.BIGINT, JDBCType.TIMESTAMP, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Together with NOT_NULL_INDEXES this names each of the 11 columns exactly once. Eight may be
     * null, while the key, the owning CalendarId and FileId may not.
     */
    public static final int[] NULLABLE_INDEXES = {EXTERNAL_ID_INDEX, NAME_INDEX, TYPE_INDEX, CONTENT_TYPE_INDEX, CONTENT_ID_INDEX, INLINE_INDEX, SIZE_INDEX, MODIFIED_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, CALENDAR_ID_INDEX, FILE_ID_INDEX};
    /**
     * Index kinds in column order, null where a column gets none: 0 is the row key, 1 the
     * CalendarId reference, 2 ExternalId and 10 FileId.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.REFERENCE_INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, null, null, null, null, IndexDefinition.FILE_ID};

    public void setCalendarId(String calendarId) {
        setColumnValue(CALENDAR_ID_INDEX, calendarId);
    }

    public String getCalendarId() {
        return getGenericColumnValue(CALENDAR_ID_INDEX);
    }

    public void setModified(Timestamp modified) {
        setColumnValue(MODIFIED_INDEX, modified);
    }

    public Timestamp getModified() {
        return getGenericColumnValue(MODIFIED_INDEX);
    }

    public void setFileId(String fileId) {
        setColumnValue(FILE_ID_INDEX, fileId);
    }

    public String getFileId() {
        return getGenericColumnValue(FILE_ID_INDEX);
    }

    public Class<?>[] getClasses() {
        // Returns the shared static array itself, not a copy, so a caller that writes into it
        // changes the column description for every row of this class.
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
    public CalendarAttachmentRow newInstance() {
        // Returns a fresh empty row of this concrete class through me(), so each call gets its own
        // value array.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static CalendarAttachmentRow me() {
        return new CalendarAttachmentRow();
    }

    public CalendarAttachmentRow() {
        // The new array has 11 slots, all null at first, matching the length of the per-column
        // arrays above.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
