/*
 * Reads the list item rows of one external list under a point and keeps their sizes up to date.
 * The plain getters reuse the inherited getRecursive, while paged reads, counts and size updates
 * load named scripts and run them through the system DAO with named parameters. Paged and count
 * methods come in pairs: one form computes the point's parent ids itself through getPointIds, the
 * other takes them from the caller. A loop that reads many pages can therefore fetch the ids once
 * and pass them to every call.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.Dao;
import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;

import java.sql.Types;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SharePointListItemDao extends SharePointIdentifiableDao<SharePointListItemRow> {

    String SCRIPT_NAME_SELECT_RECURSIVE_COUNT = "select-recursive-count.sql";
    String SCRIPT_NAME_SELECT_ALIVE_COUNT = "select-alive-count.sql";
    String SCRIPT_NAME_SELECT_RECURSIVE_PAGED = "select-recursive-paged.sql";
    String PARAM_NAME_LAST_LIST_ITEM_ID = "LastListItemId";
    String SCRIPT_NAME_ADD_LIST_ITEM_SIZE = "add-list-item-size.sql";
    String SCRIPT_NAME_GET_LIST_ITEM_ATTACHMENT_SIZE = "get-list-item-attachment-size.sql";
    String VALUE_NAME_ADDITIONAL_SIZE = "AdditionalSize";

    default SharePointListItemRow get(String id) {
        SharePointListItemRow row = new SharePointListItemRow();
        row.setId(id);
        return get(row);
    }

    default List<SharePointListItemRow> getRecursive(PointRow pointRow, String externalListId, DaoCriteria daoCriteria) {
        return getRecursive(pointRow, "ExternalListId", externalListId, daoCriteria);
    }

    default List<SharePointListItemRow> getListItems(PointRow pointRow, String externalListId) {
        return getRecursive(pointRow, externalListId, Dao.EMPTY_CRITERIA);
    }

    /**
     * Returns the parent ids that are bound to the PointIds parameter of the scripted queries.
     * Each call goes back to the point DAO.
     */
    default List<String> getPointIds(PointRow pointRow) {
        return getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
    }

    default List<SharePointListItemRow> getRecursivePaged(PointRow pointRow, String externalListId, String lastListItemId, int limit) {
        return getRecursivePaged(pointRow, getPointIds(pointRow), externalListId, lastListItemId, limit);
    }

    /**
     * The last item id and the limit are handed to the paged script as a cursor and a page size,
     * with the limit bound explicitly as INTEGER. Rows are mapped with a mapper built from
     * getEmptyRow, so the result has the same row type as the other getters.
     */
    default List<SharePointListItemRow> getRecursivePaged(PointRow pointRow, List<String> pointIds, String externalListId, String lastListItemId, int limit) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ExternalListId", externalListId);
        params.addValue(PARAM_NAME_LAST_LIST_ITEM_ID, lastListItemId);
        params.addValue("Limit", limit, Types.INTEGER);
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", pointIds);
        return getSessionFactory().getDaoFactory().getSystemDao().query(SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_RECURSIVE_PAGED), params, RowUtils.createMapper(getEmptyRow()));
    }

    default long getRecursiveCount(PointRow pointRow, String externalListId) {
        return getRecursiveCount(pointRow, getPointIds(pointRow), externalListId);
    }

    default long getRecursiveCount(PointRow pointRow, List<String> pointIds, String externalListId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ExternalListId", externalListId);
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", pointIds);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_RECURSIVE_COUNT), params, long.class);
    }

    /**
     * A null or empty id list returns zero without loading or running the script.
     */
    default long getAliveCount(List<String> pointIds) {
        if (Objects.isNull(pointIds) || pointIds.isEmpty()) {
            return 0;
        }
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("PointIds", pointIds);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_ALIVE_COUNT), params, long.class);
    }

    /**
     * Applies a size delta to one list item through an update script. The delta is bound as
     * BIGINT, so large byte counts keep the full long range.
     */
    default void addToListItemSize(String listItemId, long additionalSize) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ListItemId", listItemId);
        params.addValue(VALUE_NAME_ADDITIONAL_SIZE, additionalSize, Types.BIGINT);
        getSessionFactory().getDaoFactory().getSystemDao().update(SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_ADD_LIST_ITEM_SIZE), params);
    }

    /**
     * Looks up the attachment size of a single item by item id alone, without the PointId and
     * PointIds parameters that the list-level size queries bind.
     */
    default long getListItemAttachmentSize(String listItemId) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("ListItemId", listItemId);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_GET_LIST_ITEM_ATTACHMENT_SIZE), params, long.class);
    }

    List<SharePointListItemRow> getRecursive(SharePointListItemRow row, DaoCriteria.Builder builder);

    long getRecursiveCount(SharePointListItemRow row);
}
