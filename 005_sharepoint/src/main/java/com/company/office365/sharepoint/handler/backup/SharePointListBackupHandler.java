/*
 * Backs up the lists of one SharePoint site as incremental rows. For each list it runs three child
 * handlers in order: columns, then list items, then content types. init must be called before any
 * backup; it puts the site id, web URL and drive ids into thread locals, which
 * removeThreadLocalData clears. The attachment queue and the old-backup flag are plain instance
 * fields. For each list, preBackupItemData drops a drive id that is not one of the site's drives,
 * and postBackupItemData drives the children. The list's field schema is either saved again as a
 * blob or declared unchanged. markDeleted re-stores the rows reported deleted as DELETE rows of
 * the current point.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.data.Version;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.handler.SharePointHandler;
import com.company.office365.sharepoint.handler.backup.data.SharePointListItemAttachmentDescription;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.field.SPListFieldListContainer;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.company.core.dao.model.data.Status.DELETE;
import static com.company.product.data.BlobPrefix.OFFICE365_LIST_FIELDS;
import static com.company.product.exception.CommonException.build;
import static com.company.product.exception.CommonException.unsupported;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Scope(SCOPE_PROTOTYPE)
@Component
public class SharePointListBackupHandler
        extends AbstractSharePointIncrementalListBackupHandler<SharePointList, SharePointListRow>
        implements SharePointHandler<Void> {

    /**
     * Format arguments are the recovery point id, then the list row id; it is logged before the
     * fields are read again from SharePoint.
     */
    private static final String MSG_RE_BACKUP_FIELD_DATA = "It was impossible to get field data from backup" +
            " (recovery point: \"%s\", list id: \"%s\")." +
            " Field data will be re-backed up";
    /**
     * Returned unchanged by getCheckSumIndexes for the base class's row checksum.
     */
    private static final int[] SHARE_POINT_LIST_CHECKSUM_INDEXES = {SharePointListRow.EXTERNAL_ID_INDEX,
            SharePointListRow.EXTERNAL_SITE_ID_INDEX, SharePointListRow.NAME_INDEX,
            SharePointListRow.DISPLAY_NAME_INDEX, SharePointListRow.DESCRIPTION_INDEX, SharePointListRow.WEB_URL_INDEX,
            SharePointListRow.CREATED_INDEX, SharePointListRow.MODIFIED_INDEX, SharePointListRow.SYSTEM_INDEX,
            SharePointListRow.EXTERNAL_DRIVE_ID_INDEX, SharePointListRow.LIST_INFO_INDEX, SharePointListRow.SIZE_INDEX};

    private SharePointListContentTypeBackupHandler sharePointListContentTypeBackupHandler;
    private SharePointListColumnBackupHandler sharePointListColumnBackupHandler;
    private SharePointListItemBackupHandler sharePointListItemBackupHandler;

    /**
     * Set in init and read by setMasterExternalIds, which stamps every row of this thread with the
     * site id.
     */
    private final ThreadLocal<String> siteId = new ThreadLocal<>();
    /**
     * Copied onto every list by prePostBackupItemsAction, so that postBackupItemData can read it
     * back from the item.
     */
    private final ThreadLocal<String> siteWebUrl = new ThreadLocal<>();
    /**
     * Drive ids of the site; clarifyDriveId does no filtering when this is null.
     */
    private final ThreadLocal<Set<String>> siteDriveIds = new ThreadLocal<>();
    /**
     * Cache for isOldBackup: null until the first call, then fixed for the life of this instance
     * and shared by all threads, unlike the thread locals above.
     */
    private final AtomicReference<Boolean> oldBackupParent = new AtomicReference<>();

    /**
     * Passed unchanged to the list item child handler for every list.
     */
    private BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue;

    @Autowired
    public void setSharePointListContentTypeBackupHandler(SharePointListContentTypeBackupHandler sharePointListContentTypeBackupHandler) {
        this.sharePointListContentTypeBackupHandler = sharePointListContentTypeBackupHandler;
    }

    @Autowired
    public void setSharePointListColumnBackupHandler(SharePointListColumnBackupHandler sharePointListColumnBackupHandler) {
        this.sharePointListColumnBackupHandler = sharePointListColumnBackupHandler;
    }

    @Autowired
    public void setSharePointListItemBackupHandler(SharePointListItemBackupHandler sharePointListItemBackupHandler) {
        this.sharePointListItemBackupHandler = sharePointListItemBackupHandler;
    }


    /**
     * Must run before the base backup logic. The site id is both the parent key for super.init and
     * the ExternalSiteId master id.
     */
    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler, SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                     SharePointSite sharePointSite, BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue,
                     Set<String> siteDriveIds) {
        String siteId = sharePointSite.getId();
        super.init(parentBackupHandler, sessionFactory, pointRow, siteId);
        this.siteId.set(siteId);
        this.siteWebUrl.set(sharePointSite.getWebUrl());
        addMasterExternalId("ExternalSiteId", siteId);
        this.attachmentDescriptionQueue = attachmentDescriptionQueue;
        this.siteDriveIds.set(siteDriveIds);
    }

    @Override
    protected IncrementalBackupDao<SharePointListRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointListDao();
    }

    @Override
    protected ItemGate<SharePointList> getItemGate() {
        return getSessionFactory().getGateFactory().getSharePointListGate();
    }

    @Override
    protected void removeThreadLocalData() {
        super.removeThreadLocalData();
        this.siteId.remove();
        this.siteWebUrl.remove();
        this.siteDriveIds.remove();
    }

    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getListBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListCountToBeParalleled();
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_LIST_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointListRow> getRowClass() {
        return SharePointListRow.class;
    }

    @Override
    protected void setMasterExternalIds(SharePointListRow row) {
        super.setMasterExternalIds(row);
        row.setExternalSiteId(this.siteId.get());
    }

    /**
     * Pre-processes list data before its backup: a drive id that doesn't belong to the site is cleared
     *
     * @param sessionFactory session factory
     * @param pointRow       recovery point data as related item
     * @param sharePointList list data to be pre-processed
     * @return pre-processed {@link SharePointList}
     */
    @Override
    protected SharePointList preBackupItemData(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, SharePointList sharePointList) {
        // The base pre-processing runs first; the drive id check is applied to its result.
        return clarifyDriveId(super.preBackupItemData(sessionFactory, pointRow, sharePointList));
    }

    /**
     * For example, driveId "d1" with site drives {"d2"} is cleared to null. With site drives
     * {"d1"}, or a null set, the id is kept.
     */
    private SharePointList clarifyDriveId(SharePointList sharePointList) {
        String driveId = sharePointList.getDriveId();
        if (nonNull(driveId)) {
            Set<String> siteDriveIds = this.siteDriveIds.get();
            // noneMatch on an empty set is true, so an empty drive set clears every non-null drive
            // id.
            if (nonNull(siteDriveIds) && siteDriveIds.stream().noneMatch(di -> di.equals(driveId))) {
                sharePointList.setDriveId(null);
            }
        }
        return sharePointList;
    }

    /**
     * Columns come first because their definitions are handed to the item backup. Content types
     * run last and do not depend on the other two.
     */
    @Override
    protected void postBackupItemData(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, AbstractListBackupHandler<SharePointList, SharePointListRow, SharePointSessionFactory<?, ?>>.ItemAndRow itemAndRow) {
        super.postBackupItemData(sessionFactory, pointRow, itemAndRow);

        SharePointListRow sharePointListRow = itemAndRow.getRow();
        String externalSiteId = sharePointListRow.getExternalSiteId();
        String siteWebUrl = itemAndRow.getItem().getSiteWebUrl();
        String externalListId = sharePointListRow.getExternalId();

        List<SharePointColumnDefinition> columnDefinitions = backupListColumns(sessionFactory, pointRow, externalSiteId, externalListId);
        processListItems(sessionFactory, pointRow, siteWebUrl, itemAndRow, columnDefinitions);
        backupListContentTypes(sessionFactory, pointRow, externalSiteId, externalListId);
    }

    /**
     * Returns the field schema used to store item values. A list that needs saving always gets a
     * fresh read that is stored as a blob. On SaaS the previous backup is read. On Stream the
     * fields are read live but not stored, unless the list is a document library whose parent
     * point is old. A null result falls back to a fresh stored read.
     */
    private List<SPListField> processListFields(
            PointRow pointRow,
            String siteWebUrl,
            AbstractListBackupHandler<SharePointList, SharePointListRow, SharePointSessionFactory<?, ?>>.ItemAndRow itemAndRow) {
        boolean declareBlobUnchanged = false;
        List<SPListField> spListFields;
        if (itemAndRow.isNeedToSave()) {
            spListFields = backupListFields(pointRow, siteWebUrl, itemAndRow.getRow());
        } else {
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                // The third argument is true on this path only.
                spListFields = getListFields(pointRow, itemAndRow.getRow(), true);
            } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                // the stored fields blob is declared unchanged, except for doc libs
                // whose parent point was taken in a version before 11.2.1.101300: their fields are re-backed up
                if (itemAndRow.getItem().isDocumentLibrary() && isOldBackup(pointRow)) {
                    spListFields = backupListFields(pointRow, siteWebUrl, itemAndRow.getRow());
                } else {
                    declareBlobUnchanged = true;
                    // The fields are read live only to parse them; the stored blob is carried over
                    // through fileNotChanged below.
                    spListFields = getListFields(siteWebUrl, itemAndRow.getRow());
                }
            } else {
                // Any other repository type stops the backup of this list.
                throw unsupported("type of repo. Expected SaaS or Stream.");
            }
        }

        if (isNull(spListFields)) {
            getSessionFactory().warn(String.format(MSG_RE_BACKUP_FIELD_DATA, pointRow.getId(), itemAndRow.getRow().getId()));
            // This call stores a new blob, so the flag is reset and the old blob must not be
            // declared unchanged as well.
            spListFields = backupListFields(pointRow, siteWebUrl, itemAndRow.getRow());
            declareBlobUnchanged = false;
        }
        // Still null when SharePoint returns an empty body or the JSON does not yield a container;
        // items are not stored without their field values.
        if (isNull(spListFields)) {
            throw build("SharePoint list \"%s\": list fields are unavailable from the backup and cannot be re-read;"
                    + " refusing to store its items without their column values", itemAndRow.getRow().getExternalId());
        }
        if (declareBlobUnchanged) {
            getSessionFactory().getPipeProvider().fileNotChanged(itemAndRow.getRow(), pointRow, OFFICE365_LIST_FIELDS);
        }
        return spListFields;
    }

    /**
     * True only when the point has a parent and that parent's stored version parses below the
     * given version. The first answer, including false when there is no parent, is reused for
     * every later call on this instance.
     */
    private boolean isOldBackup(PointRow pointRow) {
        Boolean cached = oldBackupParent.get();
        if (nonNull(cached)) {
            return cached;
        }
        boolean oldBackup = false;
        // the point has a parent point
        if (pointRow.hasValue(4)) {
            PointRow pointFilter = new PointRow();
            pointFilter.setId(pointRow.getParentId());
            // Looks up the parent point by id alone, through a filter row that has only its id
            // set.
            PointRow prevPointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
            Version version = Version.parse(prevPointRow.getVersion());
            oldBackup = version.lessThen("11.2.1.101300");
        }
        oldBackupParent.set(oldBackup);
        return oldBackup;
    }

    /**
     * Reads the raw fields JSON for the list by external id, name and display name. It stores the
     * exact bytes under OFFICE365_LIST_FIELDS before parsing them. The stored size is added to
     * both the total and the processed counters. Returns null when the body is empty.
     */
    private List<SPListField> backupListFields(PointRow pointRow, String siteWebUrl, SharePointListRow sharePointListRow) {
        List<SPListField> spListFields = null;
        String listFields = getSessionFactory().getGateFactory().getSharePointApiGate()
                .getListFields(siteWebUrl, sharePointListRow.getExternalId(), sharePointListRow.getName(), sharePointListRow.getDisplayName());
        if (StringUtils.notEmpty(listFields)) {
            long fileSize = getSessionFactory().getDaoFactory().getFileDao()
                    .save(listFields.getBytes(), pointRow, sharePointListRow, OFFICE365_LIST_FIELDS);
            getSessionFactory().getTotalSize().addAndGet(fileSize);
            getSessionFactory().getProcessedSize().addAndGet(fileSize);
            SPListFieldListContainer data = null;
            try {
                // The blob is already saved at this point, so a parse failure still leaves the raw
                // JSON in the repository.
                data = new ObjectMapper().readValue(listFields, SPListFieldListContainer.class);
            } catch (JsonProcessingException e) {
                throwError(e);
            }
            if (nonNull(data)) {
                spListFields = data.getData().getResults();
            }
        }
        return spListFields;
    }

    /**
     * Same read and parse as backupListFields, but nothing is stored. Any exception, including one
     * raised from throwError, becomes null, which processListFields treats as a signal to read and
     * store again.
     */
    private List<SPListField> getListFields(String siteWebUrl, SharePointListRow sharePointListRow) {
        List<SPListField> spListFields = null;
        try {
            String listFields = getSessionFactory().getGateFactory().getSharePointApiGate()
                    .getListFields(siteWebUrl, sharePointListRow.getExternalId(), sharePointListRow.getName(), sharePointListRow.getDisplayName());
            if (StringUtils.notEmpty(listFields)) {
                SPListFieldListContainer data = null;
                try {
                    data = new ObjectMapper().readValue(listFields, SPListFieldListContainer.class);
                } catch (JsonProcessingException e) {
                    throwError(e);
                }
                if (nonNull(data)) {
                    spListFields = data.getData().getResults();
                }
            }
            return spListFields;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Backs up one list's items, or skips them entirely when the delta cursors report the list
     * unchanged.
     */
    private void processListItems(
            SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow,
            String siteWebUrl,
            AbstractListBackupHandler<SharePointList, SharePointListRow, SharePointSessionFactory<?, ?>>.ItemAndRow itemAndRow,
            List<SharePointColumnDefinition> columnDefinitions) {
        SharePointList sharePointList = itemAndRow.getItem();
        SharePointListRow sharePointListRow = itemAndRow.getRow();
        boolean documentLibrary = sharePointList.isDocumentLibrary();
        SharePointListItemDeltaCursors cursors = sessionFactory.getListItemDeltaCursors();
        // The last argument forces a full item pass when the parent backup is old or person lookup
        // identities still need a backfill. The result is then not taken as unchanged.
        if (nonNull(cursors) && cursors.isUnchanged(sharePointListRow.getExternalSiteId(), sharePointListRow.getExternalId(),
                documentLibrary, itemAndRow.isNeedToSave(),
                isOldBackup(pointRow) || sessionFactory.isPersonLookupIdentityBackfillRequired(sharePointListRow.getExternalId()))) {
            // Carries the previous point's item data into this point, so a skipped list keeps its
            // items. The cursor is then committed without reading fields.
            SharePointListItemCarryForward.carryForward(sessionFactory, pointRow, sharePointListRow);
            cursors.commit(sharePointListRow.getExternalId());
            return;
        }
        // Fields are loaded only on the full path, so unchanged lists cost no schema read.
        List<SPListField> listFields = processListFields(pointRow, siteWebUrl, itemAndRow);

        sharePointListItemBackupHandler.init(getParentBackupHandler(), sessionFactory, pointRow, sharePointListRow, siteWebUrl, documentLibrary,
                listFields, attachmentDescriptionQueue, columnDefinitions);
        // The list is marked processed and its cursor committed only after the child handler
        // returns. If handleChild throws, neither step happens.
        handleChild(sharePointListItemBackupHandler);
        sessionFactory.markPersonLookupIdentityListProcessed(sharePointListRow.getExternalId());
        if (nonNull(cursors)) {
            cursors.commit(sharePointListRow.getExternalId());
        }
    }

    /**
     * Returns the column definitions collected by the child handler. Some known Graph failures on
     * the columns endpoint turn into an empty list instead of an error.
     */
    private List<SharePointColumnDefinition> backupListColumns(
            SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow,
            String siteId,
            String listId) {
        // The siteId and listId here are the row's external ids.
        sharePointListColumnBackupHandler.init(getParentBackupHandler(), sessionFactory, pointRow, siteId, listId);
        try {
            handleChild(sharePointListColumnBackupHandler);
            return sharePointListColumnBackupHandler.getAllItems();
        } catch (CommonException ex) {
            if (isSkippableColumnsException(ex)) {
                getSessionFactory().warn(
                        "Skip backing up list columns for siteId=\"{}\", listId=\"{}\". "
                                + "Graph cannot process columns for this list or does not support paging. Reason: {}",
                        siteId, listId, ex.getMessage());
                // an incomplete/empty column read must not be stored as a complete cursor
                SharePointListItemDeltaCursors cursors = getSessionFactory().getListItemDeltaCursors();
                if (nonNull(cursors)) {
                    cursors.markCursorIncomplete(listId);
                }
                // Items of this list are then backed up with no column definitions.
                return Collections.emptyList();
            }
            // Any other CommonException is thrown again and aborts this list.
            throw ex;
        } finally {
            // Runs on success, on a skipped failure and on a thrown one, so the child handler's
            // collected items are released every time.
            sharePointListColumnBackupHandler.removeAllItemsInstance();
        }
    }

    /**
     * Only exceptions whose text mentions "/columns" qualify. Beyond that, either the Graph
     * general exception check matches, or one of two known message fragments appears.
     */
    private boolean isSkippableColumnsException(CommonException ex) {
        String text = String.valueOf(ex);
        if (text == null) {
            return false;
        }
        if (!text.contains("/columns")) {
            return false;
        }
        if (SharePointUtils.graphFatalServiceExceptionGeneralExceptionErrorHasOccurred(ex)) {
            return true;
        }
        // "generalException" is matched case-sensitively, while "while processing" is matched
        // after lowercasing, so "generalException ... While Processing" qualifies.
        return (text.contains("generalException") && text.toLowerCase().contains("while processing"))
                || (text.contains("$skip is not supported on this API. Only URLs returned by the API can be used to page"));
    }

    private void backupListContentTypes(
            SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow,
            String siteId,
            String listId) {

        // Content types have no skip path; any failure here propagates from postBackupItemData.
        sharePointListContentTypeBackupHandler.init(getParentBackupHandler(), sessionFactory, pointRow, siteId, listId);
        handleChild(sharePointListContentTypeBackupHandler);
    }

    @Override
    protected void notifyDetailedInfoProcessedRow(List<SharePointListRow> existingRows) {
        // Only rows without an external drive id are counted as lists; for example, 5 rows with 2
        // drive-backed ones add 3.
        int countListRows = (int) existingRows.stream().filter(r -> isNull(r.getExternalDriveId())).count();
        getSessionFactory().getDetailedLists().getProcessedCount().addAndGet(countListRows);
    }

    @Override
    protected void notifyDetailedInfoProcessed(
            List<AbstractListBackupHandler<SharePointList, SharePointListRow, SharePointSessionFactory<?, ?>>.ItemAndRow> existingRows
    ) {
        // Same filter as above, applied to the rows of item pairs.
        int countListRows = (int) existingRows.stream().filter(r -> isNull(r.getRow().getExternalDriveId())).count();
        getSessionFactory().getDetailedLists().getProcessedCount().addAndGet(countListRows);
    }

    @Override
    protected void notifyDetailedInfoSaved(
            List<AbstractListBackupHandler<SharePointList, SharePointListRow, SharePointSessionFactory<?, ?>>.ItemAndRow> newItemAndRows) {
        // Counts into the saved counter rather than the processed one, with the same drive id
        // filter.
        int countListRows = (int) newItemAndRows.stream().filter(r -> isNull(r.getRow().getExternalDriveId())).count();
        getSessionFactory().getDetailedLists().getSavedCount().addAndGet(countListRows);
    }

    /**
     * Repeats batches until getDeleted returns an empty list. Each batch first has its ids removed
     * by deleteTempLastSavepoint. Then its rows are given new ids, attached to the current point
     * with status DELETE, and stored through saveTotal.
     */
    @Override
    protected void markDeleted() {
        List<SharePointListRow> rows;
        while (!(rows = getIncrementalBackupDao().getDeleted()).isEmpty()) {
            getIncrementalBackupDao().deleteTempLastSavepoint(rows.stream().map(SharePointListRow::getId).collect(Collectors.toList()));
            for (SharePointListRow row : rows) {
                // The id is generated again before setPointId, so each stored DELETE row is
                // separate from the earlier row it came from.
                row.generateId(getSessionFactory());
                row.setPointId(pointRow.getId());
                row.setStatus(DELETE);
            }
            getIncrementalBackupDao().saveTotal(rows);
        }
    }

    @Override
    protected void prePostBackupItemsAction(
            List<AbstractListBackupHandler<SharePointList, SharePointListRow, SharePointSessionFactory<?, ?>>.ItemAndRow> itemAndRows) {
        // The site URL is read from this thread's value, so this must run on the thread that
        // called init.
        super.prePostBackupItemsAction(itemAndRows);
        String siteWebUrl = this.siteWebUrl.get();
        itemAndRows.forEach(ir -> ir.getItem().setSiteWebUrl(siteWebUrl));
    }

    @Override
    protected void setRowFields(SharePointListRow row) {
        // Runs after the base fields are set, so the current point id is the one the row keeps.
        super.setRowFields(row);
        row.setPointId(pointRow.getId());
    }
}
