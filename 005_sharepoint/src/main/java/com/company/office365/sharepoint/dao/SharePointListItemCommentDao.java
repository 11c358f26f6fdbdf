/*
 * DAO type for list item comment rows; declares no members of its own.
 */
package com.company.office365.sharepoint.dao;

import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;

public interface SharePointListItemCommentDao extends SharePointIdentifiableDao<SharePointListItemCommentRow> {
}
