/*
 * Backs up the attachments of mail items through three bounded queues, each drained by four worker
 * threads. backup() queues a pending metadata response and its parent ids on baseQueue. Loader
 * workers wait for each response, turn every attachment into a row, then either reuse a blob from
 * an earlier recovery point or route the attachment by type and size. Small file attachments and
 * reference attachments go to oidQueue, where their metadata is serialized and stored; item
 * attachments and large files go to isQueue and are streamed. waitComplete() stops the loaders
 * first, then the downstream workers.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.handler.BulkProcess;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.ProcessUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.IndexDefinition;
import com.company.product.util.ByteUtils;
import com.company.product.util.CollectionUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.util.reflection.GenericUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;

public abstract class AttachmentBackup<R extends AbstractAttachmentRow> {
    /**
     * Comma-separated list of seven attachment fields, beginning
     * "microsoft.graph.fileAttachment/contentId,lastModifiedDateTime,contentType,...".
     */
    public static final String ATTACHMENT_OUT_COLUMNS = String.join(",",
            "microsoft.graph.fileAttachment/contentId",
            "lastModifiedDateTime",
            "contentType",
            "isInline",
            "name",
            "size",
            "id"
    );

    /**
     * Stop flag shared only by the loader workers; waitComplete sets it before it sets finished.
     */
    private final AtomicBoolean baseFinished = new AtomicBoolean(false);
    /**
     * Stop flag shared by both downstream worker pools, the oidQueue and isQueue workers.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Count and total byte size of attachments whose blob was reused, reported once by
     * waitComplete.
     */
    private final AtomicLong reusedCount = new AtomicLong();
    private final AtomicLong reusedSize = new AtomicLong();
    /**
     * Holds (metadata response holder, parentId, previousParentId) triples from backup(), with a
     * capacity of 1000.
     */
    private final BlockingQueue<Triple<
            ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>>,
            String,
            String
            >> baseQueue = new LinkedBlockingQueue<>(
            1000);
    /**
     * Holds registered stream requests paired with their row, with a capacity of 200; the content
     * workers drain it.
     */
    private final BlockingQueue<ProcessHolder<Pair<GateCriteria, R>, InputStream>> isQueue = new LinkedBlockingQueue<>(200);
    /**
     * Holds pending single-attachment metadata requests paired with their row, with a capacity of
     * 500; the oidQueue workers drain it.
     */
    private final BlockingQueue<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, Attachment>, R>> oidQueue = new LinkedBlockingQueue<>(500);
    /**
     * Row type resolved from the subclass's first generic argument, so a subclass must bind R to a
     * concrete class.
     */
    private final Class<R> rowClazz;
    private final OutlookSessionFactory<?, ?> sessionFactory;
    private final PointRow pointRow;
    /**
     * Null when no target mailbox id was given; it is passed unchanged into every request criteria
     * built here.
     */
    private final GraphMailboxThrottle.Key mailboxKey;
    private final List<Future<?>> baseHandlers = new ArrayList<>();
    private final List<Future<?>> handlers = new ArrayList<>();
    private final boolean lazyStart;

    private enum LifecycleState {
        NEW,
        RUNNING,
        FINISHING,
        FINISHED
    }

    /**
     * Moves only forward: NEW to RUNNING on first start, RUNNING to FINISHING in waitComplete,
     * then FINISHED. NEW can also go straight to FINISHED when the object is never started.
     */
    private final AtomicReference<LifecycleState> lifecycleState = new AtomicReference<>(LifecycleState.NEW);
    /**
     * Becomes true when the workers are launched and never returns to false, so it still reads
     * true after finishing.
     */
    private final AtomicBoolean actuallyStarted = new AtomicBoolean(false);
    private final WorkerStatistics statistics = new WorkerStatistics();

    public AttachmentBackup(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        this(sessionFactory, pointRow, null);
    }

    /**
     * A null or empty targetMailboxId leaves mailboxKey null.
     */
    public AttachmentBackup(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, String targetMailboxId) {
        this(sessionFactory, pointRow, targetMailboxId, false);
    }

    /**
     * When lazyStart is false the twelve worker threads start here, inside the constructor;
     * otherwise the first backup() call starts them.
     */
    public AttachmentBackup(OutlookSessionFactory<?, ?> sessionFactory,
                            PointRow pointRow,
                            String targetMailboxId,
                            boolean lazyStart) {
        this.rowClazz = GenericUtils.getClassByActualTypeArgument(this.getClass(), 0);
        this.sessionFactory = sessionFactory;
        this.pointRow = pointRow;
        this.mailboxKey = StringUtils.notEmpty(targetMailboxId)
                ? GraphMailboxThrottle.keyFor(sessionFactory, targetMailboxId)
                : null;
        this.lazyStart = lazyStart;
        if (!lazyStart) {
            ensureStarted();
        }
    }

    protected abstract BlobPrefix getPrefix();

    protected abstract DetailedInfo getStat();

    /**
     * Default reuse lookup finds nothing. A subclass may return the earlier rows of
     * previousParentId, keyed by external id.
     */
    protected Map<String, R> loadPreviousRows(String previousParentId) {
        return Collections.emptyMap();
    }

    /**
     * Default refuses reuse. Together with the empty map above, this means no blob is reused
     * unless a subclass overrides both methods.
     */
    protected boolean isReusable(R previousRow, R attachmentRow) {
        return false;
    }

    public void backup(
            ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>> holder,
            String parentId) {
        backup(holder, parentId, null);
    }

    /**
     * Queues one metadata response for background processing and returns without waiting for it.
     * parentId becomes each row's REFERENCE_INTERNAL_ID; a non-empty previousParentId turns on
     * blob reuse lookup.
     */
    public void backup(
            ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>> holder,
            String parentId,
            String previousParentId) {
        LifecycleState state = lifecycleState.get();
        // Late submissions are refused, because the loaders may already have been told to stop and
        // the item would never be handled.
        if (state == LifecycleState.FINISHING || state == LifecycleState.FINISHED) {
            throw CommonException.build(
                    "Cannot submit attachment backup for parent \"%s\" - AttachmentBackup has already started finishing.",
                    parentId);
        }
        ensureStarted();
        QueueUtils.offer(Triple.of(holder, parentId, previousParentId), baseQueue);
        // Samples the queue size after the offer, so the mark is the largest size any submitter
        // has seen.
        statistics.baseQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, baseQueue.size()));
    }

    /**
     * The compare-and-set lets exactly one caller move NEW to RUNNING, so the workers start once
     * even under concurrent backup() calls.
     */
    private void ensureStarted() {
        if (lifecycleState.compareAndSet(LifecycleState.NEW, LifecycleState.RUNNING)) {
            actuallyStarted.set(true);
            statistics.startedAtMillis.set(System.currentTimeMillis());
            runHandlers();
        }
    }

    /**
     * Launches four threads for each stage, twelve in total. The content and oidQueue threads are
     * stored in handlers and the loaders in baseHandlers, so waitComplete can stop the two groups
     * in turn.
     */
    private void runHandlers() {
        BulkProcess<?> loaderProcess = createBaseLoaderHandlers();
        BulkProcess<?> oidProcess = createOidHandler();
        ContentLoader<?, ?> contentProcess = createContentHandler();
        for (int i = 0; i < 4; i++) {
            baseHandlers.add(SessionUtil.async(loaderProcess, "LoadAttMetaData_" + i));
            handlers.add(SessionUtil.async(contentProcess, ContentLoader.class.getSimpleName() + "IsAtt_" + i));
            handlers.add(SessionUtil.async(oidProcess, "Base64Att_" + i));
        }
    }


    /**
     * Builds the worker stage that turns finished metadata responses into rows and routes each
     * attachment to oidQueue or isQueue.
     */
    public BulkProcess<?> createBaseLoaderHandlers() {
        return new BulkProcess<Triple<
                ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>>,
                String,
                String
                >>(
                sessionFactory,
                baseQueue,
                baseFinished,
                100
        ) {
            @Override
            protected void process(List<Triple<
                    ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>>,
                    String,
                    String
                    >> items) {
                // Handles items in the order their responses finish, not the order they were
                // queued. It polls once per second until every item in the batch is done.
                while (!items.isEmpty()) {
                    Triple<
                            ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>>,
                            String,
                            String
                            > item = items.stream()
                            .filter(n -> n.getLeft().isFinished())
                            .findFirst()
                            .orElse(null);

                    if (Objects.isNull(item)) {
                        ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                    } else {
                        items.remove(item);

                        ProcessHolder<Pair<GateCriteria, SessionFactory>, ResponseBody<List<Attachment>>> holder = item.getLeft();
                        ResponseBody<List<Attachment>> responseBody = holder.getResult();
                        // A response with no body or no attachments adds nothing to the discovered
                        // count.
                        if (responseBody == null) continue;
                        List<Attachment> attachments = responseBody.getValues();
                        if (CollectionUtils.isEmpty(attachments)) continue;
                        // Attachments whose size is null or at most zero are dropped before
                        // counting, so they are neither discovered nor saved.
                        attachments.removeIf(n -> CommonUtils.valueOrDefault(n.getSize(), 0L) <= 0);
                        AttachmentBackup.this.getStat().getDiscoveredCount().addAndGet(attachments.size());
                        // Earlier rows are loaded only when attachments remain and a
                        // previousParentId was given, which avoids a lookup for empty messages.
                        Map<String, R> previousRows = !attachments.isEmpty() && !StringUtils.isEmpty(item.getRight())
                                ? AttachmentBackup.this.loadPreviousRows(item.getRight())
                                : Collections.emptyMap();
                        for (Attachment<?> attachment : attachments) {
                            sessionFactory.isAborted();

                            // The row's id is generated before anything else, and FILE_ID starts
                            // equal to it. Reuse may later overwrite FILE_ID with an earlier
                            // blob's id.
                            R attachmentRow = ApplicationContextProvider.getConversionService().convert(
                                    attachment,
                                    rowClazz);
                            attachmentRow.generateId(sessionFactory);
                            attachmentRow.setColumnValue(IndexDefinition.FILE_ID, attachmentRow.getId());
                            attachmentRow.setColumnValue(IndexDefinition.REFERENCE_INTERNAL_ID, item.getMiddle());

                            // A reused row is already saved and counted, so no download is queued
                            // for it.
                            if (AttachmentBackup.this.reuseStoredBlob(
                                    attachment,
                                    attachmentRow,
                                    previousRows.get(attachmentRow.getExternalId()))) {
                                continue;
                            }

                            // Drops everything up to and including the first "/" of the request
                            // path, then appends the external id. For example,
                            // "users/u1/messages/m1/attachments" with id "a1" gives
                            // "u1/messages/m1/attachments/a1". A path with no "/" is kept whole,
                            // since indexOf returns -1 and the substring starts at 0.
                            String path = holder.getHolder().getLeft().getPath();
                            String itemPath = String.join("/",
                                    path.substring(path.indexOf("/") + 1),
                                    attachmentRow.getExternalId());
                            sessionFactory.log("attachment", attachmentRow);

                            // Reference attachments are always fetched as metadata, through the
                            // beta criteria.
                            if (Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment")) {
                                QueueUtils.offer(
                                        Pair.of(AttachmentBackup.this.sessionFactory.getGateFactory().getAttachmentGate().getHolder(
                                                Office365Util.createCriteriaBeta(itemPath)
                                                        .setConnectTimeout((int) Constants.MILLIS_IN_MINUTE)
                                                        .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                                                        .setMailboxKey(AttachmentBackup.this.mailboxKey))
                                                , attachmentRow),
                                        oidQueue);
                                AttachmentBackup.this.statistics.oidQueueHighWaterMark.updateAndGet(
                                        prev -> Math.max(prev, oidQueue.size()));
                            } else if (Objects.equals(attachment.getType(), "#microsoft.graph.itemAttachment")) {
                                ProcessUtil.register(Office365Util.createCriteriaV1(String.join(
                                        "/",
                                        itemPath,
                                        "$value")).setConnectTimeout((int) Constants.MILLIS_IN_MINUTE)
                                        .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                                        .setMailboxKey(AttachmentBackup.this.mailboxKey), attachmentRow, isQueue);
                                AttachmentBackup.this.statistics.isQueueHighWaterMark.updateAndGet(
                                        prev -> Math.max(prev, isQueue.size()));
                            } else {
                                // Attachments under 4 MiB are fetched as metadata with inline content, larger ones are streamed
                                if (attachment.getSize() < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
                                    QueueUtils.offer(
                                            Pair.of(AttachmentBackup.this.sessionFactory.getGateFactory().getAttachmentGate().getHolder(
                                                            Office365Util.createCriteriaV1(itemPath)
                                                                    .setConnectTimeout((int) Constants.MILLIS_IN_MINUTE)
                                                                    .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                                                                    .setMailboxKey(AttachmentBackup.this.mailboxKey))
                                                    , attachmentRow),
                                            oidQueue);
                                    AttachmentBackup.this.statistics.oidQueueHighWaterMark.updateAndGet(
                                            prev -> Math.max(prev, oidQueue.size()));
                                } else {
                                    ProcessUtil.register(Office365Util.createCriteriaV1(String.join(
                                            "/",
                                            itemPath,
                                            "$value")).setConnectTimeout((int) Constants.MILLIS_IN_MINUTE)
                                            .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                                            .setMailboxKey(AttachmentBackup.this.mailboxKey), attachmentRow, isQueue);
                                    AttachmentBackup.this.statistics.isQueueHighWaterMark.updateAndGet(
                                            prev -> Math.max(prev, isQueue.size()));
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the worker stage that stores single-attachment metadata responses as serialized
     * bytes.
     */
    private BulkProcess<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, Attachment>, R>> createOidHandler() {
        return new BulkProcess<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, Attachment>, R>>(
                sessionFactory,
                oidQueue,
                finished,
                100
        ) {
            @Override
            protected void process(List<Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, Attachment>, R>> items) {
                // Uses the same finish-order polling as the loader: it sleeps one second whenever
                // no holder in the batch is done.
                while (!items.isEmpty()) {
                    Pair<ProcessHolder<Pair<GateCriteria, SessionFactory>, Attachment>, R> item =
                            items.stream()
                                    .filter(n -> n.getLeft().isFinished())
                                    .findFirst()
                                    .orElse(null);

                    if (Objects.isNull(item)) {
                        ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                    } else {
                        items.remove(item);
                        Attachment attachment;
                        try {
                            attachment = item.getLeft().getResult();
                        } catch (Throwable th) {
                            // A RESOURCE_GONE failure becomes an error327 warning on the item's
                            // session factory and the attachment is skipped. Any other failure is
                            // rethrown out of the worker.
                            CommonException ex = CommonException.cast(th);
                            if (Objects.equals(ExceptionCode.RESOURCE_GONE, ex.getCode())) {
                                item.getLeft().getHolder().getRight().addWarning(NotificationService.ID.error327,
                                        new ExtendedInfo()
                                                .setDateTime(DateTime.now())
                                                .setSystemErrorCode(NotificationService.ID.error327.name())
                                                .setInternalId(item.getRight().getContentId())
                                                .setLocation(item.getLeft().getHolder().getLeft().getUri())
                                                .setSourceObject(item.getRight().getName())
                                                .setErrorDescription(ex.getDescription()
                                                        .isEmpty() ? ex.getMessage() : ex.getDescription()));
                                continue;
                            } else {
                                throw ex;
                            }
                        }

                        // A null result is both logged as a warning and recorded as an error327
                        // warning, so the skip appears in the job's notifications.
                        if (Objects.isNull(attachment)) {
                            String skipReason = String.format("Skip null attachment of \"%s\" source object",
                                    item.getRight().getName());
                            AttachmentBackup.this.sessionFactory.warn(
                                    skipReason);
                            item.getLeft().getHolder().getRight()
                                    .addWarning(NotificationService.ID.error327,
                                            new ExtendedInfo()
                                                    .setDateTime(DateTime.now())
                                                    .setSystemErrorCode(NotificationService.ID.error327.name())
                                                    .setErrorDescription(skipReason)
                                                    .setInternalId(item.getRight().getContentId())
                                                    .setLocation(item.getLeft().getHolder().getLeft().getUri())
                                                    .setSourceObject(item.getRight().getName()));
                            continue;
                        }

                        // Clears the fields already kept on the row before serializing. A
                        // reference attachment keeps only its item; any other attachment keeps
                        // only its content bytes.
                        attachment.setLastModifiedDateTime(null);
                        if (Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment")) {
                            attachment.setContentBytes(null);
                        } else {
                            attachment.setItem(null);
                        }
                        attachment.setName(null);
                        attachment.setSize(null);
                        attachment.setId(null);
                        byte[] bytes = ByteUtils.bytes(attachment);
                        // Both content fields are cleared after serialization, so the attachment
                        // object no longer holds the payload while the byte array is stored.
                        attachment.setContentBytes(null);
                        attachment.setItem(null);
                        try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                            save(is, item.getRight());
                        } catch (IOException ex) {
                            throw CommonException.build(ex);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the worker stage that streams isQueue responses to storage, sharing the finished flag
     * with the oidQueue stage.
     */
    private ContentLoader<?, ?> createContentHandler() {
        return new ContentLoader<R, OutlookSessionFactory<?, ?>>(
                sessionFactory,
                isQueue,
                null,
                finished
        ) {
            @Override
            protected void complete(ProcessHolder<Pair<GateCriteria, R>, InputStream> holder) {
                // try-with-resources closes the response stream after saving, even when the save
                // fails.
                try (InputStream is = holder.getResult()) {
                    save(is, holder.getHolder().getRight());
                } catch (IOException ex) {
                    throw CommonException.build(ex);
                }
            }
        };
    }

    /**
     * Reuse needs three things: an earlier row with the same external id, an attachment that is
     * not a reference attachment, and isReusable returning true. On reuse the row points at the
     * earlier blob through its FILE_ID and is saved without downloading.
     */
    private boolean reuseStoredBlob(Attachment<?> attachment, R attachmentRow, R previousRow) {
        if (Objects.isNull(previousRow)
                || Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment")
                || !isReusable(previousRow, attachmentRow)) {
            return false;
        }
        attachmentRow.setColumnValue(IndexDefinition.FILE_ID, previousRow.getStringColumnValue(IndexDefinition.FILE_ID));
        ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(sessionFactory, attachmentRow));
        // Reused rows count as processed and saved, but their size goes only to reusedSize, never
        // to the session's processed size.
        getStat().getProcessedCount().incrementAndGet();
        getStat().getSavedCount().incrementAndGet();
        reusedCount.incrementAndGet();
        reusedSize.addAndGet(CommonUtils.valueOrDefault(attachmentRow.getSize(), 0L));
        sessionFactory.log("reuse attachment blob", attachmentRow);
        return true;
    }

    /**
     * Writes the stream as a blob under the point row and prefix, then saves the row. The byte
     * count returned by the file DAO is added to the session's processed size.
     */
    private void save(InputStream is, R attachmentRow) {
        long size = sessionFactory.getDaoFactory().getFileDao().save(
                is,
                this.pointRow,
                attachmentRow,
                getPrefix());
        // Sets FILE_ID back to the row's own id, so the row references the blob that was just
        // written.
        attachmentRow.setColumnValue(IndexDefinition.FILE_ID, attachmentRow.getId());
        ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(
                sessionFactory,
                attachmentRow));
        sessionFactory.getProcessedSize().addAndGet(size);
        getStat().getProcessedCount().incrementAndGet();
        getStat().getSavedCount().incrementAndGet();
    }

    /**
     * Drops all queued, unprocessed work. It does not change the lifecycle state or stop the
     * workers.
     */
    public void clearQueues() {
        baseQueue.clear();
        isQueue.clear();
        oidQueue.clear();
    }

    /**
     * Returns at once unless the state was RUNNING. A never-started instance moves from NEW to
     * FINISHED, and a second call does nothing. A second call therefore does not wait for a finish
     * that is still in progress.
     */
    public void waitComplete() {
        if (!lifecycleState.compareAndSet(LifecycleState.RUNNING, LifecycleState.FINISHING)) {
            lifecycleState.compareAndSet(LifecycleState.NEW, LifecycleState.FINISHED);
            return;
        }
        try {
            // Loaders are stopped and awaited before finished is set. They still add to oidQueue
            // and isQueue, so stopping the downstream workers first could strand queued
            // attachments.
            baseFinished.set(true);
            ThreadUtils.waitCompleteFutures(baseHandlers);
            finished.set(true);
            ThreadUtils.waitCompleteFutures(handlers);
            if (reusedCount.get() > 0) {
                sessionFactory.info("Reused {} unchanged attachments ({}) stored by previous recovery points",
                        reusedCount.get(),
                        ConverterUtils.formatSize(reusedSize.get()));
            }
        } finally {
            // Runs even when a worker failed, so the active time is always recorded and the state
            // always ends at FINISHED.
            statistics.activeMillis.set(System.currentTimeMillis() - statistics.startedAtMillis.get());
            lifecycleState.set(LifecycleState.FINISHED);
        }

    }

    public boolean isStarted() {
        return actuallyStarted.get();
    }

    public boolean isLazyStart() {
        return lazyStart;
    }

    public long getActiveMillis() {
        return statistics.activeMillis.get();
    }

    public int getBaseQueueHighWaterMark() {
        return statistics.baseQueueHighWaterMark.get();
    }

    public int getIsQueueHighWaterMark() {
        return statistics.isQueueHighWaterMark.get();
    }

    public int getOidQueueHighWaterMark() {
        return statistics.oidQueueHighWaterMark.get();
    }

    /**
     * Timing and queue peak figures, written from several threads and therefore held in atomics.
     */
    private static final class WorkerStatistics {
        /**
         * Set once when the workers start; waitComplete subtracts it to get activeMillis.
         */
        private final AtomicLong startedAtMillis = new AtomicLong(0L);
        /**
         * Stays zero until a running instance passes through waitComplete.
         */
        private final AtomicLong activeMillis = new AtomicLong(0L);
        private final AtomicInteger baseQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger isQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger oidQueueHighWaterMark = new AtomicInteger(0);
    }
}
