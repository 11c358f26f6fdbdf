package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.CalendarBodyRow;


/**
 * Data access for the body parts of stored calendar events.
 */
public interface CalendarBodyDao extends BaseOutlookDao<CalendarBodyRow> {

    default CalendarBodyRow get(String id) {
        CalendarBodyRow calendarBodyRow = new CalendarBodyRow();
        calendarBodyRow.setId(id);
        return get(calendarBodyRow);
    }

}
