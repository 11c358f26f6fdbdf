/*
 * Builds the rows for one event: a CalendarRow with its checksum, body rows that split a large
 * body into numbered parts, one attendee row per attendee, and the event serialized as the blob.
 * Every child row stores the calendar row's id. The base path is the event's Graph path, under
 * which its attachments are listed; the appointment is the EWS source of the event, when it came
 * through EWS.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.util.AbstractWrapper;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.AttendeeType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attendee;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.handler.backup.CalendarBackupHandler;
import com.company.product.util.ByteUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.service.item.Appointment;

/**
 * Holds one CalendarRow as the wrapper item plus its body and attendee rows. The two lists are set
 * only by wrap, so a wrapper built any other way returns null from their getters.
 */
public class CalendarWrapper extends AbstractWrapper<CalendarRow> {
    private String basePath;
    private List<CalendarBodyRow> bodyRows;
    private List<AttendeeRow> attendeeRows;
    /**
     * wrap never sets this; it stays null unless the caller sets it.
     */
    private Appointment appointment;

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public List<CalendarBodyRow> getBodyRows() {
        return bodyRows;
    }

    public List<AttendeeRow> getAttendeeRows() {
        return attendeeRows;
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
    }

    public static CalendarWrapper wrap(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, UserRow userRow,
                                       FolderRow folderRow, Calendar calendar) {
        sessionFactory.isAborted();

        CalendarRow calendarRow = ApplicationContextProvider.getConversionService().convert(calendar, CalendarRow.class);
        // The id must exist before the body and attendee rows are built, because each of them
        // copies it as its calendar id.
        calendarRow.generateId(sessionFactory);
        calendarRow.setPointId(pointRow.getId());
        calendarRow.setStatus(Status.ACTIVE);
        calendarRow.setFolderId(folderRow.getId());
        // Taken after point, status and folder are set, over the columns CalendarBackupHandler
        // lists for calendar checksums.
        calendarRow.setChecksum(RowUtils.checksum(calendarRow, CalendarBackupHandler.CALENDAR_CHECKSUM_INDEXES));

        CalendarWrapper wrapper = new CalendarWrapper();
        wrapper.setItem(calendarRow);
        // For user external id u1 and event external id e1 this gives users/u1/events/e1.
        wrapper.setBasePath(String.join("/", "users", userRow.getExternalId(), "events", calendarRow.getExternalId()));

        List<CalendarBodyRow> bodyRows = new ArrayList<>();
        for (String body : OutlookUtil.splittingBody(sessionFactory, calendar.getBody())) {
            CalendarBodyRow bodyRow = new CalendarBodyRow();
            bodyRow.generateId(sessionFactory);
            bodyRow.setCalendarId(calendarRow.getId());
            // The part number is the list size before the add, so three parts are numbered 0, 1
            // and 2 in the order splittingBody returns them.
            bodyRow.setPart(bodyRows.size());
            bodyRow.setBody(body);
            bodyRows.add(bodyRow);
        }
        wrapper.bodyRows = bodyRows;

        List<AttendeeRow> attendeeRows = new ArrayList<>();
        // A null attendee list yields no attendee rows. A null e-mail address becomes an empty
        // EmailAddress, so the name and address columns take their defaults.
        for (Attendee attendee : CommonUtils.valueOrDefault(calendar.getAttendees(), Collections::<Attendee>emptyList)) {
            EmailAddress emailAddress = CommonUtils.valueOrDefault(attendee.getEmailAddress(), EmailAddress::new);
            AttendeeRow attendeeRow = new AttendeeRow();
            attendeeRow.generateId(sessionFactory);
            attendeeRow.setCalendarId(calendarRow.getId());
            // A missing or unknown type counts as required, the Graph default.
            attendeeRow.setType(StringUtils.isEmpty(attendee.getType()) ? AttendeeType.REQUIRED
                    : switch (attendee.getType().toLowerCase(Locale.ROOT)) {
                        case "optional" -> AttendeeType.OPTIONAL;
                        case "resource" -> AttendeeType.RESOURCE;
                        default -> AttendeeType.REQUIRED;
                    });
            // Name and address both go through correctValue with an empty default and 255 as the
            // limit.
            attendeeRow.setName(StringUtils.correctValue(emailAddress.getName(), "", 255));
            attendeeRow.setAddress(StringUtils.correctValue(emailAddress.getAddress(), "", 255));
            attendeeRows.add(attendeeRow);
        }
        wrapper.attendeeRows = attendeeRows;

        // The blob is serialized from the source Calendar, not from the rows built above, and size
        // records its byte count.
        byte[] blob = ByteUtils.bytes(calendar);
        wrapper.setBlob(blob);
        wrapper.setSize(blob.length);
        return wrapper;
    }
}
