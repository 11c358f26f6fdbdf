/*
 * Date-time facet of a column; adds only a serialVersionUID to ColumnFacet.
 */
package com.microsoft.graph.models.extensions;

public class DateTimeColumn extends ColumnFacet {

    private static final long serialVersionUID = 277932947817548L;
}
