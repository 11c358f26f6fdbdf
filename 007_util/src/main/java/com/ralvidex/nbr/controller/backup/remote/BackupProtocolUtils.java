/*
 * Bits of Request.Repository.flags.
 */
package com.ralvidex.nbr.controller.backup.remote;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class BackupProtocolUtils {

    /**
     * Lowest bit of the flags.
     */
    private static final int CREATE_REPOSITORY_FLAG = 0x1;

    public static boolean isCreateRepository(int flags) {
        // True when bit 0x1 is set; for example, flags 3 give true and flags 2 give false.
        return 0 != (flags & CREATE_REPOSITORY_FLAG);
    }
}
