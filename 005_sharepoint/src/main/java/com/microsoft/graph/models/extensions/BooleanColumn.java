/*
 * The boolean facet of a Graph column definition; it adds nothing to ColumnFacet.
 */
package com.microsoft.graph.models.extensions;

public class BooleanColumn extends ColumnFacet {

    private static final long serialVersionUID = 5736262058621L;
}
