/*
 * The calculated facet of a Graph column definition, held as ColumnFacet's property map.
 */
package com.microsoft.graph.models.extensions;

public class CalculatedColumn extends ColumnFacet {

    private static final long serialVersionUID = 3781877022291L;
}
