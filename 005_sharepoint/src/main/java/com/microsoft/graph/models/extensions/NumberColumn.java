/*
 * Number facet of a column; adds only a serialVersionUID to ColumnFacet.
 */
package com.microsoft.graph.models.extensions;

public class NumberColumn extends ColumnFacet {

    private static final long serialVersionUID = 3108160959721L;
}
