/*
 * One backed-up object (a mailbox, a drive, a site, a team) as a row of four slots held by
 * AbstractRow, laid out like UserRow. The type is the entry type of the requests that back it up,
 * stored by its id.
 */
package com.company.core.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;

import java.sql.JDBCType;

public class ObjectRow extends AbstractRow {

    private static final long serialVersionUID = 7712093486216381105L;

    /**
     * Slot positions; COLUMN_NAMES, COLUMN_CLASSES, COLUMN_TYPES and COMMON_INDEXES each hold one
     * entry per position in this order, so adding a column means extending all of them and
     * TOTAL_COLUMN_COUNT.
     */
    public static final int ID_INDEX = 0;
    public static final int NAME_INDEX = 1;
    public static final int DIRECTOR_ID_INDEX = 2;
    public static final int TYPE_INDEX = 3;

    public static final int TOTAL_COLUMN_COUNT = 4;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, NAME_INDEX, DIRECTOR_ID_INDEX, TYPE_INDEX};

    public static final String ID_SUFFIX = "OB";
    public static final String TABLE_NAME = "Objects";

    public static final String ID_COLUMN_NAME = "ObjectId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String DIRECTOR_ID_COLUMN_NAME = "DirectorId";
    public static final String TYPE_COLUMN_NAME = "Type";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, NAME_COLUMN_NAME, DIRECTOR_ID_COLUMN_NAME, TYPE_COLUMN_NAME};
    /**
     * Type is held as an EntryType but declared INTEGER; the other three columns are text.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, EntryType.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.INTEGER};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Empty because every column is required, and NOT_NULL_INDEXES lists all four.
     */
    public static final int[] NULLABLE_INDEXES = {};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, NAME_INDEX, DIRECTOR_ID_INDEX, TYPE_INDEX};
    /**
     * Only the id column carries an index; the null entries keep the array aligned with the four
     * columns.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    /**
     * The id the director reported for the object, separate from the generated primary key.
     */
    public void setDirectorId(String directorId) {
        setColumnValue(DIRECTOR_ID_INDEX, directorId);
    }

    public String getDirectorId() {
        return getGenericColumnValue(DIRECTOR_ID_INDEX);
    }

    public void setType(EntryType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public EntryType getType() {
        return getGenericColumnValue(TYPE_INDEX);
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
    public ObjectRow newInstance() {
        // Gives a fresh row with all four slots null, of the same class, for code that only holds
        // a row.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static ObjectRow me() {
        return new ObjectRow();
    }

    public ObjectRow() {
        // All four slots start as null, so a new row used as a filter matches on nothing until a
        // setter fills a slot.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
