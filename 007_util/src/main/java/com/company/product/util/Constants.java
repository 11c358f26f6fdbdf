package com.company.product.util;

import lombok.experimental.UtilityClass;

import java.io.File;

@UtilityClass
public final class Constants {

    public static final long MILLIS_IN_SECOND = 1_000L;
    public static final long MILLIS_IN_TEN_SECONDS = 10 * MILLIS_IN_SECOND;
    public static final long MILLIS_IN_MINUTE = 60 * MILLIS_IN_SECOND;
    public static final long MILLIS_IN_HOUR = 60 * MILLIS_IN_MINUTE;
    public static final long MILLIS_IN_HALF_DAY = 12 * MILLIS_IN_HOUR;
    public static final long MILLIS_IN_DAY = 24 * MILLIS_IN_HOUR;

    public static final long MAXIMUM_ONE_MINUTES_DELAY_IN_MILLISECOND = MILLIS_IN_MINUTE;
    public static final long EWS_MAXIMUM_DELAY_IN_MILLISECOND = 5 * MILLIS_IN_MINUTE;

    /**
     * Seconds to wait when a throttled reply has no Retry-After header.
     */
    public static final String DEFAULT_RETRY_AFTER_SEC = "10";

    /**
     * Build version written into each point; feature checks compare point versions against it.
     */
    public static final String IMPLEMENTATION_VERSION = "11.2.1.101300";

    /**
     * Process-wide scratch folder, deleted on shutdown.
     */
    public static final String TMP_DIR = new File(System.getProperty("java.io.tmpdir"), "nbr-jtr-tmp-files").getPath();

    /**
     * Session cache key: the differential base must be removed after the backup.
     */
    public static final String NEED_TO_REMOVE_DIFF_BASE = "NEED_TO_REMOVE_DIFF_BASE";
}
