/*
 * Session cache key (the class itself) of the per-job temp path taken from -DtempPath in the
 * job's JVM arguments; "" means the default temp path.
 */
package com.company.core.util;

public final class TempPathOverrideKey {
    private TempPathOverrideKey() {
    }
}
