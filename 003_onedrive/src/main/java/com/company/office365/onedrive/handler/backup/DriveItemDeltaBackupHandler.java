/*
 * Backs up the items of every drive recorded for a backup point by walking each drive's delta
 * feed, resuming from the stored delta link or starting over with a full scan. Each page is
 * reduced to one entry per item and ordered parents first. It is then matched against the rows of
 * this point and its parent points, so folders that changed are saved and files that changed are
 * queued on one of two download managers. Deleted ids, rows processed in this run and folder
 * rename or move links are kept in shared maps. The per-drive maps are cleared after each drive,
 * and folder repair runs at the end of each drive walk. Deletions are applied only after every
 * drive is walked and all downloads and row saves have finished. Folder and file progress counters
 * are raised during the walk and settled at the repository's active counts once the walk succeeds.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.BackupUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.office365.onedrive.dao.model.ActiveDriveItemCounts;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.DriveType;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.onedrive.worker.DownloadManager;
import com.company.office365.onedrive.worker.UrlDownloadManager;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.IndexDefinition;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Single-use handler: the maps and counters below collect state across every drive of one run, so
 * an instance must not be handled twice.
 */
public class DriveItemDeltaBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?,?>> {

    /**
     * Column indexes passed to RowUtils.checksum both in convertDriveItems and in checksumOf. The
     * two must agree, because isStored compares a checksum computed from a fresh delta item with
     * one stored on a row that may have been cloned.
     */
    public static final int[] DRIVE_ITEM_CHECKSUM_INDEXES = {DriveItemRow.NAME_INDEX, DriveItemRow.HASH_INDEX, DriveItemRow.CREATED_INDEX, DriveItemRow.MODIFIED_INDEX, DriveItemRow.PARENT_ID_INDEX, DriveItemRow.EXTERNAL_ID_INDEX};
    /**
     * One 30-second budget shared by both download managers when they are stopped after a failure,
     * not 30 seconds each.
     */
    private static final long SHUTDOWN_GRACE_MILLIS = Constants.MILLIS_IN_SECOND * 30;
    /**
     * The walk of one drive fails once this many delta pages in a row come back empty; any
     * non-empty page resets the run.
     */
    private static final long MAX_CONSECUTIVE_EMPTY_PAGES = 1000L;

    /**
     * Sent as the $select parameter only when a walk starts without a stored delta link or runs as
     * a full scan; a stored link is used as it stands.
     */
    public static final String LIST_ALL_DRIVE_ITEM_FIELDS =
            String.join(",", "id", "name", "file", "folder", "pkg", "package",
                    "eTag", "size", "createdDateTime", "lastModifiedDateTime",
                    "lastModifiedBy", "parentReference", "malware", "content.downloadUrl", "deleted");

    /**
     * Every row written by this handler, whether new, cloned or marked deleted, is stamped with
     * this point's id.
     */
    private final PointRow pointRow;
    /**
     * Used as the middle path segment in malware warnings for drives that are not site drives.
     */
    private final String parentName;

    /**
     * Both managers are created in voidHandle and created again by ensureDownloadManagersRunning
     * after completeDownloadManagersAndRows has drained them.
     */
    private DownloadManager downloadManager;
    private UrlDownloadManager urlDownloadManager;

    /**
     * True once both managers have been waited on. It stops waitComplete from being called twice
     * and tells the next walk that fresh managers are needed.
     */
    private boolean downloadManagersComplete;

    // processed drive item rows by external id
    private final Map<String, DriveItemRow> processedDriveItems = new HashMap<>();

    /**
     * External ids of folders seen per internal drive id. Because this is a set, a folder reported
     * on several pages is counted once in the processed folder figure.
     */
    private final Map<String, Set<String>> folderIdsByDriveId = new HashMap<>();
    /**
     * Filled only when countDiscoveredItems is set; foldCompletedDriveFileIds removes a drive's
     * set once its walk ends.
     */
    private final Map<String, Set<String>> fileIdsByDriveId = new HashMap<>();
    /**
     * Sum of the file set sizes of drives already finished, so totalFileIdCount stays correct
     * after their sets are dropped.
     */
    private long completedDriveFileIdCount;
    /**
     * Insertion-ordered, so processDeletedItems handles drives in the order they were walked.
     */
    private final Map<String, Set<String>> deletedIdsByDriveId = new LinkedHashMap<>();
    /**
     * Maps the internal id of a stored folder row to the id of the row that replaces it after a
     * rename or move; cleared after each drive.
     */
    private final Map<String, String> parentFolderChangedMap = new LinkedHashMap<>();
    /**
     * Old folder rows whose parent changed on the service side. After their children are repaired,
     * these get a delete row; folders that were only renamed do not.
     */
    private final Set<String> parentMovedFolderIds = new HashSet<>();
    /**
     * Cache of internal to external drive ids shared by getExistDriveItemRows and
     * processDeletedItems; it is never cleared, as drive ids stay valid across drives.
     */
    private final Map<String, String> externalDriveIdsByInternalId = new HashMap<>();
    /**
     * Cache of internal row id to external item id for parent rows, filled by
     * loadExternalParentIds.
     */
    private final Map<String, String> externalParentIdsByInternalId = new HashMap<>();

    /**
     * Folders created by cloneChildItem. They are added to the folder figures because the clones
     * are not added to folderIdsByDriveId.
     */
    private long clonedContainerCount;

    /**
     * When false, raiseDiscoveredCounters and reconcileDiscoveredCounters do nothing and file ids
     * are not collected.
     */
    private final boolean countDiscoveredItems;
    /**
     * Set only after reconciliation succeeds, so the finally block in voidHandle does not raise
     * the counters again over the repository figures.
     */
    private boolean discoveryReconciled;

    /**
     * Same as the three-argument form with discovered-item counting turned off.
     */
    public DriveItemDeltaBackupHandler(PointRow pointRow, String parentName) {
        this(pointRow, parentName, false);
    }

    public DriveItemDeltaBackupHandler(PointRow pointRow, String parentName, boolean countDiscoveredItems) {
        this.pointRow = pointRow;
        this.parentName = parentName;
        this.countDiscoveredItems = countDiscoveredItems;
    }

    /**
     * Order matters: managers are created and the detail trackers started before the transactional
     * walk, reconciliation runs only after the walk has committed, and the trackers are finished
     * on every path.
     */
    @Override
    protected void voidHandle() {
        // Guards the finally block, so finished() is never called on trackers whose started() was
        // not reached.
        var detailsStarted = false;
        try {
            this.downloadManager = new DownloadManager(getSessionFactory(), pointRow);
            this.urlDownloadManager = new UrlDownloadManager(getSessionFactory(), pointRow);
            getSessionFactory().getDetailedFolders().started();
            getSessionFactory().getDetailedFiles().started();
            detailsStarted = true;
            // The whole walk, including delete processing and carry-forward of unchanged files,
            // runs inside one transactional wrapper.
            TransactionalProvider.wrap(this::backupDriveItems, getSessionFactory());
            reconcileDiscoveredCounters();
        } catch (Throwable th) {
            // Workers are stopped before the failure is rethrown. stopDownloadManagers may throw
            // on its own when an out-of-memory error turns up while stopping.
            stopDownloadManagers(th);
            throw CommonException.build(th);
        } finally {
            if (detailsStarted) {
                // Covers failures and runs where reconciliation did not complete: the counters are
                // at least raised to the figures seen during the walk.
                if (!this.discoveryReconciled) {
                    raiseDiscoveredCounters();
                }
                getSessionFactory().getDetailedFiles().finished();
                getSessionFactory().getDetailedFolders().finished();
            }
        }
    }

