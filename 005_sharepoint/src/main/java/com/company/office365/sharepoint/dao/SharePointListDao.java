/*
 * Reads SharePoint list rows scoped to a point. Plain lookups go through the inherited
 * getRecursive, getRowList and search helpers. Counts and sizes load a named SQL script from
 * getScriptPath and run it through the system DAO as a single-value query. Every scripted query
 * binds both PointId and PointIds, the latter being all parent ids of the point from the point
 * DAO, fetched again on each call.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.SqlUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SharePointListDao extends SharePointIdentifiableDao<SharePointListRow> {

    /**
     * Script file names are resolved against getScriptPath by SqlUtils.loadScript, so renaming a
     * constant means renaming the file it points to.
     */
    String SCRIPT_NAME_SELECT_NON_DOCUMENT_LIBRARY_RECURSIVE = "select-non-document-library-recursive.sql";
    String SCRIPT_NAME_SELECT_NON_DOCUMENT_LIBRARY_RECURSIVE_COUNT = "select-non-document-library-recursive-count.sql";
    String SCRIPT_NAME_SELECT_BY_DRIVE = "select-by-drive.sql";
    String SCRIPT_NAME_GET_LIST_SIZE = "get-list-size.sql";
    String SCRIPT_NAME_GET_LIST_ATTACHMENT_SIZE = "get-list-attachment-size.sql";

    /**
     * Builds a probe row that carries only the id and hands it to get(row), so an id alone is
     * enough to call the row-based lookup.
     */
    default SharePointListRow get(String id) {
        SharePointListRow row = new SharePointListRow();
        row.setId(id);
        return get(row);
    }

    default List<SharePointListRow> getLists(PointRow pointRow, String externalSiteId, DaoCriteria daoCriteria) {
        return getRecursive(pointRow, "ExternalSiteId", externalSiteId, daoCriteria);
    }

    default List<SharePointListRow> getLists(PointRow pointRow, String externalSiteId) {
        return getLists(pointRow, externalSiteId, Dao.EMPTY_CRITERIA);
    }

    /**
     * Collecting into a HashSet drops rows that the row class treats as equal and does not keep
     * the order in which the script returned them, so callers must rely on neither.
     */
    default Set<SharePointListRow> getNonDocumentLibraryLists(PointRow pointRow, String externalSiteId, DaoCriteria daoCriteria) {
        return new HashSet<>(getRowList(SCRIPT_NAME_SELECT_NON_DOCUMENT_LIBRARY_RECURSIVE, pointRow, "ExternalSiteId", externalSiteId, daoCriteria));
    }

    /**
     * Filters on both the site id and the drive id and keeps only the first row, returning null
     * rather than throwing when nothing matches.
     */
    default SharePointListRow getByExternalDriveId(PointRow pointRow, String externalSiteId, String externalDriveId) {
        return getRowList(SCRIPT_NAME_SELECT_BY_DRIVE, pointRow, "ExternalSiteId", externalSiteId, "ExternalDriveId", externalDriveId)
                .stream().findFirst().orElse(null);
    }

    default List<SharePointListRow> search(PointRow pointRow, String externalSiteId, String searchValue) {
        return search(pointRow, "ExternalSiteId", externalSiteId, "Name", searchValue);
    }

    /**
     * Counts with its own script instead of sizing the result of getNonDocumentLibraryLists, so no
     * rows are loaded just to be counted.
     */
    default long getRecursiveCountNonDocumentLibraryLists(PointRow pointRow, String externalSiteId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ExternalSiteId", externalSiteId);
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_NON_DOCUMENT_LIBRARY_RECURSIVE_COUNT), params, long.class);
    }

    long getRecursiveCount(SharePointListRow row);

    /**
     * getListSize and getListAttachmentSize bind identical parameters and differ only in the
     * script they load, so list content and attachment bytes come back as two separate totals.
     */
    default long getListSize(PointRow pointRow, String externalListId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        params.addValue("ExternalListId", externalListId);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_GET_LIST_SIZE), params, long.class);
    }

    default long getListAttachmentSize(PointRow pointRow, String externalListId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        params.addValue("ExternalListId", externalListId);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(
                SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_GET_LIST_ATTACHMENT_SIZE), params, long.class);
    }
}
