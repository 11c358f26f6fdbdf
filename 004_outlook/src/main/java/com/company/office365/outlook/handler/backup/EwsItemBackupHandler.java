/*
 * Backs up the Exchange items of every folder of one type under a recovery point. It reads each
 * folder's changes through EWS SyncFolderItems and writes rows, blobs and attachments through the
 * DAO layer. The calling thread pages through the point's folders, syncs each one from its stored
 * sync state, loads full item properties page by page, and offers one ProcessHolder per item to
 * itemSaverQueue. Four saver threads, each with its own ExchangeService, drain that queue, save
 * item rows and blobs, reuse or download attachments, and only then mark the holder finished. Once
 * every holder is finished and the savers are joined, sync deletions become DELETE versions and
 * removal notices, and incremental synthetic stream points announce blobs carried over unchanged
 * from parent points. Throttling settings, reuse counters and the removed-contact map are shared
 * between the scanner and the savers.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.OutsidePropertyProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.handler.BulkProcess;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.BackupUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.EwsIdType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.service.EwsService;
import com.company.office365.outlook.util.CalendarWrapper;
import com.company.office365.outlook.util.ContactWrapper;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.ByteUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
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
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.GroupMemberCollection;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Handles one PointRow and one FolderType. Nearly every field below is run state filled during
 * voidHandle. The FolderType picks the folders that are synced, the deletion branch in
 * proceedRemovedItems, and the DetailedInfo counters that get updated.
 */
public class EwsItemBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>>
{
    /**
     * Hand-off from the scanning thread to the saver threads. Every entry also sits in holders
     * until a saver finishes it. voidHandle clears this queue on failure so the savers pick up no
     * further work.
     */
    private final BlockingQueue<ProcessHolder< Holder, Item>> itemSaverQueue = new LinkedBlockingQueue<>();

    /**
     * Holders that have been queued but not yet seen as finished. Only the scanning thread adds
     * entries and prunes them by ProcessHolder.isFinished. Savers finish a holder only after its
     * attachments are saved, so waiting for this list to empty also waits for attachment writes.
     */
    private final List<ProcessHolder< Holder, Item>> holders = new ArrayList<>();

    /**
     * Set once the scan has queued everything, or has failed. Savers receive it as their stop
     * signal, and stopStartedSavers also sets it when saver start-up fails.
     */
    private AtomicBoolean saverFinished;

    /**
     * Futures of the saver threads, assigned only when createItemSaver returns normally. It stays
     * null after a start-up failure, and joinSavers treats null as nothing to join.
     */
    private List<Future<?>> itemSaver;

    /**
     * Id form applied through EwsUtil.getTypedItemId to item ids before they are stored or looked
     * up. The two-argument constructor uses EwsIdType.EWS.
     */
    private final EwsIdType idType;
    /**
     * Point that receives this backup. Its id stamps every new row and DELETE version, and its
     * type turns on the incremental-only steps.
     */
    private final PointRow pointRow;
    /**
     * Only folders of this type are synced. The same value selects the deletion branch, the
     * unchanged-blob passes and the progress counters.
     */
    private final FolderType folderType;

    /**
     * Ids returned by getAllParentIds for this point, loaded once at the start of the scan. Every
     * lookup of earlier versions and every removal filter uses this list. loadPreviousMessages
     * returns nothing while it is null or empty.
     */
    List<String> parentPointIds;
    /**
     * Service used by the scanner. It is opened in voidHandle, handed out by obtainEwsService for
     * each folder, and closed as the last cleanup step. Savers never touch it; each one opens its
     * own.
     */
    private ExchangeService exchangeService = null;
    /**
     * Item ids reported as deleted by SyncFolderItems, grouped by FolderRow id in first-seen
     * order. Only the scanner fills this map, and it is read after the savers are joined.
     */
    private final Map<String, List<String>> deletedItemsByFolder = new LinkedHashMap<>();
    /**
     * Removal candidates keyed by external id. Each candidate is a bare row carrying only id and
     * external id, and a later record with the same external id replaces the earlier candidate.
     */
    private final Map<String, MessageRow> removedMessages = new LinkedHashMap<>();
    private final Map<String, CalendarRow> removedCalendars = new LinkedHashMap<>();
    /**
     * Concurrent because savers record group member removals through processContactList and
     * removeGroupMembersNoLongerPresent. The other removal maps are filled only on the scanner
     * thread, inside proceedRemovedItems.
     */
    private final Map<String, ContactRow> removedContacts = new ConcurrentHashMap<>();
    /**
     * Every row id recorded for one external id, since several stored versions can share an
     * external id. ownerIds turns the drained candidates back into these row ids for attachment
     * removal.
     */
    private final Map<String, Set<String>> removedMessageOwnerIds = new LinkedHashMap<>();
    private final Map<String, Set<String>> removedCalendarOwnerIds = new LinkedHashMap<>();

    /**
     * Set when a folder is skipped, stalls, or fails to list. It is volatile because other threads
     * read it, and it is passed to OutlookUtil.withholdRemovals when removals are announced.
     */
    private volatile boolean listingIncomplete;

    /**
     * Throttling mode. checkThrottling turns it on from an EWS back-off hint, and
     * resetThrottlingMode turns it off once lastThrottlingTime has passed. While it is on,
     * attachmentBatchSize drops from 5 to 1 and batchDelay rises from 1000 to 10000 ms.
     */
    private volatile boolean isThrottling = false;
    private volatile long lastThrottlingTime = 0;
    private volatile int attachmentBatchSize = 5;
    private volatile long batchDelay = Constants.MILLIS_IN_SECOND;

    /**
     * Number and byte total of attachments copied from earlier points instead of downloaded.
     * Several savers update them, and voidHandle logs them once during cleanup.
     */
    private final AtomicLong reusedAttachmentCount = new AtomicLong(0L);
    private final AtomicLong reusedAttachmentSize = new AtomicLong(0L);
    /**
     * Cached property value. Null means isReuseUnchangedAttachmentsEnabled has not read it yet.
     */
    private volatile Boolean reuseUnchangedAttachments;

    public EwsItemBackupHandler(PointRow pointRow, FolderType folderType) {
        this(pointRow, folderType, EwsIdType.EWS);
    }

    public EwsItemBackupHandler(PointRow pointRow, FolderType folderType, EwsIdType idType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
        this.idType = idType;
    }

    /**
     * Drives the whole run: start the counters, open the shared service and the savers, run the
     * scan, then run every cleanup step even after a failure. The first failure is kept and later
     * ones are attached to it as suppressed.
     */
    @Override
    protected void voidHandle() {
        // getDetailedInfoItems throws for a folder type it does not map, so an unsupported type
        // fails here before any service is opened.
        getDetailedInfoItems().started();
        getDetailedInfoAttachments().started();

        // The shared service is opened before the savers are started, and it is closed only after
        // they are joined.
        exchangeService = EwsUtil.getEwsService(getSessionFactory(), null);

        saverFinished = new AtomicBoolean(false);
        Throwable failure = null;
        try {
            // If one saver fails to start, createItemSaver has already stopped the savers it
            // started and rethrown. itemSaver then stays null, so the join during cleanup does
            // nothing.
            itemSaver = createItemSaver(saverFinished);

            // The scan runs through TransactionalProvider.wrap with this session factory. On the
            // normal path, backupEwsItems itself waits for all holders and joins the savers before
            // it returns.
            TransactionalProvider.wrap((Runnable) this::backupEwsItems, getSessionFactory());
        } catch (Throwable ex) {
            // On failure, queued work and pending holders are dropped so the savers find nothing
            // more to process once saverFinished is set below.
            itemSaverQueue.clear();
            holders.clear();
            failure = CommonException.build(ex);
        }
        // Set here as well so the savers also stop on the failure path, where backupEwsItems never
        // reached its own set.
        saverFinished.set(true);

        // Second join. On the normal path the futures are already done and return at once; on the
        // failure path this waits for savers still running. When joinSavers rethrows a saver's
        // CommonException that is already the recorded failure, runCleanup sees the same instance
        // and does not suppress it onto itself.
        failure = runCleanup(failure, () -> joinSavers(itemSaver));

        // The reuse totals are logged only when at least one attachment was taken from an earlier
        // point.
        failure = runCleanup(failure, () -> {
            if (reusedAttachmentCount.get() > 0) {
                getSessionFactory().info("Reused {} unchanged attachments ({}) stored by previous recovery points",
                        reusedAttachmentCount.get(), ConverterUtils.formatSize(reusedAttachmentSize.get()));
            }
        });
        failure = runCleanup(failure, () -> getDetailedInfoAttachments().finished());
        failure = runCleanup(failure, () -> getDetailedInfoItems().finished());
        // The scanner's service is closed last. The savers used their own services and were joined
        // before this step.
        failure = runCleanup(failure, () -> {
            if (exchangeService != null) {
                exchangeService.close();
            }
        });

        // Runs only after every cleanup step has finished. Cleanup failures therefore never
        // replace the scan failure; they travel as its suppressed exceptions.
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (Objects.nonNull(failure)) {
            throw (RuntimeException) failure;
        }
    }

    /**
     * Runs one cleanup step and folds its failure into the running one: the first failure wins and
     * later ones become suppressed. Example: the scan fails with A, the join throws B and the
     * close throws C, so A is returned with B and C suppressed. Only unchecked throwables are
     * caught, which is all a Runnable can throw.
     */
    static Throwable runCleanup(Throwable failure, Runnable step) {
        try {
            step.run();
            return failure;
        } catch (RuntimeException | Error ex) {
            if (Objects.isNull(failure)) {
                return ex;
            }
            // A step can rethrow the very failure already held, and Throwable.addSuppressed
            // rejects self-suppression, so identical instances are skipped.
            if (ex != failure) {
                failure.addSuppressed(ex);
            }
            return failure;
        }
    }

