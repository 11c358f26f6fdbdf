package com.company.office365.outlook.dao.model.data;

/**
 * Kind of a stored mailbox folder tree. Stored by id.
 */
public enum FolderType {
    MAIL('M'),
    CONTACT('C'),
    CALENDAR('E'),
    CONTACT_GROUP('G'),
    IN_PLACE('I'),
    IN_PLACE_HOLD('H'),
    LITIGATION_HOLD('L'),
    PUBLIC_FOLDER('P');

    private final char id;

    FolderType(char id) {
        this.id = id;
    }

    public char getId() {
        return id;
    }
}
