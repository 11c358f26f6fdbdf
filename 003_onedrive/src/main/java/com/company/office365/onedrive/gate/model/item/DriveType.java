package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Graph "driveType" of a drive; bound by its JSON name and stored in drive rows by id.
 */
public enum DriveType {
    @JsonProperty("personal")
    PERSONAL('P'),
    @JsonProperty("business")
    BUSINESS('B'),
    @JsonProperty("documentLibrary")
    DOCUMENT_LIBRARY('D');

    private final char id;

    DriveType(char id) {
        this.id = id;
    }

    public char getId() {
        return id;
    }
}
