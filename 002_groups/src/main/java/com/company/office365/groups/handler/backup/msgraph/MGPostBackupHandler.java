/*
 * Backs up the posts of group conversation threads from the Graph API as mail messages of one
 * Inbox folder, using a four-stage pipeline of bounded queues and worker threads. backupItems
 * pages through the point's groups on the calling thread, and backupData lists each group's
 * threads, sometimes in parallel; it enqueues posts that arrive inline, or queues the thread so a
 * download worker lists its posts. A single classify worker compares posts with the previous
 * backup in incremental runs, and fetch workers load the full content of changed posts. A single
 * persist worker writes everything. process starts all workers, stops them in pipeline order, and
 * then sweeps unlisted prior posts as deleted, sparing those of threads skipped in this run.
 */
package com.company.office365.groups.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.FetchOutcome;
import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TempTableConnection;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.model.ConversationThread;
import com.company.office365.groups.gate.model.Post;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.backup.FolderBackupHandler;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.office365.outlook.util.MessageProcessHelper;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.IndexDefinition;
import com.company.product.util.ByteBudgetedBlockingQueue;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * One instance serves one backup point. Its queues, statistics and skipped-subject set are shared
 * by the listing thread and every stage worker, so all of them are concurrent or atomic types.
 */
public class MGPostBackupHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {
    /**
     * Lightweight listings request only these post fields, which are enough to build a message row
     * and decide whether it changed. Incremental backups fully fetch the body and attachments
     * later, and only for posts that classify as changed.
     */
    private static final String LIGHTWEIGHT_POST_SELECT = String.join(",",
        "id", "changeKey", "createdDateTime", "lastModifiedDateTime", "receivedDateTime", "conversationId",
        "hasAttachments", "importance"
    );

    /**
     * The topic becomes every post's subject, and lastDeliveredDateTime and the recipient lists
     * decide the recipients in convertToMsGraphMessage.
     */
    private static final String THREAD_SELECT = String.join(",",
        "id", "topic", "hasAttachments", "isLocked", "lastDeliveredDateTime", "preview", "uniqueSenders",
        "toRecipients", "ccRecipients"
    );

    /**
     * This is the $top of the posts expanded inline with each thread. A thread that returns 1 to 9
     * posts is taken as complete; one that returns exactly 10 or none is listed separately,
     * because it may hold more.
     */
    private static final int EXPANDED_THREAD_POSTS_CAP = 10;

    private static final int LISTING_WORKER_COUNT = 4;

    /**
     * With a page size of 100, parallel pages start 95 threads apart, so each request re-reads the
     * last 5 threads of the previous range; seenThreadIds drops those repeats.
     */
    private static final int LISTING_PAGE_OVERLAP = 5;

    /**
     * This is how often awaitAllThenRethrowFirstFailure rechecks the listing futures while it
     * waits for every worker to exit.
     */
    private static final long LISTING_JOIN_POLL_MILLIS = 100L;

    /**
     * The raw body stream lets fetchFullPost parse success bodies and error bodies itself and
     * choose an outcome from the HTTP status.
     */
    private static final ParameterizedTypeReference<InputStream> RAW_RESPONSE_TYPE =
        new ParameterizedTypeReference<>() {};

    /**
     * 1L << 30 is 1,073,741,824 bytes (1 GiB). Each of the three byte-budgeted queues gets this
     * budget, so together they may hold about 3 GiB of estimated post weight.
     */
    private final long saveQueueByteCapacity = 1L << 30;

    /**
     * Holds up to 1000 threads whose posts still need a separate listing by the download workers.
     */
    private final BlockingQueue<ThreadData> threadToProcessQueue = new LinkedBlockingQueue<>(1000);
    /**
     * Listed posts wait here for the classify worker, limited to 100 entries and by the weight
     * that weighPostData gives each post.
     */
    private final ByteBudgetedBlockingQueue<PostData> postToProcessQueue = new ByteBudgetedBlockingQueue<>(
        100, saveQueueByteCapacity, MGPostBackupHandler::weighPostData
    );
    /**
     * Only the posts in toFetch are weighed; the prior rows a batch carries do not count against
     * the byte budget.
     */
    private final ByteBudgetedBlockingQueue<ClassifiedBatch> toFetchQueue = new ByteBudgetedBlockingQueue<>(
        10, saveQueueByteCapacity,
        batch -> batch.toFetch().stream().mapToLong(wrapper -> weighPostData(wrapper.getPostData())).sum()
    );
    /**
     * Each batch is weighed by its own estimatedBytes. That is the listed weight for full backups,
     * and the weight after the full fetch for fetched batches.
     */
    private final ByteBudgetedBlockingQueue<FetchedBatch> toPersistQueue = new ByteBudgetedBlockingQueue<>(
        1000, saveQueueByteCapacity, FetchedBatch::estimatedBytes
    );

    private final PointRow pointRow;

    private final PostBackupStatistics statistics = new PostBackupStatistics();

    /**
     * Download workers add to this set, and the delete sweep reads it only after every stage has
     * been joined. Entries are normalized topics, so a prior post is kept whenever its saved
     * subject matches, even one that belongs to another thread with the same topic.
     */
    private final Set<String> skippedThreadSubjects = ConcurrentHashMap.newKeySet();

    public MGPostBackupHandler(PointRow pointRow) {
        this.pointRow = pointRow;
    }

    /**
     * Opens the folder, message and attachment counters, runs the whole pipeline inside one
     * transactional wrapper, and closes the counters on both success and failure.
     */
    protected void voidHandle() {
        getSessionFactory().getDetailedMailFolders().started();
        getSessionFactory().getDetailedMessages().started();
        getSessionFactory().getDetailedMessageAttachments().started();

        try {
            TransactionalProvider.wrap(() -> {
                // A try-with-resources statement skips close for a null resource, so full backups
                // run without the temp-table connection. The temp-table lookups and deletes in
                // classifyPosts and persistPosts happen inside it.
                try (TempTableConnection ignored = pointRow.getType() == BackupType.INCREMENTAL
                    ? TempTableConnection.open(getSessionFactory(), getSessionFactory().getDaoFactory().getMessageDao())
                    : null) {
                    process();
                }
            }, getSessionFactory());
        } catch (Throwable th) {
            // Drops whatever is still buffered in every stage, whether the failure came from
            // listing, from a worker join, or from the sweep.
            threadToProcessQueue.clear();
            postToProcessQueue.clear();
            toFetchQueue.clear();
            toPersistQueue.clear();
            throw CommonException.build(th);
        } finally {
            getSessionFactory().getDetailedMessages().finished();
            getSessionFactory().getDetailedMessageAttachments().finished();
            getSessionFactory().getDetailedMailFolders().finished();
        }
    }

    /**
     * All stage workers are started before previous backups are prepared and before listing
     * begins. Until backupItems produces items they only wait on their queues.
     */
    private void process() {
        long jobStart = DatetimeUtils.nowMillis();
        long heapUsedBefore = SystemUtils.heapUsedBytes();
        long gcTimeBefore = SystemUtils.totalGcTimeMillis();
        // There is one stop flag per stage; process sets each flag only after the stage that feeds
        // it has been joined.
        AtomicBoolean downloadFinished = new AtomicBoolean(false);
        AtomicBoolean classifyFinished = new AtomicBoolean(false);
        AtomicBoolean fetchFinished = new AtomicBoolean(false);
        AtomicBoolean saveFinished = new AtomicBoolean(false);
        List<Future<?>> postDownloadProcesses = createPostDownloadFutures(downloadFinished);
        List<Future<?>> classifyProcesses = createClassifyFutures(classifyFinished);
        List<Future<?>> fetchProcesses = createFetchFutures(fetchFinished);
        List<Future<?>> persistProcesses = createPersistFutures(saveFinished);

        // Restricts the previous-backup preparation to the mail folder ids that
        // OutlookUtil.getFolderIds returns for this point.
        MessageRow messageFilter = new MessageRow();
        messageFilter.setColumnValue(MessageRow.FOLDER_ID_INDEX, OutlookUtil.getFolderIds(
            getSessionFactory(), pointRow, FolderType.MAIL));
        RepositoryUtil.preparePreviousBackups(
            getSessionFactory(), pointRow, messageFilter,
            getSessionFactory().getDaoFactory().getMessageDao(), null
        );

        // Stop and join the stages in pipeline order, even when an earlier stage failed.
        try {
            backupItems();
        } finally {
            try {
                // A stage is flagged only once its producer has fully exited. If a stage were
                // flagged earlier, it could stop while items were still being added to its queue,
                // and those items would never be handled.
                downloadFinished.set(true);
                ThreadUtils.waitCompleteFutures(postDownloadProcesses);
            } finally {
                try {
                    classifyFinished.set(true);
                    ThreadUtils.waitCompleteFutures(classifyProcesses);
                } finally {
                    try {
                        fetchFinished.set(true);
                        ThreadUtils.waitCompleteFutures(fetchProcesses);
                    } finally {
                        saveFinished.set(true);
                        ThreadUtils.waitCompleteFutures(persistProcesses);
                    }
                }
            }
        }

        // This runs only after every stage has been joined, so skippedThreadSubjects is complete.
        // markRemainingDeletedUnlessSkipped decides the fate of each prior post that was not
        // listed in this run.
        OutlookUtil.filterAndWriteRemainingAsDeleted(
            getSessionFactory(), pointRow,
            getSessionFactory().getDaoFactory().getMessageDao(),
            0, this::markRemainingDeletedUnlessSkipped,
            "messages"
        );

        logJobMetricsSummary(jobStart, heapUsedBefore, gcTimeBefore);
    }

