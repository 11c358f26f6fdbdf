/*
 * Recreates a backed-up mailbox folder tree in a target Exchange mailbox through EWS, one folder
 * per handler. restoreFolderRecursive loads the child rows of a source folder (or the root-level
 * rows), drops read-only ones, and passes each to recoveryContainer. recoveryContainer sends
 * contact groups to EwsContactGroupRecoveryHandler and runs a new instance of this handler
 * synchronously for every other folder. Each instance finds or creates its target folder and
 * records it in the shared recoveredFolderPaths map under the source row id. When lastItem is set,
 * it then restores mail, calendar and contact items and recurses into its children, which look up
 * their parent in that map. Transient EWS errors are retried under a session-wide wait-for-retry
 * flag that only one handler can own at a time.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

/**
 * Performs recovery folder to MS EWS
 */
public class EwsFolderRecoveryHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * SMTP-style mailbox identity used to resolve well-known folders when this folder has no
     * recovered parent.
     */
    private final String targetMailbox;
    private final UserRow userRow;
    private final PointRow pointRow;
    private final List<String> allPointIds;
    /**
     * Null only for root-level source rows; prepareParentFolderId then picks a well-known folder
     * by type instead.
     */
    private final Folder targetParentFolder;
    private final FolderRow sourceFolderRow;//ToDo optimize - not need use object, need use only ids!
    /**
     * Shared across handlers: source folder row id to the created or found target folder. Children
     * read their parent from it, and recoveryContainer uses it to skip folders already restored.
     */
    private final ConcurrentMap<String, Folder> recoveredFolderPaths;
    /**
     * Shared map from source contact-group row id to its recovered group. It is filled only when
     * groups are handled synchronously (lastItem false).
     */
    private final ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths;
    /**
     * Receives item-level handlers from the message, calendar, contact and contact-group recovery
     * paths so they can run outside this thread.
     */
    private final BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue;
    /**
     * When true, the folder's items and subfolders are restored after the folder itself; when
     * false, only the folder is ensured.
     */
    private final boolean lastItem;

    //only for one thread!!!
    private final ExchangeService exchangeService;

    public EwsFolderRecoveryHandler(String targetMailbox,
                                    UserRow userRow,
                                    PointRow pointRow,
                                    List<String> allPointIds,
                                    Folder targetParentFolder,
                                    FolderRow sourceFolderRow,
                                    ConcurrentMap<String, Folder> recoveredFolderPaths,
                                    ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths,
                                    BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue,
                                    ExchangeService exchangeService,
                                    boolean lastItem) {
        this.targetMailbox = targetMailbox;
        this.userRow = userRow;
        this.pointRow = pointRow;
        this.allPointIds = allPointIds;
        this.targetParentFolder = targetParentFolder;
        this.sourceFolderRow = sourceFolderRow;
        this.recoveredFolderPaths = recoveredFolderPaths;
        this.recoveredContactGroupPaths = recoveredContactGroupPaths;
        this.recoveryEwsItemQueue = recoveryEwsItemQueue;
        this.exchangeService = exchangeService;
        this.lastItem = lastItem;
    }

    /**
     * Records the folder before restoring contents. restoreFolderRecursive on the children calls
     * recoveryContainer, which throws if a child's parent id is missing from recoveredFolderPaths.
     */
    @Override
    protected void voidHandle() {
        getSessionFactory().checkWaitForRetry();

        Folder recoveredFolder = restoreFolder();
        recoveredFolderPaths.put(sourceFolderRow.getId(), recoveredFolder);

        if (lastItem) {
            restoreFolderItemsRecursive(recoveredFolder.getId());
        }
    }

    /**
     * Static entry point for one level of the tree. A null sourceParentFolderRow selects rows
     * whose parent id column is null, meaning the root level. Otherwise it selects rows whose parent id is
     * the given row's id. Every row found is handled with lastItem true, so each recovered folder
     * goes on to restore its own items and subfolders. The count is logged only after all rows
     * have been processed synchronously.
     */
    public static void restoreFolderRecursive(OutlookSessionFactory<?, ?> sessionFactory,
                                              ExchangeService exchangeService,
                                              String targetMailbox,
                                              UserRow userRow,
                                              PointRow pointRow,
                                              List<String> allPointIds,
                                              FolderRow sourceParentFolderRow,
                                              ConcurrentMap<String, Folder> recoveredFolderPaths,
                                              ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths,
                                              BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue) {
        FolderRow folderFilter = new FolderRow();
        // Filter columns are set by index; the point-id list narrows rows to the selected recovery
        // points.
        folderFilter.setColumnValue(FolderRow.STATUS_INDEX, Condition.create(Status.DELETE));
        folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, allPointIds);

        if (Objects.nonNull(sourceParentFolderRow)) {
            folderFilter.setParentId(sourceParentFolderRow.getId());
        } else {
            folderFilter.setColumnValue(FolderRow.PARENT_ID_INDEX, Row.NULL_VALUE);
        }

        List<FolderRow> folderRows = sessionFactory.getDaoFactory().getFolderDao()
                                         .getRecursiveByParent(folderFilter, DaoCriteria.newBuilder());

        //remove ReadOnly
        folderRows.removeIf(FolderRow::isReadOnly);

        for (FolderRow folderRow : folderRows) {
            recoveryContainer(sessionFactory, exchangeService, targetMailbox, userRow, pointRow, allPointIds,
                    folderRow, recoveredFolderPaths, recoveredContactGroupPaths, recoveryEwsItemQueue, true);
        }

        sessionFactory.info("Run recovery for {} folders", folderRows.size());
    }

    /**
     * Restores a single source row into the target mailbox and relies on the parent already being
     * present in recoveredFolderPaths. For a row with parent id P and no entry for P, the parent
     * row is loaded only to build the error message. The call then fails instead of creating the
     * folder under the wrong place. A row that already has an entry returns immediately, which
     * makes repeated calls for the same folder harmless.
     */
    public static void recoveryContainer(OutlookSessionFactory<?, ?> sessionFactory,
                                         ExchangeService exchangeService,
                                         String targetMailbox,
                                         UserRow userRow,
                                         PointRow pointRow,
                                         List<String> allPointIds,
                                         FolderRow folderRow,
                                         ConcurrentMap<String, Folder> recoveredFolderPaths,
                                         ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths,
                                         BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue,
                                         boolean lastItem) {

        Folder targetParentFolder = null;
        if (Objects.nonNull(folderRow.getParentId())) {
            targetParentFolder = recoveredFolderPaths.get(folderRow.getParentId());
            if (targetParentFolder == null) {
                FolderRow parentFolderRow = sessionFactory.getDaoFactory().getFolderDao()
                                                    .get(folderRow.getParentId());
                throw CommonException.build("Broken recovery MB folder logic, " +
                        "first of all need to find/restore parent folder: {}={}",
                        parentFolderRow.getType(), parentFolderRow.getDisplayName());
            }
        }

        Folder targetFolder = recoveredFolderPaths.get(folderRow.getId());
        if (Objects.nonNull(targetFolder)) {//already restored
            return;
        }

        // Contact groups are items in EWS, not folders, so they get their own handler and map and
        // are never put into recoveredFolderPaths.
        if (Objects.equals(folderRow.getType(), FolderType.CONTACT_GROUP)) {

            //check folder, probably it recovered already, in previous iteration or in parallel task
            ContactGroup targetContactGroup = recoveredContactGroupPaths.get(folderRow.getId());
            if (Objects.isNull(targetContactGroup)) {
                FolderRow sourceParentFolderRow = sessionFactory.getDaoFactory().getFolderDao()
                                                         .get(folderRow.getParentId());
                EwsContactGroupRecoveryHandler handler = new EwsContactGroupRecoveryHandler(
                        targetMailbox, userRow, allPointIds, targetParentFolder, sourceParentFolderRow, folderRow, lastItem);
                // With lastItem the handler runs and is also queued, and no group is recorded, so
                // a later call for the same row will handle it again. Without lastItem, the
                // returned group is stored for reuse.
                if (lastItem) {
                    //not need wait results
                    Handler.handle(handler, sessionFactory);
                    QueueUtils.offer(handler, recoveryEwsItemQueue);
                } else {
                    targetContactGroup = Handler.handle(handler, sessionFactory);
                    recoveredContactGroupPaths.put(folderRow.getId(), targetContactGroup);
                }
            }
        } else {

            // Runs synchronously, so by the time this returns the folder (and, with lastItem, its
            // subtree) has been processed and recorded.
            EwsFolderRecoveryHandler handler = new EwsFolderRecoveryHandler(targetMailbox, userRow, pointRow, allPointIds,
                    targetParentFolder, folderRow, recoveredFolderPaths, recoveredContactGroupPaths, recoveryEwsItemQueue, exchangeService, lastItem);
            Handler.handle(handler, sessionFactory);
        }
    }

    /**
     * Chooses which item kinds to restore from the source folder type. Plain MAIL, CALENDAR and
     * CONTACT folders restore only their kind, while archive, public and hold roots restore all
     * three. Any other type throws before any item is touched. Subfolders are handled last, with
     * this row as the parent, so they find the folder recorded by voidHandle.
     */
    private void restoreFolderItemsRecursive(FolderId recoveredTargetFolderID) {
        boolean needToRestoreEmails = false;
        boolean needToRestoreCalendars = false;
        boolean needToRestoreContacts = false;
        switch (sourceFolderRow.getType()) {
            case MAIL:
                needToRestoreEmails = true;
                break;
            case CALENDAR:
                needToRestoreCalendars = true;
                break;
            case CONTACT:
                needToRestoreContacts = true;
                break;
            case IN_PLACE:
            case PUBLIC_FOLDER:
            case LITIGATION_HOLD:
            case IN_PLACE_HOLD:
                needToRestoreEmails = true;
                needToRestoreCalendars = true;
                needToRestoreContacts = true;
                break;
            default:
                throw CommonException.unsupported(sourceFolderRow.getType());
        }

        if (needToRestoreEmails) {
            EwsMessageRecoveryHandler.restoreAllMessages(getSessionFactory(), exchangeService, targetMailbox,
                    userRow, pointRow, allPointIds, sourceFolderRow, recoveredTargetFolderID, recoveryEwsItemQueue);
        }

        if (needToRestoreCalendars) {
            EwsCalendarRecoveryHandler.restoreAllCalendars(getSessionFactory(), exchangeService, targetMailbox,
                    userRow, pointRow, allPointIds, sourceFolderRow, recoveredTargetFolderID, recoveryEwsItemQueue);
        }

        if (needToRestoreContacts) {
            EwsContactRecoveryHandler.restoreAllContacts(getSessionFactory(), exchangeService, targetMailbox,
                    userRow, pointRow, allPointIds, sourceFolderRow, recoveredTargetFolderID, recoveryEwsItemQueue);
        }

        EwsFolderRecoveryHandler.restoreFolderRecursive(getSessionFactory(), exchangeService, targetMailbox,
                userRow, pointRow, allPointIds, sourceFolderRow, recoveredFolderPaths, recoveredContactGroupPaths, recoveryEwsItemQueue);
    }

    /**
     * Finds or creates the target folder, retrying transient failures. Permission failures
     * (INSUFFICIENT_PERMISSIONS, including the one raised for ErrorFolderNotFound) are rethrown at
     * once without retry. A repeatable error retries while the pre-increment counter is at most
     * 20, so there are up to 21 retries. Each retry sleeps for a delay that EwsUtil derives from
     * the attempt count. If this handler took ownership of the session's wait-for-retry flag, the
     * finally block always gives it back, whether the method returns or throws.
     */
    private Folder restoreFolder() {
        RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        getSessionFactory().log("Recovery folder: {}", sourceFolderRow);

        FolderId parentFolderId = prepareParentFolderId();

        int attempts = 0;
        boolean isWaitForRetry = false;
        try {
            do {
                getSessionFactory().isAborted();
                try {
                    // The auth header is refreshed on every attempt, so a retry after a
                    // token-related error uses a fresh header.
                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                    checkPermissions(exchangeService);

                    // An existing folder is reused as is; only a newly created folder increments
                    // the processed-folders counter.
                    Folder folder = getFolder(exchangeService, recoveryType, parentFolderId, sourceFolderRow.getExternalId(), false);
                    if (Objects.nonNull(folder)) {
                        String message = Objects.isNull(sourceFolderRow.getParentId())
                                ? "Destination 'root' folder \"{}\" exists, id=\"{}\"!"
                                : "Destination folder \"{}\" exists, id=\"{}\"!";
                        getSessionFactory().info(message, folder.getDisplayName(), folder.getId().getUniqueId());
                        return folder;
                    }

                    getSessionFactory().info("Destination folder \"{}\" NOT exists!", sourceFolderRow.getDisplayName());

                    folder = new Folder(exchangeService);
                    folder.setDisplayName(sourceFolderRow.getDisplayName());

                    // The class is set before save so the new folder is typed as mail, calendar or
                    // contact from the start.
                    folder.setFolderClass(getCorrectFolderClass());

                    folder.save(parentFolderId);

                    getSessionFactory().info("Successfully created folder \"{}\"(ID:{}) in parent folderID: \"{}\"",
                            sourceFolderRow.getDisplayName(), folder.getId().getUniqueId(), parentFolderId);

                    getSessionFactory().getDetailedMailFolders().getProcessedCount().incrementAndGet();

                    return folder;
                } catch (Exception ex) {
                    boolean isRepeatableError = EwsUtil.isRepeatableError(ex);

                    // Checked first, so permission failures from checkPermissions are not counted
                    // as repeatable and are not cached.
                    if (ex instanceof CommonException && ((CommonException) ex).getCode() == ExceptionCode.INSUFFICIENT_PERMISSIONS) {
                        throw CommonException.build(ex, "Failed to create folder item %s", sourceFolderRow.getDisplayName());
                    }

                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);

                    // A missing folder is reported as the disabled-place permission error. That
                    // exception leaves the catch block directly and so is not retried.
                    if (ex instanceof ServiceResponseException &&
                            Objects.equals(((ServiceResponseException) ex).getErrorCode(), ServiceError.ErrorFolderNotFound)) {
                        throwNoPermissionsError();
                    }

                    if (attempts++ <= 20 && isRepeatableError) {
                        // Only the handler whose compareAndSet flips the flag from false to true
                        // owns it. Others call checkWaitForRetry instead, and an owner on later
                        // attempts does neither and only sleeps.
                        if ((!isWaitForRetry && !getSessionFactory().isWaitForRetry().compareAndSet(false, true))) {
                            getSessionFactory().checkWaitForRetry();
                        } else if (!isWaitForRetry) {
                            isWaitForRetry = true;
                            getSessionFactory().info("Wait for retry flag is set for recover folder \"{}\". External Id {}",
                                    sourceFolderRow.getDisplayName(), sourceFolderRow.getExternalId());
                        }

                        ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                        getSessionFactory().info("Retry attempt to discover destination folder {}, error: {}",
                                attempts, ex.getMessage());
                    } else {
                        throw CommonException.build(ex, "Failed to create folder item %s", sourceFolderRow.getDisplayName());
                    }
                }
            } while (true);

        } finally {
            if (isWaitForRetry) {
                getSessionFactory().isWaitForRetry().compareAndSet(true, false);
                getSessionFactory().info("Wait for retry flag is released for recover folder \"{}\". External Id {}",
                        sourceFolderRow.getDisplayName(), sourceFolderRow.getExternalId());
            }
        }
    }

    /**
     * Applies only to root-level rows, since only there does the hold or public-folder root itself
     * have to be reachable in the target.
     */
    private void checkPermissions(ExchangeService service) throws Exception {
        if (sourceFolderRow.getParentId() == null && (FolderType.LITIGATION_HOLD.equals(sourceFolderRow.getType()) || FolderType.IN_PLACE_HOLD.equals(sourceFolderRow.getType()))) {
            checkDiscoveryHoldPermissions(service);
        }

        if (sourceFolderRow.getParentId() == null && FolderType.PUBLIC_FOLDER.equals(sourceFolderRow.getType())) {
            checkPublicFolderPermissions(service);
        }
    }

    /**
     * Treats the hold area as available only if a folder named "DiscoveryHolds" is listed under
     * RecoverableItemsRoot; otherwise it raises the permission error. The loop breaks out of the
     * scan at the first match.
     */
    private void checkDiscoveryHoldPermissions(ExchangeService service) throws Exception {
        if (sourceFolderRow.getParentId() == null && (FolderType.LITIGATION_HOLD.equals(sourceFolderRow.getType()) || FolderType.IN_PLACE_HOLD.equals(sourceFolderRow.getType()))) {
            FindFoldersResults results;
            boolean litigationHoldEnabled = false;
            FolderView folderView = new FolderView(100, 0);
            do {
                results = service.findFolders(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.RecoverableItemsRoot), folderView);

                for (Folder folder : results.getFolders()) {
                    if ("DiscoveryHolds".equals(folder.getDisplayName())) {
                        litigationHoldEnabled = true;
                        break;
                    }
                }
                if (results.isMoreAvailable()) {
                    folderView.setOffset(results.getNextPageOffset());
                }
            } while (!litigationHoldEnabled && results.isMoreAvailable());

            if (!litigationHoldEnabled) {
                throwNoPermissionsError();
            }
        }
    }

    /**
     * Access is denied when the public folders root lists no folders or EWS reports a
     * public-folder no-access error. Any other ServiceResponseException is swallowed, and access
     * is then assumed.
     */
    private void checkPublicFolderPermissions(ExchangeService service) throws Exception {
        boolean hasAccess = true;
        try {
            FindFoldersResults results = service.findFolders(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.PublicFoldersRoot), new FolderView(100));
            if (results.getTotalCount() == 0) {
                hasAccess = false;
            }
        } catch (ServiceResponseException ex) {
            if (EwsUtil.isPublicFolderNoAccessError(ex)) {
                hasAccess = false;
            }
        }

        if (!hasAccess) {
            throwNoPermissionsError();
        }
    }

    /**
     * The INSUFFICIENT_PERMISSIONS code is what restoreFolder's catch block tests for to stop
     * retrying. The description names the folder type for display.
     */
    private void throwNoPermissionsError() {
        throw CommonException.newBuilder().setId(PrimaryProtocolExtender.ErrorCode.DISABLED_MAILBOX_PLACE.getCode()).setCode(ExceptionCode.INSUFFICIENT_PERMISSIONS).setMessage("Disabled %s folder type", sourceFolderRow.getType()).setDescription(OutlookUtil.getFolderName(sourceFolderRow.getType())).build();
    }

    /**
     * Lookup order is by external id, then by name under the parent, then for root-level contact
     * or calendar rows by name under the mailbox's well-known Contacts or Calendar folder. Binding
     * by id is tried only for ORIGINAL recovery or public folders. Its result counts only if the
     * display name matches case-insensitively and the parent id equals parentFolderId. Otherwise
     * lookup falls through to name search. Returns null when nothing matches, which makes
     * restoreFolder create the folder.
     */
    private Folder getFolder(ExchangeService service, RecoveryType recoveryType, FolderId parentFolderId, String sourceFolderEid, boolean isConverted) throws Exception {
        if (Objects.equals(recoveryType, RecoveryType.ORIGINAL) || FolderType.PUBLIC_FOLDER.equals(sourceFolderRow.getType())) {
            FolderId folderId = FolderId.getFolderIdFromString(EwsUtil.convertToEwsId(sourceFolderEid).getUniqueId());
            try {
                Folder folder = service.bindToFolder(folderId, PropertySet.getFirstClassProperties());
                if (Objects.nonNull(folder)
                        && sourceFolderRow.getDisplayName().equalsIgnoreCase(folder.getDisplayName())
                        && Objects.equals(folder.getParentFolderId().getUniqueId(), parentFolderId.getUniqueId())) {
                    return folder;
                }//Else try to find by name in destination
            } catch (ServiceResponseException ex) {
                getSessionFactory().info("Failed to bind folder item with external id \"{}\". error: ({})=>{}",
                        sourceFolderRow.getExternalId(), ex.getClass(), ex.getMessage());

                // A malformed id is converted once using the "users/<user external id>" path.
                // isConverted stops the recursive call from converting again.
                if (EwsUtil.isInvalidIdMalformedError(ex) && !isConverted) {
                    String basePath = String.join("/", "users", userRow.getExternalId());
                    String ewsFolderId = EwsUtil.tryToConvertMalformedId(ex, getSessionFactory(), basePath, sourceFolderEid);
                    if (ewsFolderId != null) {
                        return getFolder(service, recoveryType, parentFolderId, ewsFolderId, true);
                    }
                } else if (ex.getErrorCode() != ServiceError.ErrorFolderNotFound &&
                        !ex.getMessage().contains("Expected a folder Id but received an item Id") &&
                        !ex.getMessage().contains("Id is malformed") &&
                        !ex.getMessage().contains("The specified object was not found in the store")) {
                    throw ex;
                }

                getSessionFactory().debug("Folder not found by ID [{}], will try name lookup and creation.", sourceFolderEid);
            }
        }

        Folder folder = tryToFindFolderByName(service, parentFolderId);

        // A root-level calendar or contact folder may already exist under the default Calendar or
        // Contacts folder rather than under MsgFolderRoot, so that location is searched too.
        if (folder == null && sourceFolderRow.getParentId() == null && (FolderType.CONTACT.equals(sourceFolderRow.getType()) || FolderType.CALENDAR.equals(sourceFolderRow.getType()))) {
            FolderId specificParentFolderId = getSpecificParentFolderId(sourceFolderRow);
            folder = tryToFindFolderByName(service, specificParentFolderId);
        }

        return folder;
    }

    /**
     * Only CALENDAR and CONTACT are mapped; other types throw. The id is bound to targetMailbox,
     * not the service's own mailbox.
     */
    private FolderId getSpecificParentFolderId(FolderRow folderRow) {
        WellKnownFolderName wellKnownFolderName;
        switch (folderRow.getType()) {
            case CALENDAR:
                wellKnownFolderName = WellKnownFolderName.Calendar;
                break;
            case CONTACT:
                wellKnownFolderName = WellKnownFolderName.Contacts;
                break;
            default:
                throw CommonException.unsupported(folderRow.getType());
        }

        return EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, wellKnownFolderName);
    }

    /**
     * Pages through the parent's child folders 100 at a time, moving the offset by
     * getNextPageOffset. It returns the first folder whose display name matches
     * case-insensitively, for example "Projects" matches "projects". A match with no folder class
     * is given one before it is returned.
     */
    private Folder tryToFindFolderByName(ExchangeService service, FolderId parentFolderId) throws Exception {
        FolderView folderView = new FolderView(100, 0);
        do {
            FindFoldersResults folders = service.findFolders(parentFolderId, folderView);
            for (Folder folder : folders.getFolders()) {
                if (sourceFolderRow.getDisplayName().equalsIgnoreCase(folder.getDisplayName())) {
                    checkAndUpdateFolderClass(folder);
                    return folder;
                }
            }

            if (!folders.isMoreAvailable()) {
                break;
            }
            folderView.setOffset(folders.getNextPageOffset());
        } while (true);

        return null;
    }

    /**
     * A matched folder with no class gets the class that getCorrectFolderClass gives for the
     * source type, written as an extended property and saved with update.
     */
    private void checkAndUpdateFolderClass(Folder folderToUpd) throws Exception {
        if (Objects.isNull(folderToUpd.getFolderClass())) {
            // MAPI tag 0x3613 (container class)
            ExtendedPropertyDefinition folderClassProperty = new ExtendedPropertyDefinition(13843, MapiPropertyType.String);
            folderToUpd.setExtendedProperty(folderClassProperty, getCorrectFolderClass());
            folderToUpd.update();
        }
    }

    /**
     * Resolves where the folder will be created. Root-level rows map by type to a well-known
     * folder, for example MAIL to MsgFolderRoot in targetMailbox. A root MAIL folder "Projects"
     * therefore logs the path "MsgFolderRoot/Projects". Public folders use the unlinked
     * PublicFoldersRoot. Non-root rows use the recovered parent's id, and the path and name are
     * used only for logging.
     */
    private FolderId prepareParentFolderId() {
        FolderId parentFolderId;
        String parentFolderName;
        boolean needToUseMailbox = true;

        if (Objects.isNull(targetParentFolder)) {
            WellKnownFolderName wellKnownFolderName;
            switch (sourceFolderRow.getType()) {
                case MAIL:
                case CALENDAR:
                case CONTACT:
                    wellKnownFolderName = WellKnownFolderName.MsgFolderRoot;
                    break;
                case IN_PLACE:
                    wellKnownFolderName = WellKnownFolderName.ArchiveMsgFolderRoot;
                    break;
                case PUBLIC_FOLDER:
                    wellKnownFolderName = WellKnownFolderName.PublicFoldersRoot;
                    needToUseMailbox = false;
                    break;
                case LITIGATION_HOLD:
                case IN_PLACE_HOLD:
                    wellKnownFolderName = WellKnownFolderName.RecoverableItemsRoot;
                    break;
                default:
                    throw CommonException.unsupported(sourceFolderRow.getType());
            }

            if (needToUseMailbox) {
                parentFolderId = EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, wellKnownFolderName);
            } else {
                parentFolderId = FolderId.getFolderIdFromWellKnownFolderName(wellKnownFolderName);
            }

            parentFolderName = wellKnownFolderName.name();

            getSessionFactory().info("As 'root' for recovery \"{}\" used well-known group: {}, ID={}, {}",
                    sourceFolderRow.getType(),
                    wellKnownFolderName.name(),
                    CommonUtils.valueOrDefault(parentFolderId.getUniqueId(), parentFolderId.getFolderName()),
                    needToUseMailbox ? "linked to mailbox" : "not linked to mailbox");
        } else {
            parentFolderId = targetParentFolder.getId();
            try {
                parentFolderName = targetParentFolder.getDisplayName();
            } catch (ServiceLocalException e) {
                CommonException.ignore(e);
                parentFolderName = "root";
            }
        }

        getSessionFactory().info("Parent folder id \"{}\"",
                CommonUtils.valueOrDefault(parentFolderId.getUniqueId(), parentFolderId::getFolderName));
        String folderPath = String.join("/", parentFolderName, sourceFolderRow.getDisplayName());
        getSessionFactory().info("Folder path: \"{}\"", folderPath);

        return parentFolderId;
    }

    /**
     * CALENDAR gives "IPF.Appointment" and CONTACT gives "IPF.Contact". Every other type,
     * including archive, public and hold roots, falls back to "IPF.Note".
     */
    private String getCorrectFolderClass() {
        switch (sourceFolderRow.getType()) {
            case CALENDAR:
                return "IPF.Appointment";
            case CONTACT:
                return "IPF.Contact";
            default:
                return "IPF.Note";
        }
    }
}
