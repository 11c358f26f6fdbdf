/*
 * Reads collections from SharePoint page by page, keeping each thread's current page in a
 * ThreadLocal. initFieldSets saves copies of the select and expand sets, and getFirstDataPartList
 * restores them before fetching a start page. Fetch failures are handled by an overridable policy,
 * and the page's items are then validated. If items are invalid the page is fetched again up to a
 * configured number of attempts, and any invalid items left are finally filtered out.
 * getNextDataPartList advances the stored page, and removeThreadLocalData must run when a thread
 * is done so its page is released.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.gate.IteratorGate;
import com.company.core.util.SkipItem;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;

public abstract class AbstractSharePointRequestBuilderProvider<D, T> extends AbstractSharePointGate<D, T> {
    /**
     * Concurrent sets holding the field lists as they were after initFieldSets; they are copied
     * back into the live sets before each first page.
     */
    private final Set<String> selectFieldSourceSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<String> expandFieldSourceSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Each thread has its own paging position. It is set by every first or next page and read by
     * getNextDataPartList.
     */
    private final ThreadLocal<IteratorGate<D>> dataCollectionPage = new ThreadLocal<>();

    /**
     * REPEAT logs the error and tries again, IGNORE logs it and leaves the page null, and
     * THROW_EXCEPTION hands the error to throwError.
     */
    protected enum GettingStartDataCollectionPageErrorAction {
        REPEAT,
        IGNORE,
        THROW_EXCEPTION
    }

    protected abstract IteratorGate<D> getStartDataCollectionPage(boolean gettingSize, Map<String, String> fieldConditions, String...dataIds);

    protected GettingStartDataCollectionPageErrorAction processGettingStartDataCollectionPageError(
            final Throwable throwable,
            final String...dataIds) {
        // The default never retries and never ignores, so any start-page failure goes to
        // throwError unless a subclass overrides this.
        return GettingStartDataCollectionPageErrorAction.THROW_EXCEPTION;
    }

    @Override
    public void initFieldSets() {
        super.initFieldSets();
        // Must come after super.initFieldSets so the copies hold the filled sets.
        storeFieldSetsCopies();
    }

    protected void storeFieldSetsCopies() {
        selectFieldSourceSet.clear();
        selectFieldSourceSet.addAll(getSelectFieldSet());

        expandFieldSourceSet.clear();
        expandFieldSourceSet.addAll(getExpandFieldSet());
    }

    /**
     * Put into "select" & "expand" sets from local sets copies
     */
    public List<D> getFirstDataPartList(final boolean gettingSize, final Map<String, String> fieldConditions, final String... dataIds) {
        final Set<String> selectFieldSet = getSelectFieldSet();
        selectFieldSet.clear();
        selectFieldSet.addAll(selectFieldSourceSet);

        final Set<String> expandFieldSet = getExpandFieldSet();
        expandFieldSet.clear();
        expandFieldSet.addAll(expandFieldSourceSet);

        return getAndSetDataCollectionPageCurrentPage(() -> {
            IteratorGate<D> dataCollectionPage = null;
            boolean repeatGettingStartDataCollectionPage;

            // This loop has no attempt limit; it repeats only while the policy returns REPEAT. An
            // IGNORE result leaves the page null, so the list returned is null and the thread
            // stores no page.
            do {
                try {
                    dataCollectionPage = getStartDataCollectionPage(gettingSize, fieldConditions, dataIds);
                    repeatGettingStartDataCollectionPage = false;
                } catch (final Throwable t) {
                    repeatGettingStartDataCollectionPage = handleFirstDataPartListError(t, dataIds);
                }
            } while (repeatGettingStartDataCollectionPage);

            return dataCollectionPage;
        });
    }

    @Override
    public List<T> convertToDtoList(List<D> dataList) {
        return super.convertToDtoList(dataList);
    }

    private boolean handleFirstDataPartListError(final Throwable throwable, final String... dataIds) {
        final GettingStartDataCollectionPageErrorAction gettingStartDataCollectionPageErrorAction
                = processGettingStartDataCollectionPageError(throwable, dataIds);

        if (gettingStartDataCollectionPageErrorAction == GettingStartDataCollectionPageErrorAction.IGNORE ||
            gettingStartDataCollectionPageErrorAction == GettingStartDataCollectionPageErrorAction.REPEAT) {
            // IGNORE and REPEAT are only logged, with no warning added.
            getSessionFactory().error(throwable.getMessage(), throwable);
        } else if (gettingStartDataCollectionPageErrorAction == GettingStartDataCollectionPageErrorAction.THROW_EXCEPTION) {
            throwError(throwable);
        }

        return gettingStartDataCollectionPageErrorAction == GettingStartDataCollectionPageErrorAction.REPEAT;
    }

    public List<D> getNextDataPartList() {
        List<D> result = null;

        final IteratorGate<D> startDataCollectionPage = dataCollectionPage.get();
        if (Objects.nonNull(startDataCollectionPage) && startDataCollectionPage.hasNext()) {
            // The page is advanced in place, and the supplier then hands back the same object for
            // validation.
            readNextPage(startDataCollectionPage);

            result = getAndSetDataCollectionPageCurrentPage(() -> startDataCollectionPage);
        }

        return result;
    }

    /**
     * Reads the next page when it is necessary to iterate through pages.
     *
     * @param page Page that has #hasNext() == true.
     */
    protected void readNextPage(IteratorGate<D> page) {
        page.next();
    }

    /**
     * Reads the next page, settling failed requests to skip.
     */
    protected void readPageSettlingSkips(IteratorGate<?> page) {
        // Insertion order is kept and repeated URLs are stored once.
        Set<String> skippedRequests = new LinkedHashSet<>();
        boolean read = false;

        try {
            page.next(holdSkippedRequests(skippedRequests));
            read = true;
        } finally {
            // Runs even when next throws. In that case readFailed is true and every held URL
            // becomes a warning; otherwise each URL is logged as read on retry.
            settleSkippedRequests(skippedRequests, !read);
        }
    }

    /**
     * Skipped requests are hold in {@code skippedRequests} for further processing.
     * Requests, that failed due Not Found error, are not hold.
     */
    protected static Consumer<SkipItem> holdSkippedRequests(Set<String> skippedRequests) {
        return skip -> {
            // Not-found failures are dropped, so they never produce a warning.
            if (!Objects.equals(HttpStatus.NOT_FOUND, skip.getStatusCode())) {
                skippedRequests.add(skip.getUrl());
            }
        };
    }

    /**
     * This method is for processing of failed requests,
     * that were hold in {@link #holdSkippedRequests(Set)} method.
     * @param skippedRequests Set holding skip requests.
     * 
     * @param readFailed Whether read, that caused skipping of any request, was failed.
     */
    protected void settleSkippedRequests(Set<String> skippedRequests, boolean readFailed) {
        try {
            for (String skippedRequest: skippedRequests) {
                if (readFailed) {
                    getSessionFactory().addWarning(NotificationService.ID.error276, skippedRequest);
                } else {
                    getSessionFactory().info("Request \"{}\" failed, it was read on retry", skippedRequest);
                }
            }
        } catch (Throwable t) {
            // Errors while reporting are swallowed, so an exception escaping page.next in the
            // caller's finally is not replaced.
            CommonException.ignore(t);
        }
    }

    private List<D> getAndSetDataCollectionPageCurrentPage(final Supplier<IteratorGate<D>> dataCollectionPageSupplier) {
        List<D> result = null;
        IteratorGate<D> dataCollectionPage = null;
        boolean needToRepeat = true;

        // Math.max forces at least one attempt even when the property is 0 or negative. For
        // example, a value of 3 allows attempts 1 to 3, with a wait before attempts 2 and 3.
        for (int i = 1; needToRepeat && i <= Math.max(sharePointPropertyHolder.getGateDataListValidationAttemptMaxNumber(), 1); i++) {
            if (i > 1) {
                sleepBeforeActionRepeat(i);
                getSessionFactory().warn("Attempt number {} to get data list...", i);
            }

            dataCollectionPage = dataCollectionPageSupplier.get();

            // A null page ends the loop at once, leaving the result null.
            needToRepeat = Objects.nonNull(dataCollectionPage);
            if (needToRepeat) {
                result = dataCollectionPage.getValue();
                needToRepeat = !validateDataList(result);
            }
        }

        if (needToRepeat) {
            // After the last attempt, items that are still invalid are filtered out rather than
            // failing the read.
            result = refineDataList(result);
        }

        // Stored even when null, which makes the next getNextDataPartList call return null.
        this.dataCollectionPage.set(dataCollectionPage);

        return result;
    }

    private void sleepBeforeActionRepeat(final int attemptNumber) {
        // The same configured wait applies to every attempt, whatever the attempt number. A value
        // of zero or less skips the wait.
        final long timeout = sharePointPropertyHolder.getSleepBeforeRequestAttemptTimeout();
        if (timeout > 0) {
            sleep(timeout, TimeUnit.MILLISECONDS);
        }
    }

    private boolean validateDataList(final List<D> dataList) {
        final List<D> invalidDataList = getInvalidDataList(dataList);
        final boolean result = invalidDataList.isEmpty();

        if (!result) {
            // The list is known to be non-empty here, so get(0) gives the class name shown in the
            // warning.
            getSessionFactory().warn("There is (are) {} invalid \"{}\"-data item(s):", invalidDataList.size(), invalidDataList.get(0).getClass().getName());
        }

        return result;
    }

    private List<D> getInvalidDataList(List<D> dataList) {
        return dataList.stream().filter(d -> !validateDataItem(d)).collect(Collectors.toList());
    }

    /**
     * Returns whether or not items was received from server correctly.
     */
    protected boolean validateDataItem(final D data) {
        // The default accepts every item, so validation always passes on the first attempt.
        return true;
    }

    private List<D> refineDataList(final List<D> dataList) {
        List<D> refinedDataList = dataList;

        // A null or empty list is returned unchanged. For example, 10 items with 2 invalid log 2
        // removed and return the 8 valid ones.
        if (Objects.nonNull(dataList) && !dataList.isEmpty()) {
            refinedDataList = dataList.stream().filter(this::validateDataItem).collect(Collectors.toList());

            getSessionFactory().warn("{} invalid \"{}\"-data items have been removed from data list", dataList.size() - refinedDataList.size(), dataList.get(0).getClass().getName());
        }

        return refinedDataList;
    }

    @Override
    public void removeThreadLocalData() {
        super.removeThreadLocalData();

        // Drops this thread's page, so a later getNextDataPartList on the same thread returns null
        // until a new first page is read.
        dataCollectionPage.remove();
    }
}
