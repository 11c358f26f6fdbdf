/*
 * Restores selected items from a backup savepoint into a target mailbox over Exchange Web
 * Services. voidHandle checks the recovery type and the app permissions, then starts worker
 * processors and calls recover, which walks each requested path segment by segment. For each
 * segment, process picks a branch by the segment's prefix: users and synthetic folders restore
 * whole folder sets, real folders go to the folder handler, and messages, contacts and calendar
 * items get their own handlers. Folders recovered earlier in a path are kept in shared maps so
 * that later segments find their target parent. Item handlers are placed on a bounded queue that
 * the worker processors drain, and the finished flag plus the waiting in the finally block end
 * those workers once every path is done.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GrantType;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.CalendarDao;
import com.company.office365.outlook.dao.ContactDao;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.UserDao;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;

import org.apache.logging.log4j.util.Strings;

public class RecoveryHandler extends AbstractVoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Number of worker processors started against the item queue; it comes from a property and
     * defaults to 3.
     */
    private final int recoveryEwsItemConcurrentProcessCount = ApplicationContextProvider
            .getIntProperty("ewsRecoveryConcurrentCount", 3);
    /**
     * Capacity of the bounded item queue (default 1000), so at most this many handlers wait for
     * the workers at once.
     */
    private final int recoveryEwsItemQueueCapacity = ApplicationContextProvider
            .getProperty("outlook.recovery.ews.item.queue.capacity", int.class, 1000);
    /**
     * Shared hand-off between process, which offers item handlers here, and the
     * ConcurrentHandleProcessor workers built in createRecoveryEwsItemHandlers.
     */
    private final BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue =
            new LinkedBlockingQueue<>(recoveryEwsItemQueueCapacity);

    /**
     * Target folders already recovered, keyed by source folder id; item branches in process read
     * their parent from here, so the parent folder must be recovered first.
     */
    private final ConcurrentMap<String, Folder> recoveredFolderPaths = new ConcurrentHashMap<>();
    /**
     * Target contact groups already recovered, keyed by source folder id; contacts whose source
     * folder is a contact group are added as members of the matching entry.
     */
    private final ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths = new ConcurrentHashMap<>();

    /**
     * Source savepoint resolved in init; it is used for blob preloading and passed to folder
     * recovery.
     */
    private PointRow pointRow;
    /**
     * Ids returned by getAllParentIds for the savepoint, used as a filter so folder lookups cover
     * the whole chain of points.
     */
    private List<String> allPointIds;

    /**
     * Set only in the finally block of voidHandle and shared with every worker processor, so
     * workers learn that no more handlers will be queued.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Null until retrieveTargetUser resolves it from the first path segment; every later segment
     * reuses it.
     */
    private UserRow targetUserRow = null;
    /**
     * Every service created in recover is collected here so that the finally block in voidHandle
     * can close each one.
     */
    private final List<ExchangeService> exchangeServices = new ArrayList<>();

    /**
     * Must run before voidHandle, because recover, process and recoveryFoldersByType all read
     * pointRow and allPointIds.
     */
    @Override
    public void init(OutlookSessionFactory<?, ?> sessionFactory) {
        super.init(sessionFactory);
        pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        allPointIds = getSessionFactory().getDaoFactory().getPointDao()
                .getAllParentIds(pointRow.getId());
    }

    @Override
    protected void voidHandle() {
        // Export is rejected up front, before any token, permission check or worker thread exists.
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) ==
                RecoveryType.EXPORT) {
            throw CommonException.unsupported(ProtobufUtil.getRecoveryType(getSessionFactory()));
        }

        OAuth2Gate<TokenInfo> oAuth2Gate = getSessionFactory().getGateFactory().getOAuth2Gate();
        // The client-credentials token for the EWS resource is requested here because the
        // full_access_as_app check below is made against it, not against the default gate token.
        String ewsToken = oAuth2Gate.authorizationToken(false, EwsUtil.getPsResource(),
                GrantType.CLIENT_CREDENTIALS);
        String directorSavepointId = ProtobufUtil.getSourceSavepoint(getSessionFactory()).getId();
        // This local savepoint is looked up again by id from the protobuf source and hides the
        // field of the same name for the rest of this method.
        PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao().get(directorSavepointId);
        UserDao userDao = getSessionFactory().getDaoFactory().getUserDao();
        List<UserRow> userRows = userDao.getRecursiveFull(pointRow, UserDao.EMPTY_CRITERIA);

        if (userRows.isEmpty()) {
            throw CommonException.build("No users in backup");
        }

        // When several users are in the backup, the one with the largest id is cached as the
        // recovery user. For example, ids "a1" and "b2" give "b2" under Comparator.comparing. The
        // list is known to be non-empty, so get cannot fail.
        UserRow userRow = userRows.stream().max(Comparator.comparing(UserRow::getId)).get();
        getSessionFactory().putCachedValue("target_recovery_user", userRow);
        // All four permissions must be present; if any one is missing, the structured
        // insufficient-permissions error is thrown, with a description built from the chosen user.
        if (!(oAuth2Gate.hasPermission(new String[]{"Mail.ReadWrite"}) &&
                oAuth2Gate.hasPermission(new String[]{"Contacts.ReadWrite"}) &&
                oAuth2Gate.hasPermission(new String[]{"Calendars.ReadWrite"}) &&
                oAuth2Gate.hasPermissions(ewsToken, new String[]{"full_access_as_app"}))) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode())
                    .setCode(ExceptionCode.INSUFFICIENT_PERMISSIONS)
                    .setMessage("Insufficient permissions")
                    .setDescription(OutlookUtil.generateErrorDescription(userRow))
                    .build();
        }
        // Workers are started before recover, because the queue is bounded and needs running
        // consumers while recover fills it.
        List<Future<?>> ewsItemFutures = createRecoveryEwsItemHandlers();
        try {
            recover();
        } finally {
            // Runs even when recover throws, so workers always get the stop signal, are awaited,
            // and every collected service is closed. A failure while closing one service is
            // ignored so that the rest still close.
            finished.set(true);
            getSessionFactory().info("Waiting finished ews item recovery handlers...");
            ThreadUtils.waitCompleteFutures(ewsItemFutures);
            if (!exchangeServices.isEmpty()) {
                for (ExchangeService exchangeService : exchangeServices) {
                    try {
                        exchangeService.close();
                    } catch (Exception e) {
                        CommonException.ignore(e);
                    }
                }
            }
        }
    }

    private void recover() {

        // A fresh OLR result with a random helper uuid is set on the status before any item is
        // processed.
        getSessionFactory().getStatus().setOlr(PrimaryProtocol.Status.OlrResults.newBuilder()
                .setHelper(StringUtils.uuid()));

        List<OlrProtocol.ExchangeExport> exchangeExports = ProtobufUtil.getExports(getSessionFactory());
        // Preloading runs once for all exports, before the per-segment loop.
        preloadRelatedDataFromStreamRepo(exchangeExports);
        for (OlrProtocol.ExchangeExport exchangeExport : exchangeExports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                // Leading slashes are stripped so that split does not produce an empty first
                // segment. For example, "//A/B/C" becomes "A/B/C", which gives segments [A, B, C].
                while (pathToItem.startsWith("/")) {
                    pathToItem = pathToItem.substring(1);
                }
                List<String> vIds = Stream.of(pathToItem.split("/")).collect(Collectors.toList());
                if (StringUtils.isEmpty(pathToItem) || vIds.isEmpty()) {
                    throw CommonException.build("Incorrect path!");
                }
                for (String vId : vIds) {
                    String id = RowUtils.getVidId(vId);
                    // Only the first segment of the first path sets the target user; later calls
                    // return at once.
                    retrieveTargetUser(id);
                    // A new service is created for every segment, and each one is kept for closing
                    // in voidHandle.
                    ExchangeService exchangeService = EwsUtil.getEwsService(getSessionFactory(), targetUserRow);
                    exchangeServices.add(exchangeService);
                    // A segment counts as last when it equals the final segment. With [A, B, C],
                    // only C gets true, so A and B only prepare parent containers while C triggers
                    // the full restore.
                    process(exchangeService, vId, Objects.equals(vId, vIds.get(vIds.size() - 1)));
                }
            }
        }
    }

    /**
     * Gathers every message id named in any path and preloads the related blobs in one query; this
     * is skipped when the repository reports SaaS.
     */
    private void preloadRelatedDataFromStreamRepo(List<OlrProtocol.ExchangeExport> exchangeExports) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            return;
        }

        // Collect message ids
        List<String> messageIds = new ArrayList<>();
        for (OlrProtocol.ExchangeExport exchangeExport : exchangeExports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                // Unlike recover, leading slashes are not stripped here, so empty segments from
                // "/" splits are skipped by the isEmpty check below.
                List<String> vIds = Stream.of(pathToItem.split("/")).collect(Collectors.toList());
                for (String vId : vIds) {
                    if (Strings.isEmpty(vId)) {
                        continue;
                    }
                    String prefix = RowUtils.getVidPrefix(vId);
                    if (Objects.equals("OutlookMessages", prefix)) {
                        messageIds.add(RowUtils.getVidId(vId));
                    }
                }
            }
        }

        if (!messageIds.isEmpty()) {
            MessageRow messageFilter = new MessageRow();
            // The filter row takes the whole id list in the id column, so a single getRows call fetches
            // all the requested messages.
            messageFilter.setColumnValue(MessageRow.ID_INDEX, messageIds);
            List<MessageRow> messageRows = getSessionFactory().getDaoFactory().getMessageDao()
                    .getRows(messageFilter);
            OutlookUtil.preloadMessageRelatedBlobsForStreamRepo(getSessionFactory(), pointRow, messageRows);
        }
    }

    /**
     * Dispatches on the segment prefix. A segment whose prefix matches no branch, or whose row is
     * missing, falls through to the unknown-identifier exception at the end.
     */
    private void process(ExchangeService exchangeService, String vId, boolean lastItem) {
        String id = RowUtils.getVidId(vId);
        String prefix = RowUtils.getVidPrefix(vId);
        if (Objects.equals("Office365Users", prefix)) {
            // A user segment restores every folder type (null filter) only when it ends the path;
            // as an intermediate segment it does nothing.
            if (lastItem) {
                recoveryFoldersByType(null, exchangeService);
                recoveryAllOneNotes();
            }
            return;
        }
        if (Objects.equals("OutlookFolders", prefix)) {
            // Ids starting with "fake_" have no folder row. When they end the path they map either
            // to the OneNote skip or to a folder type restored in bulk.
            if (id.startsWith("fake_")) {
                if (lastItem) {
                    if (id.startsWith("fake_one_notes_folder_id")) {
                        recoveryAllOneNotes();
                    } else {
                        FolderType folderType = OutlookUtil.getFolderType(id);
                        recoveryFoldersByType(folderType, exchangeService);
                    }
                }
                return;
            } else {
                FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(id);
                if (Objects.nonNull(folderRow)) {
                    // The real folder is recovered into the shared maps and the queue, and
                    // lastItem decides how much of its content is restored.
                    EwsFolderRecoveryHandler.recoveryContainer(getSessionFactory(), exchangeService,
                            targetUserRow.getMail(), targetUserRow, pointRow, allPointIds, folderRow,
                            recoveredFolderPaths, recoveredContactGroupPaths, recoveryEwsItemQueue, lastItem);
                    return;
                }
            }
        }
        if (Objects.equals("OutlookMessages", prefix)) {
            MessageDao messageDao = getSessionFactory().getDaoFactory().getMessageDao();
            MessageRow messageRow = messageDao.get(id);
            if (Objects.nonNull(messageRow)) {
                // The target parent is looked up by the message's source folder id, so it relies
                // on an earlier folder segment of the same path having filled
                // recoveredFolderPaths.
                Folder targetParentFolder = recoveredFolderPaths.get(messageRow.getFolderId());
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao()
                        .get(messageRow.getFolderId());

                EwsMessageRecoveryHandler handler = new EwsMessageRecoveryHandler(
                        targetUserRow.getMail(), targetUserRow, sourceParentFolderRow,
                        targetParentFolder.getId(), messageRow, exchangeService);
                // The handler runs once on this thread and then the same instance is queued for
                // the worker processors.
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryEwsItemQueue);
                return;
            }
        }
        if (Objects.equals("OutlookContacts", prefix)) {
            ContactDao contactDao = getSessionFactory().getDaoFactory().getContactDao();
            ContactRow contactRow = contactDao.get(id);
            if (Objects.nonNull(contactRow)) {
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao()
                        .get(contactRow.getFolderId());

                // Contacts stored under a contact-group folder are added as members of the
                // recovered group instead of being created as standalone contacts.
                if (Objects.equals(sourceParentFolderRow.getType(), FolderType.CONTACT_GROUP)) {
                    ContactGroup targetContactGroup = recoveredContactGroupPaths
                            .get(sourceParentFolderRow.getId());

                    EwsContactGroupRecoveryHandler.restoreContactGroupMembers(getSessionFactory(),
                            targetUserRow, sourceParentFolderRow, targetContactGroup,
                            Collections.singletonList(contactRow));
                } else {
                    Folder targetParentFolder = recoveredFolderPaths.get(sourceParentFolderRow.getId());

                    EwsContactRecoveryHandler handler = new EwsContactRecoveryHandler(
                            targetUserRow.getMail(), targetUserRow, sourceParentFolderRow,
                            targetParentFolder.getId(), contactRow, exchangeService);
                    Handler.handle(handler, getSessionFactory());
                    QueueUtils.offer(handler, recoveryEwsItemQueue);
                }
                return;
            }
        }
        if (Objects.equals("OutlookCalendars", prefix)) {
            CalendarDao calendarDao = getSessionFactory().getDaoFactory().getCalendarDao();
            CalendarRow calendarRow = calendarDao.get(id);
            if (Objects.nonNull(calendarRow)) {
                Folder targetParentFolder = recoveredFolderPaths.get(calendarRow.getFolderId());
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao()
                        .get(calendarRow.getFolderId());

                EwsCalendarRecoveryHandler handler = new EwsCalendarRecoveryHandler(targetUserRow.getMail(),
                        targetUserRow, sourceParentFolderRow, targetParentFolder.getId(), calendarRow,
                        exchangeService);
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryEwsItemQueue);
                return;
            }
        }
        if (Objects.equals("Office365OneNotes", prefix)) {
            OneNoteRow oneNoteRow = getSessionFactory().getDaoFactory().getOneNoteDao().get(id);
            if (Objects.nonNull(oneNoteRow)) {
                // OneNote items are never restored. A matching row is only logged when it ends the
                // path, and it still returns instead of reaching the exception.
                if (lastItem) {
                    getSessionFactory().info(
                            "Recovery OneNote disabled by MS limitations, skipped item: {} \"{}\"!",
                            oneNoteRow.getType(), oneNoteRow.getDisplayName());
                }
                return;
            }
        }
        throw CommonException.build("Unknown identifier \"%s\"!", vId);
    }

    /**
     * Resolves the backup user by id and runs RecoveryUserHandler as a child handler, which yields
     * the mailbox user used as the restore target.
     */
    private void retrieveTargetUser(String id) {
        if (Objects.nonNull(targetUserRow)) {
            return;
        }
        UserDao userDao = getSessionFactory().getDaoFactory().getUserDao();
        UserRow userRow = userDao.get(id);
        RecoveryUserHandler handler = new RecoveryUserHandler(userRow);
        handleChild(handler);
        targetUserRow = handler.getUserRow();
    }

    private void recoveryAllOneNotes() {
        getSessionFactory()
                .info("Recovery OneNote disabled by MS limitations, skip all OneNote items!");
    }

    /**
     * Restores top-level folders in bulk. The filter combines a Status.DELETE condition, the
     * savepoint chain ids and a null value, and the recursive query then expands from those rows.
     */
    private void recoveryFoldersByType(FolderType folderType, ExchangeService exchangeService) {
        FolderRow folderFilter = new FolderRow();
        folderFilter.setColumnValue(FolderRow.STATUS_INDEX, Condition.create(Status.DELETE));
        folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, allPointIds);
        folderFilter.setColumnValue(FolderRow.PARENT_ID_INDEX, Row.NULL_VALUE);
        List<FolderRow> folderRows = getSessionFactory().getDaoFactory().getFolderDao()
                .getRecursiveByParent(folderFilter, DaoCriteria.newBuilder());
        // Read-only folders are dropped before the loop, so they are never restored even when
        // their type matches.
        folderRows.removeIf(FolderRow::isReadOnly);
        for (FolderRow folderRow : folderRows) {
            // A null folderType restores every folder; otherwise only folders of exactly that type
            // are restored.
            if (Objects.nonNull(folderType) && !Objects.equals(folderRow.getType(), folderType)) {
                continue;
            }
            // lastItem is always true here, so each selected folder is restored with its contents.
            EwsFolderRecoveryHandler.recoveryContainer(getSessionFactory(), exchangeService,
                    targetUserRow.getMail(), targetUserRow, pointRow, allPointIds, folderRow,
                    recoveredFolderPaths, recoveredContactGroupPaths, recoveryEwsItemQueue, true);
        }
    }

    /**
     * Builds the Graph-style user path from the target user's external id. For example, "abc"
     * becomes "users/abc".
     */
    private String getBaseMsGraphPath() {
        return String.join("/", "users", targetUserRow.getExternalId());
    }

    private List<Future<?>> createRecoveryEwsItemHandlers() {
        // One thread-safe list is shared by all processors, so concurrent adds from any worker are
        // collected together.
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryEwsItemConcurrentProcessCount; i++) {
            // Each processor runs asynchronously on the shared queue and finished flag, and its
            // future is returned so that voidHandle can wait for all of them.
            futures.add(SessionUtil.async(
                    new ConcurrentHandleProcessor(getSessionFactory(), recoveryEwsItemQueue,
                            finished, ignorableExceptions),
                    ConcurrentHandleProcessor.class.getSimpleName()));
        }
        return futures;
    }
}
