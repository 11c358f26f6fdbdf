/*
 * Restores backed-up mail items into an Exchange mailbox through EWS, with one handler per
 * message. restoreAllMessages pages through the backed-up messages of a source folder, builds a
 * handler for each one and offers it to a queue. Each queued handler later runs
 * executeConcurrentProcess, which loads the message's recovery point and overwrite behaviour and
 * then calls restoreData. restoreData looks for an existing copy in the target folder, applies the
 * overwrite rule and builds an EWS item from the stored message blob and database rows. It then
 * saves the item directly or via Drafts, recovers attachments and moves the item when needed.
 * Handlers share the ExchangeService and a wait-for-retry flag on the session factory, which one
 * handler at a time may hold while it backs off.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.FlagStatus;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.util.EwsFolderIdResolver;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.joda.time.DateTime;

/**
 * Handler for restoring email messages using Exchange Web Services (EWS).
 * <p>
 * Handler is responsible for converting a backed up email message item to a format supported by EWS
 * (supported fields such as name, timestamp, etc.), uploading it to Exchange
 * and saving it to the correct location with respect to an overwrite behaviour.
 *
 * @see OutlookUtil
 */
public class EwsMessageRecoveryHandler extends EwsItemRecoveryHandler {

    /**
     * Mailbox used to resolve the Drafts folder when a message is saved via Drafts.
     */
    private final String targetMailbox;
    /**
     * Source user; its external id forms the users/<id> base path used when converting a malformed
     * item id.
     */
    private final UserRow userRow;
    /**
     * Message being restored. Its external id may be replaced by a converted id in
     * tryToGetOriginalItem, and its subject by a renamed one in checkBehavior; later steps read
     * the changed values.
     */
    private final MessageRow messageRow;

    /**
     * Only stores references; nothing is loaded or checked until executeConcurrentProcess runs.
     */
    public EwsMessageRecoveryHandler(String targetMailbox,
                                     UserRow userRow,
                                     FolderRow sourceParentFolderRow,
                                     FolderId targetParentFolderId,
                                     MessageRow messageRow,
                                     ExchangeService exchangeService) {
        super(sourceParentFolderRow, targetParentFolderId, exchangeService, messageRow.getPointId());
        this.targetMailbox = targetMailbox;
        this.userRow = userRow;
        this.messageRow = messageRow;
    }

