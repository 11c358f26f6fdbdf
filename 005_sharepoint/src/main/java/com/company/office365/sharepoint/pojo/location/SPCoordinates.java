/*
 * The coordinates part of a location value.
 */
package com.company.office365.sharepoint.pojo.location;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Reads latitude and longitude from the kept properties as doubles.
 */
public class SPCoordinates extends SPContainer {

    private static final long serialVersionUID = -1425634817190385520L;

    @JsonIgnore
    public static final String KEY_LATITUDE = "Latitude";

    @JsonIgnore
    public static final String KEY_LONGITUDE = "Longitude";

    @JsonIgnore
    public Double getLatitude() {
        return toDouble(get(KEY_LATITUDE));
    }

    @JsonIgnore
    public Double getLongitude() {
        return toDouble(get(KEY_LONGITUDE));
    }

    private static Double toDouble(Object value) {
        // Any JSON number converts, e.g. an integer 47 gives 47.0; a missing value or a string
        // such as "47.6" gives null.
        return value instanceof Number number ? number.doubleValue() : null;
    }
}
