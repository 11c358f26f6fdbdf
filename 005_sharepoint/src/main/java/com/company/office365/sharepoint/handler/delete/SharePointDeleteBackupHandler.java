/*
 * Moves SharePoint backup rows from one backup point to another when a backup is deleted, after
 * the inherited move has run. It moves list columns, content types, list-item drive items, list
 * items, item fields, attachments, comments, lists, site users and sites, in that fixed order.
 * Most row kinds are then de-duplicated in the target point. In stream repositories the site step
 * also re-points child sites before de-duplication. The last step carries person-lookup identity
 * markers over to a full target point.
 */
package com.company.office365.sharepoint.handler.delete;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.PointAttributeDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.util.RetentionUtil;
import com.company.office365.onedrive.handler.DeleteBackupHandler;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointDeleteBackupHandler<S extends SharePointSessionFactory<?, ?>> extends DeleteBackupHandler<S> {

    /**
     * Only point attributes whose value starts with this prefix are treated as person-lookup
     * identity markers.
     */
    private static final String PERSON_LOOKUP_IDENTITY_MARKER_PREFIX = "SPFMT:PERSON_LOOKUP_IDENTITY_V1";

    @Override
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        // The inherited move always runs first, even when there is no target point.
        super.move(sessionFactory, objectRow, fromPointRow, toPointRow);
        // With no target point only the inherited handling applies, and every SharePoint-specific
        // step below is skipped.
        if (Objects.isNull(toPointRow)) {
            return;
        }
        // Each step handles one row type, and the markers step runs only after all row moves have
        // finished.
        processListColumns(sessionFactory, fromPointRow, toPointRow);
        processListContentTypes(sessionFactory, fromPointRow, toPointRow);
        processListItemDriveItems(sessionFactory, fromPointRow, toPointRow);
        processListItems(sessionFactory, fromPointRow, toPointRow);
        processListItemFields(sessionFactory, fromPointRow, toPointRow);
        processListItemAttachments(sessionFactory, fromPointRow, toPointRow);
        processListItemComments(sessionFactory, fromPointRow, toPointRow);
        processLists(sessionFactory, fromPointRow, toPointRow);
        processSharePointSiteUsers(sessionFactory, fromPointRow, toPointRow);
        processSites(sessionFactory, fromPointRow, toPointRow);
        replaceFullPointPersonLookupIdentityMarkers(sessionFactory, fromPointRow, toPointRow);
    }

    /**
     * Runs only for a FULL target point. Any markers the target already has are deleted first. The
     * source point's markers are then rewritten to carry the target's point id, so the target ends
     * up with exactly the source's markers. If the source has none, the target is left with none.
     */
    private void replaceFullPointPersonLookupIdentityMarkers(S sessionFactory,
                                                             PointRow fromPointRow,
                                                             PointRow toPointRow) {
        // For a non-FULL target, the target's existing markers stay as they are and the source's
        // markers are not carried over.
        if (!Objects.equals(BackupType.FULL, toPointRow.getType())) {
            return;
        }
        PointAttributeDao pointAttributeDao = sessionFactory.getDaoFactory().getPointAttributeDao();
        List<PointAttributeRow> sourceMarkers = getPersonLookupIdentityMarkers(pointAttributeDao, fromPointRow);
        List<PointAttributeRow> targetMarkers = getPersonLookupIdentityMarkers(pointAttributeDao, toPointRow);
        if (!targetMarkers.isEmpty()) {
            pointAttributeDao.delete(targetMarkers,
                    DaoCriteria.newBuilder()
                            .setFilterColumns(RowUtils.buildColumns(PointAttributeRow.class, PointAttributeRow.ID_INDEX))
                            .build());
        }
        if (sourceMarkers.isEmpty()) {
            return;
        }
        // The update row is a template: it carries the target point id and, in the filter column,
        // the list of source marker ids. This matches every source marker at once instead of
        // updating them one by one.
        PointAttributeRow update = new PointAttributeRow();
        update.setPointId(toPointRow.getId());
        update.setColumnValue(PointAttributeRow.ID_INDEX, sourceMarkers.stream()
                .map(PointAttributeRow::getId)
                .collect(Collectors.toList()));
        pointAttributeDao.update(update,
                DaoCriteria.newBuilder()
                        .setModifyColumns(RowUtils.buildColumns(PointAttributeRow.class, PointAttributeRow.POINT_ID_INDEX))
                        .setFilterColumns(RowUtils.buildColumns(PointAttributeRow.class, PointAttributeRow.ID_INDEX))
                        .build());
    }

    /**
     * Reads all attributes of the point and keeps those with code BACKUP_INFO whose value is
     * non-empty and begins with the marker prefix. The result is empty rather than null when
     * nothing matches.
     */
    private List<PointAttributeRow> getPersonLookupIdentityMarkers(PointAttributeDao pointAttributeDao,
                                                                   PointRow pointRow) {
        return pointAttributeDao.getAll(pointRow.getId()).stream()
                .filter(pointAttribute -> Objects.equals(AttributeCode.BACKUP_INFO, pointAttribute.getCode()))
                .filter(pointAttribute -> StringUtils.notEmpty(pointAttribute.getValue()))
                .filter(pointAttribute -> pointAttribute.getValue().startsWith(PERSON_LOOKUP_IDENTITY_MARKER_PREFIX))
                .collect(Collectors.toList());
    }

    /**
     * The same pattern is shared by most steps: move the rows to the target point, then remove
     * duplicated rows there, with column positions fixed per row type.
     */
    private void processListColumns(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointListColumnRow.class,
                SharePointListColumnRow.ID_INDEX,
                SharePointListColumnRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListColumnDao(),
                SharePointListColumnRow.class, SharePointListColumnRow.ID_INDEX,
                SharePointListColumnRow.POINT_ID_INDEX,
                SharePointListColumnRow.STATUS_INDEX);
    }

    private void processListContentTypes(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointListContentTypeRow.class,
                SharePointListContentTypeRow.ID_INDEX,
                SharePointListContentTypeRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListContentTypeDao(),
                SharePointListContentTypeRow.class, SharePointListContentTypeRow.ID_INDEX,
                SharePointListContentTypeRow.POINT_ID_INDEX,
                SharePointListContentTypeRow.STATUS_INDEX);
    }

    private void processListItemDriveItems(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointListItemDriveItemRow.class,
                SharePointListItemDriveItemRow.ID_INDEX,
                SharePointListItemDriveItemRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListItemDriveItemDao(),
                SharePointListItemDriveItemRow.class, SharePointListItemDriveItemRow.ID_INDEX,
                SharePointListItemDriveItemRow.POINT_ID_INDEX,
                SharePointListItemDriveItemRow.STATUS_INDEX);
    }

    private void processListItems(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointListItemRow.class,
                SharePointListItemRow.ID_INDEX,
                SharePointListItemRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListItemDao(),
                SharePointListItemRow.class, SharePointListItemRow.ID_INDEX,
                SharePointListItemRow.POINT_ID_INDEX,
                SharePointListItemRow.STATUS_INDEX);
    }

    /**
     * Fields, attachments and comments are only moved. Unlike the other row types, no duplicate
     * cleanup runs for them.
     */
    private void processListItemFields(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointListItemFieldRow.class,
                SharePointListItemFieldRow.ID_INDEX,
                SharePointListItemFieldRow.POINT_ID_INDEX);
    }

    private void processListItemAttachments(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointListItemAttachmentRow.class,
                SharePointListItemAttachmentRow.ID_INDEX,
                SharePointListItemAttachmentRow.POINT_ID_INDEX);
    }

    private void processListItemComments(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointListItemCommentRow.class,
                SharePointListItemCommentRow.ID_INDEX,
                SharePointListItemCommentRow.POINT_ID_INDEX);
    }

    private void processLists(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointListRow.class,
                SharePointListRow.ID_INDEX,
                SharePointListRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointListDao(),
                SharePointListRow.class, SharePointListRow.ID_INDEX,
                SharePointListRow.POINT_ID_INDEX,
                SharePointListRow.STATUS_INDEX);
    }

    private void processSharePointSiteUsers(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointSiteUserRow.class,
                SharePointSiteUserRow.ID_INDEX,
                SharePointSiteUserRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointSiteUserDao(),
                SharePointSiteUserRow.class, SharePointSiteUserRow.ID_INDEX,
                SharePointSiteUserRow.POINT_ID_INDEX,
                SharePointSiteUserRow.STATUS_INDEX);
    }

    /**
     * Sites are moved first, then, for stream repositories only, parent links are rewritten, and
     * duplicates are cleaned up last.
     */
    private void processSites(S sessionFactory, PointRow fromPointRow, PointRow toPointRow) {
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, SharePointSiteRow.class, SharePointSiteRow.ID_INDEX,
                SharePointSiteRow.POINT_ID_INDEX);
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            // For sites sharing an external id, children of the oldest row are re-pointed to the next row.
            List<SharePointSiteRow> siteRows = sessionFactory.getDaoFactory().getSharePointSiteDao().getRows();
            // Groups every site row by external id; a group of one needs no re-pointing.
            Map<String, List<SharePointSiteRow>> siteRowsByExternalId = siteRows.stream()
                    .collect(Collectors.groupingBy(SharePointSiteRow::getExternalId));
            for (Map.Entry<String, List<SharePointSiteRow>> entry : siteRowsByExternalId.entrySet()) {
                List<SharePointSiteRow> rows = entry.getValue();
                if (Objects.equals(rows.size(), 1)) {
                    continue;
                }
                // Sorting ascending by modified puts the oldest row first. Only the two oldest
                // rows are used, so with three rows A (oldest), B, C, children of A move to B, and
                // C is not involved.
                Collections.sort(rows, Comparator.comparing(SharePointSiteRow::getModified));
                SharePointSiteRow oldRow = rows.get(0);
                SharePointSiteRow newRow = rows.get(1);
                // Every site row is scanned, not just the group, because a child can belong to any
                // group.
                for (SharePointSiteRow siteRow : siteRows) {
                    if (Objects.equals(siteRow.getParentId(), oldRow.getId())) {
                        siteRow.setParentId(newRow.getId());
                    }
                }
            }
            sessionFactory.getDaoFactory().getSharePointSiteDao().update(siteRows,
                    DaoCriteria.newBuilder()
                            .setModifyColumns(RowUtils.buildColumns(SharePointSiteRow.class,
                                    SharePointSiteRow.PARENT_ID_INDEX))
                            .setFilterColumns(RowUtils.buildColumns(SharePointSiteRow.class, SharePointSiteRow.ID_INDEX))
                            .build());
        }
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow,
                sessionFactory.getDaoFactory().getSharePointSiteDao(),
                SharePointSiteRow.class, SharePointSiteRow.ID_INDEX, SharePointSiteRow.POINT_ID_INDEX,
                SharePointSiteRow.STATUS_INDEX);
    }
}
