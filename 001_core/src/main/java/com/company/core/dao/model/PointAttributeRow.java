/*
 * One attribute of a recovery point (a delta link, a sync state, a counter) as a row of five slots
 * held by AbstractRow, laid out like UserRow. Values are text, of the form "<containerId>|<value>"
 * or a number.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.AttributeCode;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

public class PointAttributeRow extends AbstractRow {

    private static final long serialVersionUID = 3164220458991872214L;

    /**
     * Slot positions 0 to 4; every per-column array below holds one entry per position in this
     * order.
     */
    public static final int ID_INDEX = 0;
    public static final int CODE_INDEX = 1;
    public static final int VALUE_INDEX = 2;
    public static final int CREATED_INDEX = 3;
    public static final int POINT_ID_INDEX = 4;

    public static final int TOTAL_COLUMN_COUNT = 5;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, CODE_INDEX, VALUE_INDEX, CREATED_INDEX, POINT_ID_INDEX};

    public static final String ID_SUFFIX = "PA";
    public static final String TABLE_NAME = "PointAttributes";

    public static final String ID_COLUMN_NAME = "AttributeId";
    public static final String CODE_COLUMN_NAME = "Code";
    public static final String VALUE_COLUMN_NAME = "Value";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String POINT_ID_COLUMN_NAME = "PointId";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, CODE_COLUMN_NAME, VALUE_COLUMN_NAME, CREATED_COLUMN_NAME, POINT_ID_COLUMN_NAME};
    /**
     * Code is an AttributeCode declared INTEGER, Created is a Timestamp, and the value stays text
     * even when it holds a number.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, AttributeCode.class, String.class, Timestamp.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.INTEGER, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Only the value may be null; the id, code, creation time and point id are declared not null.
     */
    public static final int[] NULLABLE_INDEXES = {VALUE_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, CODE_INDEX, CREATED_INDEX, POINT_ID_INDEX};
    /**
     * Besides the internal id index, the point id column has its own index, which is the column
     * PointAttributeDao.getAll filters on.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null, IndexDefinition.POINT_ID};

    public void setId(String id) {
        setColumnValue(ID_INDEX, id);
    }

    public String getId() {
        return getGenericColumnValue(ID_INDEX);
    }

    public void setCode(AttributeCode code) {
        setColumnValue(CODE_INDEX, code);
    }

    public AttributeCode getCode() {
        return getGenericColumnValue(CODE_INDEX);
    }

    public void setValue(String value) {
        setColumnValue(VALUE_INDEX, value);
    }

    public String getValue() {
        return getGenericColumnValue(VALUE_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public void setPointId(String pointId) {
        // Links the attribute to its PointRow by that row's id; a filter row with only this slot
        // set selects all attributes of the point.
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
    public PointAttributeRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static PointAttributeRow me() {
        return new PointAttributeRow();
    }

    public PointAttributeRow() {
        // All five slots start as null, so a new row used as a filter matches on nothing until a
        // setter fills a slot.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
