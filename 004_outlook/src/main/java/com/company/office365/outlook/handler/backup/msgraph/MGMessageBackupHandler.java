/*
 * Backs up the messages of one folder type into a recovery point using Microsoft Graph delta
 * listings and a staged pipeline of worker threads. The calling thread lists each folder and
 * stamps every listed change with a global sequence. It then offers the change to a download queue
 * or a removal queue. Network workers fetch MIME or Graph API copies, parse workers turn MIME into
 * rows, and one save worker and one removal worker apply results under a shared lock.
 * Per-occurrence sequences let an older save or removal lose to a newer one. After all pools are
 * joined, failed downloads are settled, unchanged messages are carried forward, unlisted messages
 * are marked deleted, and removed content is notified.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.OutsidePropertyProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TempTableConnection;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.BackupUtil;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.backup.EwsItemBackupHandler;
import com.company.office365.outlook.handler.backup.MessageBackupHandler;
import com.company.office365.outlook.handler.backup.worker.AttachmentBackup;
import com.company.office365.outlook.util.DownloadedMessageData;
import com.company.office365.outlook.util.MessageProcessHelper;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.MimeMessageParseHelper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Every queue, map and flag below belongs to one run of voidHandle. They are shared by the listing
 * thread and the worker threads that backupData starts, so maps touched from several threads are
 * concurrent or guarded by saveRemoveLock.
 */
