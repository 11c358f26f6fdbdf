/*
 * Answers a search request against one recovery point with matching messages, contacts and
 * calendar events, all placed in one results object with a fresh helper value and stored in the
 * session status. Each category follows the same pattern. Its string filters run in order, each
 * resolving the requested folder through checkFolder and querying a DAO. Hits collect in a
 * LinkedHashSet, which drops duplicates across filters while keeping first-found order.
 * withinLimit trims the set, and getFullPath gives each hit a slash-joined id from the top folder
 * down. Messages and events then fetch their recipients or attendees in one batch query before
 * conversion.
 */
package com.company.office365.outlook.handler;

import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class SearchHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        var search = ProtobufUtil.getSearch(getSessionFactory());

        var olrBuilder = PrimaryProtocol.Status.OlrResults.newBuilder()
                .setHelper(StringUtils.uuid());

        // The three searches run in sequence on the same builder, so an exception in any of them
        // ends the request before anything is stored in the status.
        searchMessage(olrBuilder, search);

        searchContact(olrBuilder, search);

        searchCalendar(olrBuilder, search);

        getSessionFactory().getStatus()
                .setOlr(olrBuilder);
    }

    private void searchMessage(PrimaryProtocol.Status.OlrResults.Builder olrBuilder, OlrProtocol.ExchangeSearch search) {

        // Only the last segment of the path is kept: "/box/Inbox" becomes "box/Inbox" and then
        // "Inbox", while an empty path or one equal to the mailbox leaves folder null. Unlike
        // contacts and events, this derived name rather than the raw request value is passed to
        // checkFolder and getFullPath.
        var path = CommonUtils.valueOrEmpty(search.getFolder());

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        String folder = null;

        if (StringUtils.notEmpty(path) && !Objects.equals(path, search.getMailbox())) {
            // Without any slash, lastIndexOf returns -1, so the substring starts at 0 and keeps
            // the whole path.
            folder = path.substring(path.lastIndexOf("/") + 1);
        }

        Set<MessageRow> messageRows = new LinkedHashSet<>();

        for (OlrProtocol.ExchangeSearch.StringFilter stringFilter : search.getMessagesList()) {
            // filterLimit yields the full request limit rather than the remainder: with limit 50
            // and 30 rows found, the DAO is still asked for 50, and withinLimit cuts the excess
            // afterwards.
            int filterLimit = filterLimit(search, messageRows.size());
            if (filterLimit <= 0) {
                break;
            }

            var folderRow = checkFolder(folder);
            messageRows.addAll(searchMessages(folderRow, stringFilter, filterLimit));

            // Once the set holds as many rows as the limit, the remaining filters are not tried.
            if (search.hasLimit() && messageRows.size() >= search.getLimit()) {
                break;
            }
        }

        // Rows keep the order in which they were first found, so hits from earlier filters survive
        // when the limit cuts.
        List<MessageRow> messageRowList = withinLimit(messageRows, search);

        if (messageRowList.isEmpty()) {
            return;
        }

        var recipientDao = getSessionFactory().getDaoFactory()
                .getRecipientDao();
        // One recipient query covers every kept message, and messageToProtobuf receives that whole
        // list along with each message.
        List<RecipientRow> recipientRows = recipientDao.getRows(messageRowList.stream()
                .map(MessageRow::getId)
                .collect(Collectors.toList()));

        for (MessageRow messageRow : messageRowList) {
            var pathId = getFullPath(messageRow.toVid(), messageRow.getFolderId(), folder);

            OlrProtocol.ExchangeMessage.Builder mailMessageBuilder = OutlookUtil.messageToProtobuf(messageRow, recipientRows)
                    .setId(pathId);

            olrBuilder.addExchangeMessages(mailMessageBuilder.build());
        }
    }

    /**
     * Builds an item's slash-joined id by walking up parent folders with one DAO lookup per level,
     * so every hit costs as many lookups as its depth.
     */
    private String getFullPath(String itemVid, String folderId, String folder) {
        var folderRow = getSessionFactory().getDaoFactory()
                .getFolderDao()
                .get(folderId);

        List<String> paths = new ArrayList<>();
        paths.add(itemVid);

        // Walk up the folder tree until the requested folder or the root is reached
        while (true) {
            // The walk stops before adding the folder whose vid equals the requested folder, so
            // ids become relative to it. For item m1 in f2 under root f1, the id is "f1/f2/m1"
            // with no folder and "f2/m1" when the folder is f1.
            if (folderRow.toVid() != null && folder != null && folder.equals(folderRow.toVid())) {
                break;
            }

            paths.add(folderRow.toVid());

            if (StringUtils.isEmpty(folderRow.getParentId())) {
                break;
            }

            folderRow = getSessionFactory().getDaoFactory()
                    .getFolderDao()
                    .get(folderRow.getParentId());
        }

        // Segments were gathered from the item upward, so reversing them puts the top folder
        // first.
        Collections.reverse(paths);

        return String.join("/", paths);
    }

    /**
     * Returns 1000 when the request has no limit, 0 once rows have reached the limit, and
     * otherwise the limit itself.
     */
    private static int filterLimit(OlrProtocol.ExchangeSearch search, int rows) {
        if (!search.hasLimit()) {
            return 1000;
        }
        var filterLimit = search.getLimit() - rows;

        if (filterLimit <= 0) {
            return 0;
        }

        return search.getLimit();
    }

    private static <T> List<T> withinLimit(Set<T> rows, OlrProtocol.ExchangeSearch search) {
        // A negative limit is clamped to 0 and so yields an empty list, while a request without a
        // limit gets no cap.
        var limit = search.hasLimit() ? Math.max(0, search.getLimit()) : Long.MAX_VALUE;
        return rows.stream()
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Returns no rows when a folder is given whose type is not one that holds mail. A null folder
     * adds no folder id to the filter, so the whole point is searched.
     */
    private List<MessageRow> searchMessages(FolderRow folderRow, OlrProtocol.ExchangeSearch.StringFilter stringFilter, int limit) {

        if (Objects.nonNull(folderRow) && !Objects.equals(folderRow.getType(), FolderType.MAIL)
                && !Objects.equals(folderRow.getType(), FolderType.LITIGATION_HOLD)
                && !Objects.equals(folderRow.getType(), FolderType.PUBLIC_FOLDER)
                && !Objects.equals(folderRow.getType(), FolderType.IN_PLACE_HOLD)
                && !Objects.equals(folderRow.getType(), FolderType.IN_PLACE)) {
            return Collections.emptyList();
        }

        var messageDao = getSessionFactory().getDaoFactory()
                .getMessageDao();

        // The point is resolved from the request on each filter call, so every query is scoped to
        // the same savepoint.
        var recoveryPointPoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        var savepointId = recoveryPointPoint.getId();

        var pointDao = getSessionFactory().getDaoFactory()
                .getPointDao();
        var pointRow = pointDao.get(savepointId);

        var messageRowFilter = new MessageRow();
        messageRowFilter.setPointId(pointRow.getId());

        if (Objects.nonNull(folderRow)) {
            messageRowFilter.setFolderId(folderRow.getId());
        }

        // valueOf is case-sensitive and throws IllegalArgumentException for a key with no matching
        // constant. A known key this method does not handle, such as email or name, reaches the
        // default branch instead.
        var keySearch = KeySearch.valueOf(stringFilter.getKey());

        switch (keySearch) {
        case subject -> {
            messageRowFilter.setSubject(stringFilter.getPattern());
            return messageDao.search(messageRowFilter, limit);
        }
        // The four recipient keys build the same address filter, so to, from, cc and bcc are not
        // told apart here.
        case to, from, cc, bcc -> {
            var recipientRowFilter = new RecipientRow();
            recipientRowFilter.setAddress(stringFilter.getPattern());
            return messageDao.searchMessages(recipientRowFilter, messageRowFilter, limit);
        }
        case body -> {
            var mailBodyRowFilter = new MailBodyRow();
            mailBodyRowFilter.setBody(stringFilter.getPattern());
            return messageDao.searchMessages(mailBodyRowFilter, messageRowFilter, limit);
        }
        default -> throw CommonException.build("Unknown key \"%s\"", keySearch.name());
        }
    }

    private void searchContact(PrimaryProtocol.Status.OlrResults.Builder olrBuilder, OlrProtocol.ExchangeSearch search) {

        Set<ContactRow> contactRows = new LinkedHashSet<>();

        for (OlrProtocol.ExchangeSearch.StringFilter stringFilter : search.getContactsList()) {
            int filterLimit = filterLimit(search, contactRows.size());
            if (filterLimit <= 0){
                break;
            }

            // The raw request folder is resolved on each iteration, so an invalid folder id fails
            // only when at least one contact filter is present.
            var folderRow = checkFolder(search.getFolder());
            contactRows.addAll(searchContacts(folderRow, stringFilter, filterLimit));

            if (search.hasLimit() && contactRows.size() >= search.getLimit()) {
                break;
            }
        }

        // Contacts need no extra batch query and are converted as soon as their path is built.
        for (ContactRow contactRow : withinLimit(contactRows, search)) {
            var pathId = getFullPath(contactRow.toVid(), contactRow.getFolderId(), search.getFolder());

            OlrProtocol.ExchangeContact.Builder contactBuilder = OutlookUtil.contactToProtobuf(contactRow)
                    .setId(pathId);

            olrBuilder.addExchangeContacts(contactBuilder.build());
        }
    }

    private List<ContactRow> searchContacts(FolderRow folderRow, OlrProtocol.ExchangeSearch.StringFilter stringFilter, int limit) {
        if (Objects.nonNull(folderRow) && !Objects.equals(folderRow.getType(), FolderType.CONTACT)
                && !Objects.equals(folderRow.getType(), FolderType.LITIGATION_HOLD)
                && !Objects.equals(folderRow.getType(), FolderType.PUBLIC_FOLDER)
                && !Objects.equals(folderRow.getType(), FolderType.IN_PLACE_HOLD)
                && !Objects.equals(folderRow.getType(), FolderType.IN_PLACE)) {
            return Collections.emptyList();
        }

        var contactDao = getSessionFactory().getDaoFactory()
                .getContactDao();

        var recoveryPointPoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        var savepointId = recoveryPointPoint.getId();

        var pointDao = getSessionFactory().getDaoFactory()
                .getPointDao();
        var pointRow = pointDao.get(savepointId);

        var contactRowFilter = new ContactRow();
        contactRowFilter.setPointId(pointRow.getId());

        if (Objects.nonNull(folderRow)) {
            contactRowFilter.setFolderId(folderRow.getId());
        }

        // Contacts accept only email and name; every other constant throws in the default branch.
        var keySearch = KeySearch.valueOf(stringFilter.getKey());
        switch (keySearch) {
        case email -> {
            contactRowFilter.setEmailAddress(stringFilter.getPattern());
            return contactDao.searchEmail(contactRowFilter, limit);
        }
        case name -> {
            contactRowFilter.setDisplayName(stringFilter.getPattern());
            return contactDao.searchName(contactRowFilter, limit);
        }
        default -> throw CommonException.build("Unknown key \"%s\"", keySearch.name());
        }
    }

    private void searchCalendar(PrimaryProtocol.Status.OlrResults.Builder olrBuilder, OlrProtocol.ExchangeSearch search) {

        Set<CalendarRow> calendarRows = new LinkedHashSet<>();

        for (OlrProtocol.ExchangeSearch.StringFilter stringFilter : search.getEventsList()) {
            int filterLimit = filterLimit(search, calendarRows.size());
            if (filterLimit <= 0){
                break;
            }

            var folderRow = checkFolder(search.getFolder());
            calendarRows.addAll(searchCalendars(folderRow, stringFilter, filterLimit));

            if (search.hasLimit() && calendarRows.size() >= search.getLimit()) {
                break;
            }
        }

        List<CalendarRow> calendarRowList = withinLimit(calendarRows, search);

        if (calendarRowList.isEmpty()) {
            return;
        }

        var attendeeDao = getSessionFactory().getDaoFactory()
                .getAttendeeDao();
        // Attendees of all kept events are read in one query and passed as a whole to each
        // conversion.
        List<AttendeeRow> attendeeRows = attendeeDao.getRows(calendarRowList.stream()
                .map(CalendarRow::getId)
                .collect(Collectors.toList()));

        for (CalendarRow calendarRow : calendarRowList) {
            var pathId = getFullPath(calendarRow.toVid(), calendarRow.getFolderId(), search.getFolder());

            getSessionFactory().getDaoFactory()
                    .getPointDao()
                    .get(calendarRow.getPointId());

            // The event's own folder row is loaded for calendarToProtobuf, whose second argument
            // is always null here.
            var folderRow = getSessionFactory().getDaoFactory()
                    .getFolderDao()
                    .get(calendarRow.getFolderId());

            OlrProtocol.ExchangeScheduleItem.Builder calendarBuilder = OutlookUtil
                    .calendarToProtobuf(calendarRow, null, attendeeRows, folderRow)
                    .setId(pathId);

            olrBuilder.addExchangeEvents(calendarBuilder.build());
        }
    }

    private List<CalendarRow> searchCalendars(FolderRow folderRow, OlrProtocol.ExchangeSearch.StringFilter stringFilter, int limit) {
        if (Objects.nonNull(folderRow) && !Objects.equals(folderRow.getType(), FolderType.CALENDAR)
                && !Objects.equals(folderRow.getType(), FolderType.LITIGATION_HOLD)
                && !Objects.equals(folderRow.getType(), FolderType.PUBLIC_FOLDER)
                && !Objects.equals(folderRow.getType(), FolderType.IN_PLACE_HOLD)
                && !Objects.equals(folderRow.getType(), FolderType.IN_PLACE)) {
            return Collections.emptyList();
        }

        var calendarDao = getSessionFactory().getDaoFactory()
                .getCalendarDao();

        var recoveryPointPoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        var savepointId = recoveryPointPoint.getId();

        var pointDao = getSessionFactory().getDaoFactory()
                .getPointDao();
        var pointRow = pointDao.get(savepointId);

        var calendarRowFilter = new CalendarRow();
        calendarRowFilter.setPointId(pointRow.getId());

        if (Objects.nonNull(folderRow)) {
            calendarRowFilter.setFolderId(folderRow.getId());
        }

        // Events accept subject, email and body, and the email key matches attendee addresses.
        var keySearch = KeySearch.valueOf(stringFilter.getKey());

        switch (keySearch) {
        case subject -> {
            calendarRowFilter.setSubject(stringFilter.getPattern());
            return calendarDao.search(calendarRowFilter, limit);
        }
        case email -> {
            var attendeeRowFilter = new AttendeeRow();
            attendeeRowFilter.setAddress(stringFilter.getPattern());
            return calendarDao.searchCalendars(attendeeRowFilter, calendarRowFilter, limit);
        }
        case body -> {
            var calendarBodyRowFilter = new CalendarBodyRow();
            calendarBodyRowFilter.setBody(stringFilter.getPattern());
            return calendarDao.searchCalendars(calendarBodyRowFilter, calendarRowFilter, limit);
        }
        default -> throw CommonException.build("Unknown key \"%s\"", keySearch.name());
        }
    }

    /**
     * Maps the request's folder id to a search scope. The fake root gives null, meaning no folder
     * filter; other fake ids give a row carrying only a type; anything else gives the stored row.
     */
    private FolderRow checkFolder(String folderId) {
        if (Objects.equals("fake_root_folder_id", folderId)) {
            return null;
        }

        // The vid is validated for FolderRow and then reduced to the stored id by getVidId.
        RowUtils.validVid(FolderRow.class, folderId);

        folderId = RowUtils.getVidId(folderId);

        // Fake folders exist only in the protocol, so only their type is known
        if (folderId.startsWith("fake_")) {
            var type = OutlookUtil.getFolderType(folderId);
            var folderRow = new FolderRow();
            folderRow.setType(type);
            return folderRow;
        }

        var folderRow = getSessionFactory().getDaoFactory()
                .getFolderDao()
                .get(folderId);

        // A valid id with no stored folder fails the whole search instead of returning empty
        // results.
        if (Objects.isNull(folderRow)) {
            throw CommonException.build("Incorrect folder id \"%s\"", folderId);
        }

        return folderRow;
    }

    /**
     * Constant names are the exact request keys matched by valueOf, and each search method accepts
     * its own subset.
     */
    enum KeySearch {
        subject,
        email,
        name,
        to,
        from,
        cc,
        bcc,
        body,
    }
}