    /**
     * Stops both download managers under one shared deadline. Workers still running
     * after the grace period are reported as a suppressed failure of the primary one.
     * An out-of-memory error seen while stopping is surfaced to the caller: it is
     * thrown with the primary failure suppressed, or suppressed into the primary
     * failure when that is already an out-of-memory error.
     */
    private void stopDownloadManagers(Throwable primaryFailure) {
        // The deadline is fixed before either shutdown call, so the two awaitStopped calls
        // together take at most the grace period.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(SHUTDOWN_GRACE_MILLIS);
        try {
            if (Objects.nonNull(this.urlDownloadManager)) {
                // Both managers are told to shut down before either is waited on, so their workers
                // stop in parallel.
                this.urlDownloadManager.shutdown();
            }
            if (Objects.nonNull(this.downloadManager)) {
                this.downloadManager.shutdown();
            }

            // Sum of the values returned by the two awaitStopped calls; any value above zero is
            // reported as workers left running.
            var stillRunning = 0;
            if (Objects.nonNull(this.urlDownloadManager)) {
                stillRunning += this.urlDownloadManager.awaitStopped(deadlineNanos);
            }
            if (Objects.nonNull(this.downloadManager)) {
                stillRunning += this.downloadManager.awaitStopped(deadlineNanos);
            }

            if (stillRunning > 0) {
                var message = String.format("Abandoned the backup with %d download worker(s) still running after %d s.",
                        stillRunning, SHUTDOWN_GRACE_MILLIS / Constants.MILLIS_IN_SECOND);
                getSessionFactory().warn(message);
                primaryFailure.addSuppressed(CommonException.build(message));
            }

            // Checked after the wait, so errors raised by workers while they stopped are included.
            var outOfMemory = combinedOutOfMemoryWhileStopping();
            if (Objects.nonNull(outOfMemory)) {
                if (ThrowableUtils.isOutOfMemory(primaryFailure)) {
                    // The primary failure is already OOM; keep it as the thrown cause.
                    primaryFailure.addSuppressed(outOfMemory);
                } else {
                    var promoted = CommonException.build(outOfMemory);
                    promoted.addSuppressed(primaryFailure);
                    throw promoted;
                }
            }
        } finally {
            // Runs even when an out-of-memory error is being thrown, so a lost interrupt is
            // restored on every exit path.
            if (wasInterruptedWhileStopping()) {
                // Restore this thread's interrupt flag.
                ThreadUtils.current().interrupt();
            }
        }
    }

    /**
     * Returns the out-of-memory error seen while stopping, or null when neither manager saw one.
     * If both did, the other manager's error is suppressed into the URL manager's error. The
     * identity check avoids adding an exception to itself, which Throwable.addSuppressed rejects.
     */
    private Throwable combinedOutOfMemoryWhileStopping() {
        var urlFailure = Objects.nonNull(urlDownloadManager) ? urlDownloadManager.outOfMemoryWhileStopping() : null;
        var graphFailure = Objects.nonNull(downloadManager) ? downloadManager.outOfMemoryWhileStopping() : null;
        if (Objects.isNull(urlFailure)) {
            return graphFailure;
        }
        if (Objects.nonNull(graphFailure) && graphFailure != urlFailure) {
            urlFailure.addSuppressed(graphFailure);
        }
        return urlFailure;
    }

    /**
     * True if either manager, where present, reports an interruption while stopping.
     */
    private boolean wasInterruptedWhileStopping() {
        return (Objects.nonNull(urlDownloadManager) && urlDownloadManager.wasInterruptedWhileStopping())
                || (Objects.nonNull(downloadManager) && downloadManager.wasInterruptedWhileStopping());
    }

    /**
     * Pages through the drives of this point 100 at a time and walks each non-deleted drive. It
     * then drains downloads and applies deletions. Paging stops at the first empty page, so a page
     * shorter than the limit still leads to one more query.
     */
    private void backupDriveItems() {
        // The return value is not used here.
        getSessionFactory().isAborted();
        var daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(100);
        List<DriveRow> driveRows;
        do {
            driveRows = getSessionFactory().getDaoFactory().getDriveDao()
                    .getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            // The offset moves on before the drives of this page are walked.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit());

            for (var driveRow : driveRows) {
                if (Objects.equals(driveRow.getStatus(), Status.DELETE)) {
                    continue;
                }
                var basePath = String.join("/", "drives", driveRow.getExternalId());
                // Every supported relationship is walked the same way through the drive's root
                // delta path; any other relationship ends the backup.
                switch (driveRow.getRelationship()) {
                    case USER:
                    case SITE:
                    case GROUP:
                        String path = String.join("/", basePath, "root", "delta");
                        backup(path, basePath, driveRow, false);
                        // The per-drive state is reset only after backup returns, since folder
                        // repair inside backup still reads it; the drive's file ids are folded
                        // into a count first.
                        foldCompletedDriveFileIds(driveRow);
                        parentFolderChangedMap.clear();
                        parentMovedFolderIds.clear();
                        processedDriveItems.clear();
                        break;
                    default:
                        throw CommonException.build("Unsupported relationship %s", driveRow.getRelationship());
                }
            }
        } while (!driveRows.isEmpty());
        // All downloads and row saves must finish before deletions are applied, so deletion sees
        // the rows written in this run.
        completeDownloadManagersAndRows();
        processDeletedItems();

        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)
                && ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            // In stream repository, if there is no change - still need to copy all old files.
            if (BackupUtil.isSyntheticType(getSessionFactory())) {
                // A separate pager of 1000 rows over the stored rows of this point and the ids
                // returned by getAllParentIds, filtered with the same status condition that
                // collectMissingDriveItemIds uses.
                daoCriteriaBuilder = DaoCriteria.newBuilder()
                        .setOffset(0)
                        .setLimit(1000);
                var driveItemFilter = new DriveItemRow();
                driveItemFilter.setColumnValue(DriveItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
                driveItemFilter.setColumnValue(IndexDefinition.POINT_ID, getSessionFactory().getDaoFactory().getPointDao()
                        .getAllParentIds(pointRow.getId()));
                List<DriveItemRow> existDriveItemRows;
                do {
                    existDriveItemRows = getSessionFactory().getDaoFactory().getDriveItemDao()
                            .getRecursive(driveItemFilter, daoCriteriaBuilder);
                    daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit());
                    // One heartbeat per page, so a long carry-forward is not taken for a stall.
                    recordActivity();
                    for (var driveItemRow : existDriveItemRows) {
                        // skip rows passed in current backup
                        if (Objects.equals(driveItemRow.getPointId(), pointRow.getId())) {
                            continue;
                        }
                        // Folders have no content to carry; they only count as processed.
                        if (driveItemRow.isContainer()) {
                            getSessionFactory().getDetailedFolders().getProcessedCount().incrementAndGet();
                            continue;
                        }
                        if (Objects.equals(driveItemRow.getStatus(), Status.DELETE)) {
                            continue;
                        }
                        // A row without a chunk count is one blob; otherwise each chunk from 1 to
                        // chunkCount is announced through a stub item. For example, chunkCount 3
                        // gives three fileNotChanged calls, for stubs 1, 2 and 3.
                        if (Objects.isNull(driveItemRow.getChunkCount())) {
                            getSessionFactory().getPipeProvider()
                                    .fileNotChanged(driveItemRow, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
                        } else {
                            for (var i = 1; i <= driveItemRow.getChunkCount(); i++) {
                                getSessionFactory().getPipeProvider()
                                        .fileNotChanged(OneDriveUtil.stubDriveItem(getSessionFactory(), driveItemRow, i),
                                                pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
                            }
                        }
                        getSessionFactory().getDetailedFiles().getProcessedCount().incrementAndGet();
                    }
                } while (!existDriveItemRows.isEmpty());
            }
        }

        // Raised again after carry-forward, since that phase increases the processed file count.
        raiseDiscoveredCounters();
    }

    /**
     * Keyed by the internal drive id. The set keeps insertion order and is shared by backup,
     * collectMissingDriveItemIds and processChildItems.
     */
    private Set<String> deletedIdsOf(DriveRow driveRow) {
        return deletedIdsByDriveId.computeIfAbsent(driveRow.getId(), driveId -> new LinkedHashSet<>());
    }

    private Set<String> folderIdsOf(DriveRow driveRow) {
        return folderIdsByDriveId.computeIfAbsent(driveRow.getId(), driveId -> new HashSet<>());
    }

    /**
     * Summed on each call, so the cost grows with the number of folders seen.
     */
    private long totalFolderIdCount() {
        return folderIdsByDriveId.values().stream().mapToLong(Set::size).sum();
    }

    // File ids are kept per drive and folded into a plain count once the drive completes.
    private Set<String> fileIdsOf(DriveRow driveRow) {
        return fileIdsByDriveId.computeIfAbsent(driveRow.getId(), driveId -> new HashSet<>());
    }

    /**
     * Counts finished drives through completedDriveFileIdCount and the current drive through its
     * live set.
     */
    private long totalFileIdCount() {
        return completedDriveFileIdCount + fileIdsByDriveId.values().stream().mapToLong(Set::size).sum();
    }

