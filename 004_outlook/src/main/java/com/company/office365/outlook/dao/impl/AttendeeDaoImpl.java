/*
 * Attendee DAO whose reads and writes come from AbstractDao and run against scripts under the
 * calendar attendee folder pattern. It adds getRows, which fetches the attendees of many calendars
 * in one call.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.AttendeeDao;
import com.company.office365.outlook.dao.model.AttendeeRow;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AttendeeDaoImpl extends AbstractDao<AttendeeRow> implements AttendeeDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/calendar/attendee/%s";

    public AttendeeDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<AttendeeRow> getRows(Collection<String> calendarIds) {
        // An empty id set returns an immutable empty list without running a query.
        if (calendarIds.isEmpty()) {
            return Collections.emptyList();
        }
        AttendeeRow attendeeRow = new AttendeeRow();
        // The calendar id column holds the whole collection as the filter.
        attendeeRow.setColumnValue(AttendeeRow.CALENDAR_ID_INDEX, calendarIds);
        return getRows(attendeeRow);
    }

}
