/*
 * Graph chatMessageType, bound by its JSON name.
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Each constant binds to the Graph string in its JsonProperty, as chatEvent to CHAT_EVENT, so
 * renaming a constant keeps the wire name.
 */
public enum ChatMessageType {
    @JsonProperty("message")
    MESSAGE,
    @JsonProperty("chatEvent")
    CHAT_EVENT,
    @JsonProperty("typing")
    TYPING,
    @JsonProperty("systemEventMessage")
    SYSTEM_EVENT_MESSAGE,
    @JsonProperty("unknownFutureValue")
    UNKNOWN_FUTURE_VALUE
}