    /**
     * Drops the set of a finished drive but keeps its size, so memory holds only the current
     * drive's file ids.
     */
    private void foldCompletedDriveFileIds(DriveRow driveRow) {
        var fileIds = fileIdsByDriveId.remove(driveRow.getId());
        if (Objects.nonNull(fileIds)) {
            completedDriveFileIdCount += fileIds.size();
        }
    }

    // Raises the discovered counters so they never fall below the items observed
    // during the walk or the items already processed.
    private void raiseDiscoveredCounters() {
        if (!countDiscoveredItems) {
            return;
        }
        raiseDiscoveredCounter(getSessionFactory().getDetailedFolders(),
                totalFolderIdCount() + clonedContainerCount);
        raiseDiscoveredCounter(getSessionFactory().getDetailedFiles(), totalFileIdCount());
    }

    /**
     * Worked example: observed 40 and processed 55 give a floor of 55. A discovered count of 50
     * becomes 55, while a count of 70 stays at 70 because accumulateAndGet keeps the maximum.
     */
    private static void raiseDiscoveredCounter(DetailedInfo detailedInfo, long observed) {
        var floor = Math.max(observed, detailedInfo.getProcessedCount().get());
        detailedInfo.getDiscoveredCount().accumulateAndGet(floor, Math::max);
    }

    // After a completed walk, settles the discovered counters at the active item
    // counts stored in the repository for this point. A lookup failure keeps the
    // figures observed during the walk.
    private void reconcileDiscoveredCounters() {
        if (!countDiscoveredItems) {
            return;
        }
        try {
            var pointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
            // Counts are taken over this point and the ids returned by getAllParentIds, matching
            // the point chain used when rows are looked up during the walk.
            var counts = getSessionFactory().getDaoFactory().getDriveItemDao().getActiveCounts(pointIds);

            settleDiscoveredCounter(getSessionFactory().getDetailedFolders(), counts.getFolderCount());
            settleDiscoveredCounter(getSessionFactory().getDetailedFiles(), counts.getFileCount());

            // Cache the counts for later readers.
            getSessionFactory().putCachedValue(ActiveDriveItemCounts.class, counts);
            // Set only after both counters are settled and the counts are cached; any exception
            // before this leaves it false.
            discoveryReconciled = true;
            getSessionFactory().info("Reconciled document library discovery: {} folder(s), {} file(s)",
                    counts.getFolderCount(), counts.getFileCount());
        } catch (Exception ex) {
            // The counters set during the walk remain in place.
            getSessionFactory().isAborted();
            getSessionFactory().warn("Could not reconcile document library discovery against the repository; " +
                    "the progress denominator stays at the figure the walk observed");
            // The exception is passed to CommonException.ignore and not rethrown, so a completed
            // backup is not failed by a counting lookup.
            CommonException.ignore(ex);
        }
    }

    // The repository figure, floored at the processed count.
    private static void settleDiscoveredCounter(DetailedInfo detailedInfo, long activeCount) {
        detailedInfo.getDiscoveredCount().set(Math.max(activeCount, detailedInfo.getProcessedCount().get()));
    }

    // Signals activity so that long-running phases are not taken for a stalled backup.
    private void recordActivity() {
        getSessionFactory().getActivityHeartbeat().incrementAndGet();
    }

    /**
     * For each drive with pending deleted ids, loads every stored row with those external ids
     * across the point chain and writes a delete row for each live row of that drive. Blob content
     * is removed at most once per external id, and never for items that are still live in another
     * drive.
     */
    private void processDeletedItems() {
        for (var deletedIdsOfDrive : deletedIdsByDriveId.entrySet()) {
            var driveId = deletedIdsOfDrive.getKey();
            if (deletedIdsOfDrive.getValue().isEmpty()) {
                continue;
            }
            var externalDriveId = getExternalDriveId(driveId, externalDriveIdsByInternalId);
            recordActivity();
            var driveItemFilter = new DriveItemRow();
            // The external id column is given the deleted external ids collected for this drive.
            driveItemFilter.setColumnValue(DriveItemRow.EXTERNAL_ID_INDEX, new ArrayList<>(deletedIdsOfDrive.getValue()));
            driveItemFilter.setColumnValue(IndexDefinition.POINT_ID, getSessionFactory()
                    .getDaoFactory()
                    .getPointDao()
                    .getAllParentIds(pointRow.getId()));
            var existDriveItemRows = getSessionFactory().getDaoFactory().getDriveItemDao()
                .getRows(driveItemFilter);
            // Parent external ids are resolved first because getMovedExternalIds groups rows by
            // external parent.
            loadExternalParentIds(existDriveItemRows, externalParentIdsByInternalId);
            // External ids that still have a non-deleted latest row in a different drive; their
            // content must stay in the repository.
            var movedExternalIds = getMovedExternalIds(existDriveItemRows, externalDriveId,
                    externalDriveIdsByInternalId, externalParentIdsByInternalId);
            var contentRemovedExternalIds = new HashSet<String>();

            for (var driveItemRow : existDriveItemRows) {
                // Rows of the same external id stored under another drive are left alone.
                if (!Objects.equals(getExternalDriveId(driveItemRow.getDriveId(), externalDriveIdsByInternalId),
                        externalDriveId)) {
                    continue;
                }
                if (Objects.equals(driveItemRow.getStatus(), Status.DELETE)) {
                    continue;
                }
                recordActivity();
                // The add call is evaluated only for ids that are not moved, and it returns true
                // only the first time. For example, two live rows of one file under different
                // parents give one blob removal and two delete rows.
                deleteDriveItem(driveItemRow, !movedExternalIds.contains(driveItemRow.getExternalId())
                        && contentRemovedExternalIds.add(driveItemRow.getExternalId()));
            }
        }
    }

