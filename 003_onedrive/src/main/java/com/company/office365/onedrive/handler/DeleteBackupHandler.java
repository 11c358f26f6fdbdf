/*
 * move receives the point being deleted and the next point, or null if there is no next point.
 * With no next point, it pages through and deletes the item rows, then deletes the drive rows.
 * Otherwise it moves the drive rows and then the item rows into the next point and trims the
 * copies there. removeDriveItemRows is shared by both paths: in a SaaS repository it removes file
 * content first, then deletes the rows by id.
 */
package com.company.office365.onedrive.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractDeleteBackupV2Handler;
import com.company.core.util.RetentionUtil;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.util.RowUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Deletes a OneDrive backup point. Its drive and drive item rows move into the following point,
 * where older copies of the same items are then removed; without a following point the point's
 * rows (and, in a SaaS repository, the content of its files) are removed.
 */
public class DeleteBackupHandler<S extends OneDriveSessionFactory<?, ?>> extends AbstractDeleteBackupV2Handler<Void, S> {

    /**
     * Caps each query at 1,000 rows.
     */
    private static final int PAGE_SIZE = 1_000;

    @Override
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        OneDriveDaoFactory daoFactory = sessionFactory.getDaoFactory();
        if (Objects.isNull(toPointRow)) {
            removeDriveItems(sessionFactory, fromPointRow);
            DriveRow driveFilter = new DriveRow();
            driveFilter.setPointId(fromPointRow.getId());
            // Filters on POINT_ID alone, so one delete removes every drive row of the point.
            daoFactory.getDriveDao().delete(driveFilter, DaoCriteria.newBuilder()
                    .setFilterColumns(RowUtils.buildColumns(DriveRow.class, DriveRow.POINT_ID_INDEX)).build());
            return;
        }
        // Drive rows are moved and then trimmed against ID, POINT_ID and STATUS before any item
        // row is moved.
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
        // Older copies of the moved items go with their content; the status cleanup below finds none left.
        List<DriveItemRow> duplicates;
        // Each pass queries the duplicates again and deletes them, so the loop ends only once a
        // query returns none.
        while (!(duplicates = daoFactory.getDriveItemDao().getDuplicates(toPointRow)).isEmpty()) {
            removeDriveItemRows(sessionFactory, duplicates, toPointRow);
        }
        RetentionUtil.cleanupDuplicatedRows(sessionFactory, toPointRow, daoFactory.getDriveItemDao(), DriveItemRow.class,
                DriveItemRow.ID_INDEX,
                DriveItemRow.POINT_ID_INDEX,
                DriveItemRow.STATUS_INDEX);
    }

    /**
     * Page by page: the file contents first (each stored file row owns its blob), then the rows.
     */
    private void removeDriveItems(S sessionFactory, PointRow pointRow) {
        OneDriveDaoFactory daoFactory = sessionFactory.getDaoFactory();
        DriveItemRow itemFilter = new DriveItemRow();
        itemFilter.setPointId(pointRow.getId());
        // No offset is set, so each query returns the first 1,000 matching rows. This works
        // because each page is deleted before the next query. For example, 2,500 rows are taken as
        // 1,000, 1,000 and 500, and then an empty result stops the loop.
        DaoCriteria page = DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(DriveItemRow.class, DriveItemRow.POINT_ID_INDEX))
                .setLimit(PAGE_SIZE)
                .build();
        List<DriveItemRow> rows;
        while (!(rows = daoFactory.getDriveItemDao().getRows(itemFilter, page)).isEmpty()) {
            removeDriveItemRows(sessionFactory, rows, pointRow);
        }
    }

    private void removeDriveItemRows(S sessionFactory, List<DriveItemRow> rows, PointRow pointRow) {
        // Content is deleted only when the repository is SaaS; otherwise only the rows are
        // removed.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
            // Folders, packages and rows with DELETE status are left out of the content delete.
            // The row delete below still covers them.
            List<DriveItemRow> files = rows.stream()
                    .filter(row -> !row.isContainer() && !Objects.equals(Status.DELETE, row.getStatus()))
                    .collect(Collectors.toList());
            sessionFactory.getDaoFactory().getFileDao().delete(files, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
        }
        // Filters on ID_INDEX alone, so each row in the list is deleted by its id.
        sessionFactory.getDaoFactory().getDriveItemDao().delete(rows, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(DriveItemRow.class, DriveItemRow.ID_INDEX)).build());
    }
}
