/*
 * Declares attendee access on top of BaseOutlookDao: get(id) builds a row holding only the id and
 * looks it up through get(row), and getRows fetches the attendees of several calendars.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.AttendeeRow;

import java.util.Collection;
import java.util.List;

/**
 * Data access for the attendees of stored calendar events.
 */
public interface AttendeeDao extends BaseOutlookDao<AttendeeRow> {

    default AttendeeRow get(String id) {
        AttendeeRow attendeeRow = new AttendeeRow();
        attendeeRow.setId(id);
        return get(attendeeRow);
    }

    List<AttendeeRow> getRows(Collection<String> calendarIds);

}
