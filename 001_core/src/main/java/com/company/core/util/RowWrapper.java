/*
 * A row with the blob to be saved for it.
 */
package com.company.core.util;

import com.company.product.row.Row;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RowWrapper<R extends Row> {
    private R row;
    private byte[] blob;
}
