/*
 * OneNote levels (notebooks, sections, pages), each mapped to a one-character id.
 */
package com.company.core.dao.model.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum OneNoteType {
    NOTEBOOKS('N'),
    SECTIONS('S'),
    PAGES('P');

    private final char id;
}
