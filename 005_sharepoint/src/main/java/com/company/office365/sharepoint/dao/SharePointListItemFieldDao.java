/*
 * Stores and reads the field values of list items, one row per field. Reads either use the
 * single-item script through getRowList or bind a whole collection of item ids to a batch script.
 * Saving turns a map of field descriptors into new rows and hands them to the inherited save.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SharePointListItemFieldDao extends SharePointIdentifiableDao<SharePointListItemFieldRow> {

    String PARAM_NAME_LIST_ITEM_ID = "ListItemId";
    String PARAM_NAME_LIST_ITEM_IDS = "ListItemIds";
    String SCRIPT_NAME_SELECT_FIELDS = "select-fields.sql";
    String SCRIPT_NAME_SELECT_FIELDS_BATCH = "select-fields-batch.sql";

    default List<SharePointListItemFieldRow> getListItemFields(PointRow pointRow, String listItemId) {
        return getRowList(SCRIPT_NAME_SELECT_FIELDS, pointRow,
                PARAM_NAME_LIST_ITEM_ID, listItemId);
    }

    /**
     * This batch read looks up the point's parent ids itself; use the three-argument form to reuse
     * ids that were already fetched.
     */
    default List<SharePointListItemFieldRow> getListItemFields(PointRow pointRow, Collection<String> listItemIds) {
        return getListItemFields(pointRow, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()), listItemIds);
    }

    default List<SharePointListItemFieldRow> getListItemFields(PointRow pointRow, List<String> pointIds, Collection<String> listItemIds) {
        // Null or empty item ids return an immutable empty list without touching the database, so
        // callers must copy the result before adding to it.
        if (Objects.isNull(listItemIds) || listItemIds.isEmpty()) {
            return Collections.emptyList();
        }
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(PARAM_NAME_LIST_ITEM_IDS, listItemIds);
        params.addValue("PointId", pointRow.getId());
        params.addValue("PointIds", pointIds);
        return getSessionFactory().getDaoFactory().getSystemDao().query(SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_FIELDS_BATCH), params, RowUtils.createMapper(getEmptyRow()));
    }

    /**
     * Each map entry becomes one row: the key is stored as the external list column id, and the
     * descriptor supplies the class name, the value and the name. Ids come from generateId on the
     * sessionFactory argument, not from getSessionFactory, and every row gets the same list item
     * id and point id. A null map is treated as empty, so save is still called, with an empty
     * list.
     */
    default void saveListItemFields(String listItemId, SessionFactory<?, ?> sessionFactory, Map<String, SharePointListItemFieldDescriptor> fields, String pointId) {
        if (Objects.isNull(fields)) {
            fields = Collections.emptyMap();
        }
        List<SharePointListItemFieldRow> rows = fields
                .entrySet()
                .stream()
                .map(entry -> {
                    SharePointListItemFieldDescriptor value = entry.getValue();
                    SharePointListItemFieldRow row = new SharePointListItemFieldRow();
                    row.setExternalListColumnId(entry.getKey());
                    row.setClassName(value.getClassName());
                    row.generateId(sessionFactory);
                    row.setValue(value.getValue());
                    row.setListItemId(listItemId);
                    row.setName(value.getName());
                    row.setPointId(pointId);
                    return row;
                })
                .collect(Collectors.toList());

        save(rows);
    }

    List<SharePointListItemFieldRow> getRecursive(SharePointListItemFieldRow row, DaoCriteria.Builder builder);
}
