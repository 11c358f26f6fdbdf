/*
 * Downloads attachment content for rows taken from an input queue of criteria/row pairs, and
 * forwards each successful stream, keyed by its row, to an output queue. The loop in work keeps
 * polling until the queue is empty and the shared finished flag is set. For each item, process
 * repeats the request, waiting for the server's retry-after delay between tries. On each failure
 * it decides whether to skip the item with a warning, stop after too many attempts, or try again.
 * Subclasses can override handleNotFound to take over resource-not-found failures.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessHolder;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ContentLoader<R extends Row, S extends OutlookSessionFactory<?, ?>>
        extends AbstractLoader<InputStream, R, S> {

    /**
     * Retry limit checked against the post-incremented attempts counter: failures 1 to 21 see 0 to
     * 20 and pass, so the check first trips on the 22nd counted failure, when attempts is already
     * 21.
     */
    private static final int MAX_ATTEMPTS = 20;

    /**
     * Receives one holder per loaded row, carrying the row and its content stream.
     */
    private BlockingQueue<ProcessHolder<R, InputStream>> outputQueue;

    public ContentLoader(S sessionFactory,
                         BlockingQueue<ProcessHolder<Pair<GateCriteria, R>, InputStream>> inputQueue,
                         BlockingQueue<ProcessHolder<R, InputStream>> outputQueue, AtomicBoolean finished) {
        super(sessionFactory, inputQueue, finished);
        this.outputQueue = outputQueue;
    }

    @Override
    protected void work() {
        // The finished flag is consulted only when a poll returns nothing, so items still queued
        // are all processed before the loop exits.
        while (true) {
            ProcessHolder<Pair<GateCriteria, R>, InputStream> holder = QueueUtils.shortPoll(getAttachments());
            if (Objects.isNull(holder)) {
                if (isFinished() && getAttachments().isEmpty()) {
                    break;
                } else {
                    continue;
                }
            }
            process(holder);
        }
    }

    @Override
    protected void complete(ProcessHolder<Pair<GateCriteria, R>, InputStream> holder) {
        // The output holder drops the criteria and keeps only the row; an error is carried over as
        // its message wrapped in a RuntimeException.
        R row = holder.getHolder().getRight();
        ProcessHolder<R, InputStream> output = new ProcessHolder<>(row);
        if (holder.hasError()) {
            output.failed(new RuntimeException(holder.getErrorMessage()));
        } else {
            output.successful(holder.getResult());
        }
        QueueUtils.offer(output, outputQueue);
    }

    /**
     * Hook for resource-not-found failures: returning true ends processing of the item, while this
     * default false lets the skip and retry logic below continue.
     */
    protected boolean handleNotFound(ProcessHolder<Pair<GateCriteria, R>, InputStream> holder) {
        return false;
    }

    protected void process(ProcessHolder<Pair<GateCriteria, R>, InputStream> holder) {
        R row = holder.getHolder().getRight();
        // Counts failures across loop passes; it advances only in the gateway-timeout check and
        // after an exception that was not skipped.
        int attempts = 0;
        do {
            // Both headers are set again on the same criteria object before every request.
            GateCriteria criteria = holder.getHolder().getLeft()
                    .setHeader("Accept-Charset", StandardCharsets.UTF_8.displayName())
                    .setHeader("Accept", "application/octet-stream");
            ResponseEntity<InputStream> responseEntity = null;
            try {
                responseEntity = getSessionFactory().getGateFactory().getAttachmentGate()
                        .get(criteria, new ParameterizedTypeReference<InputStream>() {
                        });
                // The status is cast to HttpStatus, and validateResponse decides whether it counts
                // as success.
                HttpStatus httpStatus = (HttpStatus) responseEntity.getStatusCode();
                if (!validateResponse(httpStatus)) {
                    getSessionFactory().info("Received HTTP status: \"{}\"", httpStatus);

                    // Because of short-circuit evaluation only a gateway timeout advances the
                    // counter here; other rejected statuses retry without counting. The exception
                    // thrown here lands in the catch block below, which closes the body and sleeps
                    // once more.
                    if (Objects.equals(HttpStatus.GATEWAY_TIMEOUT, httpStatus) && attempts++ > MAX_ATTEMPTS) {
                        throw CommonException.newBuilder()
                                .setCode(ExceptionCode.RETRY_REACHED)
                                .build();
                    }

                    // The unused body stream is closed before waiting for the delay named in the
                    // response headers.
                    StreamUtils.close(responseEntity.getBody());

                    ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity.getHeaders()), TimeUnit.SECONDS);
                    continue;
                }
                // Only this path calls complete, so only successful loads are offered to the
                // output queue.
                holder.successful(responseEntity.getBody());
                complete(holder);
                return;
            } catch (Throwable th) {

                // responseEntity is still null when the request itself threw, so there is no body
                // to close and no retry-after header to honour.
                if (Objects.nonNull(responseEntity)) {
                    StreamUtils.close(responseEntity.getBody());
                    ThreadUtils.sleep(RestUtil.getRetryAfter(responseEntity.getHeaders()), TimeUnit.SECONDS);
                }

                // A FileNotFoundException as the underlying reason is reported as a file detected
                // as malware on the repository host; the item gets an error302 warning and is
                // never retried.
                if (ThrowableUtils.getReason(th) instanceof FileNotFoundException) {
                    String details;
                    String attachmentName = "";
                    // For mail and calendar attachments the location is built as folder
                    // path/subject/attachment name, e.g. "Inbox/Report/q1.pdf"; other rows fall
                    // back to details from the exception message and request URI, with an empty
                    // source name.
                    if (row instanceof MailAttachmentRow) {

                        MailAttachmentRow attachmentRow = (MailAttachmentRow) row;
                        MessageRow messageRow = getSessionFactory().getDaoFactory().getMessageDao().get(attachmentRow.getMessageId());
                        FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(messageRow.getFolderId());

                        details = String.join("/",
                                OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                                messageRow.getSubject(),
                                attachmentRow.getName());

                        attachmentName = attachmentRow.getName();
                    } else if (row instanceof CalendarAttachmentRow) {
                        CalendarAttachmentRow calendarAttachmentRow = (CalendarAttachmentRow) row;
                        CalendarRow calendarRow = getSessionFactory().getDaoFactory().getCalendarDao().get(calendarAttachmentRow.getCalendarId());
                        FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(calendarRow.getFolderId());
                        details = String.join("/",
                                OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                                calendarRow.getSubject(),
                                calendarAttachmentRow.getName());
                        attachmentName = calendarAttachmentRow.getName();
                    } else {
                        details = StringUtils.getDetails(th.getMessage(), criteria.getUri());
                    }

                    String skipReason = String.format("File detected as malware on repo host \"%s\"! Skip...", details);
                    getSessionFactory().warn(skipReason);

                    getSessionFactory()
                            .addWarning(NotificationService.ID.error302, new ExtendedInfo()
                                    .setLocation(details)
                                    .setInternalId(criteria.getUri())
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(attachmentName)
                                    .setSystemErrorCode(NotificationService.ID.error302.name())
                                    .setErrorDescription(skipReason));

                    if (getSessionFactory().isDebug()) {
                        getSessionFactory().error(th);
                    }

                    return;
                }

                // Any other CommonException on a mail attachment, including the RETRY_REACHED one
                // thrown above, is reported as error276 and the item is skipped. The warning uses
                // the exception's description, or its message when the description is empty.
                if (th instanceof CommonException && row instanceof MailAttachmentRow) {
                    CommonException ex = (CommonException) th;
                    MailAttachmentRow attachmentRow = (MailAttachmentRow) row;
                    MessageRow messageRow = getSessionFactory().getDaoFactory().getMessageDao().get(attachmentRow.getMessageId());
                    FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(messageRow.getFolderId());

                    String details = String.join("/",
                            OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow),
                            messageRow.getSubject(),
                            attachmentRow.getName());

                    String attachmentName = attachmentRow.getName();

                    getSessionFactory()
                            .addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                    .setLocation(details)
                                    .setInternalId(criteria.getUri())
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(attachmentName)
                                    .setSystemErrorCode(NotificationService.ID.error276.name())
                                    .setErrorDescription(ex.getDescription().isEmpty() ? ex.getMessage() : ex.getDescription()));

                    getSessionFactory().warn("Skip item \"{}\"", row);

                    return;
                }

                // Reached only for rows that are not mail attachments, since a CommonException on
                // a mail attachment has already returned above.
                if (th instanceof CommonException && Objects.equals(((CommonException) th).getCode(), ExceptionCode.RESOURCE_NOT_FOUND)) {
                    if (handleNotFound(holder)) {
                        return;
                    }
                }

                // skipItem sees the exception and the original criteria and can drop the item
                // without further retries.
                boolean skipAnyway = skipItem(th, holder.getHolder().getLeft());

                if (skipAnyway) {
                    getSessionFactory().warn("Skip item \"{}\"", row);
                    return;
                }

                // Past the limit, the item ends quietly when isRetryReached reports it; otherwise
                // it is marked failed and the error is registered with the session. Below the
                // limit the loop repeats the request.
                if (attempts++ > MAX_ATTEMPTS) {
                    if (OutlookUtil.isRetryReached(th, getSessionFactory(), criteria.getUri())) {
                        return;
                    }

                    holder.failed(th);
                    getSessionFactory().error("Content loader failed...", th);
                    getSessionFactory().registerError(th);
                    return;
                }
            }
        } while (true);

    }

}
