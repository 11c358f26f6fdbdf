/*
 * DAO type for site user rows; declares no members of its own.
 */
package com.company.office365.sharepoint.dao;

import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;

public interface SharePointSiteUserDao extends SharePointIdentifiableDao<SharePointSiteUserRow> {
}
