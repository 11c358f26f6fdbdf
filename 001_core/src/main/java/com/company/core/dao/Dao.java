/*
 * Row access shared by every DAO: the list forms are implemented by AbstractDao, the single-row
 * forms here wrap one row into a list. A DaoCriteria.Builder is itself a DaoCriteria, so callers
 * pass builders directly.
 */
package com.company.core.dao;

import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface Dao<T extends Row> {

    /**
     * Default select: all columns, filtered by the columns of the filter row that hold a value.
     */
    DaoCriteria EMPTY_CRITERIA = DaoCriteria.newBuilder().build();

    T getEmptyRow();

    T get(T row, DaoCriteria criteria);

    List<T> getRows(T row, DaoCriteria criteria);

    int[] save(List<T> rows);

    int[] update(List<T> rows, DaoCriteria criteria);

    int[] delete(List<T> rows, DaoCriteria criteria);

    default T get(T row) {
        return get(row, EMPTY_CRITERIA);
    }

    default List<T> getRows(T row) {
        return getRows(row, EMPTY_CRITERIA);
    }

    /**
     * Every row of the table.
     */
    default List<T> getRows() {
        return getRows(getEmptyRow(), EMPTY_CRITERIA);
    }

    default int[] save(T row) {
        return save(Collections.singletonList(row));
    }

    default int[] update(T row, DaoCriteria criteria) {
        return update(Collections.singletonList(row), criteria);
    }

    /**
     * Deletes the rows matching the columns of the filter row that hold a value (within the limit
     * of the criteria, when it has one); returns how many.
     */
    default int delete(T filter, DaoCriteria criteria) {
        return delete(Collections.singletonList(filter), criteria)[0];
    }

    default int delete(T filter) {
        return delete(filter, EMPTY_CRITERIA);
    }

    /**
     * Saves the rows and returns how many were written (a batch entry without a count counts as
     * one).
     */
    default int saveTotal(List<T> rows) {
        return (int) Arrays.stream(save(rows)).filter(n -> n > 0 || n == Statement.SUCCESS_NO_INFO).count();
    }
}
