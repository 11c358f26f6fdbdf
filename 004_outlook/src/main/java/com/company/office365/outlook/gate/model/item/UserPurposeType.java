/*
 * Graph mailbox purpose (mailboxSettings userPurpose); SHARED marks a shared mailbox.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum UserPurposeType {
    @JsonProperty("user")
    USER,
    @JsonProperty("linked")
    LINKED,
    @JsonProperty("shared")
    SHARED,
    @JsonProperty("room")
    ROOM,
    @JsonProperty("equipment")
    EQUIPMENT,
    @JsonProperty("others")
    OTHERS,
    @JsonProperty("unknownFutureValue")
    UNKNOWN
}
