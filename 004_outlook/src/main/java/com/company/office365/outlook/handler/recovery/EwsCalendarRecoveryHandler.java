/*
 * Restores backed-up calendar items into an Exchange mailbox through EWS, one handler per item,
 * on the EwsItemRecoveryHandler base it shares with EwsMessageRecoveryHandler. restoreAllCalendars pages through the items of a
 * source folder and queues a handler for each. A queued handler loads the item's point and the
 * overwrite behaviour, looks for the item already in the target folder (ORIGINAL recovery binds the
 * original by its id first; else by the OriginalExternalId property, subject and start), applies the overwrite rule, builds an Appointment from the stored
 * event and its row, saves it without sending invitations and then restores its attachments.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attendee;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.util.EwsFolderIdResolver;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.ThreadUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

/**
 * exchangeService, targetParentFolderId, sourceParentFolderRow, pointRow and overwriteBehaviour
 * are used here but not declared, so they come from EwsItemRecoveryHandler.
 */
public class EwsCalendarRecoveryHandler extends EwsItemRecoveryHandler {

    /**
     * One definition serves both stamping the saved appointment and searching for it, so both
     * refer to the same named property.
     */
    private static final ExtendedPropertyDefinition ORIGINAL_EXTERNAL_ID = createOriginalExternalIdDefinition();

    /**
     * Its subject may be replaced by a renamed one in checkBehavior.
     */
    private final CalendarRow calendarRow;

    public EwsCalendarRecoveryHandler(String targetMailbox, UserRow userRow, FolderRow sourceParentFolderRow,
                                      FolderId targetParentFolderId, CalendarRow calendarRow, ExchangeService exchangeService) {
        // Only calendarRow is kept here; the item's point id goes to the base with the folders and
        // the service.
        super(sourceParentFolderRow, targetParentFolderId, exchangeService, calendarRow.getPointId());
        this.calendarRow = calendarRow;
    }

    /**
     * Queues a handler for every live calendar item of the source folder over the point chain,
     * 500 rows a page (100 on stream repositories, whose event blobs are prepared per page).
     */
    public static void restoreAllCalendars(OutlookSessionFactory<?, ?> sessionFactory, ExchangeService exchangeService,
                                           String targetMailbox, UserRow userRow, PointRow pointRow, List<String> allPointIds,
                                           FolderRow sourceParentFolderRow, FolderId targetParentFolderId, BlockingQueue<ConcurrentHandler> queue) {
        // The filter combines the source folder id, the status condition built from Status.DELETE,
        // and the point ids in allPointIds.
        CalendarRow calendarFilter = new CalendarRow();
        calendarFilter.setFolderId(sourceParentFolderRow.getId());
        calendarFilter.setColumnValue(CalendarRow.STATUS_INDEX, Condition.create(Status.DELETE));
        calendarFilter.setColumnValue(CalendarRow.POINT_ID_INDEX, allPointIds);
        // restoreAllItems receives three callbacks. The first reads a page of rows with the given
        // builder, the second prepares that page's OFFICE365_EVENT blobs for pointRow, and the
        // third makes one handler per row for the queue.
        restoreAllItems(sessionFactory, builder -> sessionFactory.getDaoFactory().getCalendarDao().getRecursive(calendarFilter, builder),
                list -> RepositoryUtil.prepareBlobsForRows(sessionFactory, list, pointRow, BlobPrefix.OFFICE365_EVENT),
                calendarRow -> new EwsCalendarRecoveryHandler(targetMailbox, userRow, sourceParentFolderRow,
                        targetParentFolderId, calendarRow, exchangeService), queue, "Run recovery for {} calendar items");
    }

