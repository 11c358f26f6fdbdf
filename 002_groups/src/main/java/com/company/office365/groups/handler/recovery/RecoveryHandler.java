/*
 * Restores chosen items of a backed-up group from a recovery point into a target group. The target
 * group is created on the first request and reused after that. Each requested path is cut into vid
 * segments, and each segment is dispatched by its vid prefix to folder, drive, post, message,
 * contact, calendar, task or OneNote logic. voidHandle checks permissions and starts two pools of
 * ConcurrentHandleProcessor workers that drain two bounded queues, one for drive items and one for
 * EWS items. It then runs recover on the calling thread, sets the shared finished flag and waits
 * for both pools. Shared maps record recovered target folders, contact groups and drive item ids,
 * so that later segments of the same path can find their target parent.
 */
package com.company.office365.groups.handler.recovery;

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
import com.company.office365.groups.dao.GroupDao;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.dao.model.PlanRow;
import com.company.office365.groups.dao.model.PostRow;
import com.company.office365.groups.dao.model.TaskRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.ObtainGroupHandler;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.outlook.dao.CalendarDao;
import com.company.office365.outlook.dao.ContactDao;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.handler.recovery.EwsCalendarRecoveryHandler;
import com.company.office365.outlook.handler.recovery.EwsContactGroupRecoveryHandler;
import com.company.office365.outlook.handler.recovery.EwsContactRecoveryHandler;
import com.company.office365.outlook.handler.recovery.EwsFolderRecoveryHandler;
import com.company.office365.outlook.handler.recovery.EwsMessageRecoveryHandler;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.QueueUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.Collections;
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
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.property.complex.FolderId;

import org.apache.logging.log4j.util.Strings;

/**
 * Void handler over a GroupsSessionFactory. Its fields hold state that init and getTargetGroupEid
 * fill, and that process reads afterwards.
 */
public class RecoveryHandler extends AbstractVoidHandler<GroupsSessionFactory<?,?>> {

    /**
     * Number of drive-item workers, read from property odRecoveryConcurrentCount with a default of
     * 30. Every worker polls recoveryDriveItemQueue.
     */
    private final int recoveryConcurrentCount = ApplicationContextProvider.getIntProperty("odRecoveryConcurrentCount", 30);
    /**
     * Capacity of recoveryDriveItemQueue, default 1000. It limits how many
     * RecoveryDriveItemHandler instances can wait in the queue at once.
     */
    private final int recoveryDriveItemQueueCapacity = ApplicationContextProvider.getProperty(
            "group.recovery.file.queue.capacity", Integer.TYPE, 1000);
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryDriveItemQueue = new LinkedBlockingQueue<>(recoveryDriveItemQueueCapacity);

    /**
     * Number of EWS workers, default 3. They share recoveryEwsItemQueue, which receives post,
     * message, contact and calendar handlers after Handler.handle has run them.
     */
    private final int recoveryEwsItemConcurrentProcessCount = ApplicationContextProvider.getIntProperty("ewsRecoveryConcurrentCount", 3);
    private final int recoveryEwsItemQueueCapacity = ApplicationContextProvider.getProperty(
            "group.recovery.ews.item.queue.capacity", Integer.TYPE, 1000);
    private final BlockingQueue<ConcurrentHandler> recoveryEwsItemQueue = new LinkedBlockingQueue<>(recoveryEwsItemQueueCapacity);

    /**
     * Maps a source folder row id to the Folder created for it in the target mailbox. It is filled
     * by the EwsFolderRecoveryHandler calls and read when a message, contact or calendar item
     * needs its target parent folder.
     */
    private final ConcurrentMap<String, Folder> recoveredFolderPaths = new ConcurrentHashMap<>();
    /**
     * Maps a source contact-group folder id to the ContactGroup recovered for it. process reads it
     * to add contacts as group members.
     */
    private final ConcurrentMap<String, ContactGroup> recoveredContactGroupPaths = new ConcurrentHashMap<>();

