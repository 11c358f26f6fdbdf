/*
 * Marks as deleted the drives that are stored in the point's chain but are absent from the drives
 * of this run. The external ids of the current drives are gathered into a set, and every stored
 * row of the chain is checked against it. Each row that is neither already DELETE nor present gets
 * a fresh id, this point's id and DELETE status, and is saved.
 */
package com.company.office365.onedrive.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.onedrive.dao.DriveDao;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Writes a DELETE row in the point for every drive of the point's chain that is not among the
 * drives found in this run, so the item walk and later browsing skip it.
 */
public class RemoveMissingDriveHandler extends AbstractVoidHandler<OneDriveSessionFactory<?, ?>> {

    private final PointRow pointRow;
    private final List<DriveRow> driveRows;

    public RemoveMissingDriveHandler(PointRow pointRow, List<DriveRow> driveRows) {
        this.pointRow = pointRow;
        this.driveRows = driveRows;
    }

    @Override
    protected void voidHandle() {
        // Matching uses the Graph external id, so it does not depend on which point a stored row
        // came from.
        Set<String> externalIds = driveRows.stream()
                .map(DriveRow::getExternalId)
                .collect(Collectors.toSet());
        List<DriveRow> storedRows = getSessionFactory().getDaoFactory().getDriveDao()
                .getRecursiveFull(pointRow, DriveDao.EMPTY_CRITERIA);
        for (DriveRow storedRow : storedRows) {
            // Rows already in DELETE status are skipped, so a drive that stays gone is not written
            // again on every run.
            if (Objects.equals(Status.DELETE, storedRow.getStatus()) || externalIds.contains(storedRow.getExternalId())) {
                continue;
            }
            getSessionFactory().info("Drive \"{}\" ({}) is gone, marking it deleted", storedRow.getName(), storedRow.getExternalId());
            // A new id and this point's id make the DELETE a row of this point, while the object
            // read from the chain is reused for the save.
            storedRow.generateId(getSessionFactory());
            storedRow.setPointId(pointRow.getId());
            storedRow.setStatus(Status.DELETE);
            getSessionFactory().getDaoFactory().getDriveDao().save(storedRow);
        }
    }
}
