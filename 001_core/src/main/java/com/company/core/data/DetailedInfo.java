/*
 * Counters of one job step: items discovered, processed and saved, with the step's start and end
 * times and its final state. convert turns it into the LogicalStepInfo reported in the status
 * block; a cancelled or failed job marks every unfinished step accordingly.
 */
package com.company.core.data;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.util.DatetimeUtils;

import java.util.concurrent.atomic.AtomicLong;

public class DetailedInfo {
    public static final String STATE_WAITING = "WAITING";
    public static final String STATE_IN_PROGRESS = "IN_PROGRESS";
    public static final String STATE_FINISHED = "FINISHED";
    public static final String STATE_CANCELED = "CANCELED";
    public static final String STATE_FAILED = "FAILED";
    public static final String STATE_DISABLED = "DISABLED";

    private final JobConstants.EXECUTION_LOGICAL_STEP step;
    private final AtomicLong discoveredCount = new AtomicLong();
    private final AtomicLong processedCount = new AtomicLong();
    private final AtomicLong savedCount = new AtomicLong();
    private volatile Long started;
    private volatile Long finished;
    private volatile String finalState;
    private volatile boolean disabled;

    public DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP step) {
        this.step = step;
    }

    public JobConstants.EXECUTION_LOGICAL_STEP getStep() {
        return step;
    }

    public AtomicLong getDiscoveredCount() {
        return discoveredCount;
    }

    public AtomicLong getProcessedCount() {
        return processedCount;
    }

    public AtomicLong getSavedCount() {
        return savedCount;
    }

    /**
     * Only the first call records the start time.
     */
    public void started() {
        if (started == null) {
            started = DatetimeUtils.nowMillis();
        }
    }

    public void finished() {
        started();
        finished = DatetimeUtils.nowMillis();
    }

    public Long getStarted() {
        return started;
    }

    /**
     * The end time, or null while the step has not finished.
     */
    public Long getFinished() {
        return finished;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void disable() {
        this.disabled = true;
    }

    public void notifyCanceledJob() {
        if (finished == null) {
            finalState = STATE_CANCELED;
        }
    }

    public void notifyFailedJob() {
        if (finished == null) {
            finalState = STATE_FAILED;
        }
    }

    public String getState() {
        if (disabled) {
            return STATE_DISABLED;
        }
        if (finalState != null) {
            return finalState;
        }
        if (finished != null) {
            return STATE_FINISHED;
        }
        return started != null ? STATE_IN_PROGRESS : STATE_WAITING;
    }

    public LogicalStepInfo convert() {
        LogicalStepInfo info = new LogicalStepInfo();
        info.setStep(step);
        info.setDiscoveredItem(discoveredCount.get());
        info.setProcessedItem(processedCount.get());
        info.setNewProcessedItem(savedCount.get());
        info.setStartTime(started);
        info.setFinishTime(finished);
        info.setState(getState());
        return info;
    }
}
