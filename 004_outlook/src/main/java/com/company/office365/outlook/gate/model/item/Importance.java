/*
 * Graph importance of a message or event, bound to its lower-case JSON values.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Importance {
    @JsonProperty("low")
    LOW,
    @JsonProperty("normal")
    NORMAL,
    @JsonProperty("high")
    HIGH
}