    /**
     * Passed to every worker in both pools. It is set to true only in voidHandle's finally block,
     * once recover has returned or thrown, just before the workers are awaited.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Source savepoint, set in init. It bounds every DAO lookup made while recovering.
     */
    private PointRow pointRow;
    /**
     * Parent point ids of pointRow, loaded in init. They are used as a filter for plans and tasks
     * and are passed to the EWS helpers.
     */
    private List<String> allPointIds;
    /**
     * Maps a source drive item id to the target item id returned by its RecoveryDriveItemHandler.
     * Segments of a path are processed in order, so a child item can find the target id of its
     * parent here.
     */
    private final ConcurrentMap<String, String> recoveredDriveItemIds = new ConcurrentHashMap<>();
    /**
     * Every EWS service that recover creates, one per requested path. All of them are closed in
     * voidHandle's finally block.
     */
    private final List<ExchangeService> exchangeServices = new ArrayList<>();

    private GroupRow sourceGroupRow;
    private GroupRow targetGroupRow;
    /**
     * Any user of the target group, from GroupsUtil.getAnyGroupUser. It is used to open EWS
     * services and is handed to every EWS handler.
     */
    private UserRow someTargetUserRow;
    /**
     * Inbox of the target group's mailbox, resolved once from the group mail address. Post
     * recovery writes into it.
     */
    private FolderId targetInboxGroupFolderId;

    /**
     * Stays null until the first getTargetGroupEid call. After that every export path goes into
     * this one group, whatever root vid the path starts with.
     */
    private String targetGroupEid = null;
    /**
     * Set when a drive vid is processed. Drive item segments read it, so the drive segment has to
     * come earlier in the same path.
     */
    private String targetDriveEid = null;

    @Override
    public void init(GroupsSessionFactory<?, ?> sessionFactory) {
        super.init(sessionFactory);
        pointRow = RepositoryUtil.getSourceSavepoint(sessionFactory);
        allPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
    }

    @Override
    protected void voidHandle() {
        // Export is rejected here, so only in-place or to-target recovery goes on.
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.EXPORT) {
            throw CommonException.build("Unsupported recovery type!");
        }

