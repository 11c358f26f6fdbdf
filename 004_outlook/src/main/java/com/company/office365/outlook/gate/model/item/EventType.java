/*
 * Graph event type: a single event, a series master, or an occurrence or exception of a series.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum EventType {
    @JsonProperty("singleInstance")
    SINGLE_INSTANCE,
    @JsonProperty("occurrence")
    OCCURRENCE,
    @JsonProperty("exception")
    EXCEPTION,
    @JsonProperty("seriesMaster")
    SERIES_MASTER
}
