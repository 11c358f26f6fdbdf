/*
 * Graph Focused Inbox classification of a message.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum InferenceClassification {
    @JsonProperty("focused")
    FOCUSED,
    @JsonProperty("other")
    OTHER
}