        OAuth2Gate<TokenInfo> gate = getSessionFactory().getGateFactory().getOAuth2Gate();
        // Gets a client-credentials token for the EWS resource. The check below needs
        // full_access_as_app on that token plus three Graph permissions. If any one of them is
        // missing, the method fails with NOT_ENOUGH_PERMISSION before any worker starts.
        String ewsToken = gate.authorizationToken(false, EwsUtil.getPsResource(), GrantType.CLIENT_CREDENTIALS);
        if (!gate.hasPermissions(ewsToken, "full_access_as_app") ||
                !gate.hasPermission("Notes.ReadWrite.All") ||
                !gate.hasPermission("Files.ReadWrite.All") ||
                !gate.hasPermission("Group.ReadWrite.All")) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .setMessage("The client doesn't have permissions to modify Groups info.")
                    .build();
        }

        // Workers are started before recover, so handlers queued during recovery are drained at
        // the same time instead of piling up in the bounded queues.
        List<Future<?>> driveItemFutures = createRecoveryDriveItemHandlers();
        List<Future<?>> ewsItemFutures = createRecoveryEwsItemHandlers();

        try {
            recover();
        } finally {
            // Set in finally, so the workers are released even when recover throws. Both pools are
            // waited on before the EWS services are closed.
            finished.set(true);
            getSessionFactory().info("Waiting finished drive item recovery handlers...");
            ThreadUtils.waitCompleteFutures(driveItemFutures);
            getSessionFactory().info("Waiting finished ews item recovery handlers...");
            ThreadUtils.waitCompleteFutures(ewsItemFutures);
            if (!exchangeServices.isEmpty()) {
                for (ExchangeService es : exchangeServices) {
                    try {
                        // A failure to close one service is ignored, so the remaining services
                        // still get closed.
                        es.close();
                    } catch (Exception e) { CommonException.ignore(e); }
                }
            }
        }
    }

    private void recover() {
        // Starts a fresh OLR result in the session status, tagged with a random UUID as its helper
        // value.
        getSessionFactory().getStatus()
                .setOlr(PrimaryProtocol.Status.OlrResults.newBuilder().setHelper(StringUtils.uuid()));

        List<OlrProtocol.ExchangeExport> exchangeExports = ProtobufUtil.getExports(getSessionFactory());
        // Runs once for all exports before the item loop, so needed blobs are prepared in bulk
        // rather than item by item.
        preloadRelatedDataFromStreamRepo(exchangeExports);

        for (OlrProtocol.ExchangeExport exchangeExport : exchangeExports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                // Strips every leading slash. For example "//a/b" becomes "a/b", and the first
                // split element is then the group vid instead of an empty string.
                while (pathToItem.startsWith("/")) {
                    pathToItem = pathToItem.substring(1);
                }
                // An empty path means the whole group. The last row from the recursive group query
                // is used, and its vid becomes the path.
                if (StringUtils.isEmpty(pathToItem)) {
                    // handle case when OLR agent sent request with parent vid equals null
                    List<GroupRow> groupRows = getSessionFactory().getDaoFactory()
                            .getGroupDao().getRecursiveFull(pointRow, GroupDao.EMPTY_CRITERIA);
                    if (groupRows.isEmpty()) {
                        throw CommonException.build("Cannot detect group for recovery process");
                    }
                    GroupRow groupRow = groupRows.get(groupRows.size() - 1);
                    pathToItem = groupRow.toVid();
                }

                // The first element is the group vid and the rest are handled in order. For
                // example "G/D/I1/I2" gives rootVid G and vIds [D, I1, I2].
                List<String> vIds = Stream.of(pathToItem.split("/")).collect(Collectors.toList());
                String rootVid = vIds.remove(0);
                targetGroupEid = getTargetGroupEid(rootVid);
                // A new EWS service is opened for each path as the target user and kept for
                // closing in voidHandle.
                ExchangeService exchangeService = EwsUtil.getEwsService(getSessionFactory(), someTargetUserRow);
                exchangeServices.add(exchangeService);
                // With only the group given, every drive is restored in full. The OneNote and mail
                // pseudo-folder vids are then restored as last items, so all their content is
                // recovered.
                if (vIds.isEmpty()) {
                    List<DriveRow> driveRows = getSessionFactory().getDaoFactory()
                            .getDriveDao().getRecursiveFull(pointRow, DriveDao.EMPTY_CRITERIA);
                    for (DriveRow drive : driveRows) {
                        process(drive.toVid(), true, exchangeService);
                    }
                    process(getVid("fake_one_notes_folder_id"), true, exchangeService);
                    process(getVid("fake_mail_folder_id"), true, exchangeService);
                } else {
                    for (String vId : vIds) {
                        // Only the segment equal to the final one is flagged as last. Earlier
                        // segments recreate containers such as folders or parent items, whose
                        // target ids the following segments look up. In the example above only I2
                        // gets true.
                        process(vId, Objects.equals(vId, vIds.get(vIds.size() - 1)), exchangeService);
                    }
                }
            }
        }
    }

    private void preloadRelatedDataFromStreamRepo(List<OlrProtocol.ExchangeExport> exchangeExports) {
        // Does nothing for a SaaS repository.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            return;
        }
        List<String> postIds = new ArrayList<>();
        List<String> messageIds = new ArrayList<>();
        for (OlrProtocol.ExchangeExport exchangeExport : exchangeExports) {
            for (String pathToItem : exchangeExport.getObjectsList()) {
                List<String> vIds = Stream.of(pathToItem.split("/")).collect(Collectors.toList());
                for (String vId : vIds) {
                    // Splitting a path such as "/a" yields an empty first element, which is
                    // skipped here.
                    if (Strings.isEmpty(vId)) {
                        continue;
                    }
                    final String prefix = RowUtils.getVidPrefix(vId);
                    // Only post and message vids are collected. Their rows are then fetched with
                    // one getRows call per type, and their blobs are prepared before recovery
                    // begins.
                    if (Objects.equals("Office365Posts", prefix)) {
                        postIds.add(RowUtils.getVidId(vId));
                    } else if (Objects.equals("OutlookMessages", prefix)) {
                        messageIds.add(RowUtils.getVidId(vId));
                    }
                }
            }
        }
        if (!postIds.isEmpty()) {
            PostRow postFilter = new PostRow();
            postFilter.setColumnValue(PostRow.ID_INDEX, postIds);
            List<PostRow> postRows = getSessionFactory().getDaoFactory().getPostDao().getRows(postFilter);
            RepositoryUtil.prepareBlobsForRows(
                    getSessionFactory(), postRows, pointRow, BlobPrefix.OFFICE365_POST);
        }
        if (!messageIds.isEmpty()) {
            MessageRow messageFilter = new MessageRow();
            messageFilter.setColumnValue(MessageRow.ID_INDEX, messageIds);
            List<MessageRow> messageRows = getSessionFactory().getDaoFactory()
                    .getMessageDao().getRows(messageFilter);
            OutlookUtil.preloadMessageRelatedBlobsForStreamRepo(getSessionFactory(), pointRow, messageRows);
        }
    }

    private String getTargetGroupEid(String rootVid) {
        String sourceGroupId = RowUtils.getVidId(rootVid);
        String prefix = RowUtils.getVidPrefix(rootVid);
        // Every call checks the prefix, even once the target group exists. Any vid whose prefix is
        // not Office365Groups is rejected as unsupported.
        if (!Objects.equals("Office365Groups", prefix)) {
            throw CommonException.unsupported(rootVid);
        } else {
            // The first call only creates the group from the source row. It then reloads the
            // created group, picks one of its users and resolves its inbox. Later calls return the
            // cached id without touching the rootVid id.
            if (targetGroupEid == null) {
                sourceGroupRow = getSessionFactory().getDaoFactory().getGroupDao().get(sourceGroupId);
                if (Objects.isNull(sourceGroupRow)) {
                    throw CommonException.build("Group not found");
                }
                // create group
                targetGroupEid = handleChild(new RecoveryGroupHandler(sourceGroupRow));
                // reload target group row
                targetGroupRow = handleChild(new ObtainGroupHandler(targetGroupEid));
                someTargetUserRow = GroupsUtil.getAnyGroupUser(getSessionFactory(), targetGroupEid);
                targetInboxGroupFolderId = EwsUtil.getFolderIdLinkedToMailbox(
                        targetGroupRow.getMail(), WellKnownFolderName.Inbox);
            }
        }
        return targetGroupEid;
    }

    /**
     * Builds a folder vid for a bare id. recover uses it to dispatch the pseudo folder ids through
     * process like real folder segments.
     */
    private String getVid(String id) {
        FolderRow folderRow = new FolderRow();
        folderRow.setId(id);
        return folderRow.toVid();
    }

    /**
     * Dispatches one segment by vid prefix. Every branch returns once its row is found. A known
     * prefix whose row is missing falls through to the later checks and ends in the "Unknown vid"
     * exception. For example, an OutlookFolders vid with no folder row throws.
     */
    private void process(String vId, boolean lastItem, ExchangeService exchangeService) {
        String id = RowUtils.getVidId(vId);
        String prefix = RowUtils.getVidPrefix(vId);
        if (Objects.equals("OutlookFolders", prefix)) {
            // mail folders
            if (id.startsWith("fake_one_notes_folder_id")) {
                // if we recovery all one notes, so skip recover notebooks one-by-one
                if (lastItem) {
                    recoveryAllOneNotes();
                }
                return;
            }
            if (id.startsWith("fake_mail_folder_id")) {
                if (lastItem) {
                    restoreMessageRecursive(exchangeService);
                }
                return;
            }
            if (id.startsWith("fake_tasks_folder_id")) {
                if (lastItem) {
                    restorePlanRecursive(sourceGroupRow);
                }
                return;
            }
            if (id.startsWith("fake_inbox_mail_folder_id")) {
                if (lastItem) {
                    EwsRecoveryPostHandler.restorePostRecursive(
                            getSessionFactory(), targetGroupRow.getMail(), someTargetUserRow, pointRow, allPointIds, targetInboxGroupFolderId, recoveryEwsItemQueue);
                }
                return;
            }
            // A real folder is recreated through recoveryContainer, which records it in
            // recoveredFolderPaths. lastItem is passed on to that call.
            FolderRow folderRow = getSessionFactory().getDaoFactory().getFolderDao().get(id);
            if (Objects.nonNull(folderRow)) {
                EwsFolderRecoveryHandler.recoveryContainer(
                        getSessionFactory(), exchangeService, targetGroupRow.getMail(), someTargetUserRow, pointRow, allPointIds,
                        folderRow, recoveredFolderPaths, recoveredContactGroupPaths, recoveryEwsItemQueue, lastItem);
                return;
            }
        }
        if (Objects.equals("Office365Drives", prefix)) {
            DriveRow driveRow = getSessionFactory().getDaoFactory().getDriveDao().get(id);
            if (Objects.nonNull(driveRow)) {
                // detect the drive id of the target group
                Drive drive = getSessionFactory().getGateFactory().getDriveGate().get(Office365Util.createCriteriaV1(
                        String.join("/", getBaseMsGraphPath(), "drive")));
                if (Objects.isNull(drive)) {
                    throw CommonException.build("There is no drive in the group");
                }
                targetDriveEid = drive.getId();

                // As an intermediate segment, a drive only resolves the target drive id. As the
                // last segment, each active root item is restored under "root" with lastItem set
                // to true.
                if (lastItem) {
                    String driveEidPath = String.join("/", "drives", targetDriveEid);
                    List<DriveItemRow> driveItemRows = getSessionFactory().getDaoFactory()
                            .getDriveItemDao().getActiveRootItemRows(pointRow, id);
                    for (DriveItemRow driveItemRow : driveItemRows) {
                        handleChild(new RecoveryDriveItemHandler(driveItemRow, driveEidPath, "root", true, recoveryDriveItemQueue));
                    }
                }
                return;
            }
        }
        if (Objects.equals("Office365DriveItems", prefix)) {
            DriveItemRow driveItemRow = getSessionFactory().getDaoFactory().getDriveItemDao().get(id);
            if (Objects.nonNull(driveItemRow)) {
                String driveEidPath = String.join("/", "drives", targetDriveEid);
                // An item with no parent goes under "root". Otherwise its parent's target id is
                // taken from items recovered earlier in this run.
                String parentItemEid = Objects.isNull(driveItemRow.getParentId()) ? "root" : recoveredDriveItemIds.get(driveItemRow.getParentId());
                String itemEid = handleChild(new RecoveryDriveItemHandler(driveItemRow, driveEidPath, parentItemEid, lastItem, recoveryDriveItemQueue, false));
                // Records the new target id so that a following child segment can attach to this
                // item.
                recoveredDriveItemIds.put(driveItemRow.getId(), itemEid);
                return;
            }
        }
        if (Objects.equals("Office365Posts", prefix)) {
            PostRow postRow = getSessionFactory().getDaoFactory().getPostDao().get(id);
            if (Objects.nonNull(postRow)) {
                // The post handler is run once on this thread and then offered to the EWS queue
                // for the workers.
                EwsRecoveryPostHandler handler = new EwsRecoveryPostHandler(
                        targetGroupRow.getMail(), someTargetUserRow, targetInboxGroupFolderId, postRow);
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryEwsItemQueue);
                return;
            }
        }
        if (Objects.equals("OutlookMessages", prefix)) {
            // TODO: cache in some map and request in a batch mode
            MessageDao messageDao = getSessionFactory().getDaoFactory().getMessageDao();
            MessageRow messageRow = messageDao.get(id);
            if (Objects.nonNull(messageRow)) {
                // The target parent comes from recoveredFolderPaths, so the message's folder
                // segment has to be processed before the message itself.
                Folder targetParentFolder = recoveredFolderPaths.get(messageRow.getFolderId());
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao().get(messageRow.getFolderId());
                EwsMessageRecoveryHandler handler = new EwsMessageRecoveryHandler(
                        targetGroupRow.getMail(), someTargetUserRow, sourceParentFolderRow, targetParentFolder.getId(), messageRow, exchangeService);
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryEwsItemQueue);
                return;
            }
        }
        if (Objects.equals("OutlookContacts", prefix)) {
            // TODO: cache in some map and request in a batch mode
            ContactDao contactDao = getSessionFactory().getDaoFactory().getContactDao();
            ContactRow contactRow = contactDao.get(id);
            if (Objects.nonNull(contactRow)) {
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao().get(contactRow.getFolderId());
                // Contacts inside a contact-group folder are added as members of the already
                // recovered target group directly, without going through the EWS queue. Other
                // contacts are handled and then queued like messages.
                if (Objects.equals(sourceParentFolderRow.getType(), FolderType.CONTACT_GROUP)) {
                    ContactGroup targetContactGroup = recoveredContactGroupPaths.get(sourceParentFolderRow.getId());
                    EwsContactGroupRecoveryHandler.restoreContactGroupMembers(getSessionFactory(), someTargetUserRow,
                            sourceParentFolderRow, targetContactGroup, Collections.singletonList(contactRow));
                } else {
                    Folder targetParentFolder = recoveredFolderPaths.get(sourceParentFolderRow.getId());
                    EwsContactRecoveryHandler handler = new EwsContactRecoveryHandler(
                            targetGroupRow.getMail(), someTargetUserRow, sourceParentFolderRow, targetParentFolder.getId(), contactRow, exchangeService);
                    Handler.handle(handler, getSessionFactory());
                    QueueUtils.offer(handler, recoveryEwsItemQueue);
                }
                return;
            }
        }
        if (Objects.equals("OutlookCalendars", prefix)) {
            // TODO: cache in some map and request in a batch mode
            CalendarDao calendarDao = getSessionFactory().getDaoFactory().getCalendarDao();
            CalendarRow calendarRow = calendarDao.get(id);
            if (Objects.nonNull(calendarRow)) {
                Folder targetParentFolder = recoveredFolderPaths.get(calendarRow.getFolderId());
                FolderRow sourceParentFolderRow = getSessionFactory().getDaoFactory().getFolderDao().get(calendarRow.getFolderId());
                EwsCalendarRecoveryHandler handler = new EwsCalendarRecoveryHandler(
                        targetGroupRow.getMail(), someTargetUserRow, sourceParentFolderRow, targetParentFolder.getId(), calendarRow, exchangeService);
                Handler.handle(handler, getSessionFactory());
                QueueUtils.offer(handler, recoveryEwsItemQueue);
                return;
            }
        }
        if (Objects.equals("Office365Tasks", prefix)) {
            TaskRow taskRow = getSessionFactory().getDaoFactory().getTaskDao().get(id);
            if (Objects.nonNull(taskRow)) {
                // TODO: cache in some map and request in a batch mode
                PlanRow planRow = getSessionFactory().getDaoFactory().getPlanDao().get(taskRow.getPlanId());
                String path = getBaseMsGraphPath();
                handleChild(new RecoveryPlanTaskHandler(path, planRow, taskRow));
                return;
            }
        }
        if (Objects.equals("Office365OneNotes", prefix)) {
            OneNoteRow oneNoteRow = getSessionFactory().getDaoFactory().getOneNoteDao().get(id);
            if (Objects.nonNull(oneNoteRow)) {
                // OneNote items are never recovered. An item is only logged when it is the last
                // segment, and an intermediate one is passed over silently.
                if (lastItem) {
                    getSessionFactory().info("Recovery OneNote disabled by MS limitations, skipped item: {} \"{}\"!",
                            oneNoteRow.getType(), oneNoteRow.getDisplayName());
                }
                return;
            }
        }
        throw CommonException.build("Unknown vid \"%s\"!", vId);
    }

    private void restoreMessageRecursive(ExchangeService exchangeService) {
        // Which way the mail restore goes depends on the recovery point. With the all-mailbox EWS
        // approach, the whole folder tree is restored from the root, passed as null. Otherwise
        // only posts are restored into the target inbox.
        if (GroupsUtil.isAllMBDataViaEWSApproach(pointRow)) {
            EwsFolderRecoveryHandler.restoreFolderRecursive(
                    getSessionFactory(), exchangeService, targetGroupRow.getMail(),someTargetUserRow, pointRow, allPointIds,
                    null, recoveredFolderPaths, recoveredContactGroupPaths, recoveryEwsItemQueue);
        } else {
            EwsRecoveryPostHandler.restorePostRecursive(
                    getSessionFactory(), targetGroupRow.getMail(), someTargetUserRow, pointRow, allPointIds, targetInboxGroupFolderId, recoveryEwsItemQueue);
        }
    }

    /**
     * Logs only. No OneNote content is restored.
     */
    private void recoveryAllOneNotes() {
        getSessionFactory().info("Recovery OneNote disabled by MS limitations, skip all OneNote items!");
    }

    /**
     * Restores all plans matching the filter, page by page. The filter combines a status
     * condition, the point ids and the source group id.
     */
    private void restorePlanRecursive(GroupRow groupRow) {
        PlanRow planFilter = new PlanRow();
        planFilter.setColumnValue(PlanRow.STATUS_INDEX, Condition.create(Status.DELETE));
        planFilter.setColumnValue(PlanRow.POINT_ID_INDEX, allPointIds);
        planFilter.setGroupId(groupRow.getId());
        // Pages hold 100 rows. The offset moves before the page is processed, giving offsets 0,
        // 100, 200 and so on. The loop stops after the first empty page.
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder()
                .setOffset(0).setLimit(100);
        List<PlanRow> planRows;
        do {
            planRows = getSessionFactory().getDaoFactory().getPlanDao().getRecursive(planFilter, criteria);
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            for (PlanRow planRow : planRows) {
                restoreTaskRecursive(planRow);
            }
        } while (!planRows.isEmpty());
    }

    /**
     * Pages through the plan's task rows 100 at a time, like restorePlanRecursive. Each row is
     * restored with the given plan row through RecoveryPlanTaskHandler.
     */
    private void restoreTaskRecursive(PlanRow planRow) {
        TaskRow taskFilter = new TaskRow();
        taskFilter.setColumnValue(TaskRow.STATUS_INDEX, Condition.create(Status.DELETE));
        taskFilter.setColumnValue(TaskRow.POINT_ID_INDEX, allPointIds);
        taskFilter.setPlanId(planRow.getId());
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder()
                .setOffset(0).setLimit(100);
        List<TaskRow> taskRows;
        String path = getBaseMsGraphPath();
        do {
            taskRows = getSessionFactory().getDaoFactory().getTaskDao().getRecursive(taskFilter, criteria);
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            for (TaskRow task : taskRows) {
                handleChild(new RecoveryPlanTaskHandler(path, planRow, task));
            }
        } while (!taskRows.isEmpty());
    }

    /**
     * Graph path of the target group, for example "groups/<targetGroupEid>". It is only meaningful
     * after getTargetGroupEid has set the id.
     */
    private String getBaseMsGraphPath() {
        return String.join("/", "groups", targetGroupEid);
    }

    /**
     * Starts recoveryConcurrentCount asynchronous processors. They share recoveryDriveItemQueue,
     * the finished flag and one thread-safe list of ignorable exceptions for the whole pool.
     */
    private List<Future<?>> createRecoveryDriveItemHandlers() {
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryConcurrentCount; i++) {
            futures.add(SessionUtil.async(new ConcurrentHandleProcessor(
                            getSessionFactory(), recoveryDriveItemQueue, finished, ignorableExceptions),
                    ConcurrentHandleProcessor.class.getSimpleName()));
        }
        return futures;
    }

    /**
     * Same as the drive pool, but with recoveryEwsItemConcurrentProcessCount processors on
     * recoveryEwsItemQueue and a separate exception list.
     */
    private List<Future<?>> createRecoveryEwsItemHandlers() {
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryEwsItemConcurrentProcessCount; i++) {
            futures.add(SessionUtil.async(new ConcurrentHandleProcessor(
                            getSessionFactory(), recoveryEwsItemQueue, finished, ignorableExceptions),
                    ConcurrentHandleProcessor.class.getSimpleName()));
        }
        return futures;
    }

}
