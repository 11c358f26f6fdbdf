/*
 * Describes the OutlookRecipients table with five columns. Only MessageId is declared here; the
 * id, Type, Name and Address positions come from AbstractAddressRow parameterised with
 * RecipientType. Parallel arrays give each column's name, Java class, JDBC type and common index
 * definition, and the constructor sizes the value array at five slots. MessageId uses the same
 * column name as the key column of MessageRow.
 */
package com.company.office365.outlook.dao.model;

import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

/**
 * One sender or recipient of a stored message.
 */
public class RecipientRow extends AbstractAddressRow<RecipientType> {

    private static final long serialVersionUID = 1920901282287117339L;

    public static final int MESSAGE_ID_INDEX = 1;

    public static final int TOTAL_COLUMN_COUNT = 5;

    /**
     * Position 1 is MessageId in every parallel array below, matching MESSAGE_ID_INDEX. The
     * inherited constants must likewise match their positions here.
     */
    public static final int[] COLUMN_INDEXES = {ID_INDEX, MESSAGE_ID_INDEX, TYPE_INDEX, NAME_INDEX, ADDRESS_INDEX};

    public static final String ID_SUFFIX = "OR";
    public static final String TABLE_NAME = "OutlookRecipients";

    public static final String ID_COLUMN_NAME = "RecipientId";
    public static final String MESSAGE_ID_COLUMN_NAME = "MessageId";
    public static final String TYPE_COLUMN_NAME = "Type";
    public static final String NAME_COLUMN_NAME = "Name";
    public static final String ADDRESS_COLUMN_NAME = "Address";

    public static final String[] COLUMN_NAMES = {ID_COLUMN_NAME, MESSAGE_ID_COLUMN_NAME, TYPE_COLUMN_NAME, NAME_COLUMN_NAME, ADDRESS_COLUMN_NAME};
    public static final Class<?>[] COLUMN_CLASSES = {String.class, String.class, RecipientType.class, String.class, String.class};
    /**
     * Type is a RecipientType stored as CHAR; the other columns are String and VARCHAR.
     */
    public static final JDBCType[] COLUMN_TYPES = {JDBCType.VARCHAR, JDBCType.VARCHAR, JDBCType.CHAR, JDBCType.VARCHAR, JDBCType.VARCHAR};

    public static final int[] PRIMARY_INDEXES = {ID_INDEX};
    /**
     * Name and Address may be null, while the id, MessageId and Type are required, which covers
     * all five positions once.
     */
    public static final int[] NULLABLE_INDEXES = {NAME_INDEX, ADDRESS_INDEX};
    public static final int[] NOT_NULL_INDEXES = {ID_INDEX, MESSAGE_ID_INDEX, TYPE_INDEX};
    /**
     * Only RecipientId and MessageId carry a common index, MessageId taking the reference kind.
     */
    public static final IndexDefinition[] COMMON_INDEXES = {IndexDefinition.INTERNAL_ID, IndexDefinition.REFERENCE_INTERNAL_ID, null, null, null};

    public void setMessageId(String messageId) {
        setColumnValue(MESSAGE_ID_INDEX, messageId);
    }

    public String getMessageId() {
        return getGenericColumnValue(MESSAGE_ID_INDEX);
    }

    public Class<?>[] getClasses() {
        // Returns the shared static array itself; writing into it affects every RecipientRow.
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
    public RecipientRow newInstance() {
        // Returns a new empty row; no values are copied.
        return me();
    }

    public String getIdSuffix() {
        return ID_SUFFIX;
    }

    public static RecipientRow me() {
        return new RecipientRow();
    }

    public RecipientRow() {
        // Five null slots, one per column.
        super(new Object[TOTAL_COLUMN_COUNT]);
    }

}
