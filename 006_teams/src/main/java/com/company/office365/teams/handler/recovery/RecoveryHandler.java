/*
 * RECOVER of a Teams backup. Each export path is a slash-joined vid chain as the Teams paths give
 * it: team / channel / (posts folder / message / reply ...) or team / channel / (drive /) drive
 * item / ... ; an empty path means the whole team. The last vid of a path says what is restored: a
 * team its channels (and, when asked, its member permissions), a channel its messages and files,
 * the posts folder the channel messages, a message that message with its replies and the files it
 * refers to, a drive or drive item the files. Channel messages come back as an HTML page in a
 * website tab (RecoveryChatMessageHandler). Files go into the target channel's folder through
 * RecoveryDriveItemHandler workers. The target is "team[/channel]" of the request, or else the
 * original team; a channel missing there is looked up by name or created.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandleProcessor;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.gate.model.ChannelMembershipType;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageAttachment;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps per-run state across all export paths: the source team and its target, set once by the
 * first team met; caches of target channel ids and folders per source channel row id; and a
 * bounded queue that feeds a pool of drive item workers.
 */
public class RecoveryHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    /**
     * Key under which RecoveryFileAttachmentHandler finds the source team row.
     */
    private static final String CACHED_VALUE_KEY_SOURCE_TEAM = TeamRow.TABLE_NAME;
    /**
     * Only attachments with this content type and a non-empty content URL are handed to
     * RecoveryFileAttachmentHandler in selectMessage; other attachments are left to the message
     * page.
     */
    private static final String ATTACHMENT_TYPE_REFERENCE = "reference";

    /**
     * Number of ConcurrentHandleProcessor workers that startWorkers launches, 30 unless the
     * property is set.
     */
    private final int recoveryConcurrentCount = ApplicationContextProvider.getIntProperty("odRecoveryConcurrentCount", 30);
    /**
     * Capacity of the shared work queue, 1000 unless the property is set, bounding how many drive
     * item handlers can wait at once.
     */
    private final int recoveryQueueCapacity = ApplicationContextProvider.getProperty(
            "onedrive.recovery.file.queue.capacity", Integer.TYPE, 1000);
    /**
     * Shared by everything that restores files: TeamsUtil.restoreChannelDriveItems,
     * RecoveryDriveItemHandler and RecoveryFileAttachmentHandler receive it, and the workers from
     * startWorkers take their work from it.
     */
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue = new LinkedBlockingQueue<>(recoveryQueueCapacity);
    /**
     * Set only in voidHandle's finally block to tell the workers that no more work will be queued,
     * after which their futures are awaited.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * Selected root messages per source channel row id, restored together after all paths are read.
     */
    private final Map<String, Set<String>> selectedMessageIds = new LinkedHashMap<>();
    /**
     * Channel row for each key of selectedMessageIds, so the message handler can be built after
     * all paths have been read.
     */
    private final Map<String, ChannelRow> selectedMessageChannels = new HashMap<>();
    /**
     * Target channel and its folder per source channel row id.
     */
    private final Map<String, String> targetChannelEids = new HashMap<>();
    /**
     * Cached so each source channel's target folder is looked up or created once per run, however
     * many paths touch it.
     */
    private final Map<String, DriveItem> targetChannelFolders = new HashMap<>();

    /**
     * Savepoint being restored, read at the start of voidHandle and used by every DAO lookup
     * below.
     */
    private PointRow pointRow;
    /**
     * Set by the first initTeam call only; later team vids are ignored, so all paths restore into
     * one target team.
     */
    private TeamRow teamRow;
    private String targetTeamEid;
    private String targetDriveEid;

    @Override
    protected void voidHandle() {
        // Export is rejected here; only in-place recovery into a team is handled.
        if (RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory())) == RecoveryType.EXPORT) {
            throw CommonException.build("Unsupported recovery type!");
        }
        pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        List<Future<?>> futures = startWorkers();
        try {
            getSessionFactory().getStatus()
                    .setOlr(PrimaryProtocol.Status.OlrResults.newBuilder().setHelper(StringUtils.uuid()));
            for (OlrProtocol.ExchangeExport exchangeExport : ProtobufUtil.getExports(getSessionFactory())) {
                for (String path : exchangeExport.getObjectsList()) {
                    // Empty segments are dropped, so "a//b/" becomes [a, b] and "" or "/" becomes
                    // an empty list, which means the whole team.
                    recover(Stream.of(path.split("/")).filter(StringUtils::notEmpty).collect(Collectors.toList()));
                }
            }
            // Doing this after the walk merges selections: paths ending in messages m1 and m2 of
            // channel c give one handler for c with {m1, m2}, in the order they were first named.
            for (Map.Entry<String, Set<String>> entry : selectedMessageIds.entrySet()) {
                ChannelRow channelRow = selectedMessageChannels.get(entry.getKey());
                handleChild(new RecoveryChatMessageHandler(teamRow, channelRow, entry.getValue(), targetTeamEid,
                        getTargetChannelEid(channelRow)));
            }
        } finally {
            // The finally block runs even when a path fails, so the workers always learn that no
            // more work is coming and are waited for before the exception leaves.
            finished.set(true);
            getSessionFactory().info("Waiting finished drive item recovery handlers...");
            ThreadUtils.waitCompleteFutures(futures);
        }
    }

    /**
     * Walks the vids left to right. channelRow and parentItemEid carry what earlier vids found
     * into the later ones, so a folder, message, drive or drive item vid relies on a channel vid
     * before it.
     */
    private void recover(List<String> vids) {
        getSessionFactory().isAborted();
        // An empty path takes the first team found in the savepoint.
        if (vids.isEmpty()) {
            TeamRow row = getDaoFactory().getTeamDao().getRecursiveFull(pointRow, DaoCriteria.newBuilder().build()).stream()
                    .findFirst()
                    .orElseThrow(() -> CommonException.build("There is no team in the savepoint"));
            initTeam(row);
            recoverTeam();
            return;
        }
        ChannelRow channelRow = null;
        String parentItemEid = null;
        for (int i = 0; i < vids.size(); i++) {
            String vid = vids.get(i);
            boolean lastItem = i == vids.size() - 1;
            String prefix = RowUtils.getVidPrefix(vid);
            String id = RowUtils.getVidId(vid);
            if (Objects.equals(TeamRow.TABLE_NAME, prefix)) {
                // initTeam keeps the first team ever set, so a second team vid in a later path
                // does not change the target.
                initTeam(getDaoFactory().getTeamDao().get(id));
                if (lastItem) {
                    recoverTeam();
                }
            } else if (Objects.equals(ChannelRow.TABLE_NAME, prefix)) {
                channelRow = getDaoFactory().getChannelDao().get(id);
                if (Objects.isNull(channelRow)) {
                    throw CommonException.build("Unknown vid \"%s\"", vid);
                }
                if (lastItem) {
                    recoverChannel(channelRow);
                }
            } else if (Objects.equals(FolderRow.TABLE_NAME, prefix)) {
                // Only the posts folder as the last vid restores messages; any other folder vid is
                // passed over.
                if (lastItem && id.startsWith(TeamsUtil.FAKE_TEAM_MESSAGES_FOLDER_ID)) {
                    recoverMessages(channelRow);
                }
            } else if (Objects.equals(ChatMessageRow.TABLE_NAME, prefix)) {
                // The first message of the path is the root whose thread is restored.
                selectMessage(channelRow, getDaoFactory().getChatMessageDao().get(id));
                // Returning here ignores the reply vids that follow, because selectMessage
                // restores the whole thread of the root.
                return;
            } else if (Objects.equals(DriveRow.TABLE_NAME, prefix)) {
                if (lastItem) {
                    recoverChannelFiles(channelRow);
                }
            } else if (Objects.equals(DriveItemRow.TABLE_NAME, prefix)) {
                // Example: team/channel/drive/channelFolder/sub/file.txt skips the channel folder,
                // creates sub under the target channel folder with lastItem false, then creates
                // file.txt under the eid returned for sub.
                DriveItemRow driveItemRow = getDaoFactory().getDriveItemDao().get(id);
                // The target channel's folder stands for the source channel's folder.
                if (TeamsUtil.checkIfDriveItemIsChannelFolder(getSessionFactory(), pointRow, teamRow.getId(), driveItemRow)) {
                    if (lastItem) {
                        // When the channel folder itself ends the path, its whole content goes
                        // into the target channel folder.
                        TeamsUtil.restoreChannelDriveItems(getSessionFactory(), pointRow, driveItemRow.getId(), getTargetDrivePath(),
                                getTargetChannelFolder(channelRow).getId(), recoveryQueue);
                    }
                    continue;
                }
                // The first item below the channel folder goes into the target channel folder;
                // each deeper item goes under the item restored just before it.
                String parentEid = Objects.nonNull(parentItemEid) ? parentItemEid : getTargetChannelFolder(channelRow).getId();
                parentItemEid = handleChild(new RecoveryDriveItemHandler(driveItemRow, getTargetDrivePath(), parentEid,
                        lastItem, recoveryQueue, false));
            } else {
                // Unknown prefixes are logged, and the walk goes on with the next vid.
                getSessionFactory().info("Skip recovery of \"{}\"", vid);
            }
        }
    }

    private void initTeam(TeamRow row) {
        // A null row throws even when a team is already set.
        if (Objects.isNull(row)) {
            throw CommonException.build("There is no team in the savepoint");
        }
        if (Objects.nonNull(teamRow)) {
            return;
        }
        teamRow = row;
        getSessionFactory().putCachedValue(CACHED_VALUE_KEY_SOURCE_TEAM, teamRow);
        // With no recovery target, the target is the original team, by its external id.
        targetTeamEid = StringUtils.isEmpty(ProtobufUtil.getRecoveryTarget(getSessionFactory()))
                ? teamRow.getExternalId() : TeamsUtil.getTargetTeamEid(getSessionFactory());
        // The target team's drive hosts every restored file and is also passed to attachment
        // handlers.
        targetDriveEid = TeamsUtil.getTeamDrive(getSessionFactory(), targetTeamEid).getId();
        getSessionFactory().info("Recover team \"{}\" into team \"{}\"", teamRow.getDisplayName(), targetTeamEid);
    }

    private void recoverTeam() {
        // Members are added to the target team before any channel is restored.
        if (TeamsUtil.isNeedRestoreTeamMemberPermissions(getSessionFactory())) {
            for (UserRow userRow : getDaoFactory().getUserDao().getRecursiveFull(pointRow, DaoCriteria.newBuilder().build())) {
                TeamsUtil.addUserAsTeamMember(getSessionFactory(), targetTeamEid, userRow);
            }
        }
        // The filter spans the savepoint and its parent points, with a status condition on DELETE,
        // and is limited to this team.
        ChannelRow filter = new ChannelRow();
        filter.setColumnValue(ChannelRow.POINT_ID_INDEX, getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        filter.setColumnValue(ChannelRow.STATUS_INDEX, Condition.create(Status.DELETE));
        filter.setTeamId(teamRow.getId());
        for (ChannelRow channelRow : getDaoFactory().getChannelDao().getRecursive(filter, DaoCriteria.newBuilder())) {
            recoverChannel(channelRow);
        }
    }

    private void recoverChannel(ChannelRow channelRow) {
        recoverMessages(channelRow);
        recoverChannelFiles(channelRow);
    }

    /**
     * The content of the channel's folder goes into the target channel's folder; the primary
     * channel also brings the drive's root items that belong to no other channel.
     */
    private void recoverChannelFiles(ChannelRow channelRow) {
        String targetDrivePath = getTargetDrivePath();
        String targetFolderEid = getTargetChannelFolder(channelRow).getId();
        // A channel without an external drive item id has no folder row to restore from.
        DriveItemRow channelFolderRow = Objects.isNull(channelRow.getExternalDriveItemId()) ? null
                : getDaoFactory().getDriveItemDao().getByExternalDriveItemId(pointRow, channelRow.getExternalDriveItemId());
        if (Objects.nonNull(channelFolderRow)) {
            TeamsUtil.restoreChannelDriveItems(getSessionFactory(), pointRow, channelFolderRow.getId(), targetDrivePath,
                    targetFolderEid, recoveryQueue);
        }
        if (Boolean.TRUE.equals(channelRow.getIsPrimaryChannel())) {
            for (DriveItemRow driveItemRow : TeamsUtil.getPrimaryChannelDriveItems(getSessionFactory(), pointRow,
                    teamRow.getId(), teamRow.getDriveId())) {
                // The channel folder was already restored by content just above, so it is skipped
                // among the root items rather than copied a second time as a subfolder.
                if (Objects.isNull(channelFolderRow) || !Objects.equals(channelFolderRow.getId(), driveItemRow.getId())) {
                    handleChild(new RecoveryDriveItemHandler(driveItemRow, targetDrivePath, targetFolderEid, true, recoveryQueue));
                }
            }
        }
    }

    private void recoverMessages(ChannelRow channelRow) {
        // No message ids are given, unlike the selected-message handler built in voidHandle, so
        // the channel's messages are restored as a whole.
        handleChild(new RecoveryChatMessageHandler(teamRow, channelRow, targetTeamEid, getTargetChannelEid(channelRow)));
    }

    /**
     * Remembers the root message for the channel's HTML page and restores the files its thread
     * refers to into the target channel folder.
     */
    private void selectMessage(ChannelRow channelRow, ChatMessageRow chatMessageRow) {
        // Putting the same channel again only overwrites the entry for the same row id.
        selectedMessageChannels.put(channelRow.getId(), channelRow);
        // The LinkedHashSet keeps first-named order and holds a root named twice only once.
        selectedMessageIds.computeIfAbsent(channelRow.getId(), key -> new LinkedHashSet<>()).add(chatMessageRow.getId());
        List<ChatMessageRow> rows = new ArrayList<>();
        rows.add(chatMessageRow);
        // Replies are the messages of the same channel whose reply-to id is the root's external
        // id, filtered over the same points and status as channels.
        ChatMessageRow replyFilter = new ChatMessageRow();
        replyFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        replyFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        replyFilter.setChannelId(chatMessageRow.getChannelId());
        replyFilter.setReplyToExternalId(chatMessageRow.getExternalId());
        rows.addAll(getDaoFactory().getChatMessageDao().getRecursive(replyFilter, DaoCriteria.newBuilder()));
        // Blobs for the root and all replies are prepared in one call before each message is read.
        RepositoryUtil.prepareBlobsForRows(getSessionFactory(), rows, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
        for (ChatMessageRow row : rows) {
            ChatMessage chatMessage = getDaoFactory().getFileDao().read(row, pointRow, ChatMessage.class,
                    SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
            // A message that cannot be read or has no attachments adds no files.
            if (Objects.isNull(chatMessage) || Objects.isNull(chatMessage.getAttachments())) {
                continue;
            }
            for (ChatMessageAttachment attachment : chatMessage.getAttachments()) {
                if (Objects.equals(ATTACHMENT_TYPE_REFERENCE, attachment.getContentType())
                        && StringUtils.notEmpty(attachment.getContentUrl())) {
                    handleChild(new RecoveryFileAttachmentHandler(attachment.getContentUrl(), targetDriveEid,
                            getTargetChannelFolder(channelRow).getId(), recoveryQueue));
                }
            }
        }
    }

    private String getTargetChannelEid(ChannelRow channelRow) {
        // The result is cached per source channel row. When the request names a channel, TeamsUtil
        // supplies it; if that yields null, or there is no target at all, the channel is found or
        // created in the target team.
        return targetChannelEids.computeIfAbsent(channelRow.getId(), key -> {
            String targetChannelEid = StringUtils.isEmpty(ProtobufUtil.getRecoveryTarget(getSessionFactory()))
                    ? null : TeamsUtil.getTargetChannelEid(getSessionFactory());
            return Objects.nonNull(targetChannelEid) ? targetChannelEid : findOrCreateChannel(channelRow);
        });
    }

    /**
     * The channel of the target team with the source channel's id or name, created when there is
     * none.
     */
    private String findOrCreateChannel(ChannelRow channelRow) {
        Channel channel = findChannel(channelRow);
        if (Objects.nonNull(channel)) {
            return channel.getId();
        }
        Channel newChannel = new Channel();
        newChannel.setDisplayName(channelRow.getDisplayName());
        newChannel.setDescription(channelRow.getDescription());
        // New channels are always standard, whatever the source channel's membership was.
        newChannel.setMembershipType(ChannelMembershipType.STANDARD);
        try {
            channel = getSessionFactory().getGateFactory().getChannelGate().create(Office365Util.createCriteriaV1(
                    String.join("/", "teams", targetTeamEid, "channels")).setBody(newChannel, BodyFormat.OBJECT));
            // Counts created channels in the status.
            getSessionFactory().getDetailedChannels().getProcessedCount().incrementAndGet();
            getSessionFactory().info("Created channel \"{}\" => \"{}\"", channelRow.getDisplayName(), channel.getId());
            return channel.getId();
        } catch (CommonException ex) {
            // Created meanwhile (or still being deleted): take the one of that name.
            if (TeamsUtil.isDuplicateChannelNameException(ex) && Objects.nonNull(channel = findChannel(channelRow))) {
                return channel.getId();
            }
            // Any other failure, or a duplicate name with no channel found, propagates.
            throw ex;
        }
    }

    private Channel findChannel(ChannelRow channelRow) {
        // A match on the source channel's external id wins, which covers restoring into the
        // original team; otherwise the first case-insensitive name match, so "General" finds
        // "general"; otherwise null.
        List<Channel> channels = Office365Util.listAll(getSessionFactory().getGateFactory().getChannelGate(),
                Office365Util.createCriteriaV1(String.join("/", "teams", targetTeamEid, "channels")));
        return channels.stream().filter(channel -> Objects.equals(channel.getId(), channelRow.getExternalId())).findFirst()
                .orElseGet(() -> channels.stream()
                        .filter(channel -> Objects.nonNull(channel.getDisplayName())
                                && channel.getDisplayName().equalsIgnoreCase(channelRow.getDisplayName()))
                        .findFirst().orElse(null));
    }

    private DriveItem getTargetChannelFolder(ChannelRow channelRow) {
        // Resolving the folder also resolves the target channel, which may create it first.
        return targetChannelFolders.computeIfAbsent(channelRow.getId(), key -> TeamsUtil.findOrCreateChannelFolder(
                getSessionFactory(), targetTeamEid, getTargetChannelEid(channelRow), channelRow.getDisplayName()));
    }

    private String getTargetDrivePath() {
        // Drive path in the form "drives/" followed by the target drive eid, as the drive item
        // handlers take it.
        return String.join("/", "drives", targetDriveEid);
    }

    private TeamsDaoFactory getDaoFactory() {
        return getSessionFactory().getDaoFactory();
    }

    private List<Future<?>> startWorkers() {
        // One thread-safe list is shared by all workers to collect ignorable exceptions while they
        // run concurrently.
        List<CommonException> ignorableExceptions = new CopyOnWriteArrayList<>();
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < recoveryConcurrentCount; i++) {
            // Every worker takes from the same queue and stops by the same finished flag;
            // voidHandle waits on the returned futures.
            futures.add(SessionUtil.async(new ConcurrentHandleProcessor(
                            getSessionFactory(), recoveryQueue, finished, ignorableExceptions),
                    ConcurrentHandleProcessor.class.getSimpleName()));
        }
        return futures;
    }
}
