/*
 * Graph singleValueLegacyExtendedProperty: the property id as Graph names it (for example
 * "Long 0xe08") and its value as a string.
 */
package com.company.office365.outlook.gate.model.item.extendedproperty;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExtendedProperty implements Serializable {
    private String id;
    private String value;

    public ExtendedProperty() {
    }

    /**
     * The value is kept in its string form, the way Graph sends it; so 5120 becomes "5120".
     */
    public ExtendedProperty(String id, Object value) {
        this.id = id;
        this.value = Objects.toString(value, null);
    }
}
