package com.company.office365.outlook.dao.model.data;

/**
 * Role of a user row inside a group or team. Stored by id.
 */
public enum UserType {
    MEMBER('M'),
    OWNER('O');

    private final char id;

    UserType(char id) {
        this.id = id;
    }

    public char getId() {
        return id;
    }
}
