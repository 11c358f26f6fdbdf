/*
 * Spring component implementing the list item comment DAO on AbstractDao with the
 * list-item-comment script folder. The class holds only a constructor, so every query comes from
 * AbstractDao and the interfaces.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointListItemCommentDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointListItemCommentDaoImpl extends AbstractDao<SharePointListItemCommentRow> implements SharePointListItemCommentDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list-item-comment/%s";

    public SharePointListItemCommentDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
