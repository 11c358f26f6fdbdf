package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.OneNoteRow;


/**
 * Data access for stored OneNote notebooks, sections and pages.
 */
public interface OneNoteDao extends BaseOutlookDao<OneNoteRow> {

    default OneNoteRow get(String id) {
        OneNoteRow oneNoteRow = new OneNoteRow();
        oneNoteRow.setId(id);
        return get(oneNoteRow);
    }

}
