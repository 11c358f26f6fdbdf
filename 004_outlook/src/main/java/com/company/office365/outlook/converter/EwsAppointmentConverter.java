/*
 * Converts an EWS appointment into the Graph event model stored for it, and only in that
 * direction; the reverse conversion always throws. EWS gives start and end as instants, so both
 * are kept in UTC and UTC is named as their original time zone.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.gate.model.item.Attendee;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.DateTimeZone;
import com.company.office365.outlook.gate.model.item.EventType;
import com.company.office365.outlook.gate.model.item.Location;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class EwsAppointmentConverter extends AbstractConverter<Appointment, Calendar> {

    /**
     * Only the original time zone names are set to UTC; the DateTimeZone values built below get no
     * zone of their own here.
     */
    private static final String UTC = "UTC";

    @Override
    protected Converter<Calendar, Appointment> row2dto() {
        return source -> {
            throw CommonException.unsupported();
        };
    }

    @Override
    protected Converter<Appointment, Calendar> dto2row() {
        return item -> {
            Calendar calendar = new Calendar();
            calendar.setId(EwsItemConverters.id(item));
            // The change key is read through the item id, and null is the fallback passed for it.
            calendar.setChangeKey(CommonUtils.readValue(() -> item.getId().getChangeKey(), null));
            calendar.setSubject(CommonUtils.readValue(item::getSubject, null));
            calendar.setBody(EwsItemConverters.body(item));
            calendar.setImportance(EwsItemConverters.importance(item));
            calendar.setCategories(EwsItemConverters.categories(item));
            calendar.setHasAttachments(CommonUtils.readValue(item::getHasAttachments, null));
            calendar.setCreatedDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getDateTimeCreated, null)));
            calendar.setLastModifiedDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getLastModifiedTime, null)));
            calendar.setReminderOn(CommonUtils.readValue(item::getIsReminderSet, null));
            calendar.setReminderMinutesBeforeStart(CommonUtils.readValue(item::getReminderMinutesBeforeStart, null));
            calendar.setAllDay(CommonUtils.readValue(item::getIsAllDayEvent, null));
            calendar.setDraft(CommonUtils.readValue(item::getIsDraft, null));
            calendar.setEventType(eventType(CommonUtils.readValue(item::getAppointmentType, null)));
            calendar.setStart(dateTimeZone(CommonUtils.readValue(item::getStart, null)));
            calendar.setEnd(dateTimeZone(CommonUtils.readValue(item::getEnd, null)));
            calendar.setOriginalStartTimeZone(UTC);
            calendar.setOriginalEndTimeZone(UTC);
            // A Location is created only when EWS returns a location string; otherwise the
            // calendar keeps no location object.
            String location = CommonUtils.readValue(item::getLocation, null);
            if (Objects.nonNull(location)) {
                calendar.setLocation(new Location());
                calendar.getLocation().setDisplayName(location);
            }
            calendar.setEventOrganizer(EwsItemConverters.recipient(CommonUtils.readValue(item::getOrganizer, null)));
            // The list is always set, possibly empty, and holds required attendees first, then
            // optional ones, then resources.
            List<Attendee> attendees = new ArrayList<>();
            addAttendees(attendees, CommonUtils.readValue(item::getRequiredAttendees, null), "required");
            addAttendees(attendees, CommonUtils.readValue(item::getOptionalAttendees, null), "optional");
            addAttendees(attendees, CommonUtils.readValue(item::getResources, null), "resource");
            calendar.setAttendees(attendees);
            calendar.setSingleValueExtendedProperties(EwsItemConverters.sizeProperty(item));
            return calendar;
        };
    }

    /**
     * A null date yields a null start or end; otherwise only the date-time text from the shared
     * timestamp helper is filled in.
     */
    private static DateTimeZone dateTimeZone(Date date) {
        if (Objects.isNull(date)) {
            return null;
        }
        DateTimeZone dateTimeZone = new DateTimeZone();
        dateTimeZone.setDateTime(EwsItemConverters.timestamp(date));
        return dateTimeZone;
    }

    /**
     * Null gives null; Occurrence, Exception and RecurringMaster map to their Graph types, and
     * every other value, including a single appointment, maps to SINGLE_INSTANCE.
     */
    private static EventType eventType(AppointmentType appointmentType) {
        if (Objects.isNull(appointmentType)) {
            return null;
        }
        switch (appointmentType) {
            case Occurrence:
                return EventType.OCCURRENCE;
            case Exception:
                return EventType.EXCEPTION;
            case RecurringMaster:
                return EventType.SERIES_MASTER;
            default:
                return EventType.SINGLE_INSTANCE;
        }
    }

    /**
     * A null collection adds nothing; each attendee keeps only the email address from the shared
     * recipient conversion, plus the type string passed in.
     */
    private static void addAttendees(List<Attendee> attendees, AttendeeCollection collection, String type) {
        if (Objects.isNull(collection)) {
            return;
        }
        for (microsoft.exchange.webservices.data.property.complex.Attendee ewsAttendee : collection) {
            Contact recipient = EwsItemConverters.recipient(ewsAttendee);
            Attendee attendee = new Attendee();
            attendee.setEmailAddress(recipient.getEmailAddress());
            attendee.setType(type);
            attendees.add(attendee);
        }
    }
}
