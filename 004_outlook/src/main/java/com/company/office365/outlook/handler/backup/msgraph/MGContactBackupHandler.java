/*
 * Backs up the contacts of a backup point's contact folders by reading each folder's delta feed
 * and passing every change through a chain of bounded queues worked by background threads.
 * processFolder sends additions and updates to downloadItemQueue and removals to removalItemQueue,
 * tagging each with a global sequence number. Four download workers skip contacts that are
 * provably unchanged, fetch missing extended properties and hand the rest to one persist worker,
 * which stores the contact blob and row and queues a photo request. Four content loaders fetch
 * photos and four savers store them. backupData starts every worker first and stops them stage by
 * stage, producers before consumers. Only on success does it reconcile contacts that were not seen
 * and report the removals it collected.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.BackupUtil;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.ProcessUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.handler.backup.ContactBackupHandler;
import com.company.office365.outlook.handler.backup.worker.ContentLoader;
import com.company.office365.outlook.handler.backup.worker.OidSaver;
import com.company.office365.outlook.util.ContactWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;

public class MGContactBackupHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Bounded to 1000 entries; processFolder fills it with new or changed contacts, and the four
     * download workers in createContactDownloadFutures drain it.
     */
    private final BlockingQueue<DownloadData> downloadItemQueue = new LinkedBlockingQueue<>(1000);

    /**
     * Bounded to 1000 entries; holds delta entries whose removed reason is "deleted", and the
     * single removal worker drains it.
     */
    private final BlockingQueue<RemovalData> removalItemQueue = new LinkedBlockingQueue<>(1000);

    /**
     * Bounded to 1000 entries; carries contacts that passed the unchanged check and enrichment
     * from the download workers to the single persist worker.
     */
    private final BlockingQueue<EnrichedData> enrichedItemQueue = new LinkedBlockingQueue<>(1000);

    /**
     * Incremented once per queued contact on the enumerating thread, so a larger sequence means
     * the change was read later from the delta feed.
     */
    private final AtomicLong downloadSequence = new AtomicLong();

    /**
     * Last applied sequence per folderId|externalId key, shared by the persist and removal
     * workers. shouldApply uses it to drop a change that arrives after a newer one for the same
     * contact, which can happen because four download workers may reorder items.
     */
    private final Map<String, Long> lastAppliedSequenceByKey = new ConcurrentHashMap<>();

    /**
     * Held for a whole persist or removal batch, so a batch's lookup of existing rows and the
     * writes that follow never interleave with the other worker's batch.
     */
    private final ReentrantLock persistRemoveLock = new ReentrantLock();

    /**
     * Photo fetch requests registered by persistEnrichedContact, bounded to 200 and drained by the
     * four content loaders.
     */
    private final BlockingQueue<ProcessHolder<Pair<GateCriteria, ContactRow>, InputStream>> contentQueue
        = new LinkedBlockingQueue<>(200);

    /**
     * Fetched photo streams waiting to be written, bounded to 100; the content loaders fill it and
     * the four savers drain it.
     */
    private final BlockingQueue<ProcessHolder<ContactRow, InputStream>> contentSaveQueue
        = new LinkedBlockingQueue<>(100);

    /**
     * Counters and queue high-water marks written from the enumerating thread and all workers;
     * they are reported once, at the end of a successful run.
     */
    private final ContactBackupStatistics statistics = new ContactBackupStatistics();

    private final PointRow pointRow;

    /**
     * Folders that went through the proprietary delta check; at reconciliation only their leftover
     * rows are marked deleted.
     */
    private final Set<String> folderIdsWithProprietaryCheckDelta = new HashSet<>();

    /**
     * Contacts marked deleted in this run, keyed by external id. A second removal of the same
     * contact replaces the first entry but keeps its original position. notifyRemovedContent
     * consumes this map.
     */
    private final Map<String, ContactRow> removedContacts = new LinkedHashMap<>();

    /**
     * Ids of contacts found on a page that failed to load; they are passed to
     * drainRemovableCandidates when removals are reported.
     */
    private final Set<String> uncertainContactIds = new HashSet<>();

    /**
     * Folders in which at least one item was skipped. Their rows are never reconciled as deleted,
     * and whether this set is empty is passed to withholdRemovals.
     */
    private final Set<String> unsafeContactFolderIds = new HashSet<>();

    public MGContactBackupHandler(PointRow pointRow) {
        this.pointRow = pointRow;
    }

    @Override
    protected void voidHandle() {
        // Both detail counters start before any work. The attachment counter is finished below
        // whatever happens, while the contact counter is finished inside backupData once the
        // persist workers have stopped.
        getSessionFactory().getDetailedContacts().started();
        getSessionFactory().getDetailedContactAttachments().started();

        try {
            // Runs the whole backup inside the session factory's transactional wrapper; the cast
            // makes the method reference a Runnable.
            TransactionalProvider.wrap((Runnable) this::backupData, getSessionFactory());
        } finally {
            getSessionFactory().getDetailedContactAttachments().finished();
        }
    }

    private void backupData() {

        // Baselines for the metrics line (start time, heap in use and accumulated GC time),
        // compared again in logJobMetricsSummary.
        long jobStart = DatetimeUtils.nowMillis();

        long heapUsedBefore = SystemUtils.heapUsedBytes();

        long gcTimeBefore = SystemUtils.totalGcTimeMillis();

        AtomicBoolean downloadItemFinished = new AtomicBoolean(false);

        // Every stage has its own finished flag so the finally block can stop stages one at a
        // time. All workers start before enumeration, so queues are drained while they fill.
        List<Future<?>> downloadFutures = createContactDownloadFutures(downloadItemFinished);

        AtomicBoolean persistFinished = new AtomicBoolean(false);

        List<Future<?>> persistFutures = createContactPersistFutures(persistFinished);

        AtomicBoolean removeFinished = new AtomicBoolean(false);

        List<Future<?>> removeFutures = createContactRemoveFutures(removeFinished);

        AtomicBoolean contentFinished = new AtomicBoolean(false);

        List<Future<?>> contentFutures = createContentLoaderFutures(contentFinished);

        AtomicBoolean oidFinished = new AtomicBoolean(false);

        List<Future<?>> oidFutures = createOidFutures(oidFinished);

        // Set only after both passes succeed; reconciliation and the removal report run only if it
        // is still true after all workers have stopped.
        boolean isSuccess = false;

        try {
            deletedItemsByDeletedFolders();
            backupItems();
            isSuccess = true;
        } catch (Throwable th) {
            // On failure, pending work is discarded so the workers stopped below do not go on
            // persisting a partial run; the exception is rethrown wrapped.
            removalItemQueue.clear();
            downloadItemQueue.clear();
            enrichedItemQueue.clear();
            contentQueue.clear();
            ProcessHolder.closeResults(contentSaveQueue, getSessionFactory());
            throw CommonException.build(th);
        } finally {
            try {
                // Stages stop in dependency order: removal and download first, then persist (fed
                // by the download workers), then photo loaders and savers (fed by persist). Each
                // flag is set only after every producer feeding that stage has finished.
                removeFinished.set(true);
                getSessionFactory().info("Waiting finished contact remove worker...");
                ThreadUtils.waitCompleteFutures(removeFutures);
                downloadItemFinished.set(true);
                getSessionFactory().info("Waiting finished contact download worker...");
                ThreadUtils.waitCompleteFutures(downloadFutures);
                persistFinished.set(true);
                getSessionFactory().info("Waiting finished contact persist worker...");
                ThreadUtils.waitCompleteFutures(persistFutures);
                // Contact work is complete once persist stops; photo requests may still be in
                // flight and are waited for next.
                getSessionFactory().getDetailedContacts().finished();
                waitComplete(contentFinished, contentFutures, oidFinished, oidFutures);
            } catch (Throwable th) {
                // A failure while draining also counts as failure, so nothing is reconciled or
                // reported.
                isSuccess = false;
                throw CommonException.build(th);
            } finally {
                if (isSuccess) {
                    // Reconciles rows left over after the scan. In folders that went through the
                    // proprietary delta check, each row is recorded and marked deleted unless its
                    // folder had skipped items. Rows elsewhere are left alone because the filter
                    // returns false.
                    OutlookUtil.filterAndWriteRemainingAsDeleted(getSessionFactory(), pointRow,
                        getSessionFactory().getDaoFactory().getContactDao(),
                        ContactRow.ID_INDEX, contactRow ->
                            folderIdsWithProprietaryCheckDelta.contains(contactRow.getFolderId())
                            ? recordReconciledAndMarkDeleted(contactRow)
                            : false, "contacts");
                    // Runs after reconciliation so the removals recorded there are included.
                    notifyRemovedContent();
                }
            }
        }
        // Reached only when no exception escaped, so a failed run logs no metrics line.
        logJobMetricsSummary(jobStart, heapUsedBefore, gcTimeBefore);
    }

    private void logJobMetricsSummary(long jobStart, long heapUsedBefore, long gcTimeBefore) {
        // Clamped to at least 1 ms so the per-second rates in generateStatisticInfo never divide
        // by zero.
        long elapsedMillis = Math.max(1, (DatetimeUtils.nowMillis() - jobStart));
        long savedContacts = getSessionFactory().getDetailedContacts().getSavedCount().get();
        long processedSize = getSessionFactory().getProcessedSize().get();
        // Heap and GC figures are deltas against the values taken at the start of backupData; the
        // heap delta can be negative after a collection.
        getSessionFactory().info(statistics.generateStatisticInfo(pointRow.getId(), elapsedMillis, savedContacts,
            processedSize, SystemUtils.heapUsedBytes() - heapUsedBefore,
            SystemUtils.totalGcTimeMillis() - gcTimeBefore));
    }

    private void notifyRemovedContent() {
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);

        // Removal notifications apply only to stream repositories; otherwise the collected removal
        // state is just dropped.
        if (!repositoryProvider.isStream(getSessionFactory())) {
            removedContacts.clear();
            uncertainContactIds.clear();
            unsafeContactFolderIds.clear();
            return;
        }

        RowSaverProcess rowSaverProcess = ApplicationContextProvider.getBean(RowSaverProcess.class);
        // Waits for the row saver of this session before candidates are read back through the
        // contact DAO.
        rowSaverProcess.await(getSessionFactory());

        // withholdRemovals is told whether any folder had skipped items and how many removals were
        // recorded. When it returns true, the recorded removals are discarded and the drain below
        // runs with an empty map.
        if (OutlookUtil.withholdRemovals(getSessionFactory(), !unsafeContactFolderIds.isEmpty(),
            removedContacts.size(), "contacts")) {
            removedContacts.clear();
        }

        // Candidates are drawn from the recorded removals and the uncertain ids, using the given
        // filter columns; each one gets a removal notification.
        var candidates = OutlookUtil.drainRemovableCandidates(getSessionFactory(), pointRow,
            getSessionFactory().getDaoFactory().getContactDao(),
            new ContactRow(), ContactRow.EXTERNAL_ID_INDEX, ContactRow.FOLDER_ID_INDEX, ContactRow.POINT_ID_INDEX,
            ContactRow.STATUS_INDEX, removedContacts, uncertainContactIds);
        for (ContactRow contactRow : candidates) {
            OutlookUtil.notifyRemovedContact(getSessionFactory(), pointRow, contactRow);
        }
    }

    private void recordAndMarkDeleted(ContactRow contactRow) {
        // Records first and then marks, so every contact marked deleted here is also offered to
        // notifyRemovedContent.
        recordRemovedContact(contactRow);
        OutlookUtil.markContactDeleted(getSessionFactory(), pointRow, contactRow);
    }

    private void recordRemovedContact(ContactRow contactRow) {
        // Stores a minimal copy holding only id, external id and folder id, so the map does not
        // keep the full row.
        ContactRow candidate = new ContactRow();
        candidate.setId(contactRow.getId());
        candidate.setExternalId(contactRow.getExternalId());
        candidate.setFolderId(contactRow.getFolderId());
        removedContacts.put(candidate.getExternalId(), candidate);
    }

    private boolean recordReconciledAndMarkDeleted(ContactRow contactRow) {
        // Filter for the final reconciliation: rows in folders with skipped items are left alone
        // and false is returned; otherwise the row is recorded, marked and true is returned.
        if (unsafeContactFolderIds.contains(contactRow.getFolderId())) {
            return false;
        }
        recordAndMarkDeleted(contactRow);
        return true;
    }

    private List<Future<?>> createContactDownloadFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();

        // Four download workers share downloadItemQueue and one finished flag; each handles the
        // lists of items that BulkProcess passes to process.
        for (int i = 0; i < 4; i++) {

            Future<?> future = SessionUtil.async(new BulkProcess<DownloadData>(getSessionFactory(),
                downloadItemQueue, finished, 100) {

                @Override
                protected void process(List<DownloadData> items) {

                    // One lookup per folder for the whole batch instead of one query per contact;
                    // results are keyed by folderId|externalId.
                    Map<String, ContactRow> existingByKey = bulkLookupExistingContacts(items.stream()
                        .map(data -> Pair.of(data.folderRow, data.contact.getId())).toList());

                    List<DownloadData> needsWrap = new ArrayList<>();

                    for (DownloadData data : items) {
                        ContactRow existingRow = existingByKey
                            .get(bulkKey(data.folderRow.getId(), data.contact.getId()));
                        // A contact whose id, timestamps, change key and folder all match the
                        // stored row skips conversion and persistence. In stream mode, both its
                        // contact and photo blobs are reported to the pipe as unchanged.
                        if (isProvablyUnchanged(existingRow, data.contact, data.folderRow)) {
                            MGContactBackupHandler.this.getSessionFactory().getDetailedContacts()
                                .getProcessedCount().incrementAndGet();
                            if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                                .isStream(MGContactBackupHandler.this.getSessionFactory())) {
                                MGContactBackupHandler.this.getSessionFactory().getPipeProvider()
                                    .fileNotChanged(existingRow, pointRow, BlobPrefix.OFFICE365_CONTACT);
                                MGContactBackupHandler.this.getSessionFactory().getPipeProvider()
                                    .fileNotChanged(existingRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                            }
                            continue;
                        }
                        needsWrap.add(data);
                    }

                    // Every contact in the batch was unchanged, so there is nothing to enrich or
                    // queue.
                    if (needsWrap.isEmpty()) {
                        return;
                    }

                    var enrichmentHolders = new ArrayList<Pair<DownloadData,
                        ProcessHolder<Pair<GateCriteria, SessionFactory>, Contact>>>();

                    long enrichStart = DatetimeUtils.nowMillis();

                    for (DownloadData data : needsWrap) {
                        // Only contacts without extended properties outside contact group folders
                        // get an extra fetch. All holders are obtained before any result is read.
                        if (needsExtendedProperties(data.contact, data.folderRow)) {
                            GateCriteria criteria = createEnrichmentCriteria(data.userRow, data.folderRow,
                                data.contact.getId());
                            enrichmentHolders.add(Pair.of(data,
                                MGContactBackupHandler.this.getSessionFactory().getGateFactory().getContactGate()
                                    .getHolder(criteria)));
                        }
                    }

                    for (var pair : enrichmentHolders) {
                        // A null result leaves the contact as the delta feed delivered it; it is
                        // still passed on and persisted.
                        Contact enriched = pair.getRight().getResult();
                        if (Objects.nonNull(enriched)) {
                            applyEnrichment(pair.getLeft().contact, enriched);
                        }
                    }

                    // The timing covers obtaining and reading all holders of the batch. For
                    // example, 10 enriched contacts in 2000 ms add 10 and 2000 to the enrichment
                    // totals.
                    if (!enrichmentHolders.isEmpty()) {
                        MGContactBackupHandler.this.getSessionFactory().measure(MeasureType.MG_CONTACT_EXT_PROPS)
                            .calcInteractionTime(enrichStart, enrichmentHolders.size());
                        statistics.recordEnrichment(enrichmentHolders.size(), DatetimeUtils.nowMillis() - enrichStart);
                    }

                    // Every contact that was not provably unchanged is passed on, enriched or not;
                    // the queue size is sampled after each offer for the high-water mark.
                    for (DownloadData data : needsWrap) {
                        long offerStart = DatetimeUtils.nowMillis();
                        QueueUtils.offer(new EnrichedData(data), enrichedItemQueue);
                        MGContactBackupHandler.this.getSessionFactory().measure(MeasureType.OFFER)
                            .calcInteractionTime(offerStart);
                        statistics.recordEnrichedQueue(enrichedItemQueue.size());
                    }
                }
            }, "MGContactDownload_" + i);

            futures.add(future);
        }

        return futures;
    }

    private List<Future<?>> createContactPersistFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();

        // A single persist worker; the shared lock also excludes the removal worker.
        for (int i = 0; i < 1; i++) {

            Future<?> future = SessionUtil.async(new BulkProcess<EnrichedData>(getSessionFactory(),
                enrichedItemQueue, finished, 100) {

                @Override
                protected void process(List<EnrichedData> items) {

                    // Existing rows are looked up inside the lock, so they include removals the
                    // removal worker has already saved.
                    persistRemoveLock.lock();
                    try {
                        Map<String, ContactRow> existingByKey = bulkLookupExistingContacts(items.stream()
                            .map(enrichedData -> Pair.of(enrichedData.data().folderRow,
                                enrichedData.data().contact.getId()))
                            .toList());

                        for (EnrichedData enrichedData : items) {
                            persistEnrichedContact(enrichedData, existingByKey);
                        }
                    } finally {
                        persistRemoveLock.unlock();
                    }
                }
            }, "MGContactPersist_" + i);

            futures.add(future);
        }

        return futures;
    }

    private void persistEnrichedContact(EnrichedData enrichedData, Map<String, ContactRow> existingByKey) {

        DownloadData data = enrichedData.data();

        String sequenceKey = bulkKey(data.folderRow.getId(), data.contact.getId());

        // A newer change for this contact was already applied, so this one is dropped. For
        // example, a removal with sequence 12 applied before this update with sequence 9 makes the
        // update stale.
        if (!shouldApply(sequenceKey, data.sequence)) {
            return;
        }

        long convertStart = DatetimeUtils.nowMillis();
        // ContactWrapper.wrap builds the row, its checksum and the blob from the delta contact;
        // conversion time is tracked separately from persistence.
        ContactWrapper wrapper = ContactWrapper.wrap(getSessionFactory(), pointRow,
            data.folderRow.getId(), data.contact);
        getSessionFactory().measure(MeasureType.MG_CONTACT_CONVERT).calcInteractionTime(convertStart);
        statistics.recordConversion(DatetimeUtils.nowMillis() - convertStart);

        ContactRow existContactRow = existingByKey.get(sequenceKey);

        if (Objects.nonNull(existContactRow)) {
            // The same checksum means the content did not change even though the timestamp check
            // failed. The contact is counted as processed and, in stream mode, both blobs are
            // reported unchanged.
            if (Objects.equals(existContactRow.getChecksum(), wrapper.getItem().getChecksum())) {
                getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                    getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(),
                        pointRow, BlobPrefix.OFFICE365_CONTACT);
                    getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(),
                        pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                }
                return;
            }

            // Reached only when the checksums differ; the row is compared over
            // CONTACT_CHECKSUM_INDEXES and the new row is saved with MODIFY status rather than as
            // new.
            OutlookUtil.showDifference(getSessionFactory(),
                getSessionFactory().getDaoFactory().getContactDao(),
                Collections.singletonList(existContactRow),
                Collections.singletonList(wrapper),
                ContactBackupHandler.CONTACT_CHECKSUM_INDEXES, ContactRow.EXTERNAL_ID_INDEX);

            wrapper.getItem().setStatus(Status.MODIFY);
        }

        // The base path users/{user}/contactFolders/{folder}/contacts/{contact} is reused for the
        // photo request below.
        wrapper.setBasePath(String.join("/", "users",
            data.userRow.getExternalId(),
            "contactFolders",
            data.folderRow.getExternalId(),
            "contacts", wrapper.getItem().getExternalId()));

        long persistStart = DatetimeUtils.nowMillis();

        // The blob is saved before the row; the size it returns is what is added to the processed
        // size.
        long size = getSessionFactory().getDaoFactory().getFileDao().save(wrapper.getBlob(),
            pointRow, wrapper.getItem(),
            BlobPrefix.OFFICE365_CONTACT);
        // Drops the blob reference once it is stored, so the wrapper no longer holds it.
        wrapper.setBlob(null);

        getSessionFactory().log("store blob", wrapper.getItem());

        getSessionFactory().getDaoFactory().getContactDao().save(wrapper.getItem());

        getSessionFactory().measure(MeasureType.MG_CONTACT_PERSIST)
            .calcInteractionTime(persistStart);
        statistics.recordPersist(DatetimeUtils.nowMillis() - persistStart);

        // Counted as both processed and saved; the saved count feeds contactsSaved in the metrics
        // line.
        getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
        getSessionFactory().getDetailedContacts().getSavedCount().incrementAndGet();

        getSessionFactory().getProcessedSize().addAndGet(size);

        getSessionFactory().log("try to get photo for", wrapper.getItem());

        // Photo fetch for {basePath}/photo/$value, tagged with the same mailbox key as the listing
        // and registered on contentQueue for the loaders.
        ProcessUtil.register(Office365Util.createCriteriaV1(String.join("/", wrapper.getBasePath(),
                "photo", "$value"))
                .setMailboxKey(keyFor(data.userRow)),
            wrapper.getItem(), contentQueue);

        statistics.recordContentQueue(contentQueue.size());
    }

    private List<Future<?>> createContactRemoveFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();

        // A single removal worker takes batches from removalItemQueue.
        for (int i = 0; i < 1; i++) {

            Future<?> future = SessionUtil.async(new BulkProcess<RemovalData>(getSessionFactory(),
                removalItemQueue, finished, 100) {

                @Override
                protected void process(List<RemovalData> items) {

                    // Same lock as the persist worker, so an update and a removal of one contact
                    // are never applied at the same time.
                    persistRemoveLock.lock();
                    try {
                        Map<String, ContactRow> existingByKey = bulkLookupExistingContacts(items.stream()
                            .map(item -> Pair.of(item.folderRow, item.contact.getId())).toList());

                        for (RemovalData item : items) {
                            String sequenceKey = bulkKey(item.folderRow.getId(), item.contact.getId());
                            // A removal older than an update already applied is ignored. A newer
                            // removal advances the key's sequence even when no stored row exists.
                            if (!shouldApply(sequenceKey, item.sequence)) {
                                continue;
                            }
                            ContactRow contactRow = existingByKey.get(sequenceKey);
                            // Only contacts stored earlier can be removed; for an unknown contact,
                            // the removal only advances its sequence.
                            if (Objects.nonNull(contactRow)) {
                                recordAndMarkDeleted(contactRow);
                                MGContactBackupHandler.this.getSessionFactory().getDaoFactory().getContactDao()
                                    .save(contactRow);
                            }
                        }
                    } finally {
                        persistRemoveLock.unlock();
                    }
                }
            }, "MGContactRemoval_" + i);

            futures.add(future);
        }

        return futures;
    }

    /**
     * Returns false when a newer change for the same key has already been applied.
     */
    private boolean shouldApply(String key, long sequence) {
        AtomicBoolean proceed = new AtomicBoolean(true);
        // compute runs atomically per key in the ConcurrentHashMap, so the compare-and-store
        // cannot interleave with another worker; the flag carries the decision out of the lambda.
        // For example, with previous 5, sequence 3 keeps 5 and returns false, while sequence 5 or
        // 7 is stored and returns true.
        lastAppliedSequenceByKey.compute(key, (k, previous) -> {
            if (Objects.nonNull(previous) && previous > sequence) {
                proceed.set(false);
                return previous;
            }
            return sequence;
        });
        return proceed.get();
    }

    private List<Future<?>> createContentLoaderFutures(AtomicBoolean finished) {

        List<Future<?>> futures = new ArrayList<>();

        // Four loaders, each built with contentQueue as input and contentSaveQueue as output.
        for (int i = 0; i < 4; i++) {

            Future<?> future = SessionUtil
                .async(new ContentLoader<ContactRow, OutlookSessionFactory<?, ?>>(getSessionFactory(),
                    contentQueue, contentSaveQueue, finished) {

                    @Override
                    protected boolean handleNotFound(
                        ProcessHolder<Pair<GateCriteria, ContactRow>, InputStream> holder) {
                        // A contact without a photo gets an empty photo blob, so it still has a
                        // stored photo entry; it is also counted as not found.
                        ContactRow contactRow = holder.getHolder().getRight();
                        getSessionFactory().getDaoFactory().getFileDao().save("".getBytes(),
                            pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                        statistics.incrementPhotoNotFound();
                        return true;
                    }

                    @Override
                    protected void complete(ProcessHolder<Pair<GateCriteria, ContactRow>, InputStream> holder) {
                        // Counted before delegating to the base completion.
                        statistics.incrementPhotoFound();
                        getSessionFactory().getDetailedContactAttachments().getDiscoveredCount()
                            .incrementAndGet();
                        super.complete(holder);
                    }
                }, ContentLoader.class.getSimpleName() + "Photo_" + i);

            futures.add(future);
        }

        return futures;
    }

    private List<Future<?>> createOidFutures(AtomicBoolean finished) {

        List<Future<?>> futures = new ArrayList<>();

        // Four savers drain contentSaveQueue.
        for (int i = 0; i < 4; i++) {

            Future<?> future = SessionUtil
                .async(new OidSaver<InputStream, ContactRow>(getSessionFactory(), contentSaveQueue,
                    finished) {

                    @Override
                    protected void save(ProcessHolder<ContactRow, InputStream> holder) {

                        ContactRow contactRow = holder.getHolder();

                        MGContactBackupHandler.this.getSessionFactory().log("save content", contactRow);

                        statistics.recordContentSaveQueue(contentSaveQueue.size());

                        // The stream is closed after the write whether it succeeds or fails; an
                        // IOException is rethrown wrapped.
                        try (final InputStream is = holder.getResult()) {

                            long start = DatetimeUtils.nowMillis();

                            long size = MGContactBackupHandler.this.getSessionFactory().getDaoFactory().getFileDao()
                                .save(is, pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);

                            MGContactBackupHandler.this.getSessionFactory().log(String.format(
                                "save content [%s]",
                                ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start)),
                                contactRow);

                            // Photo bytes feed the metrics line only; they are not added to the
                            // session's processed size.
                            statistics.addPhotoBytes(size);

                            MGContactBackupHandler.this.getSessionFactory().getDetailedContactAttachments()
                                .getProcessedCount().incrementAndGet();
                            MGContactBackupHandler.this.getSessionFactory().getDetailedContactAttachments()
                                .getSavedCount().incrementAndGet();
                        } catch (IOException e) {
                            throw CommonException.build(e);
                        }
                    }
                }, OidSaver.class.getSimpleName() + "ContactPht_" + i);

            futures.add(future);
        }
        return futures;
    }

    private void waitComplete(AtomicBoolean contentFinished, List<Future<?>> contentFutures,
        AtomicBoolean oidFinished, List<Future<?>> oidFutures) {
        // Loaders stop before savers because savers consume what loaders produce. The finally
        // still stops and awaits the savers if waiting for the loaders throws.
        contentFinished.set(true);
        try {
            getSessionFactory().info("Waiting finished photo content loader...");
            ThreadUtils.waitCompleteFutures(contentFutures);
        } finally {
            oidFinished.set(true);
            getSessionFactory().info("Waiting finished photo content saver...");
            ThreadUtils.waitCompleteFutures(oidFutures);
        }
    }

    private void deletedItemsByDeletedFolders() {
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        // Runs only for stream repositories when the session is not full synthetic.
        if (repositoryProvider.isStream(getSessionFactory())
            && getSessionFactory().isNotFullSynthetic()) {
            // Folders are read 500 at a time. The offset advances before the page is processed,
            // and the loop stops at the first empty page; for example, 1200 folders are read at
            // offsets 0, 500 and 1000, and offset 1500 returns empty.
            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(500);
            List<FolderRow> folderRows;
            do {
                folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow,
                    daoCriteriaBuilder.build());
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());

                for (FolderRow folderRow : folderRows) {
                    // Only contact folders with DELETE status are handled; every contact still
                    // stored for them is written as deleted.
                    if (!Objects.equals(folderRow.getType(), FolderType.CONTACT)
                        || !Objects.equals(folderRow.getStatus(), Status.DELETE)) {
                        continue;
                    }

                    getSessionFactory().info("Delete all contacts for deleted folder \"{}\" ({})",
                        folderRow.getDisplayName(), folderRow.getExternalId());

                    ContactRow contactFilter = new ContactRow();
                    contactFilter.setFolderId(folderRow.getId());

                    // Restricts the prepared previous rows to this folder before
                    // writeRemainingContactsAsDeleted marks them, passing each one to
                    // recordRemovedContact.
                    RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, contactFilter,
                        getSessionFactory().getDaoFactory().getContactDao(),
                        null);

                    OutlookUtil.writeRemainingContactsAsDeleted(getSessionFactory(), pointRow,
                        this::recordRemovedContact);
                }
            } while (!folderRows.isEmpty());
        }
    }

    private void backupItems() {
        ContactRow contactFilter = new ContactRow();
        // Prepares previous backup rows for all contact folders of the point once, before any
        // folder is scanned.
        contactFilter.setColumnValue(ContactRow.FOLDER_ID_INDEX, OutlookUtil.getFolderIds(getSessionFactory(), pointRow,
            FolderType.CONTACT));
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, contactFilter,
            getSessionFactory().getDaoFactory().getContactDao(),
            null);

        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
            .setOffset(0)
            .setLimit(500);
        List<FolderRow> folderRows;
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow,
                daoCriteriaBuilder.build());
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                + daoCriteriaBuilder.getLimit().longValue());

            for (FolderRow folderRow : folderRows) {
                // Deleted folders were handled in deletedItemsByDeletedFolders; folders that are
                // not contact folders are skipped.
                if (Objects.equals(folderRow.getStatus(), Status.DELETE)
                    || !Objects.equals(folderRow.getType(), FolderType.CONTACT)) {
                    continue;
                }

                // A FULL point always rescans every folder; other points try the stored delta link
                // first.
                boolean fullScan = Objects.equals(pointRow.getType(), BackupType.FULL);

                processFolder(folderRow, fullScan);
            }
        } while (!folderRows.isEmpty());
    }

    private void processFolder(FolderRow folderRow, boolean forceFullScan) {
        // First attempt for a folder, so there are no ids from earlier attempts.
        processFolder(folderRow, forceFullScan, Collections.emptyList());
    }

    private void processFolder(FolderRow folderRow, boolean forceFullScan, List<String> earlierAttemptIds) {
        getSessionFactory().info("Process folder \"{}\" => \"{}\":\"{}\"", folderRow.getDisplayName(),
            folderRow.getId(), folderRow.getExternalId());

        // The user comes from the session cache, not from the folder row.
        UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);

        // Left is true when a fresh delta enumeration is used (a full scan), and false when an
        // incremental point resumes from its stored link.
        Pair<Boolean, GateCriteria> deltaCriteriaData = getDeltaLink(userRow, folderRow, forceFullScan);
        GateCriteria deltaCriteria = deltaCriteriaData.getRight();
        boolean fullScan = deltaCriteriaData.getLeft();

        boolean syntheticFullLogicEnabled = needToRunSyntheticFullLogic(fullScan);
        // Synthetic full logic and the proprietary check are mutually exclusive: the check runs
        // only when synthetic logic is off and an incremental point had to scan the folder fully.
        boolean proprietaryCheckDeltaEnabled = needToRunProprietaryCheckDeltaChangesLogic(
            syntheticFullLogicEnabled, fullScan, folderRow);

        // Called for each item the gate skips; it also marks this folder unsafe.
        Consumer<SkipItem> callbackCorruptedContact =
            getConsumerForCorruptedContact(folderRow, Office365Util.getPathValue(deltaCriteria));

        // Filled only when one of the two post-scan checks needs the external ids that were seen.
        List<String> processedExternalIds = new ArrayList<>();

        IteratorGate<Contact> iteratorGate = getSessionFactory().getGateFactory().getContactGate()
            .bind(deltaCriteria);

        long listStart = DatetimeUtils.nowMillis();
        int itemsEnumerated = 0;

        GraphMailboxThrottle.Key mailboxKey = keyFor(userRow);

        boolean deltaTokenGone = false;

        while (iteratorGate.hasNext()) {
            // Each page fetch holds a slot of the per-mailbox throttle, released in finally even
            // when the fetch throws.
            GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
            List<Contact> contacts;
            try {
                contacts = iteratorGate.next(callbackCorruptedContact);
            } catch (CommonException ex) {
                // An expired delta token on a resumed scan leaves the loop, and once the throttle
                // slot is released the folder restarts as a full scan, passing along the ids seen
                // so far; this attempt then returns without saving a delta link. A full scan that
                // hits the same error falls through.
                if (Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE) && !fullScan) {
                    getSessionFactory().error(String.format("Start a full scan for \"%s\" folder. "
                        + "Delta token is gone...", folderRow.getDisplayName()), ex);
                    deltaTokenGone = true;
                    break;
                }
                // A folder that no longer exists is skipped; on a synthetic full point, its
                // previous contacts not seen so far are still reported unchanged.
                if (Office365Util.isDeltaFolderNotFound(ex)) {
                    getSessionFactory().warn("Skip contact folder \"{}\" ({}): {}",
                        folderRow.getDisplayName(), folderRow.getExternalId(), ex.getMessage());
                    if (isSyntheticFullPoint()) {
                        processSyntheticFull(folderRow, union(earlierAttemptIds, processedExternalIds));
                    }
                    return;
                }
                throw ex;
            } finally {
                GraphMailboxThrottle.release(mailboxKey);
            }

            // Statistics and the detailed counter both count every item of the page, including
            // items filtered out below.
            statistics.recordDeltaPage(contacts.size());
            getSessionFactory().getDetailedContacts().getDiscoveredCount().addAndGet(contacts.size());

            for (Contact contact : contacts) {

                getSessionFactory().isAborted();

                itemsEnumerated++;

                // Items rejected by allowBackupContact count as discovered but are neither
                // recorded nor queued.
                if (!OutlookUtil.allowBackupContact(contact)) {
                    continue;
                }

                Map<String, Object> removed = contact.getRemoved();

                // A missing removed map is treated like an empty one, meaning a live contact.
                if (Objects.isNull(removed)) {
                    removed = Collections.emptyMap();
                }

                if (proprietaryCheckDeltaEnabled || syntheticFullLogicEnabled) {
                    processedExternalIds.add(contact.getId());
                }

                // Every queued item, removal or update, takes the next sequence so the workers can
                // tell which change for a contact is newer.
                long sequence = downloadSequence.incrementAndGet();

                if (Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
                    // A fresh full enumeration that reports a removal ends the run with an
                    // unimplemented error.
                    if (fullScan) {
                        throw CommonException.unimplemented();
                    }
                    QueueUtils.offer(new RemovalData(folderRow, contact, sequence), removalItemQueue);
                    statistics.recordRemovalQueue(removalItemQueue.size());
                } else {
                    QueueUtils.offer(new DownloadData(userRow, folderRow, contact, sequence), downloadItemQueue);
                    statistics.recordDownloadQueue(downloadItemQueue.size());
                }
            }
        }

        if (deltaTokenGone) {
            processFolder(folderRow, true, union(earlierAttemptIds, processedExternalIds));
            return;
        }

        getSessionFactory().measure(MeasureType.MG_CONTACT_LIST_DELTA)
            .calcInteractionTime(listStart, itemsEnumerated);

        // Saved only after the whole feed was read; the early returns above save no link.
        persistDeltaLink(folderRow, iteratorGate.getDeltaLink());

        if (proprietaryCheckDeltaEnabled) {
            // Rows in the temporary last-savepoint set that were seen in this scan and belong to
            // this folder are deleted from that set. The folder is then registered so the
            // reconciliation at the end of backupData handles the rows still left for it.
            List<ContactRow> existedContacts = getSessionFactory().getDaoFactory().getContactDao()
                .getTempLastSavepoint(processedExternalIds);
            List<String> internalIdsExistedItems = existedContacts.stream()
                .filter(n -> Objects.equals(n.getFolderId(), folderRow.getId()))
                .map(ContactRow::getId)
                .toList();
            getSessionFactory().getDaoFactory().getContactDao()
                .deleteTempLastSavepoint(internalIdsExistedItems);

            folderIdsWithProprietaryCheckDelta.add(folderRow.getId());

        } else if (syntheticFullLogicEnabled) {
            // Incremental scans on synthetic points report every previous contact not seen as
            // unchanged.
            processSyntheticFull(folderRow, processedExternalIds);
        }
    }

    private static List<String> union(List<String> first, List<String> second) {
        // Builds a new list with all of first followed by second; duplicates are kept.
        var union = new ArrayList<String>(first);
        union.addAll(second);
        return union;
    }

    private boolean isSyntheticFullPoint() {
        // True for points that are not FULL, in stream repositories of synthetic type; used where
        // no full-scan flag is at hand.
        return needToRunSyntheticFullLogic(Objects.equals(pointRow.getType(), BackupType.FULL));
    }

    private boolean needToRunSyntheticFullLogic(boolean forceFullScan) {

        // A full scan rewrites every contact, so there is nothing to carry over as unchanged.
        if (forceFullScan) {
            return false;
        }

        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        if (!repositoryProvider.isStream(getSessionFactory())) {
            return false;
        }

        if (BackupUtil.notSyntheticType(getSessionFactory())) {
            return false;
        }

        return true;
    }

    private boolean needToRunProprietaryCheckDeltaChangesLogic(boolean syntheticFullLogicEnabled, boolean fullScan,
        FolderRow folderRow) {

        if (syntheticFullLogicEnabled) {
            return false;
        }

        // fullScan is true here either because the point is FULL or because an incremental point
        // had no stored link or lost its token; only the incremental case enables the check.
        if ((Objects.equals(pointRow.getType(), BackupType.INCREMENTAL) && fullScan)) {
            return true;
        }

        return false;
    }

    /**
     * Marks contacts from previous points that were not seen in this scan as unchanged.
     */
    private void processSyntheticFull(FolderRow folderRow, List<String> processedExternalIds) {
        // A set gives a constant-time membership check per row.
        Set<String> processedEIDsSet = new HashSet<>(processedExternalIds);

        ContactRow contactFilter = new ContactRow();
        // Filters on this folder's id, the same status condition the bulk lookup uses, and all
        // parent points of this point.
        contactFilter.setColumnValue(ContactRow.FOLDER_ID_INDEX, folderRow.getId());
        contactFilter.setColumnValue(ContactRow.STATUS_INDEX, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(ContactRow.POINT_ID_INDEX,
            getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        // Reads only three output columns, 1000 rows per page. The offset advances before the page
        // is processed and the loop stops at the first empty page.
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
            .setOutColumns(RowUtils.buildColumns(ContactRow.class, new int[]{ContactRow.ID_INDEX, ContactRow.POINT_ID_INDEX, ContactRow.EXTERNAL_ID_INDEX}))
            .setOffset(0)
            .setLimit(1000);

        List<ContactRow> contactRows;
        do {
            contactRows = getSessionFactory().getDaoFactory().getContactDao().getRecursive(contactFilter,
                daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());

            for (ContactRow contactRow : contactRows) {

                // Rows already written by this point and contacts seen in the scan are skipped;
                // every other row counts as processed for both the contact and its photo.
                if (Objects.equals(contactRow.getPointId(), pointRow.getId())
                    || processedEIDsSet.contains(contactRow.getExternalId())) {
                    continue;
                }

                getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow,
                    BlobPrefix.OFFICE365_CONTACT);
                getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();

                getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow,
                    BlobPrefix.OFFICE365_CONTACT_PHOTO);
                getSessionFactory().getDetailedContactAttachments().getProcessedCount().incrementAndGet();
            }
        } while (!contactRows.isEmpty());
    }

    private GraphMailboxThrottle.Key keyFor(UserRow userRow) {
        // The throttle key is built from the user's external id; the same key covers listing,
        // enrichment and photo requests.
        return GraphMailboxThrottle.keyFor(getSessionFactory(), userRow.getExternalId());
    }

    private Pair<Boolean, GateCriteria> getDeltaLink(UserRow userRow, FolderRow folderRow, boolean forceFullScan) {
        // Resumes from the stored link only for incremental points not forced to a full scan, and
        // only when a link was stored for this folder. For example, a FULL point or an empty
        // stored link yields a new contacts/delta request paired with true.
        if (!forceFullScan) {
            if (BackupType.INCREMENTAL.equals(pointRow.getType())) {
                String deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow,
                    folderRow.getId());
                if (StringUtils.notEmpty(deltaLink)) {
                    return Pair.of(false, GateCriteria.create(deltaLink).setMailboxKey(keyFor(userRow)));
                }
            }
        }

        GateCriteria criteria = Office365Util.createCriteriaBeta(
            String.join("/", "users", userRow.getExternalId(), "contactFolders",
                folderRow.getExternalId(), "contacts", "delta"))
            .setMailboxKey(keyFor(userRow));
        return Pair.of(true, criteria);
    }

    private void persistDeltaLink(FolderRow folderRow, String deltaLink) {
        // The value is stored as a point attribute of the folder id, then "|", then the link; an
        // empty link stores nothing.
        if (StringUtils.isEmpty(deltaLink)) {
            return;
        }

        getSessionFactory().getDaoFactory().getPointAttributeDao().save(RepositoryUtil.createStringPointAttribute(
            getSessionFactory(), pointRow, AttributeCode.DELTA_LINK, String.join("|",
                folderRow.getId(), deltaLink)));
    }


    private Map<String, ContactRow> bulkLookupExistingContacts(List<Pair<FolderRow, String>> folderAndExternalIds) {

        // Groups ids by folder so a batch spanning two folders costs two queries; for example,
        // (F1,A), (F1,B), (F2,C) query F1 for [A,B] and F2 for [C].
        Map<String, List<String>> externalIdsByFolder = new HashMap<>();
        for (Pair<FolderRow, String> item : folderAndExternalIds) {
            externalIdsByFolder.computeIfAbsent(item.getLeft().getId(), k -> new ArrayList<>())
                .add(item.getRight());
        }

        Map<String, ContactRow> result = new HashMap<>();

        for (Map.Entry<String, List<String>> entry : externalIdsByFolder.entrySet()) {
            ContactRow contactFilter = new ContactRow();
            contactFilter.setColumnValue(ContactRow.FOLDER_ID_INDEX, entry.getKey());
            contactFilter.setColumnValue(ContactRow.EXTERNAL_ID_INDEX, entry.getValue());
            contactFilter.setColumnValue(ContactRow.STATUS_INDEX, Condition.create(Status.DELETE));

            // Each query reads one page of at most 100 rows. Results are keyed by the stored row's
            // folder and external id, so a contact with no matching row is simply absent from the
            // map.
            List<ContactRow> rows = getSessionFactory().getDaoFactory().getContactDao()
                .getRecursive(contactFilter, DaoCriteria.newBuilder()
                    .setOffset(0)
                    .setLimit(100));

            for (ContactRow row : rows) {
                result.put(bulkKey(row.getFolderId(), row.getExternalId()), row);
            }
        }

        return result;
    }

    private static String bulkKey(String folderId, String externalId) {
        // Key shared by the lookup map and the sequence map; for example, folder F1 and contact A
        // give "F1|A".
        return String.join("|", folderId, externalId);
    }

    /**
     * True when the stored row matches the contact's id, timestamps, change key and folder.
     */
    private boolean isProvablyUnchanged(ContactRow existingRow, Contact contact, FolderRow folderRow) {

        // No stored row means the contact is new.
        if (Objects.isNull(existingRow)) {
            return false;
        }

        String externalId = contact.getId();
        // An empty id cannot be matched, so the contact goes through full processing.
        if (StringUtils.isEmpty(externalId)) {
            return false;
        }

        // The contact's timestamps are converted with getDateTimeZone before being compared with
        // the stored Timestamps; the change key goes through valueOrEmpty.
        Timestamp created = DatetimeUtils.getDateTimeZone(contact.getCreatedDateTime());
        Timestamp modified = DatetimeUtils.getDateTimeZone(contact.getLastModifiedDateTime());
        String changeKey = CommonUtils.valueOrEmpty(contact.getChangeKey());

        return externalId.equals(existingRow.getExternalId())
            && created.equals(existingRow.getCreated())
            && modified.equals(existingRow.getModified())
            && changeKey.equals(existingRow.getChangeKey())
            && folderRow.getId().equals(existingRow.getFolderId());
    }

    private static boolean needsExtendedProperties(Contact contact, FolderRow folderRow) {
        // Spring's CollectionUtils.isEmpty treats null as empty, so contacts delivered without
        // extended properties need a fetch, except in contact group folders.
        return CollectionUtils.isEmpty(contact.getSingleValueExtendedProperties())
            && !Objects.equals(folderRow.getType(), FolderType.CONTACT_GROUP);
    }

    private GateCriteria createEnrichmentCriteria(UserRow userRow, FolderRow folderRow, String contactId) {
        // Reads a single contact, expanding the additional contact info and selecting only id and
        // personalNotes, tagged with the user's mailbox key.
        return Office365Util.createCriteriaV1(
                String.join("/", "users", userRow.getExternalId(), "contactFolders",
                    folderRow.getExternalId(), "contacts", contactId))
            .setParam("$expand", OutlookUtil.expandAdditionalContactInfo())
            .setParam("$select", "id,personalNotes")
            .setMailboxKey(keyFor(userRow));
    }

    private static void applyEnrichment(Contact contact, Contact enriched) {
        // Extended properties are replaced outright, even with null; personal notes only when the
        // fetch returned some.
        contact.setSingleValueExtendedProperties(enriched.getSingleValueExtendedProperties());
        if (Objects.nonNull(enriched.getPersonalNotes())) {
            contact.setPersonalNotes(enriched.getPersonalNotes());
        }
    }

    private Consumer<SkipItem> getConsumerForCorruptedContact(
        FolderRow folderRow, String basePath) {
        return skipItem -> {

            // The folder is marked first, so any skipped item keeps reconciliation from deleting
            // this folder's rows.
            unsafeContactFolderIds.add(folderRow.getId());

            String url = skipItem.getUrl();
            NotificationService.ID errorId = NotificationService.ID.error272;
            String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
            String skipReason = String.format("Skip without retrieving contact details: \"%s\"",
                StringUtils.getDetails(path, url));

            // A 404 switches to error327 and a message without the URL; other failures keep
            // error272.
            if (Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
                errorId = NotificationService.ID.error327;
                skipReason = String.format("Skip contact in folder: \"%s\" because 404 NOT_FOUND", path);
            }
            getSessionFactory().warn(skipReason);

            String topValue = Office365Util.getUrlParamValue(url, "$top");
            String skipValue = Office365Util.getUrlParamValue(url, "$skip");

            // Without both paging parameters the skipped contacts cannot be identified, so a
            // single folder-level warning is raised.
            if (Objects.isNull(topValue) || Objects.isNull(skipValue)) {
                getSessionFactory().addWarning(errorId,
                    new ExtendedInfo().setLocation(path)
                        .setInternalId(url)
                        .setDateTime(DateTime.now())
                        .setSourceObject("")
                        .setSystemErrorCode(errorId.name())
                        .setErrorDescription(skipReason));
                return;
            }

            // Re-read the failed page with minimal fields to identify the skipped contacts
            GateCriteria detectCriteria = Office365Util.createCriteriaV1(basePath, Integer.parseInt(topValue))
                .setParam("$skip", Integer.valueOf(skipValue))
                .setParam("$select", "id,displayName");

            IteratorGate<Contact> bind = getSessionFactory().getGateFactory().getContactGate()
                .bind(detectCriteria);

            // Only the first page of the re-read is inspected.
            if (bind.hasNext()) {
                List<Contact> contacts = bind.next();
                for (Contact contact : contacts) {
                    // Each identified contact is added to the uncertain ids passed to
                    // drainRemovableCandidates, and gets its own warning.
                    uncertainContactIds.add(contact.getId());
                    getSessionFactory().addWarning(errorId,
                        new ExtendedInfo().setLocation(String.join("/", path, contact.getDisplayName()))
                            .setInternalId(detectCriteria.getUri())
                            .setDateTime(DateTime.now())
                            .setSourceObject(contact.getDisplayName())
                            .setSystemErrorCode(errorId.name()));
                    String contactInfo = StringUtils.getDetails(contact.getDisplayName(), contact.getId());
                    getSessionFactory().warn("Skip contact: \"{}\"", String.join("/", path, contactInfo));
                }
            } else {
                // The re-read returned nothing, so a single folder-level warning is raised.
                getSessionFactory().addWarning(errorId,
                    new ExtendedInfo().setLocation(path)
                        .setInternalId(url)
                        .setDateTime(DateTime.now())
                        .setSourceObject("")
                        .setSystemErrorCode(errorId.name()));
                getSessionFactory()
                    .warn("Skip without retrieving contact: \"{}\"", StringUtils.getDetails(path, url));
            }
        };
    }

    /**
     * One delta entry to persist, with the user and folder it was listed under and the sequence it
     * was given.
     */
    private record DownloadData(UserRow userRow, FolderRow folderRow,
                                Contact contact, long sequence) {
    }

    /**
     * A removal entry; no user is needed because only stored rows are touched.
     */
    private record RemovalData(FolderRow folderRow, Contact contact, long sequence) {
    }

    /**
     * Wraps a DownloadData that has passed the unchanged check and enrichment.
     */
    private record EnrichedData(DownloadData data) {
    }

    /**
     * Atomic counters updated by the enumerating thread and the workers. Totals only grow;
     * high-water marks keep the largest queue size sampled.
     */
    private static final class ContactBackupStatistics {
        private final AtomicLong deltaPageCount = new AtomicLong(0);
        private final AtomicLong discoveredContactCount = new AtomicLong(0);
        private final AtomicInteger downloadQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger removalQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger enrichedQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger contentQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger contentSaveQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicLong photoFoundCount = new AtomicLong(0);
        private final AtomicLong photoNotFoundCount = new AtomicLong(0);
        private final AtomicLong photoBytes = new AtomicLong(0);
        private final AtomicLong enrichmentCount = new AtomicLong(0);
        private final AtomicLong enrichmentMillis = new AtomicLong(0);
        private final AtomicLong conversionCount = new AtomicLong(0);
        private final AtomicLong conversionMillis = new AtomicLong(0);
        private final AtomicLong persistCount = new AtomicLong(0);
        private final AtomicLong persistMillis = new AtomicLong(0);

        void recordDeltaPage(int itemsInPage) {
            deltaPageCount.incrementAndGet();
            discoveredContactCount.addAndGet(itemsInPage);
        }

        void recordDownloadQueue(int size) {
            // updateAndGet with max keeps the peak even when several threads record at once; for
            // example, samples 40, 900 and 300 leave 900.
            downloadQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordRemovalQueue(int size) {
            removalQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordEnrichedQueue(int size) {
            enrichedQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordContentQueue(int size) {
            contentQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordContentSaveQueue(int size) {
            contentSaveQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void incrementPhotoFound() {
            photoFoundCount.incrementAndGet();
        }

        void incrementPhotoNotFound() {
            photoNotFoundCount.incrementAndGet();
        }

        void addPhotoBytes(long bytes) {
            photoBytes.addAndGet(bytes);
        }

        void recordEnrichment(int itemCount, long latencyMillis) {
            // Adds the batch size and the batch's elapsed time, so enrichmentMs sums wall time per
            // batch, not per contact.
            enrichmentCount.addAndGet(itemCount);
            enrichmentMillis.addAndGet(latencyMillis);
        }

        void recordConversion(long latencyMillis) {
            conversionCount.incrementAndGet();
            conversionMillis.addAndGet(latencyMillis);
        }

        void recordPersist(long latencyMillis) {
            persistCount.incrementAndGet();
            persistMillis.addAndGet(latencyMillis);
        }

        String generateStatisticInfo(Object pointId, long elapsedMillis, long savedContacts,
                                     long processedSize, long heapUsedDelta, long gcTimeDeltaMillis) {
            // Rates divide by elapsed seconds. For example, 2000 contacts saved in 4000 ms give
            // contactsPerSec=500.00, and 10485760 bytes processed in that time give
            // repositoryMiBPerSec=2.50.
            double elapsedSeconds = elapsedMillis / 1000.0;
            return String.format("MG-CONTACT-BACKUP-METRICS: pointId=\"%s\" elapsedMs=%d contactsSaved=%d "
                    + "contactsPerSec=%.2f repository=%s repositoryMiBPerSec=%.2f deltaPages=%d "
                    + "discoveredContacts=%d enrichmentCount=%d enrichmentMs=%d conversionCount=%d "
                    + "conversionMs=%d persistCount=%d persistMs=%d "
                    + "photoFoundCount=%d photoNotFoundCount=%d photoBytes=%s "
                    + "downloadQueueHighWaterMark=%d removalQueueHighWaterMark=%d enrichedQueueHighWaterMark=%d "
                    + "contentQueueHighWaterMark=%d contentSaveQueueHighWaterMark=%d "
                    + "heapUsedDelta=%s gcTimeDeltaMs=%d",
                pointId, elapsedMillis, savedContacts,
                savedContacts / elapsedSeconds, ConverterUtils.formatSize(processedSize),
                processedSize / 1_048_576.0 / elapsedSeconds,
                deltaPageCount.get(), discoveredContactCount.get(),
                enrichmentCount.get(), enrichmentMillis.get(),
                conversionCount.get(), conversionMillis.get(),
                persistCount.get(), persistMillis.get(),
                photoFoundCount.get(), photoNotFoundCount.get(), ConverterUtils.formatSize(photoBytes.get()),
                downloadQueueHighWaterMark.get(), removalQueueHighWaterMark.get(),
                enrichedQueueHighWaterMark.get(), contentQueueHighWaterMark.get(),
                contentSaveQueueHighWaterMark.get(), ConverterUtils.formatSize(heapUsedDelta),
                gcTimeDeltaMillis);
        }
    }
}
