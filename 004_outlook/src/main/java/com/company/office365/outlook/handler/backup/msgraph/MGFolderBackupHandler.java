/*
 * Backs up the folder tree of one folder type for every user under a backup point. voidHandle
 * wraps the run in started and finished markers and a cached flag, and runs processItems inside a
 * transaction. processItems pages through users and saves each user's root folders. For most types
 * it then walks the child folders depth first, using paged Graph requests under a per-mailbox
 * throttle. Each level is converted, checked against the last savepoint on incremental backups,
 * and saved; folderIdMap links external ids to row ids so a child row can point at its parent's
 * row.
 */
package com.company.office365.outlook.handler.backup.msgraph;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.handler.backup.FolderBackupHandler;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class MGFolderBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Page size for the user query: pages are read at offsets 0, 100, 200 and so on until one
     * comes back empty.
     */
    private final int userLimit = 100;

    private final PointRow pointRow;

    private final FolderType folderType;
    /**
     * Maps a Graph folder id to the row id its children must use as parent id, shared by every
     * user this handler walks. processAndSaveFolders and aliasParentFolderId fill it and convert
     * reads it, so a parent must be entered before its children are converted.
     */
    private final ConcurrentMap<String, String> folderIdMap = new ConcurrentHashMap<>();

    public MGFolderBackupHandler(PointRow pointRow, FolderType folderType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
    }

    private DetailedInfo getDetailedInfo() {
        return OutlookUtil.getDetailedInfo(getSessionFactory(), folderType);
    }

    @Override
    protected void voidHandle() {
        try {
            getDetailedInfo().started();
            getSessionFactory().putCachedValue(SessionUtil.getCbtStuckKey(), false);
            TransactionalProvider.wrap((Runnable) this::processItems, getSessionFactory());
        } finally {
            getDetailedInfo().finished();
            getSessionFactory().pullCachedValue(SessionUtil.getCbtStuckKey());
        }
    }

    private void processItems() {
        FolderRow folderFilter = new FolderRow();
        folderFilter.setType(folderType);

        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, folderFilter,
                getSessionFactory().getDaoFactory().getFolderDao(), null);

        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(userLimit);

        List<UserRow> userRows;
        do {
            userRows = getSessionFactory().getDaoFactory().getUserDao()
                    .getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            getSessionFactory().debug("Received {} user rows", userRows.size());

            // The offset is advanced before the page is processed, and the loop stops only on an
            // empty page, so a last partial page of, say, 30 users still costs one more query that
            // returns nothing.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                    + daoCriteriaBuilder.getLimit().longValue());

            for (UserRow userRow : userRows) {
                if (Objects.equals(userRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted user row: \"{}\"", userRow);
                    continue;
                }
                // Child folders are walked only for these types; CALENDAR must stay out because
                // getEndpoint throws for it.
                boolean discoveryFolderChildren = Objects.equals(folderType, FolderType.MAIL) ||
                        Objects.equals(folderType, FolderType.LITIGATION_HOLD) ||
                        Objects.equals(folderType, FolderType.IN_PLACE) ||
                        Objects.equals(folderType, FolderType.IN_PLACE_HOLD) ||
                        Objects.equals(folderType, FolderType.CONTACT);
                processFolders(userRow, discoveryFolderChildren);
            }
        } while (!userRows.isEmpty());

        // Runs once after every user is done; the callback gives each leftover row a fresh id,
        // this point's id and DELETE status.
        OutlookUtil.writeRemainingAsDeleted(getSessionFactory(), pointRow,
                getSessionFactory().getDaoFactory().getFolderDao(), FolderRow.ID_INDEX, folderRow -> {
                    folderRow.generateId(getSessionFactory());
                    folderRow.setPointId(pointRow.getId());
                    folderRow.setStatus(Status.DELETE);
                }, folderType + "_folders");
    }

    private void processFolders(UserRow userRow, boolean discoveryFolderChildren) {
        // Root folders skip the allowBackupFolder filter that children get, and they are saved
        // before the walk so their row ids are already in folderIdMap when their children are
        // converted.
        List<Folder> rootFolders = OutlookUtil.withoutNestedFolders(OutlookUtil.getRootFolders(getSessionFactory(),
                userRow.getExternalId(), folderType));
        processAndSaveFolders(userRow, rootFolders, true);

        if (!discoveryFolderChildren) {
            return;
        }
        for (Folder folder : rootFolders) {
            processChildrenFolders(userRow, folder.getId());
        }
    }

    private void processChildrenFolders(UserRow userRow, String parentFolderEID) {
        String path = String.join("/", "users", userRow.getExternalId(),
                getEndpoint(folderType),
                parentFolderEID, "childFolders");
        GraphMailboxThrottle.Key mailboxKey = keyFor(userRow);
        // Asks for up to 999 folders per page including hidden ones; the mailbox key ties the
        // request to the same throttle as the acquire below.
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam("includeHiddenFolders", Boolean.TRUE.toString())
                .setMailboxKey(mailboxKey);
        IteratorGate<Folder> iteratorGate = getSessionFactory().getGateFactory()
                .getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            // Only the page fetch holds the throttle permit, and release sits in finally so a
            // failing request does not leave the mailbox's permit taken.
            GraphMailboxThrottle.acquire(getSessionFactory(), mailboxKey);
            List<Folder> folders;
            try {
                folders = iteratorGate.next();
            } finally {
                GraphMailboxThrottle.release(mailboxKey);
            }
            List<Folder> toBeProcessed = new ArrayList<>();
            for (Folder folder : folders) {
                aliasParentFolderId(folder, parentFolderEID);
                if (!allowBackupFolder(folder)) {
                    getSessionFactory().warn("Skipping backup items for readonly folder: \"{}\"=>\"{}\"...",
                            folder.getDisplayName(), folder.getId());
                    continue;
                }
                toBeProcessed.add(folder);
            }
            // A whole page is saved before recursing into it, so every child's parent row id is
            // already mapped; skipped folders are not descended into.
            processAndSaveFolders(userRow, toBeProcessed, false);
            for (Folder folder : toBeProcessed) {
                processChildrenFolders(userRow, folder.getId());
            }
        }
    }


    /**
     * When Graph reports a parent id that differs from the id used in the request path, the
     * reported id is mapped to the requested parent's row id so convert can resolve it. Empty or
     * identical ids need nothing, putIfAbsent keeps the first mapping, and nothing is added while
     * the requested parent has no row id.
     */
    private void aliasParentFolderId(Folder folder, String parentFolderEID) {
        String parentId = folder.getParentId();
        if ((StringUtils.isEmpty(parentId) || Objects.equals(parentId, parentFolderEID))) {
            return;
        }
        String parentRowId = folderIdMap.get(parentFolderEID);
        if (Objects.nonNull(parentRowId)) {
            folderIdMap.putIfAbsent(parentId, parentRowId);
        }
    }

    private GraphMailboxThrottle.Key keyFor(UserRow userRow) {
        return GraphMailboxThrottle.keyFor(getSessionFactory(), userRow.getExternalId());
    }

    /**
     * For IN_PLACE_HOLD a folder named SearchDiscoveryHoldsFolder, in any case, is left out; every
     * other decision is OutlookUtil's.
     */
    private boolean allowBackupFolder(Folder folder) {
        if (FolderType.IN_PLACE_HOLD.equals(folderType) &&
                "SearchDiscoveryHoldsFolder".equalsIgnoreCase(folder.getDisplayName())) {
            return false;
        }
        return OutlookUtil.allowBackupFolder(folder);
    }

    /**
     * On a full backup every converted row is saved. On an incremental one, a row that
     * RowUtils.search finds among the live rows of the last savepoint by checksum is dropped,
     * and that row's old id is kept in folderIdMap so its children link to the existing row.
     */
    private void processAndSaveFolders(UserRow userRow, List<Folder> folders, boolean rootLevel) {
        List<FolderRow> folderRows = convert(userRow, folders, rootLevel);
        // if it's incremental backup
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            List<FolderRow> existRows = getSessionFactory().getDaoFactory().getFolderDao()
                    .getTempLastSavepoint(folderRows.stream().map(FolderRow::getExternalId)
                            .collect(Collectors.toList()));
            getSessionFactory().info("Found \"{}\" folders!", existRows.size());
            // Rows already marked DELETE never count as a match, so a folder whose last row was
            // deleted is saved again as a new row.
            existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
            getSessionFactory().info("Filtered result \"{}\" folders!", existRows.size());
            Iterator<FolderRow> iterator = folderRows.iterator();
            while (iterator.hasNext()) {
                FolderRow folderRow = iterator.next();
                FolderRow existedFolderRow = RowUtils.search(existRows, folderRow, new int[]{FolderRow.CHECKSUM_INDEX});
                if (existedFolderRow != null) {
                    folderIdMap.put(folderRow.getExternalId(), existedFolderRow.getId());
                    iterator.remove();
                }
            }
            getSessionFactory().info("Different checksum \"{}\" folders!", folderRows.size());
            OutlookUtil.showDifferenceRows(getSessionFactory(),
                    getSessionFactory().getDaoFactory().getFolderDao(),
                    existRows, folderRows, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES, FolderRow.EXTERNAL_ID_INDEX);
            // mark as modified if found among existing rows
            folderRows.forEach(n -> {
                // A remaining row that matches an existing row on external id gets MODIFY; the others
                // stay ACTIVE.
                if (RowUtils.contains(existRows, n, new int[]{FolderRow.EXTERNAL_ID_INDEX})) {
                    n.setStatus(Status.MODIFY);
                }
            });
            // Every live existing row for these ids, whether matched or modified, is removed from
            // the temporary savepoint set.
            getSessionFactory().getDaoFactory().getFolderDao().deleteTempLastSavepoint(existRows
                    .stream().map(FolderRow::getId).collect(Collectors.toList()));
        }
        for (FolderRow folderRow : folderRows) {
            folderIdMap.put(folderRow.getExternalId(), folderRow.getId());
        }
        getSessionFactory().info("Received: \"{}\" save \"{}\" folders!", folders.size(), folderRows.size());
        getSessionFactory().getDaoFactory().getFolderDao().saveTotal(folderRows);
        // Processed counts every folder received and saved only the rows written; for example, 10
        // folders of which 7 are unchanged add 10 and 3.
        getDetailedInfo().getProcessedCount().addAndGet(folders.size());
        getDetailedInfo().getSavedCount().addAndGet(folderRows.size());
    }

    /**
     * Builds new ACTIVE rows for this point with fresh ids. Below root level, a folder that has a
     * parent id must find it in folderIdMap, or an IllegalArgumentException stops the whole run;
     * root rows get no parent id.
     */
    private List<FolderRow> convert(UserRow userRow, List<Folder> folders, boolean rootLevel) {
        List<FolderRow> folderRows = new ArrayList<>();
        for (Folder folder : folders) {
            FolderRow folderRow = ApplicationContextProvider.getConversionService().convert(folder, FolderRow.class);
            folderRow.generateId(getSessionFactory());
            folderRow.setType(folderType);
            folderRow.setUserId(userRow.getId());
            folderRow.setStatus(Status.ACTIVE);
            folderRow.setPointId(pointRow.getId());
            if (!rootLevel && !StringUtils.isEmpty(folder.getParentId())) {
                if (!folderIdMap.containsKey(folder.getParentId())) {
                    throw new IllegalArgumentException("Cannot find folder with EID: " + folder.getParentId());
                }
                folderRow.setParentId(folderIdMap.get(folder.getParentId()));
            }
            // A root calendar with no well-known name is given Calendar before the checksum is
            // taken, which is computed last over the finished row.
            if (rootLevel && FolderType.CALENDAR.equals(folderType)) {
                if (StringUtils.isEmpty(folderRow.getWellKnownName())) {
                    folderRow.setWellKnownName("Calendar");
                }
            }
            folderRow.setChecksum(RowUtils.checksum(folderRow, FolderBackupHandler.FOLDER_CHECKSUM_INDEXES));
            folderRows.add(folderRow);
        }
        return folderRows;
    }

    /**
     * CALENDAR throws, and every type other than CONTACT, including the hold types, uses
     * mailFolders.
     */
    private String getEndpoint(FolderType folderType) {
        switch (folderType) {
            case CALENDAR:
                throw new IllegalArgumentException("Calendars is unsupported for children folders");
            case CONTACT:
                return "contactFolders";
            case MAIL:
                return "mailFolders";
            default:
                return "mailFolders";
        }
    }

}
