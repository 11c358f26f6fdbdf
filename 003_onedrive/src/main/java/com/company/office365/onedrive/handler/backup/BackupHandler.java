/*
 * Runs one OneDrive backup as a set of hooks that the base backup handler calls. It checks for the
 * Files.ReadWrite.All permission, resolves the drive from the first source entry, and names the
 * backup after the drive owner and the point after the drive's external id. It sizes the job by
 * running an item count, then backs up the drive followed by its delta. Counts kept in the session
 * factory's detailed folder and file counters flow from these steps into the logs and into the
 * four point attributes written by createPointAttributes.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.onedrive.dao.model.ActiveDriveItemCounts;
import com.company.office365.onedrive.dao.model.DriveRelationship;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.handler.DeleteBackupHandler;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.outlook.gate.model.item.Identity;
import com.company.office365.outlook.gate.model.item.User;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.List;

import static com.company.core.util.BackupUtil.isSyntheticType;
import static com.company.core.util.ProtobufUtil.getSourceOffice365Mailbox;
import static com.company.core.util.RepositoryUtil.createLongPointAttribute;
import static com.company.core.util.SessionUtil.acquireItemsCount;
import static com.company.product.exception.CommonException.newBuilder;
import static com.company.product.exception.CommonException.unsupported;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

public class BackupHandler extends AbstractBackupHandler<Void, OneDriveSessionFactory<?, ?>, DriveRow> {

    public BackupHandler() {
        super(new DeleteBackupHandler<>());
    }

    @Override
    protected boolean hasPermissions(OneDriveSessionFactory<?, ?> sessionFactory) {
        // A missing permission fails with a NOT_ENOUGH_PERMISSION error instead of returning
        // false, so this method only ever returns true.
        if (!getSessionFactory().getGateFactory().getOAuth2Gate().hasPermission(new String[]{"Files.ReadWrite.All"})) {
            throw newBuilder().setMessage("The client doesn't have permission \"%s\" to get OneDrive info.",
                    "Files.ReadWrite.All").setId(PrimaryProtocolExtender.ErrorCode.NOT_ENOUGH_PERMISSION.getCode())
                    .build();
        }
        return true;
    }

    @Override
    protected DriveRow getBackupItem(OneDriveSessionFactory<?, ?> sessionFactory) {
        // The drive id is taken from the source entry at index 0, so one drive is handled per run.
        String driveId = getSourceOffice365Mailbox(getSessionFactory(), 0);
        DriveRow driveRow = handleChild(new ObtainDriveHandler(driveId));
        // Every drive obtained here is marked as a user drive, even when getBackupName later finds
        // that its owner is a group.
        driveRow.setRelationship(DriveRelationship.USER);
        return driveRow;
    }

    @Override
    protected String getBackupName(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow backupItem) {
        // Reads the Drive kept in the session factory's cache. The owner's user display name wins,
        // then the group's, and an owner with neither fails as unsupported.
        Drive drive = getSessionFactory().peekCachedValue(Drive.class);

        Identity identity = drive.getOwner();

        User user = identity.getUser();
        if (nonNull(user)) {
            return user.getDisplayName();
        }

        User group = identity.getGroup();
        if (nonNull(group)) {
            return group.getDisplayName();
        }
        throw unsupported();
    }

    @Override
    protected String getPointName(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow backupItem) {
        return backupItem.getExternalId();
    }

    @Override
    protected Long getBackupSize(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow backupItem) {
        // The calculation runs before the counters are read, so the discovered folder and file
        // counts logged here and the total size returned below are read from the session factory
        // after it runs.
        handleChild(new CalculateItemsHandler(backupItem));
        getSessionFactory().info("Discovered {} folders in drive \"{}\".",
                getSessionFactory().getDetailedFolders().getDiscoveredCount().get(), backupItem.getExternalId());
        getSessionFactory().info("Discovered {} files in drive \"{}\".",
                getSessionFactory().getDetailedFiles().getDiscoveredCount().get(), backupItem.getExternalId());

        return sessionFactory.getTotalSize().get();
    }

    @Override
    protected void backupItems(OneDriveSessionFactory<?, ?> sessionFactory, PointRow pointRow, DriveRow backupItem) {
        // The full drive backup runs before the delta backup, and both write into the same point;
        // the delta handler gets the drive name rather than the row.
        handleChild(new DriveBackupHandler(pointRow, backupItem));
        handleChild(new DriveItemDeltaBackupHandler(pointRow, backupItem.getName()));
    }

    @Override
    protected void logBackupDetails(OneDriveSessionFactory<?, ?> sessionFactory, DriveRow backupItem) {
        // Only the folder and file counters are logged; the drive counter is left out of these
        // details.
        logDetails("Folders", sessionFactory.getDetailedFolders());
        logDetails("Files", sessionFactory.getDetailedFiles());
    }

    protected void createPointAttributes(PointRow pointRow) {
        // Delegates to the static version with the handler's own session factory, so both entry
        // points write the same attributes.
        createPointAttributes(pointRow, getSessionFactory());
    }

    /**
     * Writes four long attributes on the point: the folder and file counts saved in this run, and
     * the folder and file counts of items still active. Each attribute is saved through the point
     * attribute DAO as soon as it is built.
     */
    public static void createPointAttributes(PointRow pointRow, OneDriveSessionFactory<?, ?> sessionFactory) {
        // For synthetic backups, acquireItemsCount is called on the drive, folder and file
        // counters before any saved count is read below.
        if (isSyntheticType(sessionFactory)) {
            acquireItemsCount(sessionFactory.getDetailedDrives());
            acquireItemsCount(sessionFactory.getDetailedFolders());
            acquireItemsCount(sessionFactory.getDetailedFiles());
        }

        PointAttributeRow folderPointAttributeRow = createLongPointAttribute(sessionFactory, pointRow,
                AttributeCode.DRIVE_FOLDER_COUNT, sessionFactory.getDetailedFolders().getSavedCount().get());
        sessionFactory.getDaoFactory().getPointAttributeDao().save(folderPointAttributeRow);

        // Without cached counts, the active items are counted in the DB across all parent points
        ActiveDriveItemCounts activeCounts = sessionFactory.pullCachedValue(ActiveDriveItemCounts.class);
        if (isNull(activeCounts)) {
            List<String> allPointIds = sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
            activeCounts = sessionFactory.getDaoFactory().getDriveItemDao().getActiveCounts(allPointIds);
        }
        // The FULL attributes use the active counts, whether these came from the cache or from the
        // DB. The plain attributes use only what was saved in this run.
        PointAttributeRow folderFullPointAttributeRow = createLongPointAttribute(sessionFactory, pointRow,
                AttributeCode.DRIVE_FOLDER_COUNT_FULL, activeCounts.getFolderCount());
        sessionFactory.getDaoFactory().getPointAttributeDao().save(folderFullPointAttributeRow);

        PointAttributeRow filePointAttributeRow = createLongPointAttribute(sessionFactory, pointRow,
                AttributeCode.DRIVE_FILE_COUNT, sessionFactory.getDetailedFiles().getSavedCount().get());
        sessionFactory.getDaoFactory().getPointAttributeDao().save(filePointAttributeRow);

        PointAttributeRow fileFullPointAttributeRow = createLongPointAttribute(sessionFactory, pointRow,
                AttributeCode.DRIVE_FILE_COUNT_FULL, activeCounts.getFileCount());
        sessionFactory.getDaoFactory().getPointAttributeDao().save(fileFullPointAttributeRow);
    }

}
