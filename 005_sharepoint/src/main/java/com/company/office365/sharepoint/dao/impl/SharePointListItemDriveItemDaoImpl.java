/*
 * Spring component implementing the list item drive item DAO on AbstractDao with the
 * list-item-drive-item script folder. The class holds only a constructor, so every query comes
 * from AbstractDao and the interfaces.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointListItemDriveItemDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointListItemDriveItemDaoImpl extends AbstractDao<SharePointListItemDriveItemRow> implements SharePointListItemDriveItemDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list-item-drive-item/%s";

    public SharePointListItemDriveItemDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