    /**
     * Elapsed time is floored at 1 ms, so the per-second rates never divide by zero; a 0 ms run is
     * reported as 1 ms, which is 0.001 s.
     */
    private void logJobMetricsSummary(long jobStart, long heapUsedBefore, long gcTimeBefore) {
        getSessionFactory().info(
            statistics.generateStatisticInfo(
                pointRow.getId(),
                Math.max(1, DatetimeUtils.nowMillis() - jobStart),
                getSessionFactory().getDetailedMessages().getSavedCount().get(),
                getSessionFactory().getProcessedSize().get(),
                SystemUtils.heapUsedBytes() - heapUsedBefore,
                SystemUtils.totalGcTimeMillis() - gcTimeBefore
            )
        );
    }

    /**
     * Starts four download workers; each one takes ThreadData entries from threadToProcessQueue
     * and lists one thread's posts for each entry.
     */
    private List<Future<?>> createPostDownloadFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        int threads = 4;

        for (int i = 0; i < threads; i++) {
            Future<?> future = SessionUtil.async(
                new BulkProcess<ThreadData>(getSessionFactory(), threadToProcessQueue, finished, 1) {
                    protected void process(List<ThreadData> items) {
                        getSessionFactory().isAborted();

                        for (ThreadData data : items) {
                            getSessionFactory().isAborted();
                            downloadPosts(data);
                        }
                    }
                }, "MGPostDownload_" + i
            );

            futures.add(future);
        }

