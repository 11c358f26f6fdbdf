/*
 * Base of the SharePoint REST payloads: every JSON property is kept by name in insertion order, so
 * a payload read from SharePoint is written back with all its properties, and subclasses expose
 * the ones the code needs as typed accessors.
 */
package com.company.office365.sharepoint.pojo;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class SPContainer implements Serializable {

    private static final long serialVersionUID = -4180658271963416752L;

    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }

    public Object get(String name) {
        return additionalProperties.get(name);
    }

    public boolean contains(String name) {
        return additionalProperties.containsKey(name);
    }
}
