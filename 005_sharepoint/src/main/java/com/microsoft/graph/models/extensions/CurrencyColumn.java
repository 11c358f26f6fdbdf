/*
 * Currency facet of a column; adds only a serialVersionUID to ColumnFacet.
 */
package com.microsoft.graph.models.extensions;

public class CurrencyColumn extends ColumnFacet {

    private static final long serialVersionUID = 90821982929844L;
}
