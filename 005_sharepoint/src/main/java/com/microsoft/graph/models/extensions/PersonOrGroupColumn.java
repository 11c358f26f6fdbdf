/*
 * Person-or-group facet of a column; adds only a serialVersionUID to ColumnFacet.
 */
package com.microsoft.graph.models.extensions;

public class PersonOrGroupColumn extends ColumnFacet {

    private static final long serialVersionUID = 183622296428822L;
}
