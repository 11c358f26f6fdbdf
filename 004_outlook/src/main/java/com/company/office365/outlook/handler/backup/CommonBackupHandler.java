/*
 * Point attributes of a mailbox backup: the folders, messages and calendar items (with their
 * attachments) saved in this run, and, as the _FULL attributes, those still alive over the point
 * and its parents, counted in the repository.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.data.DetailedInfo;
import com.company.core.util.BackupUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds only static helpers; the private constructor prevents instances.
 */
public final class CommonBackupHandler {

    private CommonBackupHandler() {
    }

    public static void createPointAttributes(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        // Seven folder kinds are pooled into the single folder count.
        List<DetailedInfo> folders = List.of(sessionFactory.getDetailedMailFolders(),
                sessionFactory.getDetailedContactFolders(), sessionFactory.getDetailedCalendarFolders(),
                sessionFactory.getDetailedInPlaceFolders(), sessionFactory.getDetailedInPlaceHoldFolders(),
                sessionFactory.getDetailedPublicFolderFolders(), sessionFactory.getDetailedLitigationHoldFolders());
        List<DetailedInfo> messages = List.of(sessionFactory.getDetailedMessages(),
                sessionFactory.getDetailedMessageAttachments());
        List<DetailedInfo> calendars = List.of(sessionFactory.getDetailedCalendars(),
                sessionFactory.getDetailedCalendarAttachments());
        // Synthetic backups count the processed items as saved.
        if (BackupUtil.isSyntheticType(sessionFactory)) {
            Stream.of(folders, messages, calendars).flatMap(List::stream).forEach(SessionUtil::acquireItemsCount);
        }

        OutlookDaoFactory daoFactory = sessionFactory.getDaoFactory();
        // These are the ids of the point and its parents; the _FULL counts and the user lookup
        // span all of them.
        List<String> allPointIds = daoFactory.getPointDao().getAllParentIds(pointRow.getId());
        UserRow userFilter = new UserRow();
        userFilter.setColumnValue(UserRow.POINT_ID_INDEX, allPointIds);
        // The ids of the user rows in these points restrict the folder alive count.
        List<String> userIds = daoFactory.getUserDao().getRows(userFilter).stream()
                .map(UserRow::getId)
                .collect(Collectors.toList());

        // The plain counts sum saved counts. For example, 3 mail folders and 2 calendar folders
        // saved give a MAILBOX_FOLDER_COUNT of 5.
        save(sessionFactory, pointRow, AttributeCode.MAILBOX_FOLDER_COUNT, saved(folders));
        // The folder count is filtered by both point ids and user ids, while the message and
        // calendar counts take only point ids and use the total from getAliveCounts.
        save(sessionFactory, pointRow, AttributeCode.MAILBOX_FOLDER_COUNT_FULL,
                daoFactory.getFolderDao().getAliveCount(allPointIds, userIds));
        save(sessionFactory, pointRow, AttributeCode.MAILBOX_MESSAGE_COUNT, saved(messages));
        save(sessionFactory, pointRow, AttributeCode.MAILBOX_MESSAGE_COUNT_FULL,
                daoFactory.getMessageDao().getAliveCounts(allPointIds).getTotalCount());
        save(sessionFactory, pointRow, AttributeCode.MAILBOX_CALENDAR_COUNT, saved(calendars));
        save(sessionFactory, pointRow, AttributeCode.MAILBOX_CALENDAR_COUNT_FULL,
                daoFactory.getCalendarDao().getAliveCounts(allPointIds).getTotalCount());
    }

    private static long saved(List<DetailedInfo> details) {
        // Sums savedCount over the given infos; an empty list gives 0.
        return details.stream().mapToLong(n -> n.getSavedCount().get()).sum();
    }

    private static void save(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, AttributeCode code, long value) {
        // Builds a long attribute for pointRow and code, and saves it with the point attribute
        // DAO.
        sessionFactory.getDaoFactory().getPointAttributeDao()
                .save(RepositoryUtil.createLongPointAttribute(sessionFactory, pointRow, code, value));
    }
}
