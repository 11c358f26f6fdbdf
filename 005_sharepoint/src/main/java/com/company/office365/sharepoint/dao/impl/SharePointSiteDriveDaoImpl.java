/*
 * Spring component implementing the site drive DAO on AbstractDao with the site-drive script
 * folder. The interface's drive-to-site lookup loads its script through getScriptPath().
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointSiteDriveDao;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointSiteDriveDaoImpl extends AbstractDao<SharePointSiteDriveRow> implements SharePointSiteDriveDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/site-drive/%s";

    public SharePointSiteDriveDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
