package com.company.office365.onedrive.dao.model;

/**
 * Owner kind of a backed-up drive: a user's OneDrive, a SharePoint site library or a group drive.
 * Stored by id.
 */
public enum DriveRelationship {
    USER('U'),
    SITE('S'),
    GROUP('G');

    private final char id;

    DriveRelationship(char id) {
        this.id = id;
    }

    public char getId() {
        return id;
    }
}
