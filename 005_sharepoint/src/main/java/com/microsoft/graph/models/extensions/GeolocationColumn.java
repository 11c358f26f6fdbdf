/*
 * Geolocation facet of a column; adds only a serialVersionUID to ColumnFacet.
 */
package com.microsoft.graph.models.extensions;

public class GeolocationColumn extends ColumnFacet {

    private static final long serialVersionUID = 2259224179622L;
}