    /**
     * Restores all email messages from specified folder using direct EWS handling.
     * <p>
     * Creates a recovery handler for every message of the source folder
     * and adds it to the queue for concurrent processing.
     *
     * @param sessionFactory SessionFactory for managing session context.
     * @param exchangeService EWS service instance for Exchange operations.
     * @param targetMailbox Target mailbox.
     * @param userRow User account information.
     * @param pointRow Recovery point with backup metadata.
     * @param allPointIds List of recovery point IDs.
     * @param sourceParentFolderRow Source folder from backup.
     * @param targetParentFolderId Target folder ID in Exchange.
     * @param queue Processing queue for message items.
     */
    public static void restoreAllMessages(OutlookSessionFactory<?, ?> sessionFactory, ExchangeService exchangeService,
                                          String targetMailbox, UserRow userRow, PointRow pointRow,
                                          List<String> allPointIds, FolderRow sourceParentFolderRow,
                                          FolderId targetParentFolderId, BlockingQueue<ConcurrentHandler> queue) {
        // prepare
        MessageRow messageFilter = new MessageRow();
        messageFilter.setFolderId(sourceParentFolderRow.getId());
        // Besides the folder id, the status column gets a condition built from Status.DELETE and
        // the point id column is matched against allPointIds.
        messageFilter.setColumnValue(MessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        messageFilter.setColumnValue(MessageRow.POINT_ID_INDEX, allPointIds);
        // process loop
        restoreAllItems(sessionFactory, builder -> sessionFactory.getDaoFactory().getMessageDao().getRecursive(messageFilter, builder),
                list -> OutlookUtil.preloadMessageRelatedBlobsForStreamRepo(sessionFactory, pointRow, list),
                // All handlers for one folder share the same service, folder ids and user row;
                // only messageRow differs.
                messageRow -> new EwsMessageRecoveryHandler(
                        targetMailbox,
                        userRow,
                        sourceParentFolderRow,
                        targetParentFolderId,
                        messageRow,
                        exchangeService
                ), queue, "Run recovery for {} emails");
    }

    /**
     * Main logic of restoring a single email message using EWS.
     * <p>
     * Process consists of several steps:
     * <ol>
     *   <li>Checking for existing message with same external ID</li>
     *   <li>Applying overwrite behavior rules</li>
     *   <li>Preparing EWS message item from backup data</li>
     *   <li>Setting message properties (importance, categories, recipients)</li>
     *   <li>Restoring attachments</li>
     *   <li>Moving message from Drafts to target folder when it was saved via Drafts</li>
     * </ol>
     */
    @Override
    protected void restoreData() {
        getSessionFactory().info("Message original item: id=\"{}\", subject=\"{}\"", messageRow.getExternalId(), messageRow.getSubject());
        //
        boolean needApplyBehavior = false;
        // Retry counter for the save loop. It is compared against 20 before it is incremented, so
        // repeatable errors get up to 21 retries (22 attempts).
        int i = 0;
        // Attachments are loaded once up front. The list decides draft saving and is later handed
        // to the attachment worker.
        List<MailAttachmentRow> attachmentList = getAttachmentRows();
        // save directly to target folder unless the message has to be saved via Drafts
        boolean saveDirectly = !saveEmailViaDraft(attachmentList);
        //
        Item targetItem = null;
        // True only while this handler owns the session factory's shared wait-for-retry flag; the
        // finally block releases the flag only in that case.
        boolean waitForRetry = false;
        try {
            // Each pass either finishes the save and breaks, returns early on a skip, retries
            // after an error, or throws.
            while (true) {
                getSessionFactory().isAborted();
                try {
                    // A fresh header token is added on every pass, including retries after a wait.
                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                    //
                    if (!needApplyBehavior) {
                        // First pass only: look for an existing copy by binding to the original
                        // id, then by searching the target folder for the OriginalExternalId
                        // marker, subject and received time.
                        targetItem = tryToGetOriginalItem(exchangeService);
                        if (targetItem == null) {
                            targetItem = findEwsItemByOriginalExternalIdProperty(exchangeService, targetParentFolderId);
                        }
                    }
                    // try to apply behavior
                    if (!needApplyBehavior && checkBehavior(targetItem)) {
                        return;
                    }
                    // On a retry after the save step began, the target folder, and Drafts on the
                    // Drafts path, is searched again. A
                    // save that reached Exchange before the error is then counted once instead of
                    // being duplicated, and the found item is used for attachments and any move.
                    if (needApplyBehavior) {
                        targetItem = findEwsItemByOriginalExternalIdProperty(exchangeService, targetParentFolderId);
                        if (targetItem == null && !saveDirectly) {
                            targetItem = findEwsItemByOriginalExternalIdProperty(exchangeService, EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, WellKnownFolderName.Drafts));
                        }
                        if (targetItem != null) {
                            getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", targetItem.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
                            OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType()).getProcessedCount().incrementAndGet();
                            break;
                        }
                    }
                    // Set before building and saving. Any later error then makes the next pass
                    // search for an already saved copy instead of re-running the overwrite rule,
                    // which could delete or rename again.
                    needApplyBehavior = true;
                    //
                    targetItem = prepareEwsItem(exchangeService);
                    // save message item directly to target, otherwise to Drafts
                    if (saveDirectly) {
                        targetItem.save(targetParentFolderId);
                        getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", targetItem.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
                    } else {
                        // Policy folders with attachments are saved to the mailbox's Drafts first;
                        // the item is moved to the target after its attachments are added.
                        FolderId draftFolderId = EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, WellKnownFolderName.Drafts);
                        targetItem.save(draftFolderId);
                    }
                    // The processed count is kept per type of the source folder.
                    OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType()).getProcessedCount().incrementAndGet();
                    break;
                } catch (Exception e) {
                    // The latest exception is stored in the session factory's cache under
                    // EWS_EXCEPTION, replacing any earlier value.
                    getSessionFactory().putCachedValue("EWS_EXCEPTION", e);
                    // A Non-IPM error found anywhere in the cause chain ends this message with an
                    // error390 warning and no exception, so the rest of the recovery continues;
                    // the item is not counted as processed.
                    if (isNonIpmItemError(e)) {
                        String errorDescription = "Impossible to recover Non-IPM (hidden/system) item: " + e.getMessage();
                        getSessionFactory().warn("Skip \"{}\" message because it is a Non-IPM (hidden/system) item that cannot be recovered via EWS. External Id {}, error: {}",
                                new Object[] { messageRow.getSubject(), messageRow.getExternalId(), e.getMessage() });
                        getSessionFactory().addWarning(
                                NotificationService.ID.error390,
                                new ExtendedInfo()
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                        .setInternalId(messageRow.getExternalId())
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(sourceParentFolderRow.getDisplayName())
                                        .setSystemErrorCode(NotificationService.ID.error390.name())
                                        .setErrorDescription(errorDescription)
                        );
                        return;
                    }
                    // Oversized messages are handled the same way but reported as error3901.
                    if (isMessageSizeExceededError(e)) {
                        String errorDescription = "Impossible to recover message: it exceeds the maximum supported size: " + e.getMessage();
                        getSessionFactory().warn("Skip \"{}\" message because it exceeds the maximum message size supported by Exchange. External Id {}, error: {}",
                                new Object[] { messageRow.getSubject(), messageRow.getExternalId(), e.getMessage() });
                        getSessionFactory().addWarning(
                                NotificationService.ID.error3901,
                                new ExtendedInfo()
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                        .setInternalId(messageRow.getExternalId())
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(sourceParentFolderRow.getDisplayName())
                                        .setSystemErrorCode(NotificationService.ID.error3901.name())
                                        .setErrorDescription(errorDescription)
                        );
                        return;
                    }
                    // Whether the error is repeatable is computed once here and reused by the
                    // final throw to choose its message.
                    boolean isRepeatable = EwsUtil.isRepeatableError(e);
                    // The counter is checked before it is incremented. Failures with i at 0
                    // through 20 retry, with waits for attempts 1 through 21, and the 22nd
                    // repeatable failure falls through.
                    if (i++ <= 20 && isRepeatable) {
                        // Only one handler at a time owns the shared flag. If another handler
                        // holds it, this one calls checkWaitForRetry. If the compareAndSet wins,
                        // this handler becomes the owner and logs it. An owner skips both branches
                        // on later retries.
                        if (!waitForRetry && !getSessionFactory().isWaitForRetry().compareAndSet(false, true)) {
                            getSessionFactory().checkWaitForRetry();
                        } else if (!waitForRetry) {
                            waitForRetry = true;
                            getSessionFactory().info("Wait for retry flag is set for recover email message \"{}\". External Id {}", messageRow.getSubject(), messageRow.getExternalId());
                        }
                        // The wait length comes from EwsUtil.getEwsTimeoutByAttempt for the
                        // current attempt number.
                        long ewsTimeoutByAttempt = EwsUtil.getEwsTimeoutByAttempt(i);
                        getSessionFactory().info("Retry attempt to recover email message \"{}\". Attempt {}, Waiting {} ms, error: {}", messageRow.getSubject(), i, ewsTimeoutByAttempt, e.getMessage());
                        ThreadUtils.sleep(ewsTimeoutByAttempt);
                        continue;
                    }
                    // A non-repeatable error, or exhausted retries, on a direct save gets one more
                    // chance: the loop switches to the Drafts path and continues without resetting
                    // i. If needApplyBehavior is already true, the next pass first searches the
                    // target folder for a saved copy.
                    if (saveDirectly) {
                        getSessionFactory().info("Failed direct save email message, \"{}\"", e.getMessage());
                        saveDirectly = false;
                        continue;
                    }
                    // Errors on the Drafts path are rethrown wrapped, and the message tells
                    // non-repeatable errors apart from exhausted retries.
                    if (!isRepeatable) {
                        throw CommonException.build(e, "Failed to recover email message. Exception is not repeatable. Exception: {}", e.getMessage());
                    }
                    throw CommonException.build(e, "Failed to recover email message. Max attempts {} reached. Exception: {}", i, e.getMessage());
                }
            }
            // attachments
            if (!attachmentList.isEmpty()) {
                // Attachment statistics go to the session factory's message-attachment counters.
                EwsItemAttachmentRecoveryWorker<MailAttachmentRow> attachmentRecovery = getAttachmentHandler(getSessionFactory(), exchangeService, targetItem, attachmentList,
                        "email message", BlobPrefix.OFFICE365_MAIL_ATTACHMENT, getSessionFactory().getDetailedMessageAttachments());
                attachmentRecovery.recoverAttachments();
            }
            // item was saved to Drafts - move to destination folder
            if (!saveDirectly) {
                moveItemToTargetFolder(targetItem);
            }
        } finally {
            // Releases the shared flag only if this handler set it; compareAndSet(true, false)
            // leaves the flag unchanged if it is already false.
            if (waitForRetry) {
                getSessionFactory().isWaitForRetry().compareAndSet(true, false);
                getSessionFactory().info("Wait for retry flag is released for recover email message \"{}\". External Id {}", messageRow.getSubject(), messageRow.getExternalId());
            }
            // Prepared mail blobs for this message are removed on every exit path: success, skip,
            // warning return or exception.
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(messageRow), BlobPrefix.OFFICE365_MAIL);
        }
    }

    /**
     * Returns list of attachments for message.
     * <p>
     * Queries attachment list from DAO layer and sorts them by size in descending order.
     *
     * @return Sorted list of attachments.
     */
    private List<MailAttachmentRow> getAttachmentRows() {
        MailAttachmentRow filter = new MailAttachmentRow();
        filter.setMessageId(messageRow.getId());
        List<MailAttachmentRow> attachmentList = getSessionFactory().getDaoFactory().getMailAttachmentDao().getRows(filter);
        // Sorted largest first before being handed to the attachment worker. The sort is in place,
        // so getRows must return a mutable list.
        attachmentList.sort(Comparator.comparingLong(MailAttachmentRow::getSize).reversed());
        return attachmentList;
    }

    /**
     * True for public folder, litigation hold and in-place hold sources, and for a top-level
     * folder (no parent) named exactly Purges. Used both for draft saving and by the overwrite
     * rule.
     */
    private boolean isUnmodifiedPolicyFolder() {
        return FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())
                || FolderType.LITIGATION_HOLD.equals(sourceParentFolderRow.getType())
                || FolderType.IN_PLACE_HOLD.equals(sourceParentFolderRow.getType())
                || (sourceParentFolderRow.getParentId() == null && "Purges".equals(sourceParentFolderRow.getDisplayName()));
    }

    /**
     * Determines whether to use draft-based saving approach.
     * <p>
     * Considers the following conditions:
     * <ul>
     *   <li>Presence of attachments</li>
     *   <li>Source folder type (Public Folder, Litigation Hold, etc.)</li>
     * </ul>
     *
     * @param attachmentList List of attachments to check.
     * @return {@code true} if draft saving approach should be used, {@code false} otherwise.
     */
    private boolean saveEmailViaDraft(List<MailAttachmentRow> attachmentList) {
        // The Drafts path is used only when both conditions hold: a policy folder as above and at
        // least one attachment. A policy-folder message without attachments is saved directly.
        return isUnmodifiedPolicyFolder() && !attachmentList.isEmpty();
    }

    /**
     * Moves a message item to the target folder.
     * <p>Uses the {@code Move()} method of the EWS Item object and handles potential exceptions.
     * If the operation fails, the error is logged and ignored from further processing.
     *
     * @param targetItem EWS message item to move.
     */
    private void moveItemToTargetFolder(Item targetItem) {
        getSessionFactory().info("Move to \"{}\"", targetParentFolderId.getUniqueId());
        try {
            // Item.move may return null, in which case the original reference is kept for logging.
            Item recoveredItem = targetItem.move(targetParentFolderId);
            if (Objects.nonNull(recoveredItem)) {
                targetItem = recoveredItem;
            }
            getSessionFactory().info("Successfully saved item \"{}\" to folder \"{}\"", targetItem.getId().getUniqueId(), sourceParentFolderRow.getDisplayName());
        } catch (Exception e) {
            getSessionFactory().warn("Failed to move message item to \"{}\": {}", targetParentFolderId.getUniqueId(), e.getMessage());
            CommonException.ignore(e);
        }
    }

    /**
     * Attempt to bind on original EWS Message
     *
     * @param service EWS service instance
     * @return original EWS {@link Item} located in the target folder, or {@code null}
     */
    private Item tryToGetOriginalItem(ExchangeService service) {
        // Binding by the original id is tried only for ORIGINAL recovery or for public folder
        // sources; otherwise null is returned and the caller falls back to the property search.
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        if (!Objects.equals(recoveryType, RecoveryType.ORIGINAL)
        && !FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())) {
            getSessionFactory().debug("Skip attempt to find original message, RecoveryType: \"{}\", FolderRow: \"{}\"", recoveryType, sourceParentFolderRow);
            return null;
        }
        Item ewsItem;
        // Retry counter for generic repeatable errors; malformed-id conversion does not increment
        // it.
        int attempt = 0;
        while (true) {
            try {
                EwsUtil.addHeaderToken(getSessionFactory(), service);
                // Binds with first-class properties, using the backed-up external id converted to
                // EWS form.
                ewsItem = service.bindToItem(EwsUtil.convertToEwsId(messageRow.getExternalId()), PropertySet.getFirstClassProperties());
                // returns item only if found item is has the exact same folder
                if (Objects.nonNull(ewsItem)
                        && EwsFolderIdResolver.of(getSessionFactory())
                                .isSameFolder(
                                        getSessionFactory(),
                                        service,
                                        ewsItem.getParentFolderId(),
                                        targetParentFolderId,
                                        FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())
                                )
                ) {
                    return ewsItem;
                }
                // An item found in another folder is ignored, so an original that was moved out of
                // the target folder counts as absent.
                return null;
            } catch (Exception e) {
                getSessionFactory().info(
                        "Failed to bind message item with external id \"{}\". Attempt {}, error: ({})=>{}",
                        messageRow.getExternalId(), attempt, e.getClass(), e.getMessage()
                );
                boolean isRepeatable = EwsUtil.isRepeatableError(e);
                // For a malformed id, the id is converted using the users/<user external id> base
                // path. On success the new id is written into messageRow and the loop binds again;
                // otherwise no original is reported. The converted id is also what later goes into
                // the OriginalExternalId property.
                if (e instanceof ServiceResponseException &&
                        (EwsUtil.isInvalidIdMalformedError((ServiceResponseException) e)
                                || EwsUtil.isImmutableIdMalformedError((ServiceResponseException) e))) {
                    String basePath = String.join("/", "users", userRow.getExternalId());
                    String externalId = EwsUtil.tryToConvertMalformedId((ServiceResponseException) e, getSessionFactory(), basePath, messageRow.getExternalId());
                    if (Objects.nonNull(externalId)) {
                        messageRow.setExternalId(externalId);
                    } else {
                        return null;
                    }
                } else if ((e instanceof ServiceResponseException) &&
                        Objects.equals(ServiceError.ErrorItemNotFound, ((ServiceResponseException) e).getErrorCode())) {
                    // ErrorItemNotFound means no original exists, which is not treated as an
                    // error.
                    return null;
                } else if (isNonIpmItemError(e)) {
                    // Non-IPM errors are rethrown so that restoreData can recognise them and skip
                    // the message with a warning.
                    throw CommonException.build(e, "Failed to bind message item");
                } else {
                    // Other errors retry only when repeatable and while attempt, checked before it
                    // is incremented, is at most 5. That allows up to six retries; the seventh
                    // failure throws.
                    if (attempt++ <= 5 && isRepeatable) {
                        // A read time-out waits a fixed ten seconds; other repeatable errors wait
                        // according to the attempt number.
                        if (e instanceof ServiceRequestException && e.getMessage().contains("Read timed out")) {
                            ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                            getSessionFactory().info("Retry bind message item after read timed out.");
                        } else {
                            ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempt));
                            getSessionFactory().info("Retry bind message item");
                        }
                    } else {
                        throw CommonException.build(e, "Failed to bind message item");
                    }
                }
            }
        }
    }

    /**
     * Walks the whole cause chain and matches the text Non IPM in any message, so wrapped EWS
     * errors are recognised too.
     */
    private static boolean isNonIpmItemError(Throwable t) {
        Throwable current = t;
        while (current != null) {
            if (current.getMessage() != null && current.getMessage().contains("Non IPM")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Package-private. Matches either the ErrorMessageSizeExceeded code on a
     * ServiceResponseException or the size text in any message along the cause chain.
     */
    static boolean isMessageSizeExceededError(Throwable t) {
        Throwable current = t;
        while (current != null) {
            if (current instanceof ServiceResponseException
                    && ServiceError.ErrorMessageSizeExceeded.equals(((ServiceResponseException) current).getErrorCode())) {
                return true;
            }
            if (current.getMessage() != null
                    && current.getMessage().contains("exceeds the maximum supported size")) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Prepares EWS Message from backed message
     *
     * @param service EWS service instance
     * @return EWS {@link Item} ({@link EmailMessage} or {@link PostItem})
     * @throws Exception when fail
     */
    private Item prepareEwsItem(ExchangeService service) throws Exception {
        // The restore model is built first, so blob content, database fields and any renamed
        // subject are merged before the EWS item is created.
        Message messageRestoreItem = prepareMessageItem(messageRow);
        // Meeting request, response and cancellation classes are cleared, so these are restored as
        // ordinary email messages with no item class from the backup.
        if (Objects.equals("IPM.Schedule.Meeting.Canceled", messageRestoreItem.getType())
         || Objects.equals("IPM.Schedule.Meeting.Request", messageRestoreItem.getType())
         || Objects.equals("IPM.Schedule.Meeting.Response", messageRestoreItem.getType())
         || Objects.equals("IPM.Schedule.Meeting.Resp.Neg", messageRestoreItem.getType())
         || Objects.equals("IPM.Schedule.Meeting.Resp.Pos", messageRestoreItem.getType())
         || Objects.equals("IPM.Schedule.Meeting.Resp.Tent", messageRestoreItem.getType()))
        {
            messageRestoreItem.setType(null);
        }
        // create message item
        Item ewsItem;
        // Only IPM.Post becomes a PostItem; every other class, including null, becomes an
        // EmailMessage.
        if (Objects.equals("IPM.Post", messageRestoreItem.getType())) {
            ewsItem = new PostItem(service);
        } else {
            ewsItem = new EmailMessage(service);
        }
        // message item type
        ewsItem.setItemClass(messageRestoreItem.getType());
        // message item common properties
        ewsItem.setSubject(messageRestoreItem.getSubject());
        ewsItem.setImportance(EwsUtil.convertImportance(messageRestoreItem.getImportance()));
        // Non-draft messages get two extra tagged properties: an integer set to 1 and a system
        // time taken from the row's sent date. Drafts get neither.
        if (!messageRow.isDraft()) {
            ewsItem.setExtendedProperty(new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_MESSAGE_FLAGS, MapiPropertyType.Integer), 1);
            ewsItem.setExtendedProperty(new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_CLIENT_SUBMIT_TIME, MapiPropertyType.SystemTime), new DateTime(messageRow.getSent()).toDate());
        }
        // The received time is set for every message from the row's received timestamp. The
        // OriginalExternalId property that follows must keep the same definition as in
        // findEwsItemByOriginalExternalIdProperty, or an already restored copy is never found.
        ewsItem.setExtendedProperty(new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_MESSAGE_DELIVERY_TIME, MapiPropertyType.SystemTime), new DateTime(messageRow.getReceived().getTime()).toDate());
        // set ewsItem original external Id
        ewsItem.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, OutlookUtil.PID_ORIGINAL_EXTERNAL_ID, MapiPropertyType.String), messageRow.getExternalId());
        // Categories are set only when present and non-empty.
        if (     messageRestoreItem.getCategories() != null
              && !messageRestoreItem.getCategories().isEmpty() ) {
            ewsItem.setCategories(new StringList(messageRestoreItem.getCategories()));
        }
        ewsItem.setBody(EwsUtil.convertBody(messageRestoreItem.getBody()));
        // message item specific properties
        if (ewsItem instanceof PostItem) {
            // Post items carry only read state, from and sender; recipients, receipt requests and
            // flags are not set for them.
            PostItem postItem = (PostItem)ewsItem;
            postItem.setIsRead(messageRow.isRead());
            postItem.setFrom(EwsUtil.getEmailAddress(messageRestoreItem.getFrom() ));
            postItem.setSender(EwsUtil.getEmailAddress(messageRestoreItem.getSender()));
        } else {
            EmailMessage messageItem = (EmailMessage) ewsItem;
            messageItem.setIsRead(messageRow.isRead());
            messageItem.setIsReadReceiptRequested(messageRow.isReadReceiptRequested());
            messageItem.setIsDeliveryReceiptRequested(messageRow.isDeliveryReceiptRequested());
            messageItem.setFrom(EwsUtil.getEmailAddress(messageRestoreItem.getFrom()));
            messageItem.setSender(EwsUtil.getEmailAddress(messageRestoreItem.getSender()));
            // Recipient lists are never null here, because prepareMessageItem fills any missing
            // ones from the database.
            for (Contact contact : messageRestoreItem.getToRecipients()) {
                messageItem.getToRecipients().add(EwsUtil.getEmailAddress(contact));
            }
            for (Contact contact : messageRestoreItem.getBccRecipients()) {
                messageItem.getBccRecipients().add(EwsUtil.getEmailAddress(contact));
            }
            for (Contact contact : messageRestoreItem.getCcRecipients()) {
                messageItem.getCcRecipients().add(EwsUtil.getEmailAddress(contact));
            }
            // Only COMPLETE (value 1) and FLAGGED (value 2) set the integer flag property; other
            // or missing statuses leave it unset.
            if (Objects.nonNull(messageRestoreItem.getFlag())
                    && Objects.nonNull(messageRestoreItem.getFlag().getFlagStatus())) {
                if (Objects.equals(messageRestoreItem.getFlag().getFlagStatus(), FlagStatus.COMPLETE)) {
                    messageItem.setExtendedProperty(
                            new ExtendedPropertyDefinition(OutlookUtil.PR_FLAG_STATUS,
                                    MapiPropertyType.Integer),
                            1
                    );
                } else if (Objects.equals(messageRestoreItem.getFlag().getFlagStatus(), FlagStatus.FLAGGED)) {
                    messageItem.setExtendedProperty(
                            new ExtendedPropertyDefinition(OutlookUtil.PR_FLAG_STATUS,
                                    MapiPropertyType.Integer),
                            2
                    );
                }
            }
        }
        return ewsItem;
    }

    /**
     * Prepares Message object from message row data.
     *
     * @param messageRow Message to prepare
     * @return Prepared Message for EWS
     */
    private Message prepareMessageItem(MessageRow messageRow) {
        // The parameter shadows the field, but restoreData always passes that same field.
        RecipientRow filter = new RecipientRow();
        filter.setMessageId(messageRow.getId());
        // Recipient rows are loaded once and filtered per type below.
        List<RecipientRow> recipientList = getSessionFactory().getDaoFactory().getRecipientDao().getRows(filter);

        // The stored message is read through the file DAO using a fresh copy of the row fetched by
        // id and the recovery point, with the V3 format chosen from the point.
        Message message = getSessionFactory().getDaoFactory().getFileDao().read(
                getSessionFactory().getDaoFactory().getMessageDao().get(messageRow.getId()),
                pointRow,
            Message.class,
            SessionUtil.isV3(getSessionFactory(), pointRow),
            BlobPrefix.OFFICE365_MAIL
        );
        // Graph event message types are cleared so that the item is not restored with these type
        // names.
        if (Objects.equals(message.getType(), "#microsoft.graph.eventMessageRequest")
        || Objects.equals(message.getType(), "#microsoft.graph.eventMessage")) {
            message.setType(null);
        }
        // Row values override blob values; this is how a subject renamed by checkBehavior reaches
        // the new item.
        message.setRead(messageRow.isRead());
        message.setSubject(messageRow.getSubject());
        message.setImportance(messageRow.getImportance());
        message.setHasAttachments(messageRow.hasAttachment());
        message.setReadReceiptRequested(messageRow.isReadReceiptRequested());
        message.setDeliveryReceiptRequested(messageRow.isDeliveryReceiptRequested());
        // add recipients from the database when they are missing in the stored message
        if (Objects.isNull(message.getToRecipients())) {
            // getRecipients returns an empty list when no rows of a type exist, so all three
            // recipient fields are non-null after these steps.
            message.setToRecipients(getRecipients(recipientList, RecipientType.TO));
        }
        if (Objects.isNull(message.getCcRecipients())) {
            message.setCcRecipients(getRecipients(recipientList, RecipientType.CC));
        }
        if (Objects.isNull(message.getBccRecipients())) {
            message.setBccRecipients(getRecipients(recipientList, RecipientType.BCC));
        }
        // add sender data from the database when it is missing in the stored message
        if (Objects.isNull(message.getFrom())) {
            // From and sender take the first matching row, or stay null when there is none.
            message.setFrom(
                    getRecipients(recipientList, RecipientType.FROM).stream()
                            .findFirst()
                            .orElse(null)
            );
        }
        if (Objects.isNull(message.getSender())) {
            message.setSender(
                    getRecipients(recipientList, RecipientType.SENDER).stream()
                            .findFirst()
                            .orElse(null)
            );
        }
        // clear unsupported/loading fields
        message.setLastModifiedDateTime(null);
        // Server-assigned ids, timestamps, links and bodies from the backup are cleared so they
        // are not carried into the new item.
        message.setInternetMessageId(null);
        message.setReceivedDateTime(null);
        message.setCreatedDateTime(null);
        message.setConversationId(null);
        message.setParentFolderId(null);
        message.setSentDateTime(null);
        message.setBodyPreview(null);
        message.setUniqueBody(null);
        message.setChangeKey(null);
        message.setInReplyTo(null);
        message.setWebLink(null);
        message.setDraft(null);
        message.seteTag(null);
        message.setId(null);
        //
        getSessionFactory().log("prepare", messageRow);
        return message;
    }

    /**
     * @param recipientList DB recipients
     * @param type Recipients type
     *
     * @return filtered O365 recipients
     */
    private List<Contact> getRecipients(List<RecipientRow> recipientList, RecipientType type) {
        // Builds one Contact per row of the given type, with address and display name. Rows of
        // other types are dropped, and the result is an empty list when none match.
        return recipientList.stream()
                .filter(n -> Objects.equals(n.getType(), type))
                .map(n -> {
                    EmailAddress emailAddress = new EmailAddress();
                    emailAddress.setAddress(n.getAddress());
                    emailAddress.setName(n.getName());
                    Contact contact = new Contact();
                    contact.setEmailAddress(emailAddress);
                    return contact;
                })
                .collect(Collectors.toList());
    }

    /**
     * Apply previously remembered behavior
     *
     * @param item EWS {@link Item}
     * @return {@code false} if new message should be created
     * @throws ServiceLocalException when fail
     */
    private boolean checkBehavior(Item item) throws ServiceLocalException {
        // Returns true when restoreData must stop for this message and false when a new item
        // should be created. A null item means no copy exists.
        if (Objects.nonNull(item)) {
            String type = item.getItemClass();
            getSessionFactory().info("Destination {} exists!", type);
            // apply overwrite behavior
            switch (overwriteBehaviour) {
                // SKIP stops without counting the message as processed.
                case SKIP: {
                    getSessionFactory().info("Skip {}!", type);
                    return true;
                }
                case OVERWRITE: {
                    // OVERWRITE never deletes in public folders; those messages are skipped
                    // without being counted.
                    if (FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())) {
                        getSessionFactory().info("Skip {}!", type);
                        return true;
                    }
                    // Other policy folders are skipped too, but counted as processed.
                    if (isUnmodifiedPolicyFolder()) {
                        getSessionFactory().info("Skip {}!", type);
                        OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType()).getProcessedCount().incrementAndGet();
                        return true;
                    }
                    try {
                        getSessionFactory().info("Remove {}!", type);
                        // The existing item is hard-deleted before the new one is saved; on
                        // success the switch breaks and false is returned.
                        item.delete(DeleteMode.HardDelete);
                    } catch (Throwable e) {
                        CommonException.ignore(e);
                        String errorDescription, warning;
                        // A known refusal message gets a fixed description, while other failures
                        // reuse the exception text. Both add an error390 warning and skip the
                        // message.
                        if (e.getMessage().contains("Object cannot be deleted")) {
                            errorDescription = "Some items could not be recovered because Microsoft does not allow " +
                                    "removing existing items for the specific overwrite behaviour";
                            warning = String.format("Skip \"%s\" message because Microsoft does not allow removing inside the specific folder", messageRow.getSubject());
                        } else {
                            errorDescription = e.getMessage();
                            warning = String.format("Failed to remove existing message \"%s\": %s", messageRow.getSubject(), e.getMessage());
                        }
                        getSessionFactory().warn(warning);
                        getSessionFactory().addWarning(
                                NotificationService.ID.error390,
                                new ExtendedInfo()
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                        .setInternalId(messageRow.getExternalId())
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(sourceParentFolderRow.getDisplayName())
                                        .setSystemErrorCode(NotificationService.ID.error390.name())
                                        .setErrorDescription(errorDescription)
                        );
                        return true;
                    }
                    break;
                }
                case RENAME: {
                    // RENAME keeps the existing item and writes a new subject, computed by
                    // Office365Util.rename with MAX_MESSAGE_SUBJECT_LENGTH as its limit, into messageRow before
                    // returning false; prepareMessageItem then uses that subject.
                    String rename = Office365Util.rename(messageRow.getSubject(), OutlookUtil.MAX_MESSAGE_SUBJECT_LENGTH);
                    getSessionFactory().info("Rename {} \"{}\" => \"{}\"!", type, messageRow.getSubject(), rename);
                    messageRow.setSubject(rename);
                }
            }
        } else {
            getSessionFactory().info("Destination item NOT exists!");
        }
        return false;
    }

    /**
     * Searches the given folder for at most one item whose OriginalExternalId property, subject
     * and received time all equal the row's values, and returns null when none match. A copy whose
     * subject or received time differs is not found.
     */
    private Item findEwsItemByOriginalExternalIdProperty(ExchangeService service, FolderId orgFolderId) throws Exception {
        getSessionFactory().log("attempt to find original message", messageRow);

        ExtendedPropertyDefinition extIdProp = new ExtendedPropertyDefinition(
                DefaultExtendedPropertySet.PublicStrings,
                OutlookUtil.PID_ORIGINAL_EXTERNAL_ID,
                MapiPropertyType.String
        );
        SearchFilter filterExternalId = new SearchFilter.IsEqualTo(extIdProp, messageRow.getExternalId());
        SearchFilter filterSubject = new SearchFilter.IsEqualTo(ItemSchema.Subject, messageRow.getSubject());
        SearchFilter filterReceivedDate = new SearchFilter.IsEqualTo(ItemSchema.DateTimeReceived, messageRow.getReceived());

        SearchFilter.SearchFilterCollection filters = new SearchFilter.SearchFilterCollection(
                LogicalOperator.And, filterExternalId, filterSubject, filterReceivedDate
        );

        // A null result from findItems is replaced with an empty result, and the item list is read
        // through valueOrEmpty, so no match yields null.
        FindItemsResults<Item> findResults = CommonUtils.valueOrDefault(
                service.findItems(orgFolderId, filters, new ItemView(1)),
                FindItemsResults<Item>::new
        );

        return CommonUtils.valueOrEmpty(findResults.getItems()).stream().findFirst().orElse(null);
    }

}
