/*
 * Asked by a reader whose socket read timed out whether to keep waiting for data.
 */
package com.company.util.worker;

public interface DataChannelAvailabilityChecker {

    boolean dataChannelCanBeReachable();
}
