/*
 * Data access for calendar attachment rows: a lookup by attachment id, and a bulk fetch of the
 * attachments that belong to a collection of calendar ids.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.CalendarAttachmentRow;

import java.util.Collection;
import java.util.List;

public interface CalendarAttachmentDao extends BaseOutlookDao<CalendarAttachmentRow> {

    /**
     * Builds a throwaway row that holds only the id and passes it to the row-based get.
     */
    default CalendarAttachmentRow get(String attachmentId) {
        CalendarAttachmentRow attachmentRow = new CalendarAttachmentRow();
        attachmentRow.setId(attachmentId);
        return get(attachmentRow);
    }

    List<CalendarAttachmentRow> getRows(Collection<String> calendarIds);

}
