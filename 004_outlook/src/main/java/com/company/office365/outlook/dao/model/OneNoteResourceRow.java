/*
 * Describes the Office365OneNoteResources table: four String columns at fixed positions 0 to 3.
 * Parallel arrays give each column's name, Java class, JDBC type, nullability and common index
 * definition, and setters and getters each write or read one slot of the row's value array.
 * OneNoteId uses the same column name as the key column of OneNoteRow and carries the reference
 * common index. ExternalId and Name may be null.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * One resource (image or file) of a stored OneNote page.
 */
public class OneNoteResourceRow extends AbstractRow {

    private static final long serialVersionUID = 188689770080695876L;

    /**
     * Each constant indexes both the parallel arrays and the value array, so positions must stay
     * contiguous from 0. TOTAL_COLUMN_COUNT is the last position plus one (3 + 1).
     */
    public static final int ID_INDEX = 0;
    public static final int ONE_NOTE_ID_INDEX = 1;
    public static final int EXTERNAL_ID_INDEX = 2;
    public static final int NAME_INDEX = 3;

    public static final int TOTAL_COLUMN_COUNT = 4;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, ONE_NOTE_ID_INDEX, EXTERNAL_ID_INDEX, NAME_INDEX};

    public static final String ID_SUFFIX = "NR";
    public static final String TABLE_NAME = "Office365OneNoteResources";

    public static final String ID_COLUMN_NAME = "ResourceId";
    public static final String ONE_NOTE_ID_COLUMN_NAME = "OneNoteId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalId";
    public static final String NAME_COLUMN_NAME = "Name";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, ONE_NOTE_ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, NAME_COLUMN_NAME};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class};
    /**
     * All four columns are String in Java and VARCHAR in the table, so only the names and flags
     * tell the columns apart.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Two nullable and two not-null columns cover all four positions once; the primary key
     * ResourceId is among the not-null ones.
     */
    public static final int[] NULLABLE_INDEXES = {EXTERNAL_ID_INDEX, NAME_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, ONE_NOTE_ID_INDEX};
    /**
     * Entry i goes with column i: ResourceId gets INTERNAL_ID, OneNoteId gets
     * REFERENCE_INTERNAL_ID, ExternalId gets EXTERNAL_ID, and Name gets none.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.REFERENCE_INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setOneNoteId(String oneNoteId) {
        // Required column, listed in NOT_NULL_INDEXES together with the primary key.
        setColumnValue(ONE_NOTE_ID_INDEX, oneNoteId);
    }

    public String getOneNoteId() {
        return getGenericColumnValue(ONE_NOTE_ID_INDEX);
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

    public Class<?>[] getClasses() {
        // Returns the shared static array itself, so a caller that writes into it changes it for
        // all rows of this class.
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
    public OneNoteResourceRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static OneNoteResourceRow me() {
        return new OneNoteResourceRow();
    }

    public OneNoteResourceRow() {
        // Four null slots, one per column.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
