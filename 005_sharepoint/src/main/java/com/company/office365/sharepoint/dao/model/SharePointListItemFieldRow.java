/*
 * One saved column value of a list item row: the column id and name, the value class and the value text.
 */
package com.company.office365.sharepoint.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * Each SharePointListItemFieldRow keeps its values by position in the Object array handed to
 * AbstractRow. Every per-column array below is read by those positions, so all of them must keep
 * the same order and length.
 */
public class SharePointListItemFieldRow extends AbstractRow {

    private static final long serialVersionUID = 1859567317035926877L;

    /**
     * Positions 0 to 6 into the row's value array. Each getter and setter reads or writes only its
     * own slot.
     */
    public static final int ID_INDEX = 0;
    public static final int LIST_ITEM_ID_INDEX = 1;
    public static final int EXTERNAL_LIST_COLUMN_ID_INDEX = 2;
    public static final int NAME_INDEX = 3;
    public static final int CLASS_NAME_INDEX = 4;
    public static final int VALUE_INDEX = 5;
    public static final int POINT_ID_INDEX = 6;

    /**
     * Sizes the value array made in the constructor. It must equal the length of COLUMN_NAMES,
     * COLUMN_CLASSES, COLUMN_TYPES and COMMON_INDEXES; a new column needs an entry in each of
     * them.
     */
    public static final int TOTAL_COLUMN_COUNT = 7;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, LIST_ITEM_ID_INDEX, EXTERNAL_LIST_COLUMN_ID_INDEX, NAME_INDEX, CLASS_NAME_INDEX, VALUE_INDEX, POINT_ID_INDEX};

    public static final String ID_SUFFIX = "SF";
    public static final String TABLE_NAME = "SharePointListItemFields";

    public static final String ID_COLUMN_NAME = "ListItemFieldId";
    /**
     * Same column name as the key column of SharePointListItemRow, which ties each field value to
     * its list item row.
     */
    public static final String LIST_ITEM_ID_COLUMN_NAME = "ListItemId";
    public static final String EXTERNAL_LIST_COLUMN_ID_COLUMN_NAME = "ExternalListColumnId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String CLASS_NAME_COLUMN_NAME = "ClassName";
    public static final String VALUE_COLUMN_NAME = "Value";
    public static final String POINT_ID_COLUMN_NAME = "PointId";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, LIST_ITEM_ID_COLUMN_NAME, EXTERNAL_LIST_COLUMN_ID_COLUMN_NAME, NAME_COLUMN_NAME, CLASS_NAME_COLUMN_NAME, VALUE_COLUMN_NAME, POINT_ID_COLUMN_NAME};
    /**
     * All seven columns are String with VARCHAR, Value included. Any field value is therefore held
     * as text, with its class kept apart as text in ClassName.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * The nullable and not-null lists together cover all seven positions once each. Id, list item
     * id and point id are required; the external column id, name, class name and value may stay
     * null.
     */
    public static final int[] NULLABLE_INDEXES = {EXTERNAL_LIST_COLUMN_ID_INDEX, NAME_INDEX, CLASS_NAME_INDEX, VALUE_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, LIST_ITEM_ID_INDEX, POINT_ID_INDEX};
    /**
     * There is one entry per column, seven in all. Only position 0 (INTERNAL_ID) and position 6
     * (POINT_ID) get a shared index definition; null means the column has none.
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

    public void setExternalListColumnId(String externalListColumnId) {
        setColumnValue(EXTERNAL_LIST_COLUMN_ID_INDEX, externalListColumnId);
    }

    public String getExternalListColumnId() {
        return getGenericColumnValue(EXTERNAL_LIST_COLUMN_ID_INDEX);
    }

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setClassName(String className) {
        setColumnValue(CLASS_NAME_INDEX, className);
    }

    public String getClassName() {
        return getGenericColumnValue(CLASS_NAME_INDEX);
    }

    public void setValue(String value) {
        setColumnValue(VALUE_INDEX, value);
    }

    public String getValue() {
        return getGenericColumnValue(VALUE_INDEX);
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

    @Override
    public SharePointListItemFieldRow newInstance() {
        // Returns a new, empty row, not a copy of this row's values.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static SharePointListItemFieldRow me() {
        return new SharePointListItemFieldRow();
    }

    /**
     * All seven slots start null. Id, list item id and point id, the not-null columns, stay unset
     * until their setters are called.
     */
    public SharePointListItemFieldRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
