/*
 * BACKUP of one team (O365_TEAMS; the team id is the first source mailbox). The point is named
 * after the team id and the backup after its display name. The size comes from
 * CalculateItemsHandler. The team's group drive is backed up as OneDrive does; then the team, its
 * standard channels, their supported tabs and the team members, each compared with the latest
 * rows of the point chain by checksum: an unchanged item keeps its row, a changed one gets a
 * MODIFY row, a new one an ACTIVE row and one no longer listed a DELETE row. Every active channel
 * gets a metadata row in the point for its message pack, and BulkBackupChatMessageHandler then
 * backs up the channel messages.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.DetailedInfo;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.util.BackupUtil;
import com.company.core.util.ProtobufUtil;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.handler.backup.DriveBackupHandler;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.TeamsGateFactory;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.gate.model.Team;
import com.company.office365.teams.handler.CalculateItemsHandler;
import com.company.office365.teams.handler.DeleteBackupHandler;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.ByteUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * getBackupItem caches the Graph team in the session under Team.class, and backupTeam reads it
 * back to write the team blob. Both must therefore run in the same session, with getBackupItem
 * first. The helpers reach storage and Graph through the session's TeamsDaoFactory and
 * TeamsGateFactory.
 */
public class BackupHandler extends AbstractBackupHandler<Void, TeamsSessionFactory<?, ?>, TeamRow> {

    /**
     * These columns are hashed to detect a changed team; id, point id, status and checksum are
     * left out because they differ per point. DRIVE_ID is included, so a new drive row id alone
     * makes the team MODIFY.
     */
    public static final int[] TEAM_CHECKSUM_INDEXES = {TeamRow.EXTERNAL_ID_INDEX, TeamRow.DISPLAY_NAME_INDEX,
            TeamRow.CREATED_INDEX, TeamRow.DRIVE_ID_INDEX};
    /**
     * TEAM_ID is the team row's internal id. When backupTeam gives the team a new row, every
     * channel checksum changes and each channel is saved again as MODIFY. The same happens when
     * EXTERNAL_DRIVE_ITEM_ID changes.
     */
    public static final int[] CHANNEL_CHECKSUM_INDEXES = {ChannelRow.EXTERNAL_ID_INDEX, ChannelRow.DISPLAY_NAME_INDEX,
            ChannelRow.DESCRIPTION_INDEX, ChannelRow.MEMBERSHIP_TYPE_INDEX, ChannelRow.CREATED_INDEX,
            ChannelRow.TEAM_ID_INDEX, ChannelRow.IS_PRIMARY_CHANNEL_INDEX, ChannelRow.EXTERNAL_DRIVE_ITEM_ID_INDEX};
    /**
     * CHANNEL_ID is the channel row id, so a channel that is saved again carries its tabs with it.
     */
    public static final int[] TAB_CHECKSUM_INDEXES = {TabRow.EXTERNAL_ID_INDEX, TabRow.DISPLAY_NAME_INDEX,
            TabRow.TYPE_INDEX, TabRow.WEB_URL_INDEX, TabRow.CHANNEL_ID_INDEX};
    /**
     * The member hash has no team or point link, only the user fields read from Graph.
     */
    public static final int[] MEMBER_CHECKSUM_INDEXES = {UserRow.DISPLAY_NAME_INDEX, UserRow.MAIL_INDEX,
            UserRow.PRINCIPAL_NAME_INDEX, UserRow.EXTERNAL_ID_INDEX, UserRow.TYPE_INDEX};

    /**
     * The superclass is given the Teams merge handler.
     */
    public BackupHandler() {
        super(new DeleteBackupHandler<>());
    }

    /**
     * Graph refuses what the app may not read; CalculateItemsHandler turns that into
     * TEAMS_NOT_LICENSED.
     */
    @Override
    protected boolean hasPermissions(TeamsSessionFactory<?, ?> sessionFactory) {
        return true;
    }