    /**
     * Groups rows by external id, then external drive id, then external parent id, and keeps the
     * row with the largest id in each group; on a tie the first row is kept. An external id is
     * returned when any kept row outside sourceExternalDriveId is not deleted. Example: file F
     * deleted in drive D1 but with a live latest row in drive D2 is returned; if its D2 row is a
     * delete row, it is not.
     */
    private Set<String> getMovedExternalIds(List<DriveItemRow> driveItemRows, String sourceExternalDriveId,
                                            Map<String, String> externalDriveIdsByInternalId,
                                            Map<String, String> externalParentIdsByInternalId) {
        var latestRowsByItemAndLocation = new HashMap<String, Map<String, Map<String, DriveItemRow>>>();
        for (var driveItemRow : driveItemRows) {
            var externalDriveId = getExternalDriveId(driveItemRow.getDriveId(), externalDriveIdsByInternalId);
            var externalParentId = getExternalParentId(driveItemRow.getParentId(), externalParentIdsByInternalId);
            latestRowsByItemAndLocation.computeIfAbsent(driveItemRow.getExternalId(), externalId -> new HashMap<>())
                    .computeIfAbsent(externalDriveId, driveId -> new HashMap<>())
                    .merge(externalParentId, driveItemRow, (first, second) ->
                            Comparator.comparing(DriveItemRow::getId).compare(first, second) >= 0 ? first : second);
        }
        return latestRowsByItemAndLocation.entrySet().stream()
                .filter(itemEntry -> itemEntry.getValue().entrySet().stream()
                        .filter(driveEntry -> !Objects.equals(driveEntry.getKey(), sourceExternalDriveId))
                        .flatMap(driveEntry -> driveEntry.getValue().values().stream())
                        .anyMatch(driveItemRow -> !Objects.equals(driveItemRow.getStatus(), Status.DELETE)))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Falls back to the internal id when the drive row is missing or has no external id. That
     * fallback is not cached, so the lookup is repeated on each call.
     */
    private String getExternalDriveId(String driveId, Map<String, String> externalDriveIdsByInternalId) {
        var externalDriveId = externalDriveIdsByInternalId.get(driveId);
        if (Objects.nonNull(externalDriveId)) {
            return externalDriveId;
        }
        var driveRow = getSessionFactory().getDaoFactory().getDriveDao().get(driveId);
        if (Objects.isNull(driveRow) || Objects.isNull(driveRow.getExternalId())) {
            return driveId;
        }
        externalDriveId = driveRow.getExternalId();
        externalDriveIdsByInternalId.put(driveId, externalDriveId);
        return externalDriveId;
    }

    /**
     * A null parent stays null, and a parent id with no cached external id is used unchanged, so
     * such rows are still grouped consistently.
     */
    private String getExternalParentId(String parentId, Map<String, String> externalParentIdsByInternalId) {
        if (Objects.isNull(parentId)) {
            return null;
        }
        return externalParentIdsByInternalId.getOrDefault(parentId, parentId);
    }

    /**
     * Resolves parent ids to external ids, first from rows already in the list, then by looking up
     * the rest in chunks of 100. For example, 250 unresolved ids lead to three lookups of 100, 100
     * and 50. Lookup rows whose id was not requested are ignored.
     */
    private void loadExternalParentIds(List<DriveItemRow> driveItemRows,
                                       Map<String, String> externalParentIdsByInternalId) {
        var referencedParentIds = driveItemRows.stream()
                .map(DriveItemRow::getParentId)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        driveItemRows.stream()
                .filter(row -> referencedParentIds.contains(row.getId()))
                .filter(row -> Objects.nonNull(row.getId()))
                .filter(row -> Objects.nonNull(row.getExternalId()))
                .forEach(row -> externalParentIdsByInternalId.put(row.getId(), row.getExternalId()));
        var unresolvedParentIds = referencedParentIds.stream()
                .filter(parentId -> !externalParentIdsByInternalId.containsKey(parentId))
                .collect(Collectors.toList());
        var lookupChunk = 100;
        for (var fromIndex = 0; fromIndex < unresolvedParentIds.size(); fromIndex += lookupChunk) {
            var parentIds = new ArrayList<>(unresolvedParentIds.subList(fromIndex,
                    Math.min(fromIndex + lookupChunk, unresolvedParentIds.size())));
            var parentFilter = new DriveItemRow();
            // The id column is given the chunk of internal parent ids.
            parentFilter.setColumnValue(DriveItemRow.ID_INDEX, parentIds);
            getSessionFactory().getDaoFactory().getDriveItemDao().getRows(parentFilter).stream()
                    .filter(parentRow -> parentIds.contains(parentRow.getId()))
                    .filter(parentRow -> Objects.nonNull(parentRow.getExternalId()))
                    .forEach(parentRow -> externalParentIdsByInternalId.put(parentRow.getId(), parentRow.getExternalId()));
        }
    }

    /**
     * Removes content as well, for callers that do not track moved items.
     */
    private void deleteDriveItem(DriveItemRow driveItemRow) {
        deleteDriveItem(driveItemRow, true);
    }

    /**
     * Writes a delete marker for the item in this point. In a stream repository the file's blobs
     * are removed first: one blob when there is no chunk count, or chunks 1 to chunkCount through
     * stub items. Folders never have blobs removed.
     */
    private void deleteDriveItem(DriveItemRow driveItemRow, boolean removeContent) {
        if (removeContent && ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory()) &&
                !driveItemRow.isContainer()) {
            if (Objects.isNull(driveItemRow.getChunkCount())) {
                File blobFile = getSessionFactory().getDaoFactory().getFileDao()
                        .getFile(driveItemRow, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
                getSessionFactory().getPipeProvider().fileRemoved(blobFile);
            } else {
                for (var i = 1; i <= driveItemRow.getChunkCount(); i++) {
                    File blobFile = getSessionFactory().getDaoFactory().getFileDao()
                            .getFile(OneDriveUtil.stubDriveItem(getSessionFactory(), driveItemRow, i),
                                    pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
                    getSessionFactory().getPipeProvider().fileRemoved(blobFile);
                }
            }
        }

        // The passed row object is reused: it gets a new id, this point's id and DELETE status,
        // and is saved as a new row, while the stored original keeps its own id.
        driveItemRow.generateId(getSessionFactory());
        driveItemRow.setPointId(pointRow.getId());
        driveItemRow.setStatus(Status.DELETE);
        getSessionFactory().getDaoFactory().getDriveItemDao().save(driveItemRow);
    }

    /**
     * Walks one drive's delta feed page by page. Deleted ids are tracked, items are converted and
     * matched against stored rows, changed folders are saved and changed files are queued. In
     * incremental runs, descendants of renamed or moved folders are then repaired. Finally the new
     * delta link is stored. When the stored link has expired, the drive is walked again as a full
     * scan through restartWithFullScan, and that walk does the rest.
     */
    private void backup(String path, String basePath, DriveRow driveRow, boolean fullScan) {
        // Needed when an earlier walk or a restart drained the managers, since drained managers
        // are not reused.
        ensureDownloadManagersRunning();
        var start = DatetimeUtils.nowMillis();
        var deltaStarted = false;
        // Only a full scan collects live ids; otherwise an immutable empty set is used and never
        // written.
        var fullScanExternalIds = fullScan ? new HashSet<String>() : Collections.<String>emptySet();
        // The latest state reported for an item wins, so an item deleted and then
        // restored within the delta stream is not removed.
        var deletedIds = deletedIdsOf(driveRow);
        // Uses the delta link stored for this drive unless this is a full scan or no link exists.
        var criteria = getDeltaLink(path, driveRow, fullScan);
        IteratorGate<DriveItem> iteratorGate = getSessionFactory().getGateFactory().getDriveItemGate().bind(criteria);
        // Fail after too many consecutive empty delta pages instead of running unbounded.
        var consecutiveEmptyPages = 0L;
        while (iteratorGate.hasNext()) {
            getSessionFactory().isAborted();
            List<DriveItem> driveItems;
            try {
                // A RESOURCE_GONE error is taken as an expired delta link. Any other error, or
                // RESOURCE_GONE during a full scan, is rethrown, so a full scan never restarts
                // itself.
                driveItems =  iteratorGate.next();
            } catch (CommonException ex) {
                if (!Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE)) {
                    throw ex;
                }
                if (fullScan) {
                    throw ex;
                }
                getSessionFactory().error(String.format("Start a full scan for \"%s\" drive. Delta token is gone...",
                        driveRow.getName()), ex);
                // The nested full-scan walk stores the delta link and runs folder repair itself,
                // so this walk returns without doing either.
                restartWithFullScan(path, basePath, driveRow, deltaStarted);
                return;
            }
            // Set after the first page that loads, so a restart drains the managers only if this
            // walk could have queued work.
            deltaStarted = true;
            recordActivity();
            if (driveItems.isEmpty()) {
                consecutiveEmptyPages++;
                // Example: with the limit of 1000, the 1000th empty page in a row throws; one
                // non-empty page in between starts the count again.
                if (consecutiveEmptyPages >= MAX_CONSECUTIVE_EMPTY_PAGES) {
                    throw CommonException.build("Drive \"%s\" returned %s consecutive empty delta pages; stopping the walk.",
                            driveRow.getName(), consecutiveEmptyPages);
                }
                continue;
            }
            consecutiveEmptyPages = 0;
            driveItems = canonicaliseByLastOccurrence(driveItems);

            // Ids with a deleted entry are removed from the live set, so the set ends up holding
            // items whose last reported state was live.
            if (fullScan) {
                for (var driveItem : driveItems) {
                    var externalId = driveItem.getId();
                    if (StringUtils.isEmpty(externalId)) {
                        continue;
                    }
                    if (driveItem.getDeleted() == null) {
                        fullScanExternalIds.add(externalId);
                    } else {
                        fullScanExternalIds.remove(externalId);
                    }
                }
            }

            // Runs over every canonical item, including OneNote ones. A OneNote item, deleted or
            // not, takes the else branch, so it also clears an earlier pending deletion of that
            // id.
            for (var driveItem : driveItems) {
                // Items with a deleted facet are collected for deletion; OneNote items are ignored.
                if (driveItem.getDeleted() != null && !isOneNoteItem(driveItem)) {
                    deletedIds.add(driveItem.getId());
                } else {
                    deletedIds.remove(driveItem.getId());
                }
            }

            // Ignore deleted and OneNote items.
            var filteredDriveItems =
                    driveItems.stream()
                            .filter(driveItem -> driveItem.getDeleted() == null)
                            .filter(driveItem -> !isOneNoteItem(driveItem))
                            .collect(Collectors.toList());

            // A page whose items were all deleted, OneNote, parentless or malware gives no
            // wrappers and skips the counters and saving below.
            var driveItemWrappers = convertDriveItems(filteredDriveItems, driveRow);
            if (driveItemWrappers.isEmpty()) {
                continue;
            }
            // remember the latest row per external id
            driveItemWrappers.stream()
                    .map(DriveItemWrapper::getDriveItemRow)
                    .forEach(row -> processedDriveItems.put(row.getExternalId(), row));

            // Stored and changed folders both count toward the processed folder figure.
            folderIdsOf(driveRow).addAll(driveItemWrappers.stream()
                    .map(DriveItemWrapper::getDriveItemRow)
                    .filter(DriveItemRow::isContainer)
                    .map(DriveItemRow::getExternalId)
                    .collect(Collectors.toSet()));

            if (countDiscoveredItems) {
                fileIdsOf(driveRow).addAll(driveItemWrappers.stream()
                        .map(DriveItemWrapper::getDriveItemRow)
                        .filter(driveItemRow -> !driveItemRow.isContainer())
                        .map(DriveItemRow::getExternalId)
                        .collect(Collectors.toSet()));
            }

            // Stored items are neither saved nor downloaded; they are only counted and remembered
            // above.
            var notStoredDriveItems = driveItemWrappers.stream()
                    .filter(n -> !n.isStored())
                    .collect(Collectors.toList());

            // Set rather than added, because the folder set already removes folders repeated
            // across pages.
            getSessionFactory().getDetailedFolders().getProcessedCount().set(totalFolderIdCount() + clonedContainerCount);
            // Save containers to db
            var containerCount =
                    getSessionFactory().getDaoFactory().getDriveItemDao().saveTotal(notStoredDriveItems.stream()
                            .map(DriveItemWrapper::getDriveItemRow)
                            .filter(DriveItemRow::isContainer)
                            .collect(Collectors.toList()));
            getSessionFactory().getDetailedFolders().getSavedCount().addAndGet(containerCount);

            // Add files to download queue
            for (var wrapper : notStoredDriveItems) {
                var driveItemRow = wrapper.getDriveItemRow();
                if (driveItemRow.isContainer()) {
                    continue;
                }
                // A size of exactly 0 is written without a download. Any other size, including a
                // missing one, is queued.
                if (Objects.equals(wrapper.getDriveItem().getSize(), 0L)) {
                    OneDriveUtil.downloadEmptyFile(getSessionFactory(), driveItemRow, pointRow);
                } else {
                    addToDownloadQueue(basePath, driveItemRow, wrapper.getDriveItem().getDownloadUrl());
                }
            }

            raiseDiscoveredCounters();

            getSessionFactory().info("Saved drive folder count: \"{}\".", containerCount);
            getSessionFactory().info("Total saved folders: \"{}\", files: {}.",
                    getSessionFactory().getDetailedFolders().getSavedCount().get(),
                    getSessionFactory().getDetailedFiles().getSavedCount().get());
        }
        // Runs after the last page, when the live id set is complete.
        if (fullScan) {
            collectMissingDriveItemIds(driveRow, fullScanExternalIds);
        }

        // Repair runs only in incremental backups where at least one folder was renamed or moved
        // during this drive's walk.
        if (pointRow.getType() == BackupType.INCREMENTAL && !parentFolderChangedMap.isEmpty()) {
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                // In a stream repository, pending downloads and row saves finish before child rows
                // are read from storage.
                completeDownloadManagersAndRows();
            }
            for (var oldParentFolderId : parentFolderChangedMap.keySet()) {
                // A null result means the replacement chain loops, and that folder is skipped.
                var finalFolderId = resolveFinalFolderId(oldParentFolderId);
                if (Objects.isNull(finalFolderId)) {
                    continue;
                }
                var oldParentFolderRow =
                        getSessionFactory().getDaoFactory().getDriveItemDao().get(oldParentFolderId);
                var newParentFolderRow =
                        getSessionFactory().getDaoFactory().getDriveItemDao().get(finalFolderId);
                // Children are copied from the old folder row to the new one, recursively for
                // subfolders.
                processChildItems(basePath, oldParentFolderRow.getId(), newParentFolderRow.getId(), driveRow);
                if (parentMovedFolderIds.contains(oldParentFolderId)) {
                    deleteDriveItem(oldParentFolderRow);
                }
            }
        }
        raiseDiscoveredCounters();

        // Stored as the internal drive id and the link joined by "|"; getDeltaLink reads it back
        // on the next run.
        var deltaLink = iteratorGate.getDeltaLink();
        getSessionFactory().getDaoFactory()
            .getPointAttributeDao()
            .save(RepositoryUtil.createStringPointAttribute(getSessionFactory(), pointRow,
                AttributeCode.DELTA_LINK, String.join("|", driveRow.getId(), deltaLink)));
        getSessionFactory().elapsed(start, "Finished discovery OneDrives");
    }

