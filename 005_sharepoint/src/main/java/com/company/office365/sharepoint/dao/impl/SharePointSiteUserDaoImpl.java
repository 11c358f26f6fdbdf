/*
 * Spring component implementing the site user DAO on AbstractDao with the site-user script folder.
 * The class holds only a constructor, so every operation is inherited.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointSiteUserDao;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointSiteUserDaoImpl extends AbstractDao<SharePointSiteUserRow> implements SharePointSiteUserDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/site-user/%s";

    public SharePointSiteUserDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
