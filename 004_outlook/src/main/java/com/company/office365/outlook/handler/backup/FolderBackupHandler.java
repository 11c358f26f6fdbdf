/*
 * Collects the Outlook folder tree of every user in one backup point, for one folder type, and
 * saves it as FolderRow records through the folder DAO. voidHandle runs backupFolderItems inside a
 * transaction. That method pages through the point's users and gathers each user's folders. Hold,
 * in-place and public folder types are read through EWS; the other types are read through REST
 * paths on the folder gate, which also add contact groups and, for mail, a "notes" folder.
 * Incremental points are compared with the last savepoint's rows, so unchanged folders are
 * dropped, changed ones are marked MODIFY, and folders no longer found are recorded as deleted.
 * The DetailedInfo counters are updated along the way.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.ctc.wstx.exc.WstxParsingException;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

/**
 * Handler with no result value, bound to the point and folder type given at construction.
 */
public class FolderBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * FolderRow columns that RowUtils.checksum combines. Converted folders and the notes stub use
     * the same set, so their checksums can be compared across points.
     */
    public static final int[] FOLDER_CHECKSUM_INDEXES = new int[]{FolderRow.DISPLAY_NAME_INDEX,
            FolderRow.EXTERNAL_ID_INDEX, FolderRow.USER_ID_INDEX, FolderRow.PARENT_ID_INDEX};

    /**
     * Page size for the user query in backupFolderItems.
     */
    private final int userLimit = 100;
    /**
     * Page size for the folder query in getStickyFolder.
     */
    private final int folderLimit = 100;

    private final PointRow pointRow;
    private final FolderType folderType;

    public FolderBackupHandler(PointRow row, FolderType type) {
        pointRow = row;
        folderType = type;
    }

    /**
     * Fetched again on every call, keyed by session factory and folder type, so all methods here
     * update the same counters.
     */
    private DetailedInfo getDetailedInfo() {
        return OutlookUtil.getDetailedInfo(getSessionFactory(), folderType);
    }

    @Override
    protected void voidHandle() {
        try {
            // Calling started here and finished in the finally block pairs the two even when the
            // backup throws. Likewise the cached CBT-stuck flag is set to false for the run and is
            // always pulled afterwards.
            getDetailedInfo().started();
            getSessionFactory().putCachedValue(SessionUtil.getCbtStuckKey(), false);
            // Runs the whole folder backup as one wrapped unit on the session factory.
            TransactionalProvider.wrap(this::backupFolderItems, getSessionFactory());
        } finally {
            getDetailedInfo().finished();
            getSessionFactory().pullCachedValue(SessionUtil.getCbtStuckKey());
        }
    }

    private void backupFolderItems() {
        // The filter covers contact groups as well as this handler's own type, because
        // getContactLists saves rows typed CONTACT_GROUP for contact and mail runs.
        List<Character> folderTypes = new ArrayList<>();
        folderTypes.add(Character.valueOf(FolderType.CONTACT_GROUP.getId()));
        folderTypes.add(Character.valueOf(folderType.getId()));

        FolderRow folderFilter = new FolderRow();
        folderFilter.setColumnValue(FolderRow.TYPE_INDEX, folderTypes);
        // Runs once, before any folder is fetched, restricted by the type filter on the type column.
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, folderFilter,
                getSessionFactory().getDaoFactory().getFolderDao(),
                null);

        // Offset paging. The offset grows by the limit right after each fetch (0, 100, 200 …), and
        // the loop stops at the first empty page.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0).setLimit(userLimit);
        List<UserRow> userRows;
        do {
            userRows = getSessionFactory().getDaoFactory().getUserDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            getSessionFactory().debug("Received {} user rows", userRows.size());
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit());
            for (UserRow userRow : userRows) {
                // Users in DELETE status keep their earlier rows, and no folders are fetched for
                // them.
                if (Objects.equals(userRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted user row: \"{}\"", userRow);
                    continue;
                }
                List<FolderRow> folderRows = new ArrayList<>();

                // The EWS service is closed once the folders are collected. Comparison and saving
                // below do not use it.
                try(ExchangeService service = obtainEwsService(userRow)) {
                    folderRows = obtainFolders(service, pointRow, userRow, null);

                    // Mail also gets the notes folder: either the previous point's row or a new
                    // stub. Its children are fetched with it as parent, giving a path such as
                    // users/{id}/mailFolders/notes/childFolders. The stub goes through no
                    // conversion, so it is counted here by hand; its children are processed and
                    // counted by conversion.
                    if (Objects.equals(folderType, FolderType.MAIL)) {
                        FolderRow stickyStubFolderRow = getStickyFolder(pointRow, userRow);
                        folderRows.add(stickyStubFolderRow);
                        getDetailedInfo().getDiscoveredCount().incrementAndGet();
                        getDetailedInfo().getProcessedCount().incrementAndGet();
                        List<FolderRow> stickyFolders = obtainFolders(service, pointRow, userRow, stickyStubFolderRow);
                        getDetailedInfo().getDiscoveredCount().addAndGet(stickyFolders.size());
                        folderRows.addAll(stickyFolders);
                    }
                }
                getSessionFactory().debug("Received {} folder rows", folderRows.size());
                // A user with no folders reaches neither the incremental comparison nor the save.
                if (folderRows.isEmpty()) {
                    continue;
                }

                getSessionFactory().info("The user \"{}\" has {} folders",
                        userRow.getPrincipalName(), folderRows.size());


                // Example: the previous non-deleted rows are A and B. A matches a new row on
                // checksum, so the new row is dropped. B differs on checksum but matches on external
                // id, so it is saved as MODIFY. A row with no match is saved as ACTIVE.
                if (pointRow.getType() == BackupType.INCREMENTAL) {
                    List<FolderRow> existRows = getSessionFactory().getDaoFactory().getFolderDao().getTempLastSavepoint(folderRows
                            .stream()
                            .map(FolderRow::getExternalId)
                            .collect(Collectors.toList()));

                    getSessionFactory().info("Found \"{}\" folders!", existRows.size());

                    existRows.removeIf(row -> Objects.equals(row.getStatus(), Status.DELETE));
                    folderRows.removeIf(row -> RowUtils.contains(existRows, row, FolderRow.CHECKSUM_INDEX));

                    getSessionFactory().info("Different checksum \"{}\" folders!", folderRows.size());

                    folderRows.forEach(row -> {
                       if (RowUtils.contains(existRows, row, FolderRow.EXTERNAL_ID_INDEX)) {
                           row.setStatus(Status.MODIFY);
                       }
                    });

                    // Passes the IDs of every matched existing row, unchanged ones included, to
                    // deleteTempLastSavepoint.
                    getSessionFactory().getDaoFactory().getFolderDao().deleteTempLastSavepoint(existRows
                            .stream()
                            .map(FolderRow::getId)
                            .collect(Collectors.toList()));
                }

                getSessionFactory().info("Save \"{}\" folders!", folderRows.size());
                // Rows are saved one by one, and the saved counter grows by the size of the list
                // that is left.
                folderRows.forEach(row -> getSessionFactory().getDaoFactory().getFolderDao().save(row));

                getDetailedInfo().getSavedCount().addAndGet(folderRows.size());
            }
        } while (!userRows.isEmpty());

        //mark missing folders as deleted
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            // Repeats until the filtered list is empty. On each pass the rows' IDs are removed
            // from the temporary last savepoint, and the rows are re-saved under this point as
            // DELETE.
            while (true) {
                List<FolderRow> folderRows = getSessionFactory().getDaoFactory().getFolderDao().getDeleted();

                // Rows without a parent are always kept. A child row is kept only when its parent
                // row, read by ID, has this handler's folder type.
                folderRows.removeIf(row -> {
                    if (Objects.isNull(row.getParentId())) {
                        return false;
                    }

                    FolderRow parentRow = getSessionFactory().getDaoFactory().getFolderDao().get(row.getParentId());

                    return !Objects.equals(folderType, parentRow.getType());
                });
                if (folderRows.isEmpty()) {
                    break;
                }
                getSessionFactory().getDaoFactory().getFolderDao().deleteTempLastSavepoint(folderRows
                        .stream()
                        .map(FolderRow::getId)
                        .collect(Collectors.toList()));
                for (FolderRow folderRow : folderRows) {
                    // The new ID makes the deletion a new row owned by this point rather than an
                    // overwrite of the previous point's row.
                    folderRow.generateId(getSessionFactory());
                    folderRow.setPointId(pointRow.getId());
                    folderRow.setStatus(Status.DELETE);
                }
                getSessionFactory().getDaoFactory().getFolderDao().save(folderRows);
            }
        }
    }

    /**
     * On incremental points the previous point's non-deleted MAIL row with external ID "notes" is
     * returned as it is, keeping its ID and point ID. Otherwise, or when no such row exists, a new
     * ACTIVE stub is built for this point and user.
     */
    private FolderRow getStickyFolder(PointRow pointRow, UserRow userRow) {
        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                    .setOffset(0).setLimit(folderLimit);
            List<FolderRow> folderRows;
            do {
                folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);
                // Offset paging as in backupFolderItems. The first matching row ends the search.
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit());
                for (FolderRow folderRow : folderRows) {
                    if (Objects.equals(folderRow.getStatus(), Status.DELETE)
                            || !Objects.equals(folderRow.getType(), FolderType.MAIL)
                            || !Objects.equals(folderRow.getUserId(), userRow.getId())
                            || !Objects.equals(folderRow.getExternalId(), "notes")) {
                        continue;
                    }
                    return folderRow;
                }
            } while (!folderRows.isEmpty());
        }
        FolderRow stickyStubFolderRow = new FolderRow();
        stickyStubFolderRow.generateId(getSessionFactory());
        stickyStubFolderRow.setDisplayName("Notes");
        stickyStubFolderRow.setWellKnownName("notes");
        stickyStubFolderRow.setExternalId("notes");
        stickyStubFolderRow.setPointId(pointRow.getId());
        stickyStubFolderRow.setUserId(userRow.getId());
        stickyStubFolderRow.setType(FolderType.MAIL);
        stickyStubFolderRow.setStatus(Status.ACTIVE);
        stickyStubFolderRow.setReadOnly(false);

        // Computed after every field is set, so the stub's checksum covers the same columns as
        // converted folders.
        stickyStubFolderRow.setChecksum(RowUtils.checksum(stickyStubFolderRow, FOLDER_CHECKSUM_INDEXES));

        return stickyStubFolderRow;
    }

    /**
     * Two routes. The EWS types run only when their cached Boolean flag is true; a missing flag
     * counts as false and gives an empty list. That route ignores parentFolderRow. The other types
     * page through the folder gate, and parentFolderRow selects its childFolders collection.
     */
    private List<FolderRow> obtainFolders(ExchangeService service, PointRow pointRow, UserRow userRow, FolderRow parentFolderRow) {
        List<FolderRow> folderRows = new ArrayList<>();
        List<FolderRow> folderSkippedRows = new ArrayList<>();
        if (Objects.equals(folderType, FolderType.IN_PLACE)
                || Objects.equals(folderType, FolderType.IN_PLACE_HOLD)
                || Objects.equals(folderType, FolderType.PUBLIC_FOLDER)
                || Objects.equals(folderType, FolderType.LITIGATION_HOLD)) {
            // EWS obtain folders
            if (!CommonUtils.valueOrDefault((Boolean) getSessionFactory().peekCachedValue(OutlookUtil.getItemTypeId(folderType)), false)) {
                return folderRows;
            }
            folderRows.addAll(getEwsFolders(service, userRow, null));
        } else {
            // Example: user "u1", parent "p1", type MAIL. The path "users/u1/%s/p1/childFolders"
            // formats to "users/u1/mailFolders/p1/childFolders". With no parent it is
            // "users/u1/mailFolders".
            String path = String.join("/", "users", userRow.getExternalId(), "%s");
            if (Objects.nonNull(parentFolderRow)) {
                path = String.join("/", path, parentFolderRow.getExternalId(), "childFolders");
            }
            String urlPath = String.format(path, getPathByType(folderType));
            // Contact folders use the beta criteria and the other types use v1, each with a page
            // size of 999.
            GateCriteria criteria = Objects.equals(folderType, FolderType.CONTACT)
                    ? Office365Util.createCriteriaBeta(urlPath, 999)
                    : Office365Util.createCriteriaV1(urlPath, 999);

            IteratorGate<Folder> iteratorGate = getSessionFactory().getGateFactory().getFolderGate().bind(criteria);
            while (iteratorGate.hasNext()) {
                List<Folder> folders = iteratorGate.next();
                // Each page is split in two. Allowed folders become result rows. Disallowed ones,
                // except any named "outbox" in any case (a null name counts as empty), are
                // converted only so they can be reported. Converting them still runs
                // convertFolders' child recursion and counters.
                folderRows.addAll(convertFolders(service, pointRow, userRow, parentFolderRow, folders.stream()
                        .filter(OutlookUtil::allowBackupFolder)
                        .collect(Collectors.toList()), Objects.equals(FolderType.CONTACT, folderType)));
                List<Folder> ignoredFolders = new ArrayList<>();
                for (Folder ignoredFolder : folders) {
                    if (!OutlookUtil.allowBackupFolder(ignoredFolder)
                            && !Objects.equals(CommonUtils.valueOrEmpty(ignoredFolder.getDisplayName()).toLowerCase(), "outbox")) {
                        ignoredFolders.add(ignoredFolder);
                    }
                }
                folderSkippedRows.addAll(convertFolders(service, pointRow, userRow, parentFolderRow, ignoredFolders,
                        Objects.equals(FolderType.CONTACT, folderType)));
            }
            // Contact groups are searched in the folders of this level only, and appended to the
            // result. Child levels search their own folders.
            if (Objects.equals(folderType, FolderType.CONTACT) || Objects.equals(folderType, FolderType.MAIL)) {
                folderRows.addAll(getContactLists(service, userRow, folderRows.stream()
                        .filter(row -> Objects.equals(row.getParentId(),
                                Objects.nonNull(parentFolderRow) ? parentFolderRow.getId() : null))
                        .collect(Collectors.toList())));
            }

            // The job argument suppresses the warnings for skipped folders; it does not change the
            // result.
            if (!ProtobufUtil.getJavaBoolArg(getSessionFactory(), CommandLineArgumentNames.ARGUMENT_NAME.JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS.getValue())) {
                folderSkippedRows.forEach(folderRow -> getSessionFactory().warn("Skipping backup items for readonly folder: \"{}\"...", folderRow));
            }
        }
        return folderRows;
    }

    /**
     * Returns an empty list unless the client-credentials token for the EWS resource carries
     * full_access_as_app. Otherwise every given folder is searched for IPM.DistList items, and
     * each one becomes a child row of that folder.
     */
    private List<FolderRow> getContactLists(ExchangeService service, UserRow userRow, List<FolderRow> folderRows) {
        String psToken = getSessionFactory().getGateFactory().getOAuth2Gate().authorizationToken(false, EwsUtil.getPsResource(),
                GrantType.CLIENT_CREDENTIALS);
        List<FolderRow> contactLists = new ArrayList<>();

        if (getSessionFactory().getGateFactory().getOAuth2Gate().hasPermissions(psToken, new String[]{"full_access_as_app"})) {
            SearchFilter.IsEqualTo searchFilter = new SearchFilter.IsEqualTo(ItemSchema.ItemClass, "IPM.DistList");

            for (FolderRow folderRow : folderRows) {
                // A new view per folder. Its offset lives outside the retry loop, so a retry
                // resumes after the last converted item.
                ItemView itemView = new ItemView(100,0);
                int attempts = 0;
                while (true) {
                    getSessionFactory().isAborted();
                    try {
                        EwsUtil.addHeaderToken(getSessionFactory(), service);

                        FindItemsResults<Item> items;
                        do {
                            // The folder's stored external ID is converted into an EWS folder ID
                            // before the search.
                            items = service.findItems(FolderId.getFolderIdFromString(EwsUtil.convertToEwsId(folderRow.getExternalId()).getUniqueId()), searchFilter, itemView);
                            for (Item item : items) {
                                ContactGroup contactGroup = (ContactGroup) item;
                                getDetailedInfo().getDiscoveredCount().incrementAndGet();
                                Folder folder = new Folder();
                                folder.setId(contactGroup.getId().getUniqueId());
                                folder.setDisplayName(contactGroup.getDisplayName());

                                List<FolderRow> folders = convertFolders(service, pointRow, userRow, folderRow,
                                        Collections.singletonList(folder), false);

                                contactLists.addAll(folders);
                                // The offset moves by one per converted item, not per page. Items
                                // already collected are not fetched again after a retry.
                                itemView.setOffset(itemView.getOffset() + 1);
                            }
                        } while (items.isMoreAvailable());
                        // Leaves the retry loop once every page of this folder is read.
                        break;
                    } catch (Exception ex) {
                        // The last EWS failure is cached under "EWS_EXCEPTION", and
                        // throwIfEwsDisabled runs before any retry decision.
                        getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);

                        EwsUtil.throwIfEwsDisabled(ex);
                        boolean isRepeatableError = EwsUtil.isRepeatableError(ex);

                        // EWS service errors go on to the retry check below. Any other exception
                        // is retried at once while attempts++ <= 20 and the error is repeatable,
                        // so at most 21 retries, and then the backup fails.
                        if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                            getSessionFactory().info("MS EWS error (on {} \"{}\" folder): {}={}", folderRow.getType(), folderRow.getDisplayName(), ex.getClass(), ex.getMessage());
                            // When the root cause is an XML parse error, one item is skipped with
                            // a warning and the search repeats at once, without counting an
                            // attempt.
                            if (ThrowableUtils.getReason(ex) instanceof WstxParsingException) {
                                getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                        .setLocation(userRow.getDisplayName())
                                        .setInternalId(String.format("Skip ContactList %s in %s \"%s\" folder by illegal character reason", itemView.getOffset(), folderRow.getType(), folderRow.getDisplayName()))
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(folderRow.getDisplayName())
                                        .setSystemErrorCode(NotificationService.ID.error276.name())
                                        .setErrorDescription(ex.getMessage()));
                                itemView.setOffset(itemView.getOffset() + 1);
                                continue;
                            }
                        } else {
                            if (attempts++ <= 20 && isRepeatableError) {
                                getSessionFactory().info("Retry backup ContactList info {}", attempts);
                                continue;
                            }
                            throw CommonException.build(ex, "Failed to backup ContactLists from \"%s\" folder", folderRow.getDisplayName());
                        }

                        // Service errors are retried after a growing sleep while the shared
                        // attempt count allows and the error is repeatable, is not a
                        // folder-ID/item-ID mismatch, and is not a discovery item to skip.
                        // Otherwise a warning is raised and only this folder is abandoned; groups
                        // already collected are kept.
                        if (attempts++ <= 20 && isRepeatableError && !CommonUtils.valueOrEmpty(ex.getMessage())
                                .contains("Expected a folder Id but received an item Id")
                                && !EwsUtil.needToSkipDiscoveryItem(ex)) {
                            CommonException.ignore(ex);
                            getSessionFactory().info("Endless repetition to get ContactLists content. {}", ex.getMessage());

                            ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                        } else {
                            getSessionFactory().addWarning(NotificationService.ID.error276, new ExtendedInfo()
                                    .setLocation(userRow.getDisplayName())
                                    .setInternalId(String.format("Skip ContactList %s in %s \"%s\" folder", itemView.getOffset(), folderRow.getType(), folderRow.getDisplayName()))
                                    .setDateTime(DateTime.now())
                                    .setSourceObject(folderRow.getDisplayName())
                                    .setSystemErrorCode(NotificationService.ID.error276.name())
                                    .setErrorDescription(ex.getMessage()));
                            break;
                        }
                    }
                }
            }
        }

        // convertFolders gave these rows the handler's type, and they are retyped here as
        // CONTACT_GROUP.
        contactLists.forEach(row -> row.setType(FolderType.CONTACT_GROUP));

        // Duplicates are removed according to FolderRow equality.
        return contactLists.stream()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Walks EWS folders depth first. It starts at the well-known folder for the type, or at the
     * parent's external ID, and recurses into any folder that has children. Public folders keep
     * every named folder. Each of the other EWS types keeps only its own marker: class IPF.Note,
     * "DiscoveryHolds" or "Purges".
     */
    private List<FolderRow> getEwsFolders(ExchangeService service, UserRow userRow, FolderRow parentFolderRow) {
        List<FolderRow> folderRows = new ArrayList<>();

        FolderView folderView = new FolderView(100,0);
        int attempts = 0;
        while (true) {
            getSessionFactory().isAborted();
            try {
                EwsUtil.addHeaderToken(getSessionFactory(), service);
                FolderId folderId = FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(folderType));
                if (Objects.nonNull(parentFolderRow)) {
                    folderId = FolderId.getFolderIdFromString(parentFolderRow.getExternalId());
                }
                FindFoldersResults results;
                do {
                    results = service.findFolders(folderId, folderView);
                    for (microsoft.exchange.webservices.data.core.service.folder.Folder msFolder : results.getFolders()) {
                        // Every listed folder advances the offset once it is handled, whether it
                        // is kept or not: the offset counts listing positions.
                        if (!StringUtils.isEmpty(msFolder.getDisplayName())
                                && !(Objects.equals(folderType, FolderType.IN_PLACE) && !Objects.equals(msFolder.getFolderClass(),"IPF.Note") ||
                                    Objects.equals(folderType, FolderType.IN_PLACE_HOLD) && !Objects.equals(msFolder.getDisplayName(),"DiscoveryHolds") ||
                                    Objects.equals(folderType, FolderType.LITIGATION_HOLD) && !Objects.equals(msFolder.getDisplayName(),"Purges"))) {

                            Folder folder = new Folder();
                            folder.setId(msFolder.getId().getUniqueId());
                            folder.setDisplayName(msFolder.getDisplayName());
                            // Null when the ID carries no well-known folder name. The second
                            // argument to readValue is the fallback value.
                            folder.setWellKnownName(CommonUtils.readValue(() -> {
                                        WellKnownFolderName folderName = msFolder.getId().getFolderName();
                                        if (Objects.isNull(folderName)) {
                                            return null;
                                        } else {
                                            return folderName.name();
                                        }
                                    }, null
                            ));

                            List<FolderRow> folders = convertFolders(service, pointRow, userRow, parentFolderRow, Collections.singletonList(folder), false);

                            folderRows.addAll(folders);

                            // The recursion uses the row just converted, or the stored row when it
                            // was already saved, as parent, so the child rows' parentId points at it.
                            if (msFolder.getChildFolderCount() > 0) {
                                folderRows.addAll(getEwsFolders(service, userRow,
                                        folders.isEmpty() ? getStoredFolderRow(folder) : folders.get(0)));
                            }
                        }
                        folderView.setOffset(folderView.getOffset() + 1);
                    }
                } while (results.isMoreAvailable());
                break;
            } catch (Exception ex) {
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);

                EwsUtil.throwIfEwsDisabled(ex);
                boolean isRepeatableError = EwsUtil.isRepeatableError(ex);

                // Service errors never fail the backup. Attempts 0 to 20 are retried. On the next
                // failure one entry is skipped with a warning and the count resets to 0. Every
                // service error sleeps for a time chosen by the attempt count.
                if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                    getSessionFactory().info("MS EWS error (on {} \"{}\" folder): {}={}",
                            Objects.nonNull(parentFolderRow) ? parentFolderRow.getType() : folderType,
                            Objects.nonNull(parentFolderRow) ? parentFolderRow.getDisplayName() : folderType,
                            ex.getClass(), ex.getMessage());
                    if (attempts++ > 20) {
                        attempts = 0;
                        getSessionFactory().addWarning(NotificationService.ID.error276, String.format("Skip content %s in %s folder", folderView.getOffset(), folderType));
                        folderView.setOffset(folderView.getOffset() + 1);
                    } else {
                        CommonException.ignore(ex);
                        getSessionFactory().info("Endless repetition to get {} content. {}", folderType, ex.getMessage());
                    }

                    ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                } else {
                    // Other errors are retried without a sleep while attempts++ <= 20 and the
                    // error is repeatable; after that they end the backup.
                    if (attempts++ <= 20 && isRepeatableError) {
                        getSessionFactory().info("Retry backup {} info {}", folderType, attempts);
                    } else {
                        throw CommonException.build(ex, "Failed to backup %s folder", folderType);
                    }
                }
            }
        }

        return folderRows.stream()
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Maps the REST types to their collection names. Any other type throws an unsupported-type
     * exception.
     */
    private String getPathByType(FolderType folderType) {
        switch (folderType) {
            case MAIL: {
                return "mailFolders";
            }
            case CONTACT: {
                return "contactFolders";
            }
            case CALENDAR: {
                return "calendars";
            }
        }
        throw CommonException.unsupported(folderType);
    }

    /**
     * The well-known-name holders are all created before any result is read. A failed lookup is
     * ignored and leaves the name unset.
     */
    private List<FolderRow> convertFolders(ExchangeService service, PointRow pointRow, UserRow userRow, FolderRow parentFolderRow,
                                           List<Folder> folders, boolean loadWellKnownName) {
        if (loadWellKnownName) {
            List<Pair<Folder, ProcessHolder<Pair<GateCriteria, SessionFactory>, Folder>>> holders = new ArrayList<>();
            for (Folder folder : folders) {
                holders.add(Pair.of(folder,
                        getSessionFactory().getGateFactory().getFolderGate().
                                getHolder(
                                        Office365Util.createCriteriaBeta(
                                                String.join("/", "users", userRow.getExternalId(), getPathByType(folderType), folder.getId())
                                        ).setParam("$select", "id,wellKnownName")
                                )
                ));
            }
            for (Pair<Folder, ProcessHolder<Pair<GateCriteria, SessionFactory>, Folder>> holder : holders) {
                try {
                    holder.getLeft().setWellKnownName(holder.getRight().getResult().getWellKnownName());
                } catch (Throwable e) {
                    CommonException.ignore(e);
                }
            }
        }
        List<FolderRow> folderRows = new ArrayList<>();
        for (Folder folder : folders) {
            getSessionFactory().isAborted();
            // The fields are set first and the checksum after them, so it covers type, user,
            // status, point and parent.
            FolderRow folderRow = ApplicationContextProvider.getConversionService().convert(folder, FolderRow.class);
            folderRow.generateId(getSessionFactory());
            folderRow.setType(folderType);
            folderRow.setUserId(userRow.getId());
            folderRow.setStatus(Status.ACTIVE);
            folderRow.setPointId(pointRow.getId());
            if (Objects.nonNull(parentFolderRow)) {
                folderRow.setParentId(parentFolderRow.getId());
            }

            folderRow.setChecksum(RowUtils.checksum(folderRow, FOLDER_CHECKSUM_INDEXES));

            // On a retried session, a folder already saved for this point adopts the stored ID and
            // is left out of the result. Its children are still walked.
            if (!isStoredFolder(folderRow)) {
                folderRows.add(folderRow);
            }

            // When exactly one non-deleted previous row has this external ID and an equal
            // checksum, its ID is reused. This happens before the recursion below, so children
            // link to the reused ID.
            if (pointRow.getType() == BackupType.INCREMENTAL) {
                List<FolderRow> existRows = getSessionFactory().getDaoFactory().getFolderDao().getTempLastSavepoint(
                        Collections.singletonList(folderRow.getExternalId()));
                existRows.removeIf(row -> Objects.equals(row.getStatus(), Status.DELETE));

                if (existRows.size() == 1) {
                    FolderRow existsFolderRow = existRows.get(0);
                    if (Objects.equals(existsFolderRow.getChecksum(), folderRow.getChecksum())) {
                        folderRow.setId(existsFolderRow.getId());
                    }
                }
            }

            // A null child count is treated as 0. Children are fetched with this row as parent and
            // appended after it.
            if (CommonUtils.valueOrDefault(folder.getChildCount(), 0L) > 0L) {
                folderRows.addAll(obtainFolders(service, pointRow, userRow, folderRow));
            }
            // Counts every converted folder, including ones left out of the result.
            getDetailedInfo().getProcessedCount().incrementAndGet();
        }
        return folderRows;
    }

    /**
     * Runs only on retried sessions; the first run always returns false. It looks for a stored row
     * with the same point, checksum and external ID. On a match it copies the stored ID onto the
     * new row and returns true.
     */
    private boolean isStoredFolder(FolderRow folderRow) {
        if (getSessionFactory().getRetryingCount().get() == 0) {
            return false;
        }

        FolderRow folderFilter = new FolderRow();
        folderFilter.setPointId(folderRow.getPointId());
        folderFilter.setChecksum(folderRow.getChecksum());
        folderFilter.setExternalId(folderRow.getExternalId());

        FolderRow storedFolderRow = getSessionFactory().getDaoFactory().getFolderDao().get(folderFilter);
        if (Objects.nonNull(storedFolderRow)) {
            folderRow.setId(storedFolderRow.getId());
            return true;
        }

        return false;
    }

    private FolderRow getStoredFolderRow(Folder folder) {
        FolderRow folderFilter = new FolderRow();
        folderFilter.setPointId(pointRow.getId());
        folderFilter.setExternalId(ApplicationContextProvider.getConversionService().convert(folder, FolderRow.class).getExternalId());
        return getSessionFactory().getDaoFactory().getFolderDao().get(folderFilter);
    }

    @Override
    public String toString() {
        // The folder type name is appended so that handlers for different types can be told apart.
        return super.toString() + ":" + folderType.name();
    }

    /**
     * Can be overridden. The caller closes the returned service in try-with-resources.
     */
    protected ExchangeService obtainEwsService(UserRow userRow) {
        return EwsUtil.getEwsService(getSessionFactory(), userRow);
    }
}
