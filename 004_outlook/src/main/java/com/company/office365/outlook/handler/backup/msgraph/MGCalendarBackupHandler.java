/*
 * Backs up the calendar events of one mailbox into a point, folder by folder, from either a saved
 * delta link or a tokenless full scan of the calendar view. The listing thread gives each listed
 * change a global sequence and queues it as a download or a removal. Four download workers fetch
 * full events and pass them to one persist worker, while one removal worker marks deletions. The
 * persist and removal workers share a lock and a per-key record of the latest applied sequence, so
 * an older change never overwrites a newer one. Once the workers stop, a successful run resolves
 * failed fetches, carries earlier versions into synthetic points, marks unlisted calendars deleted
 * and reports removed content, in that order.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.FetchOutcome;
import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.BackupUtil;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.CalendarDao;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.handler.backup.CalendarBackupHandler;
import com.company.office365.outlook.handler.backup.worker.AttachmentBackup;
import com.company.office365.outlook.util.CalendarWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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

/**
 * One instance serves one point. The queues, maps and sets below collect state across every folder
 * of the run and are emptied only by settleAndCarryForward, persistOutrunDownloads or the notify
 * methods.
 */
public class MGCalendarBackupHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {
    /**
     * End of the tokenless full scan window. It is sent as the endDatetime of the calendar view
     * delta request and, once parsed, bounds both the clock check in getDeltaLink and
     * isOutsideFullScanWindow.
     */
    private static final String END_DATETIME = "2069-12-31T23:59:59.999";
    /**
     * The constant's T separator is swapped for a space so the text matches the yyyy-MM-dd
     * HH:mm:ss.SSS pattern before it is parsed into epoch millis.
     */
    private static final long FULL_SCAN_WINDOW_END_MILLIS = DatetimeUtils.parse(END_DATETIME.replace("T", " "), "yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Page sizes tried in turn when a delta page times out; null keeps the default page size.
     */
    private static final Integer[] DELTA_PAGE_SIZES = { null, 50, 10, 1 };

    /**
     * One minute, set on every delta request by withGatewayTimeoutRecovery. The cast narrows the
     * constant to the int that setReadTimeout takes.
     */
    private static final int DELTA_READ_TIMEOUT_MILLIS = (int) Constants.MILLIS_IN_MINUTE;

    /**
     * Bounded to 1000 entries. The listing thread offers DownloadData here and the four download
     * workers drain it.
     */
    private final BlockingQueue<DownloadData> downloadItemQueue = new LinkedBlockingQueue<>(1000);
    /**
     * Deletions reported by the delta listing, drained by the single removal worker.
     */
    private final BlockingQueue<RemovalData> removalItemQueue = new LinkedBlockingQueue<>(1000);
    /**
     * Fully fetched events passed from the download workers to the single persist worker.
     */
    private final BlockingQueue<FetchedCalendarData> fetchedItemQueue = new LinkedBlockingQueue<>(1000);
    /**
     * Global order of listed changes. Every listed item, download or removal, takes the next
     * number, so a later delta entry for a key always has a higher sequence even when workers
     * finish out of order.
     */
    private final AtomicLong downloadSequence = new AtomicLong();
    /**
     * Per folder|externalId key, the sequence and kind of the latest change applied. Updated only
     * through shouldApply, which the persist and removal workers call under persistRemoveLock.
     */
    private final Map<String, AppliedOccurrence> lastAppliedByKey = new ConcurrentHashMap<>();
    /**
     * Per key, the highest-sequence download whose fetch returned nothing. Read by
     * persistOutrunDownloads and settleAndCarryForward after all workers have stopped.
     */
    private final Map<String, FailedOccurrence> highestFailureByKey = new ConcurrentHashMap<>();
    /**
     * Folders whose earlier calendars must be carried into a synthetic point once the workers are
     * done. Only settleAndCarryForward reads it.
     */
    private final List<SyntheticFolder> syntheticFolders = new ArrayList<>();
    /**
     * External ids of events placed in this point through any folder. A hit means the event's blob
     * is already held, so a second folder only needs its own attachments.
     */
    private final Set<String> calendarsInPoint = ConcurrentHashMap.newKeySet();
    /**
     * folder|externalId keys placed in this point. carryForward skips these, because this point
     * already holds a version of them.
     */
    private final Set<String> calendarKeysInPoint = ConcurrentHashMap.newKeySet();
    /**
     * Fixed at the start of the run. While false, recordInPoint leaves the two sets above empty.
     */
    private boolean calendarsInPointTracked;
    /**
     * Per event external id, the attachment external ids already marked not changed by
     * markNotChanged. A later folder or call for the same event skips them instead of marking them
     * twice.
     */
    private final Map<String, Set<String>> settledAttachmentIds = new HashMap<>();
    /**
     * Makes awaitRowSaver wait for the row saver at most once per run.
     */
    private boolean rowSaverAwaited;
    /**
     * Fetched versions whose sequence lost to an applied removal. One per key is kept, the one
     * with the highest sequence, until persistOutrunDownloads decides on them. Touched only under
     * persistRemoveLock.
     */
    private final Map<String, FetchedCalendarData> outrunDownloads = new HashMap<>();
    /**
     * Keys whose version keepLatestVersion restored. carryForward and reconcileRemainingCalendar
     * leave these keys alone.
     */
    private final Set<String> restoredKeys = new HashSet<>();
    /**
     * Serialises the persist worker, the removal worker and persistOutrunDownloads. A batch's
     * shouldApply checks and its writes therefore happen with no other change of the same key in
     * between.
     */
    private final ReentrantLock persistRemoveLock = new ReentrantLock();
    /**
     * Counters printed by logJobMetricsSummary. They are atomic because all four download workers
     * update them.
     */
    private final CalendarBackupStatistics statistics = new CalendarBackupStatistics();
    /**
     * Created in backupData before any worker starts, since persistAccepted hands attachment
     * listings to it.
     */
    private AttachmentBackup<CalendarAttachmentRow> attachmentBackup;
    private final PointRow pointRow;
    /**
     * Folders fully listed on an incremental point. Only their unlisted calendars may be marked
     * deleted by reconcileRemainingCalendar.
     */
    private final Set<String> folderIdsWithProprietaryCheckDelta = new HashSet<>();
    /**
     * Stored calendar id mapped to the id of the row that supersedes it.
     * notifyDroppedCalendarAttachments receives it, and the map is cleared afterwards.
     */
    private final Map<String, String> supersededCalendarIds = new LinkedHashMap<>();
    /**
     * Removal candidates keyed by event external id. A later candidate with the same external id
     * replaces the earlier one, even from another folder.
     */
    private final Map<String, CalendarRow> removedCalendars = new LinkedHashMap<>();
    /**
     * Per event external id, every stored row id recorded as removed. notifyRemovedContent
     * announces the attachments of these owners as removed.
     */
    private final Map<String, Set<String>> removedCalendarOwnerIds = new LinkedHashMap<>();
    /**
     * Events whose state could not be confirmed: calendars on skipped pages and fetch failures
     * that no later change settled. They are passed to drainRemovableCandidates.
     */
    private final Set<String> uncertainCalendarIds = ConcurrentHashMap.newKeySet();
    /**
     * Folders in which the listing skipped unreadable calendars. Reconciliation marks nothing
     * deleted in them, and withholdRemovals is told whether any exist.
     */
    private final Set<String> unsafeCalendarFolderIds = new HashSet<>();

    public MGCalendarBackupHandler(PointRow pointRow) {
        this.pointRow = pointRow;
    }

    /**
     * Both detailed counters are started before any work. The attachment counter is finished here
     * in finally; the calendar counter is finished inside backupData after its workers stop.
     */
    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedCalendars().started();
        getSessionFactory().getDetailedCalendarAttachments().started();
        try {
            // The cast selects the Runnable overload of TransactionalProvider.wrap for the method
            // reference.
            TransactionalProvider.wrap((Runnable) this::backupData, getSessionFactory());
        } finally {
            getSessionFactory().getDetailedCalendarAttachments().finished();
        }
    }

    /**
     * Starts all workers, lists every folder, then stops the workers stage by stage. Only a run
     * with no exception settles failures, carries earlier versions forward, marks unlisted
     * calendars deleted and sends notifications.
     */
    private void backupData() {
        long jobStart = DatetimeUtils.nowMillis();
        long heapUsedBefore = SystemUtils.heapUsedBytes();
        long gcTimeBefore = SystemUtils.totalGcTimeMillis();

        // Decided once, before any worker can call recordInPoint, so every worker sees the same
        // setting.
        calendarsInPointTracked = isSyntheticFullPoint();
        attachmentBackup = createAttachmentBackup();
        AtomicBoolean downloadFinished = new AtomicBoolean(false);
        AtomicBoolean persistFinished = new AtomicBoolean(false);
        AtomicBoolean removalFinished = new AtomicBoolean(false);
        // The workers start before listing so their queues drain while folders are enumerated.
        // Each pool gets its own finished flag, so the pools can be stopped one after another.
        List<Future<?>> downloadProcesses = createDownloadProcesses(downloadFinished);
        List<Future<?>> persistProcesses = createCalendarPersistFutures(persistFinished);
        List<Future<?>> removalProcesses = createRemovalProcesses(removalFinished);
        boolean isSuccess = false;
        try {
            // Deleted folders are handled first, while the workers still have nothing queued.
            deletedItemsByDeletedFolders();

            backupItems();
            isSuccess = true;
        } catch (Throwable th) {
            // On failure the queues are emptied, so the workers find little left to process before
            // the waits in finally.
            downloadItemQueue.clear();
            fetchedItemQueue.clear();
            removalItemQueue.clear();
            attachmentBackup.clearQueues();
            throw CommonException.build(th);
        } finally {
            try {
                // The stop order follows the data. Downloads feed the fetched queue, so persist
                // stops only after every download worker has ended, and removals stop last.
                downloadFinished.set(true);
                ThreadUtils.waitCompleteFutures(downloadProcesses);
                persistFinished.set(true);
                ThreadUtils.waitCompleteFutures(persistProcesses);
                removalFinished.set(true);
                ThreadUtils.waitCompleteFutures(removalProcesses);
                // Outrun fetches are resolved only on a successful run, after persist and removal
                // have finished writing.
                if (isSuccess) {
                    persistOutrunDownloads();
                }
                getSessionFactory().getDetailedCalendars().finished();
                // Waits for the attachment backups that persistAccepted queued.
                attachmentBackup.waitComplete();
            } catch (Throwable th) {
                // A failure while stopping the workers makes the run a failure, so the finally
                // block below skips the post-processing.
                isSuccess = false;
                throw CommonException.build(th);
            } finally {
                if (isSuccess) {
                    // Order matters here. settleAndCarryForward fills restoredKeys, which
                    // markUnlistedCalendarsDeleted reads, and notifyRemovedContent drains the
                    // removal candidates that both of them add or drop.
                    settleAndCarryForward();
                    markUnlistedCalendarsDeleted();
                    notifyRemovedContent();
                }
            }
        }
        // Reached only when no exception escaped the blocks above, so failed runs log no metrics.
        logJobMetricsSummary(jobStart, heapUsedBefore, gcTimeBefore);
    }

