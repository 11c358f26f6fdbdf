/*
 * Restores a backed-up item's attachments onto an existing Exchange item through EWS.
 * recoverAttachments drives the work and relinks the target at most once when the server reports
 * it was modified, while runRecoverAttachments turns each stored row into an EWS attachment and
 * groups them into size-limited batches for restoreAttachment. restoreAttachment sends a batch and
 * retries failures, falls back to one-by-one sends, or skips with a warning. The set of processed
 * row ids survives every retry and relink pass, so an attachment already created is never sent
 * twice. Subclasses supply the item type label, the blob prefix and the counters.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.util.RepositoryUtil;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.data.BlobPrefix;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.service.ServiceResult;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.response.CreateAttachmentResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;

import org.apache.mina.util.Base64;
import org.joda.time.DateTime;

/**
 * Generic over the attachment row type so the same flow serves any subclass's rows. An instance
 * keeps per-run state (processed ids, batch mode), so it is meant for one target item.
 */
@SuppressWarnings({"SameParameterValue"})
public abstract class EwsItemAttachmentRecoveryWorker<R extends AbstractAttachmentRow>
{
    // Limit on the summed attachment sizes per createAttachments call, 20 MiB = 20971520. A single
    // attachment above it is always sent on its own.
    private static final long MAX_BATCH_SIZE_BYTES = 20L * 1024L * 1024L; //20Mb

    // Used only when a row has no name; the type string picks which default applies.
    private static final String DEFAULT_ITEM_ATTACHMENT_NAME = "item attachment.eml";
    private static final String DEFAULT_FILE_ATTACHMENT_NAME = "file attachment.dat";
    // Fragment of a server error message that means the target item changed; it is matched in both
    // recoverAttachments and restoreAttachment to trigger a relink.
    private static final String RELINK_ITEM_ERROR_MSG = "Reload the item and try again";

    private final OutlookSessionFactory<?, ?> sessionFactory;
    private final ExchangeService exchangeService;
    private final PointRow pointRow;
    private final FolderRow parentFolderRow;
    // Item that owns the recovered attachments; its id is used for every create call, relink and
    // warning id.
    private final Item targetItem;
    // Rows to restore, kept in order. Their ids fill processedItemAttachmentIds, and their
    // prepared blobs are deleted after each pass.
    private final List<R> attachmentRows;
    // When true, an attachment that exhausts retries, or hits a non-repeatable error, is skipped
    // with a warning instead of failing the whole item.
    private final boolean skipFailedAttachments = ApplicationContextProvider.getBoolProperty("ewsRecoveryMailboxSkipFailedAttachments", false);
    // Not final: restoreAttachment turns it off after a failed multi-attachment batch, so every
    // later attachment in this worker is sent one at a time.
    private boolean recoveryAttachmentInBatch = ApplicationContextProvider.getBoolProperty("ewsRecoveryMailboxAttachmentInBatch", true);
    // Ids of rows already created, or deliberately skipped after an internal server error.
    // runRecoverAttachments checks this set so a retry after relink resends only the rest.
    private final Set<String> processedItemAttachmentIds = new HashSet<>();

    // Stores collaborators only; the property-driven flags above are read at construction, so
    // changes to those properties take effect for new workers.
    public EwsItemAttachmentRecoveryWorker(OutlookSessionFactory<?, ?> sessionFactory,
                                           ExchangeService exchangeService,
                                           PointRow pointRow,
                                           FolderRow parentFolderRow,
                                           Item targetItem,
                                           List<R> attachmentRows)
    {
        this.sessionFactory = sessionFactory;
        this.exchangeService = exchangeService;
        this.pointRow = pointRow;
        this.parentFolderRow = parentFolderRow;
        this.targetItem = targetItem;
        this.attachmentRows = attachmentRows;
    }

