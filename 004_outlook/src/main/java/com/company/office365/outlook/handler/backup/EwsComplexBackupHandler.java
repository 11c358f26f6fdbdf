/*
 * Backs up one Exchange mailbox over EWS into a single restore point. It walks each requested root
 * folder and its subfolders depth first, converts and saves folder rows, and lists each folder's
 * item changes through SyncFolderItems, resuming from a sync state stored per folder. Created and
 * changed items get their full properties loaded in batches and are queued as ProcessHolder
 * wrappers. Eight background BulkProcess savers, each with its own ExchangeService, drain the
 * queue: they write message, calendar and contact rows and blobs, then batch-load and store
 * attachments. Deleted items are re-saved with DELETE status and remembered. Once the savers
 * finish, incremental stream backups mark untouched blobs as unchanged, and the remembered
 * removals are reported.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.handler.BulkProcess;
import com.company.core.handler.VoidHandler;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.BackupUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.service.EwsService;
import com.company.office365.outlook.util.CalendarWrapper;
import com.company.office365.outlook.util.ContactWrapper;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.ByteUtils;
import com.company.product.util.CollectionUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.service.ServiceResult;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.MapiTypeConverter;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Meant to run once per instance through voidHandle. The listing thread and the saver threads
 * share the queue, the holders list, the throttling fields, listingIncomplete and
 * uncertainItemIds.
 */
public class EwsComplexBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {
    /**
     * Filled by handleItems on the listing thread and drained by the eight savers from
     * newItemSaver. It is cleared when the run fails, so the savers have nothing left to pick up.
     */
    private final BlockingQueue<ProcessHolder<Holder, Item>> itemSaverQueue = new LinkedBlockingQueue<>();
    /**
     * Holds every queued ProcessHolder until it reports finished. Entries are added in handleItems
     * and pruned by removeIf in voidHandle and awaitItemSavers, and all of those calls run on the
     * listing thread. An empty list means every queued item has been fully saved.
     */
    private final List<ProcessHolder<Holder, Item>> holders = new ArrayList<>();
    private final PointRow pointRow;
    private final UserRow memberRow;
    private final UserRow userRow;
    /**
     * The roots scanned by voidHandle, in list order. Each root's subfolders are reached through
     * processFolder, not through this list.
     */
    private final List<FolderId> folderIdsToProcess;

    /**
     * Assigned at the start of voidHandle, before any folder is converted. convertFolder,
     * saveItem, proceedDeletedItem and the unchanged-blob passes all use it to find rows from
     * earlier points.
     */
    private List<String> parentPointIds;
    /**
     * Keyed by item external id. Each value is a slim copy that carries only the previous row id
     * and the external id. A second deletion with the same external id replaces the earlier entry.
     */
    private final Map<String, MessageRow> removedMessages = new LinkedHashMap<>();
    private final Map<String, CalendarRow> removedCalendars = new LinkedHashMap<>();
    private final Map<String, ContactRow> removedContacts = new LinkedHashMap<>();
    /**
     * Set when a folder, a page or an item id could not be listed. It is written from both the
     * listing thread and saver threads (through addCorruptedItemWarning). When set, voidHandle
     * skips removed-folder reconciliation and notifyRemovedContent passes the flag to
     * withholdRemovals.
     */
    private volatile boolean listingIncomplete;
    /**
     * Ids of items that were seen but not loaded or saved, so they must not be counted as removed.
     * It is a concurrent set because saver threads add to it while the listing thread does too.
     * drainRemovableCandidates receives it.
     */
    private final Set<String> uncertainItemIds = ConcurrentHashMap.newKeySet();
    /**
     * Maps a deleted item's external id to the ids of the earlier-point rows it replaced. ownerIds
     * uses these ids to find the attachment rows of the removed messages or calendars. Contacts
     * have no such map because no contact attachment rows are looked up on removal.
     */
    private final Map<String, Set<String>> removedMessageOwnerIds = new LinkedHashMap<>();
    private final Map<String, Set<String>> removedCalendarOwnerIds = new LinkedHashMap<>();

    private final ExchangeService exchangeService;

    /**
     * lastThrottlingTime is an absolute epoch time in milliseconds, not a duration. While
     * isThrottling is true, resetThrottlingMode leaves the throttled settings in place until the
     * clock passes that time.
     */
    private boolean isThrottling = false;
    private long lastThrottlingTime = 0;

    /**
     * Read once per handler from the outlook.attachment.batch.size property, with a default of 5.
     * resetThrottlingMode restores attachmentBatchSize to this value.
     */
    private final int configuredAttachmentBatchSize = ApplicationContextProvider
            .getIntProperty("outlook.attachment.batch.size", 5);
    /**
     * While throttled, attachments are fetched one at a time and the pause between batches and
     * retries is 10000 ms. Otherwise the configured batch size and 1000 ms apply.
     */
    private int attachmentBatchSize = configuredAttachmentBatchSize;
    private long batchDelay = Constants.MILLIS_IN_SECOND;

