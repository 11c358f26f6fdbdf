/*
 * A row with the blob to be saved for it; the wrapper's item is the row.
 */
package com.company.core.util;

import com.company.product.row.Row;

public class RowWrapper<R extends Row> extends AbstractWrapper<R> {

    public R getRow() {
        return getItem();
    }

    public void setRow(R row) {
        setItem(row);
    }
}
