/*
 * Graph channelMembershipType, bound by its JSON name and stored in channel rows by id.
 */
package com.company.office365.teams.gate.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ChannelMembershipType {
    @JsonProperty("standard")
    STANDARD('S'),
    @JsonProperty("private")
    PRIVATE('P'),
    @JsonProperty("shared")
    SHARED('H'),
    @JsonProperty("unknownFutureValue")
    UNKNOWN_FUTURE_VALUE('U');

    private final char id;

    ChannelMembershipType(char id) {
        this.id = id;
    }

    public char getId() {
        return id;
    }
}
