package com.company.office365.outlook.dao.model.data;

/**
 * Graph attendee type of a calendar attendee. Stored by id.
 */
public enum AttendeeType {
    REQUIRED('R'),
    OPTIONAL('O'),
    RESOURCE('S');

    private final char id;

    AttendeeType(char id) {
        this.id = id;
    }

    public char getId() {
        return id;
    }
}
