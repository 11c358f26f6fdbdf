/*
 * A dotted build version such as "11.2.1.101300", compared part by part as numbers; missing
 * parts count as 0 and an empty or null text parses as 0.
 */
package com.company.core.data;

import com.company.product.util.StringUtils;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
    private final long[] parts;

    private Version(long[] parts) {
        this.parts = parts;
    }

    public static Version parse(String version) {
        if (StringUtils.isEmpty(version)) {
            return new Version(new long[0]);
        }
        // Each dot-separated part is parsed with Long.parseLong, so "11.2.1" gives [11, 2, 1] and
        // a non-numeric part throws NumberFormatException.
        return new Version(Arrays.stream(version.trim().split("\\.")).mapToLong(Long::parseLong).toArray());
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            // Missing parts read as 0, so "11.2" equals "11.2.0" and is below "11.2.1" (0 against
            // 1 at index 2).
            int result = Long.compare(i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    public int compare(String version) {
        return compareTo(parse(version));
    }

    /**
     * Parts compare as numbers, not text, so 11.2 is less than "11.10" because 2 < 10.
     */
    public boolean lessThen(String version) {
        return compare(version) < 0;
    }

    public boolean greaterThen(String version) {
        return compare(version) > 0;
    }
}
