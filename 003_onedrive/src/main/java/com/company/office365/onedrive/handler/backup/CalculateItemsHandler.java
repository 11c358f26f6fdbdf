package com.company.office365.onedrive.handler.backup;

import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.util.Office365Util;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Counts the live folders and files of a drive by walking its delta feed from the start, and adds
 * them to the session's discovered counters. With calculateSize set, the files' total size is
 * added to the session's total size as well.
 */
public class CalculateItemsHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private static final String SELECT_FIELDS = String.join(",", "id", "size", "file", "folder", "package",
            "parentReference", "malware", "deleted");

    private final DriveRow driveRow;
    private final boolean calculateSize;

    public CalculateItemsHandler(DriveRow driveRow) {
        this(driveRow, true);
    }

    public CalculateItemsHandler(DriveRow driveRow, boolean calculateSize) {
        this.driveRow = driveRow;
        this.calculateSize = calculateSize;
    }

    @Override
    protected void voidHandle() {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "drives", driveRow.getExternalId(), "root", "delta"), 1000)
                .setParam("$select", SELECT_FIELDS);
        // An item can be reported on several pages; the last report wins.
        Set<String> folderIds = new HashSet<>();
        Map<String, Long> fileSizes = new HashMap<>();
        IteratorGate<DriveItem> iteratorGate = getSessionFactory().getGateFactory().getDriveItemGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            getSessionFactory().isAborted();
            for (DriveItem driveItem : iteratorGate.next()) {
                String id = driveItem.getId();
                // The root has no parent id; deleted and malware items are not backed up.
                if (StringUtils.isEmpty(id) || Objects.isNull(driveItem.getParentReference())
                        || StringUtils.isEmpty(driveItem.getParentReference().getId())) {
                    continue;
                }
                folderIds.remove(id);
                fileSizes.remove(id);
                if (Objects.nonNull(driveItem.getDeleted()) || driveItem.isMalware()) {
                    continue;
                }
                if (driveItem.isContainer()) {
                    folderIds.add(id);
                } else {
                    fileSizes.put(id, CommonUtils.valueOrDefault(driveItem.getSize(), 0L));
                }
            }
        }
        getSessionFactory().getDetailedFolders().getDiscoveredCount().addAndGet(folderIds.size());
        getSessionFactory().getDetailedFiles().getDiscoveredCount().addAndGet(fileSizes.size());
        if (calculateSize) {
            getSessionFactory().getTotalSize().addAndGet(fileSizes.values().stream().mapToLong(Long::longValue).sum());
        }
        getSessionFactory().info("Drive \"{}\" holds {} folders and {} files", driveRow.getName(), folderIds.size(), fileSizes.size());
    }
}
