/*
 * Maps calendar events in both directions between the API model Calendar and the stored
 * CalendarRow. Each direction is a Spring Converter returned by an overridden factory method of
 * AbstractConverter. Reading a row builds a Calendar whose Location holds only the display name
 * and whose start and end DateTimeZone objects hold only the date-time. Writing a row copies start
 * and end, lets refreshTimezone rebind them to the event's original time zones, and fills in
 * defaults for organizer, location, subject, importance and size. Organizer, categories, immutable
 * id and size are stored but never read back into the Calendar.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.DateTimeZone;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.Location;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.MSTimeZone;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookCalendarConverter extends AbstractConverter<Calendar, CalendarRow> {

    /**
     * Builds the row-to-Calendar direction. Each convert call creates fresh Location and
     * DateTimeZone objects, so no nested instance is shared between results.
     */
    @Override
    protected Converter<CalendarRow, Calendar> row2dto() {
        return new Converter<CalendarRow, Calendar>() {
            @Override
            public Calendar convert(CalendarRow row) {
                Calendar dto = new Calendar();
                dto.setId(row.getExternalId());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setCreatedDateTime(row.getCreated());
                dto.setChangeKey(row.getChangeKey());
                dto.setHasAttachments(row.hasAttachment());
                dto.setSubject(row.getSubject());
                dto.setImportance(row.getImportance());
                dto.setReminderOn(row.isReminder());
                dto.setDraft(row.isDraft());
                Location location = new Location();
                location.setDisplayName(row.getLocation());
                dto.setLocation(location);
                // The time-zone part of start and end is left unset; only the stored date-time is
                // copied.
                DateTimeZone dateTime = new DateTimeZone();
                dateTime.setDateTime(row.getStart());
                dto.setStart(dateTime);
                // The end needs a new DateTimeZone, because reusing the start object would make
                // start and end the same instance.
                dateTime = new DateTimeZone();
                dateTime.setDateTime(row.getEnd());
                dto.setEnd(dateTime);
                return dto;
            }
        };
    }

    /**
     * Builds the Calendar-to-row direction. Each optional nested object is checked or replaced so
     * that a sparse API item still yields a full row.
     */
    @Override
    protected Converter<Calendar, CalendarRow> dto2row() {
        return new Converter<Calendar, CalendarRow>() {
            @Override
            public CalendarRow convert(Calendar dto) {
                CalendarRow row = new CalendarRow();
                DateTimeZone start = dto.getStart();
                // Start and end are first copied as they arrive. They keep these values only for
                // all-day events, because refreshTimezone overwrites them in every other case.
                if (Objects.nonNull(start)) {
                    row.setStart(start.getDateTime());
                }
                DateTimeZone end = dto.getEnd();
                if (Objects.nonNull(end)) {
                    row.setEnd(end.getDateTime());
                }
                // This call must come after the copy above: for all-day events it returns early,
                // and the copied values are then what gets stored.
                refreshTimezone(row, dto);
                Contact organizer = dto.getEventOrganizer();
                // A missing organizer or email address is replaced by an empty object, so the
                // getter chain below never meets null; name and address then both come out null.
                if (Objects.isNull(organizer)) {
                    organizer = new Contact();
                }
                EmailAddress emailAddress = organizer.getEmailAddress();
                if (Objects.isNull(emailAddress)) {
                    emailAddress = new EmailAddress();
                }
                // The organizer's address, or an empty value when it is absent, is passed to
                // correctValue as the second argument next to the name, with MAX_CALENDAR_ORGANIZER_LENGTH as the third.
                row.setOrganizer(StringUtils.correctValue(emailAddress.getName(), CommonUtils.valueOrEmpty(emailAddress.getAddress()), OutlookUtil.MAX_CALENDAR_ORGANIZER_LENGTH));
                Location location = dto.getLocation();
                if (Objects.isNull(location)) {
                    location = new Location();
                }
                row.setLocation(StringUtils.correctValue(location.getDisplayName(), "", OutlookUtil.MAX_CALENDAR_LOCATION_LENGTH));
                // Categories are joined with a comma and a space, so ["Red", "Blue"] becomes "Red,
                // Blue". A null list leaves the column unset, and an empty list gives an empty
                // string.
                if (Objects.nonNull(dto.getCategories())) {
                    row.setCategories(String.join(", ", dto.getCategories()));
                }
                row.setSubject(StringUtils.correctValue(dto.getSubject(), "", OutlookUtil.MAX_CALENDAR_SUBJECT_LENGTH));
                // An event without importance is stored as NORMAL.
                row.setImportance(CommonUtils.valueOrDefault(dto.getImportance(), Importance.NORMAL));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setChangeKey(CommonUtils.valueOrEmpty(dto.getChangeKey()));
                row.setHasAttachment(dto.getHasAttachments());
                row.setImmutableId(StringUtils.correctValue(dto.getImmutableId(), "", OutlookUtil.MAX_IMMUTABLE_ID_LENGTH));
                row.setReminder(dto.getReminderOn());
                row.setExternalId(dto.getId());
                row.setDraft(dto.getDraft());
                // Size stays 0 unless the loop finds an extended property whose id equals
                // pidTagHex(PID_TAG_ITEM_SIZE).
                row.setSize(0L);
                if (Objects.nonNull(dto.getSingleValueExtendedProperties())) {
                    for (ExtendedProperty extendedProperty : dto.getSingleValueExtendedProperties()) {
                        // message size property tag
                        if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), extendedProperty.getId())) {
                            // The property value is parsed as a decimal long, so "2048" gives
                            // 2048. A non-numeric value makes Long.valueOf throw
                            // NumberFormatException.
                            row.setSize(Long.valueOf(extendedProperty.getValue()));
                            // Only the first matching property is used; later duplicates are
                            // ignored.
                            break;
                        }
                    }
                }
                return row;
            }
        };
    }

    /**
     * Binds the original start/end timezones to the row's start/end dates.
     */
    private void refreshTimezone(CalendarRow row, Calendar dto) {
        // all-day events are left as they are
        if (CommonUtils.valueOrDefault(dto.getAllDay(), false)) {
            // A null all-day flag counts as false, so only an explicit true skips the rebinding.
            return;
        }
        // fix both start and end
        MSTimeZone tzStart = MSTimeZone.getUtcByTimezone(CommonUtils.valueOrDefault(dto.getOriginalStartTimeZone(), "UTC"));
        // When the original start zone is absent, "UTC" is looked up instead. The end zone is
        // resolved on its own, so start and end can be bound to different zones.
        DateTimeZone cStart = dto.getStart();
        if (Objects.nonNull(cStart)) {
            row.setStart(OutlookUtil.bindTimeZone(tzStart, cStart.getDateTime()));
        }
        MSTimeZone tzEnd = MSTimeZone.getUtcByTimezone(CommonUtils.valueOrDefault(dto.getOriginalEndTimeZone(), "UTC"));
        DateTimeZone cEnd = dto.getEnd();
        if (Objects.nonNull(cEnd)) {
            row.setEnd(OutlookUtil.bindTimeZone(tzEnd, cEnd.getDateTime()));
        }
    }
}
