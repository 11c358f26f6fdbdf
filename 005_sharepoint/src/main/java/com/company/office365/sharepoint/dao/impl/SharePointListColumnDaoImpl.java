/*
 * Spring component implementing the list column DAO on AbstractDao with the list-column script
 * folder. It overrides nothing, so getListColumns and all reads come from the interface and
 * AbstractDao.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointListColumnDao;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointListColumnDaoImpl extends AbstractDao<SharePointListColumnRow> implements SharePointListColumnDao {

    /**
     * Classpath script folder handed to AbstractDao; it ends in a %s format slot.
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list-column/%s";

    public SharePointListColumnDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
