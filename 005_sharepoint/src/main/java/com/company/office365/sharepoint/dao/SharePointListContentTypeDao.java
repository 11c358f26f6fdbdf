/*
 * DAO type for list content type rows; declares no members of its own.
 */
package com.company.office365.sharepoint.dao;

import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;

public interface SharePointListContentTypeDao extends SharePointIdentifiableDao<SharePointListContentTypeRow> {
}
