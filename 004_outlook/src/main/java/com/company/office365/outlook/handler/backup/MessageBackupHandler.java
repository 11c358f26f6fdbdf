/*
 * Backs up the mail messages of one backup point. backupItems pages through the stored folder rows
 * and reads each mail folder's messages from the remote mail API. In incremental mode it compares
 * them with the last savepoint and keeps only the changed or new ones, saves their blobs and rows,
 * and queues attachment downloads on an AttachmentBackup worker. Messages left over are then
 * marked deleted. Removed, superseded, uncertain and unsafe ids build up in the handler's maps
 * during the pass, and notifyRemovedContent drains them only after voidHandle has finished the
 * backup, filled in zero sizes and waited for the attachment worker.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.OutsidePropertyProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.handler.backup.worker.AttachmentBackup;
import com.company.office365.outlook.util.MessageWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * The handler keeps mutable per-run state in its maps and sets, so one instance serves one backup
 * pass; the run order is fixed by voidHandle.
 */
public class MessageBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {
    /**
     * Column indexes handed to OutlookUtil.showDifference to report how stored and fetched
     * messages differ; they are kept in the order shown, with the inference classification placed
     * after flagged.
     */
    public static final int[] MESSAGE_CHECKSUM_INDEXES = new int[]{MessageRow.EXTERNAL_ID_INDEX,
            MessageRow.SUBJECT_INDEX, MessageRow.FOLDER_ID_INDEX, MessageRow.RECEIVED_INDEX, MessageRow.SENT_INDEX,
            MessageRow.CREATED_INDEX, MessageRow.MODIFIED_INDEX, MessageRow.IMPORTANCE_INDEX,
            MessageRow.HAS_ATTACHMENT_INDEX, MessageRow.READ_INDEX, MessageRow.DRAFT_INDEX, MessageRow.FLAGGED_INDEX,
            MessageRow.INFERENCE_CLASSIFICATION_INDEX, MessageRow.READ_RECEIPT_REQUESTED_INDEX,
            MessageRow.DELIVERY_RECEIPT_REQUESTED_INDEX, MessageRow.CATEGORIES_INDEX};

    /**
     * Page size for the folder query in backupItems; the offset grows by this value on each round.
     */
    protected final int folderLimit = 500;
    /**
     * Page size for the zero-size message query in loadExtendedMessageProps.
     */
    protected final int messageLimit = 500;

    protected PointRow pointRow;
    /**
     * Passed to OutlookUtil.getFolderIds to choose which folder ids bound the previous-backup
     * filter.
     */
    protected FolderType folderType;
    /**
     * Maps a stored row id to the id of the row that replaces it; supersede fills it, and
     * notifyDroppedContent passes it on and then empties it.
     */
    protected final Map<String, String> supersededMessageIds = new LinkedHashMap<>();
    /**
     * Minimal copies of rows found missing, keyed by external id, so a later record for the same
     * external id overwrites the earlier one.
     */
    protected final Map<String, MessageRow> removedMessages = new LinkedHashMap<>();
    /**
     * Every row id seen for an external id, so when two rows share an external id both ids still
     * get their attachments notified.
     */
    protected final Map<String, Set<String>> removedMessageOwnerIds = new LinkedHashMap<>();
    /**
     * External id to the folder ids where the message's state is uncertain; only the key set
     * reaches drainRemovableCandidates, and a key is removed once its folder set becomes empty.
     */
    protected final Map<String, Set<String>> uncertainMessageFolderIds = new HashMap<>();
    /**
     * Folders where a message could not be listed or fetched; messages in these folders are never
     * marked deleted, and a non-empty set is reported to withholdRemovals.
     */
    protected final Set<String> unsafeMessageFolderIds = new HashSet<>();
    /**
     * Lazily cached setting read by isReuseUnchangedAttachmentsEnabled; null means it has not been
     * read yet.
     */
    private volatile Boolean reuseUnchangedAttachments;

    public MessageBackupHandler(PointRow pointRow,
                                FolderType folderType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
    }

    @Override
    protected void voidHandle() {
        OutlookSessionFactory<?, ?> sessionFactory = getSessionFactory();
        sessionFactory.getDetailedMessages().started();
        sessionFactory.getDetailedMessageAttachments().started();
        AttachmentBackup<MailAttachmentRow> attachmentBackup = createAttachmentBackup();
        try {
            // A null folder means every mail folder of the point is processed.
            TransactionalProvider.wrap(() -> backupItems(attachmentBackup, null),
                    getSessionFactory());
            // Runs after the transaction so that it reads the rows backupItems has just saved.
            loadExtendedMessageProps();
        } catch (Throwable th) {
            // On failure the worker's pending queue is dropped, so the waitComplete call in
            // finally does not download attachments for a failed run; the error is rethrown
            // wrapped.
            attachmentBackup.clearQueues();
            throw CommonException.build(th);
        } finally {
            waitComplete(attachmentBackup);
        }
        // Skipped when an exception escapes, so the collected removal state is never acted on for
        // a failed run.
        notifyRemovedContent();
    }

