/*
 * Script-backed DAO for calendar attachments. Its bulk fetch puts the whole calendar id collection
 * into the calendar id column of a probe row and hands that row to the generic row query inherited from
 * AbstractDao.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.CalendarAttachmentDao;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CalendarAttachmentDaoImpl extends AbstractDao<CalendarAttachmentRow> implements CalendarAttachmentDao {

    /**
     * This is the folder template passed to AbstractDao; it has a %s slot.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/calendar/attachment/%s";

    public CalendarAttachmentDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<CalendarAttachmentRow> getRows(Collection<String> calendarIds) {
        // An empty collection returns an immutable empty list and runs no query. A null collection
        // throws here.
        if (calendarIds.isEmpty()) {
            return Collections.emptyList();
        }
        CalendarAttachmentRow attachmentRow = new CalendarAttachmentRow();
        // The calendar id column holds the collection itself, not a single id.
        attachmentRow.setColumnValue(CalendarAttachmentRow.CALENDAR_ID_INDEX, calendarIds);
        return getRows(attachmentRow);
    }

}
