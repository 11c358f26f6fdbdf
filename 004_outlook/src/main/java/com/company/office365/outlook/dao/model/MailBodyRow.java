/*
 * Describes the OutlookMailBodies table with four columns: the inherited BodyId, Part and Body,
 * plus the MessageId declared here. Parallel arrays give each column's name, Java class and JDBC
 * type, and accessors read and write the matching slot of the row's value array. MessageId uses
 * the same column name as the key column of MessageRow.
 */
package com.company.office365.outlook.dao.model;

import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * One part of the body text of a stored message, numbered from 0 by Part.
 */
public class MailBodyRow extends AbstractBodyRow {

    private static final long serialVersionUID = 1979942476795908204L;

    public static final int MESSAGE_ID_INDEX = 1;

    public static final int TOTAL_COLUMN_COUNT = 4;

    /**
     * Part sits third in every parallel array below, an Integer stored as INTEGER. Body sits
     * fourth and is the only nullable column.
     */
    public static final int[] COLUMN_INDEXES = {ID_INDEX, MESSAGE_ID_INDEX, PART_INDEX, BODY_INDEX};

    public static final String ID_SUFFIX = "OB";
    public static final String TABLE_NAME = "OutlookMailBodies";

    public static final String ID_COLUMN_NAME = "BodyId";
    public static final String MESSAGE_ID_COLUMN_NAME = "MessageId";
    public static final String PART_COLUMN_NAME = "Part";
    public static final String BODY_COLUMN_NAME = "Body";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, MESSAGE_ID_COLUMN_NAME, PART_COLUMN_NAME, BODY_COLUMN_NAME};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, Integer.class, String.class};
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.INTEGER, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    public static final int[] NULLABLE_INDEXES = {BODY_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, MESSAGE_ID_INDEX, PART_INDEX};
    /**
     * Only BodyId and MessageId carry a common index; MessageId takes the reference kind.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.REFERENCE_INTERNAL_ID, null, null};

    public void setMessageId(String messageId) {
        // Writes slot 1, the position COLUMN_NAMES gives to MessageId.
        setColumnValue(MESSAGE_ID_INDEX, messageId);
    }

    public String getMessageId() {
        return getGenericColumnValue(MESSAGE_ID_INDEX);
    }

    public Class<?>[] getClasses() {
        // Returns the shared static array rather than a copy, so writes into it reach every
        // MailBodyRow.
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
    public MailBodyRow newInstance() {
        // Builds a new empty row instead of copying this one.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static MailBodyRow me() {
        return new MailBodyRow();
    }

    public MailBodyRow() {
        // Allocates four null slots, one per column.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
