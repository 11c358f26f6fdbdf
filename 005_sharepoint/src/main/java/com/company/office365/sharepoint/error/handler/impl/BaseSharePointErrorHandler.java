/*
 * Runs a caller's action and retries it after failures until it succeeds, the failure is judged
 * not repeatable, or the session stops. handleFailedActionRepetition drives the loop, and the
 * protected hooks below decide how each failure is treated. Those hooks classify the error, choose
 * a repeat type, check the attempt limit, wait and count. By default no error is ignorable or
 * repeatable, so subclasses supply the classification. The session factory must be set first,
 * because logging, warnings and the abort check all go through it.
 */
package com.company.office365.sharepoint.error.handler.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.error.handler.RepetitionType;
import com.company.core.util.RestUtil;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.util.ThrowableUtils;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseSharePointErrorHandler extends ApplicationContextProvider implements ErrorHandler {
    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    private SessionFactory<?, ?> sessionFactory;

    public SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public void setSessionFactory(final SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void logIgnorableException(final Throwable throwable) {
        ErrorHandler.super.logIgnorableException(throwable);
    }

    public <D> D handleFailedActionRepetition(final Supplier<D> supplier,
                                              final BiFunction<Throwable, Integer, RepetitionType> checkFailedActionRepetition,
                                              final Supplier<Boolean> stopFailedActionRepetition) {
        // Stays null unless the supplier returns. An ignorable failure ends the loop with no
        // result, so the caller then gets null.
        D result = null;

        boolean doAction = true;
        AttemptCounter attemptCounter = null;
        int attemptNumber = 1;

        while (doAction) {
            try {
                result = supplier.get();
                break;
            } catch (final Throwable t) {
                // Cleared at the start of every failure, so only an explicit decision to repeat
                // keeps the loop running.
                doAction = false;

                if (isIgnorableError(t)) {
                    SharePointUtils.logIgnorableError(getSessionFactory().getLogger(), t);
                } else {
                    if (SharePointUtils.isSharePointOnlineServiceExceptionForbidden(t)) {
                        // Forbidden errors go to throwError before any repeat is considered, so
                        // they are never retried here.
                        throwError(t);
                    }

                    // A null stop supplier means the caller never asks to stop. If the session is
                    // aborted or the supplier returns true, doAction stays false and the error
                    // reaches throwError below.
                    if (!isSessionFactoryAborted() && (Objects.isNull(stopFailedActionRepetition) || !(stopFailedActionRepetition.get()))) {
                        if (Objects.isNull(attemptCounter)) {
                            // Created on the first repeatable failure and kept for the rest of
                            // this call only, so separate calls never share a count.
                            attemptCounter = initAttemptCounter();
                        }

                        final RepetitionType repetitionType;
                        if (Objects.nonNull(checkFailedActionRepetition)) {
                            // The caller's function decides on its own and the counter's limit is
                            // not applied, although the counter is still incremented below.
                            repetitionType = checkFailedActionRepetition.apply(t, attemptNumber);
                            doAction = repetitionType != RepetitionType.DO_NOT_REPEAT;
                        } else {
                            repetitionType = getFailedActionRepetitionType(t, attemptNumber);
                            doAction = needFailedActionRepetition(repetitionType, attemptCounter);
                        }

                        if (doAction) {
                            getSessionFactory().error(t);
                            getSessionFactory().info(
                                              "The exception\n{}\nwith message \"{}\" allows to repeat the action with repeat type = \"{}\"",
                                              t,
                                              ThrowableUtils.getReason(t).getLocalizedMessage(),
                                              repetitionType
                                              );

                            // The wait happens before the counter is bumped and uses
                            // attemptNumber, so the first failure waits for attempt 1.
                            prepareToRepeatAction(repetitionType, attemptNumber, attemptCounter);
                            getSessionFactory().info("Repeat the action, attempt N {}...", attemptNumber);
                            incrementAttemptCounter(repetitionType, attemptCounter);
                        }
                    }
                    if (!doAction) {
                        getSessionFactory().info("Exceptional message: {} at item: {}", t.getMessage(), attemptNumber);
                        // A missing-column failure also adds warning error328 to the session
                        // before the error is handed on.
                        if (SharePointUtils.isColumnDoesNotExistException(t)) {
                            getSessionFactory().addWarning(NotificationService.ID.error328);
                        }
                        throwError(t);
                    }
                }
            }

            // Reached only after a failure that will be repeated, because success breaks out and
            // every other failure clears doAction.
            attemptNumber++;
        }

        return result;
    }

    protected RepetitionType getFailedActionRepetitionType(final Throwable throwable, final int attemptNumber) {
        return isEndlesslyRepeatingActionError(throwable) ? RepetitionType.REPEAT_ENDLESSLY :
               isSpecificTimesRepeatingActionError(throwable) ? RepetitionType.REPEAT_SPECIFIC_TIMES : RepetitionType.DO_NOT_REPEAT;
    }

    protected AttemptCounter initAttemptCounter() {
        return new AttemptCounter();
    }

    protected boolean needFailedActionRepetition(final RepetitionType repetitionType, final AttemptCounter attemptCounter) {
        // The counter starts at 1 and grows after each repeat. The first through twentieth
        // failures see 1 to 20 and repeat; the twenty-first sees 21 and stops, giving 21 calls in
        // all. REPEAT_ENDLESSLY has no limit.
        return repetitionType == RepetitionType.REPEAT_ENDLESSLY ||
               repetitionType == RepetitionType.REPEAT_SPECIFIC_TIMES && attemptCounter.getRequestAttemptRepetitionNumber() <= 20; // TODO: hardcoded
    }

    protected void prepareToRepeatAction(final RepetitionType repetitionType, final int attemptNumber, final AttemptCounter attemptCounter) {
        sleepBeforeActionRepeat(attemptNumber);
    }

    protected void incrementAttemptCounter(final RepetitionType repetitionType, final AttemptCounter attemptCounter) {
        attemptCounter.incRequestAttemptRepetitionNumber();
    }

    protected boolean isIgnorableError(final Throwable throwable) {
        return false;
    }

    protected boolean isEndlesslyRepeatingActionError(final Throwable throwable) {
        return false;
    }

    protected boolean isSpecificTimesRepeatingActionError(final Throwable throwable) {
        return false;
    }

    protected void sleepBeforeActionRepeat(final int attemptNumber) {
        sleep(RestUtil.getTimeoutByAttempt(500L, attemptNumber), TimeUnit.MILLISECONDS);
    }

    /**
     * Counts repeats within one handleFailedActionRepetition call, starting at 1 rather than 0.
     */
    protected static class AttemptCounter {
        private int requestAttemptRepetitionNumber = 1;

        public AttemptCounter() {
        }

        public int getRequestAttemptRepetitionNumber() {
            return requestAttemptRepetitionNumber;
        }

        public void incRequestAttemptRepetitionNumber() {
            requestAttemptRepetitionNumber++;
        }
    }
}