    private void logJobMetricsSummary(long jobStart, long heapUsedBefore, long gcTimeBefore) {
        // Clamped to at least 1 ms because generateStatisticInfo divides by the elapsed seconds.
        long elapsedMillis = Math.max(1L, DatetimeUtils.nowMillis() - jobStart);
        long savedCalendars = getSessionFactory().getDetailedCalendars().getSavedCount().get();
        long processedSize = getSessionFactory().getProcessedSize().get();
        getSessionFactory().info(
                statistics.generateStatisticInfo(
                        pointRow.getId(),
                        elapsedMillis,
                        savedCalendars,
                        processedSize,
                        SystemUtils.heapUsedBytes() - heapUsedBefore,
                        SystemUtils.totalGcTimeMillis() - gcTimeBefore
                ));
        // A second line reports the attachment backup's own counters. attachmentBackup is set,
        // since backupData creates it before any work.
        getSessionFactory().info(
                "MG-CALENDAR-ATTACHMENT-FALLBACK-METRICS: pointId=\"{}\" started={} lazyStart={} activeMs={} baseQueueHighWaterMark={} isQueueHighWaterMark={} oidQueueHighWaterMark={}",
                pointRow.getId(),
                attachmentBackup.isStarted(),
                attachmentBackup.isLazyStart(),
                attachmentBackup.getActiveMillis(),
                attachmentBackup.getBaseQueueHighWaterMark(),
                attachmentBackup.getIsQueueHighWaterMark(),
                attachmentBackup.getOidQueueHighWaterMark());
    }

