/*
 * RECOVER of a SharePoint backup. Each export path is a slash-joined vid chain as OPEN and SEARCH
 * give it. Paths ending at a list or list item go to the list recovery, paths ending at a
 * document library (drive, or its list) or one of its files or folders go to the document library
 * recovery, and a path ending at a site stands for all lists and document libraries saved with the
 * site.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.patcher.PatchData;
import com.company.core.data.patcher.PatchNode;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.office365.sharepoint.handler.recovery.data.ItemObtainingResult;
import com.company.office365.sharepoint.handler.recovery.data.ListObtainingResult;
import com.company.office365.sharepoint.handler.recovery.data.SiteAndListObtainingResult;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RecoveryHandler extends AbstractSharePointHandler<Void> {

    @Override
    protected Void doHandle() {
        PointRow pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        Set<String> listPaths = new LinkedHashSet<>();
        Set<String> listItemPaths = new LinkedHashSet<>();
        Set<String> documentLibraryPaths = new LinkedHashSet<>();

        for (OlrProtocol.ExchangeExport exchangeExport : ProtobufUtil.getExports(getSessionFactory())) {
            for (String path : exchangeExport.getObjectsList()) {
                String leafTable = RowUtils.getVidPrefix(SharePointUtils.getLeafPathItem(path));
                if (Objects.equals(SharePointListRow.TABLE_NAME, leafTable)) {
                    addListPath(pointRow, path, listPaths, documentLibraryPaths);
                } else if (Objects.equals(SharePointListItemRow.TABLE_NAME, leafTable)) {
                    listItemPaths.add(path);
                } else if (Objects.equals(DriveRow.TABLE_NAME, leafTable) || Objects.equals(DriveItemRow.TABLE_NAME, leafTable)) {
                    documentLibraryPaths.add(path);
                } else if (Objects.equals(SharePointSiteRow.TABLE_NAME, leafTable)) {
                    addSitePaths(pointRow, path, listPaths, documentLibraryPaths);
                } else {
                    getSessionFactory().warn("Skip path \"{}\": it names no SharePoint list, list item or document library", path);
                }
            }
        }

        SPListDataRecoveryHandler spListDataRecoveryHandler = ApplicationContextProvider.getBean(SPListDataRecoveryHandler.class);
        if (!listPaths.isEmpty() || !listItemPaths.isEmpty()) {
            Set<String> createdListIds = new HashSet<>();
            spListDataRecoveryHandler.init(getSessionFactory(), listPaths, listItemPaths, createdListIds);
            Set<String> targetListPaths = new LinkedHashSet<>(listPaths);
            listItemPaths.forEach(path -> targetListPaths.add(SharePointUtils.removeLeafPathItem(path)));
            targetListPaths.forEach(path -> patchTargetSiteAndList(spListDataRecoveryHandler, path, createdListIds));
            throwErrorIfAny(handleChild(spListDataRecoveryHandler));
        }
        if (!documentLibraryPaths.isEmpty()) {
            SharePointDocumentLibraryRecoveryHandler documentLibraryRecoveryHandler =
                    ApplicationContextProvider.getBean(SharePointDocumentLibraryRecoveryHandler.class);
            documentLibraryRecoveryHandler.init(getSessionFactory(), documentLibraryPaths, spListDataRecoveryHandler);
            throwErrorIfAny(handleChild(documentLibraryRecoveryHandler));
        }
        return null;
    }

    /**
     * The lists (other than document libraries) and the document libraries saved with the site.
     */
    private void addSitePaths(PointRow pointRow, String sitePath, Set<String> listPaths, Set<String> documentLibraryPaths) {
        SharePointSiteRow siteRow = getSessionFactory().getDaoFactory().getSharePointSiteDao().get(SharePointUtils.getLeafPathItemId(sitePath));
        if (Objects.isNull(siteRow)) {
            getSessionFactory().warn("Skip path \"{}\": the site is not in the backup", sitePath);
            return;
        }
        getSessionFactory().getDaoFactory().getSharePointListDao()
                .getNonDocumentLibraryLists(pointRow, siteRow.getExternalId(), com.company.core.dao.Dao.EMPTY_CRITERIA)
                .forEach(listRow -> listPaths.add(String.join("/", sitePath, listRow.toVid())));
        SharePointSiteDriveRow siteDriveFilter = new SharePointSiteDriveRow();
        siteDriveFilter.setExternalSiteId(siteRow.getExternalId());
        addDrivePaths(pointRow, sitePath, siteDriveFilter, documentLibraryPaths);
    }

    /**
     * A list path, or for a document library (a list with a drive) the path of its drive, as the
     * document library recovery takes it.
     */
    private void addListPath(PointRow pointRow, String listPath, Set<String> listPaths, Set<String> documentLibraryPaths) {
        SharePointListRow listRow = getSessionFactory().getDaoFactory().getSharePointListDao().get(SharePointUtils.getLeafPathItemId(listPath));
        if (Objects.isNull(listRow) || StringUtils.isEmpty(listRow.getExternalDriveId())) {
            listPaths.add(listPath);
            return;
        }
        SharePointSiteDriveRow siteDriveFilter = new SharePointSiteDriveRow();
        siteDriveFilter.setExternalSiteId(listRow.getExternalSiteId());
        siteDriveFilter.setExternalDriveId(listRow.getExternalDriveId());
        addDrivePaths(pointRow, SharePointUtils.removeLeafPathItem(listPath), siteDriveFilter, documentLibraryPaths);
    }

    /**
     * The paths of the saved drives that the site drive rows like the filter name.
     */
    private void addDrivePaths(PointRow pointRow, String sitePath, SharePointSiteDriveRow siteDriveFilter, Set<String> documentLibraryPaths) {
        Set<String> driveIds = new HashSet<>();
        getSessionFactory().getDaoFactory().getSharePointSiteDriveDao().getRows(siteDriveFilter)
                .forEach(siteDriveRow -> driveIds.add(siteDriveRow.getDriveId()));
        getSessionFactory().getDaoFactory().getDriveDao().getRecursiveFull(pointRow, com.company.core.dao.Dao.EMPTY_CRITERIA).stream()
                .filter(driveRow -> driveIds.contains(driveRow.getId()))
                .forEach(driveRow -> documentLibraryPaths.add(String.join("/", sitePath, driveRow.toVid())));
    }

    /**
     * Finds or creates the target list of a list path and keeps the target site and list ids in the
     * patch data (site node, list node below it), where the list recovery looks them up.
     */
    private void patchTargetSiteAndList(SPListDataRecoveryHandler handler, String listPath, Set<String> createdListIds) {
        SiteAndListObtainingResult result = handler.obtainTargetExternalSiteAndList(
                SharePointUtils.removeLeafPathItem(listPath), SharePointUtils.getLeafPathItemId(listPath), null);
        ItemObtainingResult site = result.getSiteObtainingResult();
        ListObtainingResult list = result.getListObtainingResult();
        PatchData patchData = getSessionFactory().getPatchData();
        PatchNode siteNode = Objects.requireNonNullElseGet(patchData.getNodeByOriginalEid(site.getSourceItemId()),
                () -> patchData.savePatchEid(site.getSourceItemId(), site.getActualItemId()));
        siteNode.getPatchData().savePatchEid(list.getSourceItemId(), list.getActualItemId()).setCreated(list.isCreated());
        if (list.isCreated()) {
            createdListIds.add(list.getActualItemId());
        }
    }

    private void throwErrorIfAny(String errorDescription) {
        if (StringUtils.notEmpty(errorDescription)) {
            throwError(errorDescription);
        }
    }
}