    /**
     * The property set requested by loadPropertiesForItems for each page of changed items. It
     * holds the first-class properties, the attachment list and two extended properties, so the
     * savers can convert items without loading them again.
     */
    private static final PropertySet PROPERTY_SET =
            new PropertySet(PropertySet.getFirstClassProperties()
                    .getBasePropertySet(), ItemSchema.Attachments,
                    new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_SEARCH_KEY, MapiPropertyType.Binary),
                    new ExtendedPropertyDefinition(UUID.fromString(OutlookUtil.PID_LID_NOTE_COLOR_ID),
                            OutlookUtil.PID_LID_NOTE_COLOR, MapiPropertyType.Long));

    /**
     * Requested with every folder bind and folder search. For calendar-class folders,
     * convertFolder reads it and skips the folder when it has any value.
     */
    private static final ExtendedPropertyDefinition FOLDER_PROPERTY_DEFINITION = new ExtendedPropertyDefinition(
            OutlookUtil.PID_TAG_EXTENDED_FOLDER_FLAGS, MapiPropertyType.Binary);

    /**
     * exchangeService is used only by the listing thread. Each saver opens its own service in
     * createItemSaver, and that service is closed when the saver's run ends.
     */
    public EwsComplexBackupHandler(PointRow pointRow, UserRow memberRow, UserRow userRow, List<FolderId> folderIdsToProcess,
            ExchangeService exchangeService) {
        this.pointRow = pointRow;
        this.memberRow = memberRow;
        this.userRow = userRow;
        this.folderIdsToProcess = folderIdsToProcess;
        this.exchangeService = exchangeService;
    }

    @Override
    protected void voidHandle() {
        // Every detailed counter is started before any work begins and stopped in the finally
        // block, so progress reporting ends even when the scan throws.
        startGranularNotifications();
        parentPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());

        AtomicBoolean saverFinished = new AtomicBoolean(false);
        List<Future<?>> itemSaver = null;

        try {
            // The savers start before folder discovery, so items are written while later folders
            // are still being listed.
            itemSaver = createItemSaver(saverFinished);
            List<FolderRow> folderRows = new ArrayList<>();
            for (FolderId folderId : folderIdsToProcess) {
                int attempts = 0;
                // Retry loop for one root folder. Request and response exceptions are retried with
                // no cap while the error is repeatable, and skipped after needToSkipDiscoveryItem
                // or a non-repeatable failure past the count. Other exceptions end the run at once
                // if not repeatable, or else on the 22nd failure. Counting: attempts++ > 20 first
                // holds when attempts is 21, after 21 earlier failures.
                while (true) {
                    try {
                        // The header token is added again before each attempt, so a retry after a
                        // long wait sends a freshly built header.
                        EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                        Folder folder = exchangeService.bindToFolder(folderId,
                                new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(),
                                        FOLDER_PROPERTY_DEFINITION));
                        // processFolder returns this root's converted row plus every descendant
                        // row it kept. The combined list feeds removed-folder reconciliation
                        // below.
                        folderRows.addAll(processFolder(folder, null));
                        break;
                    } catch (Exception ex) {
                        CommonException.ignore(ex);
                        // Every EWS failure in this class is stored under the EWS_EXCEPTION cache
                        // key before any retry or skip decision, so the session keeps the most
                        // recent error.
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        // Called before the retry decisions, so an exception it throws ends the
                        // scan instead of being retried.
                        EwsUtil.throwIfEwsDisabled(ex);
                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            if (EwsUtil.needToSkipDiscoveryItem(ex) || (attempts++ > 20 && !isRepeatableError)) {
                                getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                        .setDateTime(DateTime.now())
                                        .setLocation(folderId.getUniqueId())
                                        .setInternalId(folderId.getUniqueId())
                                        .setSourceObject(folderId.getUniqueId())
                                        .setSystemErrorCode(NotificationService.ID.error276.name())
                                        .setErrorDescription(ex.getMessage()));
                                getSessionFactory().warn("Skip scan FolderId \"{}\"", folderId.getUniqueId());
                                // A skipped root leaves its folders out of folderRows. The flag
                                // keeps reconciliation from reading those missing folders as
                                // removed.
                                listingIncomplete = true;
                                break;
                            }

                            getSessionFactory().info("Endless repetition to scan FolderId \"{}\". {}",
                                    folderId.getUniqueId(), ex.getMessage());
                            continue;
                        }

                        if (attempts++ > 20 || !isRepeatableError) {
                            throw CommonException.build(ex, "Failed to scan FolderId \"%s\"", folderId.getUniqueId());
                        }

                        getSessionFactory().info("Retry attempt to scan FolderId \"{}\" info {}", folderId.getUniqueId(),
                                attempts);
                    }
                }
            }

            boolean incremental = Objects.equals(BackupType.INCREMENTAL, pointRow.getType());
            // Reconciliation reads any earlier folder absent from folderRows as removed. For that
            // reason it is skipped when listing was partial or found no folders at all, since
            // every earlier folder would otherwise be marked deleted.
            if (incremental && (listingIncomplete || folderRows.isEmpty())) {
                getSessionFactory().warn("Folder discovery incomplete; skip removed-folder reconciliation");
            } else if (incremental) {
                // The filter covers earlier points and carries conditions on DELETE status, on the
                // CONTACT_GROUP type and on the external ids just listed. The rows it returns are
                // treated as folders that no longer exist. Contact groups are folder rows made by
                // saveItem from items, so they never appear in folderRows and must be kept out.
                FolderRow folderFilter = new FolderRow();
                folderFilter.setColumnValue(IndexDefinition.POINT_ID, parentPointIds);
                folderFilter.setColumnValue(FolderRow.STATUS_INDEX, Condition.create(Status.DELETE));
                folderFilter.setColumnValue(FolderRow.TYPE_INDEX, Condition.create(FolderType.CONTACT_GROUP));
                folderFilter.setColumnValue(IndexDefinition.EXTERNAL_ID,
                        Condition.create(folderRows.stream().map(FolderRow::getExternalId).collect(Collectors.toList())));
                List<FolderRow> removedFolderRows = getSessionFactory().getDaoFactory().getFolderDao()
                        .getRows(folderFilter);
                for (FolderRow removedFolderRow : removedFolderRows) {
                    // The point id is set before generateId. Each removed folder is then written
                    // as a new DELETE row in this point, and the earlier point's row is left as it
                    // was.
                    removedFolderRow.setStatus(Status.DELETE);
                    removedFolderRow.setPointId(pointRow.getId());
                    removedFolderRow.generateId(getSessionFactory());
                }
                getSessionFactory().getDaoFactory().getFolderDao().save(removedFolderRows);
            }

            // Waits until the savers have finished every queued item. The unchanged-blob passes
            // below skip rows already in this point, so they must not run while rows are still
            // being written.
            while (!holders.isEmpty()) {
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                holders.removeIf(ProcessHolder::isFinished);
            }

            // Runs only for incremental backups to a stream repository of synthetic type. Every
            // item carried over from earlier points without a change then gets its blobs linked to
            // this point.
            if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)
                    && ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())
                    && BackupUtil.isSyntheticType(getSessionFactory())) {
                notifyNotChangedMessageBlobs(parentPointIds);
                notifyNotChangedContactBlobs(parentPointIds);
                notifyNotChangedCalendarBlobs(parentPointIds);
            }
        } catch (Exception ex) {
            // The queue and holders are cleared so the savers stop picking up work. The finally
            // block then flags them finished and waits for their threads before the exception is
            // rethrown.
            getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
            itemSaverQueue.clear();
            holders.clear();
            throw CommonException.build(ex);
        } finally {
            saverFinished.set(true);
            ThreadUtils.waitCompleteFutures(itemSaver);
            stopGranularNotifications();
        }
        // Outside the try block, so it runs only after a successful scan, and only after the saver
        // threads have ended.
        notifyRemovedContent();
    }

    /**
     * Pages through the earlier points' messages 1000 rows at a time with getRecursive. The offset
     * moves forward before each page is handled, giving offsets 0, 1000, 2000 and so on, and an
     * empty page ends the loop. Rows already in this point or with DELETE status are skipped in
     * code. Each remaining message and its attachments are reported to the pipe provider as
     * unchanged and counted as processed.
     */
    private void notifyNotChangedMessageBlobs(List<String> pointIds) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(1000);
        MessageRow messageRowFilter = new MessageRow();
        messageRowFilter.setColumnValue(MessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        messageRowFilter.setColumnValue(MessageRow.POINT_ID_INDEX, pointIds);
        List<MessageRow> messageRows;
        do {
            messageRows = getSessionFactory().getDaoFactory().getMessageDao().getRecursive(messageRowFilter,
                    daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());
            List<String> messageIds = new ArrayList<>();
            for (MessageRow messageRow : messageRows) {
                if (Objects.equals(messageRow.getPointId(), pointRow.getId())
                        || Objects.equals(messageRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                messageIds.add(messageRow.getId());
                getSessionFactory().getPipeProvider().fileNotChanged(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL);
                getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
            }

            if (!messageIds.isEmpty()) {
                MailAttachmentRow mailAttachmentFilter = new MailAttachmentRow();
                // Attachment rows are fetched once per page by the collected message ids, not once
                // per message. A page where every row was skipped makes no query.
                mailAttachmentFilter.setColumnValue(MailAttachmentRow.MESSAGE_ID_INDEX, messageIds);
                List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().getDaoFactory()
                        .getMailAttachmentDao().getRows(mailAttachmentFilter);
                for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                    getSessionFactory().getPipeProvider().fileNotChanged(mailAttachmentRow, pointRow,
                            BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                    getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
                }
            }
        } while (!messageRows.isEmpty());
    }

    /**
     * Same paging as the message pass. Each carried-over contact reports two blobs, the contact
     * itself and its photo. backupContactAttachments writes a photo blob for every contact, even
     * an empty one, so both blobs exist.
     */
    private void notifyNotChangedContactBlobs(List<String> pointIds) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(1000);
        ContactRow contactRowFilter = new ContactRow();
        contactRowFilter.setColumnValue(ContactRow.STATUS_INDEX, Condition.create(Status.DELETE));
        contactRowFilter.setColumnValue(ContactRow.POINT_ID_INDEX, pointIds);
        List<ContactRow> contactRows;
        do {
            contactRows = getSessionFactory().getDaoFactory().getContactDao().getRecursive(contactRowFilter,
                    daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());
            for (ContactRow contactRow : contactRows) {
                if (Objects.equals(contactRow.getPointId(), pointRow.getId())
                        || Objects.equals(contactRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow,
                        BlobPrefix.OFFICE365_CONTACT);
                getSessionFactory().getPipeProvider().fileNotChanged(contactRow, pointRow,
                        BlobPrefix.OFFICE365_CONTACT_PHOTO);
                getSessionFactory().getDetailedContacts().getProcessedCount().incrementAndGet();
            }
        } while (!contactRows.isEmpty());
    }

    /**
     * Same paging as the message pass, for calendar items and then, by the page's calendar ids,
     * their attachment rows.
     */
    private void notifyNotChangedCalendarBlobs(List<String> pointIds) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria
                .newBuilder()
                .setOffset(0)
                .setLimit(1000);
        CalendarRow calendarRowFilter = new CalendarRow();
        calendarRowFilter.setColumnValue(CalendarRow.STATUS_INDEX, Condition.create(Status.DELETE));
        calendarRowFilter.setColumnValue(CalendarRow.POINT_ID_INDEX, pointIds);
        List<CalendarRow> calendarRows;
        do {
            calendarRows = getSessionFactory().getDaoFactory().getCalendarDao()
                    .getRecursive(calendarRowFilter, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());
            List<String> calendarIds = new ArrayList<>();
            for (CalendarRow calendarRow : calendarRows) {
                if (Objects.equals(calendarRow.getPointId(), pointRow.getId())
                        || Objects.equals(calendarRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                calendarIds.add(calendarRow.getId());
                getSessionFactory().getPipeProvider().fileNotChanged(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT);
                getSessionFactory().getDetailedCalendars().getProcessedCount().incrementAndGet();
            }

            if (!calendarIds.isEmpty()) {
                CalendarAttachmentRow calendarAttachmentFilter = new CalendarAttachmentRow();
                calendarAttachmentFilter.setColumnValue(CalendarAttachmentRow.CALENDAR_ID_INDEX, calendarIds);
                List<CalendarAttachmentRow> calendarAttachmentRows = getSessionFactory().getDaoFactory()
                        .getCalendarAttachmentDao().getRows(calendarAttachmentFilter);
                for (CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
                    getSessionFactory().getPipeProvider().fileNotChanged(calendarAttachmentRow, pointRow,
                            BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                    getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
                }
            }
        } while (!calendarRows.isEmpty());
    }

    /**
     * Handles one folder and, recursively, its subfolders. It returns the kept folder rows in
     * pre-order, starting with this folder. A folder rejected by convertFolder returns an empty
     * list, so its whole subtree is neither listed nor saved.
     */
    private List<FolderRow> processFolder(Folder folder, FolderRow parentFolderRow) throws Exception {
        FolderRow folderRow = convertFolder(userRow, parentFolderRow, folder);
        if (Objects.isNull(folderRow)) {
            return Collections.emptyList();
        }

        String fullFolderPath = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
        getSessionFactory().debug("Scan folder \"{}\"", fullFolderPath);
        List<FolderRow> folderRows = new ArrayList<>();
        folderRows.add(folderRow);
        // convertFolder returns the earlier point's row unchanged when the checksum matches. Only
        // rows stamped with this point are saved and counted as saved, while processed is counted
        // for both.
        if (Objects.equals(pointRow.getId(), folderRow.getPointId())) {
            getSessionFactory().getDaoFactory().getFolderDao().save(folderRow);
            OutlookUtil.getDetailedInfo(getSessionFactory(), folderRow.getType())
                    .getSavedCount().incrementAndGet();
        }

        OutlookUtil.getDetailedInfo(getSessionFactory(), folderRow.getType())
                .getProcessedCount().incrementAndGet();
        getSessionFactory().debug("Scan items in folder \"{}\"", fullFolderPath);
        // Items are listed before subfolders are searched. A failure in item listing therefore
        // stops the scan before any child is visited.
        handleItems(folderRow, folder);
        // Child folders are found 500 per page. The offset grows by one for each child already
        // handled, so a retried request resumes after the last processed child instead of
        // repeating it.
        if (folder.getChildFolderCount() > 0) {
            FolderView folderView = new FolderView(500, 0);
            folderView.setPropertySet(new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(),
                    FOLDER_PROPERTY_DEFINITION));
            int attempts = 0;
            // Starting with moreAvailable set to true matters when the first findFolders call
            // fails. The continue jumps to the while test, which must let the loop try again.
            FindFoldersResults folders = new FindFoldersResults();
            folders.setMoreAvailable(true);

            do {
                getSessionFactory().isAborted();
                try {
                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                    folders = exchangeService.findFolders(folder.getId(), folderView);
                } catch (Exception ex) {
                    CommonException.ignore(ex);
                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                    EwsUtil.throwIfEwsDisabled(ex);
                    // Each failure repeats the request at the same offset. Every failure raises
                    // the count. After more than 21 of them, or on a non-repeatable error, the page
                    // size drops to 1 so children are fetched one at a time, and the count is not
                    // reset; a failure at page size 1 skips the rest of the child listing.
                    if (attempts++ > 20 || !EwsUtil.isRepeatableError(ex)) {
                        if (Objects.equals(folderView.getPageSize(), 1)) {
                            getSessionFactory().warn("Cannot scan folder \"{}\", reason: \"{}\"",
                                    folder.getDisplayName(), ex.getMessage());
                            listingIncomplete = true;
                            skipFolder(parentFolderRow, folder, ex.getMessage());
                            break;
                        }

                        folderView.setPageSize(1);
                    }

                    continue;
                }

                // A successful page clears the failure count and restores the 500-child page size.
                attempts = 0;
                folderView.setPageSize(500);
                // Child recursion happens outside the try block. An exception from a child's scan
                // is not retried here and propagates to the caller.
                for (Folder childFolder: folders.getFolders()) {
                    folderRows.addAll(processFolder(childFolder, folderRow));
                    folderView.setOffset(folderView.getOffset() + 1);
                }
            } while(folders.isMoreAvailable());
        }

        return folderRows;
    }

    /**
     * Resumes from the sync state stored for this folder in the point's attributes, where an empty
     * state means a full listing from the start. Pages of up to 100 id-only changes are read.
     * Deletions are handled at once, other changes are loaded and queued, and the last state
     * reached is persisted when the loop ends.
     */
    private void handleItems(FolderRow folderRow, Folder folder) throws Exception {
        String syncState = OutlookUtil.getAttributeValue(getSessionFactory(), pointRow,
                folderRow.getId(), AttributeCode.SYNC_STATE);
        int itemLimit = 100;
        int attempts = 0;
        boolean scanFailureReported = false;
        ChangeCollection<ItemChange> items = new ChangeCollection<>();
        items.setMoreChangesAvailable(true);
        do {
            getSessionFactory().isAborted();
            try {
                EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                items = exchangeService.syncFolderItems(folder.getId(), PropertySet.getIdOnly(),
                        Collections.emptyList(), itemLimit, SyncFolderItemsScope.NormalItems, syncState);
            } catch (Exception ex) {
                checkThrottling(ex);
                CommonException.ignore(ex);
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                EwsUtil.throwIfEwsDisabled(ex);
                // An invalid sync state is first reset to empty, with the folder's stored rows
                // deleted and the counters cleared. If the state is already empty and still
                // rejected, the folder is skipped and listing is marked incomplete.
                if (EwsUtil.isInvalidSyncStateError(ex)) {
                    if (StringUtils.isEmpty(syncState)) {
                        getSessionFactory().warn("Invalid sync state for folder \"{}\" persists after reset; "
                                + "skipping folder", folderRow.getDisplayName());
                        listingIncomplete = true;
                        skipFolder(folderRow, folder, ex.getMessage());
                        break;
                    }

                    getSessionFactory().warn("Invalid/corrupt sync state for folder \"{}\"; resetting to a full "
                            + "re-sync", folderRow.getDisplayName());
                    syncState = "";
                    resetFolderData(folderRow);
                    attempts = 0;
                    itemLimit = 100;
                    continue;
                }
                // A non-repeatable decision skips the folder and marks listing incomplete. Only
                // repeatable errors go through the escalation.
                EwsUtil.RetryDecision retryDecision = EwsUtil.analyzeError(ex, null);
                if (retryDecision.isRepeatable()) {
                    if (EwsUtil.needToSkipDiscoveryItem(ex)) {
                        getSessionFactory().warn("Cannot scan folder \"{}\", reason: \"{}\"",
                                folderRow.getDisplayName(), ex.getMessage());
                        listingIncomplete = true;
                        skipFolder(folderRow, folder, ex.getMessage());
                        break;
                    }

                    // Escalation after more than 21 counted failures. On a full listing (empty
                    // state) the folder is reported once and retried at 100 per page. A
                    // connectivity error is only logged. Otherwise a 100-item page first drops to
                    // 1, and a failure at 1 restarts from an empty state. For example: 22nd
                    // failure at 100 sets 1, the next failure at 1 resets, and later ones take the
                    // empty-state branch.
                    if (attempts++ > 20) {
                        if (StringUtils.isEmpty(syncState)) {
                            listingIncomplete = true;
                            if (!scanFailureReported) {
                                scanFailureReported = true;
                                getSessionFactory().warn("Cannot scan folder \"{}\", reason: \"{}\"",
                                        folderRow.getDisplayName(), ex.getMessage());
                                skipFolder(folderRow, folder, ex.getMessage());
                            }

                            itemLimit = 100;
                        } else if (EwsUtil.isConnectivityError(ex)) {
                            // A lost connection is not item corruption, so the folder is
                            // retried without a full resync.
                            getSessionFactory().info(
                                    "Connection lost while scanning folder \"{}\", attempt {}: {}",
                                    folderRow.getDisplayName(), attempts, ex.getMessage());
                        } else if (Objects.equals(itemLimit, 1)) {
                            getSessionFactory().warn("Rescan folder \"{}\"", folderRow.getDisplayName());
                            syncState = "";
                            // A restart re-delivers every item, so the stale rows must go.
                            resetFolderData(folderRow);
                        } else {
                            itemLimit = 1;
                        }

                        // After an escalation step the loop pauses for getScanRetryPause. This is
                        // skipped when analyzeError reports it has already waited out a server
                        // backoff.
                        if (!retryDecision.isAlreadySleptForBackoff()) {
                            ThreadUtils.sleep(getScanRetryPause());
                        }
                    }
                } else {
                    getSessionFactory().warn("Cannot scan folder \"{}\", reason: \"{}\"",
                            folderRow.getDisplayName(), ex.getMessage());
                    listingIncomplete = true;
                    skipFolder(folderRow, folder, ex.getMessage());
                    break;
                }

                continue;
            }

            // A successful page resets the failure count and the page size to 100, so any later
            // trouble climbs the escalation from the start.
            attempts = 0;
            itemLimit = 100;
            List<Item> itemList = new ArrayList<>();
            if (items.getCount() > 0) {
                getSessionFactory().info("Load all properties for \"{}\" items", items.getCount());
                long start = DatetimeUtils.nowMillis();
                for (ItemChange itemChange : items) {
                    // Read-flag changes are dropped. Deletions are applied right away on this
                    // thread, and only the remaining changes have their properties loaded and are
                    // queued.
                    if (Objects.equals(ChangeType.ReadFlagChange, itemChange.getChangeType())) {
                        continue;
                    }

                    if (Objects.equals(ChangeType.Delete, itemChange.getChangeType())) {
                        proceedDeletedItem(folderRow, itemChange);
                        continue;
                    }

                    Item item = itemChange.getItem();
                    itemList.add(item);
                }

                ServiceResponseCollection<ServiceResponse> responses = null;
                if (!itemList.isEmpty()) {
                    // Same retry rule as the folder bind in voidHandle. When request and response
                    // errors finally give up, responses stays null, and every item of the page is
                    // then reported and marked uncertain below.
                    while (true) {
                        try {
                            getSessionFactory().isAborted();
                            EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                            responses = exchangeService.loadPropertiesForItems(itemList, PROPERTY_SET);
                            break;
                        } catch (Exception ex) {
                            checkThrottling(ex);
                            getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                            EwsUtil.throwIfEwsDisabled(ex);
                            boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                            if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                                if (attempts++ > 20 && !isRepeatableError) {
                                    getSessionFactory().info("Skip load item properties: {}", ex.getMessage());
                                    break;
                                }

                                getSessionFactory().info("Endless repetition to load item properties. "
                                        + "Attempt {}. Exception message: {}.", attempts, ex.getMessage());
                                continue;
                            }

                            if (attempts++ > 20 || !isRepeatableError) {
                                throw CommonException.build(ex, "Failed to load item properties: %s", ex.getMessage());
                            }

                            getSessionFactory().info("Retry attempt to load item properties. Attempt {}", attempts);
                        }
                    }
                }

                getSessionFactory().elapsed(start, "Loaded all properties for \"%s\"", itemList.size());
                for (int itemIndex = 0; itemIndex < itemList.size(); itemIndex++) {
                    Item item = itemList.get(itemIndex);
                    // A missing batch result, or fewer responses than items, means the item was
                    // never loaded. Adding it to uncertainItemIds keeps notifyRemovedContent from
                    // treating its earlier copy as removed.
                    if (Objects.isNull(responses) || itemIndex >= responses.getCount()) {
                        String errorDescription = "Item properties were not loaded (EWS batch load failed)";
                        uncertainItemIds.add(item.getId().getUniqueId());
                        getSessionFactory().warn("Failed to load item \"{}\": {}",
                                item.getId().getUniqueId(), errorDescription);
                        getSessionFactory().addWarning(NotificationService.ID.error276,
                                new ExtendedInfo()
                                        .setDateTime(DateTime.now())
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow))
                                        .setInternalId(item.getId().getUniqueId())
                                        .setSourceObject(item.getId().getUniqueId())
                                        .setSystemErrorCode(NotificationService.ID.error276.name())
                                        .setErrorDescription(errorDescription));
                        continue;
                    }

                    ServiceResponse response = responses.getResponseAtIndex(itemIndex);
                    // Responses that failed only with ErrorRecurrenceHasNoOccurrence or
                    // ErrorItemNotFound are not reported, and the item is queued like a successful
                    // one.
                    if (!Objects.equals(response.getResult(), ServiceResult.Success)
                            && !Objects.equals(response.getErrorCode(), ServiceError.ErrorRecurrenceHasNoOccurrence)
                            && !Objects.equals(response.getErrorCode(), ServiceError.ErrorItemNotFound)) {
                        String errorDescription = String.format("\"%s\" - %s\n%s", response.getErrorCode(),
                                response.getErrorMessage(), response.getErrorDetails());
                        uncertainItemIds.add(item.getId().getUniqueId());
                        getSessionFactory().warn("Failed to load item \"{}\": {}",
                                item.getId().getUniqueId(), errorDescription);
                        getSessionFactory().addWarning(NotificationService.ID.error276,
                                new ExtendedInfo()
                                        .setDateTime(DateTime.now())
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow))
                                        .setInternalId(item.getId().getUniqueId())
                                        .setSourceObject(item.getId().getUniqueId())
                                        .setSystemErrorCode(NotificationService.ID.error276.name())
                                        .setErrorDescription(errorDescription));
                        continue;
                    }

                    // The Holder carries the listing thread's ExchangeService. The savers make
                    // their attachment calls through their own localExchangeService.
                    Holder holder = new Holder(getSessionFactory(), memberRow, folderRow, item, exchangeService);
                    ProcessHolder<Holder, Item> processHolder = new ProcessHolder<>(holder);
                    // The holder is added to the list before it is offered, so a wait loop never
                    // sees an empty list while the item is still only in the queue.
                    holders.add(processHolder);
                    QueueUtils.offer(processHolder, itemSaverQueue);
                }
            }

            // Stops a folder whose listing never advances, where a page is empty, more changes are
            // claimed and the state is unchanged. Without this check the loop would request the
            // same empty page forever. Listing is marked incomplete.
            String newSyncState = items.getSyncState();
            if (items.getCount() == 0 && items.getMoreChangesAvailable()
                    && Objects.equals(syncState, newSyncState)) {
                getSessionFactory().warn("SyncFolderItems is not advancing for folder \"{}\" (empty page, "
                        + "unchanged sync state); stopping folder sync", folderRow.getDisplayName());
                listingIncomplete = true;
                syncState = newSyncState;
                break;
            }

            // Throttling is re-checked once per page. While throttled, the loop waits one second
            // per loaded item before the next page, so a full page of 100 items waits 100 seconds.
            syncState = newSyncState;
            resetThrottlingMode();

            if (isThrottling && itemList.size() > 0 && items.getMoreChangesAvailable()) {
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * itemList.size());
            }
        } while (items.getMoreChangesAvailable());

        // The folder id and the final sync state are joined with a vertical bar and queued as a
        // point attribute. This happens however the loop ended, including a skip, and the next
        // incremental run for the folder resumes from there.
        ApplicationContextProvider.getBean(RowSaverProcess.class).handle(
                Pair.of(getSessionFactory(),
                        RepositoryUtil.createStringPointAttribute(getSessionFactory(), pointRow,
                                AttributeCode.SYNC_STATE, String.join("|", folderRow.getId(), syncState))));
    }

    /**
     * Each delete call in resetFolderData removes at most this many rows. The loops repeat until a
     * call deletes nothing.
     */
    private static final int RESET_PAGE_SIZE = 100;

    // Waits for queued saves, then deletes this point's messages, calendars and
    // contacts of the folder and its child folder rows, so a full re-sync starts from a clean state.
    private void resetFolderData(FolderRow folderRow) {
        awaitItemSavers();
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setLimit(RESET_PAGE_SIZE);

        MessageRow messageFilter = new MessageRow();
        messageFilter.setFolderId(folderRow.getId());
        messageFilter.setPointId(pointRow.getId());
        while (getSessionFactory().getDaoFactory().getMessageDao().delete(messageFilter, daoCriteria) > 0) {
            // keep draining
        }

        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setFolderId(folderRow.getId());
        calendarFilter.setPointId(pointRow.getId());
        while (getSessionFactory().getDaoFactory().getCalendarDao().delete(calendarFilter, daoCriteria) > 0) {
            // keep draining
        }

        ContactRow contactFilter = new ContactRow();
        contactFilter.setFolderId(folderRow.getId());
        contactFilter.setPointId(pointRow.getId());
        while (getSessionFactory().getDaoFactory().getContactDao().delete(contactFilter, daoCriteria) > 0) {
            // keep draining
        }

        // Removes rows whose parent is this folder, which includes the contact-group folder rows
        // that saveItem creates under a contact folder.
        FolderRow folderFilter = new FolderRow();
        folderFilter.setParentId(folderRow.getId());
        folderFilter.setPointId(pointRow.getId());
        while (getSessionFactory().getDaoFactory().getFolderDao().delete(folderFilter, daoCriteria) > 0) {
            // keep draining
        }
    }

    // The item savers run on their own threads, so an item already queued could be
    // persisted after the folder data is deleted. Wait until every saver and the
    // queued rows have finished before deleting.
    private void awaitItemSavers() {
        while (!holders.isEmpty()) {
            getSessionFactory().isAborted();
            holders.removeIf(ProcessHolder::isFinished);
            if (!holders.isEmpty()) {
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
            }
        }

        awaitQueuedRows();
    }

    /**
     * Waits until RowSaverProcess has written every row queued for this session, such as bodies,
     * recipients, attendees and attachment rows. It is protected, so subclasses can replace the
     * wait.
     */
    protected void awaitQueuedRows() {
        ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
    }

    /**
     * The pause handleItems takes after an escalation step. It is protected, so subclasses can
     * change it.
     */
    protected long getScanRetryPause() {
        return Constants.MAXIMUM_ONE_MINUTES_DELAY_IN_MILLISECOND;
    }

    /**
     * Turns throttling on only when the root cause is a ServiceResponseException whose error
     * details carry a positive BackOffMilliseconds value. For example, a value of 30000 sets the
     * end time to now plus 30 s, the batch size to 1 and the delay to 10 s. While throttling is
     * on, later errors neither extend nor restart it.
     */
    private synchronized void checkThrottling(Exception ex) {
        if (isThrottling) {
            return;
        }

        Throwable th = ThrowableUtils.getReason(ex);
        if (th instanceof ServiceResponseException) {
            Map<String, String> errorDetails = ((ServiceResponseException) th).getResponse().getErrorDetails();
            long backOffMilliseconds = 0;
            if (errorDetails.containsKey("BackOffMilliseconds")) {
                String millis = errorDetails.get("BackOffMilliseconds");
                if (StringUtils.notEmpty(millis) && Long.parseLong(millis) > 0) {
                    backOffMilliseconds = Long.parseLong(millis);
                }
            }

            if (backOffMilliseconds > 0) {
                isThrottling = true;
                attachmentBatchSize = 1;
                batchDelay = Constants.MILLIS_IN_TEN_SECONDS;
                lastThrottlingTime = System.currentTimeMillis() + backOffMilliseconds;
                getSessionFactory().info("Throttling mode enabled...");
            }
        }
    }

    /**
     * Called by the listing thread after each page and by each saver before each batch. Whichever
     * call first passes the end time restores the normal settings for all of them.
     */
    private synchronized void resetThrottlingMode() {
        if (isThrottling && System.currentTimeMillis() >= lastThrottlingTime) {
            lastThrottlingTime = 0;
            attachmentBatchSize = configuredAttachmentBatchSize;
            batchDelay = Constants.MILLIS_IN_SECOND;
            isThrottling = false;
            getSessionFactory().info("Throttling mode disabled...");
        }
    }

    /**
     * Returns null to skip a folder, the earlier point's row when nothing changed, or a new row
     * stamped with this point. The folder class decides the type, and a missing class counts as
     * mail. Outbox, matched by display name in any letter case, and the listed classes are dropped
     * without a warning. Other unknown classes are dropped with an error276 warning.
     */
    private FolderRow convertFolder(UserRow userRow, FolderRow parentFolderRow, Folder folder) throws Exception {
        FolderRow folderRow = ApplicationContextProvider.getConversionService()
                .convert(folder, FolderRow.class);
        if (Objects.nonNull(parentFolderRow)) {
            folderRow.setParentId(parentFolderRow.getId());
        }
        folderRow.setPointId(pointRow.getId());
        folderRow.setUserId(userRow.getId());
        folderRow.setStatus(Status.ACTIVE);
        String folderClass = folder.getFolderClass();
        switch (CommonUtils.valueOrEmpty(folderClass)) {
            // Folders without a folder class are treated as mail folders.
            case "", "IPF.Note", "IPF.StickyNote" -> folderRow.setType(FolderType.MAIL);
            case "IPF.Contact" -> folderRow.setType(FolderType.CONTACT);
            case "IPF.Appointment", "IPF.Appointment.Birthday" -> {
                // Any exception while reading the folder property yields null through readValue,
                // and the folder is then kept as a calendar.
                String secureFlags = CommonUtils.readValue(() -> {
                    OutParam<Object> outParam = new OutParam<>();
                    folder.getExtendedPropertiesForService().tryGetValue(Object.class,
                            FOLDER_PROPERTY_DEFINITION, outParam);
                    return MapiTypeConverter.convertToString(MapiPropertyType.Binary, outParam.getParam());
                }, null);
                if (StringUtils.notEmpty(secureFlags)) {
                    String skipReason = String.format("Skip ReadOnly folder \"%s\"",
                            OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow));
                    getSessionFactory().warn(skipReason);
                    skipFolder(parentFolderRow, folder, skipReason);
                    return null;
                }

                folderRow.setType(FolderType.CALENDAR);
            }
            case "IPF", "IPF.Task", "IPF.Files", "IPF.Journal", "IPF.Configuration", "IPF.Contact.Company",
                    "IPF.Contact.MeContact", "IPF.SkypeTeams.Message", "IPF.Contact.GalContacts",
                    "IPF.Contact.RecipientCache", "IPF.Contact.MOC.QuickContacts",
                    "IPF.Contact.MOC.ImContactList", "IPF.StoreItem.EventCheckPoints",
                    "IPF.Contact.OrganizationalContacts",
                    "IPF.Contact.PeopleCentricConversationBuddies" -> {
                return null;
            }
            default -> {
                String skipReason = String.format("Skipping folder class \"%s\", \"%s\"", folderClass, folderRow);
                getSessionFactory().warn(skipReason);
                getSessionFactory().addWarning(NotificationService.ID.error276,
                        new ExtendedInfo()
                                .setDateTime(DateTime.now())
                                .setInternalId(folderRow.getExternalId())
                                .setSourceObject(folderRow.getDisplayName())
                                .setSystemErrorCode(NotificationService.ID.error276.name())
                                .setErrorDescription(skipReason)
                                .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow)));
                return null;
            }
        }

        if (Objects.equals("outbox", folderRow.getDisplayName().toLowerCase())) {
            return null;
        }

        // On incremental runs the checksum is compared with the earlier row for the same external
        // id in the parent points, taking the one with the greatest id. An equal checksum returns
        // that earlier row, which processFolder then leaves unsaved. A different checksum saves a
        // new row with MODIFY status.
        folderRow.setChecksum(RowUtils.checksum(folderRow, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));
        if (Objects.equals(BackupType.INCREMENTAL, pointRow.getType())) {
            FolderRow folderFilter = new FolderRow();
            folderFilter.setExternalId(folderRow.getExternalId());
            folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, parentPointIds);
            List<FolderRow> existFolderRows = getSessionFactory().getDaoFactory().getFolderDao()
                    .getRows(folderFilter);
            if (!existFolderRows.isEmpty()) {
                FolderRow existFolderRow = existFolderRows.stream().max(Comparator.comparing(FolderRow::getId)).get();
                if (Objects.equals(existFolderRow.getChecksum(), folderRow.getChecksum())) {
                    return existFolderRow;
                }

                folderRow.setStatus(Status.MODIFY);
            }
        }

        folderRow.generateId(getSessionFactory());
        return folderRow;
    }

    /**
     * Adds an error327 warning for a folder that could not be backed up. The folder's display name
     * is the location, and the path of folderRow joined with the folder name is the source object.
     * The callers pass either the parent row or the folder's own row here.
     */
    private void skipFolder(FolderRow folderRow, Folder folder, String skipReason) throws ServiceLocalException {
        getSessionFactory().addWarning(NotificationService.ID.error327, new ExtendedInfo()
                .setDateTime(DateTime.now())
                .setLocation(folder.getDisplayName())
                .setInternalId(folder.getId().getUniqueId())
                .setSystemErrorCode(NotificationService.ID.error327.name())
                .setErrorDescription(skipReason)
                .setSourceObject(String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                        folder.getDisplayName())));
    }

    /**
     * Must stay paired with stopGranularNotifications. voidHandle calls both around the whole run.
     */
    private void startGranularNotifications() {
        getSessionFactory().getDetailedMailFolders().started();
        getSessionFactory().getDetailedMessages().started();
        getSessionFactory().getDetailedMessageAttachments().started();
        getSessionFactory().getDetailedCalendarFolders().started();
        getSessionFactory().getDetailedCalendars().started();
        getSessionFactory().getDetailedCalendarAttachments().started();
        getSessionFactory().getDetailedContactFolders().started();
        getSessionFactory().getDetailedContacts().started();
        getSessionFactory().getDetailedContactAttachments().started();

        getSessionFactory().getDetailedInPlaceFolders().started();
        getSessionFactory().getDetailedInPlaceItems().started();
        getSessionFactory().getDetailedInPlaceAttachments().started();
        getSessionFactory().getDetailedInPlaceHoldFolders().started();
        getSessionFactory().getDetailedInPlaceHoldItems().started();
        getSessionFactory().getDetailedInPlaceHoldAttachments().started();
        getSessionFactory().getDetailedLitigationHoldFolders().started();
        getSessionFactory().getDetailedLitigationHoldItems().started();
        getSessionFactory().getDetailedLitigationHoldAttachments().started();

        getSessionFactory().getDetailedPublicFolderFolders().started();
        getSessionFactory().getDetailedPublicFolderItems().started();
        getSessionFactory().getDetailedPublicFolderAttachments().started();
    }

    private void stopGranularNotifications() {
        getSessionFactory().getDetailedMailFolders().finished();
        getSessionFactory().getDetailedMessages().finished();
        getSessionFactory().getDetailedMessageAttachments().finished();
        getSessionFactory().getDetailedCalendarFolders().finished();
        getSessionFactory().getDetailedCalendars().finished();
        getSessionFactory().getDetailedCalendarAttachments().finished();
        getSessionFactory().getDetailedContactFolders().finished();
        getSessionFactory().getDetailedContacts().finished();
        getSessionFactory().getDetailedContactAttachments().finished();

        getSessionFactory().getDetailedInPlaceFolders().finished();
        getSessionFactory().getDetailedInPlaceItems().finished();
        getSessionFactory().getDetailedInPlaceAttachments().finished();
        getSessionFactory().getDetailedInPlaceHoldFolders().finished();
        getSessionFactory().getDetailedInPlaceHoldItems().finished();
        getSessionFactory().getDetailedInPlaceHoldAttachments().finished();
        getSessionFactory().getDetailedLitigationHoldFolders().finished();
        getSessionFactory().getDetailedLitigationHoldItems().finished();
        getSessionFactory().getDetailedLitigationHoldAttachments().finished();

        getSessionFactory().getDetailedPublicFolderFolders().finished();
        getSessionFactory().getDetailedPublicFolderItems().finished();
        getSessionFactory().getDetailedPublicFolderAttachments().finished();
    }

    // Reports an item that could not be read and marks it as uncertain so it is not
    // treated as removed; without an item id the whole listing is marked incomplete.
    private void addCorruptedItemWarning(FolderRow folderRow, Item item, Throwable cause) {
        String itemId;
        try {
            // An id that cannot be read becomes an empty string. Since there is then no id to mark
            // as uncertain, the whole listing is flagged incomplete instead.
            itemId = item.getId().getUniqueId();
        } catch (ServiceLocalException ex) {
            itemId = "";
        }

        if (StringUtils.isEmpty(itemId)) {
            listingIncomplete = true;
        } else {
            uncertainItemIds.add(itemId);
        }

        String reason = cause.getMessage();
        getSessionFactory().warn("Skip corrupted item \"{}\": {}", itemId, reason);
        getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                .setDateTime(DateTime.now())
                .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow))
                .setInternalId(itemId)
                .setSourceObject(itemId)
                .setSystemErrorCode(NotificationService.ID.error276.name())
                .setErrorDescription(reason));
    }

    /**
     * Counts one saved item as both processed and saved on the item counter chosen by the folder's
     * type. Only rows that saveItem actually returned are counted.
     */
    static void recordSavedItem(OutlookSessionFactory<?, ?> sessionFactory, FolderType folderType) {
        DetailedInfo detailedInfo = OutlookUtil.getDetailedItemInfo(sessionFactory, folderType);
        detailedInfo.getProcessedCount().incrementAndGet();
        detailedInfo.getSavedCount().incrementAndGet();
    }

    /**
     * Starts eight saver threads, named ItemSaver_0 to ItemSaver_7, each with its own
     * ExchangeService built for memberRow. If one cannot start, its unused service is closed, the
     * savers already running are stopped, and the error is rethrown, so no service is left open.
     */
    List<Future<?>> createItemSaver(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        int i = 0;
        try {
            while (i < 8) {
                ExchangeService localExchangeService = EwsUtil.getEwsService(getSessionFactory(), memberRow);
                try {
                    futures.add(SessionUtil.async(newItemSaver(finished, localExchangeService), "ItemSaver_" + i));
                    i++;
                } catch (RuntimeException | Error ex) {
                    EwsItemBackupHandler.closeUnstartedSaverService(localExchangeService, ex);
                    throw ex;
                }
            }

            return futures;
        } catch (RuntimeException | Error ex) {
            EwsItemBackupHandler.stopStartedSavers(finished, futures, ex);
            throw ex;
        }
    }

    /**
     * Each saver reads batches of holders from itemSaverQueue until the finished flag is set. Its
     * run always closes the saver's own ExchangeService, even when processing throws.
     */
    private BulkProcess<ProcessHolder<Holder, Item>> newItemSaver(AtomicBoolean finished,
            ExchangeService localExchangeService) {
        return new BulkProcess<>(getSessionFactory(), itemSaverQueue,
                finished, 10) {
            @Override
            public void run() {
                try {
                    super.run();
                } finally {
                    localExchangeService.close();
                }
            }

            @Override
            protected void process(List<ProcessHolder<Holder, Item>> processHolders) {
                getSessionFactory().isAborted();
                resetThrottlingMode();
                long start = DatetimeUtils.nowMillis();
                getSessionFactory().info("Start process backup items and attachments for \"{}\" items",
                        processHolders.size());
                List<Pair<Holder, Row>> itemsWithAttachments = new ArrayList<>();
                for (ProcessHolder<Holder, Item> processHolder : processHolders) {
                    Item item = processHolder.getHolder().getItem();
                    FolderRow folderRow = processHolder.getHolder().getFolderRow();
                    try {
                        Row row = saveItem(folderRow, item);
                        if (row != null) {
                            recordSavedItem(getSessionFactory(), folderRow.getType());
                        }
                        // Reading the attachment list can throw ServiceLocalException. The item is
                        // then reported as corrupted and its holder finished, even though its row
                        // may already be saved.
                        if (row != null && (row instanceof ContactRow || !item.getAttachments().getItems().isEmpty())) {
                            itemsWithAttachments.add(Pair.of(processHolder.getHolder(), row));
                        } else {
                            processHolder.successful(null);
                        }
                    } catch (ServiceLocalException ex) {
                        addCorruptedItemWarning(folderRow, item, ex);
                        processHolder.successful(null);
                    }
                }

                if (!itemsWithAttachments.isEmpty()) {
                    batchLoadAttachmentContents(itemsWithAttachments);
                    for (Pair<Holder, Row> itemRowPair : itemsWithAttachments) {
                        Item item = itemRowPair.getLeft().getItem();
                        FolderRow folderRow = itemRowPair.getLeft().getFolderRow();
                        Row row = itemRowPair.getRight();
                        try {
                            saveItemAttachments(folderRow, item, row);
                        } catch (Exception ex) {
                            getSessionFactory().info("Failed to save attachments for item: {}", ex.getMessage());
                        } finally {
                            // Empties the item's attachment list after saving, successful or not,
                            // so loaded attachment content does not stay referenced.
                            try {
                                if (!item.getAttachments().getItems().isEmpty()) {
                                    item.getAttachments().getItems().clear();
                                }
                            } catch (Exception ex) {
                                CommonException.ignore(ex);
                            }
                        }
                    }

                    for (ProcessHolder processHolder : processHolders) {
                        if (!processHolder.isFinished()) {
                            processHolder.successful(null);
                        }
                    }
                }

                getSessionFactory().elapsed(start, "Completed process backup items and attachments for \"%s\" items",
                        processHolders.size());
            }

            // Gathers the attachments of every item in the batch and loads their content in
            // chunks. The batch size is copied once, so a throttling change mid-loop does not
            // change the stride. For example, 12 attachments with a size of 5 load as [0,5),
            // [5,10) and [10,12). A failed chunk is only left out of the loaded total, and its
            // attachments still go to the per-item save.
            private void batchLoadAttachmentContents(List<Pair<Holder, Row>> itemsWithAttachments) {
                List<Attachment> allAttachments = new ArrayList<>();
                for (Pair<Holder, Row> itemRowPair : itemsWithAttachments) {
                    try {
                        allAttachments.addAll(itemRowPair.getLeft().getItem().getAttachments().getItems());
                    } catch (ServiceLocalException ex) {
                        getSessionFactory().info("Failed to get attachments for item: {}", ex.getMessage());
                    }
                }

                if (allAttachments.isEmpty()) {
                    return;
                }

                int currentAttachmentBatchSize = attachmentBatchSize;
                getSessionFactory().info("Loading {} attachments from {} items in batches of {}",
                        allAttachments.size(), itemsWithAttachments.size(), currentAttachmentBatchSize);
                int totalLoaded = 0;
                for (int i = 0; i < allAttachments.size(); i += currentAttachmentBatchSize) {
                    getSessionFactory().isAborted();
                    int endIndex = Math.min(i + currentAttachmentBatchSize, allAttachments.size());
                    List<Attachment> batch = allAttachments.subList(i, endIndex);
                    if (loadAttachmentBatch(batch)) {
                        totalLoaded += batch.size();
                    }

                    // The pause between chunks applies only while throttled, and not after the
                    // last chunk.
                    if (isThrottling && endIndex < allAttachments.size()) {
                        ThreadUtils.sleep(batchDelay);
                    }
                }

                getSessionFactory().info("Successfully loaded {} of {} attachments", totalLoaded, allAttachments.size());
            }

            // Returns true once the whole chunk is loaded in one request through the EwsService
            // cast of the saver's service, and false when it gives up. Request and response errors
            // give up only when the count is past 21 and the error is not repeatable. Other errors
            // give up at once if not repeatable, or else on the 22nd failure. Every retry waits
            // batchDelay first.
            private boolean loadAttachmentBatch(List<Attachment> batch) {
                int attempts = 0;
                while (true) {
                    try {
                        getSessionFactory().isAborted();
                        EwsUtil.addHeaderToken(getSessionFactory(), localExchangeService);

                        // Load the content of all attachments of the batch in one request
                        long start = DatetimeUtils.nowMillis();
                        ((EwsService) localExchangeService).getAttachments(
                                batch.toArray(new Attachment[0]),
                                null,
                                new PropertySet(ItemSchema.MimeContent)
                        );

                        getSessionFactory().elapsed(start, "Loaded batch of %s attachments", batch.size());
                        return true;
                    } catch (Exception ex) {
                        checkThrottling(ex);
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        EwsUtil.throwIfEwsDisabled(ex);

                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            if (attempts++ > 20 && !isRepeatableError) {
                                getSessionFactory().info("Skip loading attachment batch after {} attempts: {}",
                                        attempts, ex.getMessage());
                                return false;
                            }

                            getSessionFactory().info("Retry attachment batch load. Attempt {}. Error: {}",
                                    attempts, ex.getMessage());
                        } else if (attempts++ > 20 || !isRepeatableError) {
                            getSessionFactory().info("Failed to load attachment batch: {}", ex.getMessage());
                            return false;
                        } else {
                            getSessionFactory().info("Retry attachment batch load. Attempt {}", attempts);
                        }

                        ThreadUtils.sleep(batchDelay);
                    }
                }
            }

            // Returns the saved row when an item with possible attachments was stored. It returns
            // null for filtered items, contact groups, unsupported types and any exception, which
            // goes to registerError. A null result finishes the holder with no attachment pass and
            // no saved count.
            private Row saveItem(FolderRow folderRow, Item item) {
                try {
                    if (!EwsUtil.allowBackupItem(item)) {
                        return null;
                    }

                    if (item instanceof PostItem) {
                        PostItem postItem = (PostItem) item;
                        Message message = ApplicationContextProvider.getConversionService()
                                .convert(postItem, Message.class);
                        if (!OutlookUtil.allowBackupMessage(message)) {
                            return null;
                        }

                        MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory(), pointRow,
                                folderRow.getId(), Boolean.FALSE, message, Boolean.FALSE);
                        messageWrapper.setPostItem(postItem);
                        getSessionFactory().getDaoFactory().getFileDao()
                                .save(messageWrapper.getBlob(), pointRow, messageWrapper.getItem(),
                                        BlobPrefix.OFFICE365_MAIL);
                        // The blob is written first and then dropped from the wrapper, so the row
                        // save and the queued body and recipient rows do not keep the content
                        // referenced.
                        messageWrapper.setBlob(null);
                        getSessionFactory().getDaoFactory().getMessageDao().save(messageWrapper.getItem());
                        messageWrapper.getBodyRows().forEach(row -> ApplicationContextProvider
                                .getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), row)));
                        messageWrapper.getRecipientRows().forEach(row -> ApplicationContextProvider
                                .getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), row)));
                        return messageWrapper.getItem();
                    } else if (item instanceof EmailMessage) {
                        EmailMessage emailMessage = (EmailMessage) item;
                        Message message = ApplicationContextProvider.getConversionService()
                                .convert(emailMessage, Message.class);
                        if (!OutlookUtil.allowBackupMessage(message)) {
                            return null;
                        }

                        MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory(), pointRow,
                                folderRow.getId(), Boolean.FALSE, message, Boolean.FALSE);
                        messageWrapper.setEmailMessage(emailMessage);
                        getSessionFactory().getDaoFactory().getFileDao()
                                .save(messageWrapper.getBlob(), pointRow, messageWrapper.getItem(),
                                        BlobPrefix.OFFICE365_MAIL);
                        messageWrapper.setBlob(null);
                        getSessionFactory().getDaoFactory().getMessageDao().save(messageWrapper.getItem());
                        messageWrapper.getBodyRows().forEach(row -> ApplicationContextProvider
                                .getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), row)));
                        messageWrapper.getRecipientRows().forEach(row -> ApplicationContextProvider
                                .getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), row)));
                        return messageWrapper.getItem();
                    } else if (item instanceof Appointment) {
                        Appointment appointment = (Appointment) item;
                        Calendar calendar = ApplicationContextProvider.getConversionService()
                                .convert(appointment, Calendar.class);
                        if (!OutlookUtil.allowBackupCalendar(calendar)) {
                            return null;
                        }

                        CalendarWrapper calendarWrapper = CalendarWrapper
                                .wrap(getSessionFactory(), pointRow, userRow, folderRow, calendar);
                        calendarWrapper.setAppointment(appointment);
                        getSessionFactory().getDaoFactory().getFileDao()
                                .save(calendarWrapper.getBlob(), pointRow, calendarWrapper.getItem(),
                                        BlobPrefix.OFFICE365_EVENT);
                        calendarWrapper.setBlob(null);
                        getSessionFactory().getDaoFactory().getCalendarDao().save(calendarWrapper.getItem());
                        calendarWrapper.getBodyRows().forEach(row -> ApplicationContextProvider
                                .getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), row)));
                        calendarWrapper.getAttendeeRows().forEach(row -> ApplicationContextProvider
                                .getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), row)));
                        return calendarWrapper.getItem();
                    } else if (item instanceof Contact) {
                        Contact msContact = (Contact) item;
                        com.company.office365.outlook.gate.model.item.Contact contact = ApplicationContextProvider.getConversionService()
                                .convert(msContact, com.company.office365.outlook.gate.model.item.Contact.class);
                        if (!OutlookUtil.allowBackupContact(contact)) {
                            return null;
                        }

                        ContactWrapper contactWrapper = ContactWrapper.wrap(getSessionFactory(), pointRow,
                                folderRow.getId(), contact);
                        contactWrapper.setContact(msContact);
                        getSessionFactory().getDaoFactory().getFileDao().save(contactWrapper.getBlob(),
                                pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT);
                        contactWrapper.setBlob(null);
                        getSessionFactory().getDaoFactory().getContactDao().save(contactWrapper.getItem());
                        return contactWrapper.getItem();
                    } else if (item instanceof ContactGroup) {
                        // Stores a contact group as a CONTACT_GROUP folder row under the current
                        // folder instead of as an item, and returns null so no attachment pass
                        // follows.
                        ContactGroup msContactGroup = (ContactGroup) item;
                        FolderRow folderContactGroup = new FolderRow();
                        folderContactGroup.generateId(getSessionFactory());
                        folderContactGroup.setDisplayName(StringUtils.correctValue(
                                CommonUtils.readValue(msContactGroup::getDisplayName, ""),
                                "", OutlookUtil.MAX_FOLDER_NAME_LENGTH));
                        folderContactGroup.setParentId(folderRow.getId());
                        folderContactGroup.setExternalId(item.getId().getUniqueId());
                        folderContactGroup.setType(FolderType.CONTACT_GROUP);
                        folderContactGroup.setPointId(pointRow.getId());
                        folderContactGroup.setUserId(userRow.getId());
                        folderContactGroup.setStatus(Status.ACTIVE);
                        folderContactGroup.setReadOnly(Boolean.FALSE);
                        folderContactGroup.setChecksum(RowUtils.checksum(folderContactGroup,
                                FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));

                        FolderRow folderFilter = new FolderRow();
                        folderFilter.setExternalId(folderContactGroup.getExternalId());
                        folderFilter.setType(FolderType.CONTACT_GROUP);
                        folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, parentPointIds);
                        List<FolderRow> folderRows = getSessionFactory().getDaoFactory().getFolderDao()
                                .getRows(folderFilter);
                        // Looks at earlier rows for the same group, greatest id first. DELETE rows
                        // already in this point under this folder are deleted and the next one is
                        // checked. A live row under the same folder ends the loop with the list
                        // non-empty, so nothing new is saved. A row under another folder clears
                        // the list, so the new row is saved.
                        while (!folderRows.isEmpty()) {
                            FolderRow savedFolderRow = folderRows.stream()
                                    .max(Comparator.comparing(FolderRow::getId)).get();
                            if (!Objects.equals(savedFolderRow.getStatus(), Status.DELETE)
                                    || !Objects.equals(savedFolderRow.getPointId(), pointRow.getId())
                                    || !Objects.equals(savedFolderRow.getParentId(), folderRow.getId())) {
                                if (Objects.equals(savedFolderRow.getParentId(), folderRow.getId())) {
                                    folderContactGroup.setId(savedFolderRow.getId());
                                } else {
                                    folderRows.clear();
                                }

                                break;
                            }

                            folderRows.remove(savedFolderRow);
                            getSessionFactory().getDaoFactory().getFolderDao().delete(savedFolderRow);
                        }

                        if (folderRows.isEmpty()) {
                            getSessionFactory().getDaoFactory().getFolderDao().save(folderContactGroup);
                        }

                        return null;
                    }

                    // Items of any other class get an error390 warning using the folder path, the
                    // subject or else the id, and are not saved.
                    String skipReason = String.format("No handle for type \"%s\" => \"%s\". Skip item.",
                            item.getClass(), item.getItemClass());
                    getSessionFactory().addWarning(NotificationService.ID.error390,
                            new ExtendedInfo()
                                    .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow))
                                    .setSourceObject(CommonUtils.valueOrDefault(item.getSubject(),
                                            item.getId().getUniqueId()))
                                    .setSystemErrorCode(NotificationService.ID.error390.name())
                                    .setErrorDescription(skipReason)
                                    .setInternalId(item.getId().getUniqueId())
                                    .setDateTime(DateTime.now()));
                    getSessionFactory().info(skipReason);
                    return null;
                } catch (Exception ex) {
                    getSessionFactory().registerError(ex);
                    return null;
                }
            }

            // Picks the attachment routine by item class. Any exception, including one rethrown
            // after retries, is registered on the session instead of failing the batch.
            private void saveItemAttachments(FolderRow folderRow, Item item, Row row) {
                try {
                    if (item instanceof PostItem) {
                        backupMessageAttachments(item, (MessageRow) row);
                    } else if (item instanceof EmailMessage) {
                        backupMessageAttachments(item, (MessageRow) row);
                    } else if (item instanceof Appointment) {
                        backupCalendarAttachments(item, (CalendarRow) row);
                    } else if (item instanceof Contact) {
                        backupContactAttachments(item, (ContactRow) row);
                    } else {
                        String skipReason = String.format("No handle for type \"%s\" => \"%s\". Skip item.",
                                item.getClass(), item.getItemClass());
                        getSessionFactory().addWarning(NotificationService.ID.error390,
                                new ExtendedInfo()
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow))
                                        .setSourceObject(CommonUtils.valueOrDefault(item.getSubject(),
                                                item.getId().getUniqueId()))
                                        .setSystemErrorCode(NotificationService.ID.error390.name())
                                        .setErrorDescription(skipReason)
                                        .setInternalId(item.getId().getUniqueId())
                                        .setDateTime(DateTime.now()));
                        getSessionFactory().info(skipReason);
                    }
                } catch (Exception ex) {
                    getSessionFactory().registerError(ex);
                }
            }

            // Saves each attachment of a message as a MailAttachmentRow and its blob.
            // processedAttachmentIds lives across retries, so a retry after a partial failure
            // skips attachments already stored. Request and response errors are retried with no
            // cap unless skipped, and a skip drops the remaining attachments with an error276
            // warning. Other errors are rethrown when not repeatable, or else on the 22nd failure.
            private void backupMessageAttachments(Item item, MessageRow row) {
                Set<String> processedAttachmentIds = new HashSet<>();
                int attempts = 0;
                while (true) {
                    getSessionFactory().isAborted();
                    try {
                        List<Attachment> attachments = item.getAttachments()
                                .getItems();
                        // With no attachments the item's own size is added to the processed size.
                        // Otherwise only attachment sizes are added below.
                        if (attachments.isEmpty()) {
                            getSessionFactory().getProcessedSize().addAndGet(item.getSize());
                            break;
                        }

                        for (Attachment msAttachment : attachments) {
                            if (processedAttachmentIds.contains(msAttachment.getId())) {
                                continue;
                            }

                            com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(
                                    getSessionFactory(), localExchangeService, row.getFolderId(), row.getSubject(),
                                    msAttachment, Boolean.TRUE);
                            // An attachment whose full info could not be loaded is left out and
                            // not marked processed, so a later retry pass tries it again.
                            if (Objects.isNull(attachment)) {
                                continue;
                            }

                            MailAttachmentRow attachmentRow = ApplicationContextProvider.getConversionService()
                                    .convert(attachment, MailAttachmentRow.class);
                            attachmentRow.generateId(getSessionFactory());
                            attachmentRow.setMessageId(row.getId());
                            // The attachment row's own id is used as its file id, so the blob
                            // saved below is stored under that id.
                            attachmentRow.setFileId(attachmentRow.getId());
                            byte[] bytes;
                            if (msAttachment instanceof ItemAttachment) {
                                bytes = ((ItemAttachment) msAttachment).getItem().getMimeContent().getContent();
                            } else {
                                byte[] buff = ((FileAttachment) msAttachment).getContent();
                                // The limit is MAX_SIZE_SMALL_ATTACHMENT, 4,194,304 bytes, measured on the
                                // size from the converted row, not on the buffer length. Item
                                // attachments always store their MIME content as is.
                                if (attachmentRow.getSize() < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
                                    // Small attachments are stored as the serialized attachment
                                    // with Base64 content, large ones as raw bytes.
                                    String content = Base64.getEncoder().encodeToString(buff);
                                    attachment.setContentBytes(content);
                                    // Clear the fields which are not stored with the content.
                                    attachment.setLastModifiedDateTime(null);
                                    attachment.setItem(null);
                                    attachment.setName(null);
                                    attachment.setSize(null);
                                    attachment.setId(null);
                                    bytes = ByteUtils.bytes(attachment);
                                } else {
                                    bytes = buff;
                                }
                            }

                            try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                                getSessionFactory().getDaoFactory().getFileDao()
                                        .save(is, pointRow, attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                            } catch (IOException ex) {
                                throw CommonException.build(ex);
                            }
                            ApplicationContextProvider.getBean(RowSaverProcess.class).handle(
                                    Pair.of(getSessionFactory(), attachmentRow));

                            getSessionFactory().getDetailedMessageAttachments().getDiscoveredCount().incrementAndGet();
                            getSessionFactory().getDetailedMessageAttachments().getProcessedCount().incrementAndGet();
                            getSessionFactory().getDetailedMessageAttachments().getSavedCount().incrementAndGet();
                            getSessionFactory().getProcessedSize().addAndGet(msAttachment.getSize());
                            processedAttachmentIds.add(msAttachment.getId());
                        }

                        break;
                    } catch (Exception ex) {
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        EwsUtil.throwIfEwsDisabled(ex);
                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            if (EwsUtil.needToSkipDiscoveryItem(ex) || (attempts++ > 20 && !isRepeatableError)) {
                                FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao()
                                        .get(row.getFolderId());
                                String path = String.join("/",
                                        OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                                        row.getSubject());
                                getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                        .setLocation(path)
                                        .setInternalId(String.join("/", folderRow.getExternalId(), row.getExternalId()))
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(row.getSubject())
                                        .setSystemErrorCode(NotificationService.ID.error276.name())
                                        .setErrorDescription(ex.getMessage()));
                                getSessionFactory().warn("Skip all message attachments for \"{}\"", path);
                                break;
                            }

                            CommonException.ignore(ex);
                            getSessionFactory().info(
                                    "Endless repetition to backup message attachments \"{}\" info. "
                                            + "Attempt {}. Exception message: {}.",
                                    row.getSubject(), attempts, ex.getMessage());

                            continue;
                        }

                        if (attempts++ > 20 || !isRepeatableError) {
                            throw CommonException.build(ex,
                                    "Failed to backup message attachments \"%s\"", row.getSubject());
                        }

                        getSessionFactory().info("Retry attempt to get message attachments \"{}\" info {}",
                                row.getSubject(), attempts);
                    }
                }
            }

            // Same flow, retry rules and size limit as backupMessageAttachments, producing
            // CalendarAttachmentRow records and event-attachment blobs for an appointment.
            private void backupCalendarAttachments(Item item, CalendarRow row) {
                Set<String> processedAttachmentIds = new HashSet<>();
                int attempts = 0;
                while (true) {
                    getSessionFactory().isAborted();
                    try {
                        List<Attachment> attachments = item.getAttachments().getItems();
                        if (attachments.isEmpty()) {
                            getSessionFactory().getProcessedSize().addAndGet(item.getSize());
                            break;
                        }

                        for (Attachment msAttachment : attachments) {
                            if (processedAttachmentIds.contains(msAttachment.getId())) {
                                continue;
                            }

                            com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(
                                    getSessionFactory(), localExchangeService, row.getFolderId(), row.getSubject(),
                                    msAttachment, Boolean.TRUE);
                            if (Objects.isNull(attachment)) {
                                continue;
                            }

                            CalendarAttachmentRow attachmentRow = ApplicationContextProvider.getConversionService()
                                    .convert(attachment, CalendarAttachmentRow.class);
                            attachmentRow.generateId(getSessionFactory());
                            attachmentRow.setCalendarId(row.getId());
                            attachmentRow.setFileId(attachmentRow.getId());
                            byte[] bytes;
                            if (msAttachment instanceof ItemAttachment) {
                                bytes = ((ItemAttachment) msAttachment).getItem().getMimeContent().getContent();
                            } else {
                                byte[] buff = ((FileAttachment) msAttachment).getContent();
                                if (attachmentRow.getSize() < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
                                    // Small attachments are stored as the serialized attachment
                                    // with Base64 content, large ones as raw bytes.
                                    String content = Base64.getEncoder().encodeToString(buff);
                                    attachment.setContentBytes(content);
                                    // Clear the fields which are not stored with the content.
                                    attachment.setLastModifiedDateTime(null);
                                    attachment.setItem(null);
                                    attachment.setName(null);
                                    attachment.setSize(null);
                                    attachment.setId(null);
                                    bytes = ByteUtils.bytes(attachment);
                                } else {
                                    bytes = buff;
                                }
                            }

                            try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                                getSessionFactory().getDaoFactory().getFileDao()
                                        .save(is, pointRow, attachmentRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                            } catch (IOException ex) {
                                throw CommonException.build(ex);
                            }
                            ApplicationContextProvider.getBean(RowSaverProcess.class).handle(
                                    Pair.of(getSessionFactory(), attachmentRow));

                            getSessionFactory().getDetailedCalendarAttachments().getDiscoveredCount().incrementAndGet();
                            getSessionFactory().getDetailedCalendarAttachments().getProcessedCount().incrementAndGet();
                            getSessionFactory().getDetailedCalendarAttachments().getSavedCount().incrementAndGet();
                            getSessionFactory().getProcessedSize().addAndGet(msAttachment.getSize());

                            processedAttachmentIds.add(msAttachment.getId());
                        }

                        break;
                    } catch (Exception ex) {
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        EwsUtil.throwIfEwsDisabled(ex);
                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            if (EwsUtil.needToSkipDiscoveryItem(ex) || (attempts++ > 20 && !isRepeatableError)) {
                                FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao()
                                        .get(row.getFolderId());
                                String path = String.join("/",
                                        OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                                        row.getSubject());
                                getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                        .setLocation(path)
                                        .setInternalId(String.join("/", folderRow.getExternalId(), row.getExternalId()))
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(row.getSubject())
                                        .setSystemErrorCode(NotificationService.ID.error276.name())
                                        .setErrorDescription(ex.getMessage()));
                                getSessionFactory().warn("Skip all appointment attachments for \"{}\"", path);
                                break;
                            }

                            CommonException.ignore(ex);
                            getSessionFactory().info(
                                    "Retry attempt to backup appointment attachments \"{}\" info. "
                                            + "Attempt {}. Exception message: {}.",
                                    row.getSubject(), attempts, ex.getMessage());
                            continue;
                        }

                        if (attempts++ > 20 || !isRepeatableError) {
                            throw CommonException.build(ex,
                                    "Failed to backup appointment attachments \"%s\"", row.getSubject());
                        }

                        getSessionFactory().info("Retry attempt to get appointment attachments \"{}\" info {}",
                                row.getSubject(), attempts);
                    }
                }
            }

            // Keeps only a contact photo. The first file attachment flagged as a contact photo
            // with content is written to the contact's photo blob, and once that happens all other
            // attachments are skipped. If none is found, or the attempts end, an empty photo blob
            // is written, so every contact has one. The contact-attachment counters go up once per
            // contact.
            private void backupContactAttachments(Item item, ContactRow row) {
                Set<String> processedAttachmentIds = new HashSet<>();
                boolean successfullySavedContactPhoto = false;
                int attempts = 0;
                while (true) {
                    getSessionFactory().isAborted();
                    try {
                        List<Attachment> attachments = item.getAttachments()
                                .getItems();
                        if (attachments.isEmpty()) {
                            getSessionFactory().getProcessedSize().addAndGet(item.getSize());
                            getSessionFactory().getDaoFactory().getFileDao().save(
                                    new byte[0], pointRow, row, BlobPrefix.OFFICE365_CONTACT_PHOTO);

                            break;
                        }

                        for (Attachment msAttachment : attachments) {
                            if (processedAttachmentIds.contains(msAttachment.getId())
                                    || successfullySavedContactPhoto) {
                                continue;
                            }

                            com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(
                                    getSessionFactory(), localExchangeService, row.getFolderId(), row.getDisplayName(),
                                    msAttachment, Boolean.TRUE);
                            if (Objects.isNull(attachment)) {
                                continue;
                            }

                            if (msAttachment instanceof FileAttachment) {
                                FileAttachment fileAttachmentPhoto = (FileAttachment) msAttachment;
                                if (fileAttachmentPhoto.isContactPhoto()) {
                                    byte[] bytes = fileAttachmentPhoto.getContent();
                                    if (Objects.nonNull(bytes)) {
                                        try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                                            getSessionFactory().getDaoFactory().getFileDao().save(
                                                    is, pointRow, row, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                                            successfullySavedContactPhoto = true;
                                        } catch (IOException ex) {
                                            throw CommonException.build(ex);
                                        }
                                    }
                                }
                            }

                            processedAttachmentIds.add(msAttachment.getId());
                        }

                        if (!successfullySavedContactPhoto) {
                            getSessionFactory().getDaoFactory().getFileDao().save(
                                    new byte[0], pointRow, row, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                            successfullySavedContactPhoto = true;
                        }

                        getSessionFactory().getDetailedContactAttachments().getDiscoveredCount().incrementAndGet();
                        getSessionFactory().getDetailedContactAttachments().getProcessedCount().incrementAndGet();
                        getSessionFactory().getDetailedContactAttachments().getSavedCount().incrementAndGet();
                        getSessionFactory().getProcessedSize().addAndGet(row.getSize());
                        break;
                    } catch (Exception ex) {
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        EwsUtil.throwIfEwsDisabled(ex);
                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            // The retry test is the inverse of the message routine. Request and
                            // response errors retry while the count is at most 20 or the error is
                            // repeatable. A non-repeatable error therefore stops on its 22nd
                            // occurrence, writing an empty photo first if none was saved.
                            if (attempts++ <= 20 || isRepeatableError) {
                                CommonException.ignore(ex);
                                getSessionFactory().info(
                                        "Endless repetition to backup contact photo \"{}\". {}",
                                        row.getDisplayName(), ex.getMessage());
                                continue;
                            }

                            if (!successfullySavedContactPhoto) {
                                getSessionFactory().getDaoFactory().getFileDao().save(
                                        new byte[0], pointRow, row, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                            }

                            FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao()
                                    .get(row.getFolderId());
                            String path = String.join("/",
                                    OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                                    row.getDisplayName());
                            getSessionFactory().warn("Skip contact photo for \"{}\", error: {}",
                                    path, ex.getMessage());
                            break;
                        }

                        // Errors other than request and response errors end the contact with an
                        // exception when not repeatable, or else on the 22nd failure.
                        if (attempts++ > 20 || !isRepeatableError) {
                            throw CommonException.build(ex,
                                    "Failed to backup contact photo \"%s\"", row.getDisplayName());
                        }

                        getSessionFactory().info("Retry attempt to get contact photo \"{}\" info {}",
                                row.getDisplayName(), attempts);
                    }
                }
            }

        };
    }

    /**
     * Marks every stored message, calendar item and contact with the deleted item's external id in
     * this folder as removed. Each match is recorded as a removal candidate while it still has its
     * old id, then re-saved with a new id as a DELETE row in this point. Earlier points are
     * searched, or the current point alone when there are none.
     */
    private void proceedDeletedItem(FolderRow folderRow, ItemChange item) throws ServiceLocalException {
        List<String> sourcePointIds = CollectionUtils.isEmpty(parentPointIds)
                ? Collections.singletonList(pointRow.getId())
                : parentPointIds;
        MessageRow messageFilter = new MessageRow();
        messageFilter.setExternalId(item.getId().getUniqueId());
        messageFilter.setFolderId(folderRow.getId());
        messageFilter.setColumnValue(IndexDefinition.POINT_ID, sourcePointIds);
        List<MessageRow> messageRows = getSessionFactory().getDaoFactory().getMessageDao()
                .getRows(messageFilter);
        List<String> messageIds = messageRows.stream().map(MessageRow::getId).collect(Collectors.toList());
        for (MessageRow messageRow : messageRows) {
            recordRemovedMessage(messageRow);
            messageRow.generateId(getSessionFactory());
            messageRow.setPointId(pointRow.getId());
            messageRow.setStatus(Status.DELETE);
            getSessionFactory().getDaoFactory().getMessageDao().save(messageRow);
        }
        // Maps the external id to the earlier row ids, so notifyRemovedContent can find their
        // attachment rows later. An entry is created even when no rows matched.
        removedMessageOwnerIds.computeIfAbsent(item.getId().getUniqueId(), ignored -> new LinkedHashSet<>())
                .addAll(messageIds);

        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setExternalId(item.getId().getUniqueId());
        calendarFilter.setFolderId(folderRow.getId());
        calendarFilter.setColumnValue(IndexDefinition.POINT_ID, sourcePointIds);
        List<CalendarRow> calendarRows = getSessionFactory().getDaoFactory().getCalendarDao()
                .getRows(calendarFilter);
        List<String> calendarIds = calendarRows.stream().map(CalendarRow::getId).collect(Collectors.toList());
        for (CalendarRow calendarRow : calendarRows) {
            recordRemovedCalendar(calendarRow);
            calendarRow.generateId(getSessionFactory());
            calendarRow.setPointId(pointRow.getId());
            calendarRow.setStatus(Status.DELETE);
            getSessionFactory().getDaoFactory().getCalendarDao().save(calendarRow);
        }
        removedCalendarOwnerIds.computeIfAbsent(item.getId().getUniqueId(), ignored -> new LinkedHashSet<>())
                .addAll(calendarIds);

        ContactRow contactFilter = new ContactRow();
        contactFilter.setExternalId(item.getId().getUniqueId());
        contactFilter.setFolderId(folderRow.getId());
        contactFilter.setColumnValue(IndexDefinition.POINT_ID, sourcePointIds);
        List<ContactRow> contactRows = getSessionFactory().getDaoFactory().getContactDao()
                .getRows(contactFilter);
        for (ContactRow contactRow : contactRows) {
            recordRemovedContact(contactRow);
            contactRow.generateId(getSessionFactory());
            contactRow.setPointId(pointRow.getId());
            contactRow.setStatus(Status.DELETE);
            getSessionFactory().getDaoFactory().getContactDao().save(contactRow);
        }
    }

    /**
     * For non-stream repositories the remembered removals are simply discarded. For stream
     * repositories, queued rows are awaited first so the DELETE rows exist. withholdRemovals then
     * gets the incomplete flag and the candidate count, and the candidate maps are cleared when it
     * returns true. After that, each type's candidates are drained together with the uncertain
     * ids, and attachment and item blobs are reported as removed.
     */
    private void notifyRemovedContent() {
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            removedMessages.clear();
            removedCalendars.clear();
            removedContacts.clear();
            removedMessageOwnerIds.clear();
            removedCalendarOwnerIds.clear();
            return;
        }

        ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
        if (OutlookUtil.withholdRemovals(getSessionFactory(), listingIncomplete,
                removedMessages.size() + removedCalendars.size() + removedContacts.size(), "items")) {
            removedMessages.clear();
            removedCalendars.clear();
            removedContacts.clear();
            removedMessageOwnerIds.clear();
            removedCalendarOwnerIds.clear();
        }

        List<MessageRow> messages = OutlookUtil.drainRemovableCandidates(getSessionFactory(), pointRow,
                getSessionFactory().getDaoFactory().getMessageDao(), new MessageRow(),
                MessageRow.EXTERNAL_ID_INDEX, MessageRow.FOLDER_ID_INDEX, MessageRow.POINT_ID_INDEX,
                MessageRow.STATUS_INDEX, removedMessages, uncertainItemIds);
        OutlookUtil.notifyRemovedMailAttachments(getSessionFactory(), pointRow,
                ownerIds(messages, removedMessageOwnerIds));
        messages.forEach(row -> OutlookUtil.notifyRemovedBlob(getSessionFactory(), pointRow,
                row, BlobPrefix.OFFICE365_MAIL));

        List<CalendarRow> calendars = OutlookUtil.drainRemovableCandidates(getSessionFactory(), pointRow,
                getSessionFactory().getDaoFactory().getCalendarDao(), new CalendarRow(),
                CalendarRow.EXTERNAL_ID_INDEX, CalendarRow.FOLDER_ID_INDEX, CalendarRow.POINT_ID_INDEX,
                CalendarRow.STATUS_INDEX, removedCalendars, uncertainItemIds);
        OutlookUtil.notifyRemovedCalendarAttachments(getSessionFactory(), pointRow,
                ownerIds(calendars, removedCalendarOwnerIds));
        calendars.forEach(row -> OutlookUtil.notifyRemovedBlob(getSessionFactory(), pointRow,
                row, BlobPrefix.OFFICE365_EVENT));

        List<ContactRow> contacts = OutlookUtil.drainRemovableCandidates(getSessionFactory(), pointRow,
                getSessionFactory().getDaoFactory().getContactDao(), new ContactRow(),
                ContactRow.EXTERNAL_ID_INDEX, ContactRow.FOLDER_ID_INDEX, ContactRow.POINT_ID_INDEX,
                ContactRow.STATUS_INDEX, removedContacts, uncertainItemIds);
        for (ContactRow contactRow : contacts) {
            OutlookUtil.notifyRemovedContact(getSessionFactory(), pointRow, contactRow);
        }
    }

    /**
     * Collects, in order, the earlier row ids recorded for each returned row's external id, then
     * clears the map so unmatched entries are dropped. For example, rows for A and B with a map of
     * {A:[1,2], C:[3]} return [1,2] and leave the map empty.
     */
    private static <R extends Row> Collection<String> ownerIds(List<R> rows,
            Map<String, Set<String>> ownerIdsByExternalId) {
        Set<String> ownerIds = new LinkedHashSet<>();
        for (R row : rows) {
            Set<String> ids = ownerIdsByExternalId.remove(row.getStringColumnValue(IndexDefinition.EXTERNAL_ID));
            if (ids != null) {
                ownerIds.addAll(ids);
            }
        }
        ownerIdsByExternalId.clear();
        return ownerIds;
    }

    /**
     * Stores only the id and external id. A later deletion with the same external id replaces this
     * entry.
     */
    private void recordRemovedMessage(MessageRow messageRow) {
        MessageRow candidate = new MessageRow();
        candidate.setId(messageRow.getId());
        candidate.setExternalId(messageRow.getExternalId());
        removedMessages.put(candidate.getExternalId(), candidate);
    }

    private void recordRemovedCalendar(CalendarRow calendarRow) {
        CalendarRow candidate = new CalendarRow();
        candidate.setId(calendarRow.getId());
        candidate.setExternalId(calendarRow.getExternalId());
        removedCalendars.put(candidate.getExternalId(), candidate);
    }

    private void recordRemovedContact(ContactRow contactRow) {
        ContactRow candidate = new ContactRow();
        candidate.setId(contactRow.getId());
        candidate.setExternalId(contactRow.getExternalId());
        removedContacts.put(candidate.getExternalId(), candidate);
    }

    /**
     * The unit of work passed from the listing thread to the savers through ProcessHolder. It is
     * created once per loaded item and never changed after construction.
     */
    static class Holder {
        private final Item item;
        private final OutlookSessionFactory<?, ?> sessionFactory;
        private final FolderRow folderRow;
        private final UserRow memberRow;
        /**
         * The listing thread's service, kept with the item. The savers make their own calls
         * through the service returned by EwsUtil.getEwsService.
         */
        private final ExchangeService exchangeService;

        public Holder(OutlookSessionFactory<?, ?> sessionFactory,
                UserRow memberRow,
                FolderRow folderRow,
                Item item,
                ExchangeService exchangeService) {
            this.item = item;
            this.sessionFactory = sessionFactory;
            this.folderRow = folderRow;
            this.memberRow = memberRow;
            this.exchangeService = exchangeService;
        }

        public Item getItem() {
            return item;
        }

        public OutlookSessionFactory<?, ?> getSessionFactory() {
            return sessionFactory;
        }

        public FolderRow getFolderRow() {
            return folderRow;
        }

        public UserRow getMemberRow() {
            return memberRow;
        }

        public ExchangeService getExchangeService() {
            return exchangeService;
        }
    }

}
