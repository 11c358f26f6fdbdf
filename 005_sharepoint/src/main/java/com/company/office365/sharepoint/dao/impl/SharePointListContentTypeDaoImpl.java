/*
 * Spring component implementing the list content type DAO on AbstractDao, which receives the
 * list-content-type script folder. The class holds only a constructor, so every query comes from
 * AbstractDao and the interfaces.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointListContentTypeDao;
import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointListContentTypeDaoImpl extends AbstractDao<SharePointListContentTypeRow> implements SharePointListContentTypeDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list-content-type/%s";

    public SharePointListContentTypeDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
