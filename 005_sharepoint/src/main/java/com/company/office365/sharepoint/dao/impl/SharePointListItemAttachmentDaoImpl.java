/*
 * Spring component implementing the list item attachment DAO on AbstractDao with the
 * list-item-attachment script folder. The class holds only a constructor, so the attachment lookup
 * comes from the interface's default method.
 */
package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointListItemAttachmentDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;

import org.springframework.stereotype.Component;

@Component
public class SharePointListItemAttachmentDaoImpl extends AbstractDao<SharePointListItemAttachmentRow> implements SharePointListItemAttachmentDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list-item-attachment/%s";

    public SharePointListItemAttachmentDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }
}
