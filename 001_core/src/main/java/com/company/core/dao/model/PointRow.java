/*
 * One recovery point of a backed-up object as a row of twelve slots held by AbstractRow, laid out
 * like UserRow: index constants and parallel static arrays share one ordering. Status is 0 while
 * the backup runs, 1 when it completed and 2 when it failed and is to be cleaned up.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

public class PointRow extends AbstractRow {

    private static final long serialVersionUID = -4390711372180566712L;

    /**
     * Slot positions 0 to 11; inserting a column means shifting every later position and
     * TOTAL_COLUMN_COUNT and adding an entry at the same position in COLUMN_INDEXES, COLUMN_NAMES,
     * COLUMN_CLASSES, COLUMN_TYPES and COMMON_INDEXES.
     */
    public static final int ID_INDEX = 0;
    public static final int NAME_INDEX = 1;
    public static final int DIRECTOR_ID_INDEX = 2;
    public static final int CREATED_INDEX = 3;
    /**
     * Points to an earlier point of the chain; PointDaoImpl.getAllParent follows it until it is
     * null or empty.
     */
    public static final int PARENT_ID_INDEX = 4;
    public static final int STATUS_INDEX = 5;
    public static final int SIZE_INDEX = 6;
    public static final int STRATEGY_INDEX = 7;
    public static final int OBJECT_ID_INDEX = 8;
    public static final int VERSION_INDEX = 9;
    public static final int TYPE_INDEX = 10;
    public static final int METADATA_INDEX = 11;

    /**
     * Must equal the length of every per-column array, because the constructor sizes the slot
     * array from it.
     */
    public static final int TOTAL_COLUMN_COUNT = 12;

    public static final int[] COLUMN_INDEXES = {ID_INDEX, NAME_INDEX, DIRECTOR_ID_INDEX, CREATED_INDEX, PARENT_ID_INDEX, STATUS_INDEX, SIZE_INDEX, STRATEGY_INDEX, OBJECT_ID_INDEX, VERSION_INDEX, TYPE_INDEX, METADATA_INDEX};

    public static final String ID_SUFFIX = "PT";
    public static final String TABLE_NAME = "Points";

    public static final String ID_COLUMN_NAME = "PointId";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String DIRECTOR_ID_COLUMN_NAME = "DirectorId";
    public static final String CREATED_COLUMN_NAME = "Created";
    public static final String PARENT_ID_COLUMN_NAME = "ParentId";
    public static final String STATUS_COLUMN_NAME = "Status";
    public static final String SIZE_COLUMN_NAME = "Size";
    public static final String STRATEGY_COLUMN_NAME = "Strategy";
    public static final String OBJECT_ID_COLUMN_NAME = "ObjectId";
    public static final String VERSION_COLUMN_NAME = "Version";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String METADATA_COLUMN_NAME = "Metadata";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, NAME_COLUMN_NAME, DIRECTOR_ID_COLUMN_NAME, CREATED_COLUMN_NAME, PARENT_ID_COLUMN_NAME, STATUS_COLUMN_NAME, SIZE_COLUMN_NAME, STRATEGY_COLUMN_NAME, OBJECT_ID_COLUMN_NAME, VERSION_COLUMN_NAME, TYPE_COLUMN_NAME, METADATA_COLUMN_NAME};
    /**
     * Status is an Integer, size a Long declared BIGINT, and strategy and type are held as
     * BackupStrategy and BackupType but declared CHAR.
     */
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, String.class, Timestamp.class, String.class, Integer.class, Long.class, BackupStrategy.class, String.class, String.class, BackupType.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.TIMESTAMP, JDBCType.VARCHAR, JDBCType.INTEGER, JDBCType.BIGINT, JDBCType.CHAR, JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Parent id, size, version and metadata may be null; a point with no parent id ends the chain
     * that getAllParent walks.
     */
    public static final int[] NULLABLE_INDEXES = {PARENT_ID_INDEX, SIZE_INDEX, VERSION_INDEX, METADATA_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, NAME_INDEX, DIRECTOR_ID_INDEX, CREATED_INDEX, STATUS_INDEX, STRATEGY_INDEX, OBJECT_ID_INDEX, TYPE_INDEX};
    /**
     * Only the id column carries an index; the eleven nulls keep the twelve entries aligned with
     * the columns.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, null, null, null, null, null, null, null, null, null, null, null};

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
     * PointDao.get(String) filters on this column alone, so it picks out one point by the id the
     * director reported.
     */
    public void setDirectorId(String directorId) {
        setColumnValue(DIRECTOR_ID_INDEX, directorId);
    }

    public String getDirectorId() {
        return getGenericColumnValue(DIRECTOR_ID_INDEX);
    }

    public void setCreated(Timestamp created) {
        setColumnValue(CREATED_INDEX, created);
    }

    public Timestamp getCreated() {
        return getGenericColumnValue(CREATED_INDEX);
    }

    /**
     * A null or empty parent id marks the first point of its chain.
     */
    public void setParentId(String parentId) {
        setColumnValue(PARENT_ID_INDEX, parentId);
    }

    public String getParentId() {
        return getGenericColumnValue(PARENT_ID_INDEX);
    }

    /**
     * Takes the boxed Integer, so a filter row can leave status null and then not match on it.
     */
    public void setStatus(Integer status) {
        setColumnValue(STATUS_INDEX, status);
    }

    public Integer getStatus() {
        return getGenericColumnValue(STATUS_INDEX);
    }

    /**
     * A Long declared BIGINT; it may be null.
     */
    public void setSize(Long size) {
        setColumnValue(SIZE_INDEX, size);
    }

    public Long getSize() {
        return getGenericColumnValue(SIZE_INDEX);
    }

    public void setStrategy(BackupStrategy strategy) {
        setColumnValue(STRATEGY_INDEX, strategy);
    }

    /**
     * Ties the point to its ObjectRow by that row's primary key, not by the object's director id.
     */
    public void setObjectId(String objectId) {
        setColumnValue(OBJECT_ID_INDEX, objectId);
    }

    public String getObjectId() {
        return getGenericColumnValue(OBJECT_ID_INDEX);
    }

    public void setVersion(String version) {
        setColumnValue(VERSION_INDEX, version);
    }

    public String getVersion() {
        return getGenericColumnValue(VERSION_INDEX);
    }

    public void setType(BackupType type) {
        setColumnValue(TYPE_INDEX, type);
    }

    public BackupType getType() {
        return getGenericColumnValue(TYPE_INDEX);
    }

    public void setMetadata(String metadata) {
        setColumnValue(METADATA_INDEX, metadata);
    }

    public String getMetadata() {
        return getGenericColumnValue(METADATA_INDEX);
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
    public PointRow newInstance() {
        // Gives a fresh row with all twelve slots null, of the same class, for code that only
        // holds a row.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static PointRow me() {
        return new PointRow();
    }

    public PointRow() {
        // All twelve slots start as null, so a new row used as a filter matches on nothing until a
        // setter fills a slot.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
