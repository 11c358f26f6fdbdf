/*
 * Graph follow-up flag status of a message.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum FlagStatus {
    @JsonProperty("notFlagged")
    NOT_FLAGGED,
    @JsonProperty("complete")
    COMPLETE,
    @JsonProperty("flagged")
    FLAGGED
}
