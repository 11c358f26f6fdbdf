package com.company.office365.onedrive.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractDeleteBackupV2Handler;
import com.company.core.util.RetentionUtil;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;

import java.util.Objects;

/**
 * Deletes a OneDrive backup point: its drive and drive item rows are moved into the following
 * point, where older copies of the same items are then removed.
 */
public class DeleteBackupHandler<S extends OneDriveSessionFactory<?, ?>> extends AbstractDeleteBackupV2Handler<Void, S> {

    @Override
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        if (Objects.isNull(toPointRow)) {
            return;
        }
        OneDriveDaoFactory daoFactory = sessionFactory.getDaoFactory();
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveRow.class,
                DriveRow.ID_INDEX,
                DriveRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, daoFactory.getDriveDao(), DriveRow.class,
                DriveRow.ID_INDEX,
                DriveRow.POINT_ID_INDEX,
                DriveRow.STATUS_INDEX);
        RetentionUtil.moveItems(sessionFactory, fromPointRow, toPointRow, DriveItemRow.class,
                DriveItemRow.ID_INDEX,
                DriveItemRow.POINT_ID_INDEX);
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, daoFactory.getDriveItemDao(), DriveItemRow.class,
                DriveItemRow.ID_INDEX,
                DriveItemRow.POINT_ID_INDEX,
                DriveItemRow.STATUS_INDEX);
    }
}
