/*
 * Extends the OneDrive session factory with SharePoint backup state that several threads share. It
 * holds progress counters for sites, lists, list items and attachments, and tracks which lists
 * need a person-lookup identity backfill. The expected order is
 * configurePersonLookupIdentityBackfill, then workers mark each list processed or incomplete, then
 * finishPersonLookupIdentityListProcessing matches the pending lists against the lists still
 * alive, and finally the completeness queries. After stopBackgroundWork the calling thread is the
 * only one isAborted lets run, and registerError drops the failures this stop and worker
 * interruptions cause. Backup progress is also capped, and a logger given to the session is passed
 * on to registered LoggerInfo objects.
 */
package com.company.office365.sharepoint.data;

import com.company.core.data.DetailedInfo;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.handler.backup.SharePointListItemDeltaCursors;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class SharePointSessionFactory<D extends SharePointDaoFactory, G extends SharePointGateFactory>
    extends OneDriveSessionFactory<D, G> {

  /**
   * calculateProgress clamps BACKUP progress to this value, so a base result of 10000 is reported
   * as 9900.
   */
  private static final int IN_RUN_BACKUP_PROGRESS_CAP = 9900;

  private volatile boolean calculateDriveItemsOnSizePhase;

  private volatile SharePointListItemDeltaCursors listItemDeltaCursors;

  private volatile boolean personLookupIdentityBackfillRequired;

  private volatile boolean allPersonLookupIdentityListsRequireBackfill;

  /**
   * configurePersonLookupIdentityBackfill swaps in a whole new unmodifiable copy, so readers never
   * see a set that is still being built.
   */
  private volatile Set<String> personLookupIdentityBackfillListIds = Collections.emptySet();

  private volatile List<String> personLookupIdentityPointIds = Collections.emptyList();

  /**
   * Starts true, is cleared by either markPersonLookupIdentityIncomplete overload, and only
   * resetPersonLookupIdentityComplete sets it back.
   */
  private final AtomicBoolean personLookupIdentityComplete = new AtomicBoolean(true);

  /**
   * Lists whose identity lookup failed; markPersonLookupIdentityListProcessed refuses them, so
   * they stay outstanding.
   */
  private final Set<String> incompletePersonLookupIdentityListIds = ConcurrentHashMap.newKeySet();

  /**
   * Lists still waiting for backfill: seeded by configure, shrunk by
   * markPersonLookupIdentityListProcessed, and matched against alive lists by
   * finishPersonLookupIdentityListProcessing.
   */
  private final Set<String> outstandingPersonLookupIdentityListIds = ConcurrentHashMap.newKeySet();

  /**
   * Lists that are done; finish subtracts them after it adds the alive lists in all-lists mode.
   */
  private final Set<String> processedPersonLookupIdentityListIds = ConcurrentHashMap.newKeySet();

  private final DetailedInfo detailedSites =
      new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_SITE_METADATA);

  /**
   * Lists, list items and attachments share one logical step, and getStepInfos merges the three
   * into a single entry.
   */
  private final DetailedInfo detailedLists =
      new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_LISTS_CONTENT);

  private final DetailedInfo detailedListItems =
      new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_LISTS_CONTENT);

  private final DetailedInfo detailedListItemAttachments =
      new DetailedInfo(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_LISTS_CONTENT);

  /**
   * Null until stopBackgroundWork runs; nothing in this class clears it afterwards.
   */
  private volatile Thread foregroundThread;
  private volatile Thread interruptedBackgroundWorker;

  private final List<LoggerInfo> loggerInfos = new ArrayList<>();

  public SharePointSessionFactory(PrimaryProtocol.Request request,
      SharedResourcesProducer<PrimaryProtocol.Status> resources) {
    super(request, resources);
  }

  public DetailedInfo getDetailedSites() {
    return this.detailedSites;
  }

  public DetailedInfo getDetailedLists() {
    return this.detailedLists;
  }

  public DetailedInfo getDetailedListItems() {
    return this.detailedListItems;
  }

  public DetailedInfo getDetailedListItemAttachments() {
    return this.detailedListItemAttachments;
  }

  public boolean isCalculateDriveItemsOnSizePhase() {
    return this.calculateDriveItemsOnSizePhase;
  }

  public void setCalculateDriveItemsOnSizePhase(boolean calculateDriveItemsOnSizePhase) {
    this.calculateDriveItemsOnSizePhase = calculateDriveItemsOnSizePhase;
  }

  public SharePointListItemDeltaCursors getListItemDeltaCursors() {
    return listItemDeltaCursors;
  }

  public void setListItemDeltaCursors(SharePointListItemDeltaCursors listItemDeltaCursors) {
    this.listItemDeltaCursors = listItemDeltaCursors;
  }

  public boolean isPersonLookupIdentityBackfillRequired() {
    return personLookupIdentityBackfillRequired;
  }

  /**
   * Example: with required true, all-lists false and pending {A}, list A gives true and list B
   * gives false; with required false, every list gives false.
   */
  public boolean isPersonLookupIdentityBackfillRequired(String listId) {
    return personLookupIdentityBackfillRequired && (allPersonLookupIdentityListsRequireBackfill
        || personLookupIdentityBackfillListIds.contains(listId));
  }

  /**
   * allListsRequired only counts when required is true, and both inputs are copied, so later
   * changes to the caller's collections have no effect here.
   */
  public void configurePersonLookupIdentityBackfill(boolean required, boolean allListsRequired,
      Set<String> pendingListIds, List<String> pointIds) {
    this.personLookupIdentityBackfillRequired = required;
    this.allPersonLookupIdentityListsRequireBackfill = required && allListsRequired;
    this.personLookupIdentityBackfillListIds =
        Collections.unmodifiableSet(new HashSet<>(pendingListIds));
    this.personLookupIdentityPointIds = Collections.unmodifiableList(new ArrayList<>(pointIds));
    // Outstanding is cleared and seeded only when the backfill is required, and processed is
    // emptied; the failure flag and the incomplete set are left alone.
    this.outstandingPersonLookupIdentityListIds.clear();
    if (required) {
      this.outstandingPersonLookupIdentityListIds.addAll(pendingListIds);
    }
    this.processedPersonLookupIdentityListIds.clear();
  }

  public List<String> getPersonLookupIdentityPointIds() {
    return personLookupIdentityPointIds;
  }

  /**
   * Clears the completion state and all three tracking sets, but keeps the configured pending
   * lists and point ids.
   */
  public void resetPersonLookupIdentityComplete() {
    this.personLookupIdentityComplete.set(true);
    this.incompletePersonLookupIdentityListIds.clear();
    this.outstandingPersonLookupIdentityListIds.clear();
    this.processedPersonLookupIdentityListIds.clear();
  }

  public void markPersonLookupIdentityIncomplete() {
    this.personLookupIdentityComplete.set(false);
  }

  public void markPersonLookupIdentityIncomplete(String listId) {
    this.personLookupIdentityComplete.set(false);
    // A null or empty id only clears the global flag; a real id is recorded as failed and removed
    // from processed, so finish cannot subtract it from outstanding.
    if (Objects.nonNull(listId) && !listId.isEmpty()) {
      this.incompletePersonLookupIdentityListIds.add(listId);
      this.processedPersonLookupIdentityListIds.remove(listId);
    }
  }

  public void markPersonLookupIdentityListProcessed(String listId) {
    // Only lists that need the backfill and have not failed count as done; a list marked
    // incomplete earlier stays outstanding whatever happens later.
    if (isPersonLookupIdentityBackfillRequired(listId)
        && !incompletePersonLookupIdentityListIds.contains(listId)) {
      processedPersonLookupIdentityListIds.add(listId);
      outstandingPersonLookupIdentityListIds.remove(listId);
    }
  }

  public void finishPersonLookupIdentityListProcessing(Set<String> aliveListIds) {
    if (!personLookupIdentityBackfillRequired) {
      return;
    }
    // In all-lists mode every alive list becomes outstanding; otherwise outstanding is narrowed to
    // the alive lists, which drops deleted ones. Example: all-lists mode, alive {A, B}, processed
    // {A} leaves outstanding {B}.
    if (allPersonLookupIdentityListsRequireBackfill) {
      outstandingPersonLookupIdentityListIds.addAll(aliveListIds);
    } else {
      outstandingPersonLookupIdentityListIds.retainAll(aliveListIds);
    }
    outstandingPersonLookupIdentityListIds.removeAll(processedPersonLookupIdentityListIds);
  }

  public boolean isPersonLookupIdentityReconciliationRequired() {
    // Reconciliation is needed if the backfill was requested, any lookup failed, or any list is
    // still outstanding.
    return personLookupIdentityBackfillRequired || !personLookupIdentityComplete.get()
        || !outstandingPersonLookupIdentityListIds.isEmpty();
  }

  public boolean isPersonLookupIdentityComplete() {
    return personLookupIdentityComplete.get() && outstandingPersonLookupIdentityListIds.isEmpty();
  }

  public Set<String> getIncompletePersonLookupIdentityListIds() {
    // The result is a fresh unmodifiable union of the outstanding and failed lists, so callers
    // cannot change the tracked sets.
    Set<String> incompleteListIds = new HashSet<>(outstandingPersonLookupIdentityListIds);
    incompleteListIds.addAll(incompletePersonLookupIdentityListIds);
    return Collections.unmodifiableSet(incompleteListIds);
  }

  public void stopBackgroundWork() {
    // Records the caller as the foreground thread; from then on isAborted throws in every other
    // thread.
    this.foregroundThread = Thread.currentThread();
  }

  public void backgroundWorkerInterrupted(Thread worker) {
    // Remembers the worker whose interruption-caused errors registerError will then ignore.
    this.interruptedBackgroundWorker = worker;
  }

  @Override
  public boolean isAborted() {
    // once background work is stopped, any thread other than the foreground one is halted
    Thread foreground = this.foregroundThread;
    // Other threads get an exception rather than a boolean, so their work ends at this check; the
    // foreground thread falls through to the inherited abort state.
    if (Objects.nonNull(foreground) && Thread.currentThread() != foreground) {
      throw new BackgroundWorkStoppedException();
    }
    return super.isAborted();
  }

  @Override
  public void registerError(Throwable th) {
    // Errors from a stop are dropped on any thread, interruption errors only on the recorded
    // worker, and all other errors reach the base class.
    if (isBackgroundWorkStopped(th)) {
      return;
    }
    if (isTheInterruptedWorker() && isInterruption(th)) {
      return;
    }
    super.registerError(th);
  }

  private static boolean isInterruption(Throwable th) {
    Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    Throwable current = th;
    // Walks the cause chain, and the identity set ends the walk on a cyclic chain. Example: a
    // RuntimeException wrapping an InterruptedIOException returns true.
    while (Objects.nonNull(current) && visited.add(current)) {
      if (current instanceof InterruptedException || current instanceof InterruptedIOException
          || current instanceof ClosedByInterruptException) {
        return true;
      }
      current = current.getCause();
    }
    return false;
  }

  private boolean isTheInterruptedWorker() {
    Thread interrupted = this.interruptedBackgroundWorker;
    return Objects.nonNull(interrupted) && Thread.currentThread() == interrupted;
  }

  private static boolean isBackgroundWorkStopped(Throwable th) {
    Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
    Throwable current = th;
    // Uses the same cycle-safe cause walk as isInterruption, matching
    // BackgroundWorkStoppedException at any depth.
    while (Objects.nonNull(current) && visited.add(current)) {
      if (current instanceof BackgroundWorkStoppedException) {
        return true;
      }
      current = current.getCause();
    }
    return false;
  }

  @Override
  protected int calculateProgress() {
    int progress = super.calculateProgress();
    // Only the BACKUP command is capped; other commands report the base progress unchanged.
    if (!Objects.equals(PrimaryProtocolExtender.Command.BACKUP, getCommand())) {
      return progress;
    }
    return Math.min(progress, IN_RUN_BACKUP_PROGRESS_CAP);
  }

  protected List<DetailedInfo> getStepInfos() {
    // Builds three step entries: site metadata, lists content merged from lists, items and
    // attachments, and document libraries merged from the inherited drive, folder and file
    // counters.
    return Arrays.asList(this.detailedSites,
        SessionUtil.mergeInfos(JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_LISTS_CONTENT,
            this.detailedLists, this.detailedListItems, this.detailedListItemAttachments),
        SessionUtil.mergeInfos(
            JobConstants.EXECUTION_LOGICAL_STEP.SHAREPOINT_BACKUP_DOCUMENT_LIBRARIES_CONTENT,
            getDetailedDrives(), getDetailedFolders(), getDetailedFiles()));
  }

  @Override
  protected void fillBackupDetails(Map<String, Object> details) {
    super.fillBackupDetails(details);
    // Adds the list, list-item and attachment counts under their own keys, after the details the
    // base class fills.
    fillBackupDetails(details, "cnt_sp_lst", this.detailedLists);
    fillBackupDetails(details, "cnt_sp_lst_item", this.detailedListItems);
    fillBackupDetails(details, "cnt_sp_lst_item_att", this.detailedListItemAttachments);
  }

  public void addLoggerInfo(LoggerInfo loggerInfo) {
    loggerInfos.add(loggerInfo);
  }

  @Override
  public void setLogger(Logger logger) {
    super.setLogger(logger);
    // Only empty logger slots are filled, so loggers set earlier are kept; a LoggerInfo added
    // after this call gets nothing until setLogger runs again.
    if (Objects.nonNull(logger)) {
      loggerInfos.forEach(loggerInfo -> {
        if (Objects.isNull(loggerInfo.getLogger())) {
          loggerInfo.setLogger(logger);
        }
        if (Objects.isNull(loggerInfo.getDumpLogger())) {
          loggerInfo.setDumpLogger(logger);
        }
        if (Objects.isNull(loggerInfo.getExceptionLogger())) {
          loggerInfo.setExceptionLogger(logger);
        }
      });
    }
  }

}
