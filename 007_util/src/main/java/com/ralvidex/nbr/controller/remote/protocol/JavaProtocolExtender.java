/*
 * The entry types carried in JavaRequest.entry_type and the flag bits of the items listed in
 * JavaProtocol.Office365Info (bit 12 upwards, like the Outlook folder and OneNote flags).
 */
package com.ralvidex.nbr.controller.remote.protocol;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.UtilityClass;

@UtilityClass
public final class JavaProtocolExtender {

    private static final int CONTAINER_FLAG = 0x1000;
    private static final int DRIVE_FLAG = 0x2000;

    @Getter
    @AllArgsConstructor
    public enum EntryType {
        REPOSITORY(1),
        USER_MAILBOX(2),
        OTHER_MAILBOX(3),
        GROUP_MAILBOX(4),
        USER_ONE_DRIVE(5),
        SHARE_POINT_GROUP_SITE(6),
        SHARE_POINT_PERSONAL_SITE(7),
        SHARE_POINT_NON_PERSONAL_SITE(8),
        O365_TEAMS(9);

        private final int id;
    }

    public static int getDriveFlag() {
        return DRIVE_FLAG;
    }

    public static int getContainerOrNothingFlag(boolean container) {
        return container ? CONTAINER_FLAG : 0;
    }
}
