/*
 * Maps one row of the Office365Tasks table onto the thirteen-slot Object array kept by
 * AbstractRow. Every column index selects both the value slot used by the typed setters and
 * getters and the entry in the name, Java class, JDBC type and common-index arrays, which the
 * metadata getters hand to the base class. The plan and bucket links are plain nullable strings,
 * so a task row can be stored without either. newInstance and me return a new empty row.
 */
package com.company.office365.groups.dao.model;

import com.company.core.dao.model.data.Status;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

/**
 * One Planner task of a plan in one point.
 */
public class TaskRow extends AbstractRow {

    /**
     * Fixed serialization id, so Java keeps accepting serialized task rows as long as this value
     * stays unchanged.
     */
    private static final long serialVersionUID = -6126775208340193318L;

    /**
     * Slots run from 0 to 12: the four timestamps sit at 3 to 6, PercentComplete at 7 and the plan
     * and bucket links at 8 and 9, ahead of point id, checksum and status.
     */
    public static final int ID_INDEX = 0;
    public static final int EXTERNAL_ID_INDEX = 1;
    public static final int TITLE_INDEX = 2;
    public static final int CREATED_INDEX = 3;
    public static final int START_INDEX = 4;
    public static final int DUE_INDEX = 5;
    public static final int COMPLETED_INDEX = 6;
    public static final int PERCENT_COMPLETE_INDEX = 7;
    public static final int PLAN_ID_INDEX = 8;
    public static final int BUCKET_ID_INDEX = 9;
    public static final int POINT_ID_INDEX = 10;
    public static final int CHECKSUM_INDEX = 11;
    public static final int STATUS_INDEX = 12;

    /**
     * Sizes the value array; an added column needs this raised and an entry appended at the new
     * index in each per-column array.
     */
    public static final int TOTAL_COLUMN_COUNT = 13;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, TITLE_INDEX, CREATED_INDEX, START_INDEX, DUE_INDEX, COMPLETED_INDEX, PERCENT_COMPLETE_INDEX, PLAN_ID_INDEX, BUCKET_ID_INDEX, POINT_ID_INDEX, CHECKSUM_INDEX, STATUS_INDEX};

    /**
     * Returned by getIdSuffix; GK here, distinct from the suffixes of the other rows in this
     * package.
     */
    public static final String ID_SUFFIX = "GK";
    public static final String TABLE_NAME = "Office365Tasks";

    public static final String ID_COLUMN_NAME = "TaskId";
    public static final String EXTERNAL_ID_COLUMN_NAME = "ExternalTaskId";
    public static final String TITLE_COLUMN_NAME = "Title";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String START_COLUMN_NAME = "Start";
    public static final String DUE_COLUMN_NAME = "Due";
    public static final String COMPLETED_COLUMN_NAME = "Completed";
    public static final String PERCENT_COMPLETE_COLUMN_NAME = "PercentComplete";
    public static final String PLAN_ID_COLUMN_NAME = "PlanId";
    public static final String BUCKET_ID_COLUMN_NAME = "BucketId";
    public static final String POINT_ID_COLUMN_NAME = "PointId";
    public static final String CHECKSUM_COLUMN_NAME = "Checksum";
    public static final String STATUS_COLUMN_NAME = "Status";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, EXTERNAL_ID_COLUMN_NAME, TITLE_COLUMN_NAME, CREATED_COLUMN_NAME, START_COLUMN_NAME, DUE_COLUMN_NAME, COMPLETED_COLUMN_NAME, PERCENT_COMPLETE_COLUMN_NAME, PLAN_ID_COLUMN_NAME, BUCKET_ID_COLUMN_NAME, POINT_ID_COLUMN_NAME, CHECKSUM_COLUMN_NAME, STATUS_COLUMN_NAME};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, Timestamp.class, Timestamp.class, Timestamp.class, Timestamp.class, Integer.class, String.class, String.class, String.class, String.class, Status.class};
    /**
     * Read by position with COLUMN_CLASSES: indexes 3 to 6 are Timestamps stored as TIMESTAMP,
     * index 7 is an Integer stored as INTEGER, and index 12 holds a Status value listed as CHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.TIMESTAMP, JDBCType.INTEGER, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * With NOT_NULL_INDEXES this covers each of the thirteen indexes once; only the two ids, the
     * point id and the status are required.
     */
    public static final int[] NULLABLE_INDEXES = {TITLE_INDEX, CREATED_INDEX, START_INDEX, DUE_INDEX, COMPLETED_INDEX, PERCENT_COMPLETE_INDEX, PLAN_ID_INDEX, BUCKET_ID_INDEX, CHECKSUM_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, EXTERNAL_ID_INDEX, POINT_ID_INDEX, STATUS_INDEX};
    /**
     * Shared index definitions appear only at 0, 1, 10, 11 and 12; the eight nulls from 2 to 9
     * leave the title, the dates, the progress and the plan and bucket links without one.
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

    public void setTitle(String title) {
        setColumnValue(TITLE_INDEX, title);
    }

    public String getTitle() {
        return getGenericColumnValue(TITLE_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
    }

    public void setStart(Timestamp start) {
        setColumnValue(START_INDEX, start);
    }

    public Timestamp getStart() {
        return getGenericColumnValue(START_INDEX);
    }

    public void setDue(Timestamp due) {
        setColumnValue(DUE_INDEX, due);
    }

    public Timestamp getDue() {
        return getGenericColumnValue(DUE_INDEX);
    }

    public void setCompleted(Timestamp completed) {
        setColumnValue(COMPLETED_INDEX, completed);
    }

    public Timestamp getCompleted() {
        return getGenericColumnValue(COMPLETED_INDEX);
    }

    public void setPercentComplete(Integer percentComplete) {
        // Stores whatever Integer is passed, null included; no range is enforced in this class.
        setColumnValue(PERCENT_COMPLETE_INDEX, percentComplete);
    }

    public Integer getPercentComplete() {
        return getGenericColumnValue(PERCENT_COMPLETE_INDEX);
    }

    public void setPlanId(String planId) {
        // Keeps only the plan's id string, not a PlanRow, and nothing in this class checks that
        // the id matches a stored plan.
        setColumnValue(PLAN_ID_INDEX, planId);
    }

    public String getPlanId() {
        return getGenericColumnValue(PLAN_ID_INDEX);
    }

    public void setBucketId(String bucketId) {
        setColumnValue(BUCKET_ID_INDEX, bucketId);
    }

    public String getBucketId() {
        return getGenericColumnValue(BUCKET_ID_INDEX);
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
    public TaskRow newInstance() {
        // Fresh empty row from me(), not a copy of this one.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static TaskRow me() {
        return new TaskRow();
    }

    public TaskRow() {
        // All thirteen slots start null.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
