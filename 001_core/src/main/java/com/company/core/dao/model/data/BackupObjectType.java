package com.company.core.dao.model.data;

/**
 * Product name of a backed-up object; one per entry type that holds data.
 */
public enum BackupObjectType {
    USER_MAILBOX,
    OTHER_MAILBOX,
    GROUP_MAILBOX,
    USER_ONE_DRIVE,
    SHARE_POINT_GROUP_SITE,
    SHARE_POINT_PERSONAL_SITE,
    SHARE_POINT_NON_PERSONAL_SITE,
    O365_TEAMS
}
