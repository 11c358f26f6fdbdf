/*
 * Graph body content type.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson reads and writes each constant as Graph's lower-case value, so HTML appears as "html".
 */
public enum BodyType {
    @JsonProperty("text")
    TEXT,
    @JsonProperty("html")
    HTML
}
