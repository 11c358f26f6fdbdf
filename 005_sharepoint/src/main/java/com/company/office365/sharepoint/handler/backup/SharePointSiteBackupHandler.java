/*
 * Backs up the sites of a site collection: the requested sites and their ancestors, walked from
 * the top-level site, are saved incrementally one by one (a parent before its children, so each
 * row can name its parent's row). For every requested site the drives are saved and linked to the
 * site, the lists are backed up, the list item attachments queued on the way are downloaded, and
 * the site's users are saved.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.gate.IteratorGate;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.onedrive.handler.backup.DriveBackupHandler;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.handler.SharePointHandler;
import com.company.office365.sharepoint.handler.backup.data.SharePointListItemAttachmentDescription;
import com.company.office365.sharepoint.pojo.user.SPUser;
import com.company.office365.sharepoint.pojo.user.SPUserId;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.product.util.RowUtils;
import com.company.office365.util.Office365Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointSiteBackupHandler extends AbstractSharePointIncrementalListBackupHandler<SharePointSite, SharePointSiteRow>
        implements SharePointHandler<Void> {

    /**
     * ParentId holds a row id, which differs between points, so it stays out.
     */
    private static final int[] SHARE_POINT_SITE_CHECKSUM_INDEXES = {SharePointSiteRow.EXTERNAL_ID_INDEX,
            SharePointSiteRow.EXTERNAL_PARENT_ID_INDEX, SharePointSiteRow.NAME_INDEX,
            SharePointSiteRow.DISPLAY_NAME_INDEX, SharePointSiteRow.DESCRIPTION_INDEX, SharePointSiteRow.WEB_URL_INDEX,
            SharePointSiteRow.CREATED_INDEX, SharePointSiteRow.MODIFIED_INDEX, SharePointSiteRow.RECOVERABLE_INDEX,
            SharePointSiteRow.ROOT_INDEX, SharePointSiteRow.EXTERNAL_DRIVE_ID_INDEX, SharePointSiteRow.SIZE_INDEX,
            SharePointSiteRow.OWNER_INFO_INDEX, SharePointSiteRow.LANGUAGE_INDEX, SharePointSiteRow.WEB_TEMPLATE_INDEX};

    /**
     * The columns of a site user row that feed its checksum. The row id, parent id, point id and
     * status are not among them.
     */
    private static final int[] SHARE_POINT_SITE_USER_CHECKSUM_INDEXES = {SharePointSiteUserRow.EXTERNAL_ID_INDEX,
            SharePointSiteUserRow.EMAIL_INDEX, SharePointSiteUserRow.IS_HIDDEN_IN_UI_INDEX,
            SharePointSiteUserRow.IS_SITE_ADMIN_INDEX, SharePointSiteUserRow.LOGIN_NAME_INDEX,
            SharePointSiteUserRow.PRINCIPAL_TYPE_INDEX, SharePointSiteUserRow.TITLE_INDEX,
            SharePointSiteUserRow.USER_ID_INDEX, SharePointSiteUserRow.NAME_ID_INDEX,
            SharePointSiteUserRow.NAME_ID_ISSUER_INDEX, SharePointSiteUserRow.IS_EMAIL_AUTHENTICATION_GUEST_USER_INDEX,
            SharePointSiteUserRow.IS_SHARE_BY_EMAIL_GUEST_USER_INDEX, SharePointSiteUserRow.EXPIRATION_INDEX,
            SharePointSiteUserRow.USER_PRINCIPAL_NAME_INDEX, SharePointSiteUserRow.EXTERNAL_SITE_ID_INDEX};

    /**
     * topLevelSiteId and siteIds are set by init and read by the item gate when the walk starts.
     */
    private String topLevelSiteId;
    private Set<String> siteIds;
    /**
     * Maps each saved site's external id to its row id. setRowFields reads it, so a site whose
     * parent has not been recorded yet gets a null parent id.
     */
    private final Map<String, String> siteRowIds = new ConcurrentHashMap<>();
    /**
     * A synchronized list, since sites may be handled on several threads and each one adds its
     * drive rows here.
     */
    private final List<DriveRow> driveRows = Collections.synchronizedList(new ArrayList<>());

    /**
     * These injected handlers are reused for every requested site and re-initialised before each
     * use.
     */
    private SharePointListBackupHandler sharePointListBackupHandler;
    private SharePointListItemAttachmentBackupHandler sharePointListItemAttachmentBackupHandler;

    @Autowired
    public void setSharePointListBackupHandler(SharePointListBackupHandler sharePointListBackupHandler) {
        this.sharePointListBackupHandler = sharePointListBackupHandler;
    }

    @Autowired
    public void setSharePointListItemAttachmentBackupHandler(SharePointListItemAttachmentBackupHandler sharePointListItemAttachmentBackupHandler) {
        this.sharePointListItemAttachmentBackupHandler = sharePointListItemAttachmentBackupHandler;
    }

    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler, SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                     String topLevelSiteId, Set<String> siteIds) {
        // The top-level site id is passed to the base class as the data id and also kept for the
        // gate.
        super.init(parentBackupHandler, sessionFactory, pointRow, topLevelSiteId);
        this.topLevelSiteId = topLevelSiteId;
        this.siteIds = siteIds;
    }

    /**
     * The drives of the backed-up sites, for the removal of the drives no longer there.
     */
    public List<DriveRow> getDriveRows() {
        // Returns a copy, so callers are not affected by later additions.
        return new ArrayList<>(driveRows);
    }

    /**
     * Hands out the walked sites one at a time.
     */
    @Override
    protected ItemGate<SharePointSite> getItemGate() {
        // getFirstItemPart must run first, because it fills the iterator that getNextItemPart
        // reads. Its arguments are ignored.
        return new ItemGate<>() {
            private Iterator<SharePointSite> sites;

            @Override
            public List<SharePointSite> getFirstItemPart(boolean gettingSize, String... dataIds) {
                sites = getSessionFactory().getGateFactory().getSharePointSiteGate().getSharePointSites(topLevelSiteId, siteIds).iterator();
                return getNextItemPart();
            }

            @Override
            public List<SharePointSite> getNextItemPart() {
                // Each part holds exactly one site, and null marks the end of the walk.
                return sites.hasNext() ? List.of(sites.next()) : null;
            }
        };
    }

    @Override
    protected IncrementalBackupDao<SharePointSiteRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointSiteDao();
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_SITE_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointSiteRow> getRowClass() {
        return SharePointSiteRow.class;
    }

    @Override
    protected void setRowFields(SharePointSiteRow row) {
        super.setRowFields(row);
        row.setPointId(pointRow.getId());
        // The top-level site has no external parent id, so its parent id is left unset.
        if (Objects.nonNull(row.getExternalParentId())) {
            // For example, a child whose external parent id is P receives the row id stored under
            // P when P's row was saved.
            row.setParentId(siteRowIds.get(row.getExternalParentId()));
        }
    }

    @Override
    protected void prePostBackupItemsAction(List<ItemAndRow> itemAndRows) {
        super.prePostBackupItemsAction(itemAndRows);
        // This runs after the base step, so the row ids are known when they are recorded for the
        // children's parent ids.
        itemAndRows.forEach(itemAndRow -> siteRowIds.put(itemAndRow.getRow().getExternalId(), itemAndRow.getRow().getId()));
    }

    @Override
    protected void notifyDetailedInfoProcessed(List<ItemAndRow> existingRows) {
        // These counters add the number of sites in each list passed in, whether found existing or
        // newly saved.
        getSessionFactory().getDetailedSites().getProcessedCount().addAndGet(existingRows.size());
    }

    @Override
    protected void notifyDetailedInfoSaved(List<ItemAndRow> newItemAndRows) {
        getSessionFactory().getDetailedSites().getSavedCount().addAndGet(newItemAndRows.size());
    }

    /**
     * Backs up the drives and lists of a requested site; its ancestors only keep the tree whole.
     */
    @Override
    protected void postBackupItemData(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, ItemAndRow itemAndRow) {
        SharePointSite site = itemAndRow.getItem();
        // Inactive sites are the ancestors walked only for the tree. They get a row but no drives,
        // lists or users.
        if (!site.isActive()) {
            return;
        }
        getSessionFactory().info("Back up site \"{}\" (site id = \"{}\", WEB URL = \"{}\")", site.getDisplayName(), site.getId(), site.getWebUrl());
        // The drives go first, because the list handler is given their external ids.
        Set<String> siteDriveIds = backupSiteDrives(site);

        // An unbounded queue, local to this site, so queueing never waits. It collects the
        // attachments found while the lists are backed up.
        BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue = new LinkedBlockingQueue<>();
        sharePointListBackupHandler.init(getParentBackupHandler(), sessionFactory, pointRow, site, attachmentDescriptionQueue, siteDriveIds);
        handleChild(sharePointListBackupHandler);

        List<SharePointListItemAttachmentDescription> descriptions = new ArrayList<>();
        // The queue is drained only after handleChild returns, so downloads start once every list
        // of the site is done.
        attachmentDescriptionQueue.drainTo(descriptions);
        // Only the session factory is bound, because downloadAttachment needs nothing else beyond
        // the description.
        sharePointListItemAttachmentBackupHandler.init(sessionFactory);
        for (SharePointListItemAttachmentDescription description : descriptions) {
            getSessionFactory().isAborted();
            sharePointListItemAttachmentBackupHandler.downloadAttachment(description);
            // Each attachment is counted as processed and saved whether or not its download
            // succeeded.
            getSessionFactory().getDetailedListItemAttachments().getProcessedCount().incrementAndGet();
            getSessionFactory().getDetailedListItemAttachments().getSavedCount().incrementAndGet();
        }

        // Users are saved last, under the row of this site.
        backupSiteUsers(site, itemAndRow.getRow().getId());
    }

    /**
     * Saves the users of the site with this point, under the site's row, so that a recovery from
     * this point can map a saved user to a user of the target site.
     */
    private void backupSiteUsers(SharePointSite site, String siteRowId) {
        List<SPUser> users = JsonMapper.toSPUserList(getSessionFactory().getGateFactory().getSharePointApiGate().getSiteUsers(site.getWebUrl()));
        // A null user list saves nothing for the site.
        if (Objects.isNull(users)) {
            return;
        }
        List<SharePointSiteUserRow> rows = new ArrayList<>();
        for (SPUser user : users) {
            // A user without an id is skipped, since its external id is built from that id.
            if (Objects.isNull(user.getId())) {
                continue;
            }
            SPUserId userId = user.getUserId();
            SharePointSiteUserRow row = SharePointSiteUserRow.me();
            row.generateId(getSessionFactory());
            row.setExternalId(String.valueOf(user.getId()));
            row.setParentId(siteRowId);
            row.setEmail(user.getEmail());
            row.setIsHiddenInUI(user.getIsHiddenInUI());
            row.setIsSiteAdmin(user.getIsSiteAdmin());
            row.setLoginName(user.getLoginName());
            row.setPrincipalType(user.getPrincipalType());
            row.setTitle(user.getTitle());
            // The flag is true when a UserId object is present, and its NameId and NameIdIssuer
            // values become text or stay null.
            row.setUserId(Objects.nonNull(userId));
            row.setNameId(Objects.nonNull(userId) ? Objects.toString(userId.get("NameId"), null) : null);
            row.setNameIdIssuer(Objects.nonNull(userId) ? Objects.toString(userId.get("NameIdIssuer"), null) : null);
            row.setIsEmailAuthenticationGuestUser(user.getIsEmailAuthenticationGuestUser());
            row.setIsShareByEmailGuestUser(user.getIsShareByEmailGuestUser());
            row.setExpiration(user.getExpiration());
            row.setUserPrincipalName(user.getUserPrincipalName());
            row.setExternalSiteId(site.getId());
            row.setPointId(pointRow.getId());
            row.setStatus(Status.ACTIVE);
            // The checksum is computed after every field it covers has been set, so this line must
            // stay after the setters.
            row.setChecksum(RowUtils.checksum(row, SHARE_POINT_SITE_USER_CHECKSUM_INDEXES));
            rows.add(row);
        }
        // All user rows of the site are stored in one call. The list is empty when every user was
        // skipped.
        getSessionFactory().getDaoFactory().getSharePointSiteUserDao().save(rows);
    }

    /**
     * Saves the drives of the site (or finds them saved) and links them to the site; gives the
     * external ids of the drives.
     */
    private Set<String> backupSiteDrives(SharePointSite site) {
        Set<String> siteDriveIds = new HashSet<>();
        // Reads the site's drives page by page from the path sites/{site id}/drives.
        IteratorGate<Drive> page = getSessionFactory().getGateFactory().getDriveGate()
                .bind(Office365Util.createCriteriaV1(String.join("/", "sites", site.getId(), "drives")));
        while (page.hasNext()) {
            for (Drive drive : page.next()) {
                // ObtainDriveHandler gives the drive's row, which then takes the SITE relationship
                // before the drive is backed up.
                DriveRow driveRow = handleChild(new ObtainDriveHandler(drive.getId(), false));
                driveRow.setRelationship(DriveRelationship.SITE);
                handleChild(new DriveBackupHandler(pointRow, driveRow));
                // The drive row is kept for getDriveRows, and its external id is returned for the
                // list backup.
                driveRows.add(driveRow);
                siteDriveIds.add(drive.getId());
                saveSiteDrive(site.getId(), driveRow);
            }
        }
        return siteDriveIds;
    }

    private void saveSiteDrive(String siteId, DriveRow driveRow) {
        SharePointSiteDriveRow siteDriveRow = new SharePointSiteDriveRow();
        siteDriveRow.setExternalSiteId(siteId);
        siteDriveRow.setExternalDriveId(driveRow.getExternalId());
        siteDriveRow.setDriveId(driveRow.getId());
        // The link is saved only when no matching row exists yet, so repeated backups of the same
        // site and drive do not store it twice.
        if (getSessionFactory().getDaoFactory().getSharePointSiteDriveDao().getRows(siteDriveRow).isEmpty()) {
            // An id is generated only for a link that is about to be saved.
            siteDriveRow.generateId(getSessionFactory());
            getSessionFactory().getDaoFactory().getSharePointSiteDriveDao().save(siteDriveRow);
        }
    }

    @Override
    protected int getMaxThreadCount() {
        // The base class reads this limit and the minimum below to decide how the sites are
        // processed in parallel.
        return sharePointPropertyHolder.getSiteBackupMaxThreadCount();
    }

    @Override
    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinSiteCountToBeParalleled();
    }
}
