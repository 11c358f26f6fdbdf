/*
 * A facet of a Graph column definition (text, choice, lookup, ...). Its JSON properties are kept
 * as they came, so a saved facet is sent back unchanged when the column is created again.
 */
package com.microsoft.graph.models.extensions;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ColumnFacet implements Serializable {

    private static final long serialVersionUID = 3315240271734128804L;

    private final LinkedHashMap<String, Object> additionalData = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }

    @JsonAnySetter
    public void setAdditionalData(String name, Object value) {
        additionalData.put(name, value);
    }
}
