/*
 * Restores SharePoint document libraries and their items from backup rows into a target site. For
 * each requested path it first builds a DriveDescriptor: it reads the backed-up drive and list
 * rows, then finds or creates the matching drive and list on the target site. It records the
 * mapping from source ids to target ids in the session's patch data, and it recovers list fields
 * once per target list. It then passes either the single item path or every root item of the
 * library to the item-level handler, using field and list-item handlers from the
 * SPListDataRecoveryHandler supplied through an init overload. Instances are prototype-scoped and
 * keep per-run state: the target site and the last list whose fields were recovered.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.data.patcher.PatchData;
import com.company.core.data.patcher.PatchNode;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListGate;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.company.office365.sharepoint.handler.recovery.data.DriveDescriptor;
import com.company.office365.sharepoint.handler.recovery.data.ItemObtainingResult;
import com.company.office365.sharepoint.handler.recovery.data.ListCreatingResult;
import com.company.office365.sharepoint.handler.recovery.data.ListObtainingResult;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointDocumentLibraryRecoveryHandler extends AbstractSharePointRecoveryHandler {

    private static final String MSG_THERE_IS_NO_BACKUP_INFORMATION_ABOUT_DRIVE = "There is no backup information about drive in the path \"%s\"!";
    private static final String MSG_THERE_IS_NO_BACKUP_INFORMATION_ABOUT_DRIVE_LIST = "There is no backup information about drive list " +
            "with external drive id \"%s\"!";
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_DETECT_SITE_NODE = "It is impossible to detect site node for list with site id \"%s\"";
    /**
     * Format arguments are the display name, the site id, the current attempt number and the
     * maximum number of attempts, which waitForListOfDocumentLibrary always passes as 3.
     */
    private static final String MSG_DOCUMENT_LIBRARY_LIST_IS_NOT_VISIBLE_YET = "Document library with display name: \"%s\" on the site with site id: \"%s\" is found " +
            "as a drive but not yet as a list after a name conflict on its creation (attempt %d of %d). Let's look for it again";
    private static final String MSG_DOCUMENT_LIBRARY_LIST_IS_NOT_FOUND = "It is impossible to recover document library with display name: \"%s\" to the site with site id: \"%s\": after a name conflict " +
            "on its creation, it is found as a drive, but its list can not be found";

    private SharePointDocumentLibraryItemRecoveryHandler sharePointDocumentLibraryItemRecoveryHandler;
    private SPListDataRecoveryHandler spListDataRecoveryHandler;
    /**
     * Passed to obtainTargetExternalSite as the site to recover into; null when the plain init
     * overload was used.
     */
    private Site targetSite;
    /**
     * Actual id of the target list whose fields were last recovered. It lets consecutive paths in
     * the same library skip recoverFields, and no init overload resets it.
     */
    private String currentWorkingListId = null;

    @Autowired
    public void setSharePointDocumentLibraryItemRecoveryHandler(SharePointDocumentLibraryItemRecoveryHandler sharePointDocumentLibraryItemRecoveryHandler) {
        this.sharePointDocumentLibraryItemRecoveryHandler = sharePointDocumentLibraryItemRecoveryHandler;
    }

    /**
     * Clears targetSite explicitly, unlike the overload that takes only a
     * SPListDataRecoveryHandler, which leaves targetSite unchanged.
     */
    @Override
    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths) {
        super.init(sessionFactory, objectPaths);
        this.targetSite = null;
    }

    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths, Site targetSite) {
        super.init(sessionFactory, objectPaths);
        this.targetSite = targetSite;
    }

    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths, Site targetSite,
                     SPListDataRecoveryHandler spListDataRecoveryHandler) {
        init(sessionFactory, objectPaths, targetSite);
        this.spListDataRecoveryHandler = spListDataRecoveryHandler;
    }

    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths,
                     SPListDataRecoveryHandler spListDataRecoveryHandler) {
        super.init(sessionFactory, objectPaths);
        this.spListDataRecoveryHandler = spListDataRecoveryHandler;
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        recoverSharePointDocumentLibraryItem(objectPath);
    }

    /**
     * The descriptor is resolved before branching, so the target list is found or created and its
     * fields recovered even when the library has no root items to iterate.
     */
    private void recoverSharePointDocumentLibraryItem(String documentLibraryItemPath) {
        DriveDescriptor driveDescriptor = obtainDriveDescriptor(documentLibraryItemPath);

        if (SharePointUtils.isDocumentLibraryItemId(documentLibraryItemPath)) {
            recoverDriveItem(driveDescriptor, documentLibraryItemPath);
        } else {
            obtainRootDriveItemPaths(documentLibraryItemPath)
                    .forEach(driveItemPath -> recoverDriveItem(driveDescriptor, driveItemPath));
        }
    }


    /**
     * Resolves where a backed-up library goes on the target site and returns its drive id and
     * name, plus list ids, site id and URL, target list and backup row when a list was found or
     * created. It also writes patch data and may recover fields as a side effect.
     */
    private DriveDescriptor obtainDriveDescriptor(String drivePath) {
        ListObtainingResult listObtainingResult = null;
        boolean isListCreated = false;

        String driveId = SharePointUtils.getDocumentLibraryId(drivePath);
        // A path without a library id and an id without a backup row both end in the same
        // missing-drive error.
        DriveRow driveRow = Objects.nonNull(driveId) ? SharePointUtils.getDriveRow(
                getSessionFactory().getDaoFactory().getDriveDao(), driveId) : null;
        if (Objects.isNull(driveRow)) {
            throwError(String.format(MSG_THERE_IS_NO_BACKUP_INFORMATION_ABOUT_DRIVE, drivePath));
        }

        String sitePath = SharePointUtils.getSiteId(drivePath);
        // When the path carries no site id, the external site id is looked up from the drive id;
        // otherwise null is passed and the path itself drives the lookup.
        ItemObtainingResult siteObtainingResult = obtainTargetExternalSite(
                sitePath, StringUtils.isEmpty(sitePath) ? getExternalSiteIdByDriveId(driveId) : null, targetSite);

        String sourceExternalDriveId = driveRow.getExternalId();
        // The backup list row is matched by the source site id and the drive's external id, so it
        // is the list that backs this drive.
        SharePointListRow sharePointListRow = getSharePointListRow(
                siteObtainingResult.getSourceItemId(), sourceExternalDriveId);

        if (Objects.isNull(sharePointListRow)) {
            throwError(String.format(MSG_THERE_IS_NO_BACKUP_INFORMATION_ABOUT_DRIVE_LIST,
                    sourceExternalDriveId));
        }

        String resultedTargetSiteId = siteObtainingResult.getActualItemId();

        String driveName = sharePointListRow.getName();
        String driveDisplayName = sharePointListRow.getDisplayName();

        logObtainingDataForList(siteObtainingResult, driveDisplayName);

        String externalDriveId;
        SharePointList sharePointList;
        boolean afterNameConflict = false;
        int attemptNumber = 1;
        // Each pass looks for the drive by internal name and for the list by name, then by display
        // name. A found list ends the loop. A drive without a list ends it on the first
        // conflict-free pass. A missing drive triggers creation. A failed creation sets
        // afterNameConflict and retries. Example: pass 1 creation fails; pass 2 finds the drive
        // but not the list, warns and sleeps; pass 3 finds the same and throws the not-found
        // error.
        while (true) {
            SharePointSiteDrive sharePointSiteDrive = getSessionFactory().getGateFactory().getSharePointSiteDriveGate()
                    .getSharePointSiteDriveByName(resultedTargetSiteId, driveName);
            // Reset on every pass so a drive id from an earlier pass cannot outlive a failed
            // lookup.
            externalDriveId = null;
            if (Objects.nonNull(sharePointSiteDrive)) {
                externalDriveId = sharePointSiteDrive.getDriveId();
            }

            SharePointListGate sharePointListGate = getSessionFactory().getGateFactory().getSharePointListGate();
            sharePointList = sharePointListGate.getSharePointListByName(resultedTargetSiteId, driveName);
            if (Objects.isNull(sharePointList)) {
                sharePointList = sharePointListGate.getSharePointListByDisplayName(resultedTargetSiteId, driveDisplayName);
            }

            if (Objects.nonNull(sharePointList)) {
                break;
            }

            if (Objects.nonNull(externalDriveId)) {
                if (afterNameConflict) {
                    waitForListOfDocumentLibrary(attemptNumber, driveDisplayName, resultedTargetSiteId);
                } else {
                    // Leaves with sharePointList and listObtainingResult both null, so the
                    // returned descriptor holds only the drive id and name, and patch data and
                    // field recovery are skipped.
                    break;
                }
            } else {
                try {
                    Pair<SharePointSiteDrive, ListObtainingResult> sharePointSiteDriveAndList =
                            createSharePointSiteDrive(resultedTargetSiteId, sharePointListRow);
                    externalDriveId = sharePointSiteDriveAndList.getLeft().getDriveId();
                    listObtainingResult = sharePointSiteDriveAndList.getRight();
                    isListCreated = true;
                    // A created list sets listObtainingResult here while sharePointList stays
                    // null, so the block after the loop does not overwrite it and isListCreated
                    // stays true.
                    break;

                } catch (RuntimeException e) {
                    handleListCreationError(e, attemptNumber, driveDisplayName, resultedTargetSiteId);
                    afterNameConflict = true;
                }
            }
            attemptNumber++;
        }

        // An existing list counts as not created. If the drive lookup returned nothing, the drive
        // id is taken from the list itself.
        if (Objects.nonNull(sharePointList)) {
            if (Objects.isNull(externalDriveId)) {
                externalDriveId = sharePointList.getDriveId();
            }
            listObtainingResult = new ListObtainingResult(sharePointListRow.getExternalId(), sharePointList.getId(),
                    sharePointListRow.getName(), sharePointListRow.getDisplayName(), sharePointListRow.getWebUrl(), true, null);
        }

        DriveDescriptor driveDescriptor = new DriveDescriptor(externalDriveId, driveName);
        if (Objects.nonNull(siteObtainingResult) && Objects.nonNull(listObtainingResult)) {
            driveDescriptor.setActualItemId(listObtainingResult.getActualItemId());
            driveDescriptor.setSourceItemId(listObtainingResult.getSourceItemId());
            driveDescriptor.setTargetSiteId(siteObtainingResult.getActualItemId());
            driveDescriptor.setTargetSiteUrl(siteObtainingResult.getWebUrl());

            // Saved before getSiteNode so that the lookup below can find the site node when the
            // backup row's site id equals the source site id used as its key; otherwise only a
            // warning is logged.
            saveSiteListPatchData(siteObtainingResult, listObtainingResult, isListCreated);

            String externalSiteId = sharePointListRow.getExternalSiteId();
            PatchNode siteNode = getSiteNode(externalSiteId);
            if (Objects.nonNull(siteNode)) {
                PatchNode listNode = siteNode.getPatchData().getNodeByOriginalEid(sharePointListRow.getExternalId());
                if (Objects.nonNull(listNode)) {
                    // The patched eid is the target list's id, used to load the list from the
                    // target site.
                    String externalListId = listNode.getPatchedEid();

                    SPList targetList = getExternalList(siteObtainingResult.getWebUrl(), externalListId);
                    driveDescriptor.setTargetList(targetList);
                    driveDescriptor.setSharePointListRow(sharePointListRow);

                    // The ids are compared case-insensitively, so repeated paths into the same
                    // list recover its fields only once per instance.
                    if (Objects.isNull(currentWorkingListId) || !listObtainingResult.getActualItemId().equalsIgnoreCase(currentWorkingListId)) {
                        recoverFields(sharePointListRow, siteNode, listNode, siteObtainingResult.getWebUrl(), targetList);
                        currentWorkingListId = listObtainingResult.getActualItemId();
                    }
                }
            } else {
                getSessionFactory().warn(String.format(MSG_IT_IS_IMPOSSIBLE_TO_DETECT_SITE_NODE, externalSiteId));
            }
        }
        return driveDescriptor;
    }

    /**
     * Attempts 1 and 2 log a warning and sleep before the caller retries; attempt 3 or later
     * raises the not-found error instead.
     */
    private void waitForListOfDocumentLibrary(int attemptNumber, String displayName, String siteId) {
        if (attemptNumber >= 3) {
            throwError(String.format(MSG_DOCUMENT_LIBRARY_LIST_IS_NOT_FOUND, displayName, siteId));
        }
        getSessionFactory().warn(String.format(MSG_DOCUMENT_LIBRARY_LIST_IS_NOT_VISIBLE_YET,
                displayName, siteId, attemptNumber, 3));
        sleepBeforeListCreationRepeat();
        getSessionFactory().isAborted();
    }

    private String getExternalSiteIdByDriveId(String driveId) {
        return getSessionFactory().getDaoFactory().getSharePointSiteDriveDao().getExternalSiteIdByDriveId(pointRow, driveId);
    }

    private SharePointListRow getSharePointListRow(String externalSiteId, String externalDriveId) {
        return getSessionFactory().getDaoFactory().getSharePointListDao()
                .getByExternalDriveId(pointRow, externalSiteId, externalDriveId);
    }

    /**
     * Creates the list from the backup row, passing true to createListBySample. The drive is taken
     * from the created list's drive field and paired with the target site id.
     */
    private Pair<SharePointSiteDrive, ListObtainingResult> createSharePointSiteDrive(String targetSiteId,
                                                                                     SharePointListRow sharePointListRow) {
        ListCreatingResult listCreatingResult = createListBySample(targetSiteId, sharePointListRow, true);
        ListObtainingResult listObtainingResult = new ListObtainingResult(sharePointListRow.getExternalId(),
                listCreatingResult.getList().getId(), sharePointListRow.getName(),
                sharePointListRow.getDisplayName(), sharePointListRow.getWebUrl(), true, null);
        return Pair.of(new SharePointSiteDrive(targetSiteId, listCreatingResult.getList().drive),
                listObtainingResult);
    }

    /**
     * Vid prefixes are stripped only from the path used to build child paths; the library id is
     * still read from the original path. Each result is the cleaned drive path joined with a root
     * item row id.
     */
    private List<String> obtainRootDriveItemPaths(String drivePath) {
        String clarifiedDrivePath = RowUtils.removeVidPrefixesFromPath(drivePath);

        return getSessionFactory().getDaoFactory().getDriveItemDao()
                .getRootDriveItemRows(pointRow, SharePointUtils.getDocumentLibraryId(drivePath))
                .stream()
                .map(r -> StringUtils.joinPath(clarifiedDrivePath, r.getId()))
                .collect(Collectors.toList());
    }

    /**
     * The field handler must be initialized before the item handler, because the item handler
     * takes its saved field set and skipped lookup field names. This needs descriptor data that
     * only a found or created list provides, plus patch nodes saved by obtainDriveDescriptor.
     */
    private void recoverDriveItem(DriveDescriptor driveDescriptor, String driveItemPath) {
        getSessionFactory().isAborted();
        // Without a target list only the files and folders are recovered
        if (Objects.isNull(driveDescriptor.getSharePointListRow())) {
            sharePointDocumentLibraryItemRecoveryHandler.init(getSessionFactory(), (SPListItemRecoveryHandler) null);
            sharePointDocumentLibraryItemRecoveryHandler.recoverSharePointItem(driveDescriptor,
                    RowUtils.removeVidPrefixesFromPath(driveItemPath));
            return;
        }

        spListDataRecoveryHandler.init(getSessionFactory());
        SPListItemRecoveryHandler spListItemRecoveryHandler = spListDataRecoveryHandler.getSpListItemRecoveryHandler();

        String externalSiteId = driveDescriptor.getSharePointListRow().getExternalSiteId();
        PatchNode siteNode = getSiteNode(externalSiteId);
        PatchNode listNode = siteNode.getPatchData().getNodeByOriginalEid(driveDescriptor.getSharePointListRow().getExternalId());

        SPListFieldRecoveryHandler spListFieldRecoveryHandler =
                spListDataRecoveryHandler.getSpListFieldRecoveryHandler();
        spListFieldRecoveryHandler.init(getSessionFactory());
        spListFieldRecoveryHandler.init(driveDescriptor.getTargetSiteUrl(),
                driveDescriptor.getSharePointListRow(), driveDescriptor.getTargetList(), siteNode, listNode);
        spListFieldRecoveryHandler.setPointRow(pointRow);

        // The parent location is the item path with its last two segments removed. Item existence
        // is checked only when the list was not created during this run.
        spListItemRecoveryHandler.init(getSessionFactory(), spListFieldRecoveryHandler.getSavedFieldSet(),
                SharePointUtils.removeLeafPathItem(SharePointUtils.removeLeafPathItem(driveItemPath)),
                driveDescriptor.getTargetSiteId(), driveDescriptor.getTargetSiteUrl(),
                driveDescriptor.getSharePointListRow(), driveDescriptor.getTargetList(),
                !listNode.isCreated(), listNode.getPatchData());

        spListItemRecoveryHandler.setSkippedFieldNames(spListFieldRecoveryHandler.getSkippedLookupFieldNames());

        sharePointDocumentLibraryItemRecoveryHandler.init(getSessionFactory(), spListItemRecoveryHandler);
        sharePointDocumentLibraryItemRecoveryHandler.recoverSharePointItem(driveDescriptor,
                RowUtils.removeVidPrefixesFromPath(driveItemPath));
    }

    /**
     * Runs the field handler as a child. Any non-empty error message it returns is raised through
     * throwError, which stops recovery of the library.
     */
    private void recoverFields(SharePointListRow sourceList, PatchNode siteNode, PatchNode listNode,
                               String siteUrl, SPList targetList) {
        SPListFieldRecoveryHandler spListFieldRecoveryHandler =
                spListDataRecoveryHandler.getSpListFieldRecoveryHandler();
        spListFieldRecoveryHandler.init(siteUrl, sourceList, targetList, siteNode, listNode, true);
        String errorMessage = handleChild(spListFieldRecoveryHandler);
        if (StringUtils.notEmpty(errorMessage)) {
            throwError(errorMessage);
        }
    }

    /**
     * Maintains a two-level patch tree: a site node keyed by the source site id, mapping to the
     * actual site id, with the list node beneath it. Existing nodes are reused, but both created
     * flags are overwritten with isListCreated on every call.
     */
    private void saveSiteListPatchData(ItemObtainingResult siteObtainingResult, ListObtainingResult listObtainingResult,
                                       boolean isListCreated) {
        SharePointSessionFactory<?, ?> sessionFactory = getSessionFactory();
        PatchData pData = sessionFactory.getPatchData();

        PatchNode siteNode = pData.getNodeByOriginalEid(siteObtainingResult.getSourceItemId());
        if (Objects.isNull(siteNode)) {
            siteNode = pData.savePatchEid(siteObtainingResult.getSourceItemId(),
                    siteObtainingResult.getActualItemId());
        }
        siteNode.setCreated(isListCreated);

        pData = siteNode.getPatchData();

        PatchNode listNode = pData.getNodeByOriginalEid(listObtainingResult.getSourceItemId());
        if (Objects.isNull(listNode)) {
            listNode = pData.savePatchEid(listObtainingResult.getSourceItemId(), listObtainingResult.getActualItemId());
        }
        listNode.setCreated(isListCreated);

        pData = listNode.getPatchData();
    }

    private PatchNode getSiteNode(String originalSiteEid) {
        return getSessionFactory().getPatchData().getNodeByOriginalEid(originalSiteEid);
    }

    private Site getExternalSite(String siteEid) {
        return getSessionFactory().getGateFactory().getSharePointSiteGate().getSite(siteEid);
    }

    /**
     * The raw list response from the API gate is converted to an SPList by JsonMapper.
     */
    private SPList getExternalList(String siteWebUrl, String listEid) {
        return JsonMapper.toSPList(getSessionFactory().getGateFactory().getSharePointApiGate().getList(siteWebUrl, listEid));
    }
}
