/*
 * Default-value facet of a column; adds only a serialVersionUID to ColumnFacet.
 */
package com.microsoft.graph.models.extensions;

public class DefaultColumnValue extends ColumnFacet {

    private static final long serialVersionUID = 2685618620333L;
}
