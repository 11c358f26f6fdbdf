/*
 * The choice facet of a Graph column definition, held as ColumnFacet's property map.
 */
package com.microsoft.graph.models.extensions;

public class ChoiceColumn extends ColumnFacet {

    private static final long serialVersionUID = 319831050816870L;
}
