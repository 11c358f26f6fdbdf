/*
 * Holds statement criteria as int arrays of column indexes, plus an ordering, an offset and a
 * limit. The nested Builder is a subclass whose setters take either a boolean mask per column,
 * converted by indexes, or the indexes themselves. Build copies each field reference into a plain
 * DaoCriteria. Getters hand out the stored arrays themselves.
 */
package com.company.product.dao.data;

import com.company.product.data.Ordering;

import java.io.Serializable;
import java.util.stream.IntStream;

/**
 * What a generated statement selects, filters, modifies, groups and orders, as column indexes of
 * the row it is built for. A null column set means the default of the statement (see RowUtils); an
 * empty one means none.
 */
public class DaoCriteria implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Protected so the nested Builder subclass can assign the fields directly.
     */
    protected int[] outColumns;
    protected int[] filterColumns;
    protected int[] modifyColumns;
    protected int[] orderColumns;
    protected int[] groupColumns;
    protected int[] maxColumns;
    protected int[] countColumns;
    protected Ordering order;
    protected Long offset;
    protected Long limit;

    /**
     * A new builder starts with every field null, meaning statement defaults and no ordering,
     * offset or limit.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public int[] getOutColumns() {
        return outColumns;
    }

    public int[] getFilterColumns() {
        return filterColumns;
    }

    public int[] getModifyColumns() {
        return modifyColumns;
    }

    public int[] getOrderColumns() {
        return orderColumns;
    }

    public int[] getGroupColumns() {
        return groupColumns;
    }

    public int[] getMaxColumns() {
        return maxColumns;
    }

    public int[] getCountColumns() {
        return countColumns;
    }

    public Ordering getOrder() {
        return order;
    }

    public Long getOffset() {
        return offset;
    }

    public Long getLimit() {
        return limit;
    }

    /**
     * Returns the positions holding true, in ascending order, so {true, false, true} gives {0, 2}.
     * A null mask stays null (the default), and an all-false mask gives an empty array (none).
     */
    static int[] indexes(boolean[] columns) {
        return columns == null ? null : IntStream.range(0, columns.length).filter(i -> columns[i]).toArray();
    }

    /**
     * Mutable criteria; it is itself a DaoCriteria, so it can be passed where one is expected.
     */
    public static class Builder extends DaoCriteria {

        private static final long serialVersionUID = 1L;

        public Builder setOutColumns(boolean[] columns) {
            outColumns = indexes(columns);
            return this;
        }

        /**
         * Stores the array as given. Calling it with no arguments gives an empty array, meaning no
         * columns rather than the default.
         */
        public Builder setOutColumns(int... columns) {
            outColumns = columns;
            return this;
        }

        public Builder setFilterColumns(boolean[] columns) {
            filterColumns = indexes(columns);
            return this;
        }

        public Builder setFilterColumns(int... columns) {
            filterColumns = columns;
            return this;
        }

        public Builder setModifyColumns(boolean[] columns) {
            modifyColumns = indexes(columns);
            return this;
        }

        public Builder setModifyColumns(int... columns) {
            modifyColumns = columns;
            return this;
        }

        public Builder setOrderColumns(boolean[] columns) {
            orderColumns = indexes(columns);
            return this;
        }

        public Builder setOrderColumns(int... columns) {
            orderColumns = columns;
            return this;
        }

        public Builder setGroupColumns(boolean[] columns) {
            groupColumns = indexes(columns);
            return this;
        }

        public Builder setGroupColumns(int... columns) {
            groupColumns = columns;
            return this;
        }

        public Builder setMaxColumns(boolean[] columns) {
            maxColumns = indexes(columns);
            return this;
        }

        public Builder setMaxColumns(int... columns) {
            maxColumns = columns;
            return this;
        }

        public Builder setCountColumns(boolean[] columns) {
            countColumns = indexes(columns);
            return this;
        }

        public Builder setCountColumns(int... columns) {
            countColumns = columns;
            return this;
        }

        public Builder setOrder(Ordering order) {
            this.order = order;
            return this;
        }

        /**
         * Accepts any Number and truncates through longValue, so 2.7 becomes 2. Null clears the
         * offset.
         */
        public Builder setOffset(Number offset) {
            this.offset = offset == null ? null : offset.longValue();
            return this;
        }

        /**
         * Same conversion as setOffset: null clears the limit, and a fractional value is
         * truncated.
         */
        public Builder setLimit(Number limit) {
            this.limit = limit == null ? null : limit.longValue();
            return this;
        }

        /**
         * A snapshot, so later changes to this builder do not reach it.
         */
        public DaoCriteria build() {
            // Later setter calls reassign the builder's fields and leave this object unchanged.
            // The arrays themselves are shared, though, so writing into an array passed to a
            // setter shows in both.
            DaoCriteria criteria = new DaoCriteria();
            criteria.outColumns = outColumns;
            criteria.filterColumns = filterColumns;
            criteria.modifyColumns = modifyColumns;
            criteria.orderColumns = orderColumns;
            criteria.groupColumns = groupColumns;
            criteria.maxColumns = maxColumns;
            criteria.countColumns = countColumns;
            criteria.order = order;
            criteria.offset = offset;
            criteria.limit = limit;
            return criteria;
        }
    }
}
