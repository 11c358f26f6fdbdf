/*
 * Downloads file content on one background worker. Callers queue pairs of request criteria and
 * drive item rows with handle, and a BulkProcess started in the constructor takes them from a
 * queue bounded at 1000 and downloads each item into the given point. The shared finished flag,
 * the queue and the WorkerShutdown state tie the worker to the lifecycle calls: waitComplete for a
 * normal end, or shutdown followed by awaitStopped to stop early.
 */
package com.company.office365.onedrive.worker;

import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.handler.BulkProcess;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.ThreadUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;

public class DownloadManager {

    // Chunk sizes for file downloads, largest first
    private static final long[] DOWNLOAD_CHUNK_SIZES = {
            16L * 1024 * 1024,
            8L * 1024 * 1024,
            4L * 1024 * 1024,
            2L * 1024 * 1024,
            1024L * 1024,
            1024L
    };

    /**
     * Handed to the BulkProcess as its finished flag and set by both waitComplete and shutdown.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    private final WorkerShutdown shutdownState = new WorkerShutdown();

    private final BlockingQueue<Pair<GateCriteria, DriveItemRow>> loaderQueue = new LinkedBlockingQueue<>(1000);

    private final OneDriveSessionFactory<?, ?> sessionFactory;
    private final PointRow pointRow;
    private final Future<?> future;

    public DownloadManager(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        this.sessionFactory = sessionFactory;
        this.pointRow = pointRow;

        // The worker starts as soon as the manager is built, so handle can be called right after
        // construction.
        this.future = createHandler();
    }

    private Future<?> createHandler() {
        BulkProcess<Pair<GateCriteria, DriveItemRow>> loader = new BulkProcess<Pair<GateCriteria, DriveItemRow>>(sessionFactory,
                loaderQueue, finished, 1, Constants.MILLIS_IN_SECOND * 5) {
            @Override
            protected void process(List<Pair<GateCriteria, DriveItemRow>> driveItems) {
                for (Pair<GateCriteria, DriveItemRow> pair : driveItems) {
                    if (shutdownState.isStopped()) {
                        return;
                    }
                    GateCriteria criteria = pair.getLeft();
                    try {
                        DriveItemRow driveItemRow = pair.getRight();
                        // A missing size is written as 0 on the row itself before the download, so
                        // the row still holds 0 afterwards.
                        if (Objects.isNull(driveItemRow.getSize())) {
                            driveItemRow.setSize(0L);
                        }
                        OneDriveUtil.downloadFile(sessionFactory, driveItemRow, criteria, pointRow, DOWNLOAD_CHUNK_SIZES,
                                null);
                    } catch (Throwable t) {
                        // Once stopped, failures are not reported to the session, and
                        // registerUnlessStopped keeps only an out-of-memory error. Otherwise
                        // skipContent decides whether the item is skipped and the error dropped,
                        // or the error is registered with the session.
                        if (shutdownState.isStopped()) {
                            shutdownState.registerUnlessStopped(sessionFactory, t);
                        } else if (OneDriveUtil.skipContent(sessionFactory, t, criteria.getUri(), pair.getRight())) {
                            CommonException.ignore(t);
                        } else {
                            shutdownState.registerUnlessStopped(sessionFactory, t);
                        }
                    }
                }
            }

            @Override
            protected void handleFailure(Throwable t) {
                // Failures outside the per-item catch take the same route, so after a stop they
                // too are reduced to out-of-memory tracking.
                shutdownState.registerUnlessStopped(sessionFactory, t);
            }
        };
        return SessionUtil.async(loader, "DILdr"); // SONAR-SUPPRESS rule=java:S2095
    }

    public void waitComplete() {
        // finished is set first. The queue is then polled once a second until it is empty, and
        // only after that is the worker's future awaited.
        finished.set(true);
        while (!loaderQueue.isEmpty()) {
            // Checks for cancellation while the queue is draining
            sessionFactory.isAborted();
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
        }
        ThreadUtils.waitCompleteFuture(future);
    }

    public void shutdown() {
        // Stop is latched before the queue is cleared, so the worker returns at its next item and
        // any later failure is kept only if it is an out-of-memory error. Queued items are
        // dropped, not downloaded.
        shutdownState.stop();
        finished.set(true);
        loaderQueue.clear();
    }

    public int awaitStopped(long deadlineNanos) {
        int stillRunning = shutdownState.awaitAll(Collections.singletonList(future), deadlineNanos);
        // The queue is cleared again after waiting, dropping any items handed in since shutdown
        // cleared it.
        loaderQueue.clear();
        return stillRunning;
    }

    public boolean wasInterruptedWhileStopping() {
        return shutdownState.wasInterrupted();
    }

    public Throwable outOfMemoryWhileStopping() {
        return shutdownState.outOfMemory();
    }

    public void handle(GateCriteria gateCriteria, DriveItemRow driveItemRow) {
        QueueUtils.offer(Pair.of(gateCriteria, driveItemRow), loaderQueue);
    }

}