    // Retries the whole recovery at most once after relinking; any other CommonException ends the
    // loop by return or rethrow.
    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "ConstantConditions"})
    public void recoverAttachments()
    {
        getSessionFactory().info("Item ({}) has {} attachment items!", getItemType(), attachmentRows.size());

        // With no rows the method returns before building a collection or touching the server, and
        // the finally cleanup never runs.
        if (attachmentRows.isEmpty())
        {
            return;
        }

        // First pass uses a fresh collection owned by targetItem; a relink replaces it with the
        // collection of a newly bound copy.
        AttachmentCollection attachmentCollection = getAttachmentCollection();
        boolean relinkApplied = false;
        do
        {
            // Called at the top of every pass, so a relink retry also goes through the session's
            // abort check.
            getSessionFactory().isAborted();
            try
            {
                runRecoverAttachments(attachmentCollection);
                return;
            }
            catch (CommonException ex)
            {
                // relinkApplied limits relinking to one time: if the modified-item error comes
                // back after a relink, it falls to the last branch and is rethrown.
                if (!relinkApplied && ex.getMessage() != null && ex.getMessage().contains(RELINK_ITEM_ERROR_MSG))
                {
                    getSessionFactory().warn("Target item {} \"{}\" was modified, need to relink it before restore attachments", getItemType(), getTargetItemName());

                    attachmentCollection = relinkAttachmentCollection();
                    relinkApplied = true;
                }
                else if (ex.getMessage() != null && ex.getMessage().contains("The specified object was not found in the store"))
                {
                    getSessionFactory().warn("Target {}: \"{}\" was moved/removed, skip recovery attachments. ID={}", getItemType(), getTargetItemName(), CommonUtils.readValue(() -> targetItem.getId().getUniqueId(), getTargetItemName()));
                    addSkipWarning(null, "Target item was moved/removed", NotificationService.ID.error390);
                    return;
                }
                else
                {
                    throw ex;
                }
            }
            finally
            {
                // Runs after every pass, both success and failure, so the prepared blobs of all
                // rows are deleted even before a relink retry reads them again.
                RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), attachmentRows, getAttachmentBlobPrefix());
            }
        }
        while (true);
    }

    // Walks the rows in order, skipping ones already processed, and packs attachments into batches
    // until adding the next would pass MAX_BATCH_SIZE_BYTES. Example with sizes 8, 8 and 6 MiB:
    // the first two add up to 16 MiB, the third would make 22 MiB, so the 16 MiB batch is sent
    // first and a new batch starts with 6 MiB. Attachments larger than the limit, or any
    // attachment when batch mode is off, go out alone.
    public void runRecoverAttachments(AttachmentCollection attachmentCollection)
    {
        List<Attachment> attachmentsBatch = new ArrayList<>();
        List<R> attachmentRowsBatch = new ArrayList<>();
        long attachmentSize;
        Attachment attachment;

        long currentBatchSize = 0;

        for (R attachmentRow : attachmentRows)
        {
            // Makes the method safe to call again after a relink: rows created in an earlier pass
            // are left out.
            if (processedItemAttachmentIds.contains(attachmentRow.getId()))
            {
                continue;
            }

            getSessionFactory().debug("Try to recover \"{}\" attachment with \"{}\" type", attachmentRow.getName(), attachmentRow.getType());

            // A null size counts as 0, so rows with no recorded size are skipped without a
            // warning.
            if (CommonUtils.valueOrDefault(attachmentRow.getSize(), 0L) <= 0)
            {
                continue;
            }

            attachment = null;
            attachmentSize = 0L;

            // The type strings are stored row values. A row matching neither leaves attachment
            // null and ends up in the empty-content warning below.
            if (Objects.equals(attachmentRow.getType(), "#microsoft.graph.itemAttachment"))
            {
                Pair<ItemAttachment, Long> attachmentPair = prepareItemAttachment(targetItem, attachmentRow);
                attachment = attachmentPair.getOne();
                attachmentSize = attachmentPair.getTwo();
            }
            if (Objects.equals(attachmentRow.getType(), "#microsoft.graph.fileAttachment"))
            {
                // For file attachments the size is the length of the stored Base64 text, not the
                // decoded bytes, so the batch limit is checked against the encoded size (about 4/3
                // of the raw size).
                Pair<FileAttachment, Long> attachmentPair = prepareFileAttachment(attachmentCollection, pointRow, attachmentRow);
                attachment = attachmentPair.getOne();
                attachmentSize = attachmentPair.getTwo();
            }

            if (attachment != null && attachmentSize > 0)
            {
                // Content id and inline flag are copied before sending so inline images keep their
                // references.
                updateAttachmentInfo(attachmentRow, attachment);

                if (attachmentSize <= MAX_BATCH_SIZE_BYTES && recoveryAttachmentInBatch)
                {
                    // The current batch is flushed before adding, so a batch never exceeds the
                    // limit; it can still go out with a single element.
                    if ((currentBatchSize + attachmentSize) > MAX_BATCH_SIZE_BYTES)
                    {
                        restoreAttachment(attachmentRowsBatch, attachmentsBatch);
                        // Every row of a flushed batch is marked processed, including rows that
                        // restoreAttachment skipped or gave up on after handling them itself.
                        attachmentRowsBatch.forEach(row -> processedItemAttachmentIds.add(row.getId()));

                        attachmentsBatch = new ArrayList<>();
                        attachmentRowsBatch = new ArrayList<>();
                        currentBatchSize = 0;
                    }

                    attachmentsBatch.add(attachment);
                    attachmentRowsBatch.add(attachmentRow);

                    currentBatchSize += attachmentSize;
                }
                else
                {
                    // Oversized or one-by-one sends are marked processed right after
                    // restoreAttachment returns without throwing.
                    restoreAttachment(Collections.singletonList(attachmentRow), Collections.singletonList(attachment));
                    processedItemAttachmentIds.add(attachmentRow.getId());
                }
            }
            else
            {
                getSessionFactory().warn("Skip {} attachment with empty content. Name=\"{}\", id={}, size={}", attachmentRow.getType(),
                        attachmentRow.getName(),
                        attachmentRow.getId(),
                        attachmentRow.getSize());
                addSkipWarning(attachmentRow, "with empty content", NotificationService.ID.error390);
            }
        }

        // Sends the last partial batch; without it the tail of the list would never be created.
        if (!attachmentsBatch.isEmpty())
        {
            restoreAttachment(attachmentRowsBatch, attachmentsBatch);
            attachmentRowsBatch.forEach(row -> processedItemAttachmentIds.add(row.getId()));
        }
    }

    // Owner is set so that file attachments added in prepareFileAttachment belong to the target
    // item.
    private AttachmentCollection getAttachmentCollection()
    {
        AttachmentCollection attachmentCollection = new AttachmentCollection();
        attachmentCollection.setOwner(targetItem);
        return attachmentCollection;
    }

    // Binds the target item again, loading only its attachments, and returns that collection so
    // new attachments hang off the current version of the item. Repeatable errors are retried
    // while the counter before increment is at most 20, giving up to 21 waits; all waits use the
    // same attempt value 5, so the delay does not grow. Other errors are wrapped and thrown.
    private AttachmentCollection relinkAttachmentCollection()
    {
        int attempts = 0;
        do
        {
            try
            {
                EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                Item reboundItem = exchangeService.bindToItem(targetItem.getId(), new PropertySet(new PropertyDefinitionBase[]{ItemSchema.Attachments}));
                return reboundItem.getAttachments();
            }
            catch (Exception ex)
            {
                // Last EWS exception is cached on the session before the retry decision.
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                boolean repeatableError = EwsUtil.isRepeatableError(ex);
                if (attempts++ <= 20 && repeatableError)
                {
                    long ewsTimeoutByAttempt = EwsUtil.getEwsTimeoutByAttempt(5);
                    getSessionFactory().info("Retry attempt to bind to {} \"{}\". Waiting {} ms. Exception: {}", getItemType(), getTargetItemName(), ewsTimeoutByAttempt, ex.getMessage());
                    ThreadUtils.sleep(ewsTimeoutByAttempt);
                }
                else
                {
                    throw CommonException.build(ex, "Failed to bind to {}. Exception is not repeatable. Exception: {}", getItemType(), ex.getMessage());
                }
            }
        } while (true);
    }

    // Failures while setting these fields are ignored, so a row lacking a content id still gets
    // restored without it.
    private void updateAttachmentInfo(R attachmentRow, Attachment attachment)
    {
        try
        {
            attachment.setContentId(attachmentRow.getContentId());
            attachment.setIsInline(attachmentRow.isInline());
        }
        catch (Exception ignore)
        {
        }
    }

    // Sends one batch and loops until it settles. When the overall result is Error, successes are
    // counted and marked, internal-server-error items are skipped, and the rest go to
    // handleServerError and are resent in the next pass. Thrown exceptions are split into quota
    // (rethrown), modified item (rethrown for relink), batch fallback, oversize skip, repeatable
    // retry with back-off, or skip/fail by skipFailedAttachments. attempts is shared by both retry
    // paths.
    private void restoreAttachment(List<R> attachmentRowsBatch, List<Attachment> willRestoreAttachments) throws CommonException
    {
        boolean isWaitForRetry = false;
        int attempts = 0;
        try
        {
            do
            {
                getSessionFactory().isAborted();
                try
                {
                    getSessionFactory().info("Try to recover list size: " + willRestoreAttachments.size());

                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                    // The per-response loop below reads rows and attachments by the same index i,
                    // so responses must come back in the order of willRestoreAttachments.
                    ServiceResponseCollection<CreateAttachmentResponse> attachments = this.exchangeService.createAttachments(this.targetItem.getId().getUniqueId(), willRestoreAttachments);

                    // Anything but Error (Success or Warning) counts the whole batch as processed.
                    if (attachments.getOverallResult() != ServiceResult.Error)
                    {
                        getAttachmentDetailedInfo().getProcessedCount().addAndGet(willRestoreAttachments.size());
                        return;
                    }

                    List<Attachment> failureAttachments = new ArrayList<>();
                    List<R> failureAttachmentRows = new ArrayList<>();
                    List<CreateAttachmentResponse> failureResponses = new ArrayList<>();

                    for (int i = 0; i < attachments.getCount(); i++)
                    {
                        CreateAttachmentResponse resp = attachments.getResponseAtIndex(i);
                        if (resp.getResult() == ServiceResult.Success)
                        {
                            getAttachmentDetailedInfo().getProcessedCount().incrementAndGet();
                            processedItemAttachmentIds.add(attachmentRowsBatch.get(i).getId());
                        }
                        else
                        {
                            final String details = resp.getErrorDetails() != null ? resp.getErrorDetails().toString() : null;
                            getSessionFactory().warn("Attachment recovery error: {}, details: {}", resp.getErrorMessage(), StringUtils.isEmpty(details) ? "no details" : details);
                            // Internal server errors are not retried: the attachment is marked
                            // processed and reported, so later passes leave it out.
                            if (isInternalServerErrorResponse(resp))
                            {
                                getSessionFactory().warn("Impossible to restore attachment: \"{}\" on {} \"{}\", error: {}, skip it",
                                        willRestoreAttachments.get(i).getName(), getItemType(), getTargetItemName(), resp.getErrorMessage());

                                addSkipWarning(attachmentRowsBatch.get(i), resp.getErrorMessage(), NotificationService.ID.error390);
                                processedItemAttachmentIds.add(attachmentRowsBatch.get(i).getId());
                            }
                            else
                            {
                                failureAttachments.add(willRestoreAttachments.get(i));
                                failureAttachmentRows.add(attachmentRowsBatch.get(i));
                                failureResponses.add(resp);
                            }
                        }
                    }

                    if (failureAttachments.isEmpty())
                    {
                        return;
                    }
                    else
                    {
                        // Throws unless every failure is a back-off or retried-count mismatch and
                        // fewer than 20 attempts are used; otherwise the next pass resends only
                        // the failed pairs, without waiting here.
                        handleServerError(failureResponses, attempts);
                        willRestoreAttachments = failureAttachments;
                        attachmentRowsBatch = failureAttachmentRows;
                        attempts++;
                    }

                }
                catch (Exception ex)
                {
                    // Quota errors go straight to the caller with no retry, so the whole recovery
                    // stops.
                    if (ex instanceof CommonException && Objects.equals(ExceptionCode.MS_API_QUOTA_EXCEEDED, ((CommonException) ex).getCode()))
                    {
                        throw (CommonException) ex;
                    }
                    else
                    {
                        if (ex.getMessage() != null && ex.getMessage().contains(RELINK_ITEM_ERROR_MSG))
                        {
                            // Wrapped so recoverAttachments sees the message text and relinks the
                            // item.
                            throw CommonException.build(ex);
                        }

                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);

                        List<Attachment> unresolvedAttachments = new ArrayList<>();
                        List<R> unresolvedAttachmentRows = new ArrayList<>();

                        // After a partial success the call may have thrown midway, so only pairs
                        // not yet in processedItemAttachmentIds stay in the retry set.
                        for (int i = 0; i < attachmentRowsBatch.size(); i++)
                        {
                            if (!processedItemAttachmentIds.contains(attachmentRowsBatch.get(i).getId()))
                            {
                                unresolvedAttachments.add(willRestoreAttachments.get(i));
                                unresolvedAttachmentRows.add(attachmentRowsBatch.get(i));
                            }
                        }

                        if (unresolvedAttachmentRows.isEmpty())
                        {
                            CommonException.ignore(ex);
                            return;
                        }

                        willRestoreAttachments = unresolvedAttachments;
                        attachmentRowsBatch = unresolvedAttachmentRows;

                        // Each recursive call has its own attempts counter and wait flag. Since
                        // the flag was switched off first, nested calls never split again.
                        if (recoveryAttachmentInBatch && willRestoreAttachments.size() > 1)
                        {
                            getSessionFactory().warn("Impossible to restore attachments in batch, error: {}, will try to restore one by one", ex.getMessage());
                            recoveryAttachmentInBatch = false;
                            for (int i = 0; i < willRestoreAttachments.size(); i++)
                            {
                                restoreAttachment(Collections.singletonList(attachmentRowsBatch.get(i)), Collections.singletonList(willRestoreAttachments.get(i)));
                                processedItemAttachmentIds.add(attachmentRowsBatch.get(i).getId());
                            }
                            return;
                        }

                        // Only the first attachment is reported here; in this branch the list
                        // holds one item unless batch mode was already off.
                        if (EwsUtil.isItemExceedsMaxSize(ex)) //if item size exceeds max allowable then quit without error
                        {
                            CommonException.ignore(ex);
                            getSessionFactory().warn("Impossible to restore attachment: \"{}\", error: {}, (ignored exception), skip it",
                                    willRestoreAttachments.get(0).getName(),
                                    ex.getMessage());
                            addSkipWarning(attachmentRowsBatch.get(0), ex.getMessage(), NotificationService.ID.error3901);
                            return;
                        }

                        boolean repeatableError = EwsUtil.isRepeatableError(ex);
                        // Post-increment allows retries at attempts 0 through 20, so the 22nd
                        // consecutive repeatable failure falls through to skip or throw.
                        if (attempts++ <= 20 && repeatableError)
                        {
                            // Only one worker per session holds the shared wait-for-retry flag;
                            // this call claims it once and keeps it across retries, others call
                            // checkWaitForRetry instead.
                            if (isWaitForRetry || getSessionFactory().isWaitForRetry().compareAndSet(false, true))
                            {
                                if (!isWaitForRetry)
                                {
                                    isWaitForRetry = true;
                                    getSessionFactory().info("Wait for retry flag is set for recover attachment {} \"{}\"", getItemType(), getTargetItemName());
                                }
                            }
                            else
                            {
                                getSessionFactory().checkWaitForRetry();
                            }

                            // Delay is computed from the incremented attempt count, so it follows
                            // the number of failures so far.
                            long ewsTimeoutByAttempt = EwsUtil.getEwsTimeoutByAttempt(attempts);
                            getSessionFactory().info("Retry attempt to recover {} \"{}\". Attempt {}. Waiting {} ms. Exception: {}",
                                    getItemType(), getTargetItemName(), attempts, ewsTimeoutByAttempt, ex.getMessage());
                            ThreadUtils.sleep(ewsTimeoutByAttempt);
                        }
                        else if (skipFailedAttachments)
                        {
                            CommonException.ignore(ex);
                            getSessionFactory().warn("Impossible to restore attachment: \"{}\", error: {}, (ignored exception), skip it",
                                    willRestoreAttachments.get(0).getName(),
                                    ex.getMessage());
                            addSkipWarning(attachmentRowsBatch.get(0), ex.getMessage(), NotificationService.ID.error390);
                            return;
                        }
                        else
                        {
                            throw CommonException.build(ex, "Failed to recovery {}. Max attempts {} reached. Exception: {}", getItemType(), attempts, ex.getMessage());
                        }
                    }
                }
            }
            while (true);
        }
        finally
        {
            // Releases the session flag only if this call claimed it, on every exit path including
            // exceptions.
            if (isWaitForRetry)
            {
                getSessionFactory().isWaitForRetry().compareAndSet(true, false);
                getSessionFactory().info("Wait for retry flag is released for recover attachment {} \"{}\"", getItemType(), getTargetItemName());
            }
        }
    }

    // Reads the stored attachment and decodes its Base64 content into a file attachment added to
    // the given collection. When the read fails with the CONVERT code it falls back to the raw
    // stored bytes, and then the size is the real byte count; any other CommonException
    // propagates.
    protected Pair<FileAttachment, Long> prepareFileAttachment(AttachmentCollection collection, PointRow pointRow, R attachmentRow)
    {
        FileAttachment fileAttachment;
        long size;
        try
        {
            com.company.office365.outlook.gate.model.item.Attachment<?> att = getSessionFactory().getDaoFactory().getFileDao().read(attachmentRow, pointRow, com.company.office365.outlook.gate.model.item.Attachment.class, true, getAttachmentBlobPrefix());
            fileAttachment = collection.addFileAttachment(getItemAttachmentName(attachmentRow), Base64.decodeBase64(att.getContentBytes().getBytes(StandardCharsets.UTF_8)));
            size = att.getContentBytes().length();
        }
        catch (CommonException ex)
        {
            if (!Objects.equals(ExceptionCode.CONVERT, ex.getCode()))
            {
                throw ex;
            }

            byte[] bytes = getSessionFactory().getDaoFactory().getFileDao().readFull(attachmentRow, pointRow, true, getAttachmentBlobPrefix());
            fileAttachment = collection.addFileAttachment(getItemAttachmentName(attachmentRow), bytes);
            size = bytes.length;
        }
        return new ImmutablePair<>(fileAttachment, size);
    }

    // Builds an item attachment from the stored MIME bytes, marks the inner item with an integer
    // extended property of value 1, and names it via getItemAttachmentName. Any failure is logged
    // and reported, and the pair returned may have a null attachment, which runRecoverAttachments
    // then treats as empty content.
    private Pair<ItemAttachment, Long> prepareItemAttachment(Item parentItem, R attachmentRow)
    {
        EwsUtil.ItemAttachmentProvider itemAttachment = null;
        long size = 0L;
        try
        {

            byte[] bytes = readItemAttachmentMimeBytes(attachmentRow);
            size = bytes.length;

            itemAttachment = new EwsUtil.ItemAttachmentProvider(parentItem);
            itemAttachment.setName(getItemAttachmentName(attachmentRow));

            // Inner item is created against the provider, so it belongs to the attachment rather
            // than to a mailbox folder.
            Item itemAsAttachment = new Item(itemAttachment);
            itemAsAttachment.setMimeContent(new MimeContent(StandardCharsets.UTF_8.name(), bytes));
            itemAsAttachment.setExtendedProperty(new ExtendedPropertyDefinition(OutlookUtil.PID_TAG_MESSAGE_FLAGS, MapiPropertyType.Integer), 1);

            itemAttachment.setItem(itemAsAttachment);

        }
        catch (Exception ex)
        {
            CommonException.ignore(ex);
            getSessionFactory().warn("Impossible to recovery attachment: {}, error: {}, will be skipped", attachmentRow.getName(), ex.getMessage());
            addSkipWarning(attachmentRow, ex.getMessage(), NotificationService.ID.error390);
        }
        return new ImmutablePair<>(itemAttachment, size);
    }

    // Same read-then-fallback rule as prepareFileAttachment: Base64 content normally, raw full
    // bytes when the read fails with CONVERT.
    private byte[] readItemAttachmentMimeBytes(R attachmentRow)
    {
        try
        {
            com.company.office365.outlook.gate.model.item.Attachment<?> content = getSessionFactory().getDaoFactory().getFileDao().read(attachmentRow, pointRow, com.company.office365.outlook.gate.model.item.Attachment.class, true, getAttachmentBlobPrefix());
            return Base64.decodeBase64(content.getContentBytes().getBytes(StandardCharsets.UTF_8));
        }
        catch (CommonException ex)
        {
            if (!Objects.equals(ExceptionCode.CONVERT, ex.getCode()))
            {
                throw ex;
            }

            return getSessionFactory().getDaoFactory().getFileDao().readFull(attachmentRow, pointRow, true, getAttachmentBlobPrefix());
        }
    }

    // Subject access throws when the property is not loaded on the item, and the name then becomes
    // "unknown" for logs and warnings.
    private String getTargetItemName()
    {
        try
        {
            return targetItem.getSubject();
        }
        catch (ServiceLocalException e)
        {
            return "unknown";
        }
    }

    protected abstract String getItemType();

    protected abstract BlobPrefix getAttachmentBlobPrefix();

    protected abstract DetailedInfo getAttachmentDetailedInfo();

    private OutlookSessionFactory<?, ?> getSessionFactory()
    {
        return sessionFactory;
    }

    // Null or empty names fall back by type: the item type string gives "item attachment.eml", any
    // other type "file attachment.dat".
    private String getItemAttachmentName(final AbstractAttachmentRow attachmentRow)
    {
        if (StringUtils.isEmpty(attachmentRow.getName()))
        {
            if (Objects.equals(attachmentRow.getType(), "#microsoft.graph.itemAttachment"))
            {
                return DEFAULT_ITEM_ATTACHMENT_NAME;
            }
            else
            {
                return DEFAULT_FILE_ATTACHMENT_NAME;
            }
        }
        return attachmentRow.getName();
    }

    // Fails once attempts reaches 20, and throws on the first response that is not a back-off
    // error and lacks the count-mismatch text. The quota check runs first for each response.
    private void handleServerError(final List<CreateAttachmentResponse> responses, final int attempts)
    {
        if (attempts >= 20)
        {
            throw CommonException.build("Cannot create attachments: Max attempts reached");
        }

        if (responses == null || responses.isEmpty())
        {
            return;
        }

        for (CreateAttachmentResponse response : responses)
        {
            EwsUtil.checkIsQuotaExceededErrorInServiceResponse(response);
            if (!EwsUtil.checkIsBackOffMillisecondsErrorResponse(response)
                    && !response.getErrorMessage().contains("The count of retried attachments is not equal to the count of original results"))
            {
                throw CommonException.build("Cannot create attachment: \"%s\"", response.getErrorMessage());
            }
        }
    }

    // Plain substring test on the error message; a null message counts as empty and never matches.
    private boolean isInternalServerErrorResponse(CreateAttachmentResponse response)
    {
        return CommonUtils.valueOrEmpty(response.getErrorMessage()).contains("An internal server error occurred. The operation failed.");
    }

    // Builds a warning at item level (null row) or attachment level. Example: folder path "Inbox",
    // subject "Report", attachment "a.pdf" gives location "Inbox/Report/a.pdf". When the item's
    // unique id cannot be read, the subject is used in the internal id in its place.
    private void addSkipWarning(final R attachmentRow, final String skipReason, final NotificationService.ID notificationId)
    {
        // Without a parent folder row, "Inbox" is used for both the id prefix and the path.
        String folderRowExternalId = parentFolderRow != null ? parentFolderRow.getExternalId() : "Inbox";
        String internalId = String.join("/", folderRowExternalId, CommonUtils.readValue(() -> targetItem.getId().getUniqueId(), getTargetItemName()));
        String folderPath = parentFolderRow != null ? OutlookUtil.getFullFolderPath(getSessionFactory(), parentFolderRow) : "Inbox";
        String path = String.join("/", folderPath, getTargetItemName());
        String sourceObject = getTargetItemName();

        if (attachmentRow != null)
        {
            internalId = String.join("/", internalId, attachmentRow.getId());
            path = String.join("/", path, attachmentRow.getName());
            sourceObject = attachmentRow.getName();
        }

        getSessionFactory().addWarning(notificationId, new ExtendedInfo().setLocation(path)
                .setInternalId(internalId)
                .setDateTime(DateTime.now())
                .setSourceObject(sourceObject)
                .setSystemErrorCode(notificationId.name())
                .setErrorDescription("Impossible to recovery attachment: " + skipReason));
    }
}