    /**
     * Repeatable EWS errors are retried up to 21 times, holding the session's wait-for-retry flag
     * like the message handler does. After a save was attempted, a retry first looks for the saved
     * copy instead of applying the overwrite rule again.
     */
    @Override
    protected void restoreData() {
        getSessionFactory().info("Calendar original item: id=\"{}\", subject=\"{}\"", calendarRow.getExternalId(), calendarRow.getSubject());
        // Set just before the first save call and kept across retries. It switches later passes
        // from the overwrite path to a search for the saved copy.
        boolean saveAttempted = false;
        // The check attempt++ <= 20 retries while the count before the increment is 0 to 20. For
        // example, a failure with attempt 20 still retries, and the next failure, seeing 21,
        // throws, which makes 21 retries in all.
        int attempt = 0;
        // True only while this handler holds the session-wide wait-for-retry flag; the finally
        // clears the flag only in that case.
        boolean waitForRetry = false;
        Item targetItem;
        try {
            while (true) {
                getSessionFactory().isAborted();
                try {
                    // The header token is added again on every pass, before any EWS call of that
                    // pass.
                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                    // After a save attempt the original item is not bound again; only the property
                    // search runs.
                    targetItem = saveAttempted ? null : findOriginalItem();
                    if (Objects.isNull(targetItem)) {
                        targetItem = findEwsItemByOriginalExternalIdProperty();
                    }
                    // A match found after a save attempt is taken as the saved copy, so a retried
                    // save does not create a second item.
                    if (saveAttempted && Objects.nonNull(targetItem)) {
                        break;
                    }
                    // checkBehavior runs only before the first save attempt. A true result ends
                    // the item without saving, and the finally still deletes the prepared blob.
                    if (!saveAttempted && checkBehavior(targetItem)) {
                        return;
                    }
                    saveAttempted = true;
                    Appointment appointment = prepareAppointment();
                    appointment.save(targetParentFolderId, SendInvitationsMode.SendToNone);
                    // The new appointment becomes targetItem, to which the attachments are later
                    // added.
                    targetItem = appointment;
                    break;
                } catch (Exception e) {
                    // The latest exception is cached under EWS_EXCEPTION before the retry
                    // decision.
                    getSessionFactory().putCachedValue(EwsUtil.EWS_EXCEPTION, e);
                    if (attempt++ <= 20 && EwsUtil.isRepeatableError(e)) {
                        // The first retrying handler takes the flag with compareAndSet and records
                        // this in waitForRetry. If another handler already holds it, this one
                        // calls checkWaitForRetry instead. A handler that already holds it does
                        // neither.
                        if (!waitForRetry && !getSessionFactory().isWaitForRetry().compareAndSet(false, true)) {
                            getSessionFactory().checkWaitForRetry();
                        } else if (!waitForRetry) {
                            waitForRetry = true;
                        }
                        // The wait is chosen by the incremented attempt, so the first retry uses
                        // attempt 1.
                        long timeout = EwsUtil.getEwsTimeoutByAttempt(attempt);
                        getSessionFactory().info("Retry attempt to recover calendar item \"{}\". Attempt {}, Waiting {} ms, error: {}",
                                calendarRow.getSubject(), attempt, timeout, e.getMessage());
                        ThreadUtils.sleep(timeout);
                        continue;
                    }
                    // Errors that are not repeatable, and repeatable ones past the limit, end the
                    // item with a CommonException naming the subject.
                    throw CommonException.build(e, "Failed to recover calendar item \"%s\": %s", calendarRow.getSubject(), e.getMessage());
                }
            }
            getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", calendarRow.getSubject(), sourceParentFolderRow.getDisplayName());
            // Counted under the DetailedInfo of the source folder's type, only after the item was
            // saved or its copy found.
            OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType()).getProcessedCount().incrementAndGet();
            CalendarAttachmentRow attachmentFilter = new CalendarAttachmentRow();
            attachmentFilter.setCalendarId(calendarRow.getId());
            List<CalendarAttachmentRow> attachmentRows = getSessionFactory().getDaoFactory().getCalendarAttachmentDao().getRows(attachmentFilter);
            // Largest attachments go first; the sort reorders the list returned by the DAO in
            // place.
            attachmentRows.sort(Comparator.comparingLong(CalendarAttachmentRow::getSize).reversed());
            // No attachment handler is built for an item without attachments.
            if (!attachmentRows.isEmpty()) {
                getAttachmentHandler(getSessionFactory(), exchangeService, targetItem, attachmentRows, "calendar item",
                        BlobPrefix.OFFICE365_EVENT_ATTACHMENT, getSessionFactory().getDetailedCalendarAttachments()).recoverAttachments();
            }
        } finally {
            if (waitForRetry) {
                // Released only by the handler that set it, so a hold taken by another handler is
                // left alone.
                getSessionFactory().isWaitForRetry().compareAndSet(true, false);
            }
            // The prepared event blob of this row is deleted on every exit: success, skip or
            // thrown error.
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(calendarRow), BlobPrefix.OFFICE365_EVENT);
        }
    }

    /**
     * True when restoreData must stop: SKIP, OVERWRITE of a public folder item, or a copy that
     * cannot be removed. RENAME writes the new subject into calendarRow.
     */
    private boolean checkBehavior(Item item) throws Exception {
        // With no copy in the target folder, the save goes ahead unchanged.
        if (Objects.isNull(item)) {
            getSessionFactory().info("Destination item NOT exists!");
            return false;
        }
        getSessionFactory().info("Destination {} exists!", item.getItemClass());
        // overwriteBehaviour comes from the base class. Any value not listed falls to default,
        // which saves a new item and leaves the existing one in place.
        switch (overwriteBehaviour) {
            case SKIP:
                getSessionFactory().info("Skip {}!", item.getItemClass());
                return true;
            case OVERWRITE:
                // Public folder items are not overwritten; OVERWRITE acts like SKIP there.
                if (Objects.equals(FolderType.PUBLIC_FOLDER, sourceParentFolderRow.getType())) {
                    getSessionFactory().info("Skip {}!", item.getItemClass());
                    return true;
                }
                try {
                    getSessionFactory().info("Remove {}!", item.getItemClass());
                    // The existing copy is hard-deleted before the new one is saved.
                    item.delete(DeleteMode.HardDelete);
                } catch (Exception e) {
                    // A failed delete is logged, and the item is skipped rather than saved next to
                    // the copy.
                    CommonException.ignore(e);
                    getSessionFactory().warn("Failed to remove existing calendar item \"{}\": {}", calendarRow.getSubject(), e.getMessage());
                    return true;
                }
                return false;
            case RENAME:
                // The renamed subject is capped at MAX_CALENDAR_SUBJECT_LENGTH and written into
                // calendarRow, so both the new appointment and any later property search use it.
                String rename = Office365Util.rename(calendarRow.getSubject(), OutlookUtil.MAX_CALENDAR_SUBJECT_LENGTH);
                getSessionFactory().info("Rename {} \"{}\" => \"{}\"!", item.getItemClass(), calendarRow.getSubject(), rename);
                calendarRow.setSubject(rename);
                return false;
            default:
                return false;
        }
    }

    /**
     * The stored event gives the body, categories, reminder, all-day flag, location and attendees;
     * the row gives the subject, importance and times, so a renamed subject reaches the new item.
     */
    private Appointment prepareAppointment() throws Exception {
        // The blob is read with the row fetched again by id, not with calendarRow and its possibly
        // renamed subject, together with the point's isV3 flag.
        Calendar calendar = getSessionFactory().getDaoFactory().getFileDao().read(
                getSessionFactory().getDaoFactory().getCalendarDao().get(calendarRow.getId()),
                pointRow,
                Calendar.class,
                SessionUtil.isV3(getSessionFactory(), pointRow),
                BlobPrefix.OFFICE365_EVENT);
        Appointment appointment = new Appointment(exchangeService);
        appointment.setSubject(calendarRow.getSubject());
        appointment.setImportance(EwsUtil.convertImportance(calendarRow.getImportance()));
        appointment.setStart(calendarRow.getStart());
        appointment.setEnd(calendarRow.getEnd());
        appointment.setBody(EwsUtil.convertBody(calendar.getBody()));
        // Null flags count as false.
        appointment.setIsAllDayEvent(Boolean.TRUE.equals(calendar.getAllDay()));
        appointment.setIsReminderSet(Boolean.TRUE.equals(calendar.getReminderOn()));
        // Reminder minutes are set only when stored; otherwise the Appointment keeps its own
        // value.
        if (Objects.nonNull(calendar.getReminderMinutesBeforeStart())) {
            appointment.setReminderMinutesBeforeStart(calendar.getReminderMinutesBeforeStart());
        }
        if (Objects.nonNull(calendar.getLocation())) {
            appointment.setLocation(calendar.getLocation().getDisplayName());
        }
        // Categories are set only for a non-empty list.
        if (Objects.nonNull(calendar.getCategories()) && !calendar.getCategories().isEmpty()) {
            appointment.setCategories(new StringList(calendar.getCategories()));
        }
        for (Attendee attendee : CommonUtils.valueOrEmpty(calendar.getAttendees())) {
            // Attendees without an email address are dropped; the name may still be null.
            if (Objects.isNull(attendee.getEmailAddress()) || Objects.isNull(attendee.getEmailAddress().getAddress())) {
                continue;
            }
            microsoft.exchange.webservices.data.property.complex.Attendee ewsAttendee =
                    new microsoft.exchange.webservices.data.property.complex.Attendee(
                            attendee.getEmailAddress().getName(), attendee.getEmailAddress().getAddress());
            // The type is compared ignoring case. "optional" and "resource" go to their own lists;
            // anything else, null included, becomes a required attendee.
            if ("optional".equalsIgnoreCase(attendee.getType())) {
                appointment.getOptionalAttendees().add(ewsAttendee);
            } else if ("resource".equalsIgnoreCase(attendee.getType())) {
                appointment.getResources().add(ewsAttendee);
            } else {
                appointment.getRequiredAttendees().add(ewsAttendee);
            }
        }
        // The backed-up external id is stamped on the item so
        // findEwsItemByOriginalExternalIdProperty can find it on a retry or a later recovery.
        appointment.setExtendedProperty(ORIGINAL_EXTERNAL_ID, calendarRow.getExternalId());
        getSessionFactory().log("prepare", calendarRow);
        return appointment;
    }

    /**
     * ORIGINAL recovery binds the backed-up item by its id, like the message and contact handlers;
     * it counts only while it is still in the target folder.
     */
    private Item findOriginalItem() throws Exception {
        // Any recovery type other than ORIGINAL skips the bind and leaves the lookup to the
        // property search.
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) != RecoveryType.ORIGINAL) {
            return null;
        }
        try {
            // The stored external id is converted to an EWS id before binding.
            Item item = exchangeService.bindToItem(EwsUtil.convertToEwsId(calendarRow.getExternalId()),
                    PropertySet.getFirstClassProperties());
            // A bound item that sits in another folder is ignored, and the property search runs
            // instead.
            return EwsFolderIdResolver.of(getSessionFactory()).isSameFolder(getSessionFactory(), exchangeService,
                    item.getParentFolderId(), targetParentFolderId, false) ? item : null;
        } catch (ServiceResponseException e) {
            // A missing or malformed id means there is no original. Other service errors reach
            // restoreData's retry handling.
            if (Objects.equals(ServiceError.ErrorItemNotFound, e.getErrorCode()) || EwsUtil.isInvalidIdMalformedError(e)) {
                return null;
            }
            throw e;
        }
    }

    private Item findEwsItemByOriginalExternalIdProperty() throws Exception {
        // All three conditions must match: the stamped property, the current subject (after any
        // rename) and the start. At most one item is requested.
        SearchFilter filters = new SearchFilter.SearchFilterCollection(LogicalOperator.And,
                new SearchFilter.IsEqualTo(ORIGINAL_EXTERNAL_ID, calendarRow.getExternalId()),
                new SearchFilter.IsEqualTo(ItemSchema.Subject, calendarRow.getSubject()),
                new SearchFilter.IsEqualTo(AppointmentSchema.Start, calendarRow.getStart()));
        // A null result from findItems becomes an empty one, and null items an empty list, so the
        // method returns null when nothing matches.
        FindItemsResults<Item> findResults = CommonUtils.valueOrDefault(
                exchangeService.findItems(targetParentFolderId, filters, new ItemView(1)),
                FindItemsResults<Item>::new);
        return CommonUtils.valueOrEmpty(findResults.getItems()).stream().findFirst().orElse(null);
    }

    private static ExtendedPropertyDefinition createOriginalExternalIdDefinition() {
        // The ExtendedPropertyDefinition constructor throws a checked exception. It is rethrown
        // unchecked so the static field can be initialised through this method.
        try {
            return new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, OutlookUtil.PID_ORIGINAL_EXTERNAL_ID,
                    MapiPropertyType.String);
        } catch (Exception e) {
            throw CommonException.cast(e);
        }
    }
}
