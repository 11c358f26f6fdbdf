/*
 * Names the two sort directions, ascending and descending.
 */
package com.company.product.data;

public enum Ordering {
    ASC,
    DESC
}
