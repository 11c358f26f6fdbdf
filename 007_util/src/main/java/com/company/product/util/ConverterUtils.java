/*
 * Formats byte counts and durations as short readable text, using Locale.ROOT so the decimal
 * separator is always a dot.
 */
package com.company.product.util;

import lombok.experimental.UtilityClass;

import java.util.Locale;

@UtilityClass
public final class ConverterUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * A byte count in the largest fitting binary unit: 1536 gives "1.50 KB".
     */
    public static String formatSize(long bytes) {
        double value = bytes;
        int unit = 0;
        // Scaling stops at PB, so larger counts stay in PB; Math.abs lets negative counts scale
        // too.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Below 1024 the exact count is printed, e.g. 512 gives "512 B".
        return unit == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.2f %s", value, UNITS[unit]);
    }

    /**
     * formatSize with the exact count: "1.50 KB (1536 B)".
     */
    public static String formatExtendedSize(long bytes) {
        return bytes < 1024 ? formatSize(bytes) : formatSize(bytes) + " (" + bytes + " B)";
    }

    /**
     * Milliseconds as "1h 02m 03.456s", leading zero units left out.
     */
    public static String formatTime(long millis) {
        long hours = millis / Constants.MILLIS_IN_HOUR;
        long minutes = millis % Constants.MILLIS_IN_HOUR / Constants.MILLIS_IN_MINUTE;
        // Example: 65000 gives minutes 1 and seconds 5.0, printed as "1m 05.000s"; width 6 pads
        // the seconds to two digits.
        double seconds = millis % Constants.MILLIS_IN_MINUTE / 1000.0;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%dh %02dm %06.3fs", hours, minutes, seconds);
        }
        if (minutes > 0) {
            return String.format(Locale.ROOT, "%dm %06.3fs", minutes, seconds);
        }
        return String.format(Locale.ROOT, "%.3fs", seconds);
    }
}