    // Keeps one entry per id, at the position of its first occurrence but holding
    // the state of its last occurrence in the page.
    private List<DriveItem> canonicaliseByLastOccurrence(List<DriveItem> driveItems) {
        var lastById = new HashMap<String, DriveItem>();
        for (var driveItem : driveItems) {
            if (!StringUtils.isEmpty(driveItem.getId())) {
                lastById.put(driveItem.getId(), driveItem);
            }
        }
        var canonicalDriveItems = new ArrayList<DriveItem>();
        var emittedIds = new HashSet<String>();
        for (var driveItem : driveItems) {
            var externalId = driveItem.getId();
            if (StringUtils.isEmpty(externalId)) {
                canonicalDriveItems.add(driveItem);
            } else if (emittedIds.add(externalId)) {
                canonicalDriveItems.add(lastById.get(externalId));
            }
        }
        return canonicalDriveItems;
    }

    /**
     * Follows old-to-new links to the last row. Example: X→Y and Y→Z resolve X to Z, while X→Y and
     * Y→X return null after the warning.
     */
    private String resolveFinalFolderId(String oldParentFolderId) {
        var finalFolderId = parentFolderChangedMap.get(oldParentFolderId);
        // Follow the replacement chain; a visited set stops cycles
        // (A → B → … → Z → A), in which case descendant repair is skipped.
        var visitedFolderIds = new HashSet<String>();
        visitedFolderIds.add(oldParentFolderId);
        while (Objects.nonNull(finalFolderId)) {
            if (!visitedFolderIds.add(finalFolderId)) {
                getSessionFactory().warn("Skipping descendant repair for folder \"{}\": replacement chain has no final row.",
                        oldParentFolderId);
                return null;
            }
            var nextFolderId = parentFolderChangedMap.get(finalFolderId);
            if (Objects.isNull(nextFolderId)) {
                return finalFolderId;
            }
            finalFolderId = nextFolderId;
        }
        return finalFolderId;
    }

    /**
     * After a full scan, makes the pending deletions match the scan. Ids seen live are removed
     * from the deleted set, and every live stored row of this drive in the point chain whose
     * external id the scan did not report is added. Example: stored items A, B and C with a scan
     * reporting A and C add B.
     */
    private void collectMissingDriveItemIds(DriveRow driveRow, Set<String> fullScanExternalIds) {
        var deletedIds = deletedIdsOf(driveRow);
        deletedIds.removeAll(fullScanExternalIds);

        DaoCriteria.Builder criteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(1000);
        var driveItemFilter = new DriveItemRow();
        driveItemFilter.setDriveId(driveRow.getId());
        driveItemFilter.setColumnValue(DriveItemRow.STATUS_INDEX, Condition.create(Status.DELETE));
        // The point id column is given the ids returned by getAllParentIds, limiting rows to this
        // point's chain.
        driveItemFilter.setColumnValue(DriveItemRow.POINT_ID_INDEX, getSessionFactory()
                .getDaoFactory()
                .getPointDao()
                .getAllParentIds(pointRow.getId()));

        List<DriveItemRow> rows;
        do {
            rows =  getSessionFactory()
                    .getDaoFactory()
                    .getDriveItemDao()
                    .getRecursive(driveItemFilter, criteriaBuilder);
            // The offset moves on before this page is filtered.
            criteriaBuilder.setOffset(criteriaBuilder.getOffset() + criteriaBuilder.getLimit());
            rows.stream()
                    .filter(row -> !Objects.equals(row.getStatus(), Status.DELETE))
                    .map(DriveItemRow::getExternalId)
                    .filter(StringUtils::notEmpty)
                    .filter(id -> !fullScanExternalIds.contains(id))
                    .forEach(deletedIds::add);
        } while (!rows.isEmpty());
    }

    /**
     * Downloads already queued by the interrupted walk finish before the full scan starts; the
     * full scan then gets new managers.
     */
    private void restartWithFullScan(String path, String basePath, DriveRow driveRow, boolean deltaStarted) {
        if (deltaStarted) {
            completeDownloadManagersAndRows();
        }
        backup(path, basePath, driveRow, true);
    }

