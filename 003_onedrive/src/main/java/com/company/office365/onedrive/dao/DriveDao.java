package com.company.office365.onedrive.dao;

import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.outlook.dao.OutlookDao;

import java.util.List;

/**
 * Drive rows; the incremental-backup scripts live in the implementation's script folder.
 */
public interface DriveDao extends OutlookDao<DriveRow> {

    @Override
    default DriveRow get(String driveId) {
        DriveRow row = new DriveRow();
        row.setId(driveId);
        return get(row);
    }

    /**
     * Total size of the files still active in the drive over the given points.
     */
    Long size(String id, List<String> pointIds);

}
