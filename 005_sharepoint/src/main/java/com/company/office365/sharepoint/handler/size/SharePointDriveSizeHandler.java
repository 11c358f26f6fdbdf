/*
 * Works out the used size of one SharePoint site drive. It obtains the drive row through a child
 * handler, optionally runs an item count on it, adds one to the session's discovered-drive counter
 * and returns the drive's used size, which may be null.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.handler.ObtainDriveHandler;
import com.company.office365.onedrive.handler.backup.CalculateItemsHandler;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.product.util.ConverterUtils;

import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
public class SharePointDriveSizeHandler extends AbstractSharePointHandler<Long> {

    private static final String MSG_START_TO_CALC_DRIVE_SIZE = "Start calculating the size of the drive \"%s\" (drive id = \"%s\")";
    private static final String MSG_DRIVE_HAS_SIZE = "Drive \"%s\" (drive id = \"%s\") has size %s";

    /**
     * The drive is stored per thread, so `doHandle` must run on the thread that called `init`. Any
     * other thread sees no value.
     */
    private final ThreadLocal<SharePointSiteDrive> sharePointSiteDrive = new ThreadLocal<>();

    public void init(SharePointSessionFactory<?, ?> sessionFactory,
                     SharePointSiteDrive sharePointSiteDrive) {
        super.init(sessionFactory);
        this.sharePointSiteDrive.set(sharePointSiteDrive);
    }

    @Override
    protected Long doHandle() {
        String driveId = sharePointSiteDrive.get().getDriveId();
        String driveName = sharePointSiteDrive.get().getName();
        getSessionFactory().info(String.format(MSG_START_TO_CALC_DRIVE_SIZE, driveName, driveId));
        // The obtained drive row is read below without a null check.
        DriveRow driveRow = handleError(() -> handleChild(new ObtainDriveHandler(driveId, false)));
        // Item counting runs only when the session enables it for the size phase.
        if (getSessionFactory().isCalculateDriveItemsOnSizePhase()) {
            handleChild(new CalculateItemsHandler(driveRow, false));
        }
        // The counter is increased for every drive handled, whether or not it reports a size.
        getSessionFactory().getDetailedDrives().getDiscoveredCount().incrementAndGet();
        Long driveSize = driveRow.getUsedSize();
        // A null size skips the log line and is returned as null to the caller.
        if (Objects.nonNull(driveSize)) {
            getSessionFactory().info(String.format(MSG_DRIVE_HAS_SIZE, driveName, driveId,
                    ConverterUtils.formatSize(driveSize)));
        }
        return driveSize;
    }

}