    /**
     * Syncs every folder of the point, then waits for the savers, turns sync deletions into
     * removals and, for incremental synthetic stream points, announces blobs unchanged since the
     * parent points.
     */
    private void backupEwsItems() {
        // Loaded before any folder is synced, because removal lookups, group lookups and reuse
        // lookups all filter on these ids.
        parentPointIds = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                getPointDao().
                getAllParentIds(pointRow.getId());

        // Folder rows are read 100 at a time. The offset grows by the limit after each fetch, and
        // the loop ends on the first empty page. Example: 230 folders are read at offsets 0, 100
        // and 200, and offset 300 returns nothing.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(100);
        List<FolderRow> folderRows;
        do {
            folderRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                    getFolderDao().
                    getRecursiveFull(pointRow, daoCriteriaBuilder);

            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (FolderRow folderRow : folderRows) {
                // Folders of another type, and folders already marked DELETE, are not synced.
                if (!Objects.equals(folderRow.getType(), folderType) || Objects.equals(folderRow.getStatus(), Status.DELETE)) {
                    continue;
                }

                UserRow userRow = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                        getUserDao().
                        get(folderRow.getUserId());

                // Items of this folder are only queued here; the savers do the saving in parallel.
                backupEwsItems(folderRow, userRow);
            }
        } while (!folderRows.isEmpty());

        // Polls once a second until a saver has finished every queued holder, which includes each
        // holder's attachments, or an error registered by a saver aborts the wait.
        while (!holders.isEmpty()) {
            getSessionFactory().isAborted();
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
            holders.removeIf(ProcessHolder::isFinished);
        }
        // With all holders finished, the savers are told to stop and are joined. A saver failure
        // is rethrown here, before any removal is processed.
        saverFinished.set(true);
        joinSavers(itemSaver);
        // Runs after the join so every item saved in this run is in the store before the deletion
        // lookups query it.
        proceedRemovedItems(deletedItemsByFolder);
        // proceedRemovedItems notifies only when sync deletions exist. Group member removals
        // recorded by the savers would otherwise never be announced.
        if (deletedItemsByFolder.isEmpty() && !removedContacts.isEmpty()) {
            notifyRemovedContent();
        }

        // Unchanged blobs are announced only for incremental points on a stream repository with a
        // synthetic backup type.
        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL) &&
                ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory()) &&
                BackupUtil.isSyntheticType(getSessionFactory()))
        {
            // Loads every folder row of the parent points, keyed by id, so the passes below can
            // check each stored item's folder type.
            FolderRow folderFilter = new FolderRow();
            folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, parentPointIds);
            Map<String, FolderRow> folders = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                    getFolderDao().
                    getRows(folderFilter).
                    stream().
                    collect(Collectors.toMap(FolderRow::getId, Function.identity()));

            // Messages are carried over for mail folders and for the litigation hold, in-place,
            // in-place hold and public folder types. Contacts and calendars below use the same
            // four shared types plus their own type.
            if (Objects.equals(FolderType.MAIL, folderType) ||
                    Objects.equals(FolderType.LITIGATION_HOLD, folderType) ||
                    Objects.equals(FolderType.IN_PLACE, folderType) ||
                    Objects.equals(FolderType.IN_PLACE_HOLD, folderType) ||
                    Objects.equals(FolderType.PUBLIC_FOLDER, folderType))
            {
                notifyNotChangedMessageBlobs(parentPointIds, folders);
            }
            if (Objects.equals(FolderType.CONTACT, folderType) ||
                    Objects.equals(FolderType.LITIGATION_HOLD, folderType) ||
                    Objects.equals(FolderType.IN_PLACE, folderType) ||
                    Objects.equals(FolderType.IN_PLACE_HOLD, folderType) ||
                    Objects.equals(FolderType.PUBLIC_FOLDER, folderType))
            {
                notifyNotChangedContactBlobs(parentPointIds, folders);
            }
            if (Objects.equals(FolderType.CALENDAR, folderType) ||
                    Objects.equals(FolderType.LITIGATION_HOLD, folderType) ||
                    Objects.equals(FolderType.IN_PLACE, folderType) ||
                    Objects.equals(FolderType.IN_PLACE_HOLD, folderType) ||
                    Objects.equals(FolderType.PUBLIC_FOLDER, folderType))
            {
                notifyNotChangedCalendarBlobs(parentPointIds, folders);
            }
        }
    }

    /**
     * Tells the pipe provider that every still-visible message of the parent points is unchanged
     * for this point, and then does the same for those messages' attachments. Rows are read 1000
     * at a time, and the offset grows by 1000 until a page comes back empty.
     */
    private void notifyNotChangedMessageBlobs(List<String> pointIds, Map<String, FolderRow> folders) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(1000);
        List<MessageRow> messageRows;

        MessageRow messageRowFilter = new MessageRow();
        // The DELETE condition and the parent point ids narrow the query; the rows are still
        // checked again below.
        messageRowFilter.setColumnValue(MessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        messageRowFilter.setColumnValue(MessageRow.POINT_ID_INDEX, pointIds);
        do {
            messageRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                    getMessageDao().
                    getRecursive(messageRowFilter, daoCriteriaBuilder);

            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            List<String> messageIds = new ArrayList<>();
            for (MessageRow messageRow : messageRows) {
                // Skipped: rows written by this point, which were stored fresh in this run;
                // deleted rows; and rows whose folder has another type. The folder must be present
                // in the map, because its type is read directly.
                if (Objects.equals(messageRow.getPointId(), pointRow.getId()) ||
                        Objects.equals(messageRow.getStatus(), Status.DELETE) ||
                        !Objects.equals(folderType, folders.get(messageRow.getFolderId()).getType()))
                {
                    continue;
                }

                // The ids collected on this page drive one attachment query per page.
                messageIds.add(messageRow.getId());
                getSessionFactory().getPipeProvider().
                        fileNotChanged(messageRow, pointRow, BlobPrefix.OFFICE365_MAIL);
                getSessionFactory().getDetailedMessages().
                        getProcessedCount().
                        incrementAndGet();
            }

            // Attachments are announced only for messages that passed the filter, so attachments
            // of skipped messages are not carried over.
            if (!messageIds.isEmpty()) {
                MailAttachmentRow mailAttachmentFilter = new MailAttachmentRow();
                mailAttachmentFilter.setColumnValue(MailAttachmentRow.MESSAGE_ID_INDEX, messageIds);
                List<MailAttachmentRow> mailAttachmentRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                        getMailAttachmentDao().
                        getRows(mailAttachmentFilter);

                for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                    getSessionFactory().getPipeProvider().
                            fileNotChanged(mailAttachmentRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                    getSessionFactory().getDetailedMessageAttachments().
                            getProcessedCount().
                            incrementAndGet();
                }
            }
        } while (!messageRows.isEmpty());
    }

    /**
     * The same carry-over for contacts. Each contact announces both its contact blob and its photo
     * blob, since saveContactPhoto always writes a photo blob, even an empty one.
     */
    private void notifyNotChangedContactBlobs(List<String> pointIds, Map<String, FolderRow> folders) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(1000);
        List<ContactRow> contactRows;

        ContactRow contactRowFilter = new ContactRow();
        contactRowFilter.setColumnValue(ContactRow.STATUS_INDEX, Condition.create(Status.DELETE));
        contactRowFilter.setColumnValue(ContactRow.POINT_ID_INDEX, pointIds);
        do {
            contactRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                    getContactDao().
                    getRecursive(contactRowFilter, daoCriteriaBuilder);

            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            for (ContactRow contactRow : contactRows) {
                if (Objects.equals(contactRow.getPointId(), pointRow.getId()) ||
                        Objects.equals(contactRow.getStatus(), Status.DELETE) ||
                        !Objects.equals(folderType, folders.get(contactRow.getFolderId()).getType()))
                {
                    continue;
                }

                // Contacts have no attachment query; the photo blob is the only second blob
                // carried over.
                getSessionFactory().getPipeProvider().
                        fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT);
                getSessionFactory().getPipeProvider().
                        fileNotChanged(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                getSessionFactory().getDetailedContacts().
                        getProcessedCount().
                        incrementAndGet();
            }
        } while (!contactRows.isEmpty());
    }

    /**
     * The same carry-over for calendar events and their attachments, paged by 1000 in the same
     * way.
     */
    private void notifyNotChangedCalendarBlobs(List<String> pointIds, Map<String, FolderRow> folders) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(1000);
        List<CalendarRow> calendarRows;

        CalendarRow calendarRowFilter = new CalendarRow();
        calendarRowFilter.setColumnValue(CalendarRow.STATUS_INDEX, Condition.create(Status.DELETE));
        calendarRowFilter.setColumnValue(CalendarRow.POINT_ID_INDEX, pointIds);
        do {
            calendarRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                    getCalendarDao().
                    getRecursive(calendarRowFilter, daoCriteriaBuilder);

            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            List<String> calendarIds = new ArrayList<>();
            for (CalendarRow calendarRow : calendarRows) {
                if (Objects.equals(calendarRow.getPointId(), pointRow.getId()) ||
                        Objects.equals(calendarRow.getStatus(), Status.DELETE) ||
                        !Objects.equals(folderType, folders.get(calendarRow.getFolderId()).getType()))
                {
                    continue;
                }

                calendarIds.add(calendarRow.getId());
                getSessionFactory().getPipeProvider().
                        fileNotChanged(calendarRow, pointRow, BlobPrefix.OFFICE365_EVENT);
                getSessionFactory().getDetailedCalendars().
                        getProcessedCount().
                        incrementAndGet();
            }

            // One attachment query covers every event on this page that passed the filter.
            if (!calendarIds.isEmpty()) {
                CalendarAttachmentRow calendarAttachmentFilter = new CalendarAttachmentRow();
                calendarAttachmentFilter.setColumnValue(CalendarAttachmentRow.CALENDAR_ID_INDEX, calendarIds);
                List<CalendarAttachmentRow> calendarAttachmentRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                        getCalendarAttachmentDao().
                        getRows(calendarAttachmentFilter);

                for (CalendarAttachmentRow calendarAttachmentRow : calendarAttachmentRows) {
                    getSessionFactory().getPipeProvider().
                            fileNotChanged(calendarAttachmentRow, pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                    getSessionFactory().getDetailedCalendarAttachments().
                            getProcessedCount().
                            incrementAndGet();
                }
            }
        } while (!calendarRows.isEmpty());
    }

    /**
     * Keeps one row per key: the row with the greatest row id, compared as strings. That row is
     * then dropped if it is DELETE, so a newer deletion hides older visible versions. Example:
     * keys f holds ids a1 ACTIVE and a2 DELETE, so a2 is kept, then filtered out, leaving nothing
     * for f. The LinkedHashMap keeps first-seen key order. Callers pass the folder id or the
     * external id as the key.
     */
    private static <T> Collection<T> latestVisiblePerFolder(List<T> rows,
                                                            Function<T, String> folderId,
                                                            Function<T, String> rowId,
                                                            Function<T, Status> status) {
        return rows.stream().
                collect(Collectors.toMap(folderId,
                                Function.identity(),
                                BinaryOperator.maxBy(Comparator.comparing(rowId)),
                                LinkedHashMap::new)).
                values().
                stream().
                filter(n -> !Objects.equals(Status.DELETE, status.apply(n))).
                collect(Collectors.toList());
    }

    /**
     * Turns the deletions collected from SyncFolderItems into DELETE versions for this point and
     * records them as removal candidates. Each branch looks up stored versions by typed id, source
     * folder and parent points, and marks only the latest visible version per folder. Notification
     * happens once, after every folder has been handled.
     */
    private void proceedRemovedItems(Map<String, List<String>> deletedItemsByFolder) {
        if (!deletedItemsByFolder.isEmpty()) {
            try {
                for (Map.Entry<String, List<String>> entry : deletedItemsByFolder.entrySet()) {
                    String sourceFolderId = entry.getKey();
                    for (String itemId : entry.getValue()) {
                        // Sync ids are converted to the stored id form, matching what saveItem
                        // stores for every item except contact groups.
                        String id = EwsUtil.getTypedItemId(itemId, idType);
                        // Folder types without a branch here (litigation hold, in-place hold and
                        // public folder) record no removals.
                        if (folderType == FolderType.MAIL) {
                            MessageRow messageFilter = new MessageRow();
                            messageFilter.setColumnValue(MessageRow.EXTERNAL_ID_INDEX, id);
                            messageFilter.setColumnValue(MessageRow.FOLDER_ID_INDEX, sourceFolderId);
                            messageFilter.setColumnValue(MessageRow.POINT_ID_INDEX, parentPointIds);

                            List<MessageRow> messageRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                    getMessageDao().
                                    getRows(messageFilter);

                            // The candidate is recorded before markMessageDeleted runs, so it
                            // holds the id and external id the row had when it was found.
                            for (MessageRow messageRow : latestVisiblePerFolder(messageRows, MessageRow::getFolderId, MessageRow::getId, MessageRow::getStatus)) {
                                recordRemovedMessage(messageRow);
                                OutlookUtil.markMessageDeleted(getSessionFactory()
                                        , pointRow
                                        , messageRow);

                                getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                        getMessageDao().
                                        save(messageRow);
                            }
                        } else if (folderType == FolderType.CALENDAR) {
                            CalendarRow calendarFilter = new CalendarRow();
                            calendarFilter.setColumnValue(CalendarRow.EXTERNAL_ID_INDEX, id);
                            calendarFilter.setColumnValue(CalendarRow.FOLDER_ID_INDEX, sourceFolderId);
                            calendarFilter.setColumnValue(CalendarRow.POINT_ID_INDEX, parentPointIds);

                            List<CalendarRow> calendarRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                    getCalendarDao().
                                    getRows(calendarFilter);

                            for (CalendarRow calendarRow : latestVisiblePerFolder(calendarRows, CalendarRow::getFolderId, CalendarRow::getId, CalendarRow::getStatus)) {
                                recordRemovedCalendar(calendarRow);
                                OutlookUtil.markCalendarDeleted(getSessionFactory()
                                        , pointRow
                                        , calendarRow);

                                getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                        getCalendarDao().
                                        save(calendarRow);
                            }
                        } else if (folderType == FolderType.CONTACT) {
                            // Contacts are searched first. When no contact matches, the id is
                            // treated as a contact group.
                            boolean found = false;
                            ContactRow contactFilter = new ContactRow();
                            contactFilter.setColumnValue(ContactRow.EXTERNAL_ID_INDEX, id);
                            contactFilter.setColumnValue(ContactRow.FOLDER_ID_INDEX, sourceFolderId);
                            contactFilter.setColumnValue(ContactRow.POINT_ID_INDEX, parentPointIds);

                            List<ContactRow> contactRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                    getContactDao().
                                    getRows(contactFilter);

                            found = !contactRows.isEmpty();
                            for (ContactRow contactRow : latestVisiblePerFolder(contactRows, ContactRow::getFolderId, ContactRow::getId, ContactRow::getStatus)) {
                                recordRemovedContact(contactRow);
                                OutlookUtil.markContactDeleted(getSessionFactory()
                                        , pointRow
                                        , contactRow);

                                getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                        getContactDao().
                                        save(contactRow);
                            }

                            if (found) {
                                continue;
                            }

                            FolderRow folderFilter = new FolderRow();
                            // The raw sync id is used for the group lookup, because saveItem
                            // stores contact group folders under the untyped EWS id.
                            folderFilter.setExternalId(itemId);
                            folderFilter.setType(FolderType.CONTACT_GROUP);
                            folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, parentPointIds);

                            // Picks the latest stored version of the group folder across the
                            // parent points, by greatest id.
                            FolderRow folderRow = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                    getFolderDao().
                                    getRows(folderFilter).
                                    stream().
                                    max(Comparator.comparing(FolderRow::getId)).
                                    orElse(null);

                            // A group whose latest version is already DELETE, or that was never
                            // stored, gets no new version.
                            if (Objects.nonNull(folderRow) && !Objects.equals(Status.DELETE, folderRow.getStatus())) {
                                // On stream repositories, every contact stored under the group
                                // folder becomes a removal candidate. Other repositories skip this
                                // step, and notifyRemovedContent discards candidates there anyway.
                                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                                    ContactRow contactGroupFilter = new ContactRow();
                                    contactGroupFilter.setFolderId(folderRow.getId());
                                    List<ContactRow> contactGroupRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                            getContactDao().
                                            getRows(contactGroupFilter);

                                    for (ContactRow contactRow : contactGroupRows) {
                                        recordRemovedContact(contactRow);
                                    }
                                }

                                // The found row gets a fresh id, this point's id and DELETE
                                // status, and is saved, giving the group a deleted version under
                                // this point.
                                folderRow.generateId(getSessionFactory());
                                folderRow.setPointId(pointRow.getId());
                                folderRow.setStatus(Status.DELETE);
                                getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                        getFolderDao().
                                        save(folderRow);
                            }
                        } else if (Objects.equals(FolderType.IN_PLACE, folderType)) {
                            MessageRow messageFilter = new MessageRow();
                            messageFilter.setColumnValue(MessageRow.EXTERNAL_ID_INDEX, id);
                            messageFilter.setColumnValue(MessageRow.FOLDER_ID_INDEX, sourceFolderId);
                            messageFilter.setColumnValue(MessageRow.POINT_ID_INDEX, parentPointIds);

                            List<MessageRow> messageRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                    getMessageDao().
                                    getRows(messageFilter);

                            if (!messageRows.isEmpty()) {
                                for (MessageRow messageRow : latestVisiblePerFolder(messageRows, MessageRow::getFolderId, MessageRow::getId, MessageRow::getStatus)) {
                                    recordRemovedMessage(messageRow);
                                    OutlookUtil.markMessageDeleted(getSessionFactory()
                                            , pointRow
                                            , messageRow);

                                    getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                            getMessageDao().
                                            save(messageRow);
                                }
                                continue;
                            }

                            CalendarRow calendarFilter = new CalendarRow();
                            calendarFilter.setColumnValue(CalendarRow.EXTERNAL_ID_INDEX, id);
                            calendarFilter.setColumnValue(CalendarRow.FOLDER_ID_INDEX, sourceFolderId);
                            calendarFilter.setColumnValue(CalendarRow.POINT_ID_INDEX, parentPointIds);

                            List<CalendarRow> calendarRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                    getCalendarDao().
                                    getRows(calendarFilter);

                            if (!calendarRows.isEmpty()) {
                                for (CalendarRow calendarRow : latestVisiblePerFolder(calendarRows, CalendarRow::getFolderId, CalendarRow::getId, CalendarRow::getStatus)) {
                                    recordRemovedCalendar(calendarRow);
                                    OutlookUtil.markCalendarDeleted(getSessionFactory()
                                            , pointRow
                                            , calendarRow);

                                    getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                            getCalendarDao().
                                            save(calendarRow);
                                }
                                continue;
                            }

                            ContactRow contactFilter = new ContactRow();
                            contactFilter.setColumnValue(ContactRow.EXTERNAL_ID_INDEX, id);
                            contactFilter.setColumnValue(ContactRow.FOLDER_ID_INDEX, sourceFolderId);
                            contactFilter.setColumnValue(ContactRow.POINT_ID_INDEX, parentPointIds);

                            List<ContactRow> contactRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                    getContactDao().
                                    getRows(contactFilter);

                            for (ContactRow contactRow : latestVisiblePerFolder(contactRows, ContactRow::getFolderId, ContactRow::getId, ContactRow::getStatus)) {
                                recordRemovedContact(contactRow);
                                OutlookUtil.markContactDeleted(getSessionFactory()
                                        , pointRow
                                        , contactRow);

                                getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                        getContactDao().
                                        save(contactRow);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while marking stops the whole pass and is rethrown as a
                // CommonException, so notifyRemovedContent is not reached.
                throw CommonException.build(ex);
            }

            // Runs only when at least one deletion was collected; backupEwsItems calls it directly
            // for group member removals.
            notifyRemovedContent();
        }
    }

    /**
     * Resolves the recorded candidates into rows that may really be removed, and announces their
     * blobs and attachments. ownerIds empties both owner-id maps along the way.
     */
    private void notifyRemovedContent() {
        // Only stream repositories get removal notices; on any other repository every candidate is
        // simply dropped.
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            removedMessages.clear();
            removedCalendars.clear();
            removedContacts.clear();
            removedMessageOwnerIds.clear();
            removedCalendarOwnerIds.clear();
            return;
        }
        // Waits for queued rows, such as DELETE versions and attachment rows, so the drains below
        // query a complete store.
        ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
        // When withholdRemovals returns true for the incomplete-listing flag and the total
        // candidate count, every candidate is dropped. The drains below then receive empty maps.
        if (OutlookUtil.withholdRemovals(getSessionFactory(), listingIncomplete, removedMessages.size() + removedCalendars.size() + removedContacts.size(), "items")) {
            removedMessages.clear();
            removedCalendars.clear();
            removedContacts.clear();
            removedMessageOwnerIds.clear();
            removedCalendarOwnerIds.clear();
        }
        // Passes the same MessageRow columns this class uses in its filters above: the typed id,
        // the source folder, the parent point ids and the DELETE condition.
        List<MessageRow> messages = OutlookUtil.drainRemovableCandidates(getSessionFactory(),
                pointRow,
                getSessionFactory().<OutlookDaoFactory>getDaoFactory().getMessageDao(),
                new MessageRow(),
                MessageRow.EXTERNAL_ID_INDEX,
                MessageRow.FOLDER_ID_INDEX,
                MessageRow.POINT_ID_INDEX,
                MessageRow.STATUS_INDEX,
                removedMessages,
                Collections.emptySet());
        // Attachment removal needs every row id recorded for each drained external id, not just
        // the candidate's single id. ownerIds supplies those ids and clears
        // removedMessageOwnerIds.
        OutlookUtil.notifyRemovedMailAttachments(getSessionFactory(), pointRow, ownerIds(messages, removedMessageOwnerIds));
        messages.forEach(messageRow -> OutlookUtil.notifyRemovedBlob(getSessionFactory()
                , pointRow
                , messageRow
                , BlobPrefix.OFFICE365_MAIL));

        // Uses the CalendarRow columns from the filters above: typed id, folder, parent points and
        // DELETE condition.
        List<CalendarRow> calendars = OutlookUtil.drainRemovableCandidates(
                getSessionFactory(),
                pointRow,
                getSessionFactory().<OutlookDaoFactory>getDaoFactory().getCalendarDao(),
                new CalendarRow(),
                CalendarRow.EXTERNAL_ID_INDEX,
                CalendarRow.FOLDER_ID_INDEX,
                CalendarRow.POINT_ID_INDEX,
                CalendarRow.STATUS_INDEX,
                removedCalendars,
                Collections.emptySet());
        OutlookUtil.notifyRemovedCalendarAttachments(getSessionFactory(), pointRow, ownerIds(calendars, removedCalendarOwnerIds));
        calendars.forEach(calendarRow -> OutlookUtil.notifyRemovedBlob(getSessionFactory()
                , pointRow
                , calendarRow
                , BlobPrefix.OFFICE365_EVENT));

        // Contacts have no attachment step; each drained row gets one contact removal notice.
        // The external id, folder id, point id and status columns match the contact filters above.
        for (ContactRow contactRow : OutlookUtil.drainRemovableCandidates(getSessionFactory(),
                pointRow,
                getSessionFactory().<OutlookDaoFactory>getDaoFactory().getContactDao(),
                new ContactRow(),
                ContactRow.EXTERNAL_ID_INDEX,
                ContactRow.FOLDER_ID_INDEX,
                ContactRow.POINT_ID_INDEX,
                ContactRow.STATUS_INDEX,
                removedContacts,
                Collections.emptySet())) {
            OutlookUtil.notifyRemovedContact(getSessionFactory(), pointRow, contactRow);
        }
    }

    /**
     * Keeps a bare candidate keyed by external id and adds the row id to that key's owner set.
     * Example: versions r1 then r2 share external id x, so the candidate is r2 and the owner ids
     * are {r1, r2}.
     */
    private void recordRemovedMessage(MessageRow messageRow) {
        MessageRow candidate = new MessageRow();
        candidate.setId(messageRow.getId());
        candidate.setExternalId(messageRow.getExternalId());
        removedMessages.put(candidate.getExternalId(), candidate);
        removedMessageOwnerIds.computeIfAbsent(candidate.getExternalId(), k -> new LinkedHashSet<>()).add(messageRow.getId());
    }

    private void recordRemovedCalendar(CalendarRow calendarRow) {
        CalendarRow candidate = new CalendarRow();
        candidate.setId(calendarRow.getId());
        candidate.setExternalId(calendarRow.getExternalId());
        removedCalendars.put(candidate.getExternalId(), candidate);
        removedCalendarOwnerIds.computeIfAbsent(candidate.getExternalId(), k -> new LinkedHashSet<>()).add(calendarRow.getId());
    }

    /**
     * Collects the recorded row ids for each drained row's external id. Rows whose external id has
     * no entry add nothing.
     */
    private static <R extends Row> Collection<String> ownerIds(List<R> rows, Map<String, Set<String>> ownerIdsByExternalId) {
        Set<String> ownerIds = new LinkedHashSet<>();
        for (R row : rows) {
            Set<String> ids = ownerIdsByExternalId.remove(row.getStringColumnValue(IndexDefinition.EXTERNAL_ID));
            if (ids != null) {
                ownerIds.addAll(ids);
            }
        }
        // Clears the whole map afterwards, so ids of candidates that were not drained are dropped
        // as well.
        ownerIdsByExternalId.clear();
        return ownerIds;
    }

    /**
     * Only the candidate is kept; no owner ids are tracked because contacts have no attachment
     * removal step.
     */
    private void recordRemovedContact(ContactRow contactRow) {
        ContactRow candidate = new ContactRow();
        candidate.setId(contactRow.getId());
        candidate.setExternalId(contactRow.getExternalId());
        removedContacts.put(candidate.getExternalId(), candidate);
    }

    /**
     * Marks as deleted the members stored under this group folder in the parent points whose
     * external id is no longer in the group. It is called from saver threads during incremental
     * backups, which is why removedContacts is concurrent.
     */
    void removeGroupMembersNoLongerPresent(FolderRow folderRow, Set<String> currentExternalIds) {
        ContactRow contactFilter = new ContactRow();
        contactFilter.setFolderId(folderRow.getId());
        contactFilter.setColumnValue(ContactRow.POINT_ID_INDEX, parentPointIds);
        List<ContactRow> memberRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                getContactDao().
                getRows(contactFilter);
        // The latest version per external id is taken, and DELETE versions are dropped, so members
        // that are already deleted are not marked again.
        List<ContactRow> removedMembers = latestVisiblePerFolder(
                memberRows,
                ContactRow::getExternalId,
                ContactRow::getId,
                ContactRow::getStatus).
                stream().
                filter(n -> !currentExternalIds.contains(n.getExternalId())).
                collect(Collectors.toList());
        // saveTotal writes every marked row in one call; nothing is written when all members are
        // still present.
        if (!removedMembers.isEmpty()) {
            removedMembers.forEach(n -> {
                recordRemovedContact(n);
                OutlookUtil.markContactDeleted(getSessionFactory(), pointRow, n);
            });
            getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                    getContactDao().
                    saveTotal(removedMembers);
        }
    }

    /**
     * Syncs one folder. It resolves the folder's EWS FolderId, pages through SyncFolderItems from
     * the stored sync state, loads full properties page by page, queues one holder per item, and
     * finally stores the new sync state. The outer loop retries the whole folder after a failure;
     * return ends the folder, whether it finished or was skipped.
     */
    protected void backupEwsItems(FolderRow folderRow, UserRow userRow) {
        getSessionFactory().log("Start backup items for folder: \"{}\"...", folderRow);

        // attempts counts consecutive failures and is reset after every good page. It is shared by
        // the sync, property and whole-folder retry paths. itemLimit is the page size, and it can
        // drop to 1 after repeated failures.
        int attempts = 0;
        int itemLimit = 50;
        boolean scanFailureReported = false;

        // By default this returns the shared service; a subclass may return another service for
        // the user.
        exchangeService = obtainEwsService(userRow);

        while (true) {
            // Abort check before each whole-folder attempt, and again before each page below.
            getSessionFactory().isAborted();
            try {
                FolderId folderId;
                // The folder whose external id is "notes" maps to the well-known Notes folder.
                if (Objects.equals(folderRow.getExternalId(), "notes")) {
                    folderId = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Notes);
                } else if (Objects.equals(FolderType.CALENDAR, folderType)) {
                    // Calendar folders are read through the folder gate first, to learn their
                    // owner and whether they are the default calendar.
                    Folder calFolder = getSessionFactory().<OutlookGateFactory>getGateFactory()
                            .getFolderGate().get(Office365Util.createCriteriaV1(StringUtils.joinPath("users", userRow.getExternalId(), "calendars", folderRow.getExternalId())));

                    EmailAddress owner = CommonUtils.valueOrDefault(calFolder.getOwner(), new EmailAddress());
                    // A calendar whose owner address differs from the user's principal name is
                    // skipped. A missing owner becomes an empty EmailAddress, whose null address
                    // fails this check unless the principal name is also null.
                    if (!Objects.equals(owner.getAddress(), userRow.getPrincipalName())) {
                        getSessionFactory().warn("Skipping unowned folder \"{}\"..." , folderRow);
                        return;
                    }

                    // The default calendar is the well-known Calendar folder. Any other calendar
                    // is found by display name under Calendar, then under MsgFolderRoot, then
                    // under Root.
                    if (Objects.nonNull(calFolder.getDefaultCalendar()) &&
                            calFolder.getDefaultCalendar())
                    {
                        folderId = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Calendar);
                    } else {
                        // Read-only calendars that are not the default one are skipped.
                        if (folderRow.isReadOnly()) {
                            getSessionFactory().warn("Skipping backup items for readonly folder: \"{}\"...", folderRow);
                            return;
                        }

                        // Each search returns null when it finds nothing, so the next root is
                        // tried only after the previous search fails.
                        folderId = linkToEWSFolder(userRow,
                                folderRow,
                                FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Calendar));

                        if (Objects.isNull(folderId)) {
                            folderId = linkToEWSFolder(userRow,
                                    folderRow,
                                    FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot));
                        }
                        if (Objects.isNull(folderId)) {
                            folderId = linkToEWSFolder(userRow,
                                    folderRow,
                                    FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Root));
                        }
                    }

                    if (Objects.isNull(folderId)) {
                        getSessionFactory().warn("Skipping backup items for unmapped to EWS folder: \"{}\"...", folderRow);
                        return;
                    }
                } else {
                    try {
                        // Other folder types convert their stored external id into an EWS id. A
                        // folder that no longer exists on the server ends this folder with a
                        // warning instead of failing the run.
                        folderId = FolderId.getFolderIdFromString(EwsUtil.convertToEwsId(folderRow.getExternalId()).getUniqueId());
                    } catch (Exception ex) {
                        if (ex instanceof ServiceResponseException) {
                            ServiceError errorCode = ((ServiceResponseException) ex).getErrorCode();
                            if (Objects.equals(ServiceError.ErrorFolderNotFound, errorCode)) {
                                getSessionFactory().warn("Skip {} \"{}\" folder", folderRow.getType(), folderRow.getDisplayName());
                                return;
                            }
                        }

                        throw ex;
                    }
                }

                // Sync state saved by an earlier run for this folder under this point. It is
                // passed to SyncFolderItems so the server returns changes made after that state.
                String syncState = OutlookUtil.getAttributeValue(getSessionFactory(), pointRow, folderRow.getId(), AttributeCode.SYNC_STATE);
                // Starts as an empty collection flagged as having more changes. The loop body
                // therefore runs at least once, and a failure before the first page still retries
                // through the loop condition.
                ChangeCollection<ItemChange> items = new ChangeCollection<>();
                items.setMoreChangesAvailable(true);
                // A continue inside this do-while jumps to the condition, which reads
                // getMoreChangesAvailable of the last good page (or the initial true). Failed
                // requests are therefore retried in place.
                do {
                    getSessionFactory().isAborted();

                    try {

                        EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                        getSessionFactory().info("Load ID only for folder: \"{}\"", folderRow.getDisplayName());
                        long start = DatetimeUtils.nowMillis();
                        // Asks for ids only, at most itemLimit changes, for normal items, with no
                        // ignored ids, starting from syncState.
                        items = exchangeService.syncFolderItems(folderId,
                                PropertySet.IdOnly,
                                Collections.emptyList(),
                                itemLimit,
                                SyncFolderItemsScope.NormalItems,
                                syncState);

                        // A null result ends the page loop, and the state reached so far is stored
                        // below.
                        if (items == null) {
                            break;
                        }

                        getSessionFactory().elapsed(start, "Loaded ID only for \"%s\"", items.getCount());
                    } catch (Exception ex) {
                        // Throttling is checked first, so a back-off hint switches the attachment
                        // batch settings even when the error is then retried.
                        checkThrottling(ex);
                        CommonException.ignore(ex);
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        EwsUtil.throwIfEwsDisabled(ex);

                        // If the sync state is rejected again after it was already cleared, the
                        // folder is skipped, because no further reset is possible.
                        if (EwsUtil.isInvalidSyncStateError(ex)) {
                            if (StringUtils.isEmpty(syncState)) {
                                getSessionFactory().warn("Invalid sync state for folder \"{}\" persists after reset; skipping folder", folderRow.getDisplayName());
                                skipFolder(folderRow, ex.getMessage());
                                break;
                            }
                            // the stored sync state is rejected; force a full re-sync
                            getSessionFactory().warn("Invalid/corrupt sync state for folder \"{}\"; resetting to a full re-sync", folderRow.getDisplayName());
                            syncState = "";
                            // Rows stored under this folder are deleted before the folder is read
                            // from the start again; resetFolderData first waits for the savers.
                            resetFolderData(folderRow);
                            attempts = 0;
                            itemLimit = 50;
                            continue;
                        }

                        // Only errors judged repeatable escalate and are retried through the loop
                        // condition. Every other error goes to the folder-level handler below.
                        EwsUtil.RetryDecision retryDecision = EwsUtil.analyzeError(ex, null);
                        if (retryDecision.isRepeatable()) {
                            if (EwsUtil.needToSkipDiscoveryItem(ex)) {
                                getSessionFactory().warn("Cannot scan folder \"{}\", reason: \"{}\"", folderRow.getDisplayName(), ex.getMessage());
                                skipFolder(folderRow, ex.getMessage());
                                break;
                            }

                            // Post-increment, so the comparison sees the count before it grows.
                            // Escalation starts at the 22nd consecutive failure (21 > 20) and
                            // repeats on every later failure, because attempts is not reset here.
                            if (attempts++ > 20) {
                                // Without a sync state there is nothing to reset. The folder is
                                // reported as skipped once, which also sets listingIncomplete, and
                                // retries continue at page size 50 with a pause after each.
                                if (StringUtils.isEmpty(syncState)) {
                                    if (!scanFailureReported) {
                                        scanFailureReported = true;
                                        getSessionFactory().warn("Cannot scan folder \"{}\", reason: \"{}\"", folderRow.getDisplayName(), ex.getMessage());
                                        skipFolder(folderRow, ex.getMessage());
                                    }
                                    itemLimit = 50;
                                } else {
                                    // With a sync state, connectivity errors only log. Otherwise
                                    // the page size first drops to 1, and if failures continue at
                                    // size 1, the sync state is cleared and the folder data reset.
                                    if (EwsUtil.isConnectivityError(ex)) {
                                        getSessionFactory().info("Connection lost while scanning folder \"{}\", attempt {}: {}", folderRow.getDisplayName(), attempts, ex.getMessage());
                                    } else if (Objects.equals(itemLimit, 1)) {
                                        getSessionFactory().warn("Rescan folder \"{}\"", folderRow.getDisplayName());
                                        syncState = "";
                                        resetFolderData(folderRow);
                                    } else {
                                        itemLimit = 1;
                                    }
                                }

                                // Pauses only when analyzeError has not already slept for a
                                // back-off.
                                if (!retryDecision.isAlreadySleptForBackoff()) {
                                    ThreadUtils.sleep(getScanRetryPause());
                                }
                            }
                        } else {
                            throw ex;
                        }

                        continue;
                    }

                    // A successful page resets both the failure count and the page size.
                    attempts = 0;
                    itemLimit = 50;
                    List<Item> itemList = new ArrayList<>();

                    if (items.getCount() > 0) {
                        getSessionFactory().info("Load all properties for \"{}\" items", items.getCount());
                        long start = DatetimeUtils.nowMillis();
                        for (ItemChange itemChange : items) {
                            // Read-flag changes are ignored. Deletions are kept per folder for
                            // proceedRemovedItems. Every other change contributes its item to the
                            // property load.
                            if (Objects.equals(ChangeType.ReadFlagChange, itemChange.getChangeType())) {
                                continue;
                            }

                            if (Objects.equals(ChangeType.Delete, itemChange.getChangeType())) {
                                deletedItemsByFolder.computeIfAbsent(folderRow.getId(), n -> new ArrayList<>()).add(itemChange.getItemId().getUniqueId());
                                continue;
                            }

                            Item item = itemChange.getItem();
                            itemList.add(item);
                        }

                        if (!itemList.isEmpty()) {
                            for (;;) {
                                try {
                                    getSessionFactory().isAborted();
                                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                                    // Loads first-class properties, attachments and three extended
                                    // MAPI properties for the whole page in one request. It
                                    // retries until the request succeeds or the limit below gives
                                    // up.
                                    exchangeService.loadPropertiesForItems(itemList, new PropertySet(PropertySet.getFirstClassProperties().getBasePropertySet(), new PropertyDefinitionBase[] {
                                            ItemSchema.Attachments,
                                            new ExtendedPropertyDefinition(4344, MapiPropertyType.String),
                                            new ExtendedPropertyDefinition(OutlookUtil.PR_FLAG_STATUS, MapiPropertyType.Integer),
                                            new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_SEARCH_KEY, MapiPropertyType.Binary)
                                    }));
                                    break;
                                } catch (Exception ex) {
                                    checkThrottling(ex);
                                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                                    EwsUtil.throwIfEwsDisabled(ex);

                                    boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                                    // For EWS response and request errors, a non-repeatable error
                                    // gives up at the 22nd failure and the items are queued with
                                    // whatever properties they hold; repeatable ones retry without
                                    // limit. For other errors, repeatable ones retry up to 21
                                    // times (counts 0 to 20), and the rest fail this folder
                                    // attempt.
                                    if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                                        if (attempts++ > 20 && !isRepeatableError) {
                                            getSessionFactory().info("Skip load item properties: {}", ex.getMessage());
                                            break;
                                        }

                                        getSessionFactory().info("Endless repetition to load item properties. Attempt {}. Exception message: {}.", attempts, ex.getMessage());
                                    } else if (attempts++ <= 20 && isRepeatableError) {
                                        getSessionFactory().info("Retry attempt to load item properties. Attempt {}", attempts);
                                    } else {
                                        throw CommonException.build(ex, "Failed to load item properties: %s", ex.getMessage());
                                    }
                                }
                            }
                        }

                        getSessionFactory().elapsed(start, "Loaded all properties for \"%s\"", itemList.size());

                        // Each item becomes a holder carrying user, folder, item and service. It
                        // is added to holders before it is offered, so the wait loops never miss
                        // an item a saver might finish first.
                        for (Item item : itemList) {
                            Holder holder = new Holder(getSessionFactory(), userRow, folderRow, item, exchangeService);
                            ProcessHolder<Holder, Item> processHolder = new ProcessHolder<>(holder);
                            holders.add(processHolder);
                            QueueUtils.offer(processHolder, itemSaverQueue);
                        }
                    }

                    // An empty page that still reports more changes while returning the same sync
                    // state would loop forever. The folder is marked incomplete and left with that
                    // state.
                    String newSyncState = items.getSyncState();
                    if (items.getCount() == 0 && items.getMoreChangesAvailable() && Objects.equals(syncState, newSyncState)) {
                        // more changes are reported but the sync state does not advance; stop this folder to avoid an endless loop
                        getSessionFactory().warn("SyncFolderItems is not advancing for folder \"{}\" (empty page, unchanged sync state); stopping folder sync", folderRow.getDisplayName());
                        listingIncomplete = true;
                        syncState = newSyncState;
                        break;
                    }
                    syncState = newSyncState;
                    // Throttling can end here once its back-off time has passed.
                    resetThrottlingMode();
                    // While throttled, and with more pages left, waits one second per item just
                    // queued. Example: 50 items means a 50 s wait.
                    if (isThrottling && itemList.size() > 0 && items.getMoreChangesAvailable()) {
                        ThreadUtils.sleep(itemList.size() * Constants.MILLIS_IN_SECOND);
                    }
                } while (items.getMoreChangesAvailable());

                // The state is stored as a point attribute through RowSaverProcess, as the folder
                // id and the sync state joined by "|", so the next run resumes from it. Nothing is
                // stored when the state is empty.
                if (!StringUtils.isEmpty(syncState)) {
                    ApplicationContextProvider.getBean(RowSaverProcess.class).handle(
                            Pair.of(getSessionFactory(),
                                    RepositoryUtil.createStringPointAttribute(
                                            getSessionFactory()
                                            , pointRow
                                            , AttributeCode.SYNC_STATE
                                            , String.join("|", folderRow.getId(), syncState)
                                    )
                            )
                    );
                }

                return;
            } catch (Exception ex) {
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                EwsUtil.throwIfEwsDisabled(ex);
                boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                // For EWS response and request errors, ambiguous server failures and
                // ClassCastException causes raise a warning, mark the listing incomplete, and
                // restart the folder attempt from the top.
                if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                    if (EwsUtil.isAmbiguousServerFailure(ex) || EwsUtil.containClassCastExceptionCause(ex)) {
                        getSessionFactory().addWarning(NotificationService.ID.error276,
                                new ExtendedInfo().
                                        setLocation(getFullFolderPath(folderRow)).
                                        setInternalId(folderRow.getId()).
                                        setDateTime(DateTime.now()).
                                        setSourceObject("").
                                        setSystemErrorCode(NotificationService.ID.error276.name())
                                        .setErrorDescription(ex.getMessage()));

                        listingIncomplete = true;
                        getSessionFactory().warn("Skip item in {} \"{}\" folder", folderRow.getType(), folderRow.getDisplayName());

                        continue;
                    }

                    boolean needToSkipDiscoveryFolder = EwsUtil.needToSkipDiscoveryItem(ex);

                    // Retries while the count is within getMaxRetryCountAttempts or the error is
                    // repeatable, but throws once the count passes the limit. Example with 20: the
                    // 21st failure sees 20, passes the check, becomes 21, and throws.
                    if (!needToSkipDiscoveryFolder && (attempts++ <= getMaxRetryCountAttempts() || isRepeatableError)) {
                        if (attempts > getMaxRetryCountAttempts()) {
                            throw CommonException.build(ex, "Failed to backup %s items \"%s\" after %d attempts", folderRow.getType(), folderRow.getDisplayName(), attempts);
                        }

                        ServiceResponseException sre = (ServiceResponseException) ThrowableUtils.getCauseClass(ex, ServiceResponseException.class);
                        // A server-busy cause adds a warning, but the folder is still retried.
                        if (Objects.nonNull(sre) && Objects.equals(ServiceError.ErrorServerBusy, sre.getErrorCode())) {
                            getSessionFactory().addWarning(NotificationService.ID.error276,
                                    new ExtendedInfo().
                                            setLocation(getFullFolderPath(folderRow)).
                                            setInternalId(folderRow.getId()).
                                            setDateTime(DateTime.now()).
                                            setSourceObject("").
                                            setSystemErrorCode(NotificationService.ID.error276.name())
                                            .setErrorDescription(ex.getMessage()));

                            getSessionFactory().warn("Skip item in {} \"{}\" folder", folderRow.getType(), folderRow.getDisplayName());
                        }

                        CommonException.ignore(ex);
                        getSessionFactory().info("Retry attempt to get {} items info {}. {}", folderRow.getType(), attempts, ex.getMessage());
                        continue;
                    }

                    // Reached for a discovery item that must be skipped, or for a non-repeatable
                    // error once the shared count already exceeds the limit.
                    getSessionFactory().addWarning(NotificationService.ID.error276,
                            new ExtendedInfo().
                                    setLocation(getFullFolderPath(folderRow)).
                                    setInternalId(needToSkipDiscoveryFolder ? folderRow.getExternalId() : folderRow.getId()).
                                    setDateTime(DateTime.now()).
                                    setSourceObject("").
                                    setSystemErrorCode(NotificationService.ID.error276.name())
                                    .setErrorDescription(ex.getMessage()));

                    // Ordinary errors restart the folder with a fresh count. A discovery folder
                    // instead falls through to the break and is left.
                    if (!needToSkipDiscoveryFolder) {
                        attempts = 0;
                        listingIncomplete = true;
                        getSessionFactory().warn("Skip item in {} \"{}\" folder", folderRow.getType(), folderRow.getDisplayName());
                        continue;
                    }

                    listingIncomplete = true;
                    getSessionFactory().warn("Skip {} \"{}\" folder", folderRow.getType(), folderRow.getDisplayName());
                } else if (attempts++ <= getMaxRetryCountAttempts() && isRepeatableError) {
                    // Any other exception type retries while within the limit and repeatable;
                    // otherwise the backup fails.
                    getSessionFactory().info("Retry attempt to get {} items info {}", folderRow.getType(), attempts);
                    continue;
                } else {
                    throw CommonException.build(ex, "Failed to backup %s items \"%s\"", folderRow.getType(), folderRow.getDisplayName());
                }
                // Only the skipped discovery folder reaches this break, which ends the folder
                // without storing a sync state.
                break;
            }
        }
    }

    /**
     * Deletes this point's message, calendar and contact rows of this folder, and its child folder
     * rows, in batches of 100 until a delete removes nothing.
     */
    private void resetFolderData(FolderRow folderRow) {
        // Savers are drained first, so no queued save for this folder lands after the deletion.
        awaitItemSavers();

        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder().setLimit(100);

        MessageRow messageFilter = new MessageRow();
        messageFilter.setFolderId(folderRow.getId());
        messageFilter.setPointId(pointRow.getId());
        while (getSessionFactory().<OutlookDaoFactory>getDaoFactory().getMessageDao().delete(messageFilter, daoCriteria) > 0);

        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setFolderId(folderRow.getId());
        calendarFilter.setPointId(pointRow.getId());
        while (getSessionFactory().<OutlookDaoFactory>getDaoFactory().getCalendarDao().delete(calendarFilter, daoCriteria) > 0);

        ContactRow contactFilter = new ContactRow();
        contactFilter.setFolderId(folderRow.getId());
        contactFilter.setPointId(pointRow.getId());
        while (getSessionFactory().<OutlookDaoFactory>getDaoFactory().getContactDao().delete(contactFilter, daoCriteria) > 0);

        FolderRow folderFilter = new FolderRow();
        folderFilter.setParentId(folderRow.getId());
        folderFilter.setPointId(pointRow.getId());
        while (getSessionFactory().<OutlookDaoFactory>getDaoFactory().getFolderDao().delete(folderFilter, daoCriteria) > 0);
    }

    /**
     * Waits until every queued holder is finished, then waits for RowSaverProcess to write its
     * queued rows. It runs on the scanner thread, the only thread that edits holders.
     */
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
     * Turns throttling on when the root cause is a ServiceResponseException whose details carry a
     * positive BackOffMilliseconds. Example: 30000 gives batch size 1, a 10 s delay, and a window
     * ending 30 s from now. It does nothing while throttling is already on, so a later hint does
     * not extend the window.
     */
    private synchronized void checkThrottling(Exception ex) {
        if (isThrottling) {
            return;
        }

        Throwable reason = ThrowableUtils.getReason(ex);
        if (reason instanceof ServiceResponseException) {
            Map<String, String> errorDetails = ((ServiceResponseException) reason).getResponse().getErrorDetails();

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
     * Turns throttling off once the back-off time has passed, restoring batch size 5 and a 1000 ms
     * delay. It is called after each sync page and at the start of each saver batch.
     */
    private synchronized void resetThrottlingMode() {
        if (isThrottling && System.currentTimeMillis() >= lastThrottlingTime) {
            lastThrottlingTime = 0;
            attachmentBatchSize = 5;
            batchDelay = Constants.MILLIS_IN_SECOND;
            isThrottling = false;
            getSessionFactory().info("Throttling mode disabled...");
        }
    }

    /**
     * Starts four saver threads, each with its own ExchangeService. If any start fails, the failed
     * saver's service is closed, the savers already started are stopped and waited for, and the
     * failure is rethrown with their failures suppressed.
     */
    List<Future<?>> createItemSaver(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (int i = 0; i < 4; i++) {
                // The saver owns this service and closes it when its run ends.
                ExchangeService localExchangeService = EwsUtil.getEwsService(getSessionFactory(), null);
                try {
                    futures.add(SessionUtil.async(newItemSaver(finished, localExchangeService), "ItemSaver_" + i));
                } catch (RuntimeException | Error ex) {
                    closeUnstartedSaverService(localExchangeService, ex);
                    throw ex;
                }
            }
        } catch (RuntimeException | Error ex) {
            stopStartedSavers(finished, futures, ex);
            throw ex;
        }
        return futures;
    }

    /**
     * A failure while closing is attached to the start failure instead of replacing it.
     */
    static void closeUnstartedSaverService(ExchangeService service, Throwable failure) {
        try {
            service.close();
        } catch (RuntimeException ex) {
            failure.addSuppressed(ex);
        }
    }

    /**
     * Stops the savers started so far and adds their failures as suppressed to the given failure.
     */
    static void stopStartedSavers(AtomicBoolean finished, List<Future<?>> futures, Throwable failure) {
        // The flag tells started savers to stop. get() is called again after each interrupt so
        // every saver is waited for, and the interrupt status is restored at the end.
        finished.set(true);
        boolean interrupted = false;
        for (Future<?> future : futures) {
            for (;;) {
                try {
                    future.get();
                    break;
                } catch (InterruptedException ex) {
                    interrupted = true;
                } catch (ExecutionException | CancellationException ex) {
                    failure.addSuppressed(ex);
                    break;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for the item savers and throws the first failure, adding the others as suppressed.
     *
     * @param futures the saver futures
     */
    static void joinSavers(List<Future<?>> futures) {
        // Null when the savers were never created.
        if (Objects.isNull(futures)) {
            return;
        }
        List<Throwable> failures = new ArrayList<>();
        boolean interrupted = false;
        for (Future<?> future : futures) {
            // An interrupt does not abandon the wait: get() is repeated until the saver finishes.
            for (;;) {
                try {
                    future.get();
                    break;
                } catch (InterruptedException ex) {
                    interrupted = true;
                } catch (ExecutionException | CancellationException ex) {
                    // An ExecutionException is unwrapped to the saver's own failure when it has a
                    // cause.
                    failures.add(ex instanceof ExecutionException && Objects.nonNull(ex.getCause())
                            ? ex.getCause() : ex);
                    break;
                }
            }
        }
        // also take into account an interrupt that arrived outside future.get()
        interrupted |= Thread.interrupted();
        // An interrupt is reported as a failure too, after the flag is restored.
        if (interrupted) {
            Thread.currentThread().interrupt();
            failures.add(new InterruptedException("Interrupted while joining the item savers"));
        }
        if (failures.isEmpty()) {
            return;
        }
        Throwable first = failures.get(0);
        // rethrow a CommonException from a saver as is, so its details are kept
        Throwable common = ThrowableUtils.getCauseClass(first, CommonException.class);
        // Any other first failure is wrapped by CommonException.build. The rest are suppressed
        // onto the thrown one, except the thrown instance itself.
        CommonException thrown = Objects.nonNull(common) ? (CommonException) common : CommonException.build(first);
        for (Throwable later : failures.subList(1, failures.size())) {
            if (later != thrown) {
                thrown.addSuppressed(later);
            }
        }
        throw thrown;
    }

    /**
     * Builds one saver: a BulkProcess over the shared queue and finish flag whose process step
     * saves a batch of items and then their attachments. Every EWS call of this saver goes through
     * localExchangeService.
     */
    private BulkProcess<ProcessHolder<Holder, Item>> newItemSaver(AtomicBoolean finished, ExchangeService localExchangeService) {
        return new BulkProcess<>(getSessionFactory(), itemSaverQueue, finished, 10) {
            @Override
            public void run() {
                try {
                    // The saver's own service is closed however the run ends.
                    super.run();
                } finally {
                    localExchangeService.close();
                }
            }

            // Saves every item in the batch first and defers only items that produced a row and
            // have attachments. A deferred holder is finished only after its attachments are done,
            // so the scanner's waits also cover attachment writes.
            @Override
            protected void process(List<ProcessHolder<Holder, Item>> processHolders) {
                getSessionFactory().isAborted();

                // A throttling window that has expired is closed before the batch sizes and delays
                // are read.
                resetThrottlingMode();

                long start = DatetimeUtils.nowMillis();
                getSessionFactory().info("Start process backup items and attachments for \"{}\" items", processHolders.size());
                List<Pair<Holder, Row>> itemsWithAttachments = new ArrayList<>();

                for (ProcessHolder<Holder, Item> processHolder : processHolders) {
                    FolderRow folderRow = processHolder.getHolder().getFolderRow();
                    UserRow userRow = processHolder.getHolder().getMemberRow();
                    Item item = processHolder.getHolder().getItem();

                    try {
                        Row row = saveItem(folderRow, userRow, item);
                        // Contacts, groups and skipped items return null and are finished at once,
                        // even if they carry attachments. The null check comes first, so their
                        // attachment list is never read.
                        if (Objects.nonNull(row) && !item.getAttachments().getItems().isEmpty())
                        {
                            itemsWithAttachments.add(Pair.of(processHolder.getHolder(), row));
                        } else {
                            processHolder.successful(null);
                        }
                    } catch (ServiceLocalException ex) {
                        // Reading the attachment list may throw ServiceLocalException; the item is
                        // then finished without attachment processing.
                        getSessionFactory().info("Failed to process item: {}", ex.getMessage());
                        processHolder.successful(null);
                    }
                }

                if (!itemsWithAttachments.isEmpty()) {
                    // Reuse runs before the download, so reused attachments are left out of the
                    // batches.
                    Map<String, Set<String>> reusedAttachmentIds = reuseUnchangedAttachments(itemsWithAttachments);
                    batchLoadAttachmentContents(itemsWithAttachments, reusedAttachmentIds);

                    for (Pair<Holder, Row> itemRowPair : itemsWithAttachments) {
                        FolderRow folderRow = itemRowPair.getLeft().getFolderRow();
                        Item item = itemRowPair.getLeft().getItem();
                        Row row = itemRowPair.getRight();
                        try {
                            // An attachment failure is logged for that item and does not stop the
                            // rest of the batch.
                            saveItemAttachments(folderRow
                                    , item
                                    , row
                                    , reusedAttachmentIdsOf(reusedAttachmentIds, row));
                        } catch (Exception ex) {
                            getSessionFactory().info("Failed to save attachments for item: {}", ex.getMessage());
                        } finally {
                            try {
                                // Clearing the attachment list drops the downloaded contents once
                                // the item's attachments are saved.
                                if (!item.getAttachments().getItems().isEmpty()) {
                                    item.getAttachments().getItems().clear();
                                }
                            } catch (Exception ex) {
                                CommonException.ignore(ex);
                            }
                        }
                    }

                    // Finishes every holder of the batch that is not finished yet. This is reached
                    // only when some item had attachments; the others were finished above.
                    for (ProcessHolder processHolder : processHolders) {
                        if (!processHolder.isFinished()) {
                            processHolder.successful(null);
                        }
                    }
                }

                getSessionFactory().elapsed(start, "Completed process backup items and attachments for \"%s\" items", processHolders.size());
            }

            // Downloads the contents of every attachment that was not reused, in batches. The
            // batch size is read once, so a throttling change during the loop does not change the
            // stride. Example: 12 attachments at size 5 give batches [0,5), [5,10) and [10,12).
            // While throttled, it waits batchDelay between batches but not after the last one.
            private void batchLoadAttachmentContents(List<Pair<Holder, Row>> itemsWithAttachments
                    , Map<String, Set<String>> reusedAttachmentIds) {
                List<Attachment> allAttachments = attachmentsToLoad(itemsWithAttachments, reusedAttachmentIds);

                if (allAttachments.isEmpty()) {
                    return;
                }

                int currentAttachmentBatchSize = attachmentBatchSize;
                getSessionFactory().info("Loading {} attachments from {} items in batches of {}"
                        , allAttachments.size(), itemsWithAttachments.size(), currentAttachmentBatchSize);

                int totalLoaded = 0;
                for (int i = 0; i < allAttachments.size(); i += currentAttachmentBatchSize) {
                    getSessionFactory().isAborted();
                    int endIndex = Math.min(i + currentAttachmentBatchSize, allAttachments.size());
                    List<Attachment> batch = allAttachments.subList(i, endIndex);

                    // A failed batch is only left out of the count; saveItemAttachments still runs
                    // for its items.
                    if (loadAttachmentBatch(batch)) {
                        totalLoaded += batch.size();
                    }

                    if (isThrottling && endIndex < allAttachments.size()) {
                        ThreadUtils.sleep(batchDelay);
                    }
                }

                getSessionFactory().info("Successfully loaded {} of {} attachments", totalLoaded, allAttachments.size());
            }

            // Loads MimeContent for one batch in a single getAttachments call through EwsService,
            // returning false to give up. For EWS response and request errors, a non-repeatable
            // one gives up at the 22nd failure and a repeatable one retries without limit. Other
            // repeatable errors retry up to 21 times. Each retry waits batchDelay: 1 s, or 10 s
            // while throttled.
            private boolean loadAttachmentBatch(List<Attachment> batch) {
                int attempts = 0;
                for (;;) {
                    try {
                        getSessionFactory().isAborted();
                        EwsUtil.addHeaderToken(getSessionFactory(), localExchangeService);
                        long start = DatetimeUtils.nowMillis();

                        ((EwsService) localExchangeService).getAttachments(batch.toArray(new Attachment[0])
                                , null
                                , new PropertySet(new PropertyDefinitionBase[]{ItemSchema.MimeContent}));

                        getSessionFactory().elapsed(start, "Loaded batch of %s attachments", batch.size());

                        return true;
                    } catch (Exception ex) {
                        checkThrottling(ex);
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        EwsUtil.throwIfEwsDisabled(ex);

                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            if (attempts++ > 20 && !isRepeatableError) {
                                getSessionFactory().info("Skip loading attachment batch after {} attempts: {}", attempts, ex.getMessage());
                                return false;
                            }
                            getSessionFactory().info("Retry attachment batch load. Attempt {}. Error: {}", attempts, ex.getMessage());
                        } else if (attempts++ <= 20 && isRepeatableError) {
                            getSessionFactory().info("Retry attachment batch load. Attempt {}", attempts);
                        } else {
                            getSessionFactory().info("Failed to load attachment batch: {}", ex.getMessage());
                            return false;
                        }

                        ThreadUtils.sleep(batchDelay);
                    }
                }
            }

            // Converts the item according to its EWS class, saves its blob, row and child rows,
            // and returns the row whose attachments are processed next. It returns null when the
            // item is refused, is a contact or group, or is skipped. Any exception is registered
            // with the session factory and also yields null.
            private Row saveItem(FolderRow folderRow, UserRow userRow, Item item) {
                Row row = null;
                try {
                    // Items refused by allowBackupItem are not saved at all.
                    if (!EwsUtil.allowBackupItem(item)) {
                        return null;
                    }

                    // Stored ids use idType for every item except contact groups. Their folder row
                    // keeps the raw EWS id, and proceedRemovedItems relies on that for its group
                    // lookup.
                    if (!(item instanceof ContactGroup)) {
                        item.getId().setUniqueId(EwsUtil.getTypedItemId(item.getId().getUniqueId(), idType));
                    }

                    if (item instanceof PostItem) {
                        PostItem postItem = (PostItem) item;
                        Message message = ApplicationContextProvider.getConversionService().convert(postItem, Message.class);

                        if (!OutlookUtil.allowBackupMessage(message)) {
                            return null;
                        }

                        MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory()
                                , pointRow
                                , folderRow.getId()
                                , false
                                , message
                                , false);
                        messageWrapper.setPostItem(postItem);

                        // The blob is saved first and then released from the wrapper. Only then is
                        // the row saved. Body and recipient rows go through RowSaverProcess as
                        // queued rows.
                        getSessionFactory().<OutlookDaoFactory>getDaoFactory()
                                .getFileDao()
                                .save(messageWrapper.getBlob(), pointRow, messageWrapper.getItem(), BlobPrefix.OFFICE365_MAIL);

                        messageWrapper.setBlob(null);

                        getSessionFactory().log("store blob", messageWrapper.getItem());
                        getSessionFactory().<OutlookDaoFactory>getDaoFactory()
                                .getMessageDao().save(messageWrapper.getItem());
                        getDetailedInfoItems().getProcessedCount().incrementAndGet();
                        getDetailedInfoItems().getSavedCount().incrementAndGet();

                        // Body and recipient rows are queued only after the message row itself has
                        // been saved.
                        messageWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                        messageWrapper.getRecipientRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                        row = messageWrapper.getItem();

                    } else if (item instanceof EmailMessage) {
                        EmailMessage emailMessage = (EmailMessage) item;
                        Message message = ApplicationContextProvider.getConversionService().convert(emailMessage, Message.class);

                        if (!OutlookUtil.allowBackupMessage(message)) {
                            return null;
                        }

                        MessageWrapper messageWrapper = MessageWrapper.wrap(getSessionFactory()
                                , pointRow
                                , folderRow.getId()
                                , false
                                , message
                                , false);

                        messageWrapper.setEmailMessage(emailMessage);

                        getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                getFileDao().
                                save(messageWrapper.getBlob(), pointRow, messageWrapper.getItem(), BlobPrefix.OFFICE365_MAIL);
                        messageWrapper.setBlob(null);

                        getSessionFactory().log("store blob", messageWrapper.getItem());
                        getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                getMessageDao().
                                save(messageWrapper.getItem());
                        getDetailedInfoItems().getProcessedCount().incrementAndGet();
                        getDetailedInfoItems().getSavedCount().incrementAndGet();

                        messageWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                        messageWrapper.getRecipientRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                        row = messageWrapper.getItem();
                    } else if (item instanceof Appointment) {
                        Appointment appointment = (Appointment) item;
                        Calendar calendar = ApplicationContextProvider.getConversionService().convert(appointment, Calendar.class);
                        if (!OutlookUtil.allowBackupCalendar(calendar)) {
                            return null;
                        }

                        CalendarWrapper calendarWrapper = CalendarWrapper.wrap(getSessionFactory()
                                , pointRow
                                , userRow
                                , folderRow
                                , calendar);
                        // The appointment is attached to the wrapper so the stored event keeps its
                        // EWS source; its attendees are queued below along with its body rows.
                        calendarWrapper.setAppointment(appointment);

                        getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                getFileDao().
                                save(calendarWrapper.getBlob(), pointRow, calendarWrapper.getItem(), BlobPrefix.OFFICE365_EVENT);
                        calendarWrapper.setBlob(null);

                        getSessionFactory().log("store blob", calendarWrapper.getItem());
                        getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                getCalendarDao().
                                save(calendarWrapper.getItem());
                        getDetailedInfoItems().getProcessedCount().incrementAndGet();
                        getDetailedInfoItems().getSavedCount().incrementAndGet();

                        calendarWrapper.getBodyRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));
                        calendarWrapper.getAttendeeRows().forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), n)));

                        row = calendarWrapper.getItem();
                    } else if (item instanceof Contact) {
                        Contact msContact = (Contact) item;
                        com.company.office365.outlook.gate.model.item.Contact contact = ApplicationContextProvider.getConversionService().convert(msContact,
                                com.company.office365.outlook.gate.model.item.Contact.class);

                        if (!OutlookUtil.allowBackupContact(contact)) {
                            return null;
                        }

                        ContactWrapper contactWrapper = ContactWrapper.wrap(getSessionFactory()
                                , pointRow
                                , folderRow.getId()
                                , contact);

                        contactWrapper.setContact(msContact);

                        getSessionFactory().<OutlookDaoFactory>getDaoFactory()
                                .getFileDao()
                                .save(contactWrapper.getBlob(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT);

                        contactWrapper.setBlob(null);

                        // The photo is saved before the contact row; saveContactPhoto always
                        // leaves a photo blob behind.
                        saveContactPhoto(contactWrapper, userRow);
                        getSessionFactory().log("store blob", contactWrapper.getItem());
                        getDetailedInfoItems().getProcessedCount().incrementAndGet();
                        getDetailedInfoItems().getSavedCount().incrementAndGet();

                        getSessionFactory().<OutlookDaoFactory>getDaoFactory()
                                .getContactDao().save(contactWrapper.getItem());

                        long processedSize = contactWrapper.getItem().getSize();
                        // The contact's size is added to the processed size here. Contacts return
                        // no row, so they never reach the attachment phase.
                        getSessionFactory().getProcessedSize().addAndGet(processedSize);
                    } else if (item instanceof ContactGroup) {
                        // A contact group is stored as a CONTACT_GROUP folder under the contact
                        // folder, and its members are stored as contacts inside it.
                        ContactGroup msContactGroup = (ContactGroup) item;
                        FolderRow folderContactGroup = new FolderRow();
                        folderContactGroup.generateId(getSessionFactory());
                        folderContactGroup.setDescription(msContactGroup.getBody().toString());
                        folderContactGroup.setDisplayName(StringUtils.correctValue(msContactGroup.getDisplayName(), "", OutlookUtil.MAX_FOLDER_NAME_LENGTH));
                        folderContactGroup.setExternalId(item.getId().getUniqueId());
                        folderContactGroup.setType(FolderType.CONTACT_GROUP);
                        folderContactGroup.setParentId(folderRow.getId());
                        folderContactGroup.setPointId(pointRow.getId());
                        folderContactGroup.setUserId(userRow.getId());
                        folderContactGroup.setStatus(Status.ACTIVE);
                        folderContactGroup.setReadOnly(false);
                        folderContactGroup.setChecksum(RowUtils.checksum(folderContactGroup, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));

                        // Looks for stored versions of this group across the parent points, to
                        // keep the group's folder id stable between points.
                        FolderRow folderFilter = new FolderRow();
                        folderFilter.setExternalId(folderContactGroup.getExternalId());
                        folderFilter.setType(FolderType.CONTACT_GROUP);
                        folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, parentPointIds);

                        List<FolderRow> folderRows = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                getFolderDao().
                                getRows(folderFilter);

                        // Examines stored versions from the greatest id downward. A DELETE version
                        // written by this point under the same parent is deleted from the store,
                        // and the next version is examined. A version under the same parent lends
                        // its id and nothing new is saved. A version under another parent empties
                        // the list, so a new folder row is saved.
                        while (!folderRows.isEmpty()) {
                            FolderRow savedFolderRow = folderRows.
                                    stream().
                                    max(Comparator.comparing(FolderRow::getId)).
                                    get();

                            if (Objects.equals(savedFolderRow.getStatus(), Status.DELETE)
                                    && Objects.equals(savedFolderRow.getPointId(), pointRow.getId())
                                    && Objects.equals(savedFolderRow.getParentId(), folderRow.getId())) {
                                folderRows.remove(savedFolderRow);
                                getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                        getFolderDao().
                                        delete(savedFolderRow);

                                continue;
                            }

                            if (Objects.equals(savedFolderRow.getParentId(), folderRow.getId())) {
                                folderContactGroup.setId(savedFolderRow.getId());
                            } else {
                                folderRows.clear();
                            }

                            break;
                        }

                        // Saved only when no reusable version was found.
                        if (folderRows.isEmpty()) {
                            getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                    getFolderDao().
                                    save(folderContactGroup);
                        }

                        // The description is refreshed in either case, and the members are saved
                        // under the group's folder id.
                        processContactGroupBody(folderContactGroup);
                        processContactList(msContactGroup, folderContactGroup, userRow);
                    } else if (Objects.equals("IPM.AbchPerson", item.getItemClass())
                            || Objects.equals(EwsUtil.STICKY_NOTE_CLASS_TYPE, item.getItemClass())) {
                        // Items of these classes (EWS gives sticky notes as plain items) have no
                        // EWS structure for conversion, so they are reported with a warning and
                        // skipped.
                        String skipReason = String.format("Skip item because EWS has no structure to handle this type: %s.", item.getItemClass());
                        getSessionFactory().addWarning(NotificationService.ID.error390,
                                new ExtendedInfo().
                                        setLocation(getFullFolderPath(folderRow)).
                                        setInternalId(item.getId().getUniqueId()).
                                        setDateTime(DateTime.now()).
                                        setSourceObject(CommonUtils.valueOrDefault(item.getSubject(), item.getId().getUniqueId())).
                                        setSystemErrorCode(NotificationService.ID.error390.name()).
                                        setErrorDescription(skipReason));

                        getSessionFactory().info(skipReason);
                    } else if (item instanceof Task) {
                        // Tasks are reported and skipped the same way.
                        String skipReason = String.format("No handle for type \"%s\" => \"%s\". Skip item.", item.getClass(), item.getItemClass());
                        getSessionFactory().addWarning(NotificationService.ID.error390,
                                new ExtendedInfo().
                                        setLocation(getFullFolderPath(folderRow)).
                                        setInternalId(item.getId().getUniqueId()).
                                        setDateTime(DateTime.now()).
                                        setSourceObject(CommonUtils.valueOrDefault(item.getSubject(), item.getId().getUniqueId())).
                                        setSystemErrorCode(NotificationService.ID.error390.name()).
                                        setErrorDescription(skipReason));

                        getSessionFactory().info(skipReason);
                    } else {
                        // An unknown class throws unsupported, which the catch below registers and
                        // turns into a null result.
                        getSessionFactory().info("Unknown type \"{}\" => \"{}\"", item.getClass(), item.getItemClass());
                        throw CommonException.unsupported(item.getClass());
                    }
                    // Each item that reaches this line gets an empty body, so it no longer holds
                    // the loaded body while it waits for attachment processing.
                    item.setBody(new MessageBody());
                    return row;
                } catch (Exception ex) {
                    getSessionFactory().registerError(ex);
                    return null;
                }
            }

            // Copies the description onto the stored folder row with the same id, updating through
            // the filter columns built from the FolderRow id column. Nothing happens if no row has that
            // id.
            private void processContactGroupBody(FolderRow folderContactGroup) {
                FolderRow dbFolder = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                        getFolderDao().
                        get(folderContactGroup.getId());

                if (dbFolder != null) {
                    dbFolder.setDescription(folderContactGroup.getDescription());

                    getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                            getFolderDao().
                            update(dbFolder, DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(FolderRow.class
                                    , new int[]{FolderRow.ID_INDEX})).build());
                }
            }

            // Turns each group member into a contact that uses the member key as its id and
            // carries one email address, then saves each contact under the group folder. On
            // incremental points it then marks stored members that are no longer present as
            // deleted. Exceptions reach saveItem's catch.
            private void processContactList(ContactGroup contactGroup, FolderRow folderRow, UserRow userRow) throws Exception {
                GroupMemberCollection members = contactGroup.getMembers();
                List<com.company.office365.outlook.gate.model.item.Contact> contacts = members.
                        getItems().
                        stream().
                        map(n -> {
                            EmailAddress emailAddress = new EmailAddress();
                            emailAddress.setName(n.getAddressInformation().getName());
                            emailAddress.setAddress(n.getAddressInformation().getAddress());

                            List<EmailAddress> emailAddresses = new ArrayList<>();
                            emailAddresses.add(emailAddress);

                            com.company.office365.outlook.gate.model.item.Contact memberContact = new com.company.office365.outlook.gate.model.item.Contact();
                            memberContact.setId(n.getKey());
                            memberContact.setDisplayName(n.getAddressInformation().getName());
                            memberContact.setEmailAddresses(emailAddresses);

                            return memberContact;
                        }).
                        collect(Collectors.toList());
                Set<String> currentExternalIds = new HashSet<>();
                for (com.company.office365.outlook.gate.model.item.Contact contact : contacts) {
                    ContactWrapper contactWrapper = ContactWrapper.wrap(getSessionFactory(),
                            pointRow,
                            folderRow.getId(),
                            contact);
                    // The external ids of the current members decide which stored members count as
                    // removed.
                    currentExternalIds.add(contactWrapper.getItem().getExternalId());
                    getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                            getFileDao().
                            save(contactWrapper.getBlob(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT);

                    contactWrapper.setBlob(null);

                    saveContactPhoto(contactWrapper, userRow);
                    getSessionFactory().log("store blob", contactWrapper.getItem());
                    getDetailedInfoItems().getProcessedCount().incrementAndGet();
                    getDetailedInfoItems().getSavedCount().incrementAndGet();

                    getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                            getContactDao().
                            save(contactWrapper.getItem());

                    long processedSize = contactWrapper.getItem().getSize();
                    getSessionFactory().getProcessedSize().addAndGet(processedSize);
                }
                // Removed members are looked for only on incremental points; full points store
                // only current members.
                if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
                    removeGroupMembersNoLongerPresent(folderRow, currentExternalIds);
                }
            }

            // Saves the contact's photo blob. It binds the item again with its attachments, loads
            // the first FileAttachment flagged as a contact photo that has content, saves it, and
            // returns. Without a contact, without a photo, or after an error, an empty photo blob
            // is saved instead, so every contact has one. Errors also raise a warning located at
            // folder/contact/photo.
            private void saveContactPhoto(ContactWrapper contactWrapper, UserRow userRow) {
                try {
                    try (ExchangeService exchangeService = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
                        if (Objects.nonNull(contactWrapper.getContact())) {
                            Item item = contactWrapper.getContact();
                            // Uses RestUtil's timeout for attempt 5 on this per-photo service.
                            exchangeService.setTimeout(RestUtil.getTimeoutByAttempt(5));
                            EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                            Item tempItem = exchangeService.
                                    bindToItem(EwsUtil.convertToEwsId(EwsUtil.getTypedItemId(item.getId().getUniqueId(), idType)),
                                            new PropertySet(new PropertyDefinitionBase[]{ItemSchema.Attachments}));

                            for (Attachment msAttachment : tempItem.getAttachments().getItems()) {
                                if (msAttachment instanceof FileAttachment) {
                                    FileAttachment fileAttachmentForPhoto = (FileAttachment) msAttachment;
                                    if (fileAttachmentForPhoto.isContactPhoto()) {
                                        msAttachment.load();
                                        byte[] bytes = fileAttachmentForPhoto.getContent();
                                        if (Objects.nonNull(bytes)) {
                                            try (ByteArrayInputStream is = new ByteArrayInputStream(bytes)) {
                                                getSessionFactory().<OutlookDaoFactory>getDaoFactory()
                                                        .getFileDao()
                                                        .save(is, pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT_PHOTO);
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    CommonException.ignore(ex);

                    String sourceObject = CommonUtils.valueOrDefault(contactWrapper.getItem().getDisplayName(), contactWrapper.getItem().getExternalId());
                    FolderRow folderRow = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                            getFolderDao().
                            get(contactWrapper.getItem().getFolderId());

                    getSessionFactory().addWarning(NotificationService.ID.error276,
                            new ExtendedInfo().
                                    setLocation(String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow), sourceObject, "photo")).
                                    setInternalId(contactWrapper.getItem().getExternalId()).
                                    setDateTime(DateTime.now()).
                                    setSourceObject(sourceObject).
                                    setSystemErrorCode(NotificationService.ID.error276.name()).
                                    setErrorDescription(ex.getMessage()));
                }

                getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                        getFileDao().
                        save("".getBytes(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT_PHOTO);
            }

            // Routes attachment saving by item class. Only posts and email messages use the reused
            // ids; calendar attachments are always downloaded. Failures are registered instead of
            // thrown.
            private void saveItemAttachments(FolderRow folderRow
                    , Item item
                    , Row row
                    , Set<String> reusedAttachmentIds) {
                try {
                    if (item instanceof PostItem) {
                        backupMessageAttachments(item, (MessageRow) row, reusedAttachmentIds);
                    } else if (item instanceof EmailMessage) {
                        backupMessageAttachments(item, (MessageRow) row, reusedAttachmentIds);
                    } else if (item instanceof Appointment) {
                        backupCalendarAttachments(item, (CalendarRow) row);
                    } else {
                        String skipReason = String.format("No handle for type \"%s\" => \"%s\". Skip item.", item.getClass(), item.getItemClass());
                        getSessionFactory()
                                .addWarning(NotificationService.ID.error390,
                                        new ExtendedInfo().
                                                setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow)).
                                                setSourceObject(CommonUtils.valueOrDefault(item.getSubject(), item.getId().getUniqueId())).
                                                setSystemErrorCode(NotificationService.ID.error390.name()).
                                                setErrorDescription(skipReason).
                                                setInternalId(item.getId().getUniqueId()).
                                                setDateTime(DateTime.now()));

                        getSessionFactory().info(skipReason);
                    }
                } catch (Exception ex) {
                    getSessionFactory().registerError(ex);
                }
            }

            private void backupMessageAttachments(Item item, MessageRow row, Set<String> reusedAttachmentIds) {
                // Starts from the reused ids and grows as attachments are saved or skipped. A
                // retry of the whole loop therefore resumes after the last attachment handled.
                Set<String> processedAttachmentIds = new HashSet<>(reusedAttachmentIds);
                int attempts = 0;
                while (true) {
                    getSessionFactory().isAborted();
                    MailAttachmentRow attachmentRow = null;
                    String itemClass = "";
                    String itemAttachmentDetails = "";
                    String attachmentIdInProcess = null;
                    try {
                        itemClass = item.getItemClass();
                        AttachmentCollection attachments = item.getAttachments();
                        getSessionFactory().info("Message \"{}\" has {} attachments", item.getSubject(), attachments.getCount());

                        // A message without attachments adds its own size to the processed size.
                        if (attachments.getCount() <= 0) {
                            getSessionFactory().getProcessedSize().addAndGet(item.getSize());
                        } else {
                            for (Attachment msAttachment : attachments.getItems()) {
                                attachmentRow = null;
                                itemAttachmentDetails = String.format("Attachment: class=\"%s\", content=\"%s\", name=\"%s\". ",
                                        msAttachment.getClass(),
                                        msAttachment.getContentType(),
                                        msAttachment.getName());
                                attachmentIdInProcess = msAttachment.getId();
                                if (processedAttachmentIds.contains(attachmentIdInProcess)) {
                                    continue;
                                }

                                // A null result from loadFullAttInfo marks the attachment as
                                // processed and skips it.
                                com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(getSessionFactory(),
                                        localExchangeService,
                                        row.getFolderId(),
                                        row.getSubject(),
                                        msAttachment,
                                        true);
                                if (Objects.isNull(attachment)) {
                                    processedAttachmentIds.add(attachmentIdInProcess);
                                    getSessionFactory().info("Skip null attachment, details: {}, for message \"{}\"", itemAttachmentDetails, row.getSubject());
                                    continue;
                                }

                                attachmentRow = ApplicationContextProvider.getConversionService().convert(attachment, MailAttachmentRow.class);
                                attachmentRow.generateId(getSessionFactory());
                                attachmentRow.setMessageId(row.getId());
                                // The file id is the row's own new id. A reused row instead points
                                // at the earlier file id.
                                attachmentRow.setFileId(attachmentRow.getId());
                                byte[] bytes;

                                // Item attachments store their MIME content. File attachments
                                // whose row size is under MAX_SIZE_SMALL_ATTACHMENT bytes are stored as the
                                // serialized gate attachment carrying Base64 content, with name,
                                // size, id, item and modification time cleared. Larger ones store
                                // the raw bytes.
                                if (msAttachment instanceof ItemAttachment) {
                                    bytes = ((ItemAttachment) msAttachment).getItem().getMimeContent().getContent();
                                } else {
                                    byte[] buff = ((FileAttachment) msAttachment).getContent();
                                    if (attachmentRow.getSize() < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
                                        String content = Base64.getEncoder().encodeToString(buff);
                                        attachment.setContentBytes(content);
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
                                    getSessionFactory().<OutlookDaoFactory>getDaoFactory()
                                            .getFileDao()
                                            .save(is, pointRow, attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                                } catch (IOException ex) {
                                    throw CommonException.build(ex);
                                }

                                // The attachment row is queued only after its blob has been saved.
                                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), attachmentRow));
                                getDetailedInfoAttachments().getDiscoveredCount().incrementAndGet();
                                getDetailedInfoAttachments().getProcessedCount().incrementAndGet();
                                getDetailedInfoAttachments().getSavedCount().incrementAndGet();

                                processedAttachmentIds.add(msAttachment.getId());

                                getSessionFactory().info("Processed messages size: \"{}\", total: \"{}\"",
                                        ConverterUtils.formatSize(msAttachment.getSize()),
                                        getDetailedInfoItems().getSavedCount().get());
                                getSessionFactory().getProcessedSize().addAndGet(msAttachment.getSize());
                            }

                            if (Objects.equals(attachments.getCount(), 0)) {
                                getSessionFactory().getProcessedSize().addAndGet(item.getSize());
                            }
                        }

                        break;
                    } catch (Exception ex) {
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        EwsUtil.throwIfEwsDisabled(ex);

                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            boolean needToSkipDiscoveryItem = EwsUtil.needToSkipDiscoveryItem(ex);
                            // A discovery item to skip, or a non-repeatable error past
                            // getMaxRetryCountAttempts, raises a skip warning. For a discovery
                            // item with a known attachment, only that attachment is skipped and
                            // the loop retries; otherwise every remaining attachment is skipped.
                            // Other EWS errors retry without limit.
                            if (needToSkipDiscoveryItem || (attempts++ > getMaxRetryCountAttempts() && !isRepeatableError)) {
                                FolderRow folderRow = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                        getFolderDao().
                                        get(row.getFolderId());
                                String path = String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow), row.getSubject());

                                addSkipWarning(folderRow
                                        , path
                                        , row.getExternalId()
                                        , row.getSubject()
                                        , attachmentRow
                                        , ex.getMessage());

                                if (needToSkipDiscoveryItem && Objects.nonNull(attachmentRow)) {
                                    // skip only the failed attachment
                                    processedAttachmentIds.add(attachmentIdInProcess);
                                    getSessionFactory().info("Skip to backup message attachment: Email subject: \"{}\", email item class: \"{}\", attachment info: {}. Exception message: {}",
                                            row.getSubject(),
                                            itemClass,
                                            itemAttachmentDetails,
                                            ex.getMessage());
                                } else {
                                    getSessionFactory().warn("Skip all message attachments for \"{}\". Exception message: {}", path, ex.getMessage());
                                    break;
                                }
                            } else {
                                CommonException.ignore(ex);
                                getSessionFactory().info("Endless repetition to backup message attachments. Email subject: \"{}\", email item class: \"{}\", attachment: {}. Exception message: {}",
                                        row.getSubject(),
                                        itemClass,
                                        itemAttachmentDetails,
                                        ex.getMessage());
                            }
                        } else if (attempts++ <= getMaxRetryCountAttempts() && isRepeatableError) {
                            // Non-EWS errors retry while within the limit and repeatable; anything
                            // else fails the message's attachments.
                            getSessionFactory().info("Retry attempt to get message attachments.Email subject: \"{}\", email item class: \"{}\", attachment: {}, attempt: {}. Exception message: {}",
                                    row.getSubject(),
                                    itemClass,
                                    itemAttachmentDetails,
                                    attempts,
                                    ex.getMessage());
                        } else {
                            throw CommonException.build(ex, "Failed to backup message attachments.Email subject: \"{}\", email item class: \"{}\", attachment: {}, attempt: {}. Exception message: {}",
                                    row.getSubject(),
                                    itemClass,
                                    itemAttachmentDetails,
                                    attempts,
                                    ex.getMessage());
                        }

                    }
                }
            }

            // The same scheme for calendar events, using CalendarAttachmentRow and the event
            // attachment prefix. No ids are reused. A null attachment is skipped without being
            // marked processed, so a retry looks it up again.
            private void backupCalendarAttachments(Item item, CalendarRow row) {
                Set<String> processedAttachmentIds = new HashSet<>();
                int attempts = 0;
                String attachmentIdInProcess = null;
                while (true) {
                    getSessionFactory().isAborted();
                    CalendarAttachmentRow attachmentRow = null;
                    try {
                        AttachmentCollection attachments = item.getAttachments();
                        getSessionFactory().info("Appointment \"{}\" has {} attachments", item.getSubject(), attachments.getCount());

                        if (attachments.getCount() <= 0) {
                            getSessionFactory().getProcessedSize().addAndGet(item.getSize());
                        } else {
                            getSessionFactory().checkWaitForRetry();
                            for (Attachment msAttachment : attachments.getItems()) {
                                attachmentRow = null;
                                attachmentIdInProcess = msAttachment.getId();
                                if (processedAttachmentIds.contains(msAttachment.getId())) {
                                    continue;
                                }
                                com.company.office365.outlook.gate.model.item.Attachment<?> attachment = EwsUtil.loadFullAttInfo(getSessionFactory(),
                                        localExchangeService,
                                        row.getFolderId(),
                                        row.getSubject(),
                                        msAttachment,
                                        true);

                                if (Objects.isNull(attachment)) {
                                    continue;
                                }

                                attachmentRow = ApplicationContextProvider.getConversionService().convert(attachment, CalendarAttachmentRow.class);
                                attachmentRow.generateId(getSessionFactory());
                                attachmentRow.setCalendarId(row.getId());
                                attachmentRow.setFileId(attachmentRow.getId());

                                byte[] bytes;
                                if (msAttachment instanceof ItemAttachment) {
                                    bytes = ((ItemAttachment) msAttachment).getItem().getMimeContent().getContent();
                                } else {
                                    byte[] buff = ((FileAttachment) msAttachment).getContent();
                                    if (attachmentRow.getSize() < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
                                        String content = Base64.getEncoder().encodeToString(buff);
                                        attachment.setContentBytes(content);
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
                                    getSessionFactory().<OutlookDaoFactory>getDaoFactory()
                                            .getFileDao()
                                            .save(is, pointRow, attachmentRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                                } catch (IOException ex) {
                                    throw CommonException.build(ex);
                                }

                                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), attachmentRow));
                                getDetailedInfoAttachments().getDiscoveredCount().incrementAndGet();
                                getDetailedInfoAttachments().getProcessedCount().incrementAndGet();
                                getDetailedInfoAttachments().getSavedCount().incrementAndGet();

                                processedAttachmentIds.add(msAttachment.getId());

                                getSessionFactory().info("Processed appointment events size: \"{}\", total: \"{}\"",
                                        ConverterUtils.formatSize(msAttachment.getSize()),
                                        getDetailedInfoItems().getSavedCount().get());
                                getSessionFactory().getProcessedSize().addAndGet(msAttachment.getSize());
                            }

                            if (Objects.equals(attachments.getCount(), 0)) {
                                getSessionFactory().getProcessedSize().addAndGet(item.getSize());
                            }
                        }

                        break;
                    } catch (Exception ex) {
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                        EwsUtil.throwIfEwsDisabled(ex);
                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);

                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            boolean needToSkipDiscoveryItem = EwsUtil.needToSkipDiscoveryItem(ex);
                            // Same decision as for messages: a skipped discovery item or a
                            // non-repeatable error past the limit raises a warning. Only a known
                            // failed attachment is skipped alone; otherwise the loop ends.
                            if (needToSkipDiscoveryItem || (attempts++ > getMaxRetryCountAttempts() && !isRepeatableError)) {
                                FolderRow folderRow = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                                        getFolderDao().
                                        get(row.getFolderId());
                                String path = String.join("/", OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow), row.getSubject());

                                addSkipWarning(folderRow
                                        , path
                                        , row.getExternalId()
                                        , row.getSubject()
                                        , attachmentRow
                                        , ex.getMessage());

                                if (needToSkipDiscoveryItem && Objects.nonNull(attachmentRow)) {
                                    // skip only the failed attachment
                                    processedAttachmentIds.add(attachmentIdInProcess);
                                    getSessionFactory().info("Skip to backup appointment attachment: Appointment subject: \"{}\", attachment info: {}. Exception message: {}",
                                            row.getSubject(),
                                            attachmentRow,
                                            ex.getMessage());
                                } else {
                                    getSessionFactory().warn("Skip all appointment attachments for \"{}\". Exception message: {}", path, ex.getMessage());
                                    break;
                                }
                            } else {
                                CommonException.ignore(ex);
                                getSessionFactory().info("Endless repetition to backup appointment attachments \"{}\". {}", row.getSubject(), ex.getMessage());
                            }
                        } else if (attempts++ <= getMaxRetryCountAttempts() && isRepeatableError) {
                            getSessionFactory().info("Retry attempt to get appointment attachments \"{}\" info {}", row.getSubject(), attempts);
                        } else {
                            throw CommonException.build(ex, "Failed to backup appointment attachments \"%s\"", row.getSubject());
                        }
                    }
                }
            }
        };
    }

    /**
     * Reuses the message attachments unchanged since the previous recovery point and returns their source ids per message row id
     */
    Map<String, Set<String>> reuseUnchangedAttachments(List<Pair<Holder, Row>> itemsWithAttachments) {
        // Returns an empty map unless reuse applies to this point. Only MessageRow items are
        // considered, and a failure for one message only leaves its attachments to be downloaded.
        if (!isAttachmentReuseEnabledForPoint()) {
            return Collections.emptyMap();
        }

        List<Pair<Item, MessageRow>> messages = new ArrayList<>();
        for (Pair<Holder, Row> itemRowPair : itemsWithAttachments) {
            if (itemRowPair.getRight() instanceof MessageRow) {
                messages.add(Pair.of(itemRowPair.getLeft().getItem(), (MessageRow) itemRowPair.getRight()));
            }
        }
        // One lookup of earlier versions covers every message in the saver batch.
        Map<String, MessageRow> previousMessages = loadPreviousMessages(messages.stream()
                .map(Pair::getRight)
                .collect(Collectors.toList()));

        Map<String, Set<String>> reusedAttachmentIds = new HashMap<>();
        for (Pair<Item, MessageRow> message : messages) {
            // Messages with no earlier visible version in the same folder get no reuse.
            MessageRow previousMessage = previousMessages.get(message.getRight().getId());
            if (Objects.isNull(previousMessage)) {
                continue;
            }

            // the wrapper carries the message being saved and the id of its previous version
            MessageWrapper messageWrapper = new MessageWrapper();
            messageWrapper.setItem(message.getRight());
            messageWrapper.setPreviousItemId(previousMessage.getId());
            Set<String> reusedIds = new HashSet<>();
            try {
                reuseUnchangedAttachments(messageWrapper
                        , message.getLeft().getAttachments()
                        , loadPreviousAttachments(messageWrapper)
                        , reusedIds);
            } catch (Exception ex) {
                // the attachments that were not reused are downloaded
                CommonException.ignore(ex);
                getSessionFactory().info("Failed to reuse the attachments of \"{}\", download them: {}", message.getRight().getSubject(), ex.getMessage());
            }
            // Only messages with at least one reused attachment appear in the result, keyed by the
            // new message row id.
            if (!reusedIds.isEmpty()) {
                reusedAttachmentIds.put(message.getRight().getId(), reusedIds);
            }
        }

        return reusedAttachmentIds;
    }

    /**
     * Finds, per message row id, the latest visible version of the message stored by a previous recovery point in the same folder
     */
    Map<String, MessageRow> loadPreviousMessages(List<MessageRow> messageRows) {
        // Nothing to compare without previous points or messages.
        if (messageRows.isEmpty() || Objects.isNull(parentPointIds) || parentPointIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // the lookup is done per folder, since the same external id may exist in different folders
        Map<String, List<MessageRow>> messagesByFolder = messageRows.stream()
                .filter(n -> StringUtils.notEmpty(n.getExternalId()) && StringUtils.notEmpty(n.getFolderId()))
                .collect(Collectors.groupingBy(MessageRow::getFolderId, LinkedHashMap::new, Collectors.toList()));

        Map<String, MessageRow> previousMessages = new HashMap<>();
        try {
            for (Map.Entry<String, List<MessageRow>> folderMessages : messagesByFolder.entrySet()) {
                MessageRow messageFilter = new MessageRow();
                // One query per folder covers every distinct external id in the batch. Versions
                // written by this point are removed, then the latest visible version per external
                // id is taken. Example: stored versions m1 ACTIVE and m2 DELETE share one external
                // id, so m2 is the latest, it is deleted, and there is no previous message.
                messageFilter.setColumnValue(MessageRow.EXTERNAL_ID_INDEX, folderMessages.getValue().stream().map(MessageRow::getExternalId).distinct().collect(Collectors.toList()));
                messageFilter.setColumnValue(MessageRow.FOLDER_ID_INDEX, folderMessages.getKey());
                messageFilter.setColumnValue(MessageRow.POINT_ID_INDEX, parentPointIds);
                Map<String, List<MessageRow>> storedByExternalId = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                        getMessageDao().
                        getRows(messageFilter).
                        stream().
                        filter(n -> !Objects.equals(n.getPointId(), pointRow.getId())).
                        filter(n -> StringUtils.notEmpty(n.getExternalId())).
                        collect(Collectors.groupingBy(MessageRow::getExternalId));
                for (MessageRow messageRow : folderMessages.getValue()) {
                    latestVisiblePerFolder(storedByExternalId.getOrDefault(messageRow.getExternalId(), Collections.emptyList()),
                            MessageRow::getFolderId,
                            MessageRow::getId,
                            MessageRow::getStatus)
                            .stream()
                            .findFirst()
                            .ifPresent(previousMessage -> previousMessages.put(messageRow.getId(), previousMessage));
                }
            }
        } catch (Exception ex) {
            // without the previous versions the attachments are downloaded again
            CommonException.ignore(ex);
            getSessionFactory().info("Failed to find the previous versions of {} messages, download their attachments: {}", messageRows.size(), ex.getMessage());
            return Collections.emptyMap();
        }

        return previousMessages;
    }

    /**
     * Collects the message attachments that are not reused from the previous recovery point and must be downloaded
     */
    List<Attachment> attachmentsToLoad(List<Pair<Holder, Row>> itemsWithAttachments
            , Map<String, Set<String>> reusedAttachmentIds)
    {
        // Gathers attachments across every item of the batch, skipping reused ids. An item whose
        // attachment list cannot be read contributes nothing.
        List<Attachment> attachments = new ArrayList<>();
        for (Pair<Holder, Row> itemRowPair : itemsWithAttachments) {
            Set<String> reusedIds = reusedAttachmentIdsOf(reusedAttachmentIds, itemRowPair.getRight());
            try {
                for (Attachment attachment : itemRowPair.getLeft().getItem().getAttachments().getItems()) {
                    if (!reusedIds.contains(attachment.getId())) {
                        attachments.add(attachment);
                    }
                }
            } catch (ServiceLocalException ex) {
                getSessionFactory().info("Failed to get attachments for item: {}", ex.getMessage());
            }
        }

        return attachments;
    }

    static Set<String> reusedAttachmentIdsOf(Map<String, Set<String>> reusedAttachmentIds, Row row) {
        // Only messages have reused ids; any other row gets an empty set, so all its attachments
        // are loaded.
        return (row instanceof MessageRow)
                ? reusedAttachmentIds.getOrDefault(((MessageRow) row).getId(), Collections.emptySet())
                : Collections.emptySet();
    }

    /**
     * Loads the attachments recorded for the previous version of the message, every one keyed by its source attachment id
     */
    Map<String, MailAttachmentRow> loadPreviousAttachments(MessageWrapper messageWrapper) {
        if (!isAttachmentReuseAllowed(messageWrapper)) {
            return Collections.emptyMap();
        }

        try {
            // Previous rows are keyed by external id, and when two share one, the first row
            // returned is kept.
            return getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                    getMailAttachmentDao().
                    getRows(Collections.singletonList(messageWrapper.getPreviousItemId())).
                    stream().
                    filter(n -> StringUtils.notEmpty(n.getExternalId())).
                    collect(Collectors.toMap(MailAttachmentRow::getExternalId, Function.identity(), (left, right) -> left));
        } catch (Exception ex) {
            // without the previous attachments they are downloaded again
            CommonException.ignore(ex);
            getSessionFactory().info("Failed to load the previous attachments of \"{}\", download them again: {}"
                    , messageWrapper.getItem().getSubject(), ex.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Saves a new attachment row pointing at the stored blob for every attachment whose metadata matches its previous version.
     * <p>
     * Only metadata is compared, so a change of the content alone is not detected.
     *
     * @param messageWrapper the message being saved and the id of its previous version
     * @param attachments the attachments of the message being backed up
     * @param previousAttachments the previous recovery point attachments
     * @param processedAttachmentIds the output - the source ids of every attachment copied from the previous version
     */
    void reuseUnchangedAttachments(MessageWrapper messageWrapper
            , AttachmentCollection attachments
            , Map<String, MailAttachmentRow> previousAttachments
            , Set<String> processedAttachmentIds)
    {
        // No previous attachments means nothing can be reused.
        if (previousAttachments.isEmpty()) {
            return;
        }

        for (Attachment msAttachment : attachments.getItems()) {
            String attachmentId = msAttachment.getId();
            MailAttachmentRow previousRow = previousAttachments.get(attachmentId);
            // Attachments without a previous row, or already processed, are skipped.
            if (Objects.isNull(previousRow) || processedAttachmentIds.contains(attachmentId)) {
                continue;
            }

            MailAttachmentRow attachmentRow = convertAttachmentMetadata(msAttachment);
            // The attachment's current metadata is compared against the previous row; any mismatch
            // leads to a download.
            if (Objects.isNull(attachmentRow) || !isUnchangedAttachment(previousRow, attachmentRow)) {
                continue;
            }

            // a missing blob is not reused; the attachment is downloaded again
            if (!hasStoredBlob(previousRow)) {
                continue;
            }

            // The new row gets a fresh id and this message's id but keeps the earlier file id, so
            // it points at the stored blob without a download.
            attachmentRow.generateId(getSessionFactory());
            attachmentRow.setMessageId(messageWrapper.getItem().getId());
            attachmentRow.setFileId(previousRow.getFileId());

            // Counters are updated as for a downloaded attachment, plus the reuse totals that
            // voidHandle logs at the end.
            saveAttachmentRow(attachmentRow);
            getDetailedInfoAttachments().getDiscoveredCount().incrementAndGet();
            getDetailedInfoAttachments().getProcessedCount().incrementAndGet();
            getDetailedInfoAttachments().getSavedCount().incrementAndGet();
            reusedAttachmentCount.incrementAndGet();
            reusedAttachmentSize.addAndGet(attachmentRow.getSize());
            processedAttachmentIds.add(attachmentId);

            getSessionFactory().log("reuse attachment blob", attachmentRow);
        }
    }

    public static boolean isUnchangedAttachment(MailAttachmentRow previousRow, MailAttachmentRow attachmentRow) {
        // Reuse requires a stored file id, a positive size equal on both sides, and known, equal
        // modification times. External id, name, type, content type and inline flag must also be
        // equal, as must the content id, with null counted as empty. Any difference means a
        // download.
        return StringUtils.notEmpty(previousRow.getFileId())
                && Objects.nonNull(attachmentRow.getSize())
                && attachmentRow.getSize() > 0
                && Objects.equals(previousRow.getSize(), attachmentRow.getSize())
                // a modification time that cannot be compared proves nothing - never reuse on the strength of it
                && isKnownModified(previousRow)
                && isKnownModified(attachmentRow)
                && previousRow.getModified().getTime() == attachmentRow.getModified().getTime()
                && Objects.equals(previousRow.getExternalId(), attachmentRow.getExternalId())
                && Objects.equals(previousRow.getName(), attachmentRow.getName())
                && Objects.equals(previousRow.getType(), attachmentRow.getType())
                && Objects.equals(previousRow.getContentType(), attachmentRow.getContentType())
                && previousRow.isInline() == attachmentRow.isInline()
                && Objects.equals(CommonUtils.valueOrEmpty(previousRow.getContentId()), CommonUtils.valueOrEmpty(attachmentRow.getContentId()));
    }

    private static boolean isKnownModified(MailAttachmentRow attachmentRow) {
        // A null time, or the time of DatetimeUtils.def(), counts as unknown.
        return Objects.nonNull(attachmentRow.getModified())
                && attachmentRow.getModified().getTime() != DatetimeUtils.def().getTime();
    }

    private MailAttachmentRow convertAttachmentMetadata(Attachment msAttachment) {
        com.company.office365.outlook.gate.model.item.Attachment<?> attachment =
                ApplicationContextProvider.getConversionService().convert(msAttachment
                        , com.company.office365.outlook.gate.model.item.Attachment.class);
        // Converts through the gate attachment model. Reference attachments, marked with the graph
        // reference type, yield null and are never reused.
        if (Objects.isNull(attachment) || Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment")) {
            return null;
        }

        return ApplicationContextProvider.getConversionService().convert(attachment, MailAttachmentRow.class);
    }

    private boolean hasStoredBlob(MailAttachmentRow previousRow) {
        try {
            File file = getSessionFactory().<OutlookDaoFactory>getDaoFactory().
                    getFileDao().
                    getTargetFile(previousRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
            // Reuse only when the earlier blob is a non-empty file at the target location for this
            // point; any lookup error counts as missing.
            return Objects.nonNull(file) && file.isFile() && file.length() > 0;
        } catch (Exception ex) {
            CommonException.ignore(ex);
            return false;
        }
    }

    private boolean isAttachmentReuseAllowed(MessageWrapper messageWrapper) {
        // Drafts, and messages without a previous version, never reuse attachments.
        return StringUtils.notEmpty(messageWrapper.getPreviousItemId())
                && !messageWrapper.getItem().isDraft()
                && isAttachmentReuseEnabledForPoint();
    }

    /**
     * Attachment reuse applies only to incremental SaaS backups with the option enabled
     */
    private boolean isAttachmentReuseEnabledForPoint() {
        // Checks the backup type and repository first, so the outside property is read only when
        // the point qualifies.
        return Objects.equals(BackupType.INCREMENTAL, pointRow.getType())
                && ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())
                && isReuseUnchangedAttachmentsEnabled();
    }

    private void addSkipWarning(FolderRow folderRow
            , String path
            , String itemExternalId
            , String itemSubject
            , AbstractAttachmentRow attachmentRow
            , String skipReason)
    {
        String internalId = String.join("/", folderRow.getExternalId(), itemExternalId);
        if (Objects.nonNull(attachmentRow)) {
            path = String.join("/", path, attachmentRow.getName());
            internalId = String.join("/", internalId, attachmentRow.getExternalId());
        }

        getSessionFactory().addWarning(NotificationService.ID.error276,
                new ExtendedInfo().
                        setLocation(path).
                        setInternalId(internalId).
                        setDateTime(DateTime.now()).
                        setSourceObject(Objects.nonNull(attachmentRow) ? attachmentRow.getName() : "Attachments of " + itemSubject).
                        setSystemErrorCode(NotificationService.ID.error276.name()).
                        setErrorDescription(skipReason));
    }

    private DetailedInfo getDetailedInfoItems() {
        // Picks item counters by folder type. Contact groups share the contact counters, and any
        // unmapped type throws.
        switch (folderType) {
            case MAIL:
                return getSessionFactory().getDetailedMessages();

            case CALENDAR:
                return getSessionFactory().getDetailedCalendars();

            case CONTACT:
            case CONTACT_GROUP:
                return getSessionFactory().getDetailedContacts();

            case IN_PLACE:
                return getSessionFactory().getDetailedInPlaceItems();

            case IN_PLACE_HOLD:
                return getSessionFactory().getDetailedInPlaceHoldItems();

            case PUBLIC_FOLDER:
                return getSessionFactory().getDetailedPublicFolderItems();

            case LITIGATION_HOLD:
                return getSessionFactory().getDetailedLitigationHoldItems();

            default:
                throw CommonException.unsupported(folderType);
        }
    }

    private DetailedInfo getDetailedInfoAttachments() {
        // Picks attachment counters with the same mapping and the same failure for unmapped types.
        switch (folderType) {
            case MAIL:
                return getSessionFactory().getDetailedMessageAttachments();

            case CALENDAR:
                return getSessionFactory().getDetailedCalendarAttachments();

            case CONTACT:
            case CONTACT_GROUP:
                return getSessionFactory().getDetailedContactAttachments();

            case IN_PLACE:
                return getSessionFactory().getDetailedInPlaceAttachments();

            case IN_PLACE_HOLD:
                return getSessionFactory().getDetailedInPlaceHoldAttachments();

            case PUBLIC_FOLDER:
                return getSessionFactory().getDetailedPublicFolderAttachments();

            case LITIGATION_HOLD:
                return getSessionFactory().getDetailedLitigationHoldAttachments();

            default:
                throw CommonException.unsupported(folderType);
        }
    }

    private void skipFolder(FolderRow folderRow, String skipReason) throws ServiceLocalException {
        // Marks the listing incomplete, which later feeds withholdRemovals, and raises a
        // skipped-folder warning whose source object joins the folder path and display name.
        listingIncomplete = true;
        getSessionFactory().addWarning(NotificationService.ID.error327,
                new ExtendedInfo().
                        setDateTime(DateTime.now()).
                        setLocation(folderRow.getDisplayName()).
                        setInternalId(folderRow.getExternalId()).
                        setSystemErrorCode(NotificationService.ID.error327.name()).
                        setErrorDescription(skipReason).
                        setSourceObject(String.join("/",
                                OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                                folderRow.getDisplayName())));
    }

    protected ExchangeService obtainEwsService(UserRow userRow) {
        // The default ignores userRow and hands back the service opened in voidHandle.
        return exchangeService;
    }

    protected int getTimeoutByAttempt(int attempt) {
        // Hook over RestUtil's timeout for an attempt number; linkToEWSFolder uses attempt 5.
        return RestUtil.getTimeoutByAttempt(attempt);
    }

    protected long getEwsTimeoutByAttempt(int attempts) {
        return EwsUtil.getEwsTimeoutByAttempt(attempts);
    }

    protected String getFullFolderPath(FolderRow folderRow) {
        // Hook over OutlookUtil.getFullFolderPath, used for the warning locations in the folder
        // loop and saveItem.
        return OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
    }

    protected int getMaxRetryCountAttempts() {
        // Retry limit for the whole-folder loop and the attachment loops. The sync, property and
        // batch loops use a fixed 20 instead.
        return 20;
    }

    /**
     * Whether unchanged attachments may be reused; the setting is read once from the outside properties.
     */
    protected boolean isReuseUnchangedAttachmentsEnabled() {
        // Reads the property on the first call and keeps it in the volatile field; concurrent
        // first calls may each read it.
        if (Objects.isNull(reuseUnchangedAttachments)) {
            reuseUnchangedAttachments = OutsidePropertyProvider.isReuseUnchangedAttachments(getSessionFactory());
        }

        return reuseUnchangedAttachments;
    }

    /**
     * Queues the attachment row for saving.
     */
    protected void saveAttachmentRow(MailAttachmentRow attachmentRow) {
        // Hook over RowSaverProcess, so reused rows are queued like downloaded ones.
        ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(getSessionFactory(), attachmentRow));
    }

    /**
     * Waits until the queued rows are saved.
     */
    protected void awaitQueuedRows() {
        // Hook over RowSaverProcess.await, used after the holders are drained in awaitItemSavers.
        ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
    }

    /**
     * Pause before the next scan attempt after repeated scan failures.
     */
    protected long getScanRetryPause() {
        // Only the escalated retries of the sync loop use this pause.
        return Constants.MAXIMUM_ONE_MINUTES_DELAY_IN_MILLISECOND;
    }

    /**
     * Searches depth-first below parentFolderId for a folder with the same display name, returning
     * the first match or null. Each recursion level opens its own service with the attempt-5
     * timeout. A response mentioning "Non IPM" yields null, so the caller can try the next root.
     */
    private FolderId linkToEWSFolder(UserRow userRow, FolderRow folderRow, FolderId parentFolderId) throws Exception {
        // Pages of 100 folders, starting at offset 0, in a view owned by this call.
        FolderView folderView = new FolderView(100, 0);
        try {
            try (ExchangeService service = EwsUtil.getEwsService(getSessionFactory(), userRow)) {
                service.setTimeout(getTimeoutByAttempt(5));
                FindFoldersResults folders;
                do {
                    folders = service.findFolders(parentFolderId, folderView);
                    for (microsoft.exchange.webservices.data.core.service.folder.Folder folder : folders.getFolders()) {
                        // Only the display name is compared, so the first same-named folder
                        // reached in depth-first order wins.
                        if (Objects.equals(folder.getDisplayName(), folderRow.getDisplayName())) {
                            return folder.getId();
                        }

                        FolderId fid = linkToEWSFolder(userRow, folderRow, folder.getId());
                        if (Objects.nonNull(fid)) {
                            return fid;
                        }

                        // The offset moves past each folder examined, so the next findFolders page
                        // starts after them. Example: after 100 folders without a match, the next
                        // page starts at offset 100.
                        folderView.setOffset(folderView.getOffset() + 1);
                    }
                } while (folders.isMoreAvailable());
            }
        } catch (ServiceResponseException ex) {
            if (CommonUtils.valueOrEmpty(ex.getMessage()).contains("Non IPM")) {
                return null;
            }

            throw ex;
        }

        return null;
    }

    @Override
    public String toString() {
        // Adds the folder type name to the handler's own text.
        return super.toString() + ":" + folderType.name();
    }

    /**
     * Per-item context passed from the scanner to the savers inside a ProcessHolder. Savers read
     * the folder, user and item from it, and use their own service for EWS calls.
     */
    static class Holder {
        private final Item item;
        private final OutlookSessionFactory<?, ?> sessionFactory;
        private final FolderRow folderRow;
        private final UserRow memberRow;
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
