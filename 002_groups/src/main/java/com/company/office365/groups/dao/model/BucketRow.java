/*
 * Describes one bucket table row as parallel arrays indexed by the *_INDEX constants: names, Java
 * classes, JDBC types and common index kinds, each with seven entries, while the values sit in a
 * seven-slot Object array given to AbstractRow. Each typed getter and setter touches one slot, and
 * the schema getters return the shared static arrays.
 */
package com.company.office365.groups.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * One Planner bucket of a plan in one point.
 */
public class BucketRow extends AbstractRow {

    private static final long serialVersionUID = 8834120650127746301L;

    /**
     * Positions into the value array and into every per-column array; renumbering one column means
     * reordering all of them together.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int NAME_INDEX = 2;
    public static final int ORDER_HINT_INDEX = 3;
    public static final int PLAN_ID_INDEX = 4;
    public static final int POINT_ID_INDEX = 5;
    public static final int STATUS_INDEX = 6;

    /**
     * Sizes the value array in the constructor and must match the length of the per-column arrays.
     */
    public static final int TOTAL_COLUMN_COUNT = 7;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, NAME_INDEX, ORDER_HINT_INDEX, PLAN_ID_INDEX, POINT_ID_INDEX, STATUS_INDEX};

    public static final String ID_SUFFIX = "GB";
    public static final String TABLE_NAME = "Office365Buckets";

    public static final String ID_COLUMN_NAME = "BucketId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalBucketId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String ORDER_HINT_COLUMN_NAME = "OrderHint";
    public static final String PLAN_ID_COLUMN_NAME = "PlanId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, NAME_COLUMN_NAME, ORDER_HINT_COLUMN_NAME, PLAN_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, STATUS_COLUMN_NAME};
    /**
     * Status is the one non-String column and is stored as CHAR; the other six are VARCHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, String.class, String.class, String.class, Status.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Together with NOT_NULL_INDEXES this lists each index exactly once: 1 to 4 may be null, while
     * 0, 5 and 6 may not.
     */
    public static final int[] NULLABLE_INDEXES = {EXTERNAL_ID_INDEX, NAME_INDEX, ORDER_HINT_INDEX, PLAN_ID_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, POINT_ID_INDEX, STATUS_INDEX};
    /**
     * Name, order hint and plan id have null entries; only the id, external id, point id and
     * status columns carry a definition.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.EXTERNAL_ID, null, null, null, IndexDefinition.POINT_ID, IndexDefinition.STATUS};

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

    public void setName(String name) {
        setColumnValue(NAME_INDEX, name);
    }

    public String getName() {
        return getGenericColumnValue(NAME_INDEX);
    }

    public void setOrderHint(String orderHint) {
        setColumnValue(ORDER_HINT_INDEX, orderHint);
    }

    public String getOrderHint() {
        return getGenericColumnValue(ORDER_HINT_INDEX);
    }

    public void setPlanId(String planId) {
        setColumnValue(PLAN_ID_INDEX, planId);
    }

    public String getPlanId() {
        return getGenericColumnValue(PLAN_ID_INDEX);
    }

    public void setPointId(String pointId) {
        setColumnValue(POINT_ID_INDEX, pointId);
    }

    public String getPointId() {
        return getGenericColumnValue(POINT_ID_INDEX);
    }

    public void setStatus(Status status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Status getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * Each schema getter returns the static array itself, so a caller that writes into it changes
     * it for every BucketRow.
     */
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
     * Returns a fresh empty row through me(), not a copy of this row's values.
     */
    @Override
    public BucketRow newInstance() {
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static BucketRow me() {
        return new BucketRow();
    }

    /**
     * The array handed to the parent starts with every slot null.
     */
    public BucketRow() {
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
