/*
 * Deletes mailbox recovery points. The user, folder, message, contact and calendar rows of a
 * deleted point are moved into its child point by each table's move.sql (a batch per call, until
 * none is left); attachments, bodies, recipients and attendees follow their item by its id. With
 * no child point, the rows of the point are deleted.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractDeleteBackupV2Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.Objects;

public class DeleteBackupV2Handler<T, S extends OutlookSessionFactory<?, ?>> extends AbstractDeleteBackupV2Handler<T, S> {

    @Override
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        OutlookDaoFactory daoFactory = sessionFactory.getDaoFactory();
        move(daoFactory.getUserDao(), new UserRow(), UserRow.POINT_ID_INDEX, fromPointRow, toPointRow);
        move(daoFactory.getFolderDao(), new FolderRow(), FolderRow.POINT_ID_INDEX, fromPointRow, toPointRow);
        move(daoFactory.getMessageDao(), new MessageRow(), MessageRow.POINT_ID_INDEX, fromPointRow, toPointRow);
        move(daoFactory.getContactDao(), new ContactRow(), ContactRow.POINT_ID_INDEX, fromPointRow, toPointRow);
        move(daoFactory.getCalendarDao(), new CalendarRow(), CalendarRow.POINT_ID_INDEX, fromPointRow, toPointRow);
    }

    private <R extends Row> void move(IncrementalBackupDao<R> dao, R filter, int pointIdIndex,
                                      PointRow fromPointRow, PointRow toPointRow) {
        if (Objects.nonNull(toPointRow)) {
            int moved;
            do {
                moved = dao.move(fromPointRow, toPointRow);
            } while (moved > 0);
            return;
        }
        filter.setColumnValue(pointIdIndex, fromPointRow.getId());
        dao.delete(filter, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(filter, pointIdIndex))
                .build());
    }
}
