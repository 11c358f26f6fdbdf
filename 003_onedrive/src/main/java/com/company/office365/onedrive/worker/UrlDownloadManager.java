/*
 * Downloads file content on a pool of background workers, 10 by default, all running one shared
 * BulkProcess over a queue bounded at 50. Each queued entry carries an optional download URL, the
 * drive's base path and the item row. A worker builds a pre-authenticated request on that URL,
 * refreshing the URL when it is empty, or falls back to the item's content endpoint, and downloads
 * while holding a per-tenant permit. Lifecycle follows waitComplete, or shutdown then
 * awaitStopped. If starting a worker fails, the workers already started are stopped and the
 * failure is thrown with any cleanup problems attached.
 */
package com.company.office365.onedrive.worker;

import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.handler.BulkProcess;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.TenantDownloadThrottle;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UrlDownloadManager {

    private static final int DEFAULT_HANDLER_COUNT = 10;
    /**
     * When the session carries a Java argument with this name, its integer value replaces
     * DEFAULT_HANDLER_COUNT.
     */
    private static final String HANDLER_COUNT_ARG_NAME = "threadCountForBackupOneDrive";

    /**
     * 10 seconds, converted to nanoseconds when a failed construction waits for the workers it
     * already started.
     */
    private static final long CONSTRUCTION_FAILURE_GRACE_MILLIS = 10 * Constants.MILLIS_IN_SECOND;

    // Chunk sizes for file downloads, largest first
    private static final long[] DOWNLOAD_CHUNK_SIZES = {
            128L * 1024 * 1024,
            64L * 1024 * 1024,
            32L * 1024 * 1024,
            16L * 1024 * 1024,
            8L * 1024 * 1024,
            4L * 1024 * 1024,
            2L * 1024 * 1024,
            1024L * 1024,
            1024L};

    private final AtomicBoolean finished = new AtomicBoolean(false);

    private final WorkerShutdown shutdownState = new WorkerShutdown();

    /**
     * Shared by every worker; the bound of 50 caps how many items can wait to be downloaded at
     * once.
     */
    private final BlockingQueue<DriveItemData> loaderQueue = new LinkedBlockingQueue<>(50);

    private final OneDriveSessionFactory<?, ?> sessionFactory;
    private final PointRow pointRow;
    private final String tenantId;
    private final List<Future<?>> handlers;

    public UrlDownloadManager(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        this.sessionFactory = sessionFactory;
        this.pointRow = pointRow;
        // Resolved once here and reused for every download's throttle permit; it is null when
        // resolution threw.
        this.tenantId = resolveTenantId(sessionFactory);

        this.handlers = createHandlers();
    }

    private static String resolveTenantId(OneDriveSessionFactory<?, ?> sessionFactory) {
        try {
            return SessionUtil.getTenantId(sessionFactory);
        } catch (Exception e) {
            // The tenant stays unknown when it cannot be resolved
            return null;
        }
    }

    private List<Future<?>> createHandlers() {
        // This one BulkProcess instance is submitted handlerCount times, so all workers share this
        // loader, the queue and the finished flag.
        BulkProcess<DriveItemData> loader = new BulkProcess<DriveItemData>(sessionFactory,
                loaderQueue, finished, 1) {
            @Override
            protected void process(List<DriveItemData> driveItemDataList) {
                for (DriveItemData itemData : driveItemDataList) {
                    if (shutdownState.isStopped()) {
                        return;
                    }
                    DriveItemRow driveItemRow = itemData.getDriveItemRow();
                    GateCriteria criteria = null;
                    try {
                        if (Objects.isNull(driveItemRow.getSize())) {
                            driveItemRow.setSize(0L);
                        }
                        // Example: with no usable URL, a base path of drives/x and an item
                        // external id of 42 give the request path drives/x/items/42/content.
                        String downloadUrl = itemData.getDownloadUrl();
                        // An empty or null URL triggers a refresh from the base path and row. The
                        // refreshed value can itself be empty, and then the content endpoint is
                        // used below.
                        if (StringUtils.isEmpty(downloadUrl)) {
                            // No download URL given, fetch a fresh one
                            downloadUrl = OneDriveUtil.refreshDriveItemDownloadUrl(sessionFactory, itemData.getBasePath(), driveItemRow);
                        }
                        // Use the download URL when there is one, otherwise the item's content endpoint
                        criteria = StringUtils.notEmpty(downloadUrl) ? GateCriteria
                                .create(downloadUrl)
                                .setHeader("Content-Type", new String[]{"application/octet-stream"})
                                .setSessionFactory(sessionFactory)
                                .setPreAuthenticated(true) :
                                Office365Util.createCriteriaV1(String.join("/", itemData.getBasePath(), "items",
                                        driveItemRow.getExternalId(), "content"))
                                        .setHeader("Accept", new String[]{"application/octet-stream"});

                        // Per-tenant limit on concurrent downloads
                        try (TenantDownloadThrottle.Permit permit =
                                     TenantDownloadThrottle.acquire(sessionFactory, tenantId)) {
                            // The permit is held only for the download and is released by
                            // try-with-resources even when the download throws, so a failing item
                            // never keeps a tenant slot.
                            OneDriveUtil.downloadFile(sessionFactory, driveItemRow, criteria, pointRow,
                                    DOWNLOAD_CHUNK_SIZES, itemData.getBasePath());
                        }
                    } catch (Throwable t) {
                        // After a stop, only an out-of-memory error is kept and nothing is
                        // reported to the session.
                        if (shutdownState.isStopped()) {
                            shutdownState.registerUnlessStopped(sessionFactory, t);
                        } else {
                            // criteria is still null when the failure came before it was built,
                            // for example from the URL refresh, so the queued URL is reported
                            // instead, and that URL may be empty.
                            String failedUri = Objects.nonNull(criteria) ? criteria.getUri() : itemData.getDownloadUrl();
                            if (OneDriveUtil.skipContent(sessionFactory, t, failedUri, driveItemRow)) {
                                CommonException.ignore(t);
                            } else {
                                shutdownState.registerUnlessStopped(sessionFactory, t);
                            }
                        }
                    }
                }
            }

            @Override
            protected void handleFailure(Throwable t) {
                shutdownState.registerUnlessStopped(sessionFactory, t);
            }
        };

        int handlerCount = DEFAULT_HANDLER_COUNT;
        // Example: with threadCountForBackupOneDrive set to 4, workers WebDILdr_0 to WebDILdr_3
        // start; a value of 0 or less starts none.
        if(ProtobufUtil.hasJavaArg(sessionFactory, HANDLER_COUNT_ARG_NAME)) {
            handlerCount = ProtobufUtil.getJavaIntArg(sessionFactory, HANDLER_COUNT_ARG_NAME);
        }

        List<Future<?>> futures = new ArrayList<>(); // SONAR-SUPPRESS rule=java:S2095
        // A failure starting worker i leaves workers 0 to i-1 running on the shared queue. They
        // have to be stopped before the exception leaves the constructor, because no manager is
        // returned that could stop them.
        try {
            for (int i = 0; i < handlerCount; i++) {
                futures.add(SessionUtil.async(loader, "WebDILdr_" + i));
            }
        } catch (Throwable t) {
            // Stop the handlers that did start, then rethrow the construction failure
            throw CommonException.build(stopPartiallyStartedHandlers(futures, t));
        }
        this.sessionFactory.info("UrlDownloadManager created with {} parallel download handlers", handlerCount);
        return futures;
    }

    /**
     * Stops the handlers that did start before creating one of them failed, giving them
     * {@link #CONSTRUCTION_FAILURE_GRACE_MILLIS} to finish.
     *
     * <p>Always returns the construction failure, folding in anything that went wrong while
     * stopping the handlers, instead of throwing.
     */
    private Throwable stopPartiallyStartedHandlers(List<Future<?>> futures, Throwable constructionFailure) {
        Throwable cleanupFailure = null;
        try {
            // Same order as shutdown: latch stop, set the workers' finished flag, then drop queued
            // items.
            shutdownState.stop();
            finished.set(true);
            loaderQueue.clear();

            // Example: with the 10 second grace, the deadline is now plus 10,000,000,000 ns, and
            // all started workers share it.
            long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CONSTRUCTION_FAILURE_GRACE_MILLIS);
            int stillRunning = shutdownState.awaitAll(futures, deadlineNanos);
            if (stillRunning > 0) {
                String message = String.format(
                        "Left %d partially started download worker(s) running after construction failed.", stillRunning);
                sessionFactory.warn(message);
                // Handlers still running after the grace period count as a cleanup failure
                cleanupFailure = CommonException.build(message);
            }
        } catch (Throwable t) {
            // Anything thrown while stopping becomes the cleanup failure rather than replacing the
            // construction failure.
            cleanupFailure = t;
        } finally {
            // Restores the interrupt status swallowed while waiting
            if (shutdownState.wasInterrupted()) {
                ThreadUtils.current().interrupt();
            }
        }
        // An out-of-memory error from any worker during the stop is first merged with the cleanup
        // failure, and the result is then weighed against the construction failure.
        return classify(constructionFailure, combine(shutdownState.outOfMemory(), cleanupFailure));
    }

    /**
     * Returns the failure to report when construction fails; the other one is attached as
     * suppressed. An out-of-memory cleanup failure is reported in preference, wrapped in a new
     * exception.
     */
    private Throwable classify(Throwable constructionFailure, Throwable cleanupFailure) {
        // The identity check keeps a throwable off its own suppressed list, which
        // Throwable.addSuppressed rejects.
        if (Objects.isNull(cleanupFailure) || constructionFailure == cleanupFailure) {
            return constructionFailure;
        }
        if (!ThrowableUtils.isOutOfMemory(constructionFailure) && ThrowableUtils.isOutOfMemory(cleanupFailure)) {
            Throwable root = CommonException.build(cleanupFailure);
            root.addSuppressed(constructionFailure);
            return root;
        }
        constructionFailure.addSuppressed(cleanupFailure);
        return constructionFailure;
    }

    /**
     * Returns one of the failures, attaching the other as suppressed so neither is lost.
     */
    private Throwable combine(Throwable shutdownFailure, Throwable cleanupFailure) {
        // The first argument only ever holds what recordOutOfMemory accepted, an out-of-memory
        // error. So whenever both arguments are present and different, that error wins and the
        // cleanup failure ends up suppressed on it.
        if (Objects.isNull(shutdownFailure)) {
            return cleanupFailure;
        }
        if (Objects.isNull(cleanupFailure) || shutdownFailure == cleanupFailure) {
            return shutdownFailure;
        }
        // Example: a shutdown failure that is not out-of-memory with an out-of-memory cleanup
        // failure makes the cleanup failure primary; any other pair keeps the shutdown failure
        // primary.
        Throwable primary = !ThrowableUtils.isOutOfMemory(shutdownFailure) && ThrowableUtils.isOutOfMemory(cleanupFailure)
                ? cleanupFailure : shutdownFailure;
        Throwable secondary = primary == shutdownFailure ? cleanupFailure : shutdownFailure;
        primary.addSuppressed(secondary);
        return primary;
    }

    public void waitComplete() {
        // The queue is drained the same way as in the single-worker manager, then every worker's
        // future is awaited.
        finished.set(true);
        while (!loaderQueue.isEmpty()) {
            // Checks for cancellation while the queue is draining
            sessionFactory.isAborted();
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
        }
        ThreadUtils.waitCompleteFutures(handlers);
    }

    public void shutdown() {
        // Stop is latched before clearing, so workers return at their next item and the dropped
        // items are never downloaded.
        shutdownState.stop();
        finished.set(true);
        loaderQueue.clear();
    }

    public int awaitStopped(long deadlineNanos) {
        // All workers share one deadline, and the count returned is how many were still running
        // when it passed.
        int stillRunning = shutdownState.awaitAll(handlers, deadlineNanos);
        loaderQueue.clear();
        return stillRunning;
    }

    public boolean wasInterruptedWhileStopping() {
        return shutdownState.wasInterrupted();
    }

    public Throwable outOfMemoryWhileStopping() {
        return shutdownState.outOfMemory();
    }

    public void handle(String downloadUrl, String basePath, DriveItemRow driveItemRow) {
        // The three values travel in one entry so each worker sees the URL, base path and row of
        // the same item.
        QueueUtils.offer(new DriveItemData(downloadUrl, basePath, driveItemRow), loaderQueue);
    }

    /**
     * Immutable holder for one queued item. The URL may be empty or null, in which case the worker
     * refreshes it.
     */
    private static class DriveItemData {

        private final String downloadUrl;

        private final String basePath;

        private final DriveItemRow driveItemRow;

        public DriveItemData(String downloadUrl, String basePath, DriveItemRow driveItemRow) {
            this.downloadUrl = downloadUrl;
            this.basePath = basePath;
            this.driveItemRow = driveItemRow;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getBasePath() {
            return basePath;
        }

        public DriveItemRow getDriveItemRow() {
            return driveItemRow;
        }

    }

}
