/*
 * Restores backed-up group posts into one folder of a target mailbox through EWS. The static
 * restorePostRecursive pages through the post rows of the given points, skipping deleted ones. It
 * builds one handler per row, handles it with the session factory and offers it to the queue. A
 * worker then calls executeConcurrentProcess on each handler. That call loads the post's own
 * point, opens an EWS service as the given user, reads the stored Message blob, builds an
 * EmailMessage and saves it, retrying transient failures. The service is closed and the prepared
 * blob removed after every post, whether the save worked or not.
 */
package com.company.office365.groups.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.util.EwsUtil;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.ThreadUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

/**
 * Restores one backed-up group post (row plus its OFFICE365_POST blob) as a mail item of the
 * target group's folder through EWS. restorePostRecursive queues one handler per active post of
 * the point chain; each runs in executeConcurrentProcess on a worker of the caller's queue.
 */
public class EwsRecoveryPostHandler extends VoidHandler<GroupsSessionFactory<?, ?>> implements ConcurrentHandler {

    /**
     * Used only in the log line of restore; where items go is decided by targetFolderId.
     */
    private final String targetMailbox;
    /**
     * The mailbox is reached as this user.
     */
    private final UserRow userRow;
    /**
     * Every restored item is saved into this one folder.
     */
    private final FolderId targetFolderId;
    /**
     * Its columns and its blob together make up the restored item.
     */
    private final PostRow postRow;

    public EwsRecoveryPostHandler(String targetMailbox, UserRow userRow, FolderId targetFolderId, PostRow postRow) {
        this.targetMailbox = targetMailbox;
        this.userRow = userRow;
        this.targetFolderId = targetFolderId;
        this.postRow = postRow;
    }

