package com.company.office365.sharepoint.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.sharepoint.dao.SharePointListItemFieldDao;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SharePointListItemFieldDaoImpl extends AbstractDao<SharePointListItemFieldRow> implements SharePointListItemFieldDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/sharepoint/script/list-item-field/%s";

    public SharePointListItemFieldDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    /**
     * Field rows belong to one list item row and have no versions of their own, so the fields
     * matching the filter row are the answer.
     */
    @Override
    public List<SharePointListItemFieldRow> getRecursive(SharePointListItemFieldRow listItemFieldRow, DaoCriteria.Builder builder) {
        return getRows(listItemFieldRow, builder);
    }
}
