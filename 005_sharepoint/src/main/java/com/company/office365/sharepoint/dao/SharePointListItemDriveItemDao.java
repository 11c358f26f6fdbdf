/*
 * DAO type for list item drive item rows; declares no members of its own.
 */
package com.company.office365.sharepoint.dao;

import com.company.office365.sharepoint.dao.model.SharePointListItemDriveItemRow;

public interface SharePointListItemDriveItemDao extends SharePointIdentifiableDao<SharePointListItemDriveItemRow> {
}
