package com.company.office365.groups.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupType;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.CalculateItemsHandler;
import com.company.office365.groups.handler.ObtainGroupHandler;
import com.company.office365.groups.handler.backup.msgraph.MGPostBackupHandler;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.onedrive.handler.backup.DriveBackupHandler;
import com.company.office365.onedrive.handler.backup.DriveItemDeltaBackupHandler;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.handler.backup.CommonBackupHandler;
import com.company.office365.outlook.handler.backup.UserBackupHandler;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.property.complex.FolderId;

import static com.company.core.util.ProtobufUtil.getSourceOffice365Mailbox;

/**
 * Backs up one group: the group row and photo, and for groups with a mailbox the user the mailbox
 * is reached as, the conversation posts (read through Graph into one stub Inbox), the Planner
 * plans with their tasks and the group drive. The backup is
 * named after the group and the point after its external id; the size comes from the group's
 * item calculation.
 */
public class BackupHandler extends AbstractBackupHandler<Void, GroupsSessionFactory<?, ?>, GroupRow> {

    /**
     * Session cache key of the OneNote flag that CalculateItemsHandler reads.
     */
    public static final int ONE_NOTE_FLAG = 128;

    public BackupHandler() {
        super(null);
    }

    @Override
    protected boolean hasPermissions(GroupsSessionFactory<?, ?> sessionFactory) {
        sessionFactory.putCachedValue(ONE_NOTE_FLAG, false);
        sessionFactory.info("Backup OneNote disabled by MS limitations");
        if (!sessionFactory.getGateFactory().getOAuth2Gate().hasPermission("Group.Read.All", "Group.ReadWrite.All")) {
            throw CommonException.newBuilder()
                    .setMessage("The client doesn't have permission \"%s\" to get Groups info.", "Group.Read.All")
                    .setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .build();
        }
        return true;
    }

    /**
     * The group is the first source entry. For a group with a mailbox, the user its mailbox is
     * reached as is kept in the session under UserRow, where the EWS service and the later steps
     * find it.
     */
    @Override
    protected GroupRow getBackupItem(GroupsSessionFactory<?, ?> sessionFactory) {
        String groupId = getSourceOffice365Mailbox(sessionFactory, 0);
        GroupRow groupRow = handleChild(new ObtainGroupHandler(groupId));
        if (hasMailbox(groupRow)) {
            sessionFactory.putCachedValue(UserRow.class, GroupsUtil.getAnyGroupUser(sessionFactory, groupRow.getExternalId()));
        }
        return groupRow;
    }

    @Override
    protected String getBackupName(GroupsSessionFactory<?, ?> sessionFactory, GroupRow backupItem) {
        return backupItem.getDisplayName();
    }

    @Override
    protected String getPointName(GroupsSessionFactory<?, ?> sessionFactory, GroupRow backupItem) {
        return backupItem.getExternalId();
    }

    /**
     * The posts live in the Inbox of the group mailbox, so that folder tree is what is counted.
     */
    @Override
    protected Long getBackupSize(GroupsSessionFactory<?, ?> sessionFactory, GroupRow backupItem) {
        List<FolderId> folderIds = hasMailbox(backupItem)
                ? Collections.singletonList(EwsUtil.getFolderIdLinkedToMailbox(backupItem.getMail(), WellKnownFolderName.Inbox))
                : Collections.emptyList();
        handleChild(new CalculateItemsHandler(backupItem, folderIds, sessionFactory.peekCachedValue(UserRow.class)));
        sessionFactory.info("Discovered {} members in group \"{}\".",
                sessionFactory.getDetailedMembers().getDiscoveredCount().get(), backupItem.getExternalId());
        sessionFactory.info("Discovered {} posts in group \"{}\".",
                sessionFactory.getDetailedMessages().getDiscoveredCount().get(), backupItem.getExternalId());
        return sessionFactory.getTotalSize().get();
    }

    @Override
    protected void backupItems(GroupsSessionFactory<?, ?> sessionFactory, PointRow pointRow, GroupRow backupItem) {
        handleChild(new BackupGroupHandler(pointRow, backupItem));
        if (hasMailbox(backupItem)) {
            // The post folder belongs to this user row.
            handleChild(new UserBackupHandler<>(pointRow, sessionFactory.<UserRow>peekCachedValue(UserRow.class)));
            handleChild(new MGPostBackupHandler(pointRow));
            handleChild(new BackupPlanHandler(pointRow, backupItem));
            // The group's files are its drive, kept as a OneDrive backup keeps a drive.
            Drive drive = sessionFactory.getGateFactory().getDriveGate().get(Office365Util.createCriteriaV1(
                    String.join("/", "groups", backupItem.getExternalId(), "drive")));
            DriveRow driveRow = handleChild(new ObtainDriveHandler(drive.getId()));
            driveRow.setRelationship(DriveRelationship.GROUP);
            handleChild(new DriveBackupHandler(pointRow, driveRow));
            handleChild(new DriveItemDeltaBackupHandler(pointRow, driveRow.getName(), true));
        }
    }

    @Override
    protected void logBackupDetails(GroupsSessionFactory<?, ?> sessionFactory, GroupRow backupItem) {
        logDetails("Groups", sessionFactory.getDetailedGroups());
        logDetails("Group photos", sessionFactory.getDetailedGroupAttachments());
        if (hasMailbox(backupItem)) {
            logDetails("Post folders", sessionFactory.getDetailedMailFolders());
            logDetails("Posts", sessionFactory.getDetailedMessages());
            logDetails("Post attachments", sessionFactory.getDetailedMessageAttachments());
            logDetails("Folders", sessionFactory.getDetailedFolders());
            logDetails("Files", sessionFactory.getDetailedFiles());
        }
    }

    /**
     * The mailbox counts of the point, as for a user mailbox.
     */
    @Override
    protected void createPointAttributes(PointRow pointRow) {
        CommonBackupHandler.createPointAttributes(getSessionFactory(), pointRow);
    }

    private static boolean hasMailbox(GroupRow groupRow) {
        return !Objects.equals(GroupType.DISTRIBUTION, GroupsUtil.getGroupType(groupRow));
    }

}
