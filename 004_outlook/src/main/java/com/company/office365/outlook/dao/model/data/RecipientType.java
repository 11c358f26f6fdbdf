package com.company.office365.outlook.dao.model.data;

/**
 * Role of a message recipient; names match OlrProtocol.RecipientType. Stored by id.
 */
public enum RecipientType {
    FROM('F'),
    SENDER('S'),
    TO('T'),
    CC('C'),
    BCC('B');

    private final char id;

    RecipientType(char id) {
        this.id = id;
    }

    public char getId() {
        return id;
    }
}
