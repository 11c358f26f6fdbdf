package com.company.product.utils;

import lombok.experimental.UtilityClass;

import java.util.Locale;

@UtilityClass
public final class OsUtils {

    /**
     * What kind of machine runs this process; the back end runs on plain hosts (Linux or Windows).
     */
    public enum LOCAL_HOST_TYPE {
        LINUX,
        WINDOWS,
        NAS;

        public static boolean isNas(LOCAL_HOST_TYPE type) {
            return type == NAS;
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static LOCAL_HOST_TYPE detectLocalHostType() {
        return isWindows() ? LOCAL_HOST_TYPE.WINDOWS : LOCAL_HOST_TYPE.LINUX;
    }
}
