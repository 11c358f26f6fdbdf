/*
 * Deletes mailbox recovery points. The user, folder, message, contact and calendar rows of a
 * deleted point are moved into its child point by each table's move.sql (a batch per call, until
 * none is left); attachments, bodies, recipients and attendees follow their item by its id. With
 * no child point, the rows of the point are deleted, in a SaaS repository with the blobs they own.
 * OneNote rows, which each backup writes afresh, are deleted with their blobs either way.
 */
package com.company.office365.outlook.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.FileDao;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.handler.AbstractDeleteBackupV2Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class DeleteBackupV2Handler<T, S extends OutlookSessionFactory<?, ?>> extends AbstractDeleteBackupV2Handler<T, S> {

    @Override
    protected void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        OutlookDaoFactory daoFactory = sessionFactory.getDaoFactory();
        // Blobs are removed before any rows, because removeBlobs finds them by reading the point's
        // message, contact and calendar rows, which the calls below delete when there is no child
        // point. With a child point, neither the rows nor their blobs are removed here.
        if (Objects.isNull(toPointRow) && ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
            removeBlobs(sessionFactory, fromPointRow);
        }
        // Each call either drains the move batches into toPointRow or deletes this table's rows of
        // fromPointRow. It deletes when toPointRow is null.
        move(daoFactory.getUserDao(), new UserRow(), UserRow.POINT_ID_INDEX, fromPointRow, toPointRow);
        move(daoFactory.getFolderDao(), new FolderRow(), FolderRow.POINT_ID_INDEX, fromPointRow, toPointRow);
        move(daoFactory.getMessageDao(), new MessageRow(), MessageRow.POINT_ID_INDEX, fromPointRow, toPointRow);
        move(daoFactory.getContactDao(), new ContactRow(), ContactRow.POINT_ID_INDEX, fromPointRow, toPointRow);
        move(daoFactory.getCalendarDao(), new CalendarRow(), CalendarRow.POINT_ID_INDEX, fromPointRow, toPointRow);
        // One filter row serves both the blob lookup and the row delete; pointFilter writes
        // fromPointRow's id into it each time.
        OneNoteRow oneNoteFilter = new OneNoteRow();
        // The OneNote blobs are deleted before the OneNote rows because they are found through
        // those rows. This happens whether or not there is a child point.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
            daoFactory.getFileDao().delete(pointRows(daoFactory.getOneNoteDao(), oneNoteFilter, OneNoteRow.POINT_ID_INDEX, fromPointRow),
                    fromPointRow, BlobPrefix.OFFICE365_ONE_NOTE);
        }
        daoFactory.getOneNoteDao().delete(oneNoteFilter, pointFilter(oneNoteFilter, OneNoteRow.POINT_ID_INDEX, fromPointRow));
    }

    /**
     * Generic over the row type so one helper covers all five tables; filter and pointIdIndex
     * matter only on the delete path.
     */
    private <R extends Row> void move(IncrementalBackupDao<R> dao, R filter, int pointIdIndex,
                                      PointRow fromPointRow, PointRow toPointRow) {
        if (Objects.nonNull(toPointRow)) {
            int moved;
            // dao.move returns how many rows one call moved, and the loop repeats until a call
            // moves none. For example, calls returning 1000, 1000, 420 and then 0 end after the
            // fourth.
            do {
                moved = dao.move(fromPointRow, toPointRow);
            } while (moved > 0);
            return;
        }
        // No child point: the table's rows whose point id column equals fromPointRow's id are
        // deleted.
        dao.delete(filter, pointFilter(filter, pointIdIndex, fromPointRow));
    }

    private static DaoCriteria pointFilter(Row filter, int pointIdIndex, PointRow pointRow) {
        // The point id is written into the caller's own row, so the filter is changed as a side
        // effect. The criteria then filter on that single column only.
        filter.setColumnValue(pointIdIndex, pointRow.getId());
        return DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(filter, pointIdIndex))
                .build();
    }

    /**
     * The content of the point's messages, contacts and events and of their attachments; a mail
     * attachment that reuses an earlier attachment's file leaves it.
     */
    private void removeBlobs(S sessionFactory, PointRow pointRow) {
        OutlookDaoFactory daoFactory = sessionFactory.getDaoFactory();
        FileDao fileDao = daoFactory.getFileDao();
        List<MessageRow> messages = pointRows(daoFactory.getMessageDao(), new MessageRow(), MessageRow.POINT_ID_INDEX, pointRow);
        fileDao.delete(messages, pointRow, BlobPrefix.OFFICE365_MAIL);
        // Mail attachments are fetched for the point's message ids; the cast holds because these
        // rows come from the mail attachment DAO. Only attachments whose file id equals their own
        // id are passed to delete.
        fileDao.delete(attachments(messages.stream().map(MessageRow::getId).toList(), daoFactory.getMailAttachmentDao()::getRows).stream()
                .filter(attachment -> Objects.equals(((MailAttachmentRow) attachment).getFileId(), attachment.getId()))
                .toList(), pointRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
        List<ContactRow> contacts = pointRows(daoFactory.getContactDao(), new ContactRow(), ContactRow.POINT_ID_INDEX, pointRow);
        // Contact rows own two blobs each, the contact and its photo, so the same rows are deleted
        // under both prefixes.
        fileDao.delete(contacts, pointRow, BlobPrefix.OFFICE365_CONTACT);
        fileDao.delete(contacts, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
        List<CalendarRow> calendars = pointRows(daoFactory.getCalendarDao(), new CalendarRow(), CalendarRow.POINT_ID_INDEX, pointRow);
        fileDao.delete(calendars, pointRow, BlobPrefix.OFFICE365_EVENT);
        // Event attachments are all passed to delete, with no file-id check as for mail.
        fileDao.delete(attachments(calendars.stream().map(CalendarRow::getId).toList(), daoFactory.getCalendarAttachmentDao()::getRows),
                pointRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
    }

    private static <R extends Row> List<R> pointRows(Dao<R> dao, R filter, int pointIdIndex, PointRow pointRow) {
        // Reads the rows of one table whose point id is pointRow's id, using the criteria from
        // pointFilter.
        return dao.getRows(filter, pointFilter(filter, pointIdIndex, pointRow));
    }

    private static List<AbstractAttachmentRow> attachments(List<String> itemIds,
                                                           Function<Collection<String>, List<? extends AbstractAttachmentRow>> lookup) {
        // Gathers into one list every row that forEachAttachmentPage hands to the consumer while
        // it applies lookup to itemIds.
        List<AbstractAttachmentRow> attachments = new ArrayList<>();
        OutlookUtil.forEachAttachmentPage(itemIds, lookup, attachments::add);
        return attachments;
    }
}