    protected void notifyRemovedContent() {
        OutlookSessionFactory<?, ?> sessionFactory = getSessionFactory();
        // Only stream repositories get removal notices; for any other repository the collected
        // state is discarded.
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            removedMessages.clear();
            removedMessageOwnerIds.clear();
            uncertainMessageFolderIds.clear();
            supersededMessageIds.clear();

            return;
        }

        // Waits for the asynchronous body and recipient row saves queued in backupItems before
        // removals are computed.
        ApplicationContextProvider.getBean(RowSaverProcess.class).await(sessionFactory);
        // When withholdRemovals says yes, the removal candidates and their owner ids are dropped,
        // but uncertain ids and superseded ids are kept for the calls that follow.
        if (OutlookUtil.withholdRemovals(sessionFactory, !unsafeMessageFolderIds.isEmpty(),
                                         removedMessages.size(), "messages")) {
            removedMessages.clear();
            removedMessageOwnerIds.clear();
        }

        // Returns the rows that may really be notified as removed, using the candidate map and the
        // uncertain external ids; the numbers are column indexes passed through unchanged.
        List<MessageRow> removed = OutlookUtil.drainRemovableCandidates(sessionFactory,
                                                                        pointRow,
                                                                        sessionFactory.getDaoFactory().getMessageDao(),
                                                                        new MessageRow(),
                                                                        MessageRow.EXTERNAL_ID_INDEX,
                                                                        MessageRow.FOLDER_ID_INDEX,
                                                                        MessageRow.POINT_ID_INDEX,
                                                                        MessageRow.STATUS_INDEX,
                                                                        removedMessages,
                                                                        uncertainMessageFolderIds.keySet());
        // Row ids whose attachments must be notified, taken only for the rows that were actually
        // returned as removable.
        List<String> ownerIds = drainRemovedMessageOwnerIds(removed);
        // Sends owner ids in batches of 100, so 250 ids go out as [0,100), [100,200) and
        // [200,250).
        for (int fromIndex = 0; fromIndex < ownerIds.size(); fromIndex += 100) {
            OutlookUtil.notifyRemovedMailAttachments(sessionFactory,
                                                     pointRow,
                                                     ownerIds.subList(fromIndex,
                                                                      Math.min(fromIndex + 100,
                                                                               ownerIds.size())));
        }
        // Each removed message also gets its own blob notice under the mail prefix.
        for (MessageRow messageRow : removed) {
            OutlookUtil.notifyRemovedBlob(sessionFactory, pointRow, messageRow,
                                          BlobPrefix.OFFICE365_MAIL);
        }
        // Superseded messages are handled last, after the removed ones.
        notifyDroppedContent();
    }

    /**
     * Stores only id, external id and folder id; recording the same external id twice keeps the
     * latest row but collects both row ids in removedMessageOwnerIds.
     */
    protected void recordRemovedMessage(MessageRow messageRow) {
        MessageRow candidate = new MessageRow();
        candidate.setId(messageRow.getId());
        candidate.setExternalId(messageRow.getExternalId());
        candidate.setFolderId(messageRow.getFolderId());
        removedMessages.put(candidate.getExternalId(), candidate);
        removedMessageOwnerIds.computeIfAbsent(candidate.getExternalId(), key -> new LinkedHashSet<>())
                .add(messageRow.getId());
    }

    /**
     * Collects, in order and without duplicates, the owner ids of the rows that
     * drainRemovableCandidates returned, then clears the map so ids of rows that were not returned
     * are dropped rather than carried over.
     */
    private List<String> drainRemovedMessageOwnerIds(List<MessageRow> removed) {
        Set<String> ownerIds = new LinkedHashSet<>();
        for (MessageRow messageRow : removed) {
            Set<String> ids = removedMessageOwnerIds.remove(messageRow.getExternalId());
            if (ids != null) {
                ownerIds.addAll(ids);
            }
        }
        removedMessageOwnerIds.clear();

        return new ArrayList<>(ownerIds);
    }

    /**
     * A confirmed removal is recorded and its folder is taken out of the uncertain set for that
     * external id.
     */
    protected void recordConfirmedRemovedMessage(MessageRow messageRow) {
        recordRemovedMessage(messageRow);
        clearUncertainMessage(messageRow.getFolderId(), messageRow.getExternalId());
    }

    /**
     * One external id can be uncertain in several folders at once.
     */
    protected void markUncertainMessage(String folderId, String externalId) {
        uncertainMessageFolderIds.computeIfAbsent(externalId, key -> new HashSet<>())
                .add(folderId);
    }

    /**
     * Removes one folder and drops the key once no folder is left, so only ids that are still
     * uncertain reach drainRemovableCandidates.
     */
    protected void clearUncertainMessage(String folderId, String externalId) {
        Set<String> folderIds = uncertainMessageFolderIds.get(externalId);
        if (folderIds != null) {
            folderIds.remove(folderId);
            if (folderIds.isEmpty()) {
                uncertainMessageFolderIds.remove(externalId);
            }
        }
    }

    /**
     * Passes the stored-to-replacement id pairs so the attachments of replaced rows can be
     * dropped, then resets the map.
     */
    protected void notifyDroppedContent() {
        OutlookSessionFactory<?, ?> sessionFactory = getSessionFactory();
        OutlookUtil.notifyDroppedMailAttachments(sessionFactory, pointRow, supersededMessageIds);
        supersededMessageIds.clear();
    }

    /**
     * Marks the new row as a modification and records which stored row it replaces.
     */
    protected void supersede(MessageRow stored, MessageRow replacement) {
        replacement.setStatus(Status.MODIFY);
        supersededMessageIds.put(stored.getId(), replacement.getId());
    }

    /**
     * Finds the active rows of this point whose size is 0 and asks the API for each message with
     * the item-size expansion and only its id selected. Every request for a page is issued before
     * the results are collected. The size is written back only when the response holds a non-zero
     * size. Paging stops at the first empty page.
     */
    protected void loadExtendedMessageProps() {
        OutlookSessionFactory<?, ?> sessionFactory = getSessionFactory();
        UserRow userRow = sessionFactory.peekCachedValue(UserRow.class);
        MessageRow messageFilter = new MessageRow();
        messageFilter.setPointId(pointRow.getId());
        messageFilter.setStatus(Status.ACTIVE);
        messageFilter.setSize(0L);
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(messageLimit);
        List<Pair<MessageRow, ProcessHolder<Pair<GateCriteria, SessionFactory>, Message>>> holders = new ArrayList<>();
        List<MessageRow> messageRows;
        do {
            messageRows = sessionFactory.getDaoFactory().getMessageDao()
                    .getRows(messageFilter, daoCriteriaBuilder);
            int updated = 0;
            for (MessageRow messageRow : messageRows) {
                holders.add(Pair.of(messageRow,
                                    sessionFactory.getGateFactory().getMessageGate().getHolder(
                                            Office365Util.createCriteriaV1(
                                                            String.join("/",
                                                                        "users", userRow.getExternalId(),
                                                                        "messages", messageRow.getExternalId()))
                                                    .setParam("$expand", OutlookUtil.getExpandItemSize())
                                                    .setParam("$select", "id"))));
            }
            // Drains the holders for this page before the next page is read, taking whichever
            // request has finished first rather than waiting in request order.
            while (!holders.isEmpty()) {
                sessionFactory.isAborted();
                Pair<MessageRow, ProcessHolder<Pair<GateCriteria, SessionFactory>, Message>> pair =
                        holders.stream().filter(n -> n.getRight().isFinished())
                                .findFirst()
                                .orElse(null);
                if (Objects.isNull(pair)) {
                    // Polls once a second while no request has finished yet.
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                    continue;
                }
                holders.remove(pair);

                MessageRow messageRow = pair.getLeft();
                MessageWrapper messageWrapper = MessageWrapper.wrap(sessionFactory, pointRow,
                                                                    messageRow.getFolderId(), true,
                                                                    pair.getRight().getResult(), false);
                // A size that is still zero leaves the row untouched.
                if (messageWrapper.getItem().getSize() == 0L) {
                    continue;
                }
                messageRow.setSize(messageWrapper.getItem().getSize());
                // Updates only the size column, matching on the id column.
                sessionFactory.getDaoFactory().getMessageDao()
                        .update(messageRow,
                                DaoCriteria.newBuilder()
                                        .setModifyColumns(RowUtils.buildColumns(MessageRow.class,
                                                                                MessageRow.SIZE_INDEX))
                                        .setFilterColumns(RowUtils.buildColumns(MessageRow.class,
                                                                                MessageRow.ID_INDEX))
                                        .build());
                updated++;
            }
            // The offset moves forward by the limit minus the rows given a size here, which no
            // longer match the Size=0 filter, so the next round asks for the following page.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                                                 + daoCriteriaBuilder.getLimit().longValue() - updated);
        } while (!messageRows.isEmpty());
    }

    /**
     * The message stat closes first; the attachment stat closes only after the worker has drained,
     * because the worker keeps counting into it until then.
     */
    protected void waitComplete(AttachmentBackup<MailAttachmentRow> attachmentBackup) {
        getSessionFactory().getDetailedMessages().finished();
        attachmentBackup.waitComplete();
        getSessionFactory().getDetailedMessageAttachments().finished();
    }

    /**
     * Ties the generic attachment worker to mail attachments: the blob prefix, the attachment
     * stat, and the lookup and reuse test for attachments of the previous backup.
     */
    protected AttachmentBackup<MailAttachmentRow> createAttachmentBackup() {
        return new AttachmentBackup<MailAttachmentRow>(getSessionFactory(),
                                                       pointRow) {
            @Override
            protected BlobPrefix getPrefix() {
                return BlobPrefix.OFFICE365_MAIL_ATTACHMENT;
            }

            @Override
            protected DetailedInfo getStat() {
                return MessageBackupHandler.this.getSessionFactory().getDetailedMessageAttachments();
            }

            @Override
            protected Map<String, MailAttachmentRow> loadPreviousRows(String previousParentId) {
                return MessageBackupHandler.this.loadPreviousAttachments(previousParentId);
            }

            @Override
            protected boolean isReusable(MailAttachmentRow previousRow, MailAttachmentRow attachmentRow) {
                return MessageBackupHandler.this.isReusableAttachment(previousRow, attachmentRow);
            }
        };
    }

    /**
     * Returns the previous item's attachments keyed by external id, leaving out rows without an
     * external id and keeping the first row when ids repeat. When reuse is not allowed or the
     * lookup fails, an empty map is returned, which makes every attachment download again.
     */
    Map<String, MailAttachmentRow> loadPreviousAttachments(String previousItemId) {
        if (!isAttachmentReuseAllowed()) {
            return Collections.emptyMap();
        }
        try {
            return getSessionFactory().getDaoFactory().getMailAttachmentDao()
                    .getRows(Collections.singletonList(previousItemId))
                    .stream()
                    .filter(n -> StringUtils.notEmpty(n.getExternalId()))
                    .collect(Collectors.toMap(MailAttachmentRow::getExternalId,
                                              Function.identity(),
                                              (left, right) -> left));
        } catch (Exception ex) {
            CommonException.ignore(ex);
            getSessionFactory().info("Failed to load the previous attachments of \"{}\", download them again: {}",
                                     previousItemId, ex.getMessage());

            return Collections.emptyMap();
        }
    }

    /**
     * An attachment is reused only when EwsItemBackupHandler finds it unchanged and its earlier
     * blob still exists on disk with a length above zero.
     */
    boolean isReusableAttachment(MailAttachmentRow previousRow, MailAttachmentRow attachmentRow) {
        return EwsItemBackupHandler.isUnchangedAttachment(previousRow, attachmentRow) &&
                hasStoredBlob(previousRow);
    }

    /**
     * Any exception while resolving the file counts as no stored blob, so the attachment is
     * downloaded again.
     */
    private boolean hasStoredBlob(MailAttachmentRow previousRow) {
        try {
            File file = getSessionFactory().getDaoFactory().getFileDao()
                    .getTargetFile(previousRow, pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);

            return Objects.nonNull(file) && file.isFile() && file.length() > 0;
        } catch (Exception ex) {
            CommonException.ignore(ex);

            return false;
        }
    }

    /**
     * Reuse needs all three conditions: an incremental point, a SaaS repository and the setting
     * turned on.
     */
    private boolean isAttachmentReuseAllowed() {
        return Objects.equals(BackupType.INCREMENTAL, pointRow.getType()) &&
                ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory()) &&
                isReuseUnchangedAttachmentsEnabled();
    }

    /**
     * Drafts never reuse attachments; for other messages this is the stored row id set by
     * markModifiedMessages, or null when no stored row matched.
     */
    protected String getAttachmentReuseItemId(MessageWrapper messageWrapper) {
        if (messageWrapper.getItem().isDraft()) {
            return null;
        }

        return messageWrapper.getPreviousItemId();
    }

    /**
     * Reads the setting once and then keeps it; two threads that both see null may each read it,
     * and both store the same kind of value.
     */
    protected boolean isReuseUnchangedAttachmentsEnabled() {
        if (Objects.isNull(reuseUnchangedAttachments)) {
            reuseUnchangedAttachments = OutsidePropertyProvider.isReuseUnchangedAttachments(getSessionFactory());
        }

        return reuseUnchangedAttachments;
    }

    /**
     * A null folderRowForProcess processes every mail folder; otherwise only the folder with the
     * same id is processed, and in incremental mode message rows outside it are deleted at the
     * end.
     */
    protected void backupItems(AttachmentBackup<MailAttachmentRow> attachmentBackup,
                               FolderRow folderRowForProcess) {
        OutlookSessionFactory<?, ?> sessionFactory = getSessionFactory();
        MessageRow messageFilter = new MessageRow();
        // Bounds the previous-backup preparation to the folder ids chosen for folderType through
        // the folder id column.
        messageFilter.setColumnValue(MessageRow.FOLDER_ID_INDEX,
                                     OutlookUtil.getFolderIds(sessionFactory, pointRow, folderType));
        RepositoryUtil.preparePreviousBackups(getSessionFactory(),
                                              pointRow,
                                              messageFilter,
                                              sessionFactory.getDaoFactory().getMessageDao(),
                                              null);
        // Folder rows are read in pages; the loop ends when a page comes back empty.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(folderLimit);
        List<FolderRow> folderRows;
        do {
            folderRows = sessionFactory.getDaoFactory().getFolderDao()
                    .getRecursiveFull(pointRow, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                                                 + daoCriteriaBuilder.getLimit().longValue());
            for (FolderRow folderRow : folderRows) {
                // Skips deleted folders, non-mail folders, and any folder other than the requested
                // one when a single folder was asked for.
                if (Objects.equals(folderRow.getStatus(), Status.DELETE) ||
                        !Objects.equals(folderRow.getType(), FolderType.MAIL) ||
                        !(Objects.isNull(folderRowForProcess) ||
                                Objects.equals(folderRow.getId(), folderRowForProcess.getId()))) {
                    continue;
                }
                sessionFactory.info("Process folder \"{}\" => \"{}\"",
                                    folderRow.getDisplayName(), folderRow.getExternalId());

                // The user row must already be cached on the session factory, because its external
                // id builds every request path here.
                UserRow userRow = sessionFactory.peekCachedValue(UserRow.class);
                Folder folder = sessionFactory.getGateFactory().getFolderGate()
                        .get(Office365Util.createCriteriaV1(
                                String.join("/", "users",
                                            userRow.getExternalId(),
                                            "mailFolders",
                                            folderRow.getExternalId())));
                // A folder missing remotely is only warned about; none of its messages are listed
                // or saved in this pass.
                if (Objects.isNull(folder)) {
                    sessionFactory.warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
                    continue;
                }
                GateCriteria criteria = getMessageCriteria(userRow, folderRow);

                // Called by the iterator for pages it cannot read; it marks the folder unsafe and
                // reports the skipped messages.
                Consumer<SkipItem> callbackCorruptedMessage =
                        getConsumerForCorruptedMessage(folderRow,
                                                       Office365Util.getPathValue(criteria));

                // Message ids already seen in this folder, so a message returned again on a later
                // page is not saved twice.
                Set<String> messageIds = new HashSet<>();
                IteratorGate<Message> iteratorGate = sessionFactory.getGateFactory().getMessageGate().bind(criteria);
                while (iteratorGate.hasNext()) {
                    List<Message> messages = iteratorGate.next(callbackCorruptedMessage);

                    // Only messages accepted by OutlookUtil.allowBackupMessage go on to the repeat
                    // check and the saves below.
                    messages = messages.stream()
                            .filter(OutlookUtil::allowBackupMessage)
                            .collect(Collectors.toList());
                    messages.removeIf(message -> messageIds.contains(message.getId()));
                    messageIds.addAll(messages.stream().map(BaseResponse::getId).collect(Collectors.toSet()));
                    // Pages left empty after filtering cause no database work.
                    if (messages.isEmpty()) {
                        continue;
                    }

                    // Incremental runs wrap the reduced field set first; the full message is
                    // fetched later, and only for messages that changed.
                    List<MessageWrapper> messageWrappers = convertMessages(folderRow, messages,
                                                                           pointRow.getType() ==
                                                                                   BackupType.INCREMENTAL);
                    if (pointRow.getType() == BackupType.INCREMENTAL) {
                        // Looks up the stored rows in the temporary last savepoint by external id,
                        // then drops deleted rows and rows from other folders, so a message moved
                        // from another folder counts as new here.
                        List<MessageRow> existsMessages =
                                sessionFactory.getDaoFactory().getMessageDao().getTempLastSavepoint(
                                        messageWrappers.stream()
                                                .map(MessageWrapper::getItem)
                                                .map(MessageRow::getExternalId)
                                                .collect(Collectors.toList()));

                        sessionFactory.info("Found \"{}\" messages!", existsMessages.size());
                        existsMessages.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
                        existsMessages.removeIf(n -> !Objects.equals(n.getFolderId(), folderRow.getId()));
                        sessionFactory.info("Filtered result \"{}\" messages!", existsMessages.size());

                        // A stored row that matches on the checksum column counts as
                        // unchanged; what happens to it depends on the repository type.
                        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                            Iterator<MessageWrapper> iterator = messageWrappers.iterator();
                            while (iterator.hasNext()) {
                                MessageWrapper wrapper = iterator.next();
                                if (RowUtils.contains(existsMessages, wrapper.getItem(),
                                                      MessageRow.CHECKSUM_INDEX)) {
                                    // On stream repositories an unchanged message and each of its
                                    // stored attachments are reported as not changed, the
                                    // attachments counted as processed, then the message is removed
                                    // from the list to save; the page count below counts it.
                                    sessionFactory.getPipeProvider().fileNotChanged(wrapper.getItem(), pointRow,
                                                                                    BlobPrefix.OFFICE365_MAIL);
                                    // Handling mail attachments
                                    MailAttachmentRow mailAttachmentFilter = new MailAttachmentRow();
                                    // The stored row with the same external id supplies the
                                    // message id used to look up its attachments; the match is
                                    // certain because contains just found it.
                                    mailAttachmentFilter.setMessageId(
                                            existsMessages.stream()
                                                    .filter(n -> Objects.equals(n.getExternalId(), wrapper.getItem().getExternalId()))
                                                    .findFirst()
                                                    .get()
                                                    .getId());
                                    List<MailAttachmentRow> mailAttachmentRows =
                                            sessionFactory.getDaoFactory().getMailAttachmentDao()
                                                    .getRows(mailAttachmentFilter);
                                    for (MailAttachmentRow mailAttachmentRow : mailAttachmentRows) {
                                        sessionFactory.getPipeProvider().fileNotChanged(mailAttachmentRow, pointRow,
                                                                                        BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                                        sessionFactory.getDetailedMessageAttachments().getProcessedCount()
                                                .incrementAndGet();
                                    }
                                    // Remove from list for backup
                                    iterator.remove();
                                }
                            }
                        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
                            // SaaS repositories only drop unchanged messages from the list, with
                            // no per-file notice.
                            messageWrappers.removeIf(n -> RowUtils.contains(existsMessages, n.getItem(),
                                                                            MessageRow.CHECKSUM_INDEX));
                        } else {
                            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
                        }
                        sessionFactory.info("Different checksum \"{}\" messages!", messageWrappers.size());
                        OutlookUtil.showDifference(getSessionFactory(),
                                                   getSessionFactory().getDaoFactory().getMessageDao(),
                                                   existsMessages, messageWrappers,
                                                   MESSAGE_CHECKSUM_INDEXES, MessageRow.EXTERNAL_ID_INDEX);

                        // Replaces the minimal wrappers with full ones; messages that cannot be
                        // fetched are left out and their folder is marked unsafe.
                        messageWrappers = getFullMessageData(
                                criteria.getPath(),
                                folderRow, messageWrappers);

                        // Changed messages are linked to the rows they replace, then every matched
                        // stored row of this page, unchanged ones included, is removed from the
                        // temporary savepoint.
                        markModifiedMessages(existsMessages, messageWrappers);
                        sessionFactory.getDaoFactory().getMessageDao().deleteTempLastSavepoint(
                                existsMessages.stream()
                                        .map(MessageRow::getId)
                                        .collect(Collectors.toList()));
                    }
                    for (MessageWrapper messageWrapper : messageWrappers) {
                        // The blob is saved first, and the returned size is kept on the wrapper;
                        // the blob is then cleared to free memory before the rows are written.
                        messageWrapper.setSize(sessionFactory.getDaoFactory().getFileDao().save(
                                messageWrapper.getBlob(), pointRow, messageWrapper.getItem(),
                                BlobPrefix.OFFICE365_MAIL));
                        messageWrapper.setBlob(null);
                        sessionFactory.log("store blob", messageWrapper.getItem());
                    }

                    sessionFactory.info("Received: \"{}\" save \"{}\" messages!",
                                        messages.size(), messageWrappers.size());
                    sessionFactory.getDaoFactory().getMessageDao()
                            .save(messageWrappers.stream()
                                          .map(MessageWrapper::getItem)
                                          .collect(Collectors.toList()));
                    // Processed counts every message of the page that passed filtering, while
                    // saved counts only the rows actually written.
                    getSessionFactory().getDetailedMessages().getProcessedCount().addAndGet(messages.size());
                    getSessionFactory().getDetailedMessages().getSavedCount().addAndGet(messageWrappers.size());

                    for (MessageWrapper messageWrapper : messageWrappers) {
                        // Queues one attachment listing per saved message, up to 999 entries per
                        // request, under the new row id, with the previous item id that allows
                        // reuse.
                        attachmentBackup.backup(getSessionFactory().getGateFactory().getAttachmentGate()
                                                    .listHolder(Office365Util.createCriteriaV1(
                                                                        String.join("/", "users",
                                                                                    userRow.getExternalId(),
                                                                                    "messages",
                                                                                    messageWrapper.getItem().getExternalId(),
                                                                                    "attachments"))
                                                                        .setParam("$select",
                                                                                  AttachmentBackup.ATTACHMENT_OUT_COLUMNS)
                                                                        .setParam("$top", 999),
                                                                null,
                                                                null),
                                                messageWrapper.getItem().getId(),
                                                getAttachmentReuseItemId(messageWrapper));
                        // Body and recipient rows are saved asynchronously; notifyRemovedContent
                        // waits for those saves through RowSaverProcess.await.
                        messageWrapper.getBodyRows()
                                .forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class)
                                        .handle(Pair.of(getSessionFactory(), n)));
                        messageWrapper.getRecipientRows()
                                .forEach(n -> ApplicationContextProvider.getBean(RowSaverProcess.class)
                                        .handle(Pair.of(getSessionFactory(), n)));
                    }

                    // Total of the blob sizes returned by the saves above; it is added to the
                    // session's processed size.
                    long processedSize = messageWrappers.stream()
                            .mapToLong(AbstractWrapper::getSize)
                            .sum();
                    sessionFactory.info("Processed messages size: \"{}\", count: \"{}\", total: \"{}\"",
                                        ConverterUtils.formatSize(processedSize),
                                        messageWrappers.size(),
                                        getSessionFactory().getDetailedMessages().getSavedCount().get());
                    sessionFactory.getProcessedSize().addAndGet(processedSize);
                }
            }
        } while (!folderRows.isEmpty());

        // For a single-folder incremental run, message rows of every other folder are deleted from
        // this table.
        if ((Objects.nonNull(folderRowForProcess)) &&
                Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            sessionFactory.getDaoFactory().getSystemDao()
                    .update("DELETE FROM \"_OutlookMessages\" WHERE \"FolderId\" != :FolderId;",
                            new MapSqlParameterSource()
                                    .addValue("FolderId", folderRowForProcess.getId()));
        }

        // Stored messages not met in this pass are marked deleted and recorded as removal
        // candidates, except those in unsafe folders, which are skipped by returning false.
        OutlookUtil.filterAndWriteRemainingAsDeleted(sessionFactory, pointRow,
                sessionFactory.getDaoFactory().getMessageDao(), MessageRow.ID_INDEX,
                messageRow -> {
                    if (unsafeMessageFolderIds.contains(messageRow.getFolderId())) {
                        return false;
                    }
                    recordRemovedMessage(messageRow);
                    OutlookUtil.markMessageDeleted(sessionFactory, pointRow, messageRow);
                    return true;
                }, "messages");
    }

    /**
     * Pairs each fetched wrapper with the stored row that matches on the external id column; a
     * match marks the new row as a modification and records the stored id for attachment reuse.
     */
    void markModifiedMessages(List<MessageRow> existsMessages,
                              List<MessageWrapper> messageWrappers) {
        messageWrappers.forEach(n -> {
            MessageRow stored = RowUtils.search(existsMessages, n.getItem(),
                                                MessageRow.EXTERNAL_ID_INDEX);
            if (Objects.nonNull(stored)) {
                supersede(stored, n.getItem());
                n.setPreviousItemId(stored.getId());
            }
        });
    }

    /**
     * Builds the folder's message listing request with the Prefer headers from
     * getPreferHeaders(500). Incremental runs select only the listed fields for the comparison,
     * while full runs take the default fields.
     */
    private GateCriteria getMessageCriteria(UserRow userRow, FolderRow folderRow) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                                                                           "users", userRow.getExternalId(),
                                                                           "mailFolders", folderRow.getExternalId(),
                                                                           "messages"))
                .setHeader("Prefer", OutlookUtil.getPreferHeaders(500));
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            criteria.setParam("$select",
                              String.join(",",
                                          "id",
                                          "changeKey",
                                          "sentDateTime",
                                          "receivedDateTime",
                                          "lastModifiedDateTime",
                                          "createdDateTime",
                                          "hasAttachments",
                                          "subject",
                                          "importance",
                                          "isRead",
                                          "isDraft",
                                          "flag",
                                          "isReadReceiptRequested",
                                          "inferenceClassification",
                                          "isDeliveryReceiptRequested"));
        }

        return criteria;
    }

    /**
     * Fetches each message on its own from the listing path plus its external id. When retries are
     * used up the folder is marked unsafe and the message is skipped. Any other failure leaves the
     * message null, which also marks the folder unsafe and logs the row. Fetched messages are
     * wrapped with full info.
     */
    private List<MessageWrapper> getFullMessageData(String basePath, FolderRow folderRow, List<MessageWrapper> messageWrappers) {
        List<MessageWrapper> wrappers = new ArrayList<>();
        for (MessageWrapper wrapper : messageWrappers) {
            MessageRow messageRow = wrapper.getItem();
            GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                                                                               Office365Util.getPathValue(basePath),
                                                                               messageRow.getExternalId()));
            Message message = null;
            try {
                message = getSessionFactory().getGateFactory().getMessageGate().get(criteria);
            } catch (Throwable th) {
                String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
                String messageInfo = StringUtils.getDetails(messageRow.getSubject(), messageRow.getExternalId());
                String details = String.join("/", path, messageInfo);
                if (OutlookUtil.isRetryReached(th, getSessionFactory(), details)) {
                    unsafeMessageFolderIds.add(folderRow.getId());
                    continue;
                }
            }

            if (Objects.isNull(message)) {
                unsafeMessageFolderIds.add(folderRow.getId());
                getSessionFactory().log("Message not found or corrupted", messageRow);
                continue;
            }

            wrappers.addAll(convertMessages(folderRow, Collections.singletonList(message), false));
        }

        return wrappers;
    }

    /**
     * Every skip marks the folder unsafe. A 404 status switches the error id and reason. Without
     * $top and $skip in the failed URL, one warning with the URL is added. Otherwise the same page
     * is fetched again with only id and subject selected, so that each skipped message can be
     * named.
     */
    protected Consumer<SkipItem> getConsumerForCorruptedMessage(FolderRow folderRow, String basePath) {
        return skipItem -> {
            unsafeMessageFolderIds.add(folderRow.getId());
            String url = skipItem.getUrl();
            NotificationService.ID errorId = NotificationService.ID.error276;
            String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);

            String skipReason = String.format("Skip without retrieving message details: \"%s\"",
                                              StringUtils.getDetails(path, url));

            if (Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
                errorId = NotificationService.ID.error327;
                skipReason = String.format("Skip message in folder: \"%s\" because 404 NOT_FOUND", path);
                getSessionFactory().warn(skipReason);
            }

            getSessionFactory().warn("Skip message in folder: \"{}\"", path);
            String topValue = Office365Util.getUrlParamValue(url, "$top");
            String skipValue = Office365Util.getUrlParamValue(url, "$skip");
            if (Objects.isNull(topValue) || Objects.isNull(skipValue)) {
                getSessionFactory().addWarning(errorId,
                                               new ExtendedInfo()
                                                       .setLocation(path)
                                                       .setInternalId(url)
                                                       .setDateTime(DateTime.now())
                                                       .setSourceObject("")
                                                       .setSystemErrorCode(errorId.name())
                                                       .setErrorDescription(skipReason));
                getSessionFactory().warn(skipReason);

                return;
            }
            // Repeats the failed page window: the $top value sets the page size and the same $skip
            // value is sent.
            GateCriteria detectCriteria = Office365Util.createCriteriaV1(basePath, Integer.parseInt(topValue))
                    .setParam("$skip", Integer.valueOf(skipValue))
                    .setParam("$select", "id,subject");
            IteratorGate<Message> bind = getSessionFactory().getGateFactory().getMessageGate().bind(detectCriteria);
            // Only the first page of the repeated query is read, which matches the window of the
            // failed request.
            if (bind.hasNext()) {
                List<Message> messages = bind.next();
                for (Message message : messages) {
                    getSessionFactory().addWarning(errorId,
                                                   new ExtendedInfo()
                                                           .setLocation(String.join("/", path, message.getSubject()))
                                                           .setInternalId(detectCriteria.getUri())
                                                           .setDateTime(DateTime.now())
                                                           .setSourceObject(message.getSubject())
                                                           .setSystemErrorCode(errorId.name()));
                    String messageInfo = StringUtils.wrapRoundBrackets(detectCriteria.getUri());
                    if (Objects.nonNull(message)) {
                        messageInfo = StringUtils.getDetails(message.getSubject(), message.getId());
                    }
                    getSessionFactory().warn("Skip message: \"{}\"", String.join("/", path, messageInfo));
                }
            } else {
                // When the repeated query returns nothing, one warning for the whole failed URL is
                // added instead.
                getSessionFactory().addWarning(errorId,
                                               new ExtendedInfo()
                                                       .setLocation(path)
                                                       .setInternalId(url)
                                                       .setDateTime(DateTime.now())
                                                       .setSourceObject("")
                                                       .setSystemErrorCode(errorId.name()));
                getSessionFactory().warn("Skip without retrieving message: \"{}\"",
                                         StringUtils.getDetails(path, url));
            }
        };
    }

    /**
     * Wraps each message for the given folder, checking for abort before each one; minimalInfo is
     * true only for the incremental first pass.
     */
    private List<MessageWrapper> convertMessages(FolderRow folderRow, List<Message> messages, boolean minimalInfo) {
        List<MessageWrapper> wrappers = new ArrayList<>();
        for (Message message : messages) {
            getSessionFactory().isAborted();
            MessageWrapper wrapper = MessageWrapper.wrap(getSessionFactory(), pointRow,
                                                         folderRow.getId(), minimalInfo, message, false);
            wrappers.add(wrapper);
        }

        return wrappers;
    }
}
