/*
 * Saves the attachment rows of a saved list item and queues their contents for download; a
 * queued attachment is downloaded into its blob by downloadAttachment, which also adds its size
 * to the attachment and item rows.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.office365.sharepoint.handler.backup.data.SharePointListItemAttachmentDescription;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The rows of one item are built by createRow and stored by saveRows, both called from the base
 * class. downloadAttachment is public so the site handler can run the downloads later, from the
 * queue it drained.
 */
@Component
@Scope("prototype")
public class SharePointListItemAttachmentBackupHandler
        extends AbstractSharePointListItemAdditionalDataBackupHandler<SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow> {

    /**
     * This holds null on a thread until the four-argument init sets it. While it is null, saveRows
     * downloads each attachment at once instead of queueing it.
     */
    private final ThreadLocal<BlockingQueue<SharePointListItemAttachmentDescription>> attachmentDescriptionQueue = new ThreadLocal<>();

    public void init(AbstractListBackupHandler<?, ?, ?> listItemBackupHandler, SharePointSessionFactory<?, ?> sessionFactory,
                     PointRow pointRow, BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue) {
        // The base init binds the list item handler, the session factory and the point.
        init(listItemBackupHandler, sessionFactory, pointRow);
        this.attachmentDescriptionQueue.set(attachmentDescriptionQueue);
    }

    @Override
    protected SharePointListItemAdditionalDataGate<SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow> getListItemAdditionalDataGate() {
        return getSessionFactory().getGateFactory().getSharePointListItemAttachmentGate();
    }

    @Override
    protected SharePointListItemAttachmentRow createRow(SharePointListItemAttachmentDescriptor descriptor) {
        SharePointListItemAttachmentRow row = new SharePointListItemAttachmentRow();
        // listItemId and pointRow are thread-bound values from the base class, so each thread
        // builds rows for its own item.
        row.setListItemId(listItemId.get());
        row.setName(descriptor.getName());
        row.setUrl(descriptor.getAbsUrl());
        // The size stays 0 until downloadAttachment has stored the blob. It remains 0 if the
        // download fails.
        row.setSize(0L);
        row.setPointId(pointRow.get().getId());
        return row;
    }

    /**
     * Saves the rows and queues the contents, or downloads them at once when no queue is bound.
     */
    @Override
    protected void saveRows(List<SharePointListItemAttachmentRow> rows, List<SharePointListItemAttachmentDescriptor> descriptors) {
        // The rows are saved before anything is queued, so each row already exists when
        // downloadAttachment later updates its size by id.
        getSessionFactory().getDaoFactory().getSharePointListItemAttachmentDao().save(rows);
        BlockingQueue<SharePointListItemAttachmentDescription> queue = attachmentDescriptionQueue.get();
        // Rows and descriptors are paired by position, so both lists must have the same length and
        // order.
        for (int index = 0; index < rows.size(); index++) {
            SharePointListItemAttachmentDescription description = new SharePointListItemAttachmentDescription(
                    siteWebUrl.get(), pointRow.get(), rows.get(index), descriptors.get(index));
            if (Objects.isNull(queue)) {
                downloadAttachment(description);
            } else {
                try {
                    // put waits while a bounded queue is full. The queue is owned by the caller
                    // that bound it.
                    queue.put(description);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before wrapping, so callers still see the
                    // interrupt. The descriptions after this one are not queued, although their
                    // rows are already saved.
                    Thread.currentThread().interrupt();
                    throw CommonException.build(e);
                }
            }
        }
    }

    /**
     * Downloads the attachment into its blob and records its size.
     */
    public void downloadAttachment(SharePointListItemAttachmentDescription description) {
        SharePointListItemAttachmentRow row = description.getRow();
        // An AtomicLong serves as a mutable holder, because the lambda below can only capture
        // effectively final variables.
        AtomicLong size = new AtomicLong();
        // Spaces are encoded so URI.create accepts the URL, and the raw path is taken and its
        // spaces restored. For example, an absolute URL ending in /sites/a/My Docs/a b.txt yields
        // the path /sites/a/My Docs/a b.txt. Other percent escapes stay encoded.
        String serverRelativeUrl = URI.create(description.getDescriptor().getAbsUrl().replace(" ", "%20")).getRawPath()
                .replace("%20", " ");
        // getFile reports whether the file was read. The callback stores the blob through the file
        // DAO and keeps the size that the save returns.
        boolean downloaded = getSessionFactory().getGateFactory().getSharePointApiGate().getFile(description.getSiteWebUrl(),
                serverRelativeUrl, is -> size.set(getSessionFactory().getDaoFactory().getFileDao()
                        .save(is, description.getPointRow(), row, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT)));
        // On failure, only a warning is logged: the row keeps size 0 and no totals change.
        if (!downloaded) {
            getSessionFactory().warn("Cannot download attachment \"{}\" of list item row \"{}\"", row.getName(), row.getListItemId());
            return;
        }
        row.setSize(size.get());
        // Only the SIZE column is written, and the row is matched by its id.
        getSessionFactory().getDaoFactory().getSharePointListItemAttachmentDao().update(row, DaoCriteria.newBuilder()
                .setModifyColumns(RowUtils.buildColumns(SharePointListItemAttachmentRow.class, SharePointListItemAttachmentRow.SIZE_INDEX))
                .setFilterColumns(RowUtils.buildColumns(SharePointListItemAttachmentRow.class, SharePointListItemAttachmentRow.ID_INDEX))
                .build());
        // The same size is added to the item row and to the session's total and processed sizes.
        getSessionFactory().getDaoFactory().getSharePointListItemDao().addToListItemSize(row.getListItemId(), size.get());
        getSessionFactory().getTotalSize().addAndGet(size.get());
        getSessionFactory().getProcessedSize().addAndGet(size.get());
    }
}
