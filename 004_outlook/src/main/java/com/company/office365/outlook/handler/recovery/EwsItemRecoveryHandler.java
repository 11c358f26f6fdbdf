/*
 * Common part of the EWS message and calendar item recovery handlers, one handler per backed-up
 * item: restoreAllItems queues the handlers of a folder, executeConcurrentProcess loads the item's
 * point and the overwrite behaviour before the subclass's restoreData, and getAttachmentHandler
 * builds the attachment worker of the restored item.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;
import java.util.function.Function;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;

public abstract class EwsItemRecoveryHandler extends VoidHandler<OutlookSessionFactory<?, ?>> implements ConcurrentHandler {

    /**
     * Backed-up folder the item came from. Its type decides draft saving (messages), original binding
     * and overwrite handling, and its name and path appear in logs and warnings.
     */
    protected final FolderRow sourceParentFolderRow;
    /**
     * Exchange folder the restored item must end up in; it is also the folder searched for an
     * existing copy.
     */
    protected final FolderId targetParentFolderId;
    /**
     * Set by executeConcurrentProcess before restoreData runs; read when the stored item blob
     * and the attachments are loaded.
     */
    protected PointRow pointRow;
    /**
     * Set by executeConcurrentProcess from the recovery settings. checkBehavior switches on it, so
     * it must be set before restoreData runs.
     */
    protected OverwriteBehaviour overwriteBehaviour;
    /**
     * Shared by all handlers created in one restoreAllMessages or restoreAllCalendars call; a header
     * token is added to it before each sequence of EWS calls.
     */
    protected final ExchangeService exchangeService;
    /**
     * Point id of the row of the item being restored.
     */
    private final String pointId;

    /**
     * Only stores references; nothing is loaded or checked until executeConcurrentProcess runs.
     */
    protected EwsItemRecoveryHandler(FolderRow sourceParentFolderRow,
                                     FolderId targetParentFolderId,
                                     ExchangeService exchangeService,
                                     String pointId) {
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.targetParentFolderId = targetParentFolderId;
        this.exchangeService = exchangeService;
        this.pointId = pointId;
    }

    /**
     * Loads the recovery point of the item and restores the item.
     */
    @Override
    public void executeConcurrentProcess() {
        // Honours the shared wait-for-retry state before any EWS work starts, since another
        // handler may hold it while backing off.
        getSessionFactory().checkWaitForRetry();
        // save
        overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
        // load ref
        PointRow filter = new PointRow();
        // The point is looked up by the item's own point id. Items are selected across
        // allPointIds, so this may differ from the point passed to restoreAllMessages or
        // restoreAllCalendars.
        filter.setId(pointId);
        pointRow = getSessionFactory().getDaoFactory().getPointDao().get(filter);
        // A missing point ends this item with an exception instead of continuing with null
        // point data, which the blob read and the attachment worker both use.
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", pointId);
        }
        // Runs only after both pointRow and overwriteBehaviour are set.
        restoreData();
    }

    /**
     * Pages through the rows reader returns and queues a handler, made by newHandler, for each row;
     * on stream repositories prepareStreamPage runs on each page first.
     */
    protected static <R> void restoreAllItems(OutlookSessionFactory<?, ?> sessionFactory,
                                              Function<DaoCriteria.Builder, List<R>> reader,
                                              Consumer<List<R>> prepareStreamPage,
                                              Function<R, EwsItemRecoveryHandler> newHandler,
                                              BlockingQueue<ConcurrentHandler> queue, String countMessage) {
        int limit = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory) ? 100 : 500;
        // Offset-based paging: stream repositories read 100 rows per page and other repositories
        // 500.
        DaoCriteria.Builder builder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(limit);
        int count = 0;
        List<R> list;
        // Pages until the DAO returns an empty list. For 1,230 matching rows and a limit of
        // 500, offsets 0, 500 and 1000 return 500, 500 and 230 rows, offset 1500 returns none, and
        // count ends at 1,230.
        do {
            list = reader.apply(builder);
            // The offset is advanced right after each read, before the page is processed, so the
            // next pass reads the following window.
            builder.setOffset(builder.getOffset().longValue() + builder.getLimit().longValue());
            // For stream repositories, the related blobs for the whole page are preloaded before
            // handlers for those rows are queued.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                prepareStreamPage.accept(list);
            }
            // iteration loop
            for (R row : list) {
                EwsItemRecoveryHandler handler = newHandler.apply(row);
                // Only prepares the handler with the session factory; the actual restore happens
                // later in executeConcurrentProcess.
                Handler.handle(handler, sessionFactory);
                QueueUtils.offer(handler, queue);
            }
            // count reflects items queued, not items restored.
            count += list.size();
        } while (!list.isEmpty());
        sessionFactory.info(countMessage, count);
    }

    /**
     * Restores the item; pointRow and overwriteBehaviour are set.
     */
    protected abstract void restoreData();

    /**
     * Creates attachment recovery worker for the restored item.
     *
     * @param sessionFactory Session factory instance.
     * @param service EWS service instance.
     * @param targetItem Target item.
     * @param attachmentList List of attachments to recover.
     * @param itemType Item label used by the worker, e.g. "email message".
     * @param attachmentBlobPrefix Blob prefix of the stored attachments.
     * @param attachmentDetailedInfo Attachment statistics of the item type.
     * @return Configured attachment recovery worker for the item.
     */
    protected <A extends AbstractAttachmentRow> EwsItemAttachmentRecoveryWorker<A> getAttachmentHandler(OutlookSessionFactory<?, ?> sessionFactory,
                                                                                                         ExchangeService service,
                                                                                                         Item targetItem,
                                                                                                         List<A> attachmentList,
                                                                                                         String itemType,
                                                                                                         BlobPrefix attachmentBlobPrefix,
                                                                                                         DetailedInfo attachmentDetailedInfo) {
        // The anonymous subclass supplies the item-specific label, blob prefix and attachment
        // statistics. pointRow and sourceParentFolderRow come from this handler, so
        // executeConcurrentProcess must have set pointRow.
        return new EwsItemAttachmentRecoveryWorker<A>(
                sessionFactory,
                service,
                pointRow,
                sourceParentFolderRow,
                targetItem,
                attachmentList) {

            @Override
            public String getItemType() {
                return itemType;
            }

            @Override
            public BlobPrefix getAttachmentBlobPrefix() {
                return attachmentBlobPrefix;
            }

            @Override
            public DetailedInfo getAttachmentDetailedInfo() {
                return attachmentDetailedInfo;
            }
        };
    }
}
