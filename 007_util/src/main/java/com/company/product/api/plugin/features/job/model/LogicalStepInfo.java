/*
 * Lombok's @Data generates accessors, equals, hashCode and toString. Every field is a wrapper or
 * reference type, so any of them can be null when unreported.
 */
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.JobConstants;
import lombok.Data;

import java.io.Serializable;

/**
 * Progress of one job step as reported to the user.
 */
@Data
public class LogicalStepInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private JobConstants.EXECUTION_LOGICAL_STEP step;
    private Long discoveredItem;
    private Long processedItem;
    private Long newProcessedItem;
    private Long startTime;
    private Long finishTime;
    private String state;
}
