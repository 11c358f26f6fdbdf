package com.company.core.dao.model.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * State of a stored row in its recovery point; the id is what the CHAR column holds.
 */
@Getter
@AllArgsConstructor
public enum Status {
    ACTIVE('A'),
    MODIFY('M'),
    DELETE('D');

    private final char id;
}
