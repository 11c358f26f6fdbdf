/*
 * Text facet of a column; adds only a serialVersionUID to ColumnFacet.
 */
package com.microsoft.graph.models.extensions;

public class TextColumn extends ColumnFacet {

    private static final long serialVersionUID = 29471121108736L;
}
