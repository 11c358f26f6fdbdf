/*
 * Spring component implementing the site DAO on AbstractDao with the site script folder. The class
 * holds only a constructor, so all reads and writes are inherited.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointSiteDao;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointSiteDaoImpl extends AbstractDao<SharePointSiteRow> implements SharePointSiteDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/site/%s";

    public SharePointSiteDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