    /**
     * Does nothing while the current managers are still accepting work.
     */
    private void ensureDownloadManagersRunning() {
        if (!downloadManagersComplete) {
            return;
        }
        downloadManager = new DownloadManager(getSessionFactory(), pointRow);
        urlDownloadManager = new UrlDownloadManager(getSessionFactory(), pointRow);
        downloadManagersComplete = false;
    }

    /**
     * Waits on the URL manager first, then the other manager, and only once until they are
     * replaced. RowSaverProcess.await runs on every call, so rows saved after the managers
     * finished are also flushed.
     */
    private void completeDownloadManagersAndRows() {
        if (!downloadManagersComplete) {
            urlDownloadManager.waitComplete();
            downloadManager.waitComplete();
            downloadManagersComplete = true;
        }
        ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
    }

    /**
     * Copies each live child of the old folder row under the new folder row. Children deleted in
     * this run, or moved elsewhere in this run, are skipped. The state this run reported for a
     * child is preferred over its stored row. Subfolders recurse through cloneChildItem.
     */
    private void processChildItems(String basePath, String oldParentFolderId, String newParentFolderId, DriveRow driveRow) {
        var existDriveItemRows = getSessionFactory().getDaoFactory().getDriveItemDao()
                .getActiveItemRows(pointRow, oldParentFolderId);
        var streamRepository = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory());
        // Stays empty for stream repositories, which have already flushed their rows before
        // repair.
        var unpersistedChildRows = Collections.<DriveItemRow>emptyList();
        if (!streamRepository) {
            var existExternalIds = existDriveItemRows.stream()
                    .map(DriveItemRow::getExternalId)
                    .collect(Collectors.toSet());
            // Children reported in this run under the old folder row that the stored-row query did
            // not return.
            unpersistedChildRows = processedDriveItems.values().stream()
                    .filter(row -> Objects.equals(row.getParentId(), oldParentFolderId))
                    .filter(row -> !existExternalIds.contains(row.getExternalId()))
                    .collect(Collectors.toList());
        }
        var deletedIds = deletedIdsOf(driveRow);
        for (var existDriveItemRow : existDriveItemRows) {
            if (deletedIds.contains(existDriveItemRow.getExternalId())) {
                continue;
            }
            var sourceDriveItemRow = existDriveItemRow;
            var processedDriveItemRow = processedDriveItems.get(existDriveItemRow.getExternalId());
            if (Objects.nonNull(processedDriveItemRow)) {
                var processedParentId = processedDriveItemRow.getParentId();
                // The child was reported in this run under a different parent, so it belongs to
                // that parent and is not copied here.
                if (!Objects.equals(processedParentId, oldParentFolderId)) {
                    continue;
                }
                // In a stream repository, a child is copied only when its processed row is the
                // stored row itself, meaning it was unchanged in this run.
                if (streamRepository &&
                        !Objects.equals(processedDriveItemRow.getId(), existDriveItemRow.getId())) {
                    continue;
                }
                sourceDriveItemRow = processedDriveItemRow;
            }
            cloneChildItem(basePath, sourceDriveItemRow, existDriveItemRow, newParentFolderId, driveRow);
        }
        // Non-stream repository: also clone children known only from the rows processed in this run.
        for (var unpersistedChildRow : unpersistedChildRows) {
            if (deletedIds.contains(unpersistedChildRow.getExternalId())) {
                continue;
            }
            // Identity check: the row is skipped when a later row for the same external id has
            // replaced it in processedDriveItems.
            if (processedDriveItems.get(unpersistedChildRow.getExternalId()) != unpersistedChildRow) {
                continue;
            }
            cloneChildItem(basePath, unpersistedChildRow, unpersistedChildRow, newParentFolderId, driveRow);
        }
    }

    /**
     * The clone is recorded as the processed row for its external id, so later lookups see its new
     * parent. A folder clone is saved and its old children are copied under it. A file is carried
     * forward in a stream repository, or otherwise queued for download with no URL, which sends it
     * to the content-path download.
     */
    private void cloneChildItem(String basePath, DriveItemRow sourceDriveItemRow,
                                DriveItemRow childDriveItemRow, String newParentFolderId,
                                DriveRow driveRow) {
        var newDriveItemRow = cloneDriveItemRow(sourceDriveItemRow, newParentFolderId);
        processedDriveItems.put(newDriveItemRow.getExternalId(), newDriveItemRow);
        if (newDriveItemRow.isContainer()) {
            getSessionFactory().getDaoFactory().getDriveItemDao().save(newDriveItemRow);
            clonedContainerCount += 1;
            getSessionFactory().getDetailedFolders().getProcessedCount().incrementAndGet();
            getSessionFactory().getDetailedFolders().getSavedCount().incrementAndGet();
            // Recursion reads children of the old child folder id and places them under the
            // clone's new id.
            processChildItems(basePath, childDriveItemRow.getId(), newDriveItemRow.getId(), driveRow);
        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            carryForwardClonedFile(newDriveItemRow);
        } else {
            addToDownloadQueue(basePath, newDriveItemRow, null);
        }
    }

    /**
     * Saves the cloned file row and counts it as processed and saved. Only for synthetic backups
     * are its existing blobs announced as unchanged: once, or once per chunk.
     */
    private void carryForwardClonedFile(DriveItemRow driveItemRow) {
        getSessionFactory().getDaoFactory().getDriveItemDao().save(driveItemRow);
        if (BackupUtil.isSyntheticType(getSessionFactory())) {
            if (Objects.isNull(driveItemRow.getChunkCount())) {
                getSessionFactory().getPipeProvider().fileNotChanged(
                        driveItemRow, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
            } else {
                for (var i = 1; i <= driveItemRow.getChunkCount(); i++) {
                    getSessionFactory().getPipeProvider().fileNotChanged(
                            OneDriveUtil.stubDriveItem(getSessionFactory(), driveItemRow, i),
                            pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
                }
            }
        }
        getSessionFactory().getDetailedFiles().getProcessedCount().incrementAndGet();
        getSessionFactory().getDetailedFiles().getSavedCount().incrementAndGet();
    }

    /**
     * Builds a new ACTIVE row in this point under the new parent with the source row's fields,
     * keeping the same external id, chunk count and hash.
     */
    private DriveItemRow cloneDriveItemRow(DriveItemRow driveItemRow, String newParentFolderId) {
        var row = new DriveItemRow();
        row.generateId(getSessionFactory());
        row.setPointId(pointRow.getId());
        row.setStatus(Status.ACTIVE);
        row.setParentId(newParentFolderId);
        row.setDriveId(driveItemRow.getDriveId());
        row.setName(driveItemRow.getName());
        row.setExternalId(driveItemRow.getExternalId());
        row.setCreated(driveItemRow.getCreated());
        row.setModified(driveItemRow.getModified());
        row.setSize(driveItemRow.getSize());
        row.setContainer(driveItemRow.isContainer());
        row.setETag(driveItemRow.getETag());
        row.setHash(driveItemRow.getHash());
        row.setModifiedBy(driveItemRow.getModifiedBy());
        row.setChunkCount(driveItemRow.getChunkCount());
        // Recompute the checksum for the new parent.
        row.setChecksum(checksumOf(row));
        return row;
    }

    /**
     * Builds the checksum input from only the name, hash, created, modified, parent id and
     * external id. The name is first passed through StringUtils.correctValue with an empty default
     * and MAX_DRIVE_ITEM_NAME_LENGTH, so the result depends only on these fields.
     */
    private static String checksumOf(DriveItemRow driveItemRow) {
        var checksumRow = new DriveItemRow();
        checksumRow.setName(StringUtils.correctValue(driveItemRow.getName(), "", OneDriveUtil.MAX_DRIVE_ITEM_NAME_LENGTH));
        checksumRow.setHash(driveItemRow.getHash());
        checksumRow.setCreated(driveItemRow.getCreated());
        checksumRow.setModified(driveItemRow.getModified());
        checksumRow.setParentId(driveItemRow.getParentId());
        checksumRow.setExternalId(driveItemRow.getExternalId());
        return RowUtils.checksum(checksumRow, DRIVE_ITEM_CHECKSUM_INDEXES);
    }

    /**
     * True for items flagged as OneNote packages, or whose name ends with ".one" or ".onetoc2".
     */
    private boolean isOneNoteItem(DriveItem driveItem) {
        return driveItem.isOneNotePackage() || (driveItem.getName() != null && driveItem.getName().endsWith(".one")) ||
                driveItem.getName() != null && driveItem.getName().endsWith(".onetoc2");
    }

    /**
     * Uses the URL manager when it exists and a download URL is given. Otherwise it requests the
     * item's content path under basePath, asking for an octet stream with connect and read
     * timeouts taken for attempt 2.
     */
    private void addToDownloadQueue(String basePath, DriveItemRow driveItemRow, String downloadUrl) {
        if ( urlDownloadManager != null && StringUtils.notEmpty(downloadUrl)) {
            urlDownloadManager.handle(downloadUrl, basePath, driveItemRow);
        } else {
            downloadManager.handle(Office365Util.createCriteriaV1(String.join("/", basePath, "items", driveItemRow.getExternalId(), "content"))
                    .setHeader("Accept", "application/octet-stream")
                    .setConnectTimeout(RestUtil.getTimeoutByAttempt(2))
                    .setReadTimeout(RestUtil.getTimeoutByAttempt(2)), driveItemRow);
        }
    }

    /**
     * Turns a page of delta items into wrappers, parents first. Items whose parent reference has
     * an empty id are dropped. Each item is matched against stored rows, given a parent row id and
     * a checksum, and marked stored or new. Malware items are reported and left out. New folders
     * whose name or parent changed are recorded for repair.
     */
    private List<DriveItemWrapper> convertDriveItems(List<DriveItem> driveItems, DriveRow driveRow) {
        // The passed list itself is modified, so the caller's filtered list also loses these
        // items.
        driveItems.removeIf(n -> StringUtils.isEmpty(n.getParentReference().getId()));

        var driveItemWrappers = new ArrayList<DriveItemWrapper>();
        if (!driveItems.isEmpty()) {
            var existDriveItemRows = getExistDriveItemRows(driveItems, driveRow);
            // The parents-first order lets a child find its parent's new row among the wrappers
            // built earlier from the same page.
            for (var driveItem : orderDriveItemsByHierarchy(driveItems)) {
                var driveItemRow = ApplicationContextProvider.getConversionService()
                        .convert(driveItem, DriveItemRow.class);
                if (Objects.nonNull(driveItemRow)) {
                    driveItemRow.setDriveId(driveRow.getId());
                    driveItemRow.setPointId(pointRow.getId());
                    driveItemRow.setStatus(Status.ACTIVE);
                }
                var existDriveItemRow = findDriveItemRow(existDriveItemRows, driveItem.getId());

                // Rows built from this page take priority over stored rows, so a child of a
                // changed folder points at that folder's new row id.
                var parentDriveItemRow = findDriveItemRow(driveItemWrappers.stream()
                        .map(DriveItemWrapper::getDriveItemRow)
                        .collect(Collectors.toList()), driveItem.getParentReference().getId());

                if (Objects.isNull(parentDriveItemRow)) {
                    parentDriveItemRow = findDriveItemRow(existDriveItemRows, driveItem.getParentReference().getId());
                }
                if (Objects.nonNull(driveItemRow)) {
                    if (Objects.nonNull(parentDriveItemRow)) {
                        driveItemRow.setParentId(parentDriveItemRow.getId());
                    }
                    // Computed only after the parent id has been set, so the checksum reflects the
                    // resolved parent.
                    driveItemRow.setChecksum(RowUtils.checksum(driveItemRow, DRIVE_ITEM_CHECKSUM_INDEXES));
                }
                // The location starts with an empty segment, so it begins with "/". Example:
                // parent path "site-a/Documents", ancestor "Reports" and name "x.bin" give
                // "/site-a/Documents/Reports/x.bin".
                if (driveItem.isMalware()) {
                    var driveItemRows = OneDriveUtil.getFullDriveItemPathRowsByMappers(getSessionFactory(), driveItemRow, driveItemWrappers);
                    List<String> paths = new ArrayList<>();
                    paths.add("");

                    String parentPath = getParentPath(driveRow, driveItem);
                    if (parentPath != null) {
                        paths.add(parentPath);
                    }

                    paths.addAll(driveItemRows.stream()
                            .map(DriveItemRow::getName)
                            .collect(Collectors.toList()));
                    paths.add(driveItem.getName());

                    String path = String.join("/", paths);
                    String skipReason = String.format("File detected as malware on MS side \"%s\" => \"%s\"",
                            driveItem.getId(), path);

                    getSessionFactory().warn(skipReason);
                    getSessionFactory().addWarning(NotificationService.ID.error302,
                            new ExtendedInfo().setInternalId(driveItem.getId())
                                    .setLocation(path)
                                    .setSourceObject(driveItem.getName())
                                    .setSystemErrorCode(NotificationService.ID.error302.name())
                                    .setErrorDescription(skipReason));

                    continue;
                }

                var driveItemWrapper = new DriveItemWrapper();
                if (Objects.nonNull(driveItemRow)) {
                    // Left false when conversion returned null, so such an item is treated as not
                    // stored.
                    driveItemWrapper.setStored(isStored(existDriveItemRow, driveItemRow, driveItem));
                }
                if (driveItemWrapper.isStored()) {
                    // A stored wrapper holds the existing row and no drive item, so it is never
                    // saved or downloaded.
                    driveItemWrapper.setDriveItemRow(existDriveItemRow);
                } else {
                    if (Objects.nonNull(driveItemRow)) {
                        // A changed item gets a new row id; the stored row of the earlier point
                        // stays as it was.
                        driveItemRow.generateId(getSessionFactory());
                        driveItemRow.setName(driveItem.getName());
                    }
                    driveItemWrapper.setDriveItemRow(driveItemRow);
                    driveItemWrapper.setDriveItem(driveItem);
                    if (existDriveItemRow != null && driveItemRow != null && driveItemRow.isContainer()) {
                        if (existDriveItemRow.getExternalId().equals(driveItemRow.getExternalId())) {
                            // Only the first change seen for an old folder row is recorded, so a
                            // later page cannot repoint the link.
                            if (!parentFolderChangedMap.containsKey(existDriveItemRow.getId())) {
                                var parentRowChanged = !Objects.equals(existDriveItemRow.getParentId(), driveItemRow.getParentId());
                                if (!Objects.equals(existDriveItemRow.getName(), driveItemRow.getName()) || parentRowChanged) {
                                    parentFolderChangedMap.put(existDriveItemRow.getId(), driveItemRow.getId());
                                    // The folder counts as moved only when its parent changed in
                                    // terms of external ids as well, not merely because the parent
                                    // row was given a new id.
                                    if (parentRowChanged && hasExternalParentChanged(existDriveItemRow, driveItemRow,
                                            driveItem.getParentReference().getId())) {
                                        parentMovedFolderIds.add(existDriveItemRow.getId());
                                    }
                                }
                            }
                        }
                    }
                }
                driveItemWrappers.add(driveItemWrapper);
            }
        }
        return driveItemWrappers;
    }

    // Orders the items of a batch so that a parent comes before its children.
    private List<DriveItem> orderDriveItemsByHierarchy(List<DriveItem> driveItems) {
        var driveItemsById = new HashMap<String, DriveItem>();
        for (var driveItem : driveItems) {
            if (!StringUtils.isEmpty(driveItem.getId())) {
                // the last occurrence of an id wins
                driveItemsById.put(driveItem.getId(), driveItem);
            }
        }
        var orderedDriveItems = new ArrayList<DriveItem>();
        var visitedIds = new HashSet<String>();
        var visitingIds = new HashSet<String>();
        for (var driveItem : driveItems) {
            addDriveItemParentFirst(StringUtils.isEmpty(driveItem.getId())
                    ? driveItem : driveItemsById.get(driveItem.getId()),
                    driveItemsById, visitedIds, visitingIds, orderedDriveItems);
        }
        return orderedDriveItems;
    }

    /**
     * Depth-first: a parent present in the batch is added before the item itself. Example: B
     * (parent A) and A (parent not in the batch) come out as [A, B]. The visiting set stops a
     * parent cycle by returning early instead of recursing forever.
     */
    private void addDriveItemParentFirst(DriveItem driveItem, Map<String, DriveItem> driveItemsById,
                                         Set<String> visitedIds, Set<String> visitingIds,
                                         List<DriveItem> orderedDriveItems) {
        var driveItemId = driveItem.getId();
        if (StringUtils.isEmpty(driveItemId)) {
            orderedDriveItems.add(driveItem);
            return;
        }
        // Already added, or already on the current path, which means a cycle.
        if (visitedIds.contains(driveItemId) || !visitingIds.add(driveItemId)) {
            return;
        }
        var parentReference = driveItem.getParentReference();
        if (Objects.nonNull(parentReference)) {
            var parentDriveItem = driveItemsById.get(parentReference.getId());
            if (Objects.nonNull(parentDriveItem)) {
                addDriveItemParentFirst(parentDriveItem, driveItemsById,
                        visitedIds, visitingIds, orderedDriveItems);
            }
        }
        visitingIds.remove(driveItemId);
        if (visitedIds.add(driveItemId)) {
            orderedDriveItems.add(driveItem);
        }
    }

    /**
     * Folders count as stored when the name and resolved parent match, whatever their checksum.
     * Files count as stored only on an exact checksum match.
     */
    private boolean isStored(DriveItemRow existDriveItemRow, DriveItemRow driveItemRow, DriveItem driveItem) {
        if (Objects.isNull(existDriveItemRow)) {
            return false;
        } else {
            if (driveItemRow.isContainer()) {
                return Objects.equals(existDriveItemRow.getName(), driveItem.getName()) &&
                        Objects.equals(existDriveItemRow.getParentId(), driveItemRow.getParentId());
            } else {
                return Objects.equals(existDriveItemRow.getChecksum(), driveItemRow.getChecksum());
            }
        }
    }

    /**
     * Compares the external id of the stored parent with the parent the service reports now. A
     * missing stored parent row, or a null on only one side, counts as changed.
     */
    private boolean hasExternalParentChanged(DriveItemRow existDriveItemRow, DriveItemRow driveItemRow,
                                             String currentParentExternalId) {
        if (Objects.equals(existDriveItemRow.getParentId(), driveItemRow.getParentId())) {
            return false;
        }
        if (Objects.isNull(existDriveItemRow.getParentId()) || Objects.isNull(driveItemRow.getParentId())) {
            return true;
        }
        var existingParentRow = getSessionFactory().getDaoFactory().getDriveItemDao()
                .get(existDriveItemRow.getParentId());
        return Objects.isNull(existingParentRow) ||
                !Objects.equals(existingParentRow.getExternalId(), currentParentExternalId);
    }

    /**
     * Site drives derive the path from the item URL; other drives use the handler's parentName.
     * The result can be null.
     */
    private String getParentPath(DriveRow driveRow, DriveItem driveItem) {
        String parentPath = null;
        if (driveRow.getRelationship() == DriveRelationship.SITE) {
            parentPath = getSiteHierarchyFromSharePointWebUrl(driveItem.getDownloadUrl(), driveRow.getType());
        } else {
            parentPath = parentName;
        }
        return parentPath;
    }

    /**
     * Takes the part after the first "/sites/" and cuts it at "/_layouts/". Document libraries get
     * "/Documents" appended. Example: a URL whose tail is "/sites/team/_layouts/x" gives "team",
     * or "team/Documents" for a document library. Returns null when the URL is empty or has no
     * "/sites/".
     */
    private String getSiteHierarchyFromSharePointWebUrl(String webUrl, DriveType driveType) {
        String sitePath = null;
        if (StringUtils.notEmpty(webUrl)) {
            //find sites
            String[] urlParts = webUrl.split("/sites/");
            if (urlParts.length > 1) {
                sitePath = urlParts[1];
            }

            if (StringUtils.notEmpty(sitePath) && sitePath.contains("/_layouts/")) {
                urlParts = sitePath.split("/_layouts/");
                if (urlParts.length > 0) {
                    sitePath = urlParts[0];
                }
            }
            if (StringUtils.notEmpty(sitePath) && driveType == DriveType.DOCUMENT_LIBRARY) {
                sitePath += "/Documents";
            }
        }
        return sitePath;
    }

    /**
     * Returns the first match. Because getExistDriveItemRows sorts by id descending, that is the
     * newest live row for the external id.
     */
    private DriveItemRow findDriveItemRow(List<DriveItemRow> existDriveItemRows, String externalId) {
        return existDriveItemRows.stream().filter(n -> Objects.equals(n.getExternalId(), externalId)).findFirst().orElse(null);
    }

    /**
     * Loads stored rows of this drive in the point chain for the page's items and their parents.
     * It keeps the row with the largest id for each external id, drive and parent, drops delete
     * markers, and returns the rest newest first.
     */
    private List<DriveItemRow> getExistDriveItemRows(List<DriveItem> driveItems, DriveRow driveRow) {
        var driveItemFilter = getDriveItemFilter(driveItems, driveRow);
        if (Objects.isNull(driveItemFilter)) {
            return Collections.emptyList();
        }
        var existDriveItemRows = getSessionFactory().getDaoFactory().getDriveItemDao().getRows(driveItemFilter);
        // The current drive is cached first, so rows of this drive resolve to its external id
        // without a lookup.
        externalDriveIdsByInternalId.put(driveRow.getId(), driveRow.getExternalId());
        loadExternalParentIds(existDriveItemRows, externalParentIdsByInternalId);

        var latestRowsByItemAndLocation = new HashMap<String, Map<String, Map<String, DriveItemRow>>>();
        for (var driveItemRow : existDriveItemRows) {
            var externalDriveId = getExternalDriveId(driveItemRow.getDriveId(), externalDriveIdsByInternalId);
            var externalParentId = getExternalParentId(driveItemRow.getParentId(), externalParentIdsByInternalId);
            latestRowsByItemAndLocation.computeIfAbsent(driveItemRow.getExternalId(), externalId -> new HashMap<>())
                    .computeIfAbsent(externalDriveId, driveId -> new HashMap<>())
                    .merge(externalParentId, driveItemRow, (first, second) ->
                            Comparator.comparing(DriveItemRow::getId).compare(first, second) >= 0 ? first : second);
        }
        return latestRowsByItemAndLocation.values().stream()
                .flatMap(rowsByDrive -> rowsByDrive.values().stream())
                .flatMap(rowsByParent -> rowsByParent.values().stream())
                .filter(n -> !Objects.equals(n.getStatus(), Status.DELETE))
                .sorted(Comparator.comparing(DriveItemRow::getId).reversed())
                .collect(Collectors.toList());
    }

    /**
     * Collects the distinct non-empty external ids of the items and of their parents, so parent
     * rows are loaded in the same query. Returns null when there are none, and the caller then
     * skips the query.
     */
    private DriveItemRow getDriveItemFilter(List<DriveItem> driveItems, DriveRow driveRow) {
        var externalIds = Stream.concat(
                        driveItems.stream().map(BaseResponse::getId),
                        driveItems.stream().map(DriveItem::getParentReference)
                                .filter(Objects::nonNull)
                                .map(BaseResponse::getId))
                .filter(StringUtils::notEmpty)
                .distinct()
                .collect(Collectors.toList());
        if (externalIds.isEmpty()) {
            return null;
        }
        var driveItemFilter = new DriveItemRow();
        driveItemFilter.setDriveId(driveRow.getId());
        // External ids go to the external id column and the point chain ids to the point id column.
        driveItemFilter.setColumnValue(DriveItemRow.EXTERNAL_ID_INDEX, externalIds);
        driveItemFilter.setColumnValue(DriveItemRow.POINT_ID_INDEX, getSessionFactory()
                .getDaoFactory()
                .getPointDao()
                .getAllParent(pointRow.getId())
                .stream()
                .map(PointRow::getId)
                .collect(Collectors.toList()));

        return driveItemFilter;
    }

    private GateCriteria getDeltaLink(String path, DriveRow driveRow, boolean fullScan) {
        var deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, driveRow.getId());
        if (fullScan || StringUtils.isEmpty(deltaLink)) {
            // A fresh walk requests pages of 1000 items with the full field list.
            return Office365Util.createCriteriaV1(path, 1000).setParam("$select", LIST_ALL_DRIVE_ITEM_FIELDS);
        }
        return GateCriteria.create(deltaLink);
    }

    /**
     * A stored wrapper holds only the existing row. A new or changed wrapper holds the new row and
     * the delta item it came from, whose size and download URL drive the download.
     */
    public static class DriveItemWrapper {
        private boolean stored;
        private DriveItemRow driveItemRow;
        private DriveItem driveItem;

        public boolean isStored() {
            return stored;
        }

        public void setStored(boolean stored) {
            this.stored = stored;
        }

        public DriveItemRow getDriveItemRow() {
            return driveItemRow;
        }

        public void setDriveItemRow(DriveItemRow driveItemRow) {
            this.driveItemRow = driveItemRow;
        }

        public DriveItem getDriveItem() {
            return driveItem;
        }

        public void setDriveItem(DriveItem driveItem) {
            this.driveItem = driveItem;
        }
    }
}
