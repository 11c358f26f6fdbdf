/*
 * Declares the calendar data operations. They cover a single lookup by id, recursive listing and
 * counting driven by a filter row, item and attachment totals for a list of point ids, and
 * substring searches by attendee address, body or subject. Each search has a short overload that
 * passes UNBOUNDED_SEARCH_LIMIT, so callers get every match unless they give a bound.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.AliveItemCounts;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarBodyRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface CalendarDao extends OutlookDao<CalendarRow> {

    /**
     * Wraps the id in an otherwise empty row and delegates to the row-based get.
     */
    default CalendarRow get(String calendarId) {
        CalendarRow calendarRow = new CalendarRow();
        calendarRow.setId(calendarId);
        return get(calendarRow);
    }

    long getRecursiveCount(CalendarRow calendarRow);

    AliveItemCounts getAliveCounts(List<String> pointIds);

    /**
     * The implementation adds filter columns and a fixed descending order to the builder passed
     * in, so the caller's builder is changed by the call.
     */
    List<CalendarRow> getRecursive(CalendarRow calendarRow, DaoCriteria.Builder builder);

    default List<CalendarRow> searchCalendars(AttendeeRow attendeeRow, CalendarRow calendarRow) {
        return searchCalendars(attendeeRow, calendarRow, UNBOUNDED_SEARCH_LIMIT);
    }

    List<CalendarRow> searchCalendars(AttendeeRow attendeeRow, CalendarRow calendarRow, int limit);

    default List<CalendarRow> searchCalendars(CalendarBodyRow calendarBodyRow, CalendarRow calendarRow) {
        return searchCalendars(calendarBodyRow, calendarRow, UNBOUNDED_SEARCH_LIMIT);
    }

    List<CalendarRow> searchCalendars(CalendarBodyRow calendarBodyRow, CalendarRow calendarRow, int limit);

    default List<CalendarRow> search(CalendarRow calendarRow) {
        return search(calendarRow, UNBOUNDED_SEARCH_LIMIT);
    }

    List<CalendarRow> search(CalendarRow calendarRow, int limit);

}
