package com.company.office365.sharepoint.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.product.util.SqlUtils;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SharePointSiteDriveDao extends SharePointIdentifiableDao<SharePointSiteDriveRow> {

    /**
     * The external id of the site a saved drive belongs to, or null when no site is linked to it.
     */
    default String getExternalSiteIdByDriveId(PointRow pointRow, String driveId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("DriveId", driveId);
        params.addValue("PointId", pointRow.getId());
        List<String> siteIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(
                SqlUtils.loadScript(getScriptPath(), "select-external-site-id-by-drive-id.sql"), params, String.class);
        return siteIds.isEmpty() ? null : siteIds.get(0);
    }
}
