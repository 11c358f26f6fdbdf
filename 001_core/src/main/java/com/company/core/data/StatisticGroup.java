/*
 * Groups of process-wide statistics kept by ManagementStatistic.
 */
package com.company.core.data;

public enum StatisticGroup {
    REST,
    SQL,
    TRANSPORTER
}