    @Override
    protected TeamRow getBackupItem(TeamsSessionFactory<?, ?> sessionFactory) {
        String teamId = ProtobufUtil.getSourceOffice365Mailbox(sessionFactory, 0);
        // One GET of teams/{teamId} on the v1 endpoint.
        Team team = getGateFactory().getTeamGate().get(Office365Util.createCriteriaV1(String.join("/", "teams", teamId)));
        // An error answer comes back as a team without an id.
        if (Objects.isNull(team) || Objects.isNull(team.getId())) {
            // Both a null team and an error answer end here. With Graph's error the message ends
            // with its text, as Team by id "X" not found: <error message>.; without one it reads
            // Team by id "X" not found..
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
                    .setMessage("Team by id \"%s\" not found%s.", teamId, Objects.isNull(team) || Objects.isNull(team.getError())
                            ? "" : ": " + team.getError().getMessage())
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .build();
        }
        sessionFactory.info("Received team \"{}\" => \"{}\"", team.getId(), team.getDisplayName());
        // Kept for backupTeam, which writes this object as the team blob.
        sessionFactory.putCachedValue(Team.class, team);
        // backupItems sets the drive id after the drive backup, before the team checksum is taken.
        return ApplicationContextProvider.getConversionService().convert(team, TeamRow.class);
    }

    @Override
    protected String getBackupName(TeamsSessionFactory<?, ?> sessionFactory, TeamRow backupItem) {
        return backupItem.getDisplayName();
    }

    @Override
    protected String getPointName(TeamsSessionFactory<?, ?> sessionFactory, TeamRow backupItem) {
        // Named by external id, so every point of one team has the same name even when the display
        // name changes.
        return backupItem.getExternalId();
    }

    @Override
    protected Long getBackupSize(TeamsSessionFactory<?, ?> sessionFactory, TeamRow backupItem) {
        // CalculateItemsHandler runs as a child first; the size returned is whatever total the
        // session holds once it has finished.
        handleChild(new CalculateItemsHandler(backupItem));
        return sessionFactory.getTotalSize().get();
    }

    @Override
    protected void backupItems(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow, TeamRow teamRow) {
        // The team drive first: the team row refers to its drive row.
        Drive drive = TeamsUtil.getTeamDrive(sessionFactory, teamRow.getExternalId());
        DriveRow driveRow = ApplicationContextProvider.getConversionService().convert(drive, DriveRow.class);
        // Marked GROUP before the child backs the drive up.
        driveRow.setRelationship(DriveRelationship.GROUP);
        handleChild(new DriveBackupHandler(pointRow, driveRow));
        // Read after DriveBackupHandler has run and before backupTeam, because DRIVE_ID is part of
        // the team checksum.
        teamRow.setDriveId(driveRow.getId());

        // Order matters here. Channels take the team row id set by backupTeam, and tabs are listed
        // only for the channel rows backupChannels returns. BulkBackupChatMessageHandler then
        // works from the channel metadata rows that backupChannels saves.
        backupTeam(pointRow, teamRow);
        List<ChannelRow> channelRows = backupChannels(pointRow, teamRow);
        backupTabs(pointRow, teamRow, channelRows);
        backupMembers(pointRow, teamRow);
        handleChild(new BulkBackupChatMessageHandler(pointRow, teamRow));
        // DriveItemDeltaBackupHandler runs last, given the point and the team's display name.
        handleChild(new DriveItemDeltaBackupHandler(pointRow, teamRow.getDisplayName()));
    }

