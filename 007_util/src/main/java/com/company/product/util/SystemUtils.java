/*
 * Reports facts about the running JVM and host for diagnostics: the OS name, version and
 * architecture, the heap in use, and the time spent in all garbage collectors.
 */
package com.company.product.util;

import lombok.experimental.UtilityClass;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

@UtilityClass
public final class SystemUtils {

    public static String getOS() {
        return String.join(" ", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
    }

    public static long heapUsedBytes() {
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
    }

    public static long totalGcTimeMillis() {
        long total = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // getCollectionTime gives -1 when a collector cannot report its time, so Math.max
            // counts such a collector as zero.
            total += Math.max(0, gc.getCollectionTime());
        }
        return total;
    }
}
