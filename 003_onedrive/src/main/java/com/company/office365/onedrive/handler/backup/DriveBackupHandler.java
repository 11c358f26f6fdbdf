package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.util.RowUtils;

import java.util.Objects;

/**
 * Records the backed-up drive in the point. A drive already stored in the point's chain keeps its
 * row, so its id (which the drive items and the DELTA_LINK attribute refer to) stays the same;
 * otherwise a new ACTIVE row is saved. On return the given row carries the stored id.
 */
public class DriveBackupHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    /**
     * Name, external id, type and relationship; the quota sizes change all the time and are left
     * out.
     */
    public static final int[] DRIVE_CHECKSUM_INDEXES = {DriveRow.NAME_INDEX, DriveRow.EXTERNAL_ID_INDEX, DriveRow.TYPE_INDEX, DriveRow.RELATIONSHIP_INDEX};

    private final PointRow pointRow;
    private final DriveRow driveRow;

    public DriveBackupHandler(PointRow pointRow, DriveRow driveRow) {
        this.pointRow = pointRow;
        this.driveRow = driveRow;
    }

    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedDrives().started();
        try {
            getSessionFactory().getDetailedDrives().getDiscoveredCount().incrementAndGet();
            DriveRow storedRow = getSessionFactory().getDaoFactory().getDriveDao()
                    .getRecursiveFull(pointRow, DriveDao.EMPTY_CRITERIA).stream()
                    .filter(row -> Objects.equals(row.getExternalId(), driveRow.getExternalId()))
                    .findFirst()
                    .orElse(null);
            if (Objects.nonNull(storedRow)) {
                getSessionFactory().info("Drive \"{}\" is already stored as \"{}\"", driveRow.getExternalId(), storedRow.getId());
                driveRow.setId(storedRow.getId());
                driveRow.setPointId(storedRow.getPointId());
                driveRow.setChecksum(storedRow.getChecksum());
                driveRow.setStatus(storedRow.getStatus());
            } else {
                driveRow.generateId(getSessionFactory());
                driveRow.setPointId(pointRow.getId());
                driveRow.setStatus(Status.ACTIVE);
                driveRow.setChecksum(RowUtils.checksum(driveRow, DRIVE_CHECKSUM_INDEXES));
                getSessionFactory().getDaoFactory().getDriveDao().save(driveRow);
                getSessionFactory().getDetailedDrives().getSavedCount().incrementAndGet();
            }
            getSessionFactory().getDetailedDrives().getProcessedCount().incrementAndGet();
        } finally {
            getSessionFactory().getDetailedDrives().finished();
        }
    }
}
