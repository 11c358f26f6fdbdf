/*
 * DAO of list item attachment rows; its one added query runs the select-attachments.sql script for
 * a point row and a list item id.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;

import java.util.List;

public interface SharePointListItemAttachmentDao extends SharePointIdentifiableDao<SharePointListItemAttachmentRow> {

    /**
     * The attachments saved with one list item row.
     */
    default List<SharePointListItemAttachmentRow> getListItemAttachmentRows(PointRow pointRow, String listItemId) {
        return getRowList("select-attachments.sql", pointRow, "ListItemId", listItemId);
    }
}
