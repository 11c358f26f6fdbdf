/*
 * Carries a list's items into the new recovery point by re-declaring the previous points' data for
 * them as unchanged, rather than reading the items from the service. carryForward counts the items
 * across the previous points' ids. On a streamed repository it then walks the item table in
 * id-cursor pages. For each page it declares the image field blobs and the attachment blobs as
 * unchanged. The walk must end on exactly the counted total, and the result is added to the shared
 * processed-item counter.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Carries a SharePoint list's items forward into the new recovery point without enumerating them.
 *
 * <p>On a streamed repository the item table of the previous recovery points is walked page by page
 * and the list fields, image and attachment blobs are declared unchanged. The walked item count has
 * to match the counted one.</p>
 */
final class SharePointListItemCarryForward {

    /**
     * Used both as the row count of an item page and as the row count of an attachment page.
     */
    private static final int PAGE_SIZE = 1000;

    private SharePointListItemCarryForward() {
    }

    /**
     * Declares every item of the list as unchanged.
     *
     * <p><b>Side effects.</b> On a streamed repository walks the list item table of the previous
     * recovery points and declares its blobs through {@code pipeProvider.fileNotChanged}. Adds the
     * carried item count to the processed list item count.</p>
     *
     * <p><b>Error handling.</b> Throws when the walked item count is not the counted one or when the
     * walk does not advance.</p>
     *
     * @param sessionFactory session factory
     * @param pointRow new recovery point row
     * @param listRow carried forward list row
     */
    static void carryForward(SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow, SharePointListRow listRow) {
        // The same point ids feed the count, the paged walk and the field lookup, so all three
        // read one consistent set of previous points.
        var pointIds = sessionFactory.getDaoFactory().getSharePointListItemDao().getPointIds(pointRow);
        var expectedCount = sessionFactory.getDaoFactory().getSharePointListItemDao()
                .getRecursiveCount(pointRow, pointIds, listRow.getExternalId());
        var stub = ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory);
        // On a non-streamed repository nothing is walked or declared, and the counted total is
        // reported as carried.
        var walkedCount = stub ? declareUnchangedBlobs(sessionFactory, pointRow, pointIds, listRow, expectedCount) : expectedCount;
        // The counter is shared on the session, so carried items add to the processed total
        // alongside items that were enumerated.
        sessionFactory.getDetailedListItems().getProcessedCount().addAndGet(walkedCount);
        sessionFactory.info("Carried {} list items of list \"{}\" forward without enumerating them",
                walkedCount, listRow.getExternalId());
    }

    /**
     * @return number of items walked
     */
    private static long declareUnchangedBlobs(SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow, List<String> pointIds, SharePointListRow listRow, long expectedCount) {
        // The list-level fields blob is declared once, before any item page is read.
        sessionFactory.getPipeProvider().fileNotChanged(listRow, pointRow, BlobPrefix.OFFICE365_LIST_FIELDS);
        var walkedCount = 0L;
        // Id cursor for keyset paging: each query asks for the items after this id, and it moves
        // to the last id of every page that is read.
        var lastId = "";
        while (true) {
            sessionFactory.isAborted();
            var listItems = sessionFactory.getDaoFactory().getSharePointListItemDao().getRecursivePaged(
                    pointRow, pointIds, listRow.getExternalId(), lastId, PAGE_SIZE);
            if (listItems.isEmpty()) {
                // An empty page ends the walk, and the total is checked only at that point. For
                // example, 2,500 counted items walked as pages of 1000, 1000 and 500, then an
                // empty page, pass; a walk that stops at 2,000 throws.
                if (walkedCount != expectedCount) {
                    // Accepting the walked total would advance the delta cursor while part of the
                    // item set has no blob declared, so refuse to ratify the recovery point
                    throw CommonException.build("SharePoint list \"%s\": carried %s list items forward but the list holds %s; refusing to advance its delta cursor over an incompletely declared recovery point",
                            listRow.getExternalId(), String.valueOf(walkedCount), String.valueOf(expectedCount));
                }
                return walkedCount;
            }
            // The cursor comparison uses String ordering, so the DAO's pages must be sorted by id
            // in that same order.
            var pageLastId = listItems.get(listItems.size() - 1).getId();
            if (pageLastId.compareTo(lastId) <= 0) {
                // The id cursor did not advance, the walk would never end
                throw CommonException.build("SharePoint list \"%s\": the list item page did not advance past \"%s\"; carry-forward cannot prove it read the list whole",
                        listRow.getExternalId(), lastId);
            }
            // The cursor and count advance before the blobs are declared, so a throw from either
            // declare call leaves the walk ended, not half counted.
            lastId = pageLastId;
            walkedCount += listItems.size();
            declareImages(sessionFactory, pointRow, pointIds, listRow, listItems);
            declareAttachments(sessionFactory, pointRow, listItems);
        }
    }

    /**
     * Reads the stored fields of one page's items and declares one image blob for each field whose
     * value SharePointUtils recognises as an image.
     */
    private static void declareImages(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow,
            List<String> pointIds, SharePointListRow listRow, List<SharePointListItemRow> listItems) {
        // Fields are fetched by the internal row ids of the page, but the image stub at the bottom
        // is built from each item's external id and the field name.
        var fields = sessionFactory.getDaoFactory().getSharePointListItemFieldDao().getListItemFields(
                pointRow, pointIds, listItems.stream().map(SharePointListItemRow::getId).collect(Collectors.toList()));
        if (fields.isEmpty()) {
            return;
        }
        // Grouping by list item id lets each item pick up its own image fields without scanning
        // all fields again; an item with no image field gets an empty list.
        var imageFieldsById = fields.stream()
                .filter(field -> SharePointUtils.isImageFieldValue(field.getValue()))
                .collect(Collectors.groupingBy(SharePointListItemFieldRow::getListItemId));
        if (imageFieldsById.isEmpty()) {
            return;
        }
        for (var listItem : listItems) {
            for (var field : imageFieldsById.getOrDefault(listItem.getId(), Collections.emptyList())) {
                sessionFactory.getPipeProvider().fileNotChanged(
                        SharePointUtils.getImageStub(sessionFactory, listRow, listItem.getExternalId(), field.getName()),
                        pointRow, BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT);
            }
        }
    }

    /**
     * Declares every attachment row that belongs to the page's items, reading them in offset
     * pages.
     */
    private static void declareAttachments(SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow, List<SharePointListItemRow> listItems) {
        var listItemIds = listItems.stream().map(SharePointListItemRow::getId).collect(Collectors.toList());
        var attachment = new SharePointListItemAttachmentRow();
        // The probe row's list item id column holds a copy of the page's item ids, passed to
        // getRows as its criteria.
        attachment.setColumnValue(SharePointListItemAttachmentRow.LIST_ITEM_ID_INDEX, new ArrayList<>(listItemIds));
        // Offset paging depends on a fixed order, so rows are ordered by the attachment id column
        // to keep pages from overlapping.
        var daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOrderColumns(RowUtils.buildColumns(SharePointListItemAttachmentRow.class, SharePointListItemAttachmentRow.ID_INDEX))
                .setOffset(0)
                .setLimit(PAGE_SIZE);
        List<SharePointListItemAttachmentRow> rows;
        do {
            rows = sessionFactory.getDaoFactory().getSharePointListItemAttachmentDao().getRows(attachment, daoCriteriaBuilder.build());
            // The offset moves before the rows are declared, and this does not change which rows
            // are read.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            for (var attachmentRow : rows) {
                sessionFactory.getPipeProvider().fileNotChanged(attachmentRow, pointRow, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);
            }
        } while (rows.size() == PAGE_SIZE);
    }
}
