/*
 * Contract for a table row: the metadata arrays describe the columns and share slot numbers with
 * the value accessors, which can also reach a column by its IndexDefinition role. NULL_VALUE marks
 * a column to be matched as NULL.
 */
package com.company.product.row;

import com.company.util.logger.LoggerService;

import java.io.Serializable;
import java.sql.JDBCType;

/**
 * A table row held as parallel column arrays; see AbstractRow for the storage.
 */
public interface Row extends Serializable {

    /**
     * Filter value meaning "column IS NULL".
     */
    Object NULL_VALUE = new NullValue();

    String getTableName();

    String[] getColumnNames();

    Class<?>[] getClasses();

    JDBCType[] getColumnTypes();

    /**
     * Slot numbers of the key columns; AbstractRow uses entry 0 for ids.
     */
    int[] getPrimaryIndexes();

    int[] getNullableIndexes();

    int[] getNotNullIndexes();

    IndexDefinition[] getCommonIndexes();

    String getIdSuffix();

    Row newInstance();

    int getColumnCount();

    String getColumnName(int index);

    <T> T getColumnValue(int index);

    void setColumnValue(int index, Object value);

    void setColumnValue(IndexDefinition definition, Object value);

    <T> T getGenericColumnValue(int index);

    <T> T getGenericColumnValue(IndexDefinition definition);

    String getStringColumnValue(IndexDefinition definition);

    boolean hasIndexDefinition(IndexDefinition definition);

    boolean hasValue(int index);

    void generateId(LoggerService sessionFactory);

    String toVid();

    /**
     * The private constructor allows only the NULL_VALUE instance; readResolve maps each
     * deserialized copy back to it, so identity checks against NULL_VALUE still hold after
     * serialization.
     */
    final class NullValue implements Serializable {
        private static final long serialVersionUID = 1L;

        private NullValue() {
        }

        private Object readResolve() {
            return NULL_VALUE;
        }

        @Override
        public String toString() {
            return "NULL";
        }
    }
}
