/*
 * Recovers a file or folder of a saved document library into the target library, inside its saved
 * folders (each found or created), then writes the saved column values of its list item onto the
 * list item of the recovered copy. The saved list item is the one of the source library whose URL
 * is the library's URL followed by the item's path in the library.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.recovery.data.DriveDescriptor;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.microsoft.graph.models.extensions.ListItem;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointDocumentLibraryItemRecoveryHandler extends AbstractSharePointRecoveryHandler {

    private static final String ROOT = "root";

    private SPListItemRecoveryHandler spListItemRecoveryHandler;

    /**
     * Source drive item row id to the id of its recovered copy, so a later item finds its parent.
     */
    private final Map<String, String> recoveredDriveItemIds = new ConcurrentHashMap<>();

    public void init(SharePointSessionFactory<?, ?> sessionFactory, SPListItemRecoveryHandler spListItemRecoveryHandler) {
        init(sessionFactory);
        this.spListItemRecoveryHandler = spListItemRecoveryHandler;
    }

    /**
     * @param driveItemPath ids of the path to the item, the item's drive item row id last
     */
    public void recoverSharePointItem(DriveDescriptor driveDescriptor, String driveItemPath) {
        DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(SharePointUtils.getLeafPathItemId(driveItemPath));
        if (Objects.isNull(driveItemRow)) {
            throwError(String.format("There is no backup information about drive item \"%s\"", driveItemPath));
        }
        String drivePath = String.join("/", "drives", driveDescriptor.getDriveId());
        BlockingQueue<RecoveryDriveItemHandler> recoveryQueue = new LinkedBlockingQueue<>();
        String itemEid = handleChild(new RecoveryDriveItemHandler(driveItemRow, drivePath,
                obtainParentItemEid(drivePath, driveItemRow, recoveryQueue), true, recoveryQueue, false));
        List<CommonException> ignorableExceptions = new ArrayList<>();
        new ConcurrentHandleProcessor(getSessionFactory(), recoveryQueue, new AtomicBoolean(true), ignorableExceptions).run();
        ignorableExceptions.forEach(e -> getSessionFactory().warn("Drive item \"{}\": {}", driveItemRow.getName(), e.getMessage()));
        if (Objects.isNull(itemEid)) {
            return;
        }
        recoveredDriveItemIds.put(driveItemRow.getId(), itemEid);
        recoverColumnValues(driveDescriptor, driveItemRow, itemEid);
    }

    /**
     * The id of the recovered copy of the item's folder, the library root for an item at the root. A
     * folder not recovered yet is found or created as a bare folder, its own folders first, as the
     * OneDrive recovery restores the folders of a path.
     */
    private String obtainParentItemEid(String drivePath, DriveItemRow driveItemRow, BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
        if (Objects.isNull(driveItemRow.getParentId())) {
            return ROOT;
        }
        String parentItemEid = recoveredDriveItemIds.get(driveItemRow.getParentId());
        if (Objects.isNull(parentItemEid)) {
            DriveItemRow parentRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(driveItemRow.getParentId());
            parentItemEid = handleChild(new RecoveryDriveItemHandler(parentRow, drivePath,
                    obtainParentItemEid(drivePath, parentRow, recoveryQueue), false, recoveryQueue, false));
            recoveredDriveItemIds.put(parentRow.getId(), parentItemEid);
        }
        return parentItemEid;
    }

    private void recoverColumnValues(DriveDescriptor driveDescriptor, DriveItemRow driveItemRow, String itemEid) {
        if (Objects.isNull(driveDescriptor.getSharePointListRow())) {
            return;
        }
        SharePointListItemRow listItemRow = findListItemRow(driveDescriptor, getPathInLibrary(driveItemRow));
        if (Objects.isNull(listItemRow)) {
            getSessionFactory().info("No saved list item for drive item \"{}\"; its column values are not recovered", driveItemRow.getName());
            return;
        }
        ListItem targetListItem = getSessionFactory().getGateFactory().getGraphListItemGate().obtain(
                Office365Util.createCriteriaV1(String.join("/", "drives", driveDescriptor.getDriveId(), "items", itemEid, "listItem"))
                        .setParam("$select", "id"));
        if (Objects.nonNull(targetListItem)) {
            spListItemRecoveryHandler.recoverItemForDocumentLibrary(listItemRow, targetListItem.getId());
        }
    }

    /**
     * The names from the library root down to the item, joined by "/".
     */
    private String getPathInLibrary(DriveItemRow driveItemRow) {
        Deque<String> names = new LinkedList<>();
        DriveItemRow row = driveItemRow;
        while (Objects.nonNull(row)) {
            names.addFirst(row.getName());
            row = Objects.isNull(row.getParentId()) ? null : getSessionFactory().getDaoFactory().getDriveItemDao().get(row.getParentId());
        }
        return String.join("/", names);
    }

    private SharePointListItemRow findListItemRow(DriveDescriptor driveDescriptor, String pathInLibrary) {
        String url = decode(driveDescriptor.getSharePointListRow().getWebUrl()) + "/" + pathInLibrary;
        return getSessionFactory().getDaoFactory().getSharePointListItemDao()
                .getListItems(pointRow, driveDescriptor.getSharePointListRow().getExternalId())
                .stream()
                .filter(row -> Objects.nonNull(row.getWebUrl()) && decode(row.getWebUrl()).equals(url))
                .findFirst()
                .orElse(null);
    }

    private static String decode(String webUrl) {
        return URLDecoder.decode(webUrl.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
