/*
 * Backs up calendar events for a backup point by reading each calendar folder through a delta
 * (change-tracking) feed instead of listing every event. voidHandle starts an asynchronous saver
 * that drains calendarsSaverQueue, then backupItems pages through folders and hands each one to
 * processItems. processItems fetches event details in parallel through holders, skips events whose
 * checksum is unchanged, and offers new or changed ones to the saver; the saver stores blobs and
 * rows and queues attachments on the shared AttachmentBackup. After each folder the new delta link
 * is stored so the next run only reads changes, and removed events are written as DELETE rows.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.data.Version;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.BulkProcess;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Folder;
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
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

public class CalendarDeltaBackupHandler extends CalendarBackupHandler {

  /**
   * Upper bound of the calendarView delta window; getDeltaLink refuses to start a full scan once
   * the current time has passed it.
   */
  private static final String END_DATETIME = "2069-12-31T23:59:59.999999999";
  /**
   * Points whose stored version compares below this build are always read with a full scan rather
   * than a stored delta link.
   */
  private static final String MINIMAL_BUILD_VERSION = "10.7.0.68616";
  /**
   * Bounded hand-off between processItems (producer) and the async calendar saver (consumer), with
   * room for at most 100 wrappers.
   */
  private final BlockingQueue<CalendarWrapper> calendarsSaverQueue = new LinkedBlockingQueue<>(100);
  /**
   * Assigned in voidHandle before backupItems runs; processItems offers wrappers to it, so it must
   * not be called earlier.
   */
  private BulkProcess<CalendarWrapper> calendarSaver;

  public CalendarDeltaBackupHandler(final PointRow pointRow) {
    super(pointRow, FolderType.CALENDAR);
  }

  @Override
  protected void voidHandle() {
    getSessionFactory().info("Using the delta API to process calendar events!");

    getSessionFactory().getDetailedCalendars().started();

    getSessionFactory().getDetailedCalendarAttachments().started();

    // Set to true in the finally block, telling the saver that no more wrappers will be offered so
    // it can drain the queue and end.
    final AtomicBoolean calendarSaverFinished = new AtomicBoolean(false);
    final AttachmentBackup<CalendarAttachmentRow> attachmentBackup = createAttachmentBackup();
    calendarSaver = createCalendarSaver(attachmentBackup, calendarSaverFinished);
    // The saver runs on its own thread while this thread produces wrappers; the future is awaited
    // below before attachments are awaited.
    final Future<?> calendarBackupFuture = SessionUtil.async(calendarSaver, "SaveCalendarMetaData");

    try {
      backupItems(attachmentBackup);

    } catch (final Throwable th) {
      // On failure the pending wrappers and attachment queues are dropped so the workers finish
      // quickly, and the error is rethrown wrapped.
      calendarsSaverQueue.clear();

      attachmentBackup.clearQueues();

      throw CommonException.build(th);

    } finally {
      calendarSaverFinished.set(true);

      // The saver is awaited first because it is what feeds the attachment backup; the inner
      // finally still waits for attachments if the saver future fails.
      try {
        getSessionFactory().info("Waiting finished calendar saver...");

        ThreadUtils.waitCompleteFuture(calendarBackupFuture);

      } finally {
        waitComplete(attachmentBackup);
      }
    }

    // Reached only when backupItems and both waits complete without an exception.
    notifyRemovedContent();
  }

  private void backupItems(final AttachmentBackup<CalendarAttachmentRow> attachmentBackup) {
    final Version version = Version.parse(pointRow.getVersion());

    // Folders are read 500 at a time; the offset is advanced right after each read, and the loop
    // stops on the first empty page.
    final DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
        .setOffset(0)
        .setLimit(500);

    List<FolderRow> folderRows;

    do {
      folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);

      daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

      for (final FolderRow folderRow : folderRows) {

        // Only live calendar folders are processed; deleted folders, other folder types and
        // read-only folders are skipped.
        if (Objects.equals(folderRow.getStatus(), Status.DELETE) || !Objects.equals(folderRow.getType(), FolderType.CALENDAR)) {
          continue;
        }

        if (folderRow.isReadOnly()) {
          continue;
        }

        getSessionFactory().info("Process folder \"{}\" => \"{}\":\"{}\"", folderRow.getDisplayName(), folderRow.getId(), folderRow.getExternalId());

        final UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);

        // The folder is fetched from the service by the path users/{user}/calendars/{folder} to
        // confirm it still exists before its delta feed is read.
        final Folder folder = getSessionFactory().getGateFactory().getFolderGate().get(Office365Util.createCriteriaV1(String.join("/", "users",
            userRow.getExternalId(), "calendars", folderRow.getExternalId())));

        if (Objects.isNull(folder)) {
          getSessionFactory().warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
          continue;
        }

        // fullScan is true when the point's version is older than MINIMAL_BUILD_VERSION, e.g. a
        // point of an earlier build ignores any stored delta link.
        processItems(attachmentBackup, folderRow, userRow, version.compare(MINIMAL_BUILD_VERSION) < 0);
      }
    } while (!folderRows.isEmpty());
  }

  private void processItems(final AttachmentBackup<CalendarAttachmentRow> attachmentBackup,
      final FolderRow folderRow,
      final UserRow userRow,
      final boolean fullScan) {
    final GateCriteria deltaCriteria = getDeltaLink(userRow, folderRow, fullScan)
        .setHeader("Prefer", OutlookUtil.getPreferHeaders(500));

    // Every skipped, corrupted event marks its folder in unsafeCalendarFolderIds, which later
    // turns off removal detection for that folder.
    final Consumer<SkipItem> corruptedCalendar = getConsumerForCorruptedCalendar(folderRow, Office365Util.getPathValue(deltaCriteria));

    final Consumer<SkipItem> callbackCorruptedCalendar = skipped -> {
      unsafeCalendarFolderIds.add(folderRow.getId());

      corruptedCalendar.accept(skipped);
    };

    // A set to collect processed calendar external ids
    final Set<String> processedExternalIds = new HashSet<>();
    final IteratorGate<Calendar> iteratorGate = getSessionFactory().getGateFactory().getCalendarGate().bind(deltaCriteria);

    while (iteratorGate.hasNext()) {
      final List<Calendar> calendars;
      try {
        calendars = iteratorGate.next(callbackCorruptedCalendar);

      } catch (final CommonException ex) {
        // NOT_SUPPORTED makes the folder fall back to the inherited two-argument backupItems
        // inside a transaction, with the cached stuck flag set only for that call; returning here
        // means no delta link is saved for the folder.
        if (Objects.equals(ex.getCode(), ExceptionCode.NOT_SUPPORTED)) {
          try {
            getSessionFactory().putCachedValue(SessionUtil.getCbtStuckKey(), true);

            getSessionFactory().warn("Switching to \"Proprietary Method\" for folder \"{}\"", folderRow.getDisplayName());

            TransactionalProvider.wrap(() -> backupItems(attachmentBackup, folderRow), getSessionFactory());

          } finally {
            getSessionFactory().pullCachedValue(SessionUtil.getCbtStuckKey());
          }
          return;

        } else {
          // RESOURCE_GONE means the stored delta token can no longer be used, so the folder is
          // processed again from scratch with fullScan set.
          if (Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_GONE)) {
            getSessionFactory().error(String.format("Start a full scan for \"%s\" folder. Delta token is gone...", folderRow.getDisplayName()), ex);

            processItems(attachmentBackup, folderRow, userRow, true);
            return;
          }

          throw ex;
        }
      }

      // Every live event id in the page is marked uncertain before its details are fetched; the
      // mark is cleared only once the event is wrapped, so events whose fetch fails are kept out
      // of the removal pass.
      calendars.stream()
          .filter(calendar -> Objects.isNull(calendar.getRemoved()))
          .map(Calendar::getId)
          .filter(StringUtils::notEmpty)
          .forEach(externalId -> markUncertainCalendar(folderRow.getId(), externalId));

      final List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar>> holders = getHolders(folderRow, userRow, calendars);

      // Polls the holders and handles them in the order they finish, sleeping one second when none
      // is ready and checking for abort on each pass.
      while (!holders.isEmpty()) {
        getSessionFactory().isAborted();

        final ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar> holder = holders.stream()
            .filter(ProcessHolder::isFinished)
            .findFirst()
            .orElse(null);

        if (Objects.isNull(holder)) {

          ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
          continue;
        }

        holders.remove(holder);

        final Calendar calendarForSaving = holder.getResult();

        // A holder without a result is reported as warning error276 with the folder path and
        // request URI; the event stays marked uncertain and is not saved.
        if (calendarForSaving == null) {

          final String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);

          final String url = holder.getHolder().getLeft().getUri();

          final String skipReason = String.format("Skip without retrieving calendar details: \"%s\"", StringUtils.getDetails(path, url));

          getSessionFactory().addWarning(
              NotificationService.ID.error276,
              new ExtendedInfo()
                  .setLocation(path)
                  .setInternalId(url)
                  .setDateTime(DateTime.now())
                  .setSourceObject("")
                  .setSystemErrorCode(NotificationService.ID.error276.name())
                  .setErrorDescription(skipReason)
          );

          getSessionFactory().warn(skipReason);

          continue;
        }

        final CalendarWrapper calendarWrapper =
            CalendarWrapper.wrap(getSessionFactory(), pointRow, getSessionFactory().peekCachedValue(UserRow.class), folderRow, calendarForSaving);

        // Add the calendar external id to processed list
        processedExternalIds.add(calendarWrapper.getItem().getExternalId());
        // Un-mark uncertain calendar marked as "to be removed"
        clearUncertainCalendar(folderRow.getId(), calendarWrapper.getItem().getExternalId());

        final CalendarRow existCalendarRow = getExistCalendarRow(getSessionFactory(), folderRow.getId(), calendarWrapper.getItem().getExternalId());

        if (Objects.nonNull(existCalendarRow)) {

          // Same checksum: the stored row is current, so only the processed counter grows and
          // nothing is saved.
          if (Objects.equals(existCalendarRow.getChecksum(), calendarWrapper.getItem().getChecksum())) {
            getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
            continue;
          }

          OutlookUtil.showDifference(
              getSessionFactory(),
              getSessionFactory().getDaoFactory().getCalendarDao(),
              Collections.singletonList(existCalendarRow),
              Collections.singletonList(calendarWrapper),
              CALENDAR_CHECKSUM_INDEXES,
              CalendarRow.EXTERNAL_ID_INDEX
          );

          // A changed event is logged against the stored row and superseded before the new version
          // is queued.
          supersede(existCalendarRow, calendarWrapper.getItem());
        }

        // The saver lists attachments under this base path, so it must be set before the wrapper
        // is offered.
        calendarWrapper.setBasePath(String.join("/", "users", userRow.getExternalId(), "events", calendarWrapper.getItem().getExternalId()));

        calendarSaver.offer(calendarWrapper);
      }
    }

    // Removed calendars are not detected for folders with skipped calendars
    if (!unsafeCalendarFolderIds.contains(folderRow.getId())) {
      // Removal detection runs only when the whole folder was enumerated (full scan or no stored
      // delta link) and no event in it was skipped as corrupted; otherwise an event that is absent
      // from the feed need not be gone.
      if (fullScan || StringUtils.isEmpty(OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId()))) {
        final DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
            .setOffset(0)
            .setLimit(100);

        final CalendarRow calendarFilter = new CalendarRow();
        // The filter sets folder id to the folder id, status to a DELETE condition and point id to
        // the parent point ids, limiting rows to this folder across the parent points.
        calendarFilter.setColumnValue(CalendarRow.FOLDER_ID_INDEX, folderRow.getId());
        calendarFilter.setColumnValue(CalendarRow.STATUS_INDEX, Condition.create(Status.DELETE));
        calendarFilter.setColumnValue(CalendarRow.POINT_ID_INDEX,
            getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        List<CalendarRow> calendarRows;

        do {
          calendarRows = getSessionFactory().getDaoFactory().getCalendarDao().getRecursive(calendarFilter, daoCriteriaBuilder);

          // Rows not seen in this run and not still marked uncertain are recorded as removed and
          // saved again as DELETE rows under the current point with a new id.
          final int saved = getSessionFactory().getDaoFactory().getCalendarDao().saveTotal(calendarRows.stream()
              .filter(row -> !processedExternalIds.contains(row.getExternalId()))
              .filter(row -> !uncertainCalendarFolderIds.containsKey(row.getExternalId()))
              .peek(row -> {
                recordRemovedCalendar(row);

                row.setPointId(pointRow.getId());
                row.setStatus(Status.DELETE);
                row.generateId(getSessionFactory());
              })
              .collect(Collectors.toList())
          );

          // The offset advances by the page size minus the rows just saved, e.g. a page of 100
          // with 30 saved moves it by 70.
          daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue() - saved);

        } while (!calendarRows.isEmpty());
      }
    }

    // The delta link is read after the iterator is exhausted and stored as "folderId|deltaLink",
    // which getDeltaLink reads on the next run.
    final String deltaLink = iteratorGate.getDeltaLink();

    getSessionFactory().getDaoFactory().getPointAttributeDao().save(
        RepositoryUtil.createStringPointAttribute(getSessionFactory(), pointRow, AttributeCode.DELTA_LINK,
            String.join("|", folderRow.getId(), deltaLink)));

    // For stream repositories, rows that still belong to a parent point, and their attachments,
    // are reported as not changed so this point also references them; only the id, point id and
    // external id columns are read.
    if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
      // Mark calendars inherited from parent points as not changed
      final CalendarRow calendarFilter = new CalendarRow();
      calendarFilter.setColumnValue(CalendarRow.FOLDER_ID_INDEX, folderRow.getId());
      calendarFilter.setColumnValue(CalendarRow.STATUS_INDEX, Condition.create(Status.DELETE));
      calendarFilter.setColumnValue(CalendarRow.POINT_ID_INDEX,
          getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

      final DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
          .setOutColumns(RowUtils.buildColumns(CalendarRow.class, CalendarRow.ID_INDEX, CalendarRow.POINT_ID_INDEX, CalendarRow.EXTERNAL_ID_INDEX))
          .setOffset(0)
          .setLimit(1000);

      List<CalendarRow> calendarRows;

      do {
        calendarRows = getSessionFactory().getDaoFactory().getCalendarDao().getRecursive(calendarFilter, daoBuilder);

        daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());

        for (final CalendarRow calendarRow : calendarRows) {

          // Rows already written for this point in this run are skipped.
          if (Objects.equals(calendarRow.getPointId(), pointRow.getId())) {
            continue;
          }

          getSessionFactory().getPipeProvider().fileNotChanged(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT);

          getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();

          final List<CalendarAttachmentRow> calendarAttachmentRows = getSessionFactory().getDaoFactory().getCalendarAttachmentDao()
              .getRows(Collections.singletonList(calendarRow.getId()));

          for (final CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
            getSessionFactory().getPipeProvider().fileNotChanged(calendarAttachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);

            getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
          }
        }
      } while (!calendarRows.isEmpty());
    }
  }

  private List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar>> getHolders(final FolderRow folderRow,
      final UserRow userRow,
      final List<Calendar> calendars) {
    final List<ProcessHolder<Pair<GateCriteria, SessionFactory>, Calendar>> holders = new ArrayList<>(calendars.size());

    for (final Calendar calendar : calendars) {
      getSessionFactory().isAborted();

      // Events rejected by allowBackupCalendar get neither a holder nor a delete row.
      if (!OutlookUtil.allowBackupCalendar(calendar)) {
        continue;
      }

      Map<String, Object> removed = calendar.getRemoved();

      if (Objects.isNull(removed)) {
        removed = Collections.emptyMap();
      }

      // Only incremental points act on removals with reason "deleted": the stored row is copied as
      // a DELETE row for this point. Other points and other removals take the fetch path below.
      if (pointRow.getType() == BackupType.INCREMENTAL && Objects.equals("deleted", removed.getOrDefault("reason", ""))) {
        final CalendarRow calendarRow = getExistCalendarRow(getSessionFactory(), folderRow.getId(), calendar.getId());

        if (Objects.nonNull(calendarRow)) {
          recordConfirmedRemovedCalendar(calendarRow);

          calendarRow.generateId(getSessionFactory());
          calendarRow.setPointId(pointRow.getId());
          calendarRow.setStatus(Status.DELETE);

          getSessionFactory().getDaoFactory().getCalendarDao().save(calendarRow);
        }

      } else {
        // Each event gets its own request id and asks the service to expand two single-value
        // extended properties along with the event.
        final GateCriteria criteria =
            Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId(), "calendars", folderRow.getExternalId(), "events", calendar.getId()))
                .setParam("$expand", OutlookUtil.getExpandSingleCanonicalProperty(OutlookUtil.pidTag(OutlookUtil.PID_TAG_ITEM_SIZE),
                    OutlookUtil.pidTagName(OutlookUtil.PID_NAME_MEETING_DO_NOT_FORWARD_ID, Boolean.class.getSimpleName(), OutlookUtil.PID_NAME_MEETING_DO_NOT_FORWARD_NAME))).setRequestId(StringUtils.uuid());

        holders.add(getSessionFactory().getGateFactory().getCalendarGate().getHolder(criteria));
      }
    }
    return holders;
  }

  private CalendarRow getExistCalendarRow(final OutlookSessionFactory<?, ?> sessionFactory,
      final String folderId,
      final String externalId) {
    final CalendarRow calendarFilter = new CalendarRow();
    calendarFilter.setExternalId(externalId);
    calendarFilter.setFolderId(folderId);

    // Reads a single id (the id column, through setMaxColumns) of a row matching both the folder and
    // the external id, then loads the full row; returns null when no row matches.
    final String calendarId = sessionFactory.getDaoFactory().getSystemDao()
        .singleQuery(RowUtils.createSelect(calendarFilter, DaoCriteria.newBuilder()
            .setMaxColumns(RowUtils.buildColumns(CalendarRow.class, CalendarRow.ID_INDEX))
            .setOrderColumns(RowUtils.buildColumns(CalendarRow.class))
            .build()
        ), RowUtils.mapSqlParameters(calendarFilter), String.class);

    if (StringUtils.isEmpty(calendarId)) {
      return null;
    }

    return getSessionFactory().getDaoFactory().getCalendarDao().get(calendarId);
  }

  private BulkProcess<CalendarWrapper> createCalendarSaver(final AttachmentBackup<CalendarAttachmentRow> attachmentBackup, final AtomicBoolean finished) {
    return new BulkProcess<CalendarWrapper>(getSessionFactory(), calendarsSaverQueue, finished, 100) {
      @Override
      protected void process(final List<CalendarWrapper> calendarWrappers) {

        for (final CalendarWrapper calendarWrapper : calendarWrappers) {
          // The value returned by saving the blob becomes the wrapper's size, which is summed for
          // the log and processed size below.
          calendarWrapper.setSize(CalendarDeltaBackupHandler.this.getSessionFactory().getDaoFactory().getFileDao().save(
              calendarWrapper.getBlob(),
              CalendarDeltaBackupHandler.this.pointRow,
              calendarWrapper.getItem(),
              BlobPrefix.OFFICE365_EVENT
          ));
          // Drops the blob reference once it is stored, so a batch does not keep event contents in
          // memory.
          calendarWrapper.setBlob(null);

          CalendarDeltaBackupHandler.this.getSessionFactory().log("store blob", calendarWrapper.getItem());
        }

        // Calendar rows are saved before attachments, bodies and attendees are handled, all of
        // which are keyed by the calendar's id.
        CalendarDeltaBackupHandler.this.getSessionFactory().getDaoFactory().getCalendarDao().save(calendarWrappers.stream()
            .map(AbstractWrapper::getItem)
            .collect(Collectors.toList())
        );

        CalendarDeltaBackupHandler.this.getSessionFactory().getDetailedCalendars().getProcessedCount().addAndGet(calendarWrappers.size());
        CalendarDeltaBackupHandler.this.getSessionFactory().getDetailedCalendars().getSavedCount().addAndGet(calendarWrappers.size());

        for (final CalendarWrapper calendarWrapper : calendarWrappers) {
          // Attachments are listed under basePath/attachments, up to 999 per page, and queued on
          // the shared AttachmentBackup with the calendar id as owner.
          attachmentBackup.backup(
              CalendarDeltaBackupHandler.this.getSessionFactory().getGateFactory().getAttachmentGate().listHolder(
                  Office365Util.createCriteriaV1(String.join("/", calendarWrapper.getBasePath(), "attachments"))
                      .setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                      .setParam("$top", 999), null, null),
              calendarWrapper.getItem().getId());

          calendarWrapper.getBodyRows().forEach(bodyRow ->
              ApplicationContextProvider.getBean(RowSaverProcess.class)
                  .handle(Pair.of(CalendarDeltaBackupHandler.this.getSessionFactory(), bodyRow))
          );

          calendarWrapper.getAttendeeRows().forEach(attendeeRow ->
              ApplicationContextProvider.getBean(RowSaverProcess.class)
                  .handle(Pair.of(CalendarDeltaBackupHandler.this.getSessionFactory(), attendeeRow))
          );
        }

        // Sizes come from the blob saves above, e.g. three events of 10, 20 and 30 bytes add 60 to
        // the session's processed size.
        final long processedSize = calendarWrappers.stream().mapToLong(AbstractWrapper::getSize).sum();

        CalendarDeltaBackupHandler.this.getSessionFactory().info("Processed calendar events size: \"{}\", count: \"{}\", total: \"{}\"",
            ConverterUtils.formatSize(processedSize),
            calendarWrappers.size(),
            CalendarDeltaBackupHandler.this.getSessionFactory().getDetailedCalendars().getSavedCount().get());

        CalendarDeltaBackupHandler.this.getSessionFactory().getProcessedSize().addAndGet(processedSize);
      }
    };
  }

  private GateCriteria getDeltaLink(final UserRow userRow, final FolderRow folderRow, final boolean fullScan) {
    final String deltaLink = OutlookUtil.getDeltaLink(getSessionFactory(), pointRow, folderRow.getId());

    // A stored delta link is reused as-is unless a full scan is required.
    if (!fullScan && StringUtils.notEmpty(deltaLink)) {
      return GateCriteria.create(deltaLink);
    }

    // Converts END_DATETIME to epoch millis to check whether the window has already closed; past
    // that point a full scan fails with MS_GRAPH_CBT_FAILED.
    final Long time = DatetimeUtils.parse(END_DATETIME.replace("T", " "), "yyyy-MM-dd HH:mm:ss.SSS");

    if (time < DatetimeUtils.nowMillis()) {
      throw CommonException.newBuilder()
          .setId(PrimaryProtocolExtender.ErrorCode.MS_GRAPH_CBT_FAILED.getCode())
          .setMessage("The end datetime achieved: \"%s\"", END_DATETIME)
          .build();
    }

    // A full scan opens a calendarView delta feed for the folder from the epoch to END_DATETIME,
    // selecting only id and body, so events inside that window are returned.
    return Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId(), "calendars", folderRow.getExternalId(), "calendarView", "delta"))
        .setParam("$select", "id,body")
        .setParam("startDatetime", "1970-01-01")
        .setParam("endDatetime", END_DATETIME);
  }
}
