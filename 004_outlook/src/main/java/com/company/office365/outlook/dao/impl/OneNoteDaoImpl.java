/*
 * OneNote DAO whose row access comes entirely from AbstractDao, pointed at the onenote script
 * folder; the lookup by id is OneNoteDao's default method.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.OneNoteDao;
import com.company.office365.outlook.dao.model.OneNoteRow;

import org.springframework.stereotype.Component;

@Component
public class OneNoteDaoImpl extends AbstractDao<OneNoteRow> implements OneNoteDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/onenote/%s";

    public OneNoteDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

}
