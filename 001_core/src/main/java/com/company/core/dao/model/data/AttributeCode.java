/*
 * Fixed set of point attribute kinds, each carrying a constant int id read through the generated
 * getId.
 */
package com.company.core.dao.model.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Kind of a point attribute; the id is what the INTEGER column holds.
 */
@Getter
@AllArgsConstructor
public enum AttributeCode {
    BACKUP_INFO(1),
    DELTA_LINK(2),
    DELTA_BY_LAST_MODIFIED(3),
    SYNC_STATE(4),
    /**
     * Counter kinds start at 10 and come in pairs: the plain kind takes an even id and its _FULL
     * variant the next odd one.
     */
    DRIVE_COUNT(10),
    DRIVE_COUNT_FULL(11),
    DRIVE_FILE_COUNT(12),
    DRIVE_FILE_COUNT_FULL(13),
    DRIVE_FOLDER_COUNT(14),
    DRIVE_FOLDER_COUNT_FULL(15),
    LIST_COUNT(16),
    LIST_COUNT_FULL(17),
    LIST_ITEM_COUNT(18),
    LIST_ITEM_COUNT_FULL(19),
    SITE_COUNT(20),
    SITE_COUNT_FULL(21),
    MAILBOX_FOLDER_COUNT(22),
    MAILBOX_FOLDER_COUNT_FULL(23),
    MAILBOX_MESSAGE_COUNT(24),
    MAILBOX_MESSAGE_COUNT_FULL(25),
    MAILBOX_CALENDAR_COUNT(26),
    MAILBOX_CALENDAR_COUNT_FULL(27);

    private final int id;
}
