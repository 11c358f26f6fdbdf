/*
 * Stores a row's values in one array indexed like the subclass's metadata arrays (names, common
 * indexes, primary indexes). Access by IndexDefinition finds the slot holding that role in
 * getCommonIndexes. The generic getters and hasValue keep the NULL_VALUE sentinel apart from Java
 * null. Ids come from a process-wide generator that must be registered before generateId runs.
 */
package com.company.product.row;

import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.util.logger.LoggerService;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BiFunction;

/**
 * Keeps the column values of a row in one Object array whose slots follow the subclass's parallel
 * metadata arrays.
 */
public abstract class AbstractRow implements Row {

    private static final long serialVersionUID = 1L;

    /**
     * Id source for generateId; the module owning the id DAO registers it at start.
     */
    private static volatile BiFunction<Row, LoggerService, String> idGenerator;

    private final Object[] values;

    /**
     * Keeps the given array itself, so its length fixes the column count and later writes by the
     * caller show in the row.
     */
    protected AbstractRow(Object[] values) {
        this.values = values;
    }

    /**
     * The field is volatile, so a generator set on one thread is seen by all; a later call
     * replaces it, and null makes generateId throw.
     */
    public static void setIdGenerator(BiFunction<Row, LoggerService, String> generator) {
        idGenerator = generator;
    }

    @Override
    public int getColumnCount() {
        return values.length;
    }

    @Override
    public String getColumnName(int index) {
        return getColumnNames()[index];
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getColumnValue(int index) {
        // Returns NULL_VALUE as stored; a wrong target type fails with ClassCastException where
        // the caller assigns the result.
        return (T) values[index];
    }

    @Override
    public void setColumnValue(int index, Object value) {
        values[index] = value;
    }

    @Override
    public void setColumnValue(IndexDefinition definition, Object value) {
        values[indexOf(definition)] = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGenericColumnValue(int index) {
        Object value = values[index];
        return value == NULL_VALUE ? null : (T) value;
    }

    @Override
    public <T> T getGenericColumnValue(IndexDefinition definition) {
        return getGenericColumnValue(indexOf(definition));
    }

    @Override
    public String getStringColumnValue(IndexDefinition definition) {
        Object value = getGenericColumnValue(definition);
        return Objects.isNull(value) ? null : value.toString();
    }

    @Override
    public boolean hasIndexDefinition(IndexDefinition definition) {
        return Arrays.asList(getCommonIndexes()).contains(definition);
    }

    @Override
    public boolean hasValue(int index) {
        return Objects.nonNull(values[index]) && values[index] != NULL_VALUE;
    }

    @Override
    public void generateId(LoggerService sessionFactory) {
        if (Objects.isNull(idGenerator)) {
            throw CommonException.build("No id generator registered for \"%s\"", getTableName());
        }
        // The generator receives this row, and its result goes into the first primary slot only.
        setColumnValue(getPrimaryIndexes()[0], idGenerator.apply(this, sessionFactory));
    }

    /**
     * Rows of one class with equal column values are equal, so a set of rows read by several
     * queries holds each stored row once.
     */
    @Override
    public boolean equals(Object other) {
        // deepEquals compares array values such as byte[] by content; since setColumnValue changes
        // the values, a row must not be changed while it sits in a hash set.
        return other != null && other.getClass() == getClass() && Arrays.deepEquals(values, ((AbstractRow) other).values);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values);
    }

    @Override
    public String toVid() {
        return RowUtils.toVid(getTableName(), getGenericColumnValue(getPrimaryIndexes()[0]));
    }

    private int indexOf(IndexDefinition definition) {
        IndexDefinition[] definitions = getCommonIndexes();
        for (int i = 0; i < definitions.length; i++) {
            // An identity compare is exact for enum constants; if a role appears twice, the first
            // slot wins.
            if (definitions[i] == definition) {
                return i;
            }
        }
        throw CommonException.build("No column \"%s\" in \"%s\"", definition, getTableName());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getTableName()).append('{');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // A NULL_VALUE slot prints as NULL and an unset slot as null, e.g. T{ID=5, NAME=NULL}.
            sb.append(getColumnName(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
