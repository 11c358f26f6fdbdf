/*
 * Reads SharePoint site rows under a point: direct sub-sites by parent external id, the whole
 * sub-site tree with display-name and id paths, sub-site counts, a single site by external id, and
 * the top-level sites. Single-level reads go through the inherited getRecursive, getFirstRow and
 * getRowList helpers. The tree walk calls getSubSites once for every site it visits.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointPathableSiteRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SharePointSiteDao extends SharePointIdentifiableDao<SharePointSiteRow> {

    String SCRIPT_NAME_SELECT_RECURSIVE_COUNT = "select-recursive-count.sql";
    String SCRIPT_NAME_SELECT_BY_EXTERNAL_SITE_ID = "select-by-external-site-id.sql";
    String COLUMN_NAME_EXTERNAL_SITE_ID = "ExternalSiteId";
    String SCRIPT_NAME_SELECT_RECURSIVE_TOP_LEVEL = "select-recursive-top-level.sql";

    default SharePointSiteRow get(String id) {
        SharePointSiteRow row = new SharePointSiteRow();
        row.setId(id);
        return get(row);
    }

    default List<SharePointSiteRow> getSubSites(PointRow pointRow, String externalSiteId, DaoCriteria daoCriteria) {
        return getRecursive(pointRow, "ExternalParentSiteId", externalSiteId, daoCriteria);
    }

    default List<SharePointSiteRow> getSubSites(PointRow pointRow, String externalSiteId) {
        return getSubSites(pointRow, externalSiteId, Dao.EMPTY_CRITERIA);
    }

    default List<SharePointPathableSiteRow> getAllLevelSubSites(PointRow pointRow, SharePointSiteRow sharePointSiteRow) {
        return getAllLevelSubSites(pointRow, sharePointSiteRow, null, null);
    }

    // Collects sub-sites of all levels, each tagged with the joined display-name path and id path of its ancestors.
    default List<SharePointPathableSiteRow> getAllLevelSubSites(PointRow pointRow, SharePointSiteRow sharePointSiteRow, String path, String ids) {
        // Every recursive call issues one getSubSites query, leaf sites included, so the number of
        // queries equals the number of sites visited.
        List<SharePointSiteRow> thisLevelSubSites = getSubSites(pointRow, sharePointSiteRow.getExternalId());
        // Without a path or ids, as when called from the two-argument overload, the start site's
        // own display name and id become the prefixes.
        String prefixPath = StringUtils.notEmpty(path) ? path : sharePointSiteRow.getDisplayName();
        String prefixIds = StringUtils.notEmpty(ids) ? ids : sharePointSiteRow.getId();
        List<SharePointPathableSiteRow> resultSubSites = thisLevelSubSites.stream().map(s -> new SharePointPathableSiteRow(s, prefixPath, prefixIds)).collect(Collectors.toList());
        if (resultSubSites.size() > 0) {
            // Example: root R (id r) has child A (id a), which has child B. A is tagged with R and
            // r. The call on A receives joinPath(R, A) and joinPath(r, a), and B is tagged with
            // those. The result lists all direct children first, then each child's descendants in
            // child order.
            for (SharePointSiteRow siteRow : thisLevelSubSites) {
                List<SharePointPathableSiteRow> subSites = getAllLevelSubSites(pointRow, siteRow, StringUtils.joinPath(prefixPath, siteRow.getDisplayName())
                        , StringUtils.joinPath(prefixIds, siteRow.getId()));
                resultSubSites.addAll(subSites);
            }
        }
        return resultSubSites;
    }

    /**
     * Counts sub-sites by binding the external site id as ExternalParentSiteId, the same column
     * that getSubSites filters on.
     */
    default long getRecursiveCount(PointRow pointRow, String externalSiteId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ExternalParentSiteId", externalSiteId);
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_RECURSIVE_COUNT), params, long.class);
    }

    default SharePointSiteRow getSharePointSiteRow(PointRow pointRow, String externalSiteId) {
        return getFirstRow(SCRIPT_NAME_SELECT_BY_EXTERNAL_SITE_ID, pointRow, COLUMN_NAME_EXTERNAL_SITE_ID, externalSiteId);
    }

    /**
     * Passes no column name and no value, so only the top-level script and the criteria narrow the
     * result.
     */
    default List<SharePointSiteRow> getTopLevelSites(PointRow pointRow, DaoCriteria daoCriteria) {
        return getRowList(SCRIPT_NAME_SELECT_RECURSIVE_TOP_LEVEL, pointRow, null, null, daoCriteria);
    }
}