public class MGMessageBackupHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

  /**
   * Sent as the Prefer header on both replayed delta links and fresh delta requests, so every page
   * is capped at 500 items.
   */
  private static final String DELTA_PAGE_SIZE_PREFER = "odata.maxpagesize=500";

  /**
   * The point's type, FULL or INCREMENTAL, decides several things below: full listing, the
   * temp-table comparison in saveDownloaded, attachment reuse and synthetic handling.
   */
  private final PointRow pointRow;
  /**
   * Only folders of this type are listed. Deleted folders of this type also have their remaining
   * messages written as deleted.
   */
  private final FolderType folderType;

  /**
   * Folders listed in full during an incremental point. In markUnlistedMessagesDeleted, only rows
   * of these folders are reconciled and marked deleted.
   */
  private final Set<String> folderIdsWithProprietaryCheckDelta = new HashSet<>();

  /**
   * Each inner list holds the row ids of previously saved messages of one folder that the full
   * listing did return. clearListedBaselineRows removes them from the temp last-savepoint table
   * before deletion marking.
   */
  private final List<List<String>> listedBaselineRowIds = new ArrayList<>();

  /**
   * Bounded at 1000 entries between the listing thread and the four network workers.
   */
  private final BlockingQueue<DownloadData> downloadMessageQueue = new LinkedBlockingQueue<>(
      1000);

  /**
   * 1073741824 bytes is 1 GiB, the byte budget given to saveMessageQueue below.
   */
  private final long saveQueueByteCapacity = 1073741824L;

  // Downloaded messages waiting to be saved, bounded both by count and by their weight in bytes.
  private final ByteBudgetedBlockingQueue<DownloadedMessageData> saveMessageQueue =
      new ByteBudgetedBlockingQueue<>(20, saveQueueByteCapacity,
          DownloadedMessageData::getWeight);

  /**
   * Removals carry no payload, so a count bound is enough; the single removal worker drains them
   * in groups.
   */
  private final BlockingQueue<RemovalData> removalMessageQueue = new LinkedBlockingQueue<>(
      1000);

  // Downloaded MIME payloads waiting to be parsed, bounded both by count and by their size in bytes.
  private final ByteBudgetedBlockingQueue<MimePayloadData> mimePayloadQueue =
      new ByteBudgetedBlockingQueue<>(20, 1073741824L,
          data -> data.mimeBytes().length);

  /**
   * Number of MIME parse workers started by createParseProcesses.
   */
  private final int parseWorkerCount = 2;

  /**
   * Atomic counters updated by the listing thread and every worker without taking saveRemoveLock.
   * They are read once, for the metrics line in logJobMetricsSummary.
   */
  private final MessageBackupStatistics statistics = new MessageBackupStatistics();

  /**
   * Created at the start of backupData, before any worker starts. persistMessages hands it
   * attachment listings for messages whose download brought no attachments.
   */
  private AttachmentBackup<MailAttachmentRow> attachmentBackup;

  /* Folders whose unchanged messages are carried forward into a synthetic full point once
     the backup has finished. */
  private final List<SyntheticFolder> syntheticFolders = new ArrayList<>();

  /* Listing sequence per source occurrence ("folderId|externalId"): the last applied save
     or removal, and the highest failed download. */
  private final AtomicLong deltaSequence = new AtomicLong();
  /**
   * Written only through shouldApply, which both the save and removal workers call while holding
   * saveRemoveLock. The same key's later saves and removals are compared against this entry.
   */
  private final Map<String, AppliedOccurrence> lastAppliedByKey = new ConcurrentHashMap<>();
  /**
   * Merged from network and parse workers without the lock, hence a concurrent map. The merge
   * keeps the larger failed sequence per key.
   */
  private final Map<String, FailedOccurrence> highestFailureByKey = new ConcurrentHashMap<>();

  /* Serializes saves and removals. */
  private final ReentrantLock saveRemoveLock = new ReentrantLock();

  /* Downloads that arrived after a newer removal of the same occurrence: held back instead
     of saved, and persisted at the end only when a later download of that occurrence
     failed. */
  private final Map<String, DownloadedMessageData> outrunDownloads = new HashMap<>();

  /* Occurrences, keyed "folderId|externalId", whose latest version was kept because their
     removal outran a failed download: they are neither carried forward nor marked deleted. */
  private final Set<String> restoredKeys = new HashSet<>();

  /* External ids and occurrence keys written to the current point. */
  private final Set<String> messagesInPoint = ConcurrentHashMap.newKeySet();
  /**
   * Filled by recordInPoint only when messagesInPointTracked is set. carryForward skips keys found
   * here, and uses the external ids to tell whether the message blob is already written in this
   * point.
   */
  private final Set<String> messageKeysInPoint = ConcurrentHashMap.newKeySet();

  /* Attachment external ids already written as not changed, per message external id. */
  private final Map<String, java.util.Set<String>> settledAttachmentIds = new HashMap<>();
  /**
   * Set by awaitRowSaver, so the row saver is awaited at most once per run.
   */
  private boolean rowSaverAwaited;

  /* Whether messages written to the current point are tracked (synthetic full points only). */
  private boolean messagesInPointTracked;

  /* Folders in which corrupted items were skipped: their messages are not reconciled as
     deleted, and removals are withheld. */
  private final Set<String> unsafeMessageFolderIds = new HashSet<>();

  /**
   * Totals of attachments whose earlier stored file was reused by reusableFileId. They are logged
   * once at the end of backupData when nonzero.
   */
  private final AtomicLong reusedAttachmentCount = new AtomicLong(0L);
  private final AtomicLong reusedAttachmentSize = new AtomicLong(0L);
  /**
   * Lazily read from configuration on first use. Volatile because it may be read from the save
   * worker and from AttachmentBackup callbacks.
   */
  private volatile Boolean reuseUnchangedAttachments;

  /**
   * Only stores the point and folder type; no work happens until voidHandle.
   */
  public MGMessageBackupHandler(final PointRow pointRow, final FolderType folderType) {
    this.pointRow = pointRow;
    this.folderType = folderType;
  }

  /**
   * Progress is marked started for items and attachments, then backupData runs inside a
   * transaction. The finally block marks both finished even when the backup throws.
   */
  @Override
  protected void voidHandle() {
    MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType).started();
    MessageProcessHelper.getDetailedInfoAttachments(getSessionFactory(), folderType).started();
    try {
      TransactionalProvider.wrap(() -> {
        // Incremental points open a temp-table connection on the message dao for the whole backup,
        // so the temp last-savepoint reads and deletes below run while it is open. Other point
        // types pass null, which try-with-resources does not close.
        try (TempTableConnection ignored =
            pointRow.getType() == BackupType.INCREMENTAL
                ? TempTableConnection.open(getSessionFactory(),
                    getSessionFactory().getDaoFactory().getMessageDao())
                : null) {
          backupData();
        }
      }, getSessionFactory());
    } finally {
      MessageProcessHelper.getDetailedInfoAttachments(getSessionFactory(), folderType).finished();
      MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType).finished();
    }
  }

  /**
   * Worker pools start before any listing, so queues drain while folders are listed. The finished
   * flags are raised stage by stage in pipeline order: network, parse, save, then removal. Each
   * pool is joined before the next flag is raised, because network workers still offer to the
   * parse and save queues and parse workers to the save queue until they stop. Settlement,
   * deletion marking and notification run only after every pool, the held downloads and the
   * attachment backup have finished.
   */
  private void backupData() {
    long jobStart = DatetimeUtils.nowMillis();
    long heapUsedBefore = SystemUtils.heapUsedBytes();
    long gcTimeBefore = SystemUtils.totalGcTimeMillis();
    final AtomicBoolean networkFinished = new AtomicBoolean(false);
    final AtomicBoolean parseFinished = new AtomicBoolean(false);
    final AtomicBoolean saveFinished = new AtomicBoolean(false);
    final AtomicBoolean removalFinished = new AtomicBoolean(false);
    // Computed once per run. recordInPoint reads it from the save worker.
    messagesInPointTracked = isSyntheticFullPoint();
    // Must exist before the network processes start, since persistMessages on the save worker
    // passes listings to it.
    attachmentBackup = createAttachmentBackup();
    List<Future<?>> networkProcesses = createNetworkProcesses(networkFinished);
    List<Future<?>> parseProcesses = createParseProcesses(parseFinished);
    List<Future<?>> saveProcesses = createSaveProcesses(saveFinished);
    List<Future<?>> removalProcesses = createRemovalProcesses(removalFinished);
    boolean isSuccess = false;
    try {
      // Deleted folders are handled before live folders are listed.
      deletedItemsByDeletedFolders();
      backupItems();
      isSuccess = true;
    } catch (final Throwable th) {
      // On failure every queue is emptied, so workers have nothing left to process once their
      // flags are raised. The original error is rethrown after the finally block has joined all
      // pools.
      downloadMessageQueue.clear();
      mimePayloadQueue.clear();
      saveMessageQueue.clear();
      removalMessageQueue.clear();
      attachmentBackup.clearQueues();
      throw CommonException.build(th);
    } finally {
      try {
        networkFinished.set(true);
        ThreadUtils.waitCompleteFutures(networkProcesses);
        parseFinished.set(true);
        ThreadUtils.waitCompleteFutures(parseProcesses);
        saveFinished.set(true);
        ThreadUtils.waitCompleteFutures(saveProcesses);
        removalFinished.set(true);
        ThreadUtils.waitCompleteFutures(removalProcesses);
        // Held downloads are persisted only after a successful listing (see outrunDownloads)
        if (isSuccess) {
          persistOutrunDownloads();
        }
        // Waits for the attachment listings queued by persistMessages. Saves are already joined at
        // this point, so no more can be queued.
        attachmentBackup.waitComplete();
        if (reusedAttachmentCount.get() > 0) {
          getSessionFactory().info(
              "Reused {} unchanged attachments ({}) stored by previous recovery points",
              reusedAttachmentCount.get(), ConverterUtils.formatSize(reusedAttachmentSize.get()));
        }
      } catch (Throwable th) {
        // A failure while draining also turns off the settlement and marking steps in the inner
        // finally.
        isSuccess = false;
        throw CommonException.build(th);
      } finally {
        // Settlement, deletion marking and notifications run only when nothing failed
        if (isSuccess) {
          // Order matters here. keepLatestVersion inside settlement fills restoredKeys, which
          // markUnlistedMessagesDeleted checks to spare kept occurrences. Notification comes last
          // so it sees the final removal candidates.
          settleAndCarryForward();
          markUnlistedMessagesDeleted();
          notifyRemovedContent();
        }
      }
    }
    // Reached only when nothing threw, so metrics are logged for completed runs only.
    logJobMetricsSummary(jobStart, heapUsedBefore, gcTimeBefore);
  }

  /**
   * Logs one metrics line for the message pipeline and one for the attachment fallback queues.
   */
  private void logJobMetricsSummary(long jobStart, long heapUsedBefore, long gcTimeBefore) {
    // Clamped to at least 1 ms, so the per-second rates in generateStatisticInfo never divide by
    // zero. For example, a run measured as 0 ms reports its rates over 1 ms.
    long elapsedMillis = Math.max(1, DatetimeUtils.nowMillis() - jobStart);
    DetailedInfo detailedInfoItems =
        MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType);
    long savedMessages = detailedInfoItems.getSavedCount().get();
    long processedSize = getSessionFactory().getProcessedSize().get();
    getSessionFactory().info(
        statistics.generateStatisticInfo(pointRow.getId(), elapsedMillis, savedMessages,
            processedSize, SystemUtils.heapUsedBytes() - heapUsedBefore,
            SystemUtils.totalGcTimeMillis() - gcTimeBefore));
    getSessionFactory().info(
        "MG-MESSAGE-ATTACHMENT-FALLBACK-METRICS: pointId=\"{}\" started={} lazyStart={} activeMs={} baseQueueHighWaterMark={} isQueueHighWaterMark={} oidQueueHighWaterMark={}",
        pointRow.getId(), attachmentBackup.isStarted(), attachmentBackup.isLazyStart(),
        attachmentBackup.getActiveMillis(), attachmentBackup.getBaseQueueHighWaterMark(),
        attachmentBackup.getIsQueueHighWaterMark(), attachmentBackup.getOidQueueHighWaterMark());
  }

  /**
   * Applies only on stream repositories when the point is not full synthetic. The folders of the
   * point are paged 500 at a time. For each deleted folder of this type, the previous backups of
   * its messages are prepared and every remaining one is written as deleted, with each recorded
   * for removal notification.
   */
  private void deletedItemsByDeletedFolders() {
    RepositoryProvider repositoryProvider =
        ApplicationContextProvider.getBean(RepositoryProvider.class);
    if (repositoryProvider.isStream(getSessionFactory())
        && getSessionFactory().isNotFullSynthetic()) {
      DaoCriteria.Builder daoCriteriaBuilder =
          DaoCriteria.newBuilder().setOffset(0).setLimit(500);
      List<FolderRow> folderRows;
      // The offset grows by the limit on each pass (0, 500, 1000, ...) until a page comes back
      // empty. An empty first page ends the loop after one query.
      do {
        OutlookDaoFactory daoFactory = getSessionFactory().getDaoFactory();
        folderRows = daoFactory.getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
        daoCriteriaBuilder.setOffset(
            daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
        for (FolderRow folderRow : folderRows) {
          if (Objects.equals(folderRow.getType(), folderType)
              && Objects.equals(folderRow.getStatus(), Status.DELETE)) {
            getSessionFactory().info("Delete all messages for deleted folder \"{}\" ({})",
                folderRow.getDisplayName(), folderRow.getExternalId());
            // The filter selects this folder's messages. preparePreviousBackups readies them for
            // writeRemainingMessagesAsDeleted, which reports each row through
            // recordRemovedMessage.
            MessageRow messageFilter = new MessageRow();
            messageFilter.setFolderId(folderRow.getId());
            RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, messageFilter,
                daoFactory.getMessageDao(), null);
            OutlookUtil.writeRemainingMessagesAsDeleted(getSessionFactory(), pointRow,
                this::recordRemovedMessage);
          }
        }
      } while (!folderRows.isEmpty());
    }
  }

  /**
   * Previous backups are prepared once for all folders of this type. Folders are then paged like
   * in deletedItemsByDeletedFolders, and each live folder of this type is listed.
   */
  private void backupItems() {
    // Load the previous backups of the messages in the folders of this type
    MessageRow messageFilter = new MessageRow();
    // Folder id is given the ids of all folders of this type, so one preparation covers every
    // folder listed below.
    messageFilter.setColumnValue(MessageRow.FOLDER_ID_INDEX,
        OutlookUtil.getFolderIds(getSessionFactory(), pointRow, folderType));
    RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, messageFilter,
        getSessionFactory().getDaoFactory().getMessageDao(), null);

    DaoCriteria.Builder daoCriteriaBuilder =
        DaoCriteria.newBuilder().setOffset(0).setLimit(500);
    List<FolderRow> folderRows;
    do {
      OutlookDaoFactory daoFactory = getSessionFactory().getDaoFactory();
      folderRows = daoFactory.getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
      daoCriteriaBuilder.setOffset(
          daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
      for (FolderRow folderRow : folderRows) {
        if (!Objects.equals(folderRow.getStatus(), Status.DELETE)
            && Objects.equals(folderRow.getType(), folderType)) {
          // A FULL point lists every folder without a stored delta link
          boolean fullScan = Objects.equals(pointRow.getType(), BackupType.FULL);
          processFolderWithDelta(folderRow, fullScan);
        }
      }
    } while (!folderRows.isEmpty());
  }

  /**
   * Lists one folder through messages/delta and queues its changed messages for download and its
   * removed messages for removal, each with its listing sequence.
   *
   * @param fullScan {@code true} to list the folder without a stored delta link
   */
  private void processFolderWithDelta(final FolderRow folderRow, final boolean fullScan) {
    // Starts with no ids from an earlier attempt.
    processFolderWithDelta(folderRow, fullScan, Collections.emptyList());
  }

  /**
   * @param earlierAttemptIds external ids listed by the failed attempt this call resumes
   *        from
   */
  private void processFolderWithDelta(final FolderRow folderRow, final boolean forceFullScan,
                                       final List<String> earlierAttemptIds) {
    getSessionFactory().info("Process folder \"{}\" => \"{}\":\"{}\"",
        folderRow.getDisplayName(), folderRow.getId(), folderRow.getExternalId());

    // The user row comes from the session cache. Its external id forms the request path and the
    // mailbox throttle key.
    UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
    // getDeltaLink can turn a requested delta listing into a full one when no stored link exists.
    // fullScan is therefore taken from its answer rather than from forceFullScan.
    Pair<Boolean, GateCriteria> deltaCriteriaData = getDeltaLink(userRow, folderRow, forceFullScan);
    GateCriteria deltaCriteria = deltaCriteriaData.getRight();
    boolean fullScan = deltaCriteriaData.getLeft();

    // The two modes are exclusive. Proprietary check-delta is enabled only when synthetic logic is
    // off, and only for an incremental point whose folder is listed in full.
    final boolean syntheticFullLogicEnabled = needToRunSyntheticFullLogic(fullScan);
    final boolean proprietaryCheckDeltaEnabled =
        needToRunProprietaryCheckDeltaChangesLogic(syntheticFullLogicEnabled, fullScan, folderRow);

    // Ids listed so far in this call. It is filled only when one of the two modes needs it, and it
    // is handed to a recursive full rescan or stored in a SyntheticFolder.
    List<String> processedExternalIds = new ArrayList<>();
    final IteratorGate<Message> iteratorGate =
        getSessionFactory().getGateFactory().getMessageGate()
            .bind(deltaCriteria);
    long listStart = DatetimeUtils.nowMillis();
    int itemsEnqueued = 0;
    GraphMailboxThrottle.Key mailboxKey = keyFor(userRow);
    // Counts consecutive NOT_SUPPORTED failures of the current page.
    int transientErrorAttempts = 0;
    boolean deltaTokenGone = false;
    while (iteratorGate.hasNext()) {
      getSessionFactory().isAborted();
      // Hold a mailbox throttle slot only while the next page is fetched
      List<Message> messages = null;
      boolean transientRetry = false;
      // Acquired before the try, so the release in finally always matches an acquire that
      // succeeded.
      GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
      try {
        // The consumer marks this folder unsafe for every corrupted item skipped while building
        // the page.
        messages = iteratorGate.next(getConsumerForCorruptedMessage(folderRow));
      } catch (CommonException ex) {
        if (Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE) && !fullScan) {
          // The delta token is no longer valid: list the folder again in full
          getSessionFactory().error(String
              .format("Delta token expired; full rescan for folder \"%s\".", folderRow.getDisplayName()), ex);
          // Leaves the loop, and once the throttle slot is released the folder is listed again
          // with a forced full scan that gets every id listed so far, so carry-forward still
          // knows them. The forced call cannot come back to this branch, because the branch
          // requires !fullScan. Returning also skips persisting a delta link for the failed
          // attempt.
          deltaTokenGone = true;
          break;
        }
        if (Office365Util.isDeltaFolderNotFound(ex)) {
          // The folder can no longer be found: skip it with a warning
          String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
          getSessionFactory().addWarning(NotificationService.ID.error327, path);
          getSessionFactory().warn("Skip message folder \"{}\" ({}): {}", path,
              folderRow.getExternalId(), ex.getMessage());
          // On synthetic points the folder is still carried forward, marked as not listed in full,
          // so its unlisted messages are written as not changed.
          if (isSyntheticFullPoint()) {
            syntheticFolders.add(new SyntheticFolder(folderRow, false,
                new HashSet<>(union(earlierAttemptIds, processedExternalIds))));
          }
          // Returning here stores no delta link for the folder, and it is not added to the
          // proprietary check-delta set.
          return;
        }
        // The post-increment allows 20 retries. The 1st through 20th consecutive failures see
        // 0..19 and retry; the 21st sees 20 and rethrows. Any other exception code is rethrown at
        // once.
        if (!Objects.equals(ex.getCode(), ExceptionCode.NOT_SUPPORTED)
            || transientErrorAttempts++ >= 20) {
          throw ex;
        }
        // NOT_SUPPORTED is treated as transient and retried a limited number of times
        getSessionFactory().warn(
            "Transient error listing folder \"{}\", retry attempt {}/{}.",
            folderRow.getDisplayName(), transientErrorAttempts,
            20, ex);
        transientRetry = true;
      } finally {
        GraphMailboxThrottle.release(mailboxKey);
      }
      if (transientRetry) {
        // wait outside the throttle slot before retrying
        ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
        // Retries the same page: hasNext is checked again and messages, still null, is not read.
        continue;
      }
      // A page that succeeds resets the budget, so the limit applies only to consecutive failures.
      transientErrorAttempts = 0;
      statistics.recordDeltaPage(messages.size());
      for (Message msg : messages) {
        getSessionFactory().isAborted();
        // A null map is treated as "not removed", sending the item down the download path.
        Map<String, Object> removed = msg.getRemoved();
        if (removed == null) {
          removed = Collections
              .emptyMap();
        }
        if (proprietaryCheckDeltaEnabled || syntheticFullLogicEnabled) {
          // Removed ids are recorded too, so carryForward treats a removed message as listed in
          // the folder.
          processedExternalIds.add(msg.getId());
        }
        // The sequence orders saves and removals of the same occurrence (see shouldApply)
        long sequence = deltaSequence.incrementAndGet();
        // Only the reason "deleted" counts as a removal. Any other reason, or none, sends the item
        // to download.
        if (Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
          // A full listing is not expected to report removed messages
          if (fullScan) {
            throw CommonException.unimplemented();
          }
          long offerStart = DatetimeUtils.nowMillis();
          // Queued with its sequence, so an older pending download of the same occurrence is
          // refused or held by saveBatch instead of resurrecting it.
          QueueUtils.offer(new RemovalData(folderRow, msg.getId(), sequence), removalMessageQueue);
          getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
          statistics.recordRemovalQueue(removalMessageQueue.size());
        } else {
          long offerStart = DatetimeUtils.nowMillis();
          // The listed Message travels with the request. Its draft flag later picks between MIME
          // export and the Graph API download.
          QueueUtils.offer(new DownloadData(userRow, folderRow, msg, sequence), downloadMessageQueue);
          getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
          statistics.recordDownloadQueue(downloadMessageQueue.size());
        }
        // Removals and downloads both count toward the listing measure recorded after the loop.
        itemsEnqueued++;
      }
    }
    if (deltaTokenGone) {
      processFolderWithDelta(folderRow, true, union(earlierAttemptIds, processedExternalIds));
      return;
    }
    getSessionFactory().measure(MeasureType.MG_MESSAGE_LIST_DELTA)
        .calcInteractionTime(listStart, itemsEnqueued);
    // Reached only after the last page. A listing that throws or returns early therefore stores no
    // new link for this folder, and an empty link is not stored either.
    persistDeltaLink(folderRow, iteratorGate.getDeltaLink());

    if (proprietaryCheckDeltaEnabled) {
      // Remember the listed baseline rows of this folder; they are cleared before the
      // unlisted messages are marked deleted
      List<MessageRow> existedMessages = getSessionFactory().getDaoFactory()
          .getMessageDao()
          .getTempLastSavepoint(processedExternalIds);
      // The lookup is by external id only. Keeping rows of this folder stops a message that is
      // also stored in another folder from being spared there.
      List<String> internalIdsExistedItems = existedMessages.stream()
          .filter(n -> Objects.equals(n.getFolderId(), folderRow.getId()))
          .map(MessageRow::getId).collect(Collectors.toList());
      if (!internalIdsExistedItems.isEmpty()) {
        listedBaselineRowIds.add(internalIdsExistedItems);
      }
      // Marks the folder for reconciliation in markUnlistedMessagesDeleted.
      folderIdsWithProprietaryCheckDelta.add(folderRow.getId());
      // On a synthetic point, a forced full listing lands here, because
      // needToRunSyntheticFullLogic is false for any full scan. The folder is recorded as listed
      // in full, so carryForward considers only its listed ids.
      if (isSyntheticFullPoint()) {
        syntheticFolders.add(new SyntheticFolder(folderRow, true,
            new HashSet<>(union(earlierAttemptIds, processedExternalIds))));
      }
    } else if (syntheticFullLogicEnabled) {
      // Delta listing on a synthetic point: only changes were listed, so unlisted messages are
      // carried forward as not changed.
      syntheticFolders.add(new SyntheticFolder(folderRow, false,
          new HashSet<>(union(earlierAttemptIds, processedExternalIds))));
    }
  }

  /**
   * Deletes each stored batch of listed rows from the temp last-savepoint table, then forgets the
   * batches, so a second call does nothing.
   */
  void clearListedBaselineRows() {
    listedBaselineRowIds.forEach(ids -> getSessionFactory().getDaoFactory()
        .getMessageDao().deleteTempLastSavepoint(ids));
    listedBaselineRowIds.clear();
  }

  /**
   * Returns a new list holding first then second, with duplicates kept; neither input is changed.
   */
  private static List<String> union(final List<String> first, final List<String> second) {
    List<String> union = new ArrayList<>(first);
    union.addAll(second);
    return union;
  }

  /**
   * Passes whether the point itself is FULL as the scan flag. The result is true only for a
   * non-FULL point on a stream repository where BackupUtil.notSyntheticType is false.
   */
  private boolean isSyntheticFullPoint() {
    return needToRunSyntheticFullLogic(Objects.equals(pointRow.getType(), BackupType.FULL));
  }

  /**
   * A full scan returns false before the repository provider is looked up. Otherwise both the
   * stream check and the synthetic-type check must pass.
   */
  private boolean needToRunSyntheticFullLogic(final boolean fullScan) {
    if (fullScan) {
      return false;
    }
    final RepositoryProvider repositoryProvider =
        ApplicationContextProvider.getBean(RepositoryProvider.class);
    if (!repositoryProvider.isStream(getSessionFactory())) {
      return false;
    }
    if (BackupUtil.notSyntheticType(getSessionFactory())) {
      return false;
    }
    return true;
  }

  /**
   * Example: an incremental point whose stored delta link is missing or whose token expired lists
   * in full, which enables this mode when synthetic logic is off. A FULL point never enables it.
   */
  private boolean needToRunProprietaryCheckDeltaChangesLogic(
      final boolean syntheticFullLogicEnabled, final boolean fullScan, final FolderRow folderRow) {
    if (syntheticFullLogicEnabled) {
      return false;
    }

    if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL) && fullScan) {
      return true;
    }

    return false;
  }

  /**
   * Returns the pair (fullScan, criteria). With a non-empty stored link and no forced scan, the
   * link is replayed as is and left is false. Otherwise a fresh messages/delta request for this
   * mailbox folder is built and left is true.
   */
  private Pair<Boolean, GateCriteria> getDeltaLink(final UserRow userRow, final FolderRow folderRow,
                                                   final boolean fullScan) {
    if (!fullScan) {
      String storedLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId());
      if (StringUtils.notEmpty(storedLink)) {
        GateCriteria criteria =
            GateCriteria.create(storedLink)
                .setHeader("Prefer", DELTA_PAGE_SIZE_PREFER)
                .setMailboxKey(keyFor(userRow));
        return Pair.of(false, criteria);
      }
    }
    // $select limits each listed message to the fields read later, such as isDraft for the
    // download path and hasAttachments for attachment listing.
    GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "users",
        userRow.getExternalId(), "mailFolders", folderRow.getExternalId(), "messages", "delta"))
        .setParam("$select",
            "id,changeKey,isDraft,isRead,subject,hasAttachments,parentFolderId,flag,categories")
        .setHeader("Prefer", DELTA_PAGE_SIZE_PREFER)
        .setMailboxKey(keyFor(userRow));
    return Pair.of(true, criteria);
  }

  /**
   * One throttle key per mailbox external id. It is shared by page fetches, criteria and
   * attachment listings of the same user.
   */
  private GraphMailboxThrottle.Key keyFor(final UserRow userRow) {
    return GraphMailboxThrottle.keyFor(getSessionFactory(), userRow.getExternalId());
  }

  /**
   * Stored as one point attribute joined by "|". For example, folder id F1 and link L give "F1|L".
   */
  private void persistDeltaLink(final FolderRow folderRow, final String deltaLink) {
    if (StringUtils.isEmpty(deltaLink)) {
      return;
    }
    final OutlookDaoFactory daoFactory =
        getSessionFactory().getDaoFactory();
    daoFactory.getPointAttributeDao().save(RepositoryUtil.createStringPointAttribute(
        getSessionFactory(), pointRow, AttributeCode.DELTA_LINK,
        String.join("|", folderRow.getId(), deltaLink)));
  }

  /** Notifies the attachments dropped by superseded messages (stream repositories only). */
  private void notifyDroppedContent() {
    if (!ApplicationContextProvider.getBean(RepositoryProvider.class)
        .isStream(getSessionFactory())) {
      supersededMessageIds.clear();
      return;
    }
    // Wait until the saved rows are written
    final RowSaverProcess rowSaverProcess =
        ApplicationContextProvider.getBean(RowSaverProcess.class);
    // Awaited first, so rows still pending in the row saver, replacements included, are written
    // before the dropped attachments are looked up.
    rowSaverProcess.await(getSessionFactory());
    // Each entry pairs a superseded stored id with its replacement id, as filled by supersede
    // during saves.
    OutlookUtil.notifyDroppedMailAttachments(getSessionFactory(), pointRow, supersededMessageIds);
    supersededMessageIds.clear();
  }

  /** Messages removed in this point, by external id. */
  private final Map<String, MessageRow> removedMessages = new LinkedHashMap<>();

  /* Ids of every removed row per external id. */
  private final Map<String, java.util.Set<String>> removedMessageOwnerIds = new LinkedHashMap<>();

  /* External ids whose download failed without being settled by a later occurrence. */
  private final java.util.Set<String> uncertainMessageIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

  /**
   * On stream repositories, notifies the removed messages, their attachments and blobs after the
   * row saver has flushed, then the dropped attachments of superseded messages. Other repositories
   * only drop the bookkeeping. drainRemovableCandidates decides which recorded removals become
   * notifications, given the uncertain ids.
   */
  private void notifyRemovedContent() {
    if (!ApplicationContextProvider.getBean(RepositoryProvider.class)
        .isStream(getSessionFactory())) {
      removedMessages.clear();
      removedMessageOwnerIds.clear();
      uncertainMessageIds.clear();
      unsafeMessageFolderIds.clear();
      return;
    }
    // Wait until the saved rows are written
    final RowSaverProcess rowSaverProcess =
        ApplicationContextProvider.getBean(RowSaverProcess.class);
    rowSaverProcess.await(getSessionFactory());
    // Removals are withheld when corrupted items were skipped in any folder
    if (OutlookUtil.withholdRemovals(getSessionFactory(), !unsafeMessageFolderIds.isEmpty(),
        removedMessages.size(), "messages")) {
      // When removals are withheld, the recorded candidates are dropped, so
      // drainRemovableCandidates receives an empty map.
      removedMessages.clear();
      removedMessageOwnerIds.clear();
    }
    java.util.List<MessageRow> removed = OutlookUtil.drainRemovableCandidates(getSessionFactory(),
        pointRow, getSessionFactory().getDaoFactory().getMessageDao(),
        new MessageRow(), MessageRow.EXTERNAL_ID_INDEX, MessageRow.FOLDER_ID_INDEX, MessageRow.POINT_ID_INDEX,
        MessageRow.STATUS_INDEX, removedMessages, uncertainMessageIds);
    // Row ids are gathered only for messages that drainRemovableCandidates returned, deduplicated
    // and in order.
    Set<String> ownerIds = new LinkedHashSet<>();
    removed.forEach(messageRow -> {
      java.util.Set<String> owners =
          removedMessageOwnerIds.getOrDefault(messageRow.getExternalId(),
              java.util.Collections.emptySet());
      ownerIds.addAll(owners);
    });
    removedMessageOwnerIds.clear();
    List<String> ownerList = new ArrayList<>(ownerIds);
    // Notify the attachments of the removed rows in batches
    for (int fromIndex = 0; fromIndex < ownerList.size();
         fromIndex += 100) {
      // Batches of 100 ids. For example, 250 owner ids give notifications for 0..99, 100..199 and
      // 200..249; Math.min keeps the last subList within bounds.
      List<String> batch = ownerList.subList(fromIndex,
          Math.min(fromIndex + 100, ownerList.size()));
      OutlookUtil.notifyRemovedMailAttachments(getSessionFactory(), pointRow, batch);
    }
    removed.forEach(messageRow -> OutlookUtil.notifyRemovedBlob(getSessionFactory(), pointRow,
        messageRow, BlobPrefix.OFFICE365_MAIL));
    // Dropped attachments of superseded messages are notified last. notifyDroppedContent awaits
    // the row saver again before reading.
    notifyDroppedContent();
  }

  /**
   * Records the row for notification, then asks OutlookUtil to mark it deleted in this point.
   */
  private void recordAndMarkDeleted(final MessageRow messageRow) {
    recordRemovedMessage(messageRow);
    OutlookUtil.markMessageDeleted(getSessionFactory(), pointRow, messageRow);
  }

  private void recordRemovedMessage(final MessageRow messageRow) {
    // Only the id, external id and folder id are copied into a fresh row. A later removal of the
    // same external id replaces the earlier candidate.
    MessageRow candidate = new MessageRow();
    candidate.setId(messageRow.getId());
    candidate.setExternalId(messageRow.getExternalId());
    candidate.setFolderId(messageRow.getFolderId());
    removedMessages.put(candidate.getExternalId(), candidate);
    // Unlike removedMessages, every row id is kept. For example, two removals of external id X
    // with rows 7 and 9 keep {7, 9} here but only row 9 as the candidate.
    removedMessageOwnerIds.computeIfAbsent(candidate.getExternalId(), key -> new java.util.LinkedHashSet<>())
        .add(messageRow.getId());
  }

  /**
   * Records and marks a message deleted, unless corrupted items were skipped in its folder.
   */
  private boolean recordReconciledAndMarkDeleted(final MessageRow messageRow) {
    // Returns false without recording or marking, so rows in a folder that had corrupted items are
    // never reported as deleted.
    if (unsafeMessageFolderIds.contains(messageRow.getFolderId())) {
      return false;
    }
    recordAndMarkDeleted(messageRow);
    return true;
  }

  /**
   * Marks the replacement as modified and records the stored version it supersedes.
   */
  private void supersede(final MessageRow stored, final MessageRow replacement) {
    // The stored id maps to the replacement id for dropped-attachment notification. A second
    // supersede of the same stored id overwrites the earlier replacement.
    replacement.setStatus(Status.MODIFY);
    supersededMessageIds.put(stored.getId(), replacement.getId());
  }

  /* Ids of the stored versions superseded by the items of this point, mapped to the ids of
     their replacements. */
  private final java.util.Map<String, String> supersededMessageIds = new java.util.LinkedHashMap<>();

  /**
   * The anonymous AttachmentBackup stores attachments under the mail-attachment prefix. It loads
   * previous rows through loadPreviousAttachments and reuses one when its metadata is unchanged
   * and its blob file exists. A missing cached user gives a null mailbox id.
   */
  private AttachmentBackup<MailAttachmentRow> createAttachmentBackup() {
    final UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
    final String targetMailboxId = userRow != null ? userRow.getExternalId() : null;
    return new AttachmentBackup<>(getSessionFactory(), pointRow, targetMailboxId, true) {
      @Override
      protected BlobPrefix getPrefix() {
        return BlobPrefix.OFFICE365_MAIL_ATTACHMENT;
      }

      @Override
      protected DetailedInfo getStat() {
        return MGMessageBackupHandler.this.getSessionFactory().getDetailedMessageAttachments();
      }

      @Override
      protected java.util.Map<String, MailAttachmentRow> loadPreviousRows(final String previousParentId) {
        return MGMessageBackupHandler.this.loadPreviousAttachments(previousParentId);
      }

      @Override
      protected boolean isReusable(final MailAttachmentRow previousRow,
                                    final MailAttachmentRow attachmentRow) {
        // Unlike reusableFileId, this check does not compare the stored content byte by byte.
        return EwsItemBackupHandler.isUnchangedAttachment(previousRow, attachmentRow)
            && MGMessageBackupHandler.this.hasStoredBlob(previousRow);
      }
    };
  }

  /**
   * Starts four network workers over the download queue. Drafts are fetched through the Graph API
   * and reported at once; other messages go through MIME export and are offered to the parse
   * queue.
   */
  private List<Future<?>> createNetworkProcesses(AtomicBoolean finished) {
    List<Future<?>> futures = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      Future<?> future = SessionUtil.async(new BulkProcess<DownloadData>(getSessionFactory(),
          downloadMessageQueue, finished, 1) {
        @Override
        protected void process(final List<DownloadData> items) {
          MGMessageBackupHandler.this.getSessionFactory().isAborted();
          for (DownloadData data : items) {
            // Objects.equals with true treats a null draft flag as not a draft.
            if (Objects.equals(data.message.getDraft(), true)) {
              // Drafts are downloaded through the MS Graph API instead of as MIME
              statistics.incrementDraftRequest();
              DownloadedMessageData messageData = downloadWithMsGraphApi(data.userRow.getExternalId(),
                  data.folderRow, data.message);
              recordDownloadResult(data.folderRow, data.message, data.sequence, messageData);
            } else {
              enqueueForParse(data);
            }
          }
        }
      }, "MGMessageNetwork_" + i);
      futures.add(future);
    }
    return futures;
  }

  /**
   * Downloads the MIME of one non-draft message and queues it for parsing. An export failure falls
   * back to the Graph API download, and a null result is reported as a failed download.
   */
  private void enqueueForParse(DownloadData data) {
    FolderType folderType = data.folderRow.getType();
    // Litigation-hold and in-place-hold folders set suppressNotFound, which is passed to both the
    // download and the later parse.
    boolean suppressNotFound =
        FolderType.LITIGATION_HOLD.equals(folderType) || FolderType.IN_PLACE_HOLD
            .equals(folderType);

    statistics.incrementMimeRequest();
    long downloadStart = DatetimeUtils.nowMillis();
    final byte[] mimeBytes;
    try {
      mimeBytes = MimeMessageParseHelper.downloadMimeRfc822(getSessionFactory(),
          data.userRow.getExternalId(), data.folderRow, data.message, suppressNotFound);
    } catch (MimeMessageParseHelper.MimeExportFailedException ex) {
      // Fall back to the MS Graph API download when the MIME export fails
      CommonException.ignore(ex);
      getSessionFactory().warn("{}, folder: \"{}\"; falling back to MS Graph API download",
          ex.getMessage(), OutlookUtil.getFullFolderPath(getSessionFactory(), data.folderRow));
      statistics.incrementMimeDownloadFallback();
      recordDownloadResult(data.folderRow, data.message, data.sequence,
          downloadWithMsGraphApi(data.userRow.getExternalId(), data.folderRow, data.message));
      return;
    }
    // A null result counts as a failed download, so highestFailureByKey records its sequence.
    if (mimeBytes == null) {
      recordDownloadResult(data.folderRow, data.message, data.sequence, null);
      return;
    }
    // Timed only on success, into the size bucket of the payload length.
    statistics.recordMimeDownload(DatetimeUtils.nowMillis() - downloadStart, mimeBytes.length);

    // The payload carries the listing sequence, so the parsed result is ordered like the listed
    // change.
    MimePayloadData payload = new MimePayloadData(data.userRow.getExternalId(), data.folderRow,
        data.message, suppressNotFound, mimeBytes, data.sequence);
    long offerStart = DatetimeUtils.nowMillis();
    QueueUtils.offer(payload, mimePayloadQueue);
    getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
    statistics.recordMimeParseQueue(mimePayloadQueue.size(), mimePayloadQueue.estimatedBytesInUse());
  }

  /**
   * Starts parseWorkerCount workers over the MIME queue. Each parses payloads one by one through
   * parseAndRecord.
   */
  private List<Future<?>> createParseProcesses(AtomicBoolean finished) {
    List<Future<?>> futures = new ArrayList<>();
    for (int i = 0; i < parseWorkerCount; i++) {
      Future<?> future = SessionUtil.async(new BulkProcess<MimePayloadData>(getSessionFactory(),
          mimePayloadQueue, finished, 1) {
        @Override
        protected void process(final List<MimePayloadData> items) {
          MGMessageBackupHandler.this.getSessionFactory().isAborted();
          for (MimePayloadData data : items) {
            parseAndRecord(data);
          }
        }
      }, "MGMessageParse_" + i);
      futures.add(future);
    }
    return futures;
  }

  /**
   * Parses one MIME payload into a message and its attachments, wraps the message as a row of this
   * point, and offers the result for saving. A parse exception falls back to a Graph API download
   * of the same message; a null parse result is recorded as a failed download.
   */
  private void parseAndRecord(MimePayloadData data) {
    long parseStart = DatetimeUtils.nowMillis();
    final Pair<Message, List<Attachment<?>>> parsedData;
    try {
      parsedData =
          MimeMessageParseHelper.parseDownloadedMime(getSessionFactory(), data.folderRow, data.message,
              data.suppressNotFound, data.mimeBytes);
    } catch (CommonException ex) {
      // Fall back to the MS Graph API download when the MIME cannot be parsed
      CommonException.ignore(ex);
      getSessionFactory().warn(
          "Failed to parse MIME for message ID: {}, folder: \"{}\"; falling back to MS Graph API download",
          data.message.getId(), OutlookUtil.getFullFolderPath(getSessionFactory(), data.folderRow), ex);
      statistics.incrementMimeParseFallback();
      recordDownloadResult(data.folderRow, data.message, data.sequence,
          downloadWithMsGraphApi(data.targetMailboxId, data.folderRow, data.message));
      return;
    }
    // A null parse result is reported as a failure without a fallback download.
    if (parsedData == null) {
      recordDownloadResult(data.folderRow, data.message, data.sequence, null);
      return;
    }
    statistics.recordMimeParse(DatetimeUtils.nowMillis() - parseStart, data.mimeBytes.length);

    long convertStart = DatetimeUtils.nowMillis();
    // The wrapper binds the parsed message to this point and to the folder row's id.
    MessageWrapper messageWrapper = MessageWrapper
        .wrap(getSessionFactory(), pointRow, data.folderRow.getId(), false, parsedData.getLeft(), false);
    getSessionFactory().measure(MeasureType.MG_MESSAGE_CONVERT).calcInteractionTime(convertStart);

    // The parsed attachments travel with the message. persistMessages lists attachments separately
    // only when this list is empty.
    DownloadedMessageData messageData =
        new DownloadedMessageData(data.targetMailboxId, data.message, messageWrapper,
            parsedData.getRight());
    recordDownloadResult(data.folderRow, data.message, data.sequence, messageData);
  }

  /**
   * Runs MGMessageDownloader as a child handler and casts its result. A null result reaches
   * recordDownloadResult as a failure.
   */
  private DownloadedMessageData downloadWithMsGraphApi(final String targetMailboxId,
                                                        final FolderRow folderRow,
                                                        final Message message) {
    return (DownloadedMessageData) handleChild(new MGMessageDownloader(targetMailboxId, pointRow,
        folderRow, message));
  }

  /**
   * Every download path ends here. A null result keeps the highest failed sequence per occurrence;
   * for example, failures at 12 and then 9 keep 12. A success gets its listing sequence and is
   * offered to the save queue.
   */
  private void recordDownloadResult(final FolderRow folderRow, final Message rawMessage,
                                     final long sequence, final DownloadedMessageData messageData) {
    if (messageData == null) {
      statistics.incrementFailedDownload();
      // Keep the highest failed sequence per occurrence
      highestFailureByKey.merge(sequenceKey(folderRow.getId(), rawMessage.getId()),
          new FailedOccurrence(folderRow.getId(), rawMessage.getId(), sequence),
          (previous, next) -> previous.sequence() >= next.sequence() ? previous : next);
      return;
    }
    // The sequence must be set before the offer, because saveBatch orders saves by it.
    messageData.setSequence(sequence);
    if (Boolean.TRUE.equals(rawMessage.getDraft())) {
      statistics.incrementDraftCount();
    } else {
      statistics.incrementMimeCount();
    }
    statistics.addDownloadedBytes(messageData.getWeight());
    long offerStart = DatetimeUtils.nowMillis();
    QueueUtils.offer(messageData, saveMessageQueue);
    getSessionFactory().measure(MeasureType.OFFER).calcInteractionTime(offerStart);
    statistics.recordSaveQueue(saveMessageQueue.size(), saveMessageQueue.estimatedBytesInUse());
  }

  /**
   * A single save worker. saveBatch also takes saveRemoveLock, so saves never interleave with the
   * removal worker.
   */
  private List<Future<?>> createSaveProcesses(AtomicBoolean finished) {
    List<Future<?>> futures = new ArrayList<>();
    for (int i = 0; i < 1; i++) {
      Future<?> future = SessionUtil.async(new BulkProcess<DownloadedMessageData>(getSessionFactory(),
          saveMessageQueue, finished, 10) {
        @Override
        protected void process(final List<DownloadedMessageData> items) {
          saveBatch(items);
        }
      }, "MGMessageSave_" + i);
      futures.add(future);
    }
    return futures;
  }

  /**
   * Saves one batch of downloads under the save/removal lock, keeping only the latest
   * download per occurrence.
   */
  void saveBatch(final List<DownloadedMessageData> items) {
    getSessionFactory().isAborted();
    saveRemoveLock.lock();
    try {
      // The LinkedHashMap keeps a key's first position while later accepted downloads in the batch
      // replace its value. A batch holding two versions of one occurrence therefore saves only the
      // last accepted one.
      Map<String, DownloadedMessageData> latestDownloaded = new LinkedHashMap<>();
      for (DownloadedMessageData item : items) {
        MessageRow messageRow = item.getMessageWrapper().getItem();
        String key = sequenceKey(messageRow.getFolderId(), messageRow.getExternalId());
        // shouldApply accepts a sequence not older than the last applied one and records it. For
        // example, with a removal applied at 15, a download at 11 is refused and one at 17 is
        // accepted. A refused download is held only when the last applied occurrence is a removal;
        // one refused behind a newer save is dropped.
        if (shouldApply(key, item.getSequence(), false)) {
          latestDownloaded.put(key, item);
          // A newer version was accepted and supersedes any held download
          outrunDownloads.remove(key);
        } else if (lastAppliedByKey.get(key).removal()) {
          // Held until the end of the backup (see outrunDownloads); only the highest
          // sequence is kept
          outrunDownloads.merge(key, item,
              (previous, next) ->
                  previous.getSequence() >= next.getSequence() ? previous : next);
        }
      }
      if (!latestDownloaded.isEmpty()) {
        saveAccepted(latestDownloaded.values());
      }
    } finally {
      saveRemoveLock.unlock();
    }
  }

  /** Persists the held downloads whose removal was followed by a failed download, see outrunDownloads. */
  void persistOutrunDownloads() {
    saveRemoveLock.lock();
    try {
      List<DownloadedMessageData> fallbacks = new ArrayList<>();
      for (Map.Entry<String, DownloadedMessageData> entry : outrunDownloads.entrySet()) {
        // Example: a download at 5 is held behind a removal at 8, and a later download at 10
        // failed. The removal at 8 is older than the failure at 10, so the held version at 5 is
        // saved as the newest copy obtained.
        FailedOccurrence failure = highestFailureByKey.get(entry.getKey());
        AppliedOccurrence applied = lastAppliedByKey.get(entry.getKey());
        if (Objects.nonNull(failure) && Objects.nonNull(applied) && applied.removal()
            && applied.sequence() < failure.sequence()) {
          // Drop the removal's deletion markers before the held download is saved
          MessageRow item = entry.getValue().getMessageWrapper().getItem();
          deleteCurrentMarkers(item.getFolderId(), item.getExternalId());
          fallbacks.add(entry.getValue());
        }
      }
      // Held downloads that do not qualify are discarded here.
      outrunDownloads.clear();
      if (!fallbacks.isEmpty()) {
        saveAccepted(fallbacks);
      }
    } finally {
      saveRemoveLock.unlock();
    }
  }

  /**
   * Each accepted download gets a fresh row id before saving. Afterwards, this point's deletion
   * markers of the same occurrence are deleted, so the saved version replaces any marker.
   */
  private void saveAccepted(final Collection<DownloadedMessageData> accepted) {
    List<DownloadedMessageData> downloaded = new ArrayList<>(accepted.size());
    for (DownloadedMessageData item : accepted) {
      item.getMessageWrapper().regenerateId(getSessionFactory());
      downloaded.add(item);
    }
    // Rows are captured before saveDownloaded, which can remove items from the list. Markers are
    // therefore deleted even for messages written as not changed.
    List<MessageRow> savedMessages = downloaded.stream()
        .map(item -> item.getMessageWrapper().getItem()).collect(Collectors.toList());
    saveDownloaded(downloaded);
    // A saved version supersedes the deletion markers of the same occurrence in this point
    savedMessages.forEach(row ->
        deleteCurrentMarkers(row.getFolderId(), row.getExternalId()));
  }

  /**
   * Saves downloaded items; for incremental points, unchanged messages are written as not
   * changed (stream) or skipped (SaaS).
   */
  void saveDownloaded(final List<DownloadedMessageData> items) {
    if (pointRow.getType() == BackupType.INCREMENTAL) {
      final MessageDao messageDao =
          getSessionFactory().getDaoFactory().getMessageDao();
      // Looks up the previous versions of the batch by external id in the temp last-savepoint
      // table opened in voidHandle.
      List<MessageRow> existsMessages = messageDao
          .getTempLastSavepoint(items.stream().map(DownloadedMessageData::getMessageWrapper)
              .map(MessageWrapper::getItem).map(MessageRow::getExternalId)
              .collect(Collectors.toList()));

      getSessionFactory().info("Found \"{}\" messages!", existsMessages.size());
      // Previous rows that are deleted, or that sit in a different folder than the first download
      // with the same external id, are left out of the comparison. Such a download is then stored
      // as new.
      existsMessages.removeIf(n -> {
        if (Objects.equals(n.getStatus(), Status.DELETE)) {
          // Skip deleted messages
          return true;
        }
        Optional<DownloadedMessageData> data =
            items.stream().filter(
                item -> Objects.equals(n.getExternalId(),
                    item.getMessageWrapper().getItem().getExternalId())).findFirst();
        if (data.isPresent()
            && !Objects.equals(n.getFolderId(),
            data.get().getMessageWrapper().getItem().getFolderId())) {
          // Skip messages moved between folders
          return true;
        }
        return false;
      });
      getSessionFactory().info("Filtered result \"{}\" messages!", existsMessages.size());

      RepositoryProvider repositoryProvider =
          ApplicationContextProvider.getBean(RepositoryProvider.class);
      if (repositoryProvider.isStream(getSessionFactory())) {
        Iterator<DownloadedMessageData> iterator = items.iterator();
        while (iterator.hasNext()) {
          DownloadedMessageData data = iterator.next();
          MessageWrapper wrapper = data.getMessageWrapper();
          // The checksum column alone decides whether the item equals its stored version. A match is
          // written as not changed, with its attachments referenced from the earlier point, and
          // the item then leaves the batch.
          if (RowUtils.contains(existsMessages, wrapper.getItem(), new int[]{MessageRow.CHECKSUM_INDEX})) {
            // write not changed, direct refer to the files in origin point
            getSessionFactory().getPipeProvider()
                .fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_MAIL);
            MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType)
                .getProcessedCount().incrementAndGet();
            MailAttachmentRow mailAttachmentFilter = new MailAttachmentRow();
            // The stored row with the same external id supplies the message id whose attachments
            // are referenced.
            mailAttachmentFilter.setMessageId(existsMessages.stream()
                .filter(n -> Objects.equals(n.getExternalId(), wrapper.getItem().getExternalId()))
                .findFirst().get().getId());
            List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().getDaoFactory()
                .getMailAttachmentDao()
                .getRows(mailAttachmentFilter);
            for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
              getSessionFactory().getPipeProvider()
                  .fileNotChanged(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
              MessageProcessHelper.getDetailedInfoAttachments(getSessionFactory(), folderType)
                  .getProcessedCount().incrementAndGet();
            }
            recordInPoint(wrapper.getItem());
            // Removed so persistMessages neither stores it nor counts it a second time.
            iterator.remove();
          }
        }
      } else if (repositoryProvider.isSaaS(getSessionFactory())) {
        // On SaaS, matching items are only dropped; nothing is written for them in this point.
        items.removeIf(
            n -> RowUtils.contains(existsMessages, n.getMessageWrapper().getItem(),
                new int[]{MessageRow.CHECKSUM_INDEX}));
      } else {
        throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
      }

      getSessionFactory().info("Different checksum \"{}\" messages!", items.size());
      List<MessageWrapper> messageWrappers =
          items.stream().map(DownloadedMessageData::getMessageWrapper).collect(Collectors.toList());
      // showDifference receives the stored rows left after filtering, and only the items whose
      // checksum differed.
      OutlookUtil.showDifference(getSessionFactory(), messageDao, existsMessages, messageWrappers,
          MessageBackupHandler.MESSAGE_CHECKSUM_INDEXES, MessageRow.EXTERNAL_ID_INDEX);
      // Each remaining item with a stored version becomes a modification of it and remembers the
      // stored id. getAttachmentReuseItemId later returns that id for attachment reuse.
      messageWrappers.forEach(wrapper -> existsMessages.stream()
          .filter(stored -> Objects.equals(stored.getExternalId(),
              wrapper.getItem().getExternalId()))
          .findFirst()
          // the new item supersedes the stored version
          .ifPresent(stored -> {
            supersede(stored, wrapper.getItem());
            wrapper.setPreviousItemId(stored.getId());
          }));
      // Every stored row compared here, changed or not, leaves the temp last-savepoint table, as
      // the listed baseline rows do.
      messageDao.deleteTempLastSavepoint(
          existsMessages.stream().map(MessageRow::getId).collect(Collectors.toList()));
    }

    // FULL points skip the comparison and persist every item.
    persistMessages(items);
  }

  /**
   * Persists each message with its attachments and adds the returned size to the processed size.
   * The reusableFileId callback lets an attachment point at an earlier stored file. When the
   * download brought no attachments but the message may have some, their listing is handed to
   * attachmentBackup.
   */
  private void persistMessages(final List<DownloadedMessageData> items) {
    DetailedInfo detailedInfo = MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType);
    long persistStart = DatetimeUtils.nowMillis();
    for (DownloadedMessageData data : items) {
      String reuseItemId = getAttachmentReuseItemId(data.getMessageWrapper());
      // Previous attachments are loaded only when this download carries attachments to compare.
      java.util.Map<String, MailAttachmentRow> previousAttachments =
          data.getAttachments().isEmpty() ? java.util.Collections.emptyMap()
              : loadPreviousAttachments(reuseItemId);
      long processedSize = MessageProcessHelper.persistMessageData(getSessionFactory(), pointRow,
          folderType, data.getMessageWrapper(), data.getAttachments(),
          (attachmentRow, content) ->
              reusableFileId(previousAttachments, attachmentRow, content));
      getSessionFactory().getProcessedSize().addAndGet(processedSize);
      recordInPoint(data.getMessageWrapper().getItem());
      // Attachments are listed separately when they were not part of the download or the listing
      // flagged hasAttachments, and only when the attachment list is empty. For example, a parsed
      // MIME with no attachment parts for a message flagged hasAttachments triggers a listing.
      boolean listAttachments = !data.isAttachmentsDownloaded()
          || Boolean.TRUE.equals(data.getRawMessage().getHasAttachments());
      if (listAttachments && data.getAttachments().isEmpty()) {
        // The attachments were not part of the download: list them separately
        String messagePath = String.join("/", "users", data.getTargetMailboxId(),
            "messages", data.getRawMessage().getId());
        statistics.incrementAttachmentFallbackInvocation();
        // The new row id and the reuse item id go with the listing, so AttachmentBackup can attach
        // rows to the saved message and look up previous rows.
        attachmentBackup.backup(
            getSessionFactory().getGateFactory()
                .getAttachmentGate()
                .listHolder(Office365Util.createCriteriaV1(
                    String.join("/", messagePath, "attachments"))
                    .setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                    .setParam("$top", 999)
                    .setMailboxKey(GraphMailboxThrottle
                        .keyFor(getSessionFactory(), data.getTargetMailboxId())),
                null, null),
            data.getMessageWrapper().getItem().getId(), reuseItemId);
      }
      detailedInfo.getProcessedCount().incrementAndGet();
      detailedInfo.getSavedCount().incrementAndGet();
    }
    long persistElapsed = DatetimeUtils.nowMillis() - persistStart;
    getSessionFactory().measure(MeasureType.MG_MESSAGE_PERSIST)
        .calcInteractionTime(persistStart, items.size());
    statistics.recordPersistBatch(items.size(), persistElapsed);
  }

  /**
   * Previous attachments of the same message, by external id; empty when reuse is not
   * allowed or the rows cannot be loaded.
   */
  java.util.Map<String, MailAttachmentRow> loadPreviousAttachments(final String previousItemId) {
    if (StringUtils.isEmpty(previousItemId) || !isAttachmentReuseAllowed()) {
      return java.util.Collections.emptyMap();
    }
    try {
      // Attachments without an external id cannot be matched and are dropped. Duplicate external
      // ids keep the first row.
      return getSessionFactory().getDaoFactory().getMailAttachmentDao()
          .getRows(java.util.Collections.singletonList(previousItemId)).stream()
          .filter(n -> StringUtils.notEmpty(n.getExternalId()))
          .collect(Collectors.toMap(MailAttachmentRow::getExternalId,
              Function.identity(), (left, right) -> left));
    } catch (final Exception ex) {
      // A load error only turns off reuse for this message; its attachments are stored again.
      CommonException.ignore(ex);
      getSessionFactory().info(
          "Failed to load the previous attachments of \"{}\", store them again: {}",
          previousItemId, ex.getMessage());
      return java.util.Collections.emptyMap();
    }
  }

  /**
   * The file id of the previous attachment when its metadata and its stored content match the
   * new attachment; otherwise {@code null}.
   */
  String reusableFileId(final java.util.Map<String, MailAttachmentRow> previousAttachments,
                        final MailAttachmentRow attachmentRow,
                        final byte[] content) {
    final MailAttachmentRow previousRow = previousAttachments.get(attachmentRow.getExternalId());
    // Cheap checks come first. The map lookup, empty content and a missing file id end it before
    // any file access, and the stored content is read last. An empty attachment is never reused.
    if (!Objects.isNull(previousRow) && content.length != 0
        && !StringUtils.isEmpty(previousRow.getFileId())
        && isSameAttachmentMetadata(previousRow, attachmentRow) && hasStoredBlob(previousRow)
        && hasStoredContent(previousRow, content)) {
      reusedAttachmentCount.incrementAndGet();
      reusedAttachmentSize.addAndGet(content.length);
      getSessionFactory().log("reuse attachment blob", attachmentRow);
      return previousRow.getFileId();
    }
    return null;
  }

  /**
   * Compares size, name, type, content type, inline flag and content id. valueOrEmpty makes a null
   * content id on one side equal an empty one on the other.
   */
  static boolean isSameAttachmentMetadata(final MailAttachmentRow previousRow,
                                          final MailAttachmentRow attachmentRow) {
    return Objects.equals(previousRow.getSize(), attachmentRow.getSize())
        && Objects.equals(previousRow.getName(), attachmentRow.getName())
        && Objects.equals(previousRow.getType(), attachmentRow.getType())
        && Objects.equals(previousRow.getContentType(), attachmentRow.getContentType())
        && previousRow.isInline() == attachmentRow.isInline()
        && Objects.equals(CommonUtils.valueOrEmpty(previousRow.getContentId()),
        CommonUtils.valueOrEmpty(attachmentRow.getContentId()));
  }

  /**
   * Streams the stored blob in chunks and compares each chunk against the same range of content,
   * advancing the offset. A mismatch, or a chunk running past the end, stops the comparison; a
   * shorter blob fails the final length check. For example, 10 bytes read as chunks of 4, 4 and 2
   * give offsets 4, 8 and 10, so the result is true. Read errors count as different.
   */
  private boolean hasStoredContent(final MailAttachmentRow previousRow, final byte[] content) {
    try {
      // One-element arrays let the lambda update these values.
      final int[] offset = {0};
      final boolean[] same = {true};
      getSessionFactory().getDaoFactory().getFileDao().readTo(previousRow,
          pointRow, chunk -> {
            if (!same[0]) {
              return;
            }
            if (offset[0] + chunk.length <= content.length && Arrays.equals(chunk, 0, chunk.length,
                content, offset[0], offset[0] + chunk.length)) {
              offset[0] += chunk.length;
            } else {
              same[0] = false;
            }
          }, true, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
      return same[0] && offset[0] == content.length;
    } catch (final Exception ex) {
      CommonException.ignore(ex);
      return false;
    }
  }

  /**
   * True only when the previous row's target file exists as a regular, non-empty file. Errors
   * count as absent.
   */
  private boolean hasStoredBlob(final MailAttachmentRow previousRow) {
    try {
      final File file = getSessionFactory().getDaoFactory().getFileDao()
          .getTargetFile(previousRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
      return Objects.nonNull(file) && file.isFile() && file.length() > 0L;
    } catch (final Exception ex) {
      CommonException.ignore(ex);
      return false;
    }
  }

  /**
   * Short-circuit order means the configuration property is read only for incremental points on
   * SaaS repositories.
   */
  private boolean isAttachmentReuseAllowed() {
    return Objects.equals(BackupType.INCREMENTAL, pointRow.getType())
        && ApplicationContextProvider.getBean(RepositoryProvider.class)
        .isSaaS(getSessionFactory()) && isReuseUnchangedAttachmentsEnabled();
  }

  /**
   * Drafts never reuse attachments. Other messages use the stored id set by saveDownloaded, which
   * only messages matched to a stored version receive.
   */
  String getAttachmentReuseItemId(final MessageWrapper messageWrapper) {
    if (messageWrapper.getItem().isDraft()) {
      return null;
    }
    return messageWrapper.getPreviousItemId();
  }

  /**
   * Cached after the first read. A racing first call can only repeat the property lookup.
   */
  protected boolean isReuseUnchangedAttachmentsEnabled() {
    if (Objects.isNull(reuseUnchangedAttachments)) {
      reuseUnchangedAttachments = OutsidePropertyProvider.isReuseUnchangedAttachments(getSessionFactory());
    }
    return reuseUnchangedAttachments;
  }

  /**
   * One removal worker. Its batches run under saveRemoveLock, so removals and saves of the same
   * occurrence are ordered by sequence.
   */
  private List<Future<?>> createRemovalProcesses(AtomicBoolean finished) {
    List<Future<?>> futures = new ArrayList<>();
    for (int i = 0; i < 1; i++) {
      Future<?> future = SessionUtil.async(new BulkProcess<RemovalData>(getSessionFactory(),
          removalMessageQueue, finished, 100) {
        @Override
        protected void process(final List<RemovalData> items) {
          saveRemoveLock.lock();
          try {
            for (RemovalData item : items) {
              MGMessageBackupHandler.this.getSessionFactory().isAborted();
              String folderId = item.folderRow().getId();
              // Skip removals superseded by a newer occurrence
              if (!shouldApply(sequenceKey(folderId, item.externalId()), item.sequence(), true)) {
                continue;
              }
              // Takes the latest row of the message in this folder across the point chain. If none
              // is found, the removal only leaves its sequence recorded by shouldApply.
              MessageRow existing = getExistingMessageRow(folderId, item.externalId());
              if (Objects.nonNull(existing)) {
                // Recorded for notification, marked deleted and then saved through the message
                // dao, all still under the lock.
                recordAndMarkDeleted(existing);
                MGMessageBackupHandler.this.getSessionFactory().getDaoFactory()
                    .getMessageDao().save(existing);
              }
            }
          } finally {
            saveRemoveLock.unlock();
          }
        }
      }, "MGMessageRemoval_" + i);
      futures.add(future);
    }
    return futures;
  }

  /**
   * pointChain includes this point's own id, as the filter in keepLatestVersion shows, so rows
   * saved in this run are found too.
   */
  private MessageRow getExistingMessageRow(final String folderId, final String externalId) {
    return latestMessageRow(folderId, externalId, OutlookUtil.pointChain(getSessionFactory(), pointRow));
  }

  /**
   * The row with the highest id of a message in a folder within the given points, or
   * {@code null}.
   */
  private MessageRow latestMessageRow(final String folderId, final String externalId,
                                       final List<String> pointIds) {
    MessageRow filter = new MessageRow();
    filter.setFolderId(folderId);
    filter.setExternalId(externalId);
    filter.setColumnValue(MessageRow.POINT_ID_INDEX, pointIds);
    String messageId = getSessionFactory().getDaoFactory().getSystemDao()
        .singleQuery(
            RowUtils.createSelect(filter,
                DaoCriteria.newBuilder()
                    .setMaxColumns(RowUtils.buildColumns(MessageRow.class, new int[]{MessageRow.ID_INDEX}))
                    .setOrderColumns(RowUtils.buildColumns(MessageRow.class, new int[0])).build()),
            RowUtils.mapSqlParameters(filter), String.class);
    // An empty or null id means no row matched the folder, external id and points.
    if (StringUtils.isEmpty(messageId)) {
      return null;
    }
    return getSessionFactory().getDaoFactory().getMessageDao().get(messageId);
  }

  /**
   * Records the sequence of a save or removal of an occurrence; false when a later sequence
   * of the same occurrence was already applied.
   */
  private boolean shouldApply(final String key, final long sequence, final boolean removal) {
    // compute runs atomically per key, so the check and the record cannot interleave between
    // threads. A refused call leaves the stored occurrence untouched.
    java.util.concurrent.atomic.AtomicBoolean proceed =
        new java.util.concurrent.atomic.AtomicBoolean(true);
    lastAppliedByKey.compute(key, (k, previous) -> {
      if (Objects.nonNull(previous) && previous.sequence() > sequence) {
        proceed.set(false);
        return previous;
      }
      return new AppliedOccurrence(sequence, removal);
    });
    return proceed.get();
  }

  /**
   * Key of a source occurrence: the folder id and the external id joined by "|".
   */
  private static String sequenceKey(final String folderId, final String externalId) {
    // For example, folder F1 and message X give "F1|X". String.valueOf turns a null folder id into
    // the text "null" instead of failing.
    return String.join("|", String.valueOf(folderId), externalId);
  }

  /** Deletes the current point's deletion markers of one occurrence. */
  private void deleteCurrentMarkers(final String folderId, final String externalId) {
    // Markers are looked up by folder, external id, point and DELETE status, then each is deleted
    // by id with the same point and status. Live rows and rows of earlier points are never
    // touched. Any delete count other than one throws and fails the backup.
    final MessageRow filter = new MessageRow();
    filter.setFolderId(folderId);
    filter.setExternalId(externalId);
    filter.setPointId(pointRow.getId());
    filter.setStatus(Status.DELETE);
    final MessageDao messageDao = getSessionFactory().getDaoFactory().getMessageDao();
    for (MessageRow marker : messageDao.getRows(filter)) {
      final MessageRow markerFilter = new MessageRow();
      markerFilter.setId(marker.getId());
      markerFilter.setPointId(pointRow.getId());
      markerFilter.setStatus(Status.DELETE);
      final int deleted = messageDao.delete(markerFilter);
      if (deleted != 1) {
        throw CommonException.build(
            "Deleted %d deletion markers \"%s\" of message (%s), expected one",
            deleted, marker.getId(), externalId);
      }
    }
  }

  /**
   * End of backup settlement: failed downloads not followed by a later successful occurrence
   * are recorded as uncertain, and when a removal was applied for them the latest version is
   * kept. Then the unchanged messages of the synthetic folders are carried forward.
   */
  void settleAndCarryForward() {
    getSessionFactory().isAborted();
    for (Map.Entry<String, FailedOccurrence> entry : highestFailureByKey.entrySet()) {
      final FailedOccurrence failure = entry.getValue();
      final AppliedOccurrence applied = lastAppliedByKey.get(entry.getKey());
      // A later applied save or removal settles the failure. For example, a failure at 7 with a
      // save applied at 9 is skipped, while a failure at 9 after a removal applied at 7 keeps the
      // latest version.
      if (Objects.nonNull(applied) && applied.sequence() > failure.sequence()) {
        continue;
      }
      // Uncertain ids reach drainRemovableCandidates in notifyRemovedContent.
      uncertainMessageIds.add(failure.externalId());
      if (Objects.nonNull(applied) && applied.removal()) {
        keepLatestVersion(failure.folderId(), failure.externalId());
      }
    }
    // Carry-forward runs after keepLatestVersion, so restoredKeys is complete before it is
    // consulted.
    for (SyntheticFolder syntheticFolder : syntheticFolders) {
      carryForward(syntheticFolder);
    }
    syntheticFolders.clear();
    // restoredKeys is not cleared, because markUnlistedMessagesDeleted still needs it.
    highestFailureByKey.clear();
    messagesInPoint.clear();
    messageKeysInPoint.clear();
    settledAttachmentIds.clear();
  }

  /** Waits once for the row saver before reading rows of the current point. */
  private void awaitRowSaver() {
    // Called only from end-of-run settlement, after every worker has been joined.
    if (!rowSaverAwaited) {
      ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
      rowSaverAwaited = true;
    }
  }

  /**
   * Undoes a removal that was followed by a failed download: keeps the current version of the
   * message in the folder, or else its latest version from the previous points, and deletes
   * this point's deletion markers of it.
   */
  private void keepLatestVersion(final String folderId, final String externalId) {
    awaitRowSaver();
    final MessageRow currentFilter = new MessageRow();
    currentFilter.setExternalId(externalId);
    currentFilter.setPointId(pointRow.getId());
    // Rows of every folder are loaded, because a live row in another folder decides whether the
    // message blob is already written in this point.
    final List<MessageRow> currentRowsAnyFolder =
        getSessionFactory().getDaoFactory().getMessageDao().getRows(currentFilter);
    final List<MessageRow> markers = currentRowsAnyFolder.stream()
        .filter(row -> Objects.equals(row.getFolderId(), folderId)
            && Objects.equals(row.getStatus(), Status.DELETE))
        .collect(Collectors.toList());
    // If a version was saved in this point, for example by persistOutrunDownloads, the one with
    // the highest id is kept.
    final Optional<MessageRow> currentVersion = currentRowsAnyFolder.stream()
        .filter(row -> Objects.equals(row.getFolderId(), folderId)
            && !Objects.equals(row.getStatus(), Status.DELETE))
        .max(Comparator.comparing(MessageRow::getId));
    final String keptId;
    if (currentVersion.isPresent()) {
      keptId = currentVersion.get().getId();
    } else {
      // Otherwise, the newest row in the earlier points is the candidate. Nothing is kept when it
      // is missing or is itself a deletion.
      final List<String> parentPointIds = OutlookUtil.pointChain(getSessionFactory(), pointRow).stream()
          .filter(id -> !Objects.equals(id, pointRow.getId())).collect(Collectors.toList());
      final MessageRow previous = parentPointIds.isEmpty() ? null
          : latestMessageRow(folderId, externalId, parentPointIds);
      if (Objects.isNull(previous) || Objects.equals(previous.getStatus(), Status.DELETE)) {
        getSessionFactory().warn("No earlier version of message ({}) in folder \"{}\" to keep",
            externalId, folderId);
        return;
      }
      // Only synthetic points on stream repositories write the earlier version into this point.
      // The item blob is skipped when another folder already holds a live row.
      if (isSyntheticFullPoint() && ApplicationContextProvider.getBean(RepositoryProvider.class)
          .isStream(getSessionFactory())) {
        final boolean liveInOtherFolder = currentRowsAnyFolder.stream().anyMatch(row ->
            !Objects.equals(row.getFolderId(), folderId)
                && !Objects.equals(row.getStatus(), Status.DELETE));
        markNotChanged(previous, folderId, liveInOtherFolder);
      }
      keptId = previous.getId();
    }
    // Only this folder's markers are deleted; a kept current version stays.
    deleteCurrentRows(markers, externalId);
    // The candidate is dropped only when it belongs to this folder, since removedMessages keeps a
    // single row per external id.
    final MessageRow candidate = removedMessages.get(externalId);
    if (Objects.nonNull(candidate) && Objects.equals(candidate.getFolderId(), folderId)) {
      // The message is kept, so it is no longer a removal candidate
      removedMessages.remove(externalId);
      removedMessageOwnerIds.remove(externalId);
    }
    // Protects the occurrence from both carry-forward and deletion marking.
    restoredKeys.add(sequenceKey(folderId, externalId));
    getSessionFactory().info("Kept the latest version \"{}\" of message ({}) in folder \"{}\"",
        keptId, externalId, folderId);
  }

  /**
   * Writes a message and its attachments as not changed in this point. The message itself is
   * skipped when it is held by another folder, and attachments held by other folders or
   * already settled are skipped.
   */
  private void markNotChanged(final MessageRow messageRow, final String folderId,
                              final boolean itemBlobHeld) {
    final String externalId = messageRow.getExternalId();
    // Held attachment ids start from the live rows of other folders, but only when the item blob
    // is held. They always include the ids settled earlier for this message. For example, an
    // attachment written while carrying the message in folder A is skipped in folder B.
    final Set<String> heldAttachmentIds = itemBlobHeld
        ? attachmentIdsHeldByOtherFolders(folderId, externalId) : new HashSet<>();
    heldAttachmentIds.addAll(settledAttachmentIds.getOrDefault(externalId, Collections.emptySet()));
    // The message itself is written only when no other folder holds it. It is then added to
    // messagesInPoint, so later folders see it as held.
    if (!itemBlobHeld) {
      getSessionFactory().getPipeProvider()
          .fileNotChanged(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL);
      MessageProcessHelper.getDetailedInfoItems(getSessionFactory(), folderType)
          .getProcessedCount().incrementAndGet();
      messagesInPoint.add(externalId);
    }
    final List<MailAttachmentRow> mailAttachmentRows =
        getSessionFactory().getDaoFactory().getMailAttachmentDao()
            .getRows(Collections.singletonList(messageRow.getId()));
    for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
      // Attachments without an external id cannot be tracked, so they are always written.
      if (StringUtils.notEmpty(mailAttachmentRow.getExternalId())) {
        if (heldAttachmentIds.contains(mailAttachmentRow.getExternalId())) {
          continue;
        }
        settledAttachmentIds.computeIfAbsent(externalId, key -> new HashSet<>())
            .add(mailAttachmentRow.getExternalId());
      }
      getSessionFactory().getPipeProvider()
          .fileNotChanged(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
      MessageProcessHelper.getDetailedInfoAttachments(getSessionFactory(), folderType)
          .getProcessedCount().incrementAndGet();
    }
  }

  /** External ids of the attachments of the live rows of a message in other folders of this point. */
  private Set<String> attachmentIdsHeldByOtherFolders(final String folderId, final String externalId) {
    awaitRowSaver();
    final MessageRow filter = new MessageRow();
    filter.setExternalId(externalId);
    filter.setPointId(pointRow.getId());
    final List<String> otherIds = getSessionFactory().getDaoFactory()
        .getMessageDao().getRows(filter).stream()
        .filter(row -> !Objects.equals(row.getFolderId(), folderId)
            && !Objects.equals(row.getStatus(), Status.DELETE))
        .map(MessageRow::getId).collect(Collectors.toList());
    // With no other live rows, the attachment query is skipped.
    if (otherIds.isEmpty()) {
      return new HashSet<>();
    }
    return getSessionFactory().getDaoFactory().getMailAttachmentDao()
        .getRows(otherIds).stream().map(MailAttachmentRow::getExternalId)
        .filter(StringUtils::notEmpty).collect(Collectors.toCollection(HashSet::new));
  }

  /** Deletes the given rows of this point together with their attachments, bodies and recipients. */
  private void deleteCurrentRows(final List<MessageRow> currentRows, final String externalId) {
    final OutlookDaoFactory daoFactory = getSessionFactory().getDaoFactory();
    // Attachments, bodies and recipients are deleted before their message row. Each step checks
    // its count and throws on a mismatch.
    for (MessageRow currentRow : currentRows) {
      final MailAttachmentRow attachmentFilter = new MailAttachmentRow();
      attachmentFilter.setMessageId(currentRow.getId());
      deleteFound(daoFactory.getMailAttachmentDao(), attachmentFilter, "attachments", externalId);
      final MailBodyRow bodyFilter = new MailBodyRow();
      bodyFilter.setMessageId(currentRow.getId());
      deleteFound(daoFactory.getMailBodyDao(), bodyFilter, "bodies", externalId);
      final RecipientRow recipientFilter = new RecipientRow();
      recipientFilter.setMessageId(currentRow.getId());
      deleteFound(daoFactory.getRecipientDao(), recipientFilter, "recipients", externalId);
      final MessageRow rowFilter = new MessageRow();
      rowFilter.setId(currentRow.getId());
      rowFilter.setPointId(pointRow.getId());
      // Filtered by id and this point, so rows of earlier points are never deleted.
      final int deleted = daoFactory.getMessageDao().delete(rowFilter);
      if (deleted != 1) {
        throw CommonException.build("Deleted %d rows \"%s\" of message (%s), expected one",
            deleted, currentRow.getId(), externalId);
      }
    }
  }

  /** Deletes the rows matching the filter and checks that all found rows were deleted. */
  private static <T extends Row> void deleteFound(final Dao<T> dao, final T filter, final String what,
                                                  final String externalId) {
    // Counts first, then deletes with the same filter. For example, 3 found and 2 deleted throws.
    final int found = dao.getRows(filter).size();
    final int deleted = dao.delete(filter);
    if (deleted != found) {
      throw CommonException.build("Deleted %d of %d %s of message (%s)",
          deleted, found, what, externalId);
    }
  }

  /**
   * Writes the previous messages of a synthetic folder as not changed, unless they were
   * written to this point, restored, or listed in this backup.
   */
  private void carryForward(final SyntheticFolder syntheticFolder) {
    final FolderRow folderRow = syntheticFolder.folderRow();
    final MessageRow messageFilter = new MessageRow();
    // Filters folder id by the folder id, status by a DELETE condition and point id by the point
    // chain. The id, point id and external id columns are read in pages of 1000.
    messageFilter.setColumnValue(MessageRow.FOLDER_ID_INDEX, folderRow.getId());
    messageFilter.setColumnValue(MessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
    messageFilter.setColumnValue(MessageRow.POINT_ID_INDEX, OutlookUtil.pointChain(getSessionFactory(), pointRow));
    final DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
        .setOutColumns(RowUtils.buildColumns(MessageRow.class, new int[]{MessageRow.ID_INDEX, MessageRow.POINT_ID_INDEX, MessageRow.EXTERNAL_ID_INDEX}))
        .setOffset(0).setLimit(1000);
    List<MessageRow> messageRows;
    // Pages advance by 1000 until an empty page comes back. The offset is bumped right after each
    // read.
    do {
      messageRows = getSessionFactory().getDaoFactory().getMessageDao()
          .getRecursive(messageFilter, daoBuilder);
      daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
      for (MessageRow messageRow : messageRows) {
        // Rows that already belong to this point need no carry-forward.
        if (Objects.equals(messageRow.getPointId(), pointRow.getId())) {
          continue;
        }
        final String key = sequenceKey(folderRow.getId(), messageRow.getExternalId());
        if (messageKeysInPoint.contains(key) || restoredKeys.contains(key)) {
          continue;
        }
        // A listed message is skipped once an occurrence of it was applied; an unlisted one
        // when the folder was listed in full
        final boolean listed = syntheticFolder.listedIds().contains(messageRow.getExternalId());
        // A listed id with an applied save or removal was already handled by the pipeline. A
        // listed id whose download failed without one is carried. An unlisted id is skipped after
        // a full listing, where it was absent from the folder, but carried after a delta listing.
        final boolean alreadyCarried =
            listed ? lastAppliedByKey.containsKey(key) : syntheticFolder.listedInFull();
        if (alreadyCarried) {
          continue;
        }
        // The item blob counts as held when the message was already written to this point from any
        // folder.
        markNotChanged(messageRow, folderRow.getId(), messagesInPoint.contains(messageRow.getExternalId()));
      }
    } while (!messageRows.isEmpty());
  }

  /**
   * Does nothing unless messagesInPointTracked is set, so other points keep both sets empty.
   */
  private void recordInPoint(final MessageRow item) {
    if (messagesInPointTracked) {
      messagesInPoint.add(item.getExternalId());
      messageKeysInPoint.add(sequenceKey(item.getFolderId(), item.getExternalId()));
    }
  }

  /**
   * Clears the listed baseline rows and marks the remaining unlisted messages of the
   * proprietary check-delta folders deleted.
   */
  void markUnlistedMessagesDeleted() {
    // Listed rows leave the temp table first, so only unlisted rows remain when the remaining rows
    // are read.
    clearListedBaselineRows();
    OutlookUtil.filterAndWriteRemainingAsDeleted(getSessionFactory(), pointRow,
        getSessionFactory().getDaoFactory().getMessageDao(),
        MessageRow.ID_INDEX, row -> {
          // Restored occurrences are kept
          if (restoredKeys.contains(sequenceKey(row.getFolderId(), row.getExternalId()))) {
            return false;
          }
          // Only folders listed in full during an incremental point are reconciled; rows of
          // delta-listed folders are left alone.
          if (folderIdsWithProprietaryCheckDelta.contains(row.getFolderId())) {
            return recordReconciledAndMarkDeleted(row);
          }
          return false;
        }, "messages");
  }

  /**
   * Logs skipped corrupted messages and marks their folder unsafe for deletion marking.
   */
  private Consumer<SkipItem> getConsumerForCorruptedMessage(FolderRow folderRow) {
    // Runs on the listing thread for each skipped item. A single skip makes the folder unsafe for
    // the rest of the run.
    return skipItem -> {
      unsafeMessageFolderIds.add(folderRow.getId());
      getSessionFactory().warn("Skip corrupted message item: \"{}\"", skipItem.getUrl());
    };
  }

  /**
   * Atomic counters and high-water marks filled by the listing thread and the workers.
   * generateStatisticInfo formats them once, at the end of a run.
   */
  private static final class MessageBackupStatistics {
    private final AtomicLong deltaPageCount = new AtomicLong(0);
    private final AtomicLong listedMessageCount = new AtomicLong(0);
    private final AtomicLong mimeRequestCount = new AtomicLong(0);
    private final AtomicLong draftRequestCount = new AtomicLong(0);
    private final AtomicLong downloadedBytes = new AtomicLong(0);
    private final AtomicLong draftCount = new AtomicLong(0);
    private final AtomicLong mimeCount = new AtomicLong(0);
    private final AtomicLong failedDownloadCount = new AtomicLong(0);
    private final AtomicLong mimeParseFallbackCount = new AtomicLong(0);
    private final AtomicLong mimeDownloadFallbackCount = new AtomicLong(0);
    private final AtomicLong attachmentFallbackInvocationCount = new AtomicLong(0);
    private final AtomicInteger downloadQueueHighWaterMark = new AtomicInteger(0);
    private final AtomicInteger mimeParseQueueHighWaterMark = new AtomicInteger(0);
    private final AtomicLong mimeParseQueueByteHighWaterMark = new AtomicLong(0);
    private final AtomicInteger saveQueueHighWaterMark = new AtomicInteger(0);
    private final AtomicLong saveQueueByteHighWaterMark = new AtomicLong(0);
    private final AtomicInteger removalQueueHighWaterMark = new AtomicInteger(0);
    private final SizeLatencyBucket[] mimeDownloadBuckets = SizeLatencyBucket.newSet();
    private final SizeLatencyBucket[] mimeParseBuckets = SizeLatencyBucket.newSet();
    private final AtomicLong persistBatchCount = new AtomicLong(0);
    private final AtomicLong persistItemCount = new AtomicLong(0);
    private final AtomicLong persistMillis = new AtomicLong(0);

    void recordDeltaPage(final int itemsInPage) {
      deltaPageCount.incrementAndGet();
      listedMessageCount.addAndGet(itemsInPage);
    }

    void recordDownloadQueue(final int size) {
      // updateAndGet with max keeps the largest size seen, even when workers race.
      downloadQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
    }

    void recordMimeParseQueue(final int size, final long bytes) {
      mimeParseQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
      mimeParseQueueByteHighWaterMark.updateAndGet(prev -> Math.max(prev, bytes));
    }

    void recordSaveQueue(final int size, final long bytes) {
      saveQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
      saveQueueByteHighWaterMark.updateAndGet(prev -> Math.max(prev, bytes));
    }

    void recordRemovalQueue(final int size) {
      removalQueueHighWaterMark.updateAndGet(prev -> Math.max(prev, size));
    }

    void incrementMimeRequest() {
      mimeRequestCount.incrementAndGet();
    }

    void incrementDraftRequest() {
      draftRequestCount.incrementAndGet();
    }

    void recordMimeDownload(final long latencyMillis, final long bytes) {
      SizeLatencyBucket.recordInto(mimeDownloadBuckets, latencyMillis, bytes);
    }

    void recordMimeParse(final long latencyMillis, final long bytes) {
      SizeLatencyBucket.recordInto(mimeParseBuckets, latencyMillis, bytes);
    }

    void addDownloadedBytes(final long bytes) {
      downloadedBytes.addAndGet(bytes);
    }

    void incrementDraftCount() {
      draftCount.incrementAndGet();
    }

    void incrementMimeCount() {
      mimeCount.incrementAndGet();
    }

    void incrementFailedDownload() {
      failedDownloadCount.incrementAndGet();
    }

    void incrementMimeParseFallback() {
      mimeParseFallbackCount.incrementAndGet();
    }

    void incrementMimeDownloadFallback() {
      mimeDownloadFallbackCount.incrementAndGet();
    }

    void incrementAttachmentFallbackInvocation() {
      attachmentFallbackInvocationCount.incrementAndGet();
    }

    void recordPersistBatch(final int itemCount, final long latencyMillis) {
      persistBatchCount.incrementAndGet();
      persistItemCount.addAndGet(itemCount);
      persistMillis.addAndGet(latencyMillis);
    }

    /**
     * Rates divide by elapsed seconds. For example, 600 messages in 120000 ms give 5.00 messages
     * per second, and 300 MiB downloaded in that time give 2.50 MiB per second.
     */
    String generateStatisticInfo(final Object pointId, final long elapsedMillis,
                                 final long savedMessages, final long processedSize,
                                 final long heapUsedDelta, final long gcTimeDeltaMillis) {
      return String.format(
          "MG-MESSAGE-BACKUP-METRICS: pointId=\"%s\" elapsedMs=%d "
              + "messagesSaved=%d messagesPerSec=%.2f "
              + "downloaded=%s downloadedMiBPerSec=%.2f "
              + "repository=%s repositoryMiBPerSec=%.2f "
              + "deltaPages=%d listedMessages=%d mimeRequests=%d draftRequests=%d draftCount=%d mimeCount=%d failedDownloadCount=%d "
              + "mimeParseFallbacks=%d mimeDownloadFallbacks=%d "
              + "mimeDownload=[%s] mimeParse=[%s] "
              + "persistBatches=%d persistItems=%d persistMs=%d "
              + "attachmentFallbackInvocations=%d "
              + "downloadQueueHighWaterMark=%d mimeParseQueueHighWaterMark=%d "
              + "mimeParseQueueByteHighWaterMark=%s "
              + "saveQueueHighWaterMark=%d saveQueueByteHighWaterMark=%s removalQueueHighWaterMark=%d "
              + "heapUsedDelta=%s gcTimeDeltaMs=%d",
          pointId, elapsedMillis, savedMessages,
          savedMessages / (elapsedMillis / 1000d),
          ConverterUtils.formatSize(downloadedBytes.get()),
          (downloadedBytes.get() / 1024d / 1024d) / (elapsedMillis / 1000d),
          ConverterUtils.formatSize(processedSize),
          (processedSize / 1024d / 1024d) / (elapsedMillis / 1000d),
          deltaPageCount.get(), listedMessageCount.get(), mimeRequestCount.get(),
          draftRequestCount.get(), draftCount.get(), mimeCount.get(), failedDownloadCount.get(), mimeParseFallbackCount.get(),
          mimeDownloadFallbackCount.get(),
          SizeLatencyBucket.toSummaryFragment(mimeDownloadBuckets),
          SizeLatencyBucket.toSummaryFragment(mimeParseBuckets), persistBatchCount.get(),
          persistItemCount.get(), persistMillis.get(),
          attachmentFallbackInvocationCount.get(),
          downloadQueueHighWaterMark.get(), mimeParseQueueHighWaterMark.get(),
          ConverterUtils.formatSize(mimeParseQueueByteHighWaterMark.get()),
          saveQueueHighWaterMark.get(),
          ConverterUtils.formatSize(saveQueueByteHighWaterMark.get()),
          removalQueueHighWaterMark.get(),
          ConverterUtils.formatSize(heapUsedDelta), gcTimeDeltaMillis);
    }
  }

  private static final class SizeLatencyBucket {
    /**
     * The bounds 100 KiB, 1 MiB and 10 MiB split payloads into four buckets, each bound belonging
     * to the bucket above it.
     */
    private static final long MEDIUM_THRESHOLD_BYTES = 100L * 1024;
    private static final long LARGE_THRESHOLD_BYTES = 1024L * 1024;
    private static final long XLARGE_THRESHOLD_BYTES = 10L * 1024 * 1024;

    private final String label;
    private final AtomicLong count = new AtomicLong(0);
    private final AtomicLong totalBytes = new AtomicLong(0);
    private final AtomicLong totalLatencyMillis = new AtomicLong(0);
    private final AtomicLong maxLatencyMillis = new AtomicLong(0);

    private SizeLatencyBucket(final String label) {
      this.label = label;
    }

    static SizeLatencyBucket[] newSet() {
      return new SizeLatencyBucket[]{
          new SizeLatencyBucket("<100KiB"),
          new SizeLatencyBucket("<1MiB"),
          new SizeLatencyBucket("<10MiB"),
          new SizeLatencyBucket(">=10MiB")};
    }

    static void recordInto(final SizeLatencyBucket[] buckets, final long latencyMillis,
                           final long bytes) {
      buckets[indexFor(bytes)].record(latencyMillis, bytes);
    }

    static String toSummaryFragment(final SizeLatencyBucket[] buckets) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < buckets.length; i++) {
        if (i > 0) {
          builder.append(" ");
        }
        builder.append(buckets[i].toSummaryFragment());
      }
      return builder.toString();
    }

    /**
     * For example, 102399 bytes go to bucket 0, exactly 102400 to bucket 1, and 10485760 to bucket
     * 3.
     */
    private static int indexFor(final long bytes) {
      if (bytes < MEDIUM_THRESHOLD_BYTES) {
        return 0;
      }
      if (bytes < LARGE_THRESHOLD_BYTES) {
        return 1;
      }
      if (bytes < XLARGE_THRESHOLD_BYTES) {
        return 2;
      }
      return 3;
    }

    private void record(final long latencyMillis, final long bytes) {
      count.incrementAndGet();
      totalBytes.addAndGet(bytes);
      totalLatencyMillis.addAndGet(latencyMillis);
      maxLatencyMillis.updateAndGet(prev -> Math.max(prev, latencyMillis));
    }

    private String toSummaryFragment() {
      final long n = count.get();
      // An empty bucket reports an average of 0.0 instead of dividing by zero.
      final double avgMs = n == 0 ? 0d : totalLatencyMillis.get() / (double) n;
      return String.format("%s(count=%d,avgMs=%.1f,maxMs=%d,bytes=%s)",
          label, n, avgMs, maxLatencyMillis.get(), ConverterUtils.formatSize(totalBytes.get()));
    }
  }

  /**
   * A removal listed for one occurrence, with the sequence that orders it against downloads of the
   * same occurrence.
   */
  private record RemovalData(FolderRow folderRow, String externalId, long sequence) {
  }

  /** A source occurrence queued for download; the sequence orders it against removals. */
  private record DownloadData(UserRow userRow, FolderRow folderRow, Message message, long sequence) {
  }

  /** The last applied sequence of an occurrence and whether it was a removal. */
  private record AppliedOccurrence(long sequence, boolean removal) {
  }

  /** The highest failed download sequence of an occurrence. */
  private record FailedOccurrence(String folderId, String externalId, long sequence) {
  }

  /**
   * A folder whose unchanged messages are carried forward, with whether it was listed in full
   * and the external ids listed in it.
   */
  private record SyntheticFolder(FolderRow folderRow, boolean listedInFull,
                                 java.util.Set<String> listedIds) {
  }

  /** Downloaded MIME bytes of a message waiting to be parsed. */
  private record MimePayloadData(String targetMailboxId, FolderRow folderRow, Message message,
                                 boolean suppressNotFound, byte[] mimeBytes, long sequence) {
  }
}
