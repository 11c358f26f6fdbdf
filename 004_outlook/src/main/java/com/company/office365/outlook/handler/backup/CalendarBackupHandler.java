/*
 * Backs up the events of a mailbox's calendar folders into a point, then reports removed, dropped
 * and superseded content. voidHandle runs backupItems in a transaction, waits for the attachment
 * worker, and only then calls notifyRemovedContent. backupItems pages through folder rows, pages
 * through each calendar folder's events, and on incremental points drops events whose checksum
 * matches a stored row. It saves blobs and rows, hands attachments to an AttachmentBackup and
 * bodies and attendees to RowSaverProcess. The map and set fields are filled during backupItems
 * and drained by notifyRemovedContent, so one instance carries state for a single run.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.OutlookDaoFactory;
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
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ConverterUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Handles one point and one folder type; the removal-tracking collections are instance state, so
 * an instance is meant for one run.
 */
public class CalendarBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Columns passed to OutlookUtil.showDifference to compare stored and fetched calendars; the
     * order is kept as given.
     */
    public static final int[] CALENDAR_CHECKSUM_INDEXES = {CalendarRow.EXTERNAL_ID_INDEX, CalendarRow.SUBJECT_INDEX,
            CalendarRow.LOCATION_INDEX, CalendarRow.ORGANIZER_INDEX, CalendarRow.FOLDER_ID_INDEX,
            CalendarRow.HAS_ATTACHMENT_INDEX, CalendarRow.IMPORTANCE_INDEX, CalendarRow.DRAFT_INDEX,
            CalendarRow.MODIFIED_INDEX, CalendarRow.START_INDEX, CalendarRow.END_INDEX, CalendarRow.CATEGORIES_INDEX,
            CalendarRow.REMINDER_INDEX};

    /**
     * Page size for folder rows; the offset grows by this amount after each fetch.
     */
    protected final int folderLimit = 500;
    /**
     * Passed to OutlookUtil.getPreferHeaders for the event listing requests.
     */
    protected final int calendarLimit = 500;

    protected PointRow pointRow;
    protected FolderType folderType;

    /**
     * Stored row id to replacement row id, filled by supersede and emptied by
     * notifyDroppedContent.
     */
    protected final Map<String, String> supersededCalendarIds = new LinkedHashMap<>();
    /**
     * Keyed by external id, so a later record for the same event replaces the earlier one; values
     * keep only id, external id and folder id.
     */
    protected final Map<String, CalendarRow> removedCalendars = new LinkedHashMap<>();
    /**
     * Unlike removedCalendars, this keeps every row id recorded for an external id, so an event
     * removed from two folders keeps both owner ids.
     */
    protected final Map<String, Set<String>> removedCalendarOwnerIds = new LinkedHashMap<>();
    /**
     * External id to folder ids still marked uncertain; only the key set is passed to
     * drainRemovableCandidates.
     */
    protected final Map<String, Set<String>> uncertainCalendarFolderIds = new HashMap<>();
    /**
     * Folders in which an event page was skipped as corrupt; their rows are never marked deleted,
     * and a non-empty set is passed to withholdRemovals.
     */
    protected final Set<String> unsafeCalendarFolderIds = new HashSet<>();

    public CalendarBackupHandler(PointRow pointRow, FolderType folderType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
    }

    @Override
    protected void voidHandle() {
        // Both stat objects are started before the worker exists and are finished in waitComplete.
        getSessionFactory().getDetailedCalendars().started();
        getSessionFactory().getDetailedCalendarAttachments().started();
        AttachmentBackup<CalendarAttachmentRow> attachmentBackup = createAttachmentBackup();

        try {
            // A null folder means every calendar folder of the point is processed.
            TransactionalProvider.wrap(() -> backupItems(attachmentBackup, null), getSessionFactory());
        } catch(Throwable th) {
            // Queued attachment work is cleared before the rethrow; the finally block still waits
            // for the worker.
            attachmentBackup.clearQueues();
            throw CommonException.build(th);
        } finally {
            waitComplete(attachmentBackup);
        }

        // Reached only when backupItems did not throw, since failures are rethrown above.
        notifyRemovedContent();
    }

    protected void notifyRemovedContent() {
        // For non-stream repositories, collected removal and supersede state is discarded and
        // nothing is reported.
        if(!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            removedCalendars.clear();
            removedCalendarOwnerIds.clear();
            uncertainCalendarFolderIds.clear();
            supersededCalendarIds.clear();
            return;
        }
        // Waits on RowSaverProcess for this session before any removal candidates are computed.
        ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
        // When withholdRemovals returns true, given whether any folder was unsafe and how many
        // removals exist, the removed calendars and their owner ids are discarded.
        if(OutlookUtil.withholdRemovals(getSessionFactory(), !unsafeCalendarFolderIds.isEmpty(), removedCalendars.size(), "calendars")) {
            removedCalendars.clear();
            removedCalendarOwnerIds.clear();
        }
        OutlookDaoFactory daoFactory = getSessionFactory().getDaoFactory();
        // The drain receives the recorded removals and the external ids still uncertain, and
        // returns the rows to report.
        List<CalendarRow> removed = OutlookUtil.drainRemovableCandidates(getSessionFactory(), pointRow,
                daoFactory.getCalendarDao(), new CalendarRow(),
                CalendarRow.EXTERNAL_ID_INDEX,
                CalendarRow.FOLDER_ID_INDEX,
                CalendarRow.POINT_ID_INDEX,
                CalendarRow.STATUS_INDEX,
                removedCalendars,
                uncertainCalendarFolderIds.keySet());
        // Only owner ids of rows actually returned by the drain are notified.
        List<String> ownerIds = drainRemovedCalendarOwnerIds(removed);
        // Attachment removals are notified in batches of 100 owners
        for(int fromIndex = 0; fromIndex < ownerIds.size(); fromIndex += 100) {
            OutlookUtil.notifyRemovedCalendarAttachments(getSessionFactory(), pointRow,
                    ownerIds.subList(fromIndex, Math.min(fromIndex + 100, ownerIds.size())));
        }
        for(CalendarRow calendarRow : removed) {
            // Each removed calendar also has its own event blob reported.
            OutlookUtil.notifyRemovedBlob(getSessionFactory(), pointRow, calendarRow, BlobPrefix.OFFICE365_EVENT);
        }
        // Runs after removals so superseded attachments are reported last.
        notifyDroppedContent();
    }

    /**
     * Stores a trimmed copy with just id, external id and folder id, and adds the row id to the
     * owner set for that external id.
     */
    protected void recordRemovedCalendar(CalendarRow calendarRow) {
        CalendarRow candidate = new CalendarRow();
        candidate.setId(calendarRow.getId());
        candidate.setExternalId(calendarRow.getExternalId());
        candidate.setFolderId(calendarRow.getFolderId());
        removedCalendars.put(candidate.getExternalId(), candidate);
        removedCalendarOwnerIds.computeIfAbsent(candidate.getExternalId(), key -> new LinkedHashSet<>()).add(calendarRow.getId());
    }

    /**
     * Collects owner ids of the drained rows in drain order without duplicates; owner ids left for
     * undrained external ids are then cleared so they do not carry over.
     */
    private List<String> drainRemovedCalendarOwnerIds(List<CalendarRow> removed) {
        Set<String> ownerIds = new LinkedHashSet<>();
        for(CalendarRow calendarRow : removed) {
            Set<String> ids = removedCalendarOwnerIds.remove(calendarRow.getExternalId());
            if(ids != null) {
                ownerIds.addAll(ids);
            }
        }
        removedCalendarOwnerIds.clear();
        return new ArrayList<>(ownerIds);
    }

    /**
     * A confirmed removal is recorded and also drops the uncertain mark for that folder.
     */
    protected void recordConfirmedRemovedCalendar(CalendarRow calendarRow) {
        recordRemovedCalendar(calendarRow);
        clearUncertainCalendar(calendarRow.getFolderId(), calendarRow.getExternalId());
    }

    protected void markUncertainCalendar(String folderId, String externalId) {
        // One external id may be uncertain in several folders at once.
        uncertainCalendarFolderIds.computeIfAbsent(externalId, key -> new HashSet<>()).add(folderId);
    }

    /**
     * Removes one folder from an external id's uncertain set; the key goes once its set is empty,
     * so { "e1": {f1} } after clearing f1 becomes empty and e1 leaves the key set.
     */
    protected void clearUncertainCalendar(String folderId, String externalId) {
        Set<String> folderIds = uncertainCalendarFolderIds.get(externalId);
        if(folderIds == null) {
            return;
        }
        folderIds.remove(folderId);
        if(folderIds.isEmpty()) {
            uncertainCalendarFolderIds.remove(externalId);
        }
    }

    /**
     * Reports dropped attachments for every superseded pair, then empties the map so they are not
     * reported twice.
     */
    protected void notifyDroppedContent() {
        OutlookUtil.notifyDroppedCalendarAttachments(getSessionFactory(), pointRow, supersededCalendarIds);
        supersededCalendarIds.clear();
    }

    protected void supersede(CalendarRow stored, CalendarRow replacement) {
        // The replacement is saved with MODIFY status; if the same stored id is superseded again,
        // only the last replacement id is kept.
        replacement.setStatus(Status.MODIFY);
        supersededCalendarIds.put(stored.getId(), replacement.getId());
    }

    /**
     * Calendar stats finish first, then the worker is awaited, and only then do attachment stats
     * finish, so attachment counts are complete when they close.
     */
    protected void waitComplete(AttachmentBackup<CalendarAttachmentRow> attachmentBackup) {
        getSessionFactory().getDetailedCalendars().finished();
        attachmentBackup.waitComplete();
        getSessionFactory().getDetailedCalendarAttachments().finished();
    }

    protected AttachmentBackup<CalendarAttachmentRow> createAttachmentBackup() {
        // Binds the worker to the event attachment blob prefix and to this session's attachment
        // stats.
        return new AttachmentBackup<CalendarAttachmentRow>(getSessionFactory(), pointRow) {

            @Override
            protected BlobPrefix getPrefix() {
                return BlobPrefix.OFFICE365_EVENT_ATTACHMENT;
            }

            @Override
            protected DetailedInfo getStat() {
                return CalendarBackupHandler.this.getSessionFactory().getDetailedCalendarAttachments();
            }
        };
    }

    /**
     * With a null folderRowForProcess every eligible calendar folder is processed; otherwise only
     * the folder with the same id is.
     */
    protected void backupItems(AttachmentBackup<CalendarAttachmentRow> attachmentBackup, FolderRow folderRowForProcess) {
        // Get all existing calendars
        CalendarRow calendarFilter = new CalendarRow();
        // The filter's folder id column is set to the point's folder ids for this folder type before
        // previous backups are prepared.
        calendarFilter.setColumnValue(CalendarRow.FOLDER_ID_INDEX, OutlookUtil.getFolderIds(getSessionFactory(), pointRow, folderType));
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, calendarFilter, getSessionFactory().getDaoFactory().getCalendarDao(), null);

        // Folders are read in pages; for example offsets go 0, 500, 1000, and the loop stops at
        // the first empty page.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(folderLimit);
        List<FolderRow> folderRows;
        // Iterate over the folders
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            for(FolderRow folderRow : folderRows) {
                // Skipped folders are deleted ones, non-calendar ones, read-only ones, and, in
                // single-folder mode, all others.
                if(Objects.equals(folderRow.getStatus(), Status.DELETE)
                        || !Objects.equals(folderRow.getType(), FolderType.CALENDAR)
                        || folderRow.isReadOnly()
                        || (Objects.nonNull(folderRowForProcess) && !Objects.equals(folderRow.getId(), folderRowForProcess.getId()))) {
                    continue;
                }

                getSessionFactory().info("Process folder \"{}\" => \"{}\"", folderRow.getDisplayName(), folderRow.getExternalId());

                // The cached user row supplies the user id for every request path below.
                UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);

                // A folder that no longer exists at the source is skipped with a warning before
                // any events are requested.
                Folder folder = getSessionFactory().getGateFactory().getFolderGate().get(Office365Util.createCriteriaV1(String.join("/",
                        "users",
                        userRow.getExternalId(),
                        "calendars",
                        folderRow.getExternalId())));

                if(Objects.isNull(folder)) {
                    getSessionFactory().warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
                    continue;
                }

                // Events are listed via the beta endpoint with Prefer headers sized by
                // calendarLimit.
                GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/",
                        "users",
                        userRow.getExternalId(),
                        "calendars",
                        folderRow.getExternalId(),
                        "events")).setHeader("Prefer", OutlookUtil.getPreferHeaders(calendarLimit));
                // Called for each page the gate skips as corrupt; it also marks this folder
                // unsafe.
                Consumer<SkipItem> callbackCorruptedCalendar = getConsumerForCorruptedCalendar(folderRow, Office365Util.getPathValue(criteria));

                // Proceed each calendarRow
                Set<String> calendarIds = new HashSet<>();
                IteratorGate<Calendar> iteratorGate = getSessionFactory().getGateFactory().getCalendarGate().bind(criteria);
                while (iteratorGate.hasNext()) {
                    List<Calendar> calendars = iteratorGate.next(callbackCorruptedCalendar);
                    calendars = calendars.stream().filter(OutlookUtil::allowBackupCalendar).collect(Collectors.toList());
                    calendars.removeIf(calendar -> calendarIds.contains(calendar.getId()));
                    calendarIds.addAll(calendars.stream().map(Calendar::getId).collect(Collectors.toSet()));
                    // An empty page after filtering is skipped, but paging goes on.
                    if(calendars.isEmpty()) {
                        continue;
                    }

                    List<CalendarWrapper> calendarWrappers = convertCalendars(userRow, folderRow, calendars);

                    if(pointRow.getType() == BackupType.INCREMENTAL) {
                        // Stored rows from the temporary last savepoint are looked up by the
                        // external ids of this page.
                        List<CalendarRow> existsCalendars = getSessionFactory().getDaoFactory().getCalendarDao().getTempLastSavepoint(calendarWrappers.stream().map(CalendarWrapper::getItem).map(CalendarRow::getExternalId).collect(Collectors.toList()));
                        getSessionFactory().info("Found \"{}\" calendars!", existsCalendars.size());
                        // Deleted rows and rows of other folders are removed, so an event only
                        // matches its own folder's stored copy.
                        existsCalendars.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE) || !Objects.equals(n.getFolderId(), folderRow.getId()));
                        getSessionFactory().info("Filtered result \"{}\" calendars!", existsCalendars.size());
                        // On stream repositories an unchanged event is reported as not changed
                        // together with its stored attachments, which are counted as processed,
                        // and dropped from the save list; the page count below counts the event.
                        if(ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                            Iterator<CalendarWrapper> iterator = calendarWrappers.iterator();
                            while(iterator.hasNext()) {
                                CalendarWrapper wrapper = iterator.next();
                                if(RowUtils.contains(existsCalendars, wrapper.getItem(), new int[]{CalendarRow.CHECKSUM_INDEX})) {
                                    getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_EVENT);

                                    CalendarAttachmentRow calendarAttachmentFilter = new CalendarAttachmentRow();
                                    // Attachments are looked up by the stored row's id, found by
                                    // matching external id.
                                    calendarAttachmentFilter.setCalendarId(existsCalendars.stream().filter(n -> Objects.equals(n.getExternalId(), wrapper.getItem().getExternalId())).findFirst().get().getId());
                                    List<CalendarAttachmentRow> calendarAttachmentRows = getSessionFactory().getDaoFactory().getCalendarAttachmentDao().getRows(calendarAttachmentFilter);
                                    for(CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
                                        getSessionFactory().getPipeProvider().fileNotChanged(calendarAttachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                                        getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
                                    }

                                    iterator.remove();
                                }
                            }
                        } else if(ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                            // On SaaS repositories unchanged events are dropped with no
                            // not-changed notification.
                            calendarWrappers.removeIf(n -> RowUtils.contains(existsCalendars, n.getItem(), new int[]{CalendarRow.CHECKSUM_INDEX}));
                        } else {
                            // Any other repository type aborts the backup.
                            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
                        }
                        getSessionFactory().info("Different checksum \"{}\" calendars!", calendarWrappers.size());

                        OutlookUtil.showDifference(
                                getSessionFactory(),
                                getSessionFactory().getDaoFactory().getCalendarDao(),
                                existsCalendars,
                                calendarWrappers,
                                CALENDAR_CHECKSUM_INDEXES,
                                CalendarRow.EXTERNAL_ID_INDEX);

                        // Mark all modified calendars as modified
                        calendarWrappers.forEach(n -> {
                            // A stored row matched on external id means the event changed, so it
                            // supersedes that row; with no match the event is new and keeps its
                            // status.
                            CalendarRow stored = RowUtils.search(existsCalendars, n.getItem(), new int[]{CalendarRow.EXTERNAL_ID_INDEX});
                            if(Objects.nonNull(stored)) {
                                supersede(stored, n.getItem());
                            }
                        });

                        // Temporary savepoint entries are deleted for every stored row kept after
                        // filtering, changed or unchanged.
                        getSessionFactory().getDaoFactory().getCalendarDao().deleteTempLastSavepoint(existsCalendars.stream().map(CalendarRow::getId).collect(Collectors.toList()));
                    }

                    for(CalendarWrapper calendarWrapper : calendarWrappers) {
                        // The blob is written first and its returned size recorded; the blob is
                        // then released so the page does not hold all bodies in memory.
                        calendarWrapper.setSize(getSessionFactory().getDaoFactory().getFileDao().save(calendarWrapper.getBlob(), pointRow, calendarWrapper.getItem(), BlobPrefix.OFFICE365_EVENT));
                        calendarWrapper.setBlob(null);
                        getSessionFactory().log("store blob", calendarWrapper.getItem());
                    }

                    getSessionFactory().info("Received: \"{}\" save \"{}\" calendars!", calendars.size(), calendarWrappers.size());

                    // Rows are saved only after all their blobs are written.
                    getSessionFactory().getDaoFactory().getCalendarDao().save(calendarWrappers.stream()
                            .map(AbstractWrapper::getItem)
                            .collect(Collectors.toList()));
                    // Processed counts the page after filtering and de-duplication; saved counts
                    // only the rows written.
                    getSessionFactory().getDetailedCalendars().getProcessedCount().addAndGet(calendars.size());
                    getSessionFactory().getDetailedCalendars().getSavedCount().addAndGet(calendarWrappers.size());

                    for(CalendarWrapper calendarWrapper : calendarWrappers) {
                        // Process/store attachments
                        attachmentBackup.backup(getSessionFactory().getGateFactory().getAttachmentGate().listHolder(Office365Util.createCriteriaV1(String.join("/",
                                "users",
                                userRow.getExternalId(),
                                "events",
                                calendarWrapper.getItem().getExternalId(),
                                "attachments"))
                                .setParam("$select", AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                                .setParam("$top", 999), null, null), calendarWrapper.getItem().getId());

                        // Process bodies & attendees
                        calendarWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                        calendarWrapper.getAttendeeRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                    }

                    // Sum of blob sizes of this page, added to the session's processed size.
                    long processedSize = calendarWrappers.stream().mapToLong(CalendarWrapper::getSize).sum();
                    getSessionFactory().info("Processed calendars size: \"{}\", count: \"{}\", total: \"{}\"", ConverterUtils.formatSize(processedSize), calendarWrappers.size(), getSessionFactory().getDetailedCalendars().getSavedCount().get());
                    getSessionFactory().getProcessedSize().addAndGet(processedSize);
                }
            }
        } while (!folderRows.isEmpty());

        // In single-folder incremental mode, rows of other folders are removed from the table
        // before the delete pass runs.
        if(Objects.nonNull(folderRowForProcess) && Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            getSessionFactory().getDaoFactory().getSystemDao().update("DELETE FROM \"_OutlookCalendars\" WHERE \"FolderId\" != :FolderId;", new MapSqlParameterSource().addValue("FolderId", folderRowForProcess.getId()));
        }

        // Mark deleted calendars
        OutlookUtil.filterAndWriteRemainingAsDeleted(getSessionFactory(), pointRow, getSessionFactory().getDaoFactory().getCalendarDao(), CalendarRow.ID_INDEX, calendarRow -> {
            // Calendars in unsafe folders are left alone; every other calendar is recorded as
            // removed and marked deleted.
            if(unsafeCalendarFolderIds.contains(calendarRow.getFolderId())) {
                return false;
            }
            recordRemovedCalendar(calendarRow);
            OutlookUtil.markCalendarDeleted(getSessionFactory(), pointRow, calendarRow);
            return true;
        }, "calendars");
    }

    /**
     * Marks the folder unsafe first, then picks error272, or error327 for a 404. If the skipped
     * URL carries $top and $skip, the same page is fetched again with only id and subject to name
     * each event; otherwise a single folder-level warning with the URL is raised.
     */
    protected Consumer<SkipItem> getConsumerForCorruptedCalendar(FolderRow folderRow, String basePath) {
        return skipItem -> {
            unsafeCalendarFolderIds.add(folderRow.getId());
            String url = skipItem.getUrl();
            NotificationService.ID errorId = NotificationService.ID.error272;
            String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
            String skipReason = String.format("Skip without retrieving calendar details: \"%s\"", StringUtils.getDetails(path, url));
            if(Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
                errorId = NotificationService.ID.error327;
                skipReason = String.format("Skip calendar in folder: \"%s\" because 404 NOT_FOUND", path);
                getSessionFactory().warn(skipReason);
            }
            getSessionFactory().warn("Skip calendar in folder: \"{}\"", path);
            // For example, $top=50 and $skip=100 re-fetch 50 events from offset 100; a non-numeric
            // value makes parseInt throw.
            String topValue = Office365Util.getUrlParamValue(url, "$top");
            String skipValue = Office365Util.getUrlParamValue(url, "$skip");
            if(!Objects.isNull(topValue) && !Objects.isNull(skipValue)) {
                GateCriteria detectCriteria = Office365Util.createCriteriaV1(basePath, Integer.parseInt(topValue))
                        .setParam("$skip", Integer.valueOf(skipValue))
                        .setParam("$select", "id,subject");
                IteratorGate<Calendar> bind = getSessionFactory().getGateFactory().getCalendarGate().bind(detectCriteria);
                // Only the first page of the detect query is read.
                if(bind.hasNext()) {
                    List<Calendar> calendars = bind.next();
                    for(Calendar calendar : calendars) {
                        getSessionFactory().addWarning(errorId, new ExtendedInfo()
                                .setLocation(String.join("/", path, calendar.getSubject()))
                                .setInternalId(detectCriteria.getUri())
                                .setDateTime(DateTime.now())
                                .setSourceObject(calendar.getSubject())
                                .setSystemErrorCode(errorId.name())
                        );
                        String calendarInfo = StringUtils.wrapRoundBrackets(detectCriteria.getUri());
                        if(Objects.nonNull(calendar)) {
                            calendarInfo = StringUtils.getDetails(calendar.getSubject(), calendar.getId());
                        }
                        getSessionFactory().warn("Skip calendar: \"{}\"", String.join("/", path, calendarInfo));
                    }
                } else {
                    // An empty detect result yields one warning for the folder with an empty
                    // source object.
                    getSessionFactory().addWarning(errorId, new ExtendedInfo()
                            .setLocation(path)
                            .setInternalId(url)
                            .setDateTime(DateTime.now())
                            .setSourceObject("")
                            .setSystemErrorCode(errorId.name())
                    );
                    getSessionFactory().warn("Skip without retrieving calendar: \"{}\"", StringUtils.getDetails(path, url));
                }
            } else {
                // Without paging parameters the warning carries skipReason as its error
                // description.
                getSessionFactory().addWarning(errorId, new ExtendedInfo()
                        .setLocation(path)
                        .setInternalId(url)
                        .setDateTime(DateTime.now())
                        .setSourceObject("")
                        .setSystemErrorCode(errorId.name())
                        .setErrorDescription(skipReason))
                ;
                getSessionFactory().warn(skipReason);
            }
        };
    }

    /**
     * Wraps each event in order with the user and folder, giving one wrapper per event; isAborted
     * is called before each one.
     */
    private List<CalendarWrapper> convertCalendars(UserRow userRow, FolderRow folderRow, List<Calendar> calendars) {
        List<CalendarWrapper> wrappers = new ArrayList<>();

        for(Calendar calendar : calendars) {
            getSessionFactory().isAborted();
            CalendarWrapper wrapper = CalendarWrapper.wrap(getSessionFactory(), pointRow, userRow, folderRow, calendar);
            wrappers.add(wrapper);
        }

        return wrappers;
    }

}
