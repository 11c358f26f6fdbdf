/*
 * Restores one Teams file attachment, identified by its content URL, into a target drive folder
 * and returns the restored drive item. The URL is turned into a path and looked up in the source
 * team's drive at the current source savepoint. The restored id then comes from one of three
 * places: the session cache, an item of the same name already in the target folder, or a fresh
 * restore of the item's folder chain. A fresh restore runs one child RecoveryDriveItemHandler per
 * chain element, and each returned id becomes the parent of the next. The final id is read back
 * through the drive item gate, and null is returned when the attachment cannot be located.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import java.util.List;
import java.util.concurrent.BlockingQueue;

public class RecoveryFileAttachmentHandler extends AbstractHandler<DriveItem, TeamsSessionFactory<?, ?>> {
    private final String contentUrl;
    private final String targetDriveEid;
    private final String targetParentFolderEid;
    /**
     * Passed unchanged to every child RecoveryDriveItemHandler created for the folder chain.
     */
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue;

    public RecoveryFileAttachmentHandler(
        String contentUrl,
        String targetDriveEid,
        String targetParentFolderEid,
        BlockingQueue<RecoveryDriveItemHandler> recoveryQueue
    ) {
        this.contentUrl = contentUrl;
        this.targetDriveEid = targetDriveEid;
        this.targetParentFolderEid = targetParentFolderEid;
        this.recoveryQueue = recoveryQueue;
    }

    @Override
    protected DriveItem doHandle() {
        getSessionFactory().info("Begin restore file attachment: {}", contentUrl);

        PointRow currentSP = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        // Expects the session cache to already hold the source team row under this key, because
        // the drive id is read from it.
        TeamRow sourceTeamRow = getSessionFactory().peekCachedValue("Office365Teams");
        String driveId = sourceTeamRow.getDriveId();
        String filePath = TeamsUtil.getAttachmentPath(contentUrl);

        DriveItemRow fileAttachment = null;
        // An empty path skips the lookup, so fileAttachment stays null and the method returns null
        // below.
        if(!StringUtils.isEmpty(filePath)) {
            fileAttachment = OneDriveUtil.findDriveItemByPath(getSessionFactory(), currentSP, driveId, filePath);
        }

        if (fileAttachment == null) {
            getSessionFactory().info("Can't find drive item with path: {}", contentUrl);
            return null;
        }
        getSessionFactory().info("Find drive item with path: {}, id: {}, name: {}",
            contentUrl, fileAttachment.getId(), fileAttachment.getName());

        // The cache is keyed by the source external id and holds the target id of an earlier
        // restore of the same item, which stops the same file being restored twice.
        String newFileEid = getSessionFactory().peekCachedValue(fileAttachment.getExternalId());

        if (StringUtils.isEmpty(newFileEid)) {
            getSessionFactory().info("Search DriveItem attachment");
            // Looks for an item with the same name in the target parent folder. A hit is returned
            // at once and is not written to the cache; no item (or the error answer of a missing
            // one, which has no id) falls through to the restore below.
            DriveItem result = findDriveItem(fileAttachment.getName());
            if(result != null && !StringUtils.isEmpty(result.getId())) {
                getSessionFactory().info("Successfully find DriveItem attachment, eid=\"{}\"", result.getId());
                return result;
            }
        }

        // Still empty here both on a cache miss and when the name search found nothing.
        if (StringUtils.isEmpty(newFileEid)) {
            getSessionFactory().info("Not founded. Restore DriveItem attachment");
            List<DriveItemRow> chainFilePath = OneDriveUtil.getFullDriveItemPathRows(getSessionFactory(), fileAttachment);
            // The chain lists the ancestors from the root down, and the file itself is appended
            // last. Example: root/A/b.docx gives [root, A, b.docx]; A is restored under
            // targetParentFolderEid, then b.docx under A's new id.
            chainFilePath.add(fileAttachment);

            String targetDrivePath = String.join("/", "drives", targetDriveEid);
            String newDriveItemEid = targetParentFolderEid;
            // The first chain element is the drive root, which already exists in the target
            for(int i = 1; i < chainFilePath.size(); i++){
                DriveItemRow chainDriveItem = chainFilePath.get(i);
                boolean lastItem = i == chainFilePath.size() - 1;
                getSessionFactory().info("Restore DriveItem=\"{}\", isLast=\"{}\"", chainDriveItem.getName(), lastItem);
                // Each child's returned id becomes the parent of the next element, and only the
                // file gets lastItem = true.
                newDriveItemEid = handleChild(new RecoveryDriveItemHandler(
                    chainDriveItem,
                    targetDrivePath,
                    newDriveItemEid,
                    lastItem,
                    recoveryQueue,
                    false));
            }
            // If the chain holds a single element, the loop never runs and the target parent
            // folder id is used as the result.
            newFileEid = newDriveItemEid;
            getSessionFactory().info("Successfully restore DriveItem attachment, eid=\"{}\"", newFileEid);
        } else {
            getSessionFactory().info("Attached DriveItem restored previously: {} -> {}",
                fileAttachment.getDriveId(), newFileEid);
        }

        // Null here means the last child handler returned no id.
        if (newFileEid != null) {
            getSessionFactory().info("Finish restore file attachment, driveItemEid: {} -> {}",
                fileAttachment.getDriveId(), newFileEid);
            String driveItemPath = String.join("/", "drives", targetDriveEid, "items", newFileEid);
            GateCriteria criteria = Office365Util.createCriteriaV1(driveItemPath);
            return getSessionFactory().getGateFactory().getDriveItemGate().get(criteria);
        } else {
            getSessionFactory().info("Can't restore file attachment");
            return null;
        }

    }

    private DriveItem findDriveItem(String driveItemName) {
        String basePath = String.join("/", "drives", targetDriveEid, "items", targetParentFolderEid);
        // Builds the colon-delimited path form. Example: drive "d1", parent "p1", name "a.txt"
        // gives "drives/d1/items/p1:/a.txt:".
        String path = String.join("/", basePath + ":", driveItemName + ":");

        // Retries the lookup until it succeeds or the attempts run out
        for(int attempts = 0; ; ){
            try {
                GateCriteria criteria = Office365Util.createCriteriaV1(path);
                return getSessionFactory().getGateFactory().getDriveItemGate().get(criteria);
            } catch (Exception ex) {
                // attempts is compared before it is incremented, so the 22nd consecutive failure
                // throws. That allows 21 ten-second sleeps in total.
                if(attempts++ > 20){
                    throw CommonException.build(ex);
                }
                getSessionFactory().info(
                    "Sleep for 10 seconds before retrying find drive item. Attempt: {}. Error: {}",
                    attempts, ex.getMessage());
                ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
            }
        }
    }

}