    private void backupTeam(PointRow pointRow, TeamRow teamRow) {
        DetailedInfo detailed = getSessionFactory().getDetailedTeams();
        // started and finished bracket the work in try/finally, so the counters close even when a
        // Graph or DAO call throws.
        detailed.started();
        try {
            teamRow.setChecksum(RowUtils.checksum(teamRow, TEAM_CHECKSUM_INDEXES));
            // Scans the team rows of the point chain and takes the first one with the same
            // external id. With no match, storedRow is null and the team counts as new.
            TeamRow storedRow = getDaoFactory().getTeamDao().getRecursiveFull(pointRow, IncrementalBackupDao.EMPTY_CRITERIA).stream()
                    .filter(row -> Objects.equals(row.getExternalId(), teamRow.getExternalId()))
                    .findFirst()
                    .orElse(null);
            // An unchanged team keeps the id, point id and status of the stored row. It is not
            // saved again, so the saved count does not move.
            if (Objects.nonNull(storedRow) && Objects.equals(storedRow.getChecksum(), teamRow.getChecksum())) {
                // The same row keeps the DELTA_BY_LAST_MODIFIED watermark of the messages valid.
                teamRow.setId(storedRow.getId());
                teamRow.setPointId(storedRow.getPointId());
                teamRow.setStatus(storedRow.getStatus());
            } else {
                teamRow.generateId(getSessionFactory());
                teamRow.setPointId(pointRow.getId());
                // ACTIVE when no stored row was found, MODIFY when one was found with a different
                // checksum.
                teamRow.setStatus(Objects.isNull(storedRow) ? Status.ACTIVE : Status.MODIFY);
                getDaoFactory().getTeamDao().save(teamRow);
                detailed.getSavedCount().incrementAndGet();
            }
            // The team object goes with the point (SaaS) or the team row (stream), where
            // TeamsUtil.readTeamObjectFromBlob looks for it.
            Row source = ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory()) ? pointRow : teamRow;
            // The blob is written on every run, changed or not, from the Team cached by
            // getBackupItem, and processedCount counts the team either way.
            getDaoFactory().getFileDao().save(ByteUtils.bytes(getSessionFactory().peekCachedValue(Team.class)), pointRow, source,
                    BlobPrefix.OFFICE365_TEAM);
            detailed.getProcessedCount().incrementAndGet();
        } finally {
            detailed.finished();
        }
    }

    /**
     * Standard channels of the team; returns the active channel rows of the point.
     */
    private List<ChannelRow> backupChannels(PointRow pointRow, TeamRow teamRow) {
        DetailedInfo detailed = getSessionFactory().getDetailedChannels();
        detailed.started();
        try {
            // One call fetches the primary channel; its id marks the matching row as primary.
            String primaryChannelId = TeamsUtil.getPrimaryChannel(getSessionFactory(), teamRow.getExternalId()).getId();
            // Channels are listed on the beta endpoint, then narrowed by TeamsUtil to the ones it
            // allows for backup.
            List<Channel> channels = TeamsUtil.filterAllowedForBackupChannels(Office365Util.listAll(getGateFactory().getChannelGate(),
                    Office365Util.createCriteriaBeta(String.join("/", "teams", teamRow.getExternalId(), "channels"))));
            Map<String, Channel> channelByExternalId = new HashMap<>();
            List<ChannelRow> rows = new ArrayList<>();
            for (Channel channel : channels) {
                getSessionFactory().isAborted();
                ChannelRow row = ApplicationContextProvider.getConversionService().convert(channel, ChannelRow.class);
                // The team row's internal id, which backupTeam has set by this point.
                row.setTeamId(teamRow.getId());
                row.setIsPrimaryChannel(Objects.equals(primaryChannelId, channel.getId()));
                DriveItem folder = TeamsUtil.getChannelsFolder(getSessionFactory(), teamRow.getExternalId(), channel.getId());
                // With no channels folder the external drive item id stays null, and that null is
                // hashed too.
                if (Objects.nonNull(folder)) {
                    row.setExternalDriveItemId(folder.getId());
                }
                row.setChecksum(RowUtils.checksum(row, CHANNEL_CHECKSUM_INDEXES));
                // Lets synchronize turn a saved row back into its Graph channel when writing the
                // blob.
                channelByExternalId.put(channel.getId(), channel);
                rows.add(row);
            }
            // Unchanged channels come back as their stored rows, and changed and new ones as the
            // rows saved here. Channels no longer listed are not in the result.
            List<ChannelRow> activeRows = synchronize(pointRow, rows, getDaoFactory().getChannelDao(), detailed,
                    row -> channelByExternalId.get(row.getExternalId()), BlobPrefix.OFFICE365_TEAM_CHANNEL);
            // Every returned channel, unchanged or not, gets a new metadata row in this point, and
            // its channel id may belong to a row of an older point. DeleteBackupHandler drops the
            // older point's metadata rows when points merge.
            for (ChannelRow row : activeRows) {
                ChannelMetadataRow metadataRow = new ChannelMetadataRow();
                metadataRow.generateId(getSessionFactory());
                metadataRow.setChannelId(row.getId());
                metadataRow.setExternalChannelId(row.getExternalId());
                metadataRow.setPointId(pointRow.getId());
                getDaoFactory().getChannelMetadataDao().save(metadataRow);
            }
            return activeRows;
        } finally {
            detailed.finished();
        }
    }

    private void backupTabs(PointRow pointRow, TeamRow teamRow, List<ChannelRow> channelRows) {
        DetailedInfo detailed = getSessionFactory().getDetailedTabs();
        detailed.started();
        try {
            // Fetched once per team and applied to the tabs of every channel.
            List<String> supportedAppIds = TeamsUtil.getSupportedAppIds(getSessionFactory(), teamRow.getExternalId());
            Map<String, Tab> tabByExternalId = new HashMap<>();
            List<TabRow> rows = new ArrayList<>();
            // Only channels returned by backupChannels are listed. Tabs of a channel that is gone
            // stay stored but unlisted, so synchronize gives them DELETE rows.
            for (ChannelRow channelRow : channelRows) {
                getSessionFactory().isAborted();
                // $expand=teamsApp fills each tab's teamsApp before the list is filtered with
                // supportedAppIds.
                List<Tab> tabs = TeamsUtil.filterAllowedForBackupTabs(Office365Util.listAll(getGateFactory().getTabGate(), Office365Util.createCriteriaV1(
                        String.join("/", "teams", teamRow.getExternalId(), "channels", channelRow.getExternalId(), "tabs"))
                        .setParam("$expand", "teamsApp")), supportedAppIds);
                for (Tab tab : tabs) {
                    TabRow row = ApplicationContextProvider.getConversionService().convert(tab, TabRow.class);
                    // Links the tab to the channel row id, which is part of the hash.
                    row.setChannelId(channelRow.getId());
                    row.setChecksum(RowUtils.checksum(row, TAB_CHECKSUM_INDEXES));
                    tabByExternalId.put(tab.getId(), tab);
                    rows.add(row);
                }
            }
            synchronize(pointRow, rows, getDaoFactory().getTabDao(), detailed, row -> tabByExternalId.get(row.getExternalId()),
                    BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB);
        } finally {
            detailed.finished();
        }
    }

    private void backupMembers(PointRow pointRow, TeamRow teamRow) {
        DetailedInfo detailed = getSessionFactory().getDetailedMembers();
        detailed.started();
        try {
            List<Member> members = Office365Util.listAll(getGateFactory().getMemberGate(),
                    Office365Util.createCriteriaV1(String.join("/", "teams", teamRow.getExternalId(), "members")));
            List<UserRow> rows = new ArrayList<>();
            for (Member member : members) {
                UserRow row = ApplicationContextProvider.getConversionService().convert(member, UserRow.class);
                // A member without a principal name takes its display name. This is set before
                // hashing, so the checksum sees the filled value.
                if (StringUtils.isEmpty(row.getPrincipalName())) {
                    row.setPrincipalName(row.getDisplayName());
                }
                row.setChecksum(RowUtils.checksum(row, MEMBER_CHECKSUM_INDEXES));
                rows.add(row);
            }
            // Members have no blob: with a null prefix, synchronize never calls the null function
            // and never reports unchanged files.
            synchronize(pointRow, rows, getDaoFactory().getUserDao(), detailed, null, null);
        } finally {
            detailed.finished();
        }
    }

    /**
     * Saves the listed rows against the latest stored ones, matched by external id and compared by
     * checksum, with the blob of each saved row; stored items no longer listed get a DELETE row.
     * Returns the rows that stand for the listed items in this point (saved or kept).
     */
    private <T extends Row> List<T> synchronize(PointRow pointRow, List<T> rows, IncrementalBackupDao<T> dao,
                                                DetailedInfo detailed, Function<T, Object> blob, BlobPrefix prefix) {
        // Stored rows are keyed by external id in list order; when two stored rows share one, put
        // keeps the later.
        Map<String, T> stored = new LinkedHashMap<>();
        dao.getRecursiveFull(pointRow, IncrementalBackupDao.EMPTY_CRITERIA)
                .forEach(row -> stored.put(row.getStringColumnValue(IndexDefinition.EXTERNAL_ID), row));
        // Unchanged rows are reported to the pipe only for a synthetic backup on a stream
        // repository, and only for types that have a blob.
        boolean notifyNotChanged = Objects.nonNull(prefix) && BackupUtil.isSyntheticType(getSessionFactory())
                && ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory());
        List<T> toSave = new ArrayList<>();
        List<T> result = new ArrayList<>();
        for (T row : rows) {
            // remove, not get, so what is left after the loop are stored items no longer listed. A
            // second listed row with the same external id finds nothing and is saved as ACTIVE.
            T storedRow = stored.remove(row.getStringColumnValue(IndexDefinition.EXTERNAL_ID));
            if (Objects.nonNull(storedRow) && Objects.equals(storedRow.getStringColumnValue(IndexDefinition.CHECKSUM),
                    row.getStringColumnValue(IndexDefinition.CHECKSUM))) {
                // The stored row, with its older point id, stands for the item in this point.
                result.add(storedRow);
                if (notifyNotChanged) {
                    getSessionFactory().getPipeProvider().fileNotChanged(storedRow, pointRow, prefix);
                }
            } else {
                row.generateId(getSessionFactory());
                row.setColumnValue(IndexDefinition.POINT_ID, pointRow.getId());
                row.setColumnValue(IndexDefinition.STATUS, Objects.isNull(storedRow) ? Status.ACTIVE : Status.MODIFY);
                if (Objects.nonNull(prefix)) {
                    // The blob is written here row by row, before the rows themselves are saved in
                    // one batch below.
                    getDaoFactory().getFileDao().save(ByteUtils.bytes(blob.apply(row)), pointRow, row, prefix);
                }
                toSave.add(row);
                result.add(row);
            }
            detailed.getProcessedCount().incrementAndGet();
        }
        // Each unlisted stored row object is reused with a new id, this point and DELETE status.
        // Example: stored A and B, listed A unchanged and C new, gives result [stored A, C as
        // ACTIVE], toSave [C, B as DELETE] and processed count 2.
        for (T storedRow : stored.values()) {
            storedRow.generateId(getSessionFactory());
            storedRow.setColumnValue(IndexDefinition.POINT_ID, pointRow.getId());
            storedRow.setColumnValue(IndexDefinition.STATUS, Status.DELETE);
            toSave.add(storedRow);
        }
        // The saved count adds what saveTotal reports for the new, modified and DELETE rows
        // together.
        detailed.getSavedCount().addAndGet(dao.saveTotal(toSave));
        return result;
    }

    @Override
    protected void logBackupDetails(TeamsSessionFactory<?, ?> sessionFactory, TeamRow backupItem) {
        logDetails("Teams", sessionFactory.getDetailedTeams());
        logDetails("Channels", sessionFactory.getDetailedChannels());
        logDetails("Tabs", sessionFactory.getDetailedTabs());
        logDetails("Chat messages", sessionFactory.getDetailedChatMessages());
        logDetails("Members", sessionFactory.getDetailedMembers());
        logDetails("Folders", sessionFactory.getDetailedFolders());
        logDetails("Files", sessionFactory.getDetailedFiles());
    }

    @Override
    protected void createPointAttributes(PointRow pointRow) {
        // Point attributes are built by the OneDrive backup's static helper.
        com.company.office365.onedrive.handler.backup.BackupHandler.createPointAttributes(pointRow, getSessionFactory());
    }

    private TeamsDaoFactory getDaoFactory() {
        return getSessionFactory().getDaoFactory();
    }

    private TeamsGateFactory getGateFactory() {
        return getSessionFactory().getGateFactory();
    }
}