        return futures;
    }

    /**
     * Starts one classify worker, which takes listed posts from postToProcessQueue and sends them
     * to the fetch or persist queue.
     */
    private List<Future<?>> createClassifyFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        int threads = 1;

        for (int i = 0; i < threads; i++) {
            Future<?> future = SessionUtil.async(
                new BulkProcess<PostData>(getSessionFactory(), postToProcessQueue, finished, 20) {
                    protected void process(List<PostData> items) {
                        classifyPosts(items);
                    }
                }, "MGPostClassify_" + i
            );

            futures.add(future);
        }

        return futures;
    }

    /**
     * Starts four fetch workers, which take classified batches from toFetchQueue and fully fetch
     * the posts in each batch one by one.
     */
    private List<Future<?>> createFetchFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        int threads = 4;

        for (int i = 0; i < threads; i++) {
            Future<?> future = SessionUtil.async(
                new BulkProcess<ClassifiedBatch>(getSessionFactory(), toFetchQueue, finished, 1) {
                    protected void process(List<ClassifiedBatch> items) {
                        for (ClassifiedBatch batch : items) {
                            getSessionFactory().isAborted();
                            fetchPosts(batch);
                        }
                    }
                }, "MGPostFetch_" + i
            );

            futures.add(future);
        }

        return futures;
    }

    /**
     * Starts one persist worker, so saves happen on a single thread in the order that batches are
     * taken from toPersistQueue.
     */
    private List<Future<?>> createPersistFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        int threads = 1;

        for (int i = 0; i < threads; i++) {
            Future<?> future = SessionUtil.async(
                new BulkProcess<FetchedBatch>(getSessionFactory(), toPersistQueue, finished, 1) {
                    protected void process(List<FetchedBatch> items) {
                        for (FetchedBatch batch : items) {
                            getSessionFactory().isAborted();
                            persistPosts(batch);
                        }
                    }
                }, "MGPostSaver_" + i
            );

            futures.add(future);
        }

        return futures;
    }

    /**
     * Pages through the point's group rows 100 at a time and lists the threads of every group that
     * is not deleted. All groups share one stub Inbox folder, which is created on the first group
     * that is not deleted, so a point whose groups are all deleted gets no folder.
     */
    private void backupItems() {
        getSessionFactory().isAborted();
        List<GroupRow> groupRows;
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
            .setLimit(100)
            .setOffset(0);
        FolderRow folderRow = null;

        do {
            groupRows = getSessionFactory().getDaoFactory().getGroupDao().getRecursiveFull(pointRow,
                daoCriteriaBuilder.build()
            );
            getSessionFactory().debug("Received {} group rows", groupRows.size());
            // The offset is advanced before the page is processed, giving 0, 100, 200 and so on.
            // The loop ends only on an empty page, so a short page of, say, 37 rows still leads to
            // one more query.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                + daoCriteriaBuilder.getLimit().longValue());

            for (GroupRow groupRow : groupRows) {
                if (Objects.equals(groupRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted group row: \"{}\"", groupRow);
                    continue;
                }

                // The folder is resolved once, and the folder counters are raised once, however
                // many groups follow.
                if (folderRow == null) {
                    folderRow = getStubInboxFolderRow();
                    getSessionFactory().getDetailedMailFolders().getDiscoveredCount().incrementAndGet();
                    getSessionFactory().getDetailedMailFolders().getProcessedCount().incrementAndGet();
                    getSessionFactory().getDetailedMailFolders().getSavedCount().incrementAndGet();
                }

                backupData(groupRow, folderRow);
            }
        } while (!groupRows.isEmpty());
    }

    /**
     * Incremental backups reuse the existing Inbox folder with the highest id among the rows for
     * the ids that getAllParentIds returns. Full backups, and incremental ones that find no such
     * folder, create and save a new stub Inbox.
     */
    private FolderRow getStubInboxFolderRow() {
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            FolderRow folderFilter = new FolderRow();
            folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX,
                getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId())
            );
            folderFilter.setExternalId("Inbox");
            List<FolderRow> folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRows(folderFilter);

            if (!folderRows.isEmpty()) {
                // The list was checked as non-empty just above, so get() always has a value here.
                return folderRows.stream().max(Comparator.comparing(FolderRow::getId)).get();
            }
        }

        // The new folder belongs to the user row that getUserRow picks.
        UserRow userRow = getUserRow();
        FolderRow folderRow = new FolderRow();
        folderRow.generateId(getSessionFactory());
        folderRow.setDisplayName("Inbox");
        folderRow.setWellKnownName("Inbox");
        folderRow.setExternalId("Inbox");
        folderRow.setType(FolderType.MAIL);
        folderRow.setUserId(userRow.getId());
        folderRow.setStatus(Status.ACTIVE);
        folderRow.setPointId(pointRow.getId());
        folderRow.setReadOnly(false);
        // The checksum is computed only after every field above has been set, over
        // FolderBackupHandler.FOLDER_CHECKSUM_INDEXES.
        folderRow.setChecksum(RowUtils.checksum(folderRow, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));
        getSessionFactory().getDaoFactory().getFolderDao().saveTotal(Collections.singletonList(folderRow));

        return folderRow;
    }

    /**
     * Picks the user row with the highest id among the point's parent points. Optional.get()
     * throws NoSuchElementException when there is no such row.
     */
    private UserRow getUserRow() {
        UserRow userFilter = new UserRow();
        userFilter.setColumnValue(IndexDefinition.POINT_ID,
            getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId())
        );
        List<UserRow> userRows = getSessionFactory().getDaoFactory().getUserDao().getRows(userFilter);

        return userRows.stream().max(Comparator.comparing(UserRow::getId)).get();
    }

    /**
     * All Graph requests for one group share this throttle key; each page request acquires a slot
     * and releases it afterwards.
     */
    private GraphMailboxThrottle.Key keyFor(GroupRow groupRow) {
        return GraphMailboxThrottle.keyFor(getSessionFactory(), groupRow.getExternalId());
    }

    /**
     * Carries an unchanged post into this point: item is the row for this run, and existRow is the
     * prior row whose id finds the attachments. Every carried attachment also raises the
     * attachment processed count.
     */
    private void retainPriorPost(MessageRow item, MessageRow existRow,
                                 Map<String, List<MailAttachmentRow>> attachmentsByMessageId) {
        getSessionFactory().getPipeProvider().fileNotChanged(item, pointRow, BlobPrefix.OFFICE365_MAIL);
        getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();

        for (MailAttachmentRow attachmentRow : attachmentsByMessageId.getOrDefault(existRow.getId(), List.of())) {
            getSessionFactory().getPipeProvider().fileNotChanged(attachmentRow, pointRow,
                BlobPrefix.OFFICE365_MAIL_ATTACHMENT
            );
            getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
        }
    }

    /**
     * Messages without attachments have no key in the result, which is why callers read it with
     * getOrDefault.
     */
    private Map<String, List<MailAttachmentRow>> fetchAttachmentsByMessageId(Collection<String> messageIds) {
        return getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(messageIds).stream()
            .collect(Collectors.groupingBy(MailAttachmentRow::getMessageId));
    }

    /**
     * Lists one group's threads. The first page is always read on this thread, and later pages are
     * read in parallel when the first page's next link allows it, or sequentially otherwise. Every
     * thread goes through processThreadPage.
     */
    private void backupData(GroupRow groupRow, FolderRow folderRow) {
        String threadPath = String.join("/", "groups", groupRow.getExternalId(), "threads");
        boolean incremental = pointRow.getType() == BackupType.INCREMENTAL;
        GraphMailboxThrottle.Key mailboxKey = keyFor(groupRow);
        // The page size here must stay 100, because isOffsetPaged only accepts a first page of
        // exactly 100 threads.
        GateCriteria criteria = Office365Util.createCriteriaBeta(
                threadPath, 100
            ).setParam("$select", THREAD_SELECT)
            .setMailboxKey(mailboxKey);

        if (incremental) {
            // Incremental listing expands a few lightweight posts of every thread inline, so small
            // threads need no separate post listing.
            criteria.setParam("$expand",
                String.format("posts($select=%s;$top=%d)", LIGHTWEIGHT_POST_SELECT, EXPANDED_THREAD_POSTS_CAP));
        }

        // Holds the per-group state, meaning the seen thread ids and the counters, which both
        // sequential and parallel listing update.
        ThreadListing listing = new ThreadListing(groupRow, folderRow, incremental, mailboxKey);
        long listStart = DatetimeUtils.nowMillis();
        IteratorGate<ConversationThread> firstPageGate = getSessionFactory().getGateFactory()
            .getConversationThreadGate().bind(criteria);
        // A group with no threads yields an empty first page, and the sequential loop below then
        // does nothing.
        List<ConversationThread> firstPage = firstPageGate.hasNext()
            ? listThreadPage(firstPageGate, mailboxKey)
            : List.of();
        boolean sequential = true;
        String listMode = "sequential";
        listing.pages.incrementAndGet();
        processThreadPage(listing, firstPage);

        // The first page's next link shows whether the listing is offset-paged ($skip); only then
        // can the remaining pages be listed in parallel.
        String firstNextLink = firstPageGate.getNextLink();

        // For example, a first page of 100 threads whose next link carries only $select, $expand,
        // $top=100 and $skip=100 takes the parallel path.
        if (isOffsetPaged(firstNextLink, firstPage.size())) {
            // Falls back to sequential paging when the server ignored $skip.
            sequential = !listRemainingPagesInParallel(listing, criteria, firstNextLink, firstPage.size());
            listMode = sequential ? "parallel_fallback" : "parallel";
        }

        // After a parallel fallback, paging continues from the second page of firstPageGate.
        // Threads that the parallel pages already saw are dropped by seenThreadIds, so only unseen
        // threads are queued.
        while (sequential && firstPageGate.hasNext()) {
            listing.pages.incrementAndGet();
            processThreadPage(listing, listThreadPage(firstPageGate, mailboxKey));
        }

        getSessionFactory().measure(MeasureType.MG_POST_LIST_THREADS)
            .calcInteractionTime(listStart, listing.threadsDiscovered.get());
        statistics.addInlineExpandedPosts(listing.postsEnqueuedInline.get());
        statistics.addExpandedThreadsFallback(listing.threadsFallenBack.get());
        // listMode tells whether the remaining pages were listed in parallel, sequentially, or
        // sequentially after a failed parallel attempt.
        getSessionFactory().info(
            "MG-POST-BACKUP-METRICS: group=\"{}\" threadsDiscovered={} threadsQueuedForListing={} postsEnqueuedInline={} threadsFallenBackToListing={} threadListElapsedMs={} threadListPages={} threadListMode={}",
            groupRow.getExternalId(),
            listing.threadsDiscovered.get(),
            listing.threadsQueuedForListing.get(),
            listing.postsEnqueuedInline.get(),
            listing.threadsFallenBack.get(),
            DatetimeUtils.nowMillis() - listStart,
            listing.pages.get(),
            listMode
        );
    }

    /**
     * Reads one page while holding the group's throttle slot; the finally block releases the slot
     * even when next() throws.
     */
    private List<ConversationThread> listThreadPage(IteratorGate<ConversationThread> pageGate,
                                                    GraphMailboxThrottle.Key mailboxKey) {
        getSessionFactory().isAborted();
        GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
        try {
            return pageGate.next();
        } finally {
            GraphMailboxThrottle.release(mailboxKey);
        }
    }

    /**
     * These are the only query parameters that an offset-paged next link may carry; anything else,
     * such as a skip token, rules out parallel listing.
     */
    private static final Set<String> OFFSET_LINK_PARAMETERS = Set.of("$select", "$expand", "$top", "$skip");
    /**
     * Matches "?$skip=" or "&$skip=", with the dollar sign either literal or encoded as %24. Group
     * 1 is the prefix and group 2 is the number.
     */
    private static final Pattern SKIP_PARAMETER = Pattern.compile("([?&](?:\\$|%24)skip=)(\\d+)");

    /**
     * Parallel page fetching requires a skip-based link: every parameter must be one we issue
     * ourselves and appear at most once, $top and $skip must both equal the page size, and the
     * link must carry nothing else.
     */
    static boolean isOffsetPaged(String nextLink, int firstPageSize) {
        // Only a full first page of exactly 100 threads qualifies; an empty link or any other page
        // size never does.
        if (StringUtils.isEmpty(nextLink) || firstPageSize != 100) {
            return false;
        }

        // A link without a query string, or with a fragment, is rejected.
        int queryStart = nextLink.indexOf('?');
        if (queryStart < 0 || nextLink.indexOf('#') >= 0) {
            return false;
        }

        Map<String, String> params = new HashMap<>();

        // Every pair needs a non-empty name before "=". For example, "$top" with no "=" or a pair
        // "=5" rejects the link.
        for (String pair : nextLink.substring(queryStart + 1).split("&")) {
            int separator = pair.indexOf('=');
            if (separator <= 0) {
                return false;
            }

            // Only the name is decoded, so %24top matches $top. The value stays raw and is
            // compared as text with "100" below.
            String name = URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8);
            // HashMap.put returns the earlier value, so a repeated name such as two $skip pairs
            // rejects the link, as does any name outside OFFSET_LINK_PARAMETERS.
            if (!OFFSET_LINK_PARAMETERS.contains(name) || params.put(name, pair.substring(separator + 1)) != null) {
                return false;
            }
        }

        String expected = String.valueOf(firstPageSize);
        // For example, "...?$top=100&$skip=100" is accepted, while "$skip=200" or a missing $top
        // is rejected.
        return expected.equals(params.get("$top")) && expected.equals(params.get("$skip"));
    }

    /**
     * Replaces only the first skip value and keeps its encoded prefix; for example,
     * "...&%24skip=100" with 190 becomes "...&%24skip=190".
     */
    static String withSkip(String nextLink, int skip) {
        return SKIP_PARAMETER.matcher(nextLink).replaceFirst(match -> Matcher.quoteReplacement(match.group(1) + skip));
    }

    /**
     * @return false when a page brought no new threads (the server ignored $skip); the workers
     *         are stopped at that point and the caller falls back to sequential paging
     */
    private boolean listRemainingPagesInParallel(ThreadListing listing, GateCriteria criteria,
                                                 String firstNextLink, int pageSize) {
        // Page n asks for $skip = n × 95. Page 1 starts at 95 and covers threads 95 to 194, and
        // page 2 starts at 190, so threads 190 to 194 are read twice and then dropped as already
        // seen.
        int step = pageSize - LISTING_PAGE_OVERLAP;
        // Pages are claimed one by one; lastPage shrinks once a page has no next link.
        AtomicInteger nextPage = new AtomicInteger(1);
        // lastPage starts unbounded. A page whose gate has no next link lowers it with min, so
        // later claims above it end the claiming loop; pages already claimed still finish their
        // requests.
        AtomicInteger lastPage = new AtomicInteger(Integer.MAX_VALUE);
        AtomicBoolean skipIgnored = new AtomicBoolean(false);
        ListingWorkers workers = new ListingWorkers(LISTING_WORKER_COUNT);
        AtomicBoolean stop = workers.stop;

        try {
            for (int worker = 0; worker < LISTING_WORKER_COUNT; worker++) {
                final int processorId = worker;
                workers.futures.add(SessionUtil.async(() -> {
                    // A worker that awaitAllThenRethrowFirstFailure has already written off
                    // returns here without calling end, because writeOff already counted its exit.
                    if (!workers.begin(processorId)) {
                        return;
                    }

                    try {
                        int page;
                        while (!stop.get() && (page = nextPage.getAndIncrement()) <= lastPage.get()) {
                            int pageStart = page * step;
                            // Each page binds a clone of the criteria with only the URI changed,
                            // so the workers never share mutable criteria.
                            IteratorGate<ConversationThread> pageGate = getSessionFactory().getGateFactory()
                                .getConversationThreadGate().bind(
                                    criteria.clone().setUri(withSkip(firstNextLink, pageStart))
                                );
                            boolean first = true;
                            int covered = pageStart;

                            // The first request always runs. Further requests on the same gate run
                            // only while a next link exists, the 95-thread range is not yet
                            // covered, and no stop was requested; a normal 100-thread response
                            // covers the range in one request.
                            while (first || pageGate.hasNext() && covered < pageStart + step && !stop.get()) {
                                first = false;
                                List<ConversationThread> threads = listThreadPage(pageGate, listing.mailboxKey);
                                listing.pages.incrementAndGet();

                                // If another worker failed or detected a repeat during this
                                // request, the page is dropped unprocessed.
                                if (stop.get()) {
                                    return;
                                }

                                // For example, when the server ignores $skip, page 1 returns the
                                // same first 100 threads, none of them new, and all workers stop.
                                if (isRepeatedPage(threads.size(), processThreadPage(listing, threads))) {
                                    skipIgnored.set(true);
                                    stop.set(true);
                                    return;
                                }

                                covered += threads.size();
                            }

                            if (!pageGate.hasNext()) {
                                lastPage.accumulateAndGet(page, Math::min);
                            }
                        }
                    } catch (Throwable th) {
                        workers.fail(th);
                        throw th;
                    } finally {
                        workers.end();
                    }
                }, "MGPostListThreads_" + processorId));
            }
        } catch (RuntimeException ex) {
            workers.fail(ex);
            workers.abandonUnsubmitted();
            awaitAllThenRethrowFirstFailure(workers);
            throw ex;
        }

        // Wait for every worker, then rethrow the first recorded failure.
        awaitAllThenRethrowFirstFailure(workers);

        // All workers have exited without failure at this point, so a detected repeat is the only
        // reason to fall back.
        if (skipIgnored.get()) {
            getSessionFactory().warn("Group \"{}\" thread listing ignored $skip; falling back to sequential paging",
                listing.groupRow.getExternalId());
            return false;
        }

        return true;
    }

    /**
     * Bookkeeping for the parallel listing workers. A worker that was submitted but never ran (or
     * never got past its first line) is accounted for as if it had started and ended, so the join
     * can never wait on an exit that will not happen; that is why a pool rejection or interrupt
     * while submitting cannot deadlock the join.
     */
    static final class ListingWorkers {
        /**
         * Futures are added in submission order, so list index equals processorId;
         * abandonUnsubmitted relies on this to find the workers that never got a future.
         */
        final List<Future<?>> futures = new ArrayList<>();
        final AtomicBoolean stop = new AtomicBoolean(false);

        /**
         * The first failure wins through compareAndSet, and later failures are dropped.
         */
        private final AtomicReference<Throwable> firstCause = new AtomicReference<>();
        /**
         * Each worker's flag is claimed exactly once, either by begin or by writeOff. That way the
         * latch is counted down exactly once for every worker, whether it ran or not.
         */
        private final AtomicBoolean[] started;
        /**
         * The count equals the number of workers; it reaches zero only when every worker has
         * either ended or been written off.
         */
        private final CountDownLatch exited;

        ListingWorkers(int count) {
            started = new AtomicBoolean[count];
            for (int index = 0; index < count; index++) {
                started[index] = new AtomicBoolean(false);
            }
            exited = new CountDownLatch(count);
        }

        /** A worker's own entry: false when the worker was already written off. */
        boolean begin(int processorId) {
            return started[processorId].compareAndSet(false, true);
        }

        /**
         * Only workers whose begin returned true call this.
         */
        void end() {
            exited.countDown();
        }

        /**
         * stop is set on every call, even when an earlier failure is already kept as the cause.
         */
        void fail(Throwable cause) {
            firstCause.compareAndSet(null, cause);
            stop.set(true);
        }

        /** @return whether this call wrote the worker off */
        private boolean writeOff(int processorId) {
            // One compareAndSet both claims the worker and counts its exit; a worker that already
            // began is left to count its own exit.
            if (started[processorId].compareAndSet(false, true)) {
                exited.countDown();
                return true;
            }
            return false;
        }

        /**
         * For example, with four workers where submitting the third failed, futures holds two
         * entries, so workers 2 and 3 are written off.
         */
        void abandonUnsubmitted() {
            for (int processorId = futures.size(); processorId < started.length; processorId++) {
                writeOff(processorId);
            }
        }
    }

    /**
     * Every 100 ms this checks each future: a cancelled one records a failure, and a done one
     * whose worker never began is written off with the cause found by doneWithoutRunningCause. The
     * loop ends only when the latch reaches zero, then throws the first failure or joins the
     * futures.
     */
    static void awaitAllThenRethrowFirstFailure(ListingWorkers workers) {
        boolean interrupted = false;

        try {
            while (true) {
                for (int processorId = 0; processorId < workers.futures.size(); processorId++) {
                    Future<?> future = workers.futures.get(processorId);

                    if (future.isCancelled()) {
                        workers.fail(new CancellationException("Group thread listing cancelled"));
                    }

                    // writeOff succeeds only for a worker that never began. A worker that ran set
                    // its own flag, so its normal completion is not counted again.
                    if (future.isDone() && workers.writeOff(processorId)) {
                        workers.fail(doneWithoutRunningCause(future));
                    }
                }

                try {
                    if (workers.exited.await(LISTING_JOIN_POLL_MILLIS, TimeUnit.MILLISECONDS)) {
                        break;
                    }
                } catch (InterruptedException interruption) {
                    // An interrupt does not end the wait. It records a failure so that the workers
                    // stop, and the loop keeps waiting until they have exited; the interrupt flag
                    // is restored in the finally block.
                    interrupted = true;
                    workers.fail(new InterruptedException("Group thread listing interrupted"));
                }
            }

            // This is thrown only after every worker has exited, so no listing thread is still
            // running when the caller sees the failure.
            Throwable cause = workers.firstCause.get();
            if (Objects.nonNull(cause)) {
                throw unwrapListingFailure(cause);
            }

            // All workers have exited; this join only collects the futures.
            ThreadUtils.waitCompleteFutures(workers.futures);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Finds out why a future is done although its worker never began. get with a zero timeout
     * cannot block on a done future, and a normal return becomes a synthetic
     * CancellationException.
     */
    private static Throwable doneWithoutRunningCause(Future<?> future) {
        try {
            future.get(0, TimeUnit.MILLISECONDS);

            return new CancellationException("Group thread listing worker ended before it ran");
        } catch (ExecutionException finished) {
            // An ExecutionException is unwrapped to its cause when it has one, so the real failure
            // is reported.
            return Objects.nonNull(finished.getCause()) ? finished.getCause() : finished;
        } catch (CancellationException cancelled) {
            return cancelled;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();

            return interrupted;
        } catch (TimeoutException racing) {
            // Observed done but not yet readable: not expected per the Future contract.
            return racing;
        }
    }

    private static CommonException unwrapListingFailure(Throwable cause) {
        // An out-of-memory failure is wrapped as it is, never searched for a nested CommonException.
        if (ThrowableUtils.isOutOfMemory(cause)) {
            return CommonException.build(cause);
        }

        // Searches the cause chain for a CommonException and returns it as it is, which keeps its
        // code and message rather than wrapping them again.
        Throwable common = ThrowableUtils.getCauseClass(cause, CommonException.class);

        return Objects.nonNull(common) ? (CommonException) common : CommonException.build(cause);
    }

    /**
     * With an overlap of 5, a page of up to 5 threads can consist only of overlap, so only a
     * larger page with no new threads counts as repeated. For example, 100 threads with 0 new is
     * repeated, while 5 threads with 0 new is not.
     */
    private static boolean isRepeatedPage(int pageSize, int newThreads) {
        return pageSize > LISTING_PAGE_OVERLAP && newThreads == 0;
    }

    /**
     * Drops threads already seen on any page or by any worker, using the concurrent set, and
     * returns the number of new threads. Incremental listings enqueue inline posts directly when
     * there are 1 to 9 of them; every other thread is queued for a separate post listing.
     */
    private int processThreadPage(ThreadListing listing, List<ConversationThread> threads) {
        int newThreads = 0;

        for (ConversationThread conversationThread : threads) {
            if (!listing.seenThreadIds.add(conversationThread.getId())) {
                continue;
            }
            newThreads++;

            listing.threadsDiscovered.incrementAndGet();

            List<Post> expandedPosts = listing.incremental
                ? conversationThread.getPosts()
                : null;
            // For example, 3 expanded posts are enqueued here, while 10 (possibly more on the
            // server) or 0 send the thread to threadToProcessQueue. Full backups never request
            // expansion, so every thread takes the else branch.
            if (expandedPosts != null && !expandedPosts.isEmpty() && expandedPosts.size() < EXPANDED_THREAD_POSTS_CAP) {
                for (Post post : expandedPosts) {
                    enqueuePost(listing.groupRow, listing.folderRow, conversationThread, post);
                    listing.postsEnqueuedInline.incrementAndGet();
                }
            } else {
                if (listing.incremental) {
                    // Only incremental listings expand posts inline, so only they can fall back.
                    listing.threadsFallenBack.incrementAndGet();
                }
                long offerStart = DatetimeUtils.nowMillis();
                // The time taken to offer, which may wait on a full queue, is measured under
                // OFFER.
                QueueUtils.offer(new ThreadData(listing.groupRow, listing.folderRow, conversationThread), threadToProcessQueue);
                getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
                statistics.recordThreadQueue(threadToProcessQueue.size());
                listing.threadsQueuedForListing.incrementAndGet();
            }
        }

        return newThreads;
    }

    /**
     * A full backup lists posts with $expand, so its posts carry attachments and the extended
     * property and go from classify straight to persist. enqueuedPostIds remembers what was
     * enqueued before a failure, so a re-listing does not enqueue those posts twice.
     */
    private void downloadPosts(ThreadData task) {
        boolean incremental = pointRow.getType() == BackupType.INCREMENTAL;
        Set<String> enqueuedPostIds = new HashSet<>();

        try {
            // Full backups list the posts with $expand, so they need no separate full fetch;
            // incremental backups list lightweight posts.
            listPosts(task, !incremental, post -> {
                enqueuePost(task.groupRow(), task.folderRow(), task.conversationThread(), post);
                enqueuedPostIds.add(post.getId());
            });
        } catch (CommonException ex) {
            // Only item-not-found is handled here; any other failure propagates and fails the
            // download worker.
            if (!isItemNotFound(ex)) {
                throw ex;
            }
            // The thread could not be found while its posts were listed: incremental backups skip
            // it, full backups re-list it without $expand and fetch each post individually.
            if (incremental) {
                skipThread(task, ex);
            } else {
                relistThreadWithoutExpand(task, enqueuedPostIds, ex);
            }
        }
    }

    /**
     * Re-lists a thread in a full backup without $expand, then fetches each post not enqueued yet
     * one by one on this download worker. The results go straight to the persist queue, bypassing
     * the classify and fetch stages.
     */
    private void relistThreadWithoutExpand(ThreadData task, Set<String> enqueuedPostIds, CommonException cause) {
        getSessionFactory().warn(
            "Listing posts of thread \"{}\" with $expand failed ({}); re-listing without $expand and fetching each post individually",
            task.conversationThread().getId(), cause.getMessage()
        );
        statistics.incrementExpandListingFallback();

        List<PostWrapper> pending = new ArrayList<>();

        try {
            listPosts(task, false, post -> {
                if (enqueuedPostIds.contains(post.getId())) {
                    return;
                }

                PostWrapper postWrapper = new PostWrapper();
                postWrapper.setPostData(new PostData(task.groupRow(), task.folderRow(), task.conversationThread(), post));
                pending.add(postWrapper);

                // Posts are fetched in groups of 20 while listing goes on; for example, 45 new
                // posts are fetched as 20, 20 and then 5 after the listing ends.
                if (pending.size() >= 20) {
                    fetchAndPersistFallbackPosts(pending);
                    pending.clear();
                }
            });
        } catch (CommonException ex) {
            if (!isItemNotFound(ex)) {
                throw ex;
            }
            // The thread vanished during the re-listing: keep what was listed so far, then skip it.
            fetchAndPersistFallbackPosts(pending);
            skipThread(task, ex);

            return;
        }

        fetchAndPersistFallbackPosts(pending);
    }

    /**
     * Fetches re-listed posts one by one and queues the found ones for persisting; posts that
     * cannot be fetched are skipped with a warning.
     */
    private void fetchAndPersistFallbackPosts(List<PostWrapper> postWrappers) {
        if (postWrappers.isEmpty()) {
            return;
        }

        FullFetchResult result = loadFullPostData(new ArrayList<>(postWrappers));
        // Here a confirmed absence and a failed fetch are handled alike, because no prior rows
        // were looked up for these posts.
        List<PostWrapper> skipped = new ArrayList<>(result.authoritativeNotFound());
        skipped.addAll(result.retainedOnFailure());

        for (PostWrapper postWrapper : skipped) {
            String postId = postWrapper.getPostData().post().getId();
            getSessionFactory().warn("Post \"{}\" could not be fetched individually either; skipping it", postId);
            getSessionFactory().addWarning(NotificationService.ID.error276, postId);
            // Skipped posts still count as processed, so the processed total covers every listed
            // post.
            getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
        }

        statistics.addSkippedPosts(skipped.size());
        statistics.addDownloadedBytes(result.estimatedBytes());
        // The empty lists match the full-backup path, since re-listing happens only in full
        // backups and persistPosts runs its incremental branch only for incremental points.
        enqueueForPersist(new FetchedBatch(result.found(), List.of(), List.of(), List.of(), result.estimatedBytes()));
    }

    /**
     * Records the thread's normalized topic for the delete sweep, and raises a notification whose
     * location is the group's mail address, or its external id when there is none, followed by
     * "/Inbox".
     */
    private void skipThread(ThreadData task, CommonException cause) {
        ConversationThread thread = task.conversationThread();
        getSessionFactory().warn("Posts of thread \"{}\" cannot be listed ({}); skipping the thread",
            thread.getId(), cause.getMessage()
        );
        // Previously saved posts of this thread are kept by the delete sweep.
        skippedThreadSubjects.add(storedSubject(thread.getTopic()));
        String topic = thread.getTopic();
        getSessionFactory().addWarning(NotificationService.ID.error276,
            new ExtendedInfo()
                .setSourceObject(StringUtils.notEmpty(topic) ? topic : thread.getId())
                .setInternalId(thread.getId())
                .setLocation(String.join("/",
                    CommonUtils.valueOrDefault(task.groupRow().getMail(), task.groupRow().getExternalId()), "Inbox"))
                .setDateTime(DateTime.now())
                .setSystemErrorCode(NotificationService.ID.error276.name())
                .setErrorDescription(String.format(
                    "Microsoft Graph returned \"not found\" when listing the posts of this conversation (%s); its posts were not backed up in this run",
                    cause.getMessage()))
        );
        statistics.incrementSkippedThreads();
    }

    /**
     * Keeps previously saved posts of threads skipped in this run; any other remaining post is
     * reported as removed and marked deleted.
     */
    private boolean markRemainingDeletedUnlessSkipped(MessageRow messageRow) {
        // A false return keeps the row; true means it was reported as removed and marked deleted.
        // Matching is by normalized subject alone.
        if (skippedThreadSubjects.contains(storedSubject(messageRow.getSubject()))) {
            getSessionFactory().warn(
                "Post \"{}\" was not listed because its thread was skipped; keeping it",
                messageRow.getExternalId()
            );
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                // Stream repositories carry the prior post and its attachments into this point.
                retainPriorPost(messageRow, messageRow,
                    fetchAttachmentsByMessageId(List.of(messageRow.getId())));
            } else {
                // Non-stream repositories only count the kept post as processed.
                getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
            }

            return false;
        }

        OutlookUtil.notifyRemovedMessage(getSessionFactory(), pointRow, messageRow);
        OutlookUtil.markMessageDeleted(getSessionFactory(), pointRow, messageRow);

        return true;
    }

    /**
     * Normalizes a subject to at most MAX_MESSAGE_SUBJECT_LENGTH characters, so skipped-thread
     * subjects and saved message subjects compare alike.
     */
    private static String storedSubject(String topic) {
        // Both sides pass through this same call, so a long topic and its saved subject are cut
        // alike before they are compared.
        return StringUtils.correctValue(topic, "", OutlookUtil.MAX_MESSAGE_SUBJECT_LENGTH);
    }

    static boolean isItemNotFound(CommonException ex) {
        return Office365Util.isItemNotFound(ex);
    }

    /**
     * Lists one thread's posts 100 at a time, either with $expand for full content or with the
     * lightweight field set, and hands each post to the consumer. The listing rate is measured per
     * post.
     */
    private void listPosts(ThreadData task, boolean expanded, Consumer<Post> consumer) {
        GraphMailboxThrottle.Key mailboxKey = keyFor(task.groupRow());
        GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", "groups",
                task.groupRow().getExternalId(), "threads", task.conversationThread().getId(), "posts"
            ), 100)
            .setMailboxKey(mailboxKey);

        if (expanded) {
            criteria.setParam("$expand", expandAdditionalPostInfo());
        } else {
            criteria.setParam("$select", LIGHTWEIGHT_POST_SELECT);
        }

        IteratorGate<Post> iteratorGate = getSessionFactory().getGateFactory().getPostGate().bind(criteria);
        long listStart = DatetimeUtils.nowMillis();
        int postsEnqueued = 0;

        // The throttle slot is released before the consumer runs, since enqueuing can block on a
        // full queue.
        while (iteratorGate.hasNext()) {
            GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
            List<Post> posts;
            try {
                posts = iteratorGate.next();
            } finally {
                GraphMailboxThrottle.release(mailboxKey);
            }

            // An empty page skips the consumer but keeps paging while the gate has a next page.
            if (posts.isEmpty()) {
                continue;
            }

            for (Post post : posts) {
                consumer.accept(post);
                postsEnqueued++;
            }
        }

        getSessionFactory().measure(MeasureType.MG_POST_LIST_POSTS)
            .calcInteractionTime(listStart, postsEnqueued);
    }

    /**
     * Each post counts as downloaded when it is enqueued, weighed as it was listed, so lightweight
     * incremental posts add only their listed size.
     */
    private void enqueuePost(GroupRow groupRow, FolderRow folderRow, ConversationThread conversationThread, Post post) {
        PostData postData = new PostData(groupRow, folderRow, conversationThread, post);
        statistics.addDownloadedBytes(weighPostData(postData));
        long offerStart = DatetimeUtils.nowMillis();
        QueueUtils.offer(postData, postToProcessQueue);
        getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
        statistics.recordPostQueue(postToProcessQueue.size(), postToProcessQueue.estimatedBytesInUse());
    }

    /**
     * Full backups send every listed post straight to persist. Incremental backups look up prior
     * rows by external id and drop deleted ones. Posts matching a prior row on index set {21} are
     * treated as unchanged, and the rest go to the fetch stage together with the prior rows.
     */
    private void classifyPosts(List<PostData> postDataList) {
        List<PostWrapper> postWrappers = convertPosts(postDataList);

        if (pointRow.getType() != BackupType.INCREMENTAL) {
            enqueueForPersist(new FetchedBatch(
                postWrappers,
                List.of(),
                List.of(),
                List.of(),
                postWrappers.stream().mapToLong(wrapper -> weighPostData(wrapper.getPostData())).sum()
            ));

            return;
        }

        long classifyStart = DatetimeUtils.nowMillis();
        int postsBeforeClassify = postWrappers.size();
        List<MessageRow> existRows = getSessionFactory().getDaoFactory().getMessageDao().getTempLastSavepoint(
            postWrappers.stream()
                .map(postWrapper -> postWrapper.getMessageWrapper().getItem().getExternalId())
                .collect(Collectors.toList())
        );
        getSessionFactory().info("Found \"{}\" posts!", existRows.size());
        // Deleted prior rows are ignored, so a post that reappears after deletion is classified
        // and later saved as new rather than as modified.
        existRows.removeIf(row -> Objects.equals(row.getStatus(), Status.DELETE));
        getSessionFactory().info("Filtered result \"{}\" posts!", existRows.size());
        // If prior rows share an external id, the first one is kept.
        Map<String, MessageRow> existRowsByExternalId = existRows.stream().collect(
            Collectors.toMap(MessageRow::getExternalId, row -> row, (existing, duplicate) -> existing)
        );

        // Stream repositories must carry unchanged posts forward, so the prior rows' attachments
        // are loaded in one query before each post is retained.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            List<PostWrapper> toRetain = postWrappers.stream()
                .filter(wrapper -> RowUtils.contains(existRows, wrapper.getMessageWrapper().getItem(),
                    new int[]{MessageRow.CHECKSUM_INDEX}))
                .collect(Collectors.toList());

            if (!toRetain.isEmpty()) {
                Map<String, List<MailAttachmentRow>> attachmentsByMessageId = fetchAttachmentsByMessageId(
                    toRetain.stream()
                        .map(wrapper -> existRowsByExternalId.get(
                            wrapper.getMessageWrapper().getItem().getExternalId()).getId())
                        .collect(Collectors.toList())
                );

                for (PostWrapper wrapper : toRetain) {
                    MessageRow item = wrapper.getMessageWrapper().getItem();
                    MessageRow existRow = existRowsByExternalId.get(item.getExternalId());
                    retainPriorPost(item, existRow, attachmentsByMessageId);
                }

                postWrappers.removeAll(toRetain);
            }
        } else {
            // For example, 20 posts with 15 unchanged leave 5, and the processed count rises by
            // 15.
            int beforeUnchangedRemoval = postWrappers.size();
            postWrappers.removeIf(postWrapper -> RowUtils.contains(existRows,
                postWrapper.getMessageWrapper().getItem(), new int[]{MessageRow.CHECKSUM_INDEX})
            );
            getSessionFactory().getDetailedMessages().getProcessedCount()
                .addAndGet(beforeUnchangedRemoval - postWrappers.size());
        }

        getSessionFactory().info("Different checksum \"{}\" posts!", postWrappers.size());

        List<MessageWrapper> messageWrappers = postWrappers.stream()
            .map(PostWrapper::getMessageWrapper)
            .collect(Collectors.toList());
        OutlookUtil.showDifference(
            getSessionFactory(),
            getSessionFactory().getDaoFactory().getMessageDao(),
            existRows,
            messageWrappers,
            MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES,
            MessageRow.EXTERNAL_ID_INDEX
        );

        // These are the posts that still need a full fetch; for example, 20 classified with 15
        // unchanged records 15 unchanged and 5 attempted.
        List<String> attemptedExternalIds = postWrappers.stream()
            .map(postWrapper -> postWrapper.getMessageWrapper().getItem().getExternalId())
            .collect(Collectors.toList());

        statistics.addUnchanged(postsBeforeClassify - attemptedExternalIds.size());
        statistics.addAttemptedFullFetch(attemptedExternalIds.size());
        getSessionFactory().measure(MeasureType.MG_POST_CLASSIFY)
            .calcInteractionTime(classifyStart, postsBeforeClassify);
        // The batch carries all prior rows found for this chunk, not only the changed posts' rows.
        // persistPosts uses them to mark modifications and to clear temp rows.
        enqueueForFetch(new ClassifiedBatch(postWrappers, existRows));
    }

    /**
     * Records the queue's size and estimated bytes right after the offer, as high-water marks.
     */
    private void enqueueForFetch(ClassifiedBatch batch) {
        long offerStart = DatetimeUtils.nowMillis();
        QueueUtils.offer(batch, toFetchQueue);
        getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
        statistics.recordFetchQueue(toFetchQueue.size(), toFetchQueue.estimatedBytesInUse());
    }

    private void enqueueForPersist(FetchedBatch batch) {
        long offerStart = DatetimeUtils.nowMillis();
        QueueUtils.offer(batch, toPersistQueue);
        getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
        statistics.recordPersistQueue(toPersistQueue.size(), toPersistQueue.estimatedBytesInUse());
    }

    /**
     * Prior rows are passed through unchanged, so persistPosts can match the fetched posts against
     * them.
     */
    private void fetchPosts(ClassifiedBatch batch) {
        FullFetchResult result = loadFullPostData(batch.toFetch());
        enqueueForPersist(new FetchedBatch(
            result.found(),
            result.authoritativeNotFound(),
            result.retainedOnFailure(),
            batch.existRows(),
            result.estimatedBytes()
        ));
    }

    /**
     * Found posts count as processed at once. Incremental batches then mark posts with a prior row
     * as MODIFY, carry forward or count posts whose fetch failed, and clear the temp rows of every
     * prior row except the ones confirmed absent. After that each found post is persisted and the
     * totals are logged.
     */
    private void persistPosts(FetchedBatch batch) {
        List<PostWrapper> postWrappers = batch.found();
        getSessionFactory().getDetailedMessages().getProcessedCount().addAndGet(postWrappers.size());

        if (pointRow.getType() == BackupType.INCREMENTAL) {
            List<MessageRow> existRows = batch.existRows();
            Map<String, MessageRow> existRowsByExternalId = existRows.stream().collect(
                Collectors.toMap(MessageRow::getExternalId, row -> row, (existing, duplicate) -> existing)
            );

            postWrappers.forEach(postWrapper -> {
                if (existRowsByExternalId.containsKey(
                    postWrapper.getMessageWrapper().getItem().getExternalId())) {
                    postWrapper.getMessageWrapper().getItem().setStatus(Status.MODIFY);
                }
            });

            List<String> authoritativeNotFoundExternalIds = batch.authoritativeNotFound().stream()
                .map(wrapper -> wrapper.getMessageWrapper().getItem().getExternalId())
                .collect(Collectors.toList());
            boolean isStream = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory());
            // Attachments are loaded only for stream repositories, and only for failed posts that
            // have a prior row.
            Map<String, List<MailAttachmentRow>> attachmentsByMessageId = isStream
                ? fetchAttachmentsByMessageId(batch.retainedOnFailure().stream()
                    .map(wrapper -> existRowsByExternalId.get(
                        wrapper.getMessageWrapper().getItem().getExternalId()))
                    .filter(Objects::nonNull)
                    .map(MessageRow::getId)
                    .collect(Collectors.toList()))
                : Map.of();

            for (PostWrapper retained : batch.retainedOnFailure()) {
                MessageRow item = retained.getMessageWrapper().getItem();
                getSessionFactory().warn(
                    "Post \"{}\" full fetch failed non-authoritatively; retaining prior content rather than deleting it",
                    item.getExternalId()
                );
                getSessionFactory().addWarning(NotificationService.ID.error276, item.getExternalId());

                if (isStream) {
                    MessageRow existRow = existRowsByExternalId.get(item.getExternalId());

                    if (existRow != null) {
                        retainPriorPost(item, existRow, attachmentsByMessageId);
                        continue;
                    }
                }

                // Non-stream repositories, and failed posts with no prior row, only count as
                // processed.
                getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
            }

            getSessionFactory().getDetailedMessages().getProcessedCount().addAndGet(batch.authoritativeNotFound().size());
            statistics.addAuthoritativeNotFound(batch.authoritativeNotFound().size());
            statistics.addRetainedOnFailure(batch.retainedOnFailure().size());

            // Temp rows of confirmed-absent posts are left in place, which is what the warning in
            // loadFullPostData means by leaving the prior row for the delete sweep; the temp rows
            // of retained posts are cleared.
            getSessionFactory().getDaoFactory().getMessageDao().deleteTempLastSavepoint(
                tempRowIdsSafeToDelete(existRows, authoritativeNotFoundExternalIds)
            );
        }

        long processedSize = 0;
        long persistStart = DatetimeUtils.nowMillis();

        for (PostWrapper postWrapper : postWrappers) {
            // Large attachments are decoded just before persisting, so the decoded bytes never
            // count against any queue's budget.
            decodeLargeAttachmentsToRawContent(postWrapper.getPostAttachment());
            processedSize += MessageProcessHelper.persistMessageData(getSessionFactory(), pointRow, FolderType.MAIL,
                postWrapper.messageWrapper, postWrapper.getPostAttachment()
            );
        }

        getSessionFactory().measure(MeasureType.MG_POST_PERSIST)
            .calcInteractionTime(persistStart, postWrappers.size());
        getSessionFactory().info("Save \"{}\" posts!", postWrappers.size());
        getSessionFactory().getDetailedMessages().getSavedCount().addAndGet(postWrappers.size());
        getSessionFactory().info("Processed posts size: \"{}\", count: \"{}\", total: \"{}\"",
            ConverterUtils.formatSize(processedSize), postWrappers.size(),
            getSessionFactory().getDetailedMessages().getSavedCount().get()
        );
        getSessionFactory().getProcessedSize().addAndGet(processedSize);
    }

    /**
     * Decodes base64 attachment content of 4 MiB or more into {@code rawContent} and drops the
     * base64 string; reference attachments and smaller content are left as they are.
     */
    private static void decodeLargeAttachmentsToRawContent(List<Attachment<?>> attachments) {
        for (Attachment<?> attachment : CommonUtils.valueOrEmpty(attachments)) {
            if (Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment")) {
                continue;
            }

            String contentBytes = attachment.getContentBytes();
            if (StringUtils.isEmpty(contentBytes)) {
                continue;
            }

            // Every non-reference attachment with content is decoded, even one that is then kept
            // as base64. Base64 takes 4 characters for every 3 bytes, so the 4,194,304-byte
            // threshold is about 5,592,408 characters.
            byte[] decoded = Base64.getDecoder().decode(contentBytes);
            if (decoded.length >= 4194304) {
                attachment.setRawContent(decoded);
                attachment.setContentBytes(null);
            }
        }
    }

    /**
     * Fetches each post in full on its own request, one at a time, and sorts it as found,
     * confirmed absent or failed. Found posts are wrapped again as complete messages; the new
     * wrappers carry no PostData, and their weight is summed from the full content.
     */
    private FullFetchResult loadFullPostData(List<PostWrapper> postWrappers) {
        long fetchStart = DatetimeUtils.nowMillis();
        List<PostWrapper> fullPostWrappers = new ArrayList<>();
        List<PostWrapper> authoritativeNotFound = new ArrayList<>();
        List<PostWrapper> retainedOnFailure = new ArrayList<>();
        long estimatedBytes = 0L;

        for (PostWrapper postWrapper : postWrappers) {
            getSessionFactory().isAborted();
            PostData postData = postWrapper.getPostData();

            GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", "groups",
                    postData.groupRow().getExternalId(), "threads", postData.conversationThread().getId(), "posts",
                    postData.post().getId()
                )).setParam("$expand", expandAdditionalPostInfo())
                .setMailboxKey(keyFor(postData.groupRow()));
            Post fullPost = fetchFullPost(criteria);

            if (Objects.isNull(fullPost)) {
                statistics.incrementFullFetchNull();
                // fetchFullPost and classifyFailedFetch record the fetch outcome on the criteria,
                // and it is read back here.
                if (criteria.getFetchOutcome() == FetchOutcome.AUTHORITATIVE_NOT_FOUND) {
                    getSessionFactory().warn(
                        "Post \"{}\" confirmed absent upstream (404); leaving prior row for the delete sweep",
                        postData.post().getId()
                    );
                    authoritativeNotFound.add(postWrapper);
                } else {
                    getSessionFactory().warn(
                        "Post \"{}\" full fetch failed non-authoritatively (outcome: {}); retaining prior content instead of deleting it",
                        postData.post().getId(),
                        criteria.getFetchOutcome()
                    );
                    retainedOnFailure.add(postWrapper);
                }

                continue;
            }

            Message message = convertToMsGraphMessage(postData.conversationThread(), fullPost);
            MessageWrapper messageWrapper = MessageWrapper.wrap(
                getSessionFactory(), pointRow, postData.folderRow().getId(), false, message, false
            );
            PostWrapper fullPostWrapper = new PostWrapper();
            fullPostWrapper.setMessageWrapper(messageWrapper);
            fullPostWrapper.setPostAttachment(fullPost.getAttachments());
            fullPostWrappers.add(fullPostWrapper);
            estimatedBytes += weighPost(fullPost);
        }

        getSessionFactory().measure(MeasureType.MG_POST_FETCH_FULL)
            .calcInteractionTime(fetchStart, postWrappers.size());

        return new FullFetchResult(fullPostWrappers, authoritativeNotFound, retainedOnFailure, estimatedBytes);
    }

    /**
     * A non-200 status is classified once, with no loop. A 200 response whose body cannot be
     * parsed is retried after one second: attempts 1 to 20 warn and sleep, and a 21st unparseable
     * body throws PARSE. That makes at most 21 requests and about 20 seconds of waiting.
     */
    private Post fetchFullPost(GateCriteria criteria) {
        for (int attempt = 1; ; attempt++) {
            ResponseEntity<InputStream> response = getSessionFactory().getGateFactory().getPostGate()
                .get(criteria, RAW_RESPONSE_TYPE, false);

            // HttpStatus.valueOf throws IllegalArgumentException for a status code the enum does
            // not define.
            HttpStatus statusCode = HttpStatus.valueOf(response.getStatusCode().value());
            if (statusCode != HttpStatus.OK) {
                return classifyFailedFetch(criteria, statusCode, readError(response.getBody()));
            }

            Post post = readPost(response.getBody());

            if (Objects.nonNull(post)) {
                criteria.setFetchOutcome(FetchOutcome.FOUND);
                return post;
            }

            if (attempt > 20) {
                throw CommonException.newBuilder()
                    .setMessage("Could not parse post content for URL: \"%s\"", criteria.getUri())
                    .setCode(ExceptionCode.PARSE)
                    .build();
            }

            getSessionFactory().warn(
                "Unparseable post content for URL: \"{}\", attempt {}/{}",
                criteria.getUri(), attempt, 20
            );
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
        }
    }

    /**
     * Returns null after recording an outcome, or throws. A 404 and a "Resource not found for the
     * segment" 400 confirm absence; a 500, throttling, timeout and gateway statuses mean the prior
     * content is kept; a corrupted object is a permanent failure.
     */
    private Post classifyFailedFetch(GateCriteria criteria, HttpStatus statusCode,
                                     com.company.office365.outlook.gate.model.item.Error error) {
        String errorCode = Objects.nonNull(error) ? error.getCode() : null;
        String errorMessage = Objects.nonNull(error) ? CommonUtils.valueOrDefault(error.getMessage(), "") : "";

        switch (statusCode) {
            case NOT_FOUND -> {
                criteria.setFetchOutcome(FetchOutcome.AUTHORITATIVE_NOT_FOUND);

                return null;
            }
            case INTERNAL_SERVER_ERROR -> {
                // A 500 does not confirm the post is gone, so its prior content is retained.
                getSessionFactory().warn("500 UNABLE TO RECEIVE ITEM BY URL: \"{}\" ERROR: \"{} - {}\"",
                    criteria.getUri(), errorCode, errorMessage
                );
                criteria.setFetchOutcome(FetchOutcome.TRANSIENT_FAILURE_RETRY_EXHAUSTED);

                return null;
            }
            // These statuses are treated like the 500 case: the post is neither saved nor
            // confirmed gone, so persistPosts keeps its prior content.
            case TOO_MANY_REQUESTS, SERVICE_UNAVAILABLE, REQUEST_TIMEOUT, GATEWAY_TIMEOUT, BAD_GATEWAY -> {
                criteria.setFetchOutcome(FetchOutcome.TRANSIENT_FAILURE_RETRY_EXHAUSTED);

                return null;
            }
            // A 410 throws, which fails the whole batch on this fetch worker instead of
            // classifying a single post.
            case GONE -> throw CommonException.newBuilder().setCode(ExceptionCode.RESOURCE_GONE).build();
            // With the arrow form of switch there is no fall-through, so a 400 with any other
            // message leaves the switch and reaches the generic throw below.
            case BAD_REQUEST -> {
                if (errorMessage.startsWith("Resource not found for the segment")) {
                    criteria.setFetchOutcome(FetchOutcome.AUTHORITATIVE_NOT_FOUND);

                    return null;
                }

                if (errorMessage.contains("The object data is corrupted.")) {
                    // The item cannot be read until it changes in the source; it is neither found
                    // nor confirmed deleted.
                    criteria.setFetchOutcome(FetchOutcome.PERMANENT_FAILURE);

                    return null;
                }
            }
            default -> {
            }
        }

        // The message has the form "[403 FORBIDDEN] code - message", and a missing error body
        // prints the code as null with an empty message.
        throw CommonException.newBuilder()
            .setId(PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
            .setMessage("[%s] %s - %s", statusCode, errorCode, errorMessage)
            .build();
    }

    /**
     * The stream is always closed. A null body or a parse failure gives null, and fetchFullPost
     * answers that with another attempt.
     */
    private static Post readPost(InputStream content) {
        if (Objects.isNull(content)) {
            return null;
        }

        try (InputStream in = content) {
            return ApplicationContextProvider.getObjectMapper().readValue(in, Post.class);
        } catch (IOException ex) {
            CommonException.ignore(ex);

            return null;
        }
    }

    /**
     * Error bodies are parsed with the Post model and its error field is read; an unreadable body
     * gives null, and the classification then sees an empty message.
     */
    private static com.company.office365.outlook.gate.model.item.Error readError(InputStream content) {
        Post parsed = readPost(content);

        return Objects.nonNull(parsed) ? parsed.getError() : null;
    }

    /**
     * Returns the ids of prior rows except those whose post was confirmed absent; for example,
     * rows A, B and C with B confirmed absent give the ids of A and C.
     */
    private static List<String> tempRowIdsSafeToDelete(List<MessageRow> existRows,
                                                       Collection<String> authoritativeNotFoundExternalIds) {
        return existRows.stream()
            .filter(row -> !authoritativeNotFoundExternalIds.contains(row.getExternalId()))
            .map(MessageRow::getId)
            .collect(Collectors.toList());
    }

    /**
     * Produces "singleValueExtendedProperties($filter=(Id eq '<tag>')),attachments", and adding
     * more ids joins their clauses with " or ".
     */
    private static String expandAdditionalPostInfo() {
        List<String> ids = List.of(
            OutlookUtil.pidTag(OutlookUtil.PID_TAG_ITEM_SIZE) // PR_MESSAGE_SIZE
        );

        return String.format(
            "%s($filter=%s),attachments",
            "singleValueExtendedProperties",
            ids.stream().map(id -> String.format("(Id eq '%s')", id)).collect(Collectors.joining(" or "))
        );
    }

    /**
     * Turns listed posts into message wrappers and keeps each post's PostData for a later full
     * fetch. Incremental backups pass true as wrap's fourth argument, while loadFullPostData
     * always passes false.
     */
    private List<PostWrapper> convertPosts(List<PostData> postDataList) {
        boolean minimalInfo = pointRow.getType() == BackupType.INCREMENTAL;
        List<PostWrapper> postWrappers = new ArrayList<>();

        for (PostData postData : postDataList) {
            getSessionFactory().isAborted();
            Message message = convertToMsGraphMessage(postData.conversationThread(), postData.post());
            PostWrapper postWrapper = new PostWrapper();
            MessageWrapper messageWrapper = MessageWrapper.wrap(
                getSessionFactory(), pointRow, postData.folderRow().getId(), minimalInfo, message, false
            );
            postWrapper.setMessageWrapper(messageWrapper);
            postWrapper.setPostAttachment(postData.post().getAttachments());
            postWrapper.setPostData(postData);

            postWrappers.add(postWrapper);
        }

        return postWrappers;
    }

    /**
     * Maps a post onto a message. The thread topic becomes the subject, and the creation time
     * doubles as the sent time. Only the post received at the thread's last delivery time gets the
     * thread's To and Cc lists; other posts get their new participants as To and no Cc. The sender
     * is removed from both.
     */
    private Message convertToMsGraphMessage(ConversationThread conversationThread, Post post) {
        Message message = new Message();
        message.setId(post.getId());
        message.setSubject(conversationThread.getTopic());
        message.setConversationId(post.getConversationId());
        message.setChangeKey(post.getChangeKey());
        message.setCreatedDateTime(post.getCreatedDateTime());
        message.setLastModifiedDateTime(post.getLastModifiedDateTime());
        message.setReceivedDateTime(post.getReceivedDateTime());
        message.setSentDateTime(post.getCreatedDateTime());
        message.setHasAttachments(post.getHasAttachments());
        message.setImportance(post.getImportance());
        message.setCategories(post.getCategories());
        message.setBody(post.getBody());
        message.setSender(post.getSender());
        message.setFrom(post.getFrom());
        // The comparison is by exact equality, so several posts received at that same instant
        // would all be treated as the last one.
        boolean isLastPostInThread = Objects.equals(post.getReceivedDateTime(), conversationThread.getLastDeliveredDateTime());
        message.setToRecipients(excludeSender(isLastPostInThread
                ? CommonUtils.valueOrDefault(conversationThread.getToRecipients(), post::getNewParticipants)
                : post.getNewParticipants(), post));
        message.setCcRecipients(isLastPostInThread
            ? excludeSender(conversationThread.getCcRecipients(), post)
            : null);
        message.setSingleValueExtendedProperties(post.getSingleValueExtendedProperties());
        message.setRead(true);
        message.setDraft(false);

        return message;
    }

    /**
     * A null or empty list is returned as it was given. The sender's address is taken from From,
     * or from Sender when From is null, and compared without regard to case. Recipients without an
     * address are always kept.
     */
    private static List<Contact> excludeSender(List<Contact> recipients, Post post) {
        if (CommonUtils.valueOrEmpty(recipients).isEmpty()) {
            return recipients;
        }

        String senderAddress = contactEmailAddress(CommonUtils.valueOrDefault(post.getFrom(), post::getSender));

        if (senderAddress == null) {
            return recipients;
        }

        return recipients.stream()
            .filter(recipient -> !senderAddress.equalsIgnoreCase(contactEmailAddress(recipient)))
            .collect(Collectors.toList());
    }

    private static String contactEmailAddress(Contact contact) {
        return contact != null && contact.getEmailAddress() != null
            ? contact.getEmailAddress().getAddress()
            : null;
    }

    /**
     * Weight is measured in characters, not encoded bytes: the body length plus each attachment's
     * base64 length, or its declared size when it has no content. For example, a 2,000-character
     * body, a 1,000,000-character attachment and a reference attachment of size 500 weigh
     * 1,002,500.
     */
    private static long weighPostData(PostData data) {
        return data.post() == null ? 0L : weighPost(data.post());
    }

    private static long weighPost(Post post) {
        long bytes = 0L;

        if (post.getBody() != null && post.getBody().getContent() != null) {
            bytes += post.getBody().getContent().length();
        }

        for (Attachment<?> attachment : CommonUtils.valueOrEmpty(post.getAttachments())) {
            String contentBytes = attachment.getContentBytes();
            bytes += contentBytes != null
                ? contentBytes.length()
                : CommonUtils.valueOrDefault(attachment.getSize(), 0L);
        }

        return bytes;
    }

    /**
     * One thread whose posts a download worker must list.
     */
    private record ThreadData(GroupRow groupRow, FolderRow folderRow, ConversationThread conversationThread) {
    }

    /**
     * One listed post together with the group, folder and thread needed to convert or fetch it.
     */
    private record PostData(GroupRow groupRow, FolderRow folderRow, ConversationThread conversationThread,
                            Post post) {
    }

    /**
     * Changed posts still to fetch, with all prior rows found for their chunk.
     */
    private record ClassifiedBatch(List<PostWrapper> toFetch, List<MessageRow> existRows) {
    }

    /**
     * What the persist worker needs: the posts to save, the posts confirmed absent, the posts
     * whose fetch failed, the prior rows, and the weight used by the queue's byte budget.
     */
    private record FetchedBatch(List<PostWrapper> found,
                                List<PostWrapper> authoritativeNotFound,
                                List<PostWrapper> retainedOnFailure,
                                List<MessageRow> existRows,
                                long estimatedBytes) {
    }

    private record FullFetchResult(List<PostWrapper> found,
                                   List<PostWrapper> authoritativeNotFound,
                                   List<PostWrapper> retainedOnFailure,
                                   long estimatedBytes) {
    }

    /**
     * Per-group listing state. Its set and counters are concurrent because the parallel listing
     * workers update them together.
     */
    private static final class ThreadListing {
        private final GroupRow groupRow;
        private final FolderRow folderRow;
        private final boolean incremental;
        private final GraphMailboxThrottle.Key mailboxKey;
        /**
         * Holds every thread id seen by this group's listing across all pages and workers, so each
         * thread is processed once.
         */
        private final Set<String> seenThreadIds = ConcurrentHashMap.newKeySet();
        private final AtomicInteger pages = new AtomicInteger();
        private final AtomicInteger threadsDiscovered = new AtomicInteger();
        private final AtomicInteger threadsQueuedForListing = new AtomicInteger();
        private final AtomicInteger postsEnqueuedInline = new AtomicInteger();
        private final AtomicInteger threadsFallenBack = new AtomicInteger();

        private ThreadListing(GroupRow groupRow, FolderRow folderRow, boolean incremental,
                              GraphMailboxThrottle.Key mailboxKey) {
            this.groupRow = groupRow;
            this.folderRow = folderRow;
            this.incremental = incremental;
            this.mailboxKey = mailboxKey;
        }
    }

    /**
     * A mutable holder passed between stages. persistPosts reads messageWrapper directly, and
     * PostData is set only for listed posts, not for wrappers built after a full fetch.
     */
    static class PostWrapper {
        private MessageWrapper messageWrapper;
        private List<Attachment<?>> postAttachment;
        private PostData postData;

        public MessageWrapper getMessageWrapper() {
            return messageWrapper;
        }

        public void setMessageWrapper(MessageWrapper messageWrapper) {
            this.messageWrapper = messageWrapper;
        }

        public List<Attachment<?>> getPostAttachment() {
            return postAttachment;
        }

        public void setPostAttachment(List<Attachment<?>> postAttachment) {
            this.postAttachment = postAttachment;
        }

        public PostData getPostData() {
            return postData;
        }

        public void setPostData(PostData postData) {
            this.postData = postData;
        }
    }

    /**
     * Counters and queue high-water marks reported in the job's metrics log line; they do not
     * influence the backup itself.
     */
    private static final class PostBackupStatistics {
        private final AtomicLong downloadedBytes = new AtomicLong();
        private final AtomicLong unchangedCount = new AtomicLong();
        private final AtomicLong attemptedFullFetchCount = new AtomicLong();
        // Full fetches that returned no post, whether confirmed absent or failed otherwise.
        private final AtomicLong fullFetchNullCount = new AtomicLong();
        private final AtomicLong authoritativeNotFoundCount = new AtomicLong();
        private final AtomicLong retainedOnFailureCount = new AtomicLong();
        private final AtomicLong inlineExpandedPostsCount = new AtomicLong();
        // Incremental threads whose posts were not expanded inline and are listed separately.
        private final AtomicLong expandedThreadsFallbackCount = new AtomicLong();
        private final AtomicLong expandListingFallbackCount = new AtomicLong();
        private final AtomicLong skippedPostsCount = new AtomicLong();
        private final AtomicLong skippedThreadsCount = new AtomicLong();

        private final AtomicInteger threadQueueHighWaterMark = new AtomicInteger();
        private final AtomicInteger postQueueHighWaterMark = new AtomicInteger();
        private final AtomicLong postQueueByteHighWaterMark = new AtomicLong();
        private final AtomicInteger fetchQueueHighWaterMark = new AtomicInteger();
        private final AtomicLong fetchQueueByteHighWaterMark = new AtomicLong();
        private final AtomicInteger persistQueueHighWaterMark = new AtomicInteger();
        private final AtomicLong persistQueueByteHighWaterMark = new AtomicLong();

        /**
         * Keeps the largest queue size seen; updateAndGet retries the max when threads race, so no
         * lock is needed.
         */
        void recordThreadQueue(int size) {
            threadQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordPostQueue(int size, long bytes) {
            postQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
            postQueueByteHighWaterMark.updateAndGet(prev -> Math.max(prev, bytes));
        }

        void recordFetchQueue(int size, long bytes) {
            fetchQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
            fetchQueueByteHighWaterMark.updateAndGet(prev -> Math.max(prev, bytes));
        }

        void recordPersistQueue(int size, long bytes) {
            persistQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
            persistQueueByteHighWaterMark.updateAndGet(prev -> Math.max(prev, bytes));
        }

        void addDownloadedBytes(long bytes) {
            downloadedBytes.addAndGet(bytes);
        }

        void addUnchanged(long count) {
            unchangedCount.addAndGet(count);
        }

        void addAttemptedFullFetch(long count) {
            attemptedFullFetchCount.addAndGet(count);
        }

        void incrementFullFetchNull() {
            fullFetchNullCount.incrementAndGet();
        }

        void addAuthoritativeNotFound(long count) {
            authoritativeNotFoundCount.addAndGet(count);
        }

        void addRetainedOnFailure(long count) {
            retainedOnFailureCount.addAndGet(count);
        }

        void addInlineExpandedPosts(long count) {
            inlineExpandedPostsCount.addAndGet(count);
        }

        void addExpandedThreadsFallback(long count) {
            expandedThreadsFallbackCount.addAndGet(count);
        }

        void incrementExpandListingFallback() {
            expandListingFallbackCount.incrementAndGet();
        }

        void addSkippedPosts(long count) {
            skippedPostsCount.addAndGet(count);
        }

        void incrementSkippedThreads() {
            skippedThreadsCount.incrementAndGet();
        }

        /**
         * Rates are per second of elapsed time, and MiB values divide by 1,048,576. For example,
         * 500 posts in 20,000 ms give postsPerSec=25.00.
         */
        String generateStatisticInfo(Object pointId, long elapsedMillis,
                                     long savedPosts, long processedSize,
                                     long heapUsedDelta, long gcTimeDeltaMillis) {
            double elapsedSeconds = elapsedMillis / 1000.0;

            return String.format("MG-POST-BACKUP-METRICS: pointId=\"%s\" elapsedMs=%d postsSaved=%d postsPerSec=%.2f downloaded=%s downloadedMiBPerSec=%.2f repository=%s repositoryMiBPerSec=%.2f unchanged=%d attemptedFullFetch=%d fullFetchNull=%d authoritativeNotFound=%d retainedOnFailure=%d inlineExpandedPosts=%d expandedThreadsFallback=%d expandListingFallback=%d skippedPosts=%d skippedThreads=%d threadQueueHighWaterMark=%d postQueueHighWaterMark=%d postQueueByteHighWaterMark=%s fetchQueueHighWaterMark=%d fetchQueueByteHighWaterMark=%s persistQueueHighWaterMark=%d persistQueueByteHighWaterMark=%s heapUsedDelta=%s gcTimeDeltaMs=%d",
                pointId, elapsedMillis,
                savedPosts, savedPosts / elapsedSeconds,
                ConverterUtils.formatSize(downloadedBytes.get()), downloadedBytes.get() / 1048576.0 / elapsedSeconds,
                ConverterUtils.formatSize(processedSize), processedSize / 1048576.0 / elapsedSeconds,
                unchangedCount.get(), attemptedFullFetchCount.get(), fullFetchNullCount.get(),
                authoritativeNotFoundCount.get(), retainedOnFailureCount.get(), inlineExpandedPostsCount.get(),
                expandedThreadsFallbackCount.get(), expandListingFallbackCount.get(),
                skippedPostsCount.get(), skippedThreadsCount.get(),
                threadQueueHighWaterMark.get(),
                postQueueHighWaterMark.get(), ConverterUtils.formatSize(postQueueByteHighWaterMark.get()),
                fetchQueueHighWaterMark.get(), ConverterUtils.formatSize(fetchQueueByteHighWaterMark.get()),
                persistQueueHighWaterMark.get(), ConverterUtils.formatSize(persistQueueByteHighWaterMark.get()),
                ConverterUtils.formatSize(heapUsedDelta), gcTimeDeltaMillis
            );
        }
    }

}