    /**
     * Writes the calendars of deleted calendar folders as deleted.
     */
    private void deletedItemsByDeletedFolders() {
        // Only stream repositories receive deletion rows for deleted folders.
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            return;
        }
        if (getSessionFactory().isNotFullSynthetic()) {
            // Folders are read in pages of 500: offset 0, then 500, then 1000, until a page comes
            // back empty.
            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                    .setOffset(0)
                    .setLimit(500);
            List<FolderRow> folderRows;
            do {
                folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
                for (FolderRow folderRow : folderRows) {
                    if (!Objects.equals(folderRow.getType(), FolderType.CALENDAR)
                            || !Objects.equals(folderRow.getStatus(), Status.DELETE)) {
                        continue;
                    }
                    getSessionFactory().info(
                            "Delete all calendars for deleted folder \"{}\" ({})",
                            folderRow.getDisplayName(),
                            folderRow.getExternalId());
                    CalendarRow calendarFilter = new CalendarRow();
                    calendarFilter.setFolderId(folderRow.getId());
                    // The filter limits the prepared previous backups to this folder.
                    // writeRemainingCalendarsAsDeleted then works on this folder's calendars and
                    // reports each one to recordRemovedCalendar, making it a removal candidate.
                    RepositoryUtil.preparePreviousBackups(
                            getSessionFactory(),
                            pointRow,
                            calendarFilter,
                            getSessionFactory().getDaoFactory().getCalendarDao(),
                            null
                    );
                    OutlookUtil.writeRemainingCalendarsAsDeleted(getSessionFactory(), pointRow, this::recordRemovedCalendar);
                }
            } while (!folderRows.isEmpty());
        }
    }

    /**
     * Prepares previous backups for every calendar folder of the point. It then walks the folder
     * tree in pages of 500 and hands each live, writable calendar folder owned by the mailbox to
     * processFolder.
     */
    private void backupItems() {
        CalendarRow calendarFilter = new CalendarRow();
        // The filter holds the ids of all calendar folders of the point, so previous backups are
        // prepared for all of them at once.
        calendarFilter.setColumnValue(
                CalendarRow.FOLDER_ID_INDEX,
                OutlookUtil.getFolderIds(getSessionFactory(), pointRow, FolderType.CALENDAR)
        );
        RepositoryUtil.preparePreviousBackups(
                getSessionFactory(),
                pointRow,
                calendarFilter,
                getSessionFactory().getDaoFactory().getCalendarDao(),
                null
        );
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(500);
        // Read from the cache without loading. isOwnedCalendar and keyFor dereference it, so the
        // user row must already be cached when this runs.
        UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
        List<FolderRow> folderRows;
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (FolderRow folderRow : folderRows) {
                if (Objects.equals(folderRow.getStatus(), Status.DELETE)
                        || !Objects.equals(folderRow.getType(), FolderType.CALENDAR)
                        || folderRow.isReadOnly()) {
                    continue;
                }
                // A folder owned by another mailbox is still recorded for a synthetic point, with
                // no listed ids and not listed in full. carryForward therefore keeps all its
                // earlier calendars.
                if (!isOwnedCalendar(userRow, folderRow)) {
                    if (isSyntheticFullPoint()) {
                        syntheticFolders.add(new SyntheticFolder(
                                folderRow, false, Collections.emptySet()));
                    }
                    continue;
                }
                // A FULL point always forces a tokenless full scan; any other point may reuse its
                // delta link.
                processFolder(folderRow, Objects.equals(pointRow.getType(), BackupType.FULL));
            }
        } while (!folderRows.isEmpty());
    }

    /**
     * Reads the owner of the calendar folder: a folder that is not found or is owned by another
     * mailbox is skipped, a folder with an unknown owner is still backed up.
     */
    private boolean isOwnedCalendar(UserRow userRow, FolderRow folderRow) {
        // Requests only the id and owner of the calendar, throttled under the mailbox key.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                        "users", userRow.getExternalId(), "calendars", folderRow.getExternalId()))
                .setParam("$select", "id,owner")
                .setMailboxKey(keyFor(userRow));
        Folder calendar = getSessionFactory().getGateFactory().getFolderGate().get(criteria);
        if (Objects.isNull(calendar)) {
            // Only an authoritative not-found with this error code counts as gone. Any other empty
            // result, such as an uncertain outcome, keeps the folder in the backup.
            if (Objects.equals(criteria.getFetchOutcome(), FetchOutcome.AUTHORITATIVE_NOT_FOUND)
                    && Objects.equals(criteria.getFetchErrorCode(), "ErrorItemNotFound")) {
                getSessionFactory().info(
                        "Skipping calendar folder \"{}\" ({}): it is not found",
                        folderRow.getDisplayName(), folderRow.getExternalId());
                return false;
            }
            getSessionFactory().warn(
                    "Owner of calendar folder \"{}\" ({}) is unknown (outcome: {}, error: {}), backing it up",
                    folderRow.getDisplayName(), folderRow.getExternalId(),
                    criteria.getFetchOutcome(), criteria.getFetchErrorCode());
            return true;
        }
        // isOwnedBy returns true for a null owner, so getOwner is non-null in the log call below.
        if (!isOwnedBy(calendar.getOwner(), userRow)) {
            getSessionFactory().info(
                    "Skipping unowned calendar folder \"{}\" ({}), owner: \"{}\"",
                    folderRow.getDisplayName(), folderRow.getExternalId(), calendar.getOwner().getAddress());
            return false;
        }
        return true;
    }

    /**
     * An owner without an address counts as the mailbox itself. Otherwise the address must equal
     * the principal name or the mail, ignoring case, so an owner address in upper case still
     * matches the same lower-case mail.
     */
    private static boolean isOwnedBy(EmailAddress owner, UserRow userRow) {
        String address = Objects.nonNull(owner) ? owner.getAddress() : null;
        if (StringUtils.isEmpty(address)) {
            return true;
        }
        return address.equalsIgnoreCase(userRow.getPrincipalName())
                || address.equalsIgnoreCase(userRow.getMail());
    }

    /**
     * First attempt at a folder, with nothing carried over from an earlier attempt.
     */
    private void processFolder(FolderRow folderRow, boolean forceFullScan) {
        processFolder(folderRow, forceFullScan, Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Lists one folder's changes and turns each into a queued download or removal.
     * earlierAttemptIds and earlierRemovedIds carry what an attempt with an expired delta token
     * already saw, so the restarted full scan still counts those ids in the temp savepoint and in
     * the synthetic listed ids.
     */
    private void processFolder(FolderRow folderRow, boolean forceFullScan,
                               List<String> earlierAttemptIds, List<String> earlierRemovedIds) {
        getSessionFactory().info(
                "Process folder \"{}\" => \"{}\":\"{}\"",
                folderRow.getDisplayName(), folderRow.getId(), folderRow.getExternalId());
        UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
        // The left value is true for a tokenless full scan; the right value is the request to
        // iterate.
        Pair<Boolean, GateCriteria> deltaCriteriaData = getDeltaLink(userRow, folderRow, forceFullScan);
        GateCriteria deltaCriteria = deltaCriteriaData.getRight();
        boolean fullScan = deltaCriteriaData.getLeft();
        // Synthetic logic runs only for delta listings, and the unlisted check only for full scans
        // of incremental non-synthetic points, so at most one of the two flags is true.
        boolean syntheticFullLogicEnabled = needToRunSyntheticFullLogic(fullScan);
        boolean proprietaryCheckDeltaEnabled = needToRunProprietaryCheckDeltaChangesLogic(
                syntheticFullLogicEnabled, fullScan, folderRow);
        // Runs for each calendar the gate skips. It marks the folder in unsafeCalendarFolderIds
        // and adds warnings.
        Consumer<SkipItem> callbackCorruptedCalendar = getConsumerForCorruptedCalendar(folderRow, Office365Util.getPathValue(deltaCriteria));
        List<String> processedExternalIds = new ArrayList<>();
        // Ordered set. A later download of the same id takes the id back out, so only ids whose
        // last change in this listing was a removal remain.
        Set<String> removedExternalIds = new LinkedHashSet<>();
        IteratorGate<Calendar> iteratorGate = getSessionFactory().getGateFactory().getCalendarGate().bind(deltaCriteria);
        long listStart = DatetimeUtils.nowMillis();
        int itemsEnumerated = 0;
        GraphMailboxThrottle.Key mailboxKey = keyFor(userRow);
        while (iteratorGate.hasNext()) {
            List<Calendar> calendars;
            try {
                // Timeouts are retried inside nextDeltaPage at smaller page sizes. Only other
                // errors, or a timeout at the last size, reach the catch below.
                calendars = nextDeltaPage(iteratorGate, callbackCorruptedCalendar, mailboxKey, folderRow, fullScan);
            } catch (CommonException ex) {
                // An expired delta token restarts the folder as a full scan, passing on the ids
                // seen so far. This call then returns, so the half-read delta link is never
                // persisted.
                if (Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE) && !fullScan) {
                    getSessionFactory().error(
                            String.format("Start a full scan for \"%s\" folder. Delta token is gone...", folderRow.getDisplayName()),
                            ex);
                    processFolder(folderRow, true,
                            union(earlierAttemptIds, processedExternalIds),
                            union(earlierRemovedIds, new ArrayList<>(removedExternalIds)));
                    return;
                }
                // A folder that vanished mid-listing is skipped. On a synthetic point its unlisted
                // earlier calendars are carried forward, and listed ones are carried too unless a
                // change to them was applied.
                if (Office365Util.isItemNotFound(ex)) {
                    getSessionFactory().warn(
                            "Skip calendar folder \"{}\" ({}): {}",
                            folderRow.getDisplayName(), folderRow.getExternalId(), ex.getMessage());
                    if (isSyntheticFullPoint()) {
                        syntheticFolders.add(new SyntheticFolder(
                                folderRow, false, new HashSet<>(union(earlierAttemptIds, processedExternalIds))));
                    }
                    return;
                }
                throw ex;
            }
            statistics.recordDeltaPage(calendars.size());
            getSessionFactory().getDetailedCalendars().getDiscoveredCount().addAndGet(calendars.size());
            for (Calendar calendar : calendars) {
                getSessionFactory().isAborted();
                itemsEnumerated++;
                // Events refused by allowBackupCalendar are counted as discovered but take no
                // sequence and are never queued.
                if (!OutlookUtil.allowBackupCalendar(calendar)) {
                    continue;
                }
                // An entry whose removed object has the reason deleted is a deletion. Anything
                // else, including an entry with no removed object, is a download.
                Map<String, Object> removed = calendar.getRemoved();
                if (Objects.isNull(removed)) {
                    removed = Collections.emptyMap();
                }
                // Listed ids are only needed by the unlisted check and the synthetic carry
                // forward.
                if (proprietaryCheckDeltaEnabled || syntheticFullLogicEnabled) {
                    processedExternalIds.add(calendar.getId());
                }
                // Sequences are taken in listing order, so for one key each later delta entry gets
                // a higher number.
                long sequence = downloadSequence.incrementAndGet();
                if (Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
                    if (fullScan) {
                        throw CommonException.unimplemented();
                    }
                    // The removal is queued with its sequence. shouldApply later drops it if a
                    // later download of the same key was applied first.
                    QueueUtils.offer(new RemovalData(folderRow, calendar.getId(), sequence), removalItemQueue);
                    statistics.recordRemovalQueue(removalItemQueue.size());
                    removedExternalIds.add(calendar.getId());
                } else {
                    // The download carries the light delta entry; a download worker fetches the
                    // full event.
                    QueueUtils.offer(new DownloadData(userRow, folderRow, calendar, sequence), downloadItemQueue);
                    statistics.recordDownloadQueue(downloadItemQueue.size());
                    removedExternalIds.remove(calendar.getId());
                }
            }
        }
        getSessionFactory().measure(MeasureType.MG_CALENDAR_LIST_DELTA)
                .calcInteractionTime(listStart, itemsEnumerated);
        // Saved only after every page was read. An empty link leaves the stored one in place.
        persistDeltaLink(folderRow, iteratorGate.getDeltaLink());
        /**
         * When the source system does not provide a change set, each event in the folder will be
         * listed and all deleted items that were not listed can be determined.
         */
        if (proprietaryCheckDeltaEnabled) {
            // Looks up the temp savepoint by listed and earlier removed ids and deletes this
            // folder's rows from it. What remains for the folder are the calendars this scan did
            // not list.
            List<CalendarRow> existedCalendars = getSessionFactory().getDaoFactory().getCalendarDao()
                    .getTempLastSavepoint(union(processedExternalIds, earlierRemovedIds));
            List<String> internalIdsExistedItems = existedCalendars.stream()
                    .filter(n -> Objects.equals(n.getFolderId(), folderRow.getId()))
                    .map(CalendarRow::getId)
                    .toList();
            getSessionFactory().getDaoFactory().getCalendarDao().deleteTempLastSavepoint(internalIdsExistedItems);
            // Lets markUnlistedCalendarsDeleted consider this folder's unlisted calendars.
            folderIdsWithProprietaryCheckDelta.add(folderRow.getId());
            if (isSyntheticFullPoint()) {
                // listedInFull is true here, so carryForward keeps only listed calendars that had
                // no applied change.
                syntheticFolders.add(new SyntheticFolder(
                        folderRow, true, new HashSet<>(union(earlierAttemptIds, processedExternalIds))));
            }
        } else if (syntheticFullLogicEnabled) {
            // A delta listing names only changed items. carryForward therefore keeps every
            // unlisted calendar, plus the listed ones with no applied change.
            syntheticFolders.add(new SyntheticFolder(
                    folderRow, false, new HashSet<>(union(earlierAttemptIds, processedExternalIds))));
        }
    }

    /**
     * Builds a new list with first, then second, and keeps duplicates: [a,b] and [b,c] give
     * [a,b,b,c].
     */
    private static List<String> union(List<String> first, List<String> second) {
        List<String> union = new ArrayList<>(first);
        union.addAll(second);
        return union;
    }

    /**
     * A FULL point passes true and so is never treated as synthetic.
     */
    private boolean isSyntheticFullPoint() {
        return needToRunSyntheticFullLogic(Objects.equals(pointRow.getType(), BackupType.FULL));
    }

    /**
     * True only for a delta listing on a stream repository whose backup is of a synthetic type.
     */
    private boolean needToRunSyntheticFullLogic(boolean forceFullScan) {
        if (forceFullScan) {
            return false;
        }
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            return false;
        }
        if (BackupUtil.notSyntheticType(getSessionFactory())) {
            return false;
        }
        return true;
    }

    /**
     * True only for a tokenless full scan of an incremental point that is not synthetic.
     */
    private boolean needToRunProprietaryCheckDeltaChangesLogic(boolean syntheticFullLogicEnabled, boolean fullScan, FolderRow folderRow) {
        if (syntheticFullLogicEnabled) {
            return false;
        }
        if (!Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            return false;
        }
        if (fullScan) {
            return true;
        }
        return false;
    }

    /**
     * Carries the earlier versions of the folder's calendars that were not saved in this point forward.
     */
    private void carryForward(SyntheticFolder syntheticFolder) {
        // Pages through the folder's earlier versions in the point chain, 1000 at a time and three
        // columns per row, and marks each one that still needs carrying as not changed in this
        // point.
        FolderRow folderRow = syntheticFolder.folderRow();
        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setColumnValue(CalendarRow.FOLDER_ID_INDEX, folderRow.getId());
        calendarFilter.setColumnValue(
                CalendarRow.STATUS_INDEX,
                Condition.create(Status.DELETE));
        calendarFilter.setColumnValue(CalendarRow.POINT_ID_INDEX, OutlookUtil.pointChain(getSessionFactory(), pointRow));
        DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(CalendarRow.class, new int[] {
                        CalendarRow.ID_INDEX,
                        CalendarRow.POINT_ID_INDEX,
                        CalendarRow.EXTERNAL_ID_INDEX,
                }))
                .setOffset(0)
                .setLimit(1000);
        List<CalendarRow> calendarRows;
        do {
            calendarRows = getSessionFactory().getDaoFactory().getCalendarDao().getRecursive(calendarFilter, daoBuilder);
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
            for (CalendarRow calendarRow : calendarRows) {
                // Rows of this point are already current and need no carrying.
                if (Objects.equals(calendarRow.getPointId(), pointRow.getId())) {
                    continue;
                }
                String externalId = calendarRow.getExternalId();
                String key = bulkKey(folderRow.getId(), externalId);
                // Keys saved, marked unchanged or restored in this point are skipped.
                if (calendarKeysInPoint.contains(key) || restoredKeys.contains(key)) {
                    continue;
                }
                boolean listed = syntheticFolder.listedIds().contains(externalId);
                /*
                 * A listed item is skipped once a change was applied to it; an unlisted one is
                 * skipped when the folder was listed in full.
                 */
                if (listed ? lastAppliedByKey.containsKey(key) : syntheticFolder.listedInFull()) {
                    continue;
                }
                // The blob counts as held when the event was already placed in this point through
                // any folder. For example, if event E was saved in folder A, folder B's carried
                // copy does not mark E's blob again.
                markNotChanged(calendarRow, folderRow.getId(), calendarsInPoint.contains(externalId));
            }
        } while (!calendarRows.isEmpty());
    }

    /**
     * Marks an earlier version and its attachments as not changed in this point. With itemBlobHeld
     * set, only the attachments not already held are marked.
     */
    private void markNotChanged(CalendarRow calendarRow, String folderId, boolean itemBlobHeld) {
        String externalId = calendarRow.getExternalId();
        // When the blob is held, attachments of the event's live rows in other folders count as
        // held too. The set must be mutable because the settled ids are added next.
        Set<String> heldAttachmentIds = itemBlobHeld
                ? attachmentIdsHeldByOtherFolders(folderId, externalId)
                : new HashSet<>();
        heldAttachmentIds.addAll(settledAttachmentIds.getOrDefault(externalId, Collections.emptySet()));
        if (!itemBlobHeld) {
            getSessionFactory().getPipeProvider().fileNotChanged(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT);
            getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
            // Added so that a later folder holding the same event sees its blob as already held.
            calendarsInPoint.add(externalId);
        }
        List<CalendarAttachmentRow> attachmentRows = getSessionFactory().getDaoFactory()
                .getCalendarAttachmentDao().getRows(Collections.singletonList(calendarRow.getId()));
        for (CalendarAttachmentRow attachmentRow : attachmentRows) {
            // An attachment without an external id cannot be matched, so it is always marked.
            if (StringUtils.notEmpty(attachmentRow.getExternalId())) {
                /*
                 * Attachments already carried into this point by another folder or an earlier
                 * call are skipped.
                 */
                if (heldAttachmentIds.contains(attachmentRow.getExternalId())) {
                    continue;
                }
                settledAttachmentIds.computeIfAbsent(externalId, key -> new HashSet<>())
                        .add(attachmentRow.getExternalId());
            }
            getSessionFactory().getPipeProvider()
                    .fileNotChanged(attachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
            getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
        }
    }

    /**
     * Starts four download workers. Each batch fetches full events, with one extended property
     * expanded, and forwards successful fetches to the fetched queue.
     */
    private List<Future<?>> createDownloadProcesses(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Future<?> future = SessionUtil.async(new BulkProcess<DownloadData>(getSessionFactory(), downloadItemQueue, finished, 100) {
                @Override
                protected void process(List<DownloadData> items) {
                    long fetchFullStart = DatetimeUtils.nowMillis();
                    List<Pair<DownloadData, ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar>>> holders = new ArrayList<>(items.size());
                    // Holders for the whole batch are created first; their results are read in the
                    // second loop.
                    for (DownloadData data : items) {
                        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                                        "users", data.userRow().getExternalId(), "calendars", data.folderRow().getExternalId(), "events", data.calendar().getId()))
                                .setParam("$expand", OutlookUtil.getExpandSingleCanonicalProperty(OutlookUtil.pidTag(OutlookUtil.PID_TAG_ITEM_SIZE),
                                        OutlookUtil.pidTagName(OutlookUtil.PID_NAME_MEETING_DO_NOT_FORWARD_ID, Boolean.class.getSimpleName(), OutlookUtil.PID_NAME_MEETING_DO_NOT_FORWARD_NAME)))
                                .setRequestId(StringUtils.uuid())
                                .setMailboxKey(keyFor(data.userRow()));
                        holders.add(Pair.of(
                                data,
                                MGCalendarBackupHandler.this.getSessionFactory().getGateFactory().getCalendarGate().getHolder(criteria)
                        ));
                    }
                    for (Pair<DownloadData, ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar>> pair : holders) {
                        DownloadData data = pair.getLeft();
                        ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar> holder = pair.getRight();
                        // A null result is a failed fetch. It is recorded, warned about and
                        // skipped, with no retry here.
                        Calendar calendarForSaving = holder.getResult();
                        if (Objects.isNull(calendarForSaving)) {
                            /*
                             * Remember the failed fetch so the earlier version can be kept later.
                             */
                            highestFailureByKey.merge(
                                    bulkKey(data.folderRow().getId(), data.calendar().getId()),
                                    new FailedOccurrence(data.folderRow().getId(),
                                            data.calendar().getId(), data.sequence()),
                                    (previous, next) -> previous.sequence() >= next.sequence() ? previous : next);
                            String path = OutlookUtil.getFullFolderPath(MGCalendarBackupHandler.this.getSessionFactory(), data.folderRow());
                            String url = holder.getHolder().getLeft().getUri();
                            String skipReason = String.format(
                                    "Skip without retrieving calendar details: \"%s\"",
                                    StringUtils.getDetails(path, url));
                            // The warning carries the folder path as location and the request URI
                            // as internal id.
                            MGCalendarBackupHandler.this.getSessionFactory().addWarning(
                                    NotificationService.ID.error276,
                                    new ExtendedInfo()
                                            .setLocation(path)
                                            .setInternalId(url)
                                            .setDateTime(DateTime.now())
                                            .setSourceObject("")
                                            .setSystemErrorCode(NotificationService.ID.error276.name())
                                            .setErrorDescription(skipReason));
                            MGCalendarBackupHandler.this.getSessionFactory().warn(
                                    skipReason);
                            continue;
                        }
                        long offerStart = DatetimeUtils.nowMillis();
                        // The original DownloadData, including its sequence, travels on for the
                        // persist worker's ordering check.
                        QueueUtils.offer(new FetchedCalendarData(data, calendarForSaving), fetchedItemQueue);
                        MGCalendarBackupHandler.this.getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
                        statistics.recordFetchedQueue(fetchedItemQueue.size());
                    }
                    MGCalendarBackupHandler.this.getSessionFactory().measure(MeasureType.MG_CALENDAR_FETCH_FULL).calcInteractionTime(
                            fetchFullStart, items.size());
                    statistics.recordFetchFull(items.size(), DatetimeUtils.nowMillis() - fetchFullStart);
                }
            }, "MGCalendarDownload_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * Starts the single persist worker. Under persistRemoveLock, each batch keeps only the newest
     * applicable fetch per key and stores those.
     */
    private List<Future<?>> createCalendarPersistFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            Future<?> future = SessionUtil.async(new BulkProcess<FetchedCalendarData>(getSessionFactory(), fetchedItemQueue, finished, 100) {
                @Override
                protected void process(List<FetchedCalendarData> items) {
                    persistRemoveLock.lock();
                    try {
                        // Keeps insertion order. A second fetch of the same key in one batch
                        // replaces the first when its sequence is not lower.
                        Map<String, FetchedCalendarData> latestFetched = new LinkedHashMap<>();
                        for (FetchedCalendarData item : items) {
                            String key = bulkKey(item.data().folderRow().getId(), item.data().calendar().getId());
                            // For fetches 4 then 9 of one key, both pass and 9 wins. For 9 then 4,
                            // fetch 4 is refused because 9 is already applied.
                            if (shouldApply(key, item.data().sequence(), false)) {
                                latestFetched.put(key, item);
                                /*
                                 * This fetch is the latest change of the key, so an earlier
                                 * outrun fetch is no longer needed.
                                 */
                                outrunDownloads.remove(key);
                            } else if (lastAppliedByKey.get(key).removal()) {
                                outrunDownloads.merge(
                                        key, item,
                                        (previous, next) -> previous.data().sequence()
                                                >= next.data().sequence()
                                                ? previous
                                                : next);
                            }
                        }
                        if (!latestFetched.isEmpty()) {
                            persistAccepted(latestFetched.values());
                        }
                    } finally {
                        persistRemoveLock.unlock();
                    }
                }
            }, "MGCalendarPersist_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * Saves new or changed versions and marks identical ones as not changed. Attachments, bodies
     * and attendees of saved versions are then handed on.
     */
    private void persistAccepted(Collection<FetchedCalendarData> accepted) {
        List<CalendarWrapper> wrappersToSave = new ArrayList<>(accepted.size());
        Map<CalendarWrapper, Boolean> hasAttachmentsByWrapper = new HashMap<>();
        /*
         * Looks up the stored versions of all accepted items at once.
         */
        Map<String, CalendarRow> existingByKey = bulkLookupExistingCalendars(
                accepted.stream().map(item -> Pair.of(
                        item.data().folderRow(), item.data().calendar().getId())).toList());
        for (FetchedCalendarData item : accepted) {
            DownloadData data = item.data();
            Calendar calendarForSaving = item.calendarForSaving();
            Boolean hasAttachments = calendarForSaving.getHasAttachments();
            classifyHasAttachments(hasAttachments);
            long convertStart = DatetimeUtils.nowMillis();
            CalendarWrapper calendarWrapper = CalendarWrapper.wrap(
                    getSessionFactory(),
                    pointRow,
                    data.userRow(),
                    data.folderRow(),
                    calendarForSaving
            );
            getSessionFactory().measure(MeasureType.MG_CALENDAR_CONVERT).calcInteractionTime(convertStart);
            statistics.recordConversion(DatetimeUtils.nowMillis() - convertStart);
            hasAttachmentsByWrapper.put(calendarWrapper, hasAttachments);
            CalendarRow existCalendarRow =
                    existingByKey.get(bulkKey(data.folderRow().getId(), data.calendar().getId()));
            // With a stored version, equal checksums mean the event is unchanged. No blob or row
            // is written, and on a stream repository the event and its stored attachments are
            // marked not changed in this point.
            if (Objects.nonNull(existCalendarRow)) {
                if (Objects.equals(
                        existCalendarRow.getChecksum(),
                        calendarWrapper.getItem().getChecksum()
                )) {
                    getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
                    if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                        getSessionFactory().getPipeProvider().fileNotChanged(
                                calendarWrapper.getItem(), pointRow, BlobPrefix.OFFICE365_EVENT);
                        List<CalendarAttachmentRow> unchangedAttachmentRows =
                                getSessionFactory().getDaoFactory().getCalendarAttachmentDao()
                                        .getRows(Collections.singletonList(existCalendarRow.getId()));
                        for (CalendarAttachmentRow attachmentRow : unchangedAttachmentRows) {
                            getSessionFactory().getPipeProvider().fileNotChanged(
                                    attachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                            getSessionFactory().getDetailedCalendarAttachments()
                                    .getProcessedCount().incrementAndGet();
                        }
                    }
                    recordInPoint(calendarWrapper.getItem());
                    // Removes any deletion marker this point already holds for the key, since the
                    // event is live.
                    deleteCurrentMarkers(data.folderRow().getId(), data.calendar().getId());
                    continue;
                }
                OutlookUtil.showDifference(
                        getSessionFactory(),
                        getSessionFactory().getDaoFactory().getCalendarDao(),
                        Collections.singletonList(existCalendarRow),
                        Collections.singletonList(calendarWrapper),
                        CalendarBackupHandler.CALENDAR_CHECKSUM_INDEXES,
                        CalendarRow.EXTERNAL_ID_INDEX
                );
                // A changed event becomes a modification, and its stored id is remembered for
                // notifyDroppedContent.
                supersede(existCalendarRow, calendarWrapper.getItem());
            }
            // Base path from which the event's attachments are listed below.
            calendarWrapper.setBasePath(String.join("/",
                    "users", data.userRow().getExternalId(), "events", calendarWrapper.getItem().getExternalId()
            ));
            wrappersToSave.add(calendarWrapper);
        }
        if (wrappersToSave.isEmpty()) {
            return;
        }
        long persistStart = DatetimeUtils.nowMillis();
        for (CalendarWrapper calendarWrapper : wrappersToSave) {
            // Blobs are written first. Each write returns the stored size that the processed total
            // below adds up.
            calendarWrapper.setSize(getSessionFactory().getDaoFactory().getFileDao().save(
                    calendarWrapper.getBlob(),
                    pointRow,
                    calendarWrapper.getItem(),
                    BlobPrefix.OFFICE365_EVENT
            ));
            // Drops the blob reference once it is stored.
            calendarWrapper.setBlob(null);
            getSessionFactory().log("store blob", calendarWrapper.getItem());
        }
        // All rows of the batch are saved in one call, after their blobs.
        getSessionFactory().getDaoFactory().getCalendarDao()
                .save(wrappersToSave.stream().map(AbstractWrapper::getItem).toList());
        for (CalendarWrapper calendarWrapper : wrappersToSave) {
            // Keys are recorded and their markers removed only after the save.
            recordInPoint(calendarWrapper.getItem());
            deleteCurrentMarkers(calendarWrapper.getItem().getFolderId(), calendarWrapper.getItem().getExternalId());
        }
        getSessionFactory().measure(MeasureType.MG_CALENDAR_PERSIST).calcInteractionTime(
                persistStart, wrappersToSave.size());
        statistics.recordPersist(wrappersToSave.size(), DatetimeUtils.nowMillis() - persistStart);
        getSessionFactory().getDetailedCalendars().getProcessedCount().addAndGet(wrappersToSave.size());
        getSessionFactory().getDetailedCalendars().getSavedCount().addAndGet(wrappersToSave.size());
        UserRow currentUserRow = getSessionFactory().peekCachedValue(UserRow.class);
        for (CalendarWrapper calendarWrapper : wrappersToSave) {
            // Attachments are listed unless the event reports that it has none; a null flag still
            // lists them.
            if (shouldBackupAttachments(hasAttachmentsByWrapper.get(calendarWrapper))) {
                statistics.incrementAttachmentFallbackInvocation();
                attachmentBackup.backup(
                        getSessionFactory().getGateFactory().getAttachmentGate().listHolder(
                                Office365Util.createCriteriaV1(String.join("/", calendarWrapper.getBasePath(), "attachments"))
                                        .setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                                        .setParam("$top", 999)
                                        .setMailboxKey(currentUserRow != null ? keyFor(currentUserRow) : null),
                                null,
                                null
                        ),
                        calendarWrapper.getItem().getId()
                );
            }
            // Body and attendee rows go to the shared row saver. Code that reads them back calls
            // awaitRowSaver first.
            calendarWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class)
                    .handle(Pair.of(getSessionFactory(), n)));
            calendarWrapper.getAttendeeRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class)
                    .handle(Pair.of(getSessionFactory(), n)));
        }
        long processedSize = wrappersToSave.stream().mapToLong(AbstractWrapper::getSize).sum();
        getSessionFactory().info(
                "Processed calendar events size: \"{}\", count: \"{}\", total: \"{}\"",
                ConverterUtils.formatSize(processedSize),
                wrappersToSave.size(),
                getSessionFactory().getDetailedCalendars().getSavedCount().get());
        getSessionFactory().getProcessedSize().addAndGet(processedSize);
    }

    /**
     * Persists a parked fetch only when a failed fetch came after the applied removal. For
     * example, with download 3, removal 5 applied and download 8 failed, the fetch of 3 is the
     * best known version: its marker is removed and it is saved. Any other parked fetch is
     * dropped.
     */
    void persistOutrunDownloads() {
        persistRemoveLock.lock();
        try {
            List<FetchedCalendarData> fallbacks = new ArrayList<>();
            for (Map.Entry<String, FetchedCalendarData> entry : outrunDownloads.entrySet()) {
                FailedOccurrence failure = highestFailureByKey.get(entry.getKey());
                AppliedOccurrence applied = lastAppliedByKey.get(entry.getKey());
                if (Objects.nonNull(failure)
                        && Objects.nonNull(applied) && applied.removal()
                        && applied.sequence() < failure.sequence()) {
                    DownloadData data = entry.getValue().data();
                    /*
                     * Remove this point's deletion marker before the fetched version is saved.
                     */
                    deleteCurrentMarkers(data.folderRow().getId(), data.calendar().getId());
                    fallbacks.add(entry.getValue());
                }
            }
            // Cleared whether or not the parked fetches were used.
            outrunDownloads.clear();
            if (!fallbacks.isEmpty()) {
                persistAccepted(fallbacks);
            }
        } finally {
            persistRemoveLock.unlock();
        }
    }

    private void classifyHasAttachments(Boolean hasAttachments) {
        if (Objects.isNull(hasAttachments)) {
            statistics.incrementHasAttachmentsNull();
        } else if (hasAttachments) {
            statistics.incrementHasAttachmentsTrue();
        } else {
            statistics.incrementHasAttachmentsFalse();
        }
    }

    /**
     * Attachments are backed up unless the event reports that it has none.
     */
    private static boolean shouldBackupAttachments(Boolean hasAttachments) {
        return !Boolean.FALSE.equals(hasAttachments);
    }

    /**
     * Starts the single removal worker. Under persistRemoveLock it looks up the stored versions
     * for the batch and marks each applicable one deleted.
     */
    private List<Future<?>> createRemovalProcesses(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            Future<?> future = SessionUtil.async(new BulkProcess<RemovalData>(getSessionFactory(), removalItemQueue, finished, 100) {
                @Override
                protected void process(List<RemovalData> items) {
                    persistRemoveLock.lock();
                    try {
                        Map<String, CalendarRow> existingByKey = bulkLookupExistingCalendars(
                                items.stream().map(item -> Pair.of(item.folderRow(), item.externalId())).toList());
                        for (RemovalData item : items) {
                            String sequenceKey = bulkKey(item.folderRow().getId(), item.externalId());
                            // The removal is recorded as applied even when no stored version
                            // exists, so older fetches of the key are parked as outrun.
                            if (!shouldApply(sequenceKey, item.sequence(), true)) {
                                continue;
                            }
                            CalendarRow existing = existingByKey.get(sequenceKey);
                            if (Objects.nonNull(existing)) {
                                // The row becomes a removal candidate, is marked deleted and is
                                // then saved.
                                recordAndMarkDeleted(existing);
                                MGCalendarBackupHandler.this.getSessionFactory().getDaoFactory().getCalendarDao().save(existing);
                            }
                        }
                    } finally {
                        persistRemoveLock.unlock();
                    }
                }
            }, "MGCalendarRemoval_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * Records the change of the key unless a later change of it was already applied.
     */
    private boolean shouldApply(String key, long sequence, boolean removal) {
        // The flag carries the decision out of the compute lambda, which the concurrent map runs
        // atomically per key.
        AtomicBoolean proceed = new AtomicBoolean(true);
        lastAppliedByKey.compute(key, (k, previous) -> {
            // Equal sequences pass and overwrite; only a strictly higher applied sequence blocks.
            // An applied 7 blocks 5, but not 7 or 8.
            if (Objects.nonNull(previous) && previous.sequence() > sequence) {
                proceed.set(false);
                return previous;
            }
            return new AppliedOccurrence(sequence, removal);
        });
        return proceed.get();
    }

    /**
     * Superseded ids are reported only on stream repositories, after the row saver finishes. The
     * map is cleared either way.
     */
    private void notifyDroppedContent() {
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            supersededCalendarIds.clear();
            return;
        }
        ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
        OutlookUtil.notifyDroppedCalendarAttachments(getSessionFactory(), pointRow, supersededCalendarIds);
        supersededCalendarIds.clear();
    }

    private void notifyRemovedContent() {
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            removedCalendars.clear();
            removedCalendarOwnerIds.clear();
            uncertainCalendarIds.clear();
            unsafeCalendarFolderIds.clear();
            return;
        }
        // Waits for the row saver so the rows it stores are visible before candidates are drained.
        ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
        // When withholdRemovals holds, all removal candidates are dropped, so
        // drainRemovableCandidates receives an empty map.
        if (OutlookUtil.withholdRemovals(getSessionFactory(),
                !unsafeCalendarFolderIds.isEmpty(), removedCalendars.size(), "calendars")) {
            removedCalendars.clear();
            removedCalendarOwnerIds.clear();
        }
        List<CalendarRow> removed = OutlookUtil.drainRemovableCandidates(
                getSessionFactory(),
                pointRow,
                getSessionFactory().getDaoFactory().getCalendarDao(),
                new CalendarRow(),
                CalendarRow.EXTERNAL_ID_INDEX,
                CalendarRow.FOLDER_ID_INDEX,
                CalendarRow.POINT_ID_INDEX,
                CalendarRow.STATUS_INDEX,
                removedCalendars,
                uncertainCalendarIds
        );
        // Owner ids are collected only for the rows drainRemovableCandidates returned,
        // deduplicated in insertion order.
        Set<String> ownerIds = new LinkedHashSet<>();
        for (CalendarRow calendarRow : removed) {
            ownerIds.addAll(removedCalendarOwnerIds.getOrDefault(
                    calendarRow.getExternalId(), Collections.emptySet()));
        }
        removedCalendarOwnerIds.clear();
        List<String> owners = new ArrayList<>(ownerIds);
        // Sent in slices of 100, so 250 owners go as 0-100, 100-200 and 200-250.
        for (int fromIndex = 0; fromIndex < owners.size(); fromIndex += 100) {
            OutlookUtil.notifyRemovedCalendarAttachments(getSessionFactory(), pointRow,
                    owners.subList(fromIndex, Math.min(fromIndex + 100, owners.size())));
        }
        removed.forEach(row -> OutlookUtil.notifyRemovedBlob(
                getSessionFactory(), pointRow, row, BlobPrefix.OFFICE365_EVENT));
        // Superseded content is reported last, after the removals.
        notifyDroppedContent();
    }

    private void recordAndMarkDeleted(CalendarRow calendarRow) {
        recordRemovedCalendar(calendarRow);
        OutlookUtil.markCalendarDeleted(getSessionFactory(), pointRow, calendarRow);
    }

    /**
     * Keeps a trimmed copy holding only the id, external id and folder id.
     */
    private void recordRemovedCalendar(CalendarRow calendarRow) {
        CalendarRow candidate = new CalendarRow();
        candidate.setId(calendarRow.getId());
        candidate.setExternalId(calendarRow.getExternalId());
        candidate.setFolderId(calendarRow.getFolderId());
        removedCalendars.put(candidate.getExternalId(), candidate);
        removedCalendarOwnerIds.computeIfAbsent(
                candidate.getExternalId(), key -> new LinkedHashSet<>()).add(calendarRow.getId());
    }

    /**
     * Reads one delta page, stepping down the page sizes on each timeout. For example, if the
     * default size and 50 both time out and 10 succeeds, the page is returned with a note of two
     * timeouts.
     */
    private List<Calendar> nextDeltaPage(
            IteratorGate<Calendar> iteratorGate,
            Consumer<SkipItem> callbackSkip,
            GraphMailboxThrottle.Key mailboxKey,
            FolderRow folderRow,
            boolean fullScan
    ) {
        String scanType = fullScan ? "tokenless full scan" : "saved delta link";
        int stage = 0;
        while (true) {
            Integer pageSize = DELTA_PAGE_SIZES[stage];
            // The throttle is acquired for every attempt and released in finally, so each retry
            // takes a fresh slot.
            GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
            try {
                iteratorGate.setMaxPageSize(pageSize);
                List<Calendar> calendars = iteratorGate.next(callbackSkip);
                if (stage > 0) {
                    getSessionFactory().info(
                            "{}",
                            String.format(
                                    "Calendar delta page of folder \"%s\" (%s, %s) succeeded at page size %d after %d Gateway Timeout(s)",
                                    folderRow.getDisplayName(), folderRow.getExternalId(), scanType,
                                    pageSize, stage));
                }
                return calendars;
            } catch (CommonException ex) {
                // Only timeouts are retried; other errors go up unchanged.
                if (!Objects.equals(ex.getCode(), ExceptionCode.TIMEOUT)) {
                    throw ex;
                }
                String failure = String.format(
                        "Calendar delta page of folder \"%s\" (%s, %s) returned 504 Gateway Timeout at page size %s, attempt %d of %d: %s",
                        folderRow.getDisplayName(), folderRow.getExternalId(), scanType,
                        Objects.toString(pageSize, "default"), stage + 1, DELTA_PAGE_SIZES.length,
                        ex.getMessage());
                getSessionFactory().warn("{}", failure);
                // At the last size, 1, no smaller size remains, so the timeout is thrown with the
                // combined message.
                if (stage == DELTA_PAGE_SIZES.length - 1) {
                    String outcome = fullScan ? " No smaller page size is left; no new delta link is saved, so the next backup starts this calendar's tokenless full scan again."
                            : " No smaller page size is left; the saved delta link is kept, so the next backup retries it.";
                    getSessionFactory().error(failure + outcome, ex);
                    throw CommonException.newBuilder()
                            .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_INTERNAL_SERVER_ERROR.getCode())
                            .setCode(ExceptionCode.TIMEOUT)
                            .setMessage("%s", failure + outcome)
                            .setCause(ex)
                            .build();
                }
                getSessionFactory().info(
                        "Retrying the same calendar delta page of folder \"{}\" ({}) at page size {}",
                        folderRow.getDisplayName(), folderRow.getExternalId(), DELTA_PAGE_SIZES[stage + 1]);
            } finally {
                // Resets the gate to its default size whatever happens; the next call starts again
                // at stage 0.
                iteratorGate.setMaxPageSize(null);
                GraphMailboxThrottle.release(mailboxKey);
            }
            stage++;
        }
    }

    /**
     * Runs after settleAndCarryForward, so restored keys are already known.
     */
    void markUnlistedCalendarsDeleted() {
        OutlookUtil.filterAndWriteRemainingAsDeleted(
                getSessionFactory(),
                pointRow,
                getSessionFactory().getDaoFactory().getCalendarDao(),
                CalendarRow.ID_INDEX,
                this::reconcileRemainingCalendar,
                "calendars"
        );
    }

    /**
     * Returns whether the calendar was marked deleted. For example, a calendar in a fully listed
     * folder that ends before the epoch is kept, because the scan window starts there.
     */
    private boolean reconcileRemainingCalendar(CalendarRow calendarRow) {
        /*
         * A calendar of a folder listed by a full scan but not listed again is marked deleted,
         * unless it was restored or lies outside the full scan window.
         */
        if (restoredKeys.contains(bulkKey(calendarRow.getFolderId(), calendarRow.getExternalId()))) {
            return false;
        }
        // Short-circuit order means the last call, which has side effects, runs only after the
        // first two checks pass.
        return folderIdsWithProprietaryCheckDelta.contains(calendarRow.getFolderId())
                && !isOutsideFullScanWindow(calendarRow)
                && recordReconciledAndMarkDeleted(calendarRow);
    }

    /**
     * Marks the calendar deleted unless its folder had calendars that could not be read.
     */
    private boolean recordReconciledAndMarkDeleted(CalendarRow calendarRow) {
        if (unsafeCalendarFolderIds.contains(calendarRow.getFolderId())) {
            return false;
        }
        recordAndMarkDeleted(calendarRow);
        return true;
    }

    /**
     * Marks the replacement as a modification of the stored version.
     */
    private void supersede(CalendarRow stored, CalendarRow replacement) {
        replacement.setStatus(Status.MODIFY);
        supersededCalendarIds.put(stored.getId(), replacement.getId());
    }

    private AttachmentBackup<CalendarAttachmentRow> createAttachmentBackup() {
        UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
        String targetMailboxId = userRow != null ? userRow.getExternalId() : null;
        // The overrides bind the blob prefix and the statistics counter to calendar attachments.
        return new AttachmentBackup<>(getSessionFactory(), pointRow, targetMailboxId, true) {
            @Override
            protected BlobPrefix getPrefix() {
                return BlobPrefix.OFFICE365_EVENT_ATTACHMENT;
            }

            @Override
            protected DetailedInfo getStat() {
                return MGCalendarBackupHandler.this.getSessionFactory().getDetailedCalendarAttachments();
            }
        };
    }

    private GraphMailboxThrottle.Key keyFor(UserRow userRow) {
        return GraphMailboxThrottle.keyFor(getSessionFactory(), userRow.getExternalId());
    }

    private Pair<Boolean, GateCriteria> getDeltaLink(UserRow userRow, FolderRow folderRow, boolean forceFullScan) {
        // Only an incremental point without a forced full scan reuses its saved link.
        if (!forceFullScan && BackupType.INCREMENTAL.equals(pointRow.getType())) {
            String deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId());
            if (StringUtils.notEmpty(deltaLink)) {
                return Pair.of(false, withGatewayTimeoutRecovery(
                        GateCriteria.create(deltaLink).setMailboxKey(keyFor(userRow))));
            }
        }
        // Once the clock passes the window end, a full scan can no longer cover every event, so
        // the backup fails.
        if (FULL_SCAN_WINDOW_END_MILLIS < DatetimeUtils.nowMillis()) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_CBT_FAILED.getCode())
                    .setMessage("The end datetime achieved: \"%s\"", END_DATETIME)
                    .build();
        }
        // Full scan of the calendar view from the epoch start parameter to END_DATETIME, reading
        // only id and body.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                        "users", userRow.getExternalId(), "calendars", folderRow.getExternalId(), "calendarView", "delta"))
                .setParam("$select", "id,body")
                .setParam("startDatetime", "1970-01-01")
                .setParam("endDatetime", END_DATETIME)
                .setMailboxKey(keyFor(userRow));
        return Pair.of(true, withGatewayTimeoutRecovery(criteria));
    }

    /**
     * Fails fast on a gateway timeout and shortens the read timeout, so the page can be retried
     * at a smaller page size.
     */
    private static GateCriteria withGatewayTimeoutRecovery(GateCriteria criteria) {
        return criteria
                .setFailFastOnGatewayTimeout(true)
                .setReadTimeout(DELTA_READ_TIMEOUT_MILLIS);
    }

    private void persistDeltaLink(FolderRow folderRow, String deltaLink) {
        // An empty link saves nothing, so the link stored earlier stays in place.
        if (StringUtils.isEmpty(deltaLink)) {
            return;
        }
        // Stored as folderId|deltaLink, one attribute per folder.
        getSessionFactory().getDaoFactory().getPointAttributeDao().save(RepositoryUtil.createStringPointAttribute(
                getSessionFactory(),
                pointRow,
                AttributeCode.DELTA_LINK,
                String.join("|", folderRow.getId(), deltaLink)
        ));
    }

    /**
     * Whether the event ends before 1970 or starts after the end of the full scan window.
     */
    private static boolean isOutsideFullScanWindow(CalendarRow calendarRow) {
        // An event ending before the epoch has negative millis and lies outside the window.
        Timestamp end = calendarRow.getEnd();
        if (Objects.nonNull(end) && end.getTime() < 0L) {
            return true;
        }
        Timestamp start = calendarRow.getStart();
        return Objects.nonNull(start) && start.getTime() > FULL_SCAN_WINDOW_END_MILLIS;
    }

    /**
     * Looks up the stored versions of the given events in the point chain, one query per folder.
     */
    private Map<String, CalendarRow> bulkLookupExistingCalendars(List<Pair<FolderRow, String>> folderAndExternalIds) {
        // Groups external ids by folder so each folder needs one query. Result rows are keyed by
        // bulkKey of their own folder and external id.
        Map<String, List<String>> externalIdsByFolder = new HashMap<>();
        for (Pair<FolderRow, String> item : folderAndExternalIds) {
            externalIdsByFolder.computeIfAbsent(item.getLeft().getId(), k -> new ArrayList<>()).add(item.getRight());
        }
        Map<String, CalendarRow> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : externalIdsByFolder.entrySet()) {
            CalendarRow calendarFilter = new CalendarRow();
            calendarFilter.setColumnValue(CalendarRow.FOLDER_ID_INDEX, entry.getKey());
            calendarFilter.setColumnValue(CalendarRow.EXTERNAL_ID_INDEX, entry.getValue());
            calendarFilter.setColumnValue(CalendarRow.STATUS_INDEX, Condition.create(Status.DELETE));
            calendarFilter.setColumnValue(CalendarRow.POINT_ID_INDEX, OutlookUtil.pointChain(getSessionFactory(), pointRow));
            List<CalendarRow> rows = getSessionFactory().getDaoFactory().getCalendarDao().getRecursive(
                    calendarFilter,
                    DaoCriteria.newBuilder().setOffset(0).setLimit(100)
            );
            for (CalendarRow row : rows) {
                result.put(bulkKey(row.getFolderId(), row.getExternalId()), row);
            }
        }
        return result;
    }

    /**
     * Folder F1 and event E9 give the key F1|E9.
     */
    private static String bulkKey(String folderId, String externalId) {
        return String.join("|", folderId, externalId);
    }

    private Consumer<SkipItem> getConsumerForCorruptedCalendar(FolderRow folderRow, String basePath) {
        return skipItem -> {
            // Any skipped calendar excludes the whole folder from reconciliation deletes.
            unsafeCalendarFolderIds.add(folderRow.getId());
            String url = skipItem.getUrl();
            NotificationService.ID errorId = NotificationService.ID.error272;
            String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
            String skipReason = String.format(
                    "Skip without retrieving calendar details: \"%s\"",
                    StringUtils.getDetails(path, url));
            // A 404 switches to a different notification id and message.
            if (Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
                errorId = NotificationService.ID.error327;
                skipReason = String.format(
                        "Skip calendar in folder: \"%s\" because 404 NOT_FOUND",
                        path);
            }
            getSessionFactory().warn(
                    skipReason);
            String topValue = Office365Util.getUrlParamValue(url, "$top");
            String skipValue = Office365Util.getUrlParamValue(url, "$skip");
            // Without both $top and $skip the skipped page cannot be re-read, so one warning is
            // added for the folder.
            if (Objects.isNull(topValue) || Objects.isNull(skipValue)) {
                getSessionFactory().addWarning(
                        errorId,
                        new ExtendedInfo().setLocation(path).setInternalId(url)
                                .setDateTime(DateTime.now())
                                .setSourceObject("").setSystemErrorCode(errorId.name())
                                .setErrorDescription(skipReason)
                );
                return;
            }
            // Re-reads the same window of the folder with only id and subject, to name each
            // skipped calendar.
            GateCriteria detectCriteria = Office365Util.createCriteriaV1(basePath, Integer.parseInt(topValue))
                    .setParam("$skip", Integer.valueOf(skipValue)).setParam("$select", "id,subject");
            IteratorGate<Calendar> bind = getSessionFactory().getGateFactory().getCalendarGate().bind(detectCriteria);
            if (bind.hasNext()) {
                List<Calendar> calendars = bind.next();
                for (Calendar calendar : calendars) {
                    // Each named calendar becomes uncertain and is passed to
                    // drainRemovableCandidates.
                    uncertainCalendarIds.add(calendar.getId());
                    getSessionFactory().addWarning(
                            errorId,
                            new ExtendedInfo().setLocation(String.join("/", path, calendar.getSubject()))
                                    .setInternalId(detectCriteria.getUri())
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(calendar.getSubject()).setSystemErrorCode(errorId.name())
                    );
                    String calendarInfo = StringUtils.getDetails(calendar.getSubject(), calendar.getId());
                    getSessionFactory().warn(
                            "Skip calendar: \"{}\"",
                            String.join("/", path, calendarInfo));
                }
                return;
            }
            // An empty re-read leaves only a folder-level warning.
            getSessionFactory().addWarning(
                    errorId,
                    new ExtendedInfo().setLocation(path).setInternalId(url)
                            .setDateTime(DateTime.now())
                            .setSourceObject("").setSystemErrorCode(errorId.name())
            );
            getSessionFactory().warn(
                    "Skip without retrieving calendar: \"{}\"",
                    StringUtils.getDetails(path, url));
        };
    }

    /**
     * One listed change to fetch, with its listing sequence.
     */
    private record DownloadData(UserRow userRow, FolderRow folderRow, Calendar calendar, long sequence) {
    }

    /**
     * One listed deletion, with its listing sequence.
     */
    private record RemovalData(FolderRow folderRow, String externalId, long sequence) {
    }

    /**
     * A fetched event together with the DownloadData it came from.
     */
    private record FetchedCalendarData(DownloadData data, Calendar calendarForSaving) {
    }

    /**
     * Latest applied change of a key; removal is true for a deletion.
     */
    private record AppliedOccurrence(long sequence, boolean removal) {
    }

    /**
     * Highest-sequence failed fetch of a key.
     */
    private record FailedOccurrence(String folderId, String externalId, long sequence) {
    }

    /**
     * A folder to carry forward. listedInFull tells whether its listing named every calendar, and
     * listedIds holds the external ids it named.
     */
    private record SyntheticFolder(FolderRow folderRow, boolean listedInFull, Set<String> listedIds) {
    }

    /**
     * Only a synthetic full point tracks which calendars are in the point.
     */
    private void recordInPoint(CalendarRow item) {
        if (calendarsInPointTracked) {
            calendarsInPoint.add(item.getExternalId());
            calendarKeysInPoint.add(bulkKey(item.getFolderId(), item.getExternalId()));
        }
    }

    /**
     * Deletes this point's deletion markers of the event in the folder.
     */
    private void deleteCurrentMarkers(String folderId, String externalId) {
        // Finds this point's deletion rows for the key and deletes each one by id. Every delete
        // must remove exactly one row.
        CalendarRow filter = new CalendarRow();
        filter.setFolderId(folderId);
        filter.setExternalId(externalId);
        filter.setPointId(pointRow.getId());
        filter.setStatus(Status.DELETE);
        CalendarDao calendarDao = getSessionFactory().getDaoFactory().getCalendarDao();
        for (CalendarRow marker : calendarDao.getRows(filter)) {
            CalendarRow markerFilter = new CalendarRow();
            markerFilter.setId(marker.getId());
            markerFilter.setPointId(pointRow.getId());
            markerFilter.setStatus(Status.DELETE);
            int deleted = calendarDao.delete(markerFilter);
            if (deleted != 1) {
                throw CommonException.build(
                        "Deleted %d deletion markers \"%s\" of event (%s), expected one",
                        deleted, marker.getId(), externalId);
            }
        }
    }

    void settleAndCarryForward() {
        getSessionFactory().isAborted();
        /*
         * A failed fetch that no later change settled leaves the calendar uncertain; if a removal
         * was applied to it, the latest version is kept instead.
         */
        for (Map.Entry<String, FailedOccurrence> entry : highestFailureByKey.entrySet()) {
            FailedOccurrence failure = entry.getValue();
            AppliedOccurrence applied = lastAppliedByKey.get(entry.getKey());
            // Only a strictly later applied change settles the failure.
            if (Objects.nonNull(applied) && applied.sequence() > failure.sequence()) {
                continue;
            }
            // For example, failure 6 with an applied removal at 4 makes the event uncertain and
            // restores its latest version.
            uncertainCalendarIds.add(failure.externalId());
            if (Objects.nonNull(applied) && applied.removal()) {
                keepLatestVersion(failure.folderId(), failure.externalId());
            }
        }
        // Carrying forward runs after the restorations, so restored keys are skipped.
        for (SyntheticFolder syntheticFolder : syntheticFolders) {
            carryForward(syntheticFolder);
        }
        // State is cleared, so a second call finds nothing to do.
        syntheticFolders.clear();
        highestFailureByKey.clear();
        calendarsInPoint.clear();
        calendarKeysInPoint.clear();
        settledAttachmentIds.clear();
    }

    /**
     * Waits once for the row saver, so the rows it saves can be read.
     */
    private void awaitRowSaver() {
        if (!rowSaverAwaited) {
            ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
            rowSaverAwaited = true;
        }
    }

    /**
     * External ids of the attachments of this point's live versions of the event in other folders.
     */
    private Set<String> attachmentIdsHeldByOtherFolders(String folderId, String externalId) {
        // Waits first, so rows handed to the row saver are visible.
        awaitRowSaver();
        CalendarRow filter = new CalendarRow();
        filter.setExternalId(externalId);
        filter.setPointId(pointRow.getId());
        // This point's live rows of the event, in other folders only.
        List<String> otherIds = getSessionFactory().getDaoFactory().getCalendarDao().getRows(filter).stream()
                .filter(row -> !Objects.equals(row.getFolderId(), folderId)
                        && !Objects.equals(row.getStatus(), Status.DELETE))
                .map(CalendarRow::getId)
                .toList();
        if (otherIds.isEmpty()) {
            return new HashSet<>();
        }
        return new HashSet<>(getSessionFactory().getDaoFactory().getCalendarAttachmentDao().getRows(otherIds)
                .stream().map(CalendarAttachmentRow::getExternalId).filter(StringUtils::notEmpty).toList());
    }

    /**
     * Keeps the current or the earlier point's version of the event in the folder and drops this
     * point's deletion markers of it.
     */
    private void keepLatestVersion(String folderId, String externalId) {
        // Waits first, so the current rows are visible.
        awaitRowSaver();
        CalendarRow currentFilter = new CalendarRow();
        currentFilter.setExternalId(externalId);
        currentFilter.setPointId(pointRow.getId());
        List<CalendarRow> currentRowsAnyFolder = getSessionFactory().getDaoFactory().getCalendarDao().getRows(currentFilter);
        List<CalendarRow> markers = currentRowsAnyFolder.stream()
                .filter(row -> Objects.equals(row.getFolderId(), folderId)
                        && Objects.equals(row.getStatus(), Status.DELETE))
                .toList();
        // If the folder holds several live rows, the one with the greatest id is kept.
        Optional<CalendarRow> currentVersion = currentRowsAnyFolder.stream()
                .filter(row -> Objects.equals(row.getFolderId(), folderId)
                        && !Objects.equals(row.getStatus(), Status.DELETE))
                .max(Comparator.comparing(CalendarRow::getId));
        String keptId;
        if (currentVersion.isPresent()) {
            keptId = currentVersion.get().getId();
        } else {
            // Earlier points of the chain, without this point.
            List<String> parentPointIds = OutlookUtil.pointChain(getSessionFactory(), pointRow).stream()
                    .filter(id -> !Objects.equals(id, pointRow.getId())).toList();
            CalendarRow previous = parentPointIds.isEmpty()
                    ? null
                    : latestCalendarRow(folderId, externalId, parentPointIds);
            // With nothing to keep, the markers stay and the key is not marked restored.
            if (Objects.isNull(previous) || Objects.equals(previous.getStatus(), Status.DELETE)) {
                getSessionFactory().warn(
                        "No earlier version of event ({}) in folder \"{}\" to keep",
                        externalId, folderId);
                return;
            }
            // Only a synthetic point on a stream repository needs this. The blob counts as held
            // when the event has a live row in another folder of this point.
            if (isSyntheticFullPoint() && ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                /*
                 * Carry the earlier version into this point.
                 */
                boolean liveInOtherFolder = currentRowsAnyFolder.stream()
                        .anyMatch(row -> !Objects.equals(row.getFolderId(), folderId)
                                && !Objects.equals(row.getStatus(), Status.DELETE));
                markNotChanged(previous, folderId, liveInOtherFolder);
            }
            keptId = previous.getId();
        }
        // This point's deletion markers in the folder are removed together with their child rows.
        deleteCurrentRows(markers, externalId);
        CalendarRow candidate = removedCalendars.get(externalId);
        // The candidate is keyed by external id only, so it is dropped only when it belongs to
        // this folder.
        if (Objects.nonNull(candidate) && Objects.equals(candidate.getFolderId(), folderId)) {
            removedCalendars.remove(externalId);
            removedCalendarOwnerIds.remove(externalId);
        }
        // Stops carryForward and reconciliation from touching the key again.
        restoredKeys.add(bulkKey(folderId, externalId));
        getSessionFactory().info(
                "Kept the latest version \"{}\" of event ({}) in folder \"{}\"",
                keptId, externalId, folderId);
    }

    /**
     * Deletes the given rows of this point together with their attachments, bodies and attendees.
     */
    private void deleteCurrentRows(List<CalendarRow> currentRows, String externalId) {
        OutlookDaoFactory daoFactory = getSessionFactory().getDaoFactory();
        for (CalendarRow currentRow : currentRows) {
            // Child rows go first, then the row itself, and every delete is count-checked.
            CalendarAttachmentRow attachmentFilter = new CalendarAttachmentRow();
            attachmentFilter.setCalendarId(currentRow.getId());
            deleteFound(daoFactory.getCalendarAttachmentDao(), attachmentFilter, "attachments", externalId);

            CalendarBodyRow bodyFilter = new CalendarBodyRow();
            bodyFilter.setCalendarId(currentRow.getId());
            deleteFound(daoFactory.getCalendarBodyDao(), bodyFilter, "bodies", externalId);

            AttendeeRow attendeeFilter = new AttendeeRow();
            attendeeFilter.setCalendarId(currentRow.getId());
            deleteFound(daoFactory.getAttendeeDao(), attendeeFilter, "attendees", externalId);

            CalendarRow rowFilter = new CalendarRow();
            rowFilter.setId(currentRow.getId());
            rowFilter.setPointId(pointRow.getId());
            // The filter on id and this point means rows of earlier points are never deleted here.
            int deleted = daoFactory.getCalendarDao().delete(rowFilter);
            if (deleted != 1) {
                throw CommonException.build(
                        "Deleted %d rows \"%s\" of event (%s), expected one",
                        deleted, currentRow.getId(), externalId);
            }
        }
    }

    private static <T extends Row> void deleteFound(Dao<T> dao, T filter, String what, String externalId) {
        // Counts matching rows before deleting them. If 3 are found but only 2 are deleted, it
        // throws.
        int found = dao.getRows(filter).size();
        int deleted = dao.delete(filter);
        if (deleted != found) {
            throw CommonException.build(
                    "Deleted %d of %d %s of event (%s)",
                    deleted, found, what, externalId);
        }
    }

    /**
     * Finds the id of the event's version in the given points and loads that row.
     */
    private CalendarRow latestCalendarRow(String folderId, String externalId, List<String> pointIds) {
        CalendarRow filter = new CalendarRow();
        filter.setFolderId(folderId);
        filter.setExternalId(externalId);
        filter.setColumnValue(CalendarRow.POINT_ID_INDEX, pointIds);
        // Single-value query for the version's id; an empty result means no version exists.
        String calendarId = getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                RowUtils.createSelect(filter, DaoCriteria.newBuilder()
                                .setMaxColumns(RowUtils.buildColumns(CalendarRow.class, new int[] {
                                        CalendarRow.ID_INDEX,
                                }))
                                .setOrderColumns(RowUtils.buildColumns(CalendarRow.class, new int[0]))
                                .build()
                ),
                RowUtils.mapSqlParameters(filter),
                String.class
        );
        if (StringUtils.isEmpty(calendarId)) {
            return null;
        }
        return getSessionFactory().getDaoFactory().getCalendarDao().get(calendarId);
    }

    /**
     * Every counter is atomic because the download workers update them concurrently.
     */
    private static final class CalendarBackupStatistics {
        private final AtomicLong deltaPageCount = new AtomicLong(0L);
        private final AtomicLong discoveredCalendarCount = new AtomicLong(0L);
        private final AtomicInteger downloadQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger removalQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicInteger fetchedQueueHighWaterMark = new AtomicInteger(0);
        private final AtomicLong hasAttachmentsTrueCount = new AtomicLong(0L);
        private final AtomicLong hasAttachmentsFalseCount = new AtomicLong(0L);
        private final AtomicLong hasAttachmentsNullCount = new AtomicLong(0L);
        private final AtomicLong attachmentFallbackInvocationCount = new AtomicLong(0L);
        private final AtomicLong fetchFullCount = new AtomicLong(0L);
        private final AtomicLong fetchFullMillis = new AtomicLong(0L);
        private final AtomicLong conversionCount = new AtomicLong(0L);
        private final AtomicLong conversionMillis = new AtomicLong(0L);
        private final AtomicLong persistCount = new AtomicLong(0L);
        private final AtomicLong persistMillis = new AtomicLong(0L);

        void recordDeltaPage(int itemsInPage) {
            deltaPageCount.incrementAndGet();
            discoveredCalendarCount.addAndGet(itemsInPage);
        }

        void recordDownloadQueue(int size) {
            // Keeps the largest size seen, so 12 then 8 leaves 12.
            downloadQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordRemovalQueue(int size) {
            removalQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void recordFetchedQueue(int size) {
            fetchedQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
        }

        void incrementHasAttachmentsTrue() {
            hasAttachmentsTrueCount.incrementAndGet();
        }

        void incrementHasAttachmentsFalse() {
            hasAttachmentsFalseCount.incrementAndGet();
        }

        void incrementHasAttachmentsNull() {
            hasAttachmentsNullCount.incrementAndGet();
        }

        void incrementAttachmentFallbackInvocation() {
            attachmentFallbackInvocationCount.incrementAndGet();
        }

        void recordFetchFull(int itemCount, long latencyMillis) {
            fetchFullCount.addAndGet(itemCount);
            fetchFullMillis.addAndGet(latencyMillis);
        }

        void recordConversion(long latencyMillis) {
            conversionCount.incrementAndGet();
            conversionMillis.addAndGet(latencyMillis);
        }

        void recordPersist(int itemCount, long latencyMillis) {
            persistCount.addAndGet(itemCount);
            persistMillis.addAndGet(latencyMillis);
        }

        /**
         * Rates divide by elapsed seconds. For example, 1500 calendars saved in 30000 ms give
         * 50.00 per second, and 104857600 bytes over that time give 3.33 MiB per second.
         */
        String generateStatisticInfo(Object pointId, long elapsedMillis, long savedCalendars, long processedSize, long heapUsedDelta, long gcTimeDeltaMillis) {
            double elapsedSeconds = elapsedMillis / 1000.0;
            return String.format(
                    "MG-CALENDAR-BACKUP-METRICS: pointId=\"%s\" elapsedMs=%d calendarsSaved=%d "
                            + "calendarsPerSec=%.2f repository=%s repositoryMiBPerSec=%.2f deltaPages=%d discoveredCalendars=%d "
                            + "fetchFullCount=%d fetchFullMs=%d conversionCount=%d conversionMs=%d "
                            + "persistCount=%d persistMs=%d attachmentFallbackInvocations=%d "
                            + "hasAttachmentsTrueCount=%d hasAttachmentsFalseCount=%d hasAttachmentsNullCount=%d "
                            + "downloadQueueHighWaterMark=%d removalQueueHighWaterMark=%d fetchedQueueHighWaterMark=%d "
                            + "heapUsedDelta=%s gcTimeDeltaMs=%d",
                    pointId,
                    elapsedMillis,
                    savedCalendars,
                    savedCalendars / elapsedSeconds,
                    ConverterUtils.formatSize(processedSize),
                    processedSize / 1048576D / elapsedSeconds,
                    deltaPageCount.get(),
                    discoveredCalendarCount.get(),
                    fetchFullCount.get(),
                    fetchFullMillis.get(),
                    conversionCount.get(),
                    conversionMillis.get(),
                    persistCount.get(),
                    persistMillis.get(),
                    attachmentFallbackInvocationCount.get(),
                    hasAttachmentsTrueCount.get(),
                    hasAttachmentsFalseCount.get(),
                    hasAttachmentsNullCount.get(),
                    downloadQueueHighWaterMark.get(),
                    removalQueueHighWaterMark.get(),
                    fetchedQueueHighWaterMark.get(),
                    ConverterUtils.formatSize(heapUsedDelta),
                    gcTimeDeltaMillis);
        }
    }

}