    /**
     * Queues a handler for every post of the point chain that is not deleted, 100 rows a page; on
     * a stream repository the blobs of each page are prepared first.
     */
    public static void restorePostRecursive(GroupsSessionFactory<?, ?> sessionFactory, String targetMailbox, UserRow userRow,
                                            PointRow pointRow, List<String> allPointIds, FolderId targetFolderId,
                                            BlockingQueue<ConcurrentHandler> queue) {
        // Columns of this row act as criteria: a Condition on status, and a list on point id so
        // rows of any point in allPointIds match.
        PostRow postFilter = new PostRow();
        postFilter.setColumnValue(PostRow.STATUS_INDEX, Condition.create(Status.DELETE));
        postFilter.setColumnValue(PostRow.POINT_ID_INDEX, allPointIds);
        // Paging example with 250 posts: offsets 0, 100 and 200 return 100, 100 and 50 rows, and
        // offset 300 returns an empty page that ends the loop, so four queries in all.
        DaoCriteria.Builder builder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(100);
        int count = 0;
        List<PostRow> postRows;
        do {
            postRows = sessionFactory.getDaoFactory().getPostDao().getRecursive(postFilter, builder);
            // The offset moves on before the page is used, which is harmless because the page is
            // already fetched.
            builder.setOffset(builder.getOffset().longValue() + builder.getLimit().longValue());
            // This also runs for the final empty page, with an empty list.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                RepositoryUtil.prepareBlobsForRows(sessionFactory, postRows, pointRow, BlobPrefix.OFFICE365_POST);
            }
            for (PostRow row : postRows) {
                EwsRecoveryPostHandler handler = new EwsRecoveryPostHandler(targetMailbox, userRow, targetFolderId, row);
                // The handler is handled with the session factory first, then offered to the queue
                // where a worker runs executeConcurrentProcess.
                Handler.handle(handler, sessionFactory);
                QueueUtils.offer(handler, queue);
            }
            count += postRows.size();
        } while (!postRows.isEmpty());
        // This counts queued handlers, not restored posts; the restores happen later on the
        // workers.
        sessionFactory.info("Run recovery for {} posts", count);
    }

    @Override
    public void executeConcurrentProcess() {
        getSessionFactory().checkWaitForRetry();
        // The point is loaded from the row's own point id. It may be an earlier point of the chain
        // than the one being restored, and the blob is read against it.
        PointRow filter = new PointRow();
        filter.setId(postRow.getPointId());
        PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao().get(filter);
        // Without the point row the blob cannot be read, so only this post fails.
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", postRow.getPointId());
        }
        // Each post opens its own service as userRow, so workers do not share one.
        ExchangeService service = EwsUtil.getEwsService(getSessionFactory(), userRow);
        try {
            restore(service, pointRow);
        } finally {
            // Both steps sit in finally, so a failed post still closes its service and removes its
            // prepared blob.
            service.close();
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(postRow), BlobPrefix.OFFICE365_POST);
        }
    }

    /**
     * Repeatable EWS failures are retried up to 20 times with the EWS back-off; others fail the
     * post.
     */
    private void restore(ExchangeService service, PointRow pointRow) {
        getSessionFactory().info("Post original item: id=\"{}\", subject=\"{}\" => \"{}\"",
                postRow.getExternalId(), postRow.getSubject(), targetMailbox);
        // isV3 is checked against the post's own point, which decides how its blob is read.
        Message post = getSessionFactory().getDaoFactory().getFileDao().read(postRow, pointRow, Message.class,
                SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_POST);
        int attempts = 0;
        while (true) {
            getSessionFactory().isAborted();
            try {
                // The token is added inside the loop, so every attempt, retries included, sets it
                // again.
                EwsUtil.addHeaderToken(getSessionFactory(), service);
                // prepareItem builds a fresh EmailMessage on each attempt, so a failed save never
                // leaves a half-set item to reuse.
                prepareItem(service, post).save(targetFolderId);
                // The processed count grows only after a successful save.
                getSessionFactory().getDetailedMessages().getProcessedCount().incrementAndGet();
                return;
            } catch (Exception e) {
                // The latest failure is stored in the session before deciding on a retry; each
                // later failure overwrites it.
                getSessionFactory().putCachedValue(EwsUtil.EWS_EXCEPTION, e);
                // The post-increment compares the old value. Failures with attempts 0 to 19 are
                // retried, so up to 21 saves are tried; a non-repeatable error throws on the first
                // failure.
                if (attempts++ < 20 && EwsUtil.isRepeatableError(e)) {
                    getSessionFactory().info("Retry attempt to recover post \"{}\". Attempt {}, error: {}",
                            postRow.getSubject(), attempts, e.getMessage());
                    // The back-off is chosen by the new attempt number, 1 to 20.
                    ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                    continue;
                }
                // The cause is kept and the post is named by its subject.
                throw CommonException.build(e, "Failed to recover post \"%s\"", postRow.getSubject());
            }
        }
    }

    /**
     * Subject, sender and received time come from the row, the body, recipients and categories
     * from the stored post; the original id is kept in the OriginalExternalId property.
     */
    private EmailMessage prepareItem(ExchangeService service, Message post) throws Exception {
        EmailMessage item = new EmailMessage(service);
        // The row's subject wins; the stored post's subject is used only when the row has none.
        item.setSubject(CommonUtils.valueOrDefault(postRow.getSubject(), post.getSubject()));
        // With no importance on the row, the item keeps the EWS default.
        if (Objects.nonNull(postRow.getImportance())) {
            item.setImportance(EwsUtil.convertImportance(postRow.getImportance()));
        }
        if (Objects.nonNull(post.getBody())) {
            item.setBody(EwsUtil.convertBody(post.getBody()));
        }
        // An empty category list is skipped, so no empty category set is written.
        if (Objects.nonNull(post.getCategories()) && !post.getCategories().isEmpty()) {
            item.setCategories(new StringList(post.getCategories()));
        }
        // From falls back to sender. For example, a post with only a sender gets that contact as
        // both From and Sender.
        Contact from = CommonUtils.valueOrDefault(post.getFrom(), post.getSender());
        // A contact without an email address is treated like no contact, and the row's sender name
        // and address are used instead.
        if (Objects.nonNull(from) && Objects.nonNull(from.getEmailAddress())) {
            item.setFrom(EwsUtil.getEmailAddress(from));
            item.setSender(EwsUtil.getEmailAddress(from));
        } else if (Objects.nonNull(postRow.getSenderAddress())) {
            item.setFrom(new microsoft.exchange.webservices.data.property.complex.EmailAddress(postRow.getSenderName(), postRow.getSenderAddress()));
            item.setSender(new microsoft.exchange.webservices.data.property.complex.EmailAddress(postRow.getSenderName(), postRow.getSenderAddress()));
        }
        // Null recipient lists count as empty, so a post without To or Cc still restores.
        for (Contact contact : CommonUtils.valueOrEmpty(post.getToRecipients())) {
            item.getToRecipients().add(EwsUtil.getEmailAddress(contact));
        }
        for (Contact contact : CommonUtils.valueOrEmpty(post.getCcRecipients())) {
            item.getCcRecipients().add(EwsUtil.getEmailAddress(contact));
        }
        item.setIsRead(true);
        // Not a draft, with the original received time.
        item.setExtendedProperty(new ExtendedPropertyDefinition(3591, MapiPropertyType.Integer), 1);
        // With no received time on the row, this property is left unset.
        if (Objects.nonNull(postRow.getReceived())) {
            item.setExtendedProperty(new ExtendedPropertyDefinition(3590, MapiPropertyType.SystemTime), postRow.getReceived());
        }
        item.setExtendedProperty(new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, "OriginalExternalId",
                MapiPropertyType.String), postRow.getExternalId());
        return item;
    }

}
