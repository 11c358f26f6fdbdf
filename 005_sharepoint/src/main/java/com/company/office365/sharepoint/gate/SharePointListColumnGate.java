/*
 * Reads the column definitions of a list through Graph and creates columns.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.microsoft.graph.models.extensions.ColumnDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Pairs item paging with Graph data conversion, so ColumnDefinition objects read from Graph come
 * back as SharePointColumnDefinition items.
 */
public interface SharePointListColumnGate extends ItemGate<SharePointColumnDefinition>,
        SharePointDataGate<ColumnDefinition, SharePointColumnDefinition> {

    @Override
    default void initSelectFieldSet() {
        // Besides the general fields, the list names each type facet (calculated, choice, lookup,
        // number, text and so on), so every column comes back with the settings of its own type.
        for (String field : new String[]{"id", "name", "displayName", "description", "columnGroup",
                "enforceUniqueValues", "hidden", "indexed", "readOnly", "required", "calculated", "choice",
                "currency", "dateTime", "defaultValue", "geolocation", "lookup", "boolean", "number",
                "personOrGroup", "text"}) {
            addFieldToSelectFieldSet(field);
        }
    }

    /**
     * All column definitions of the list, read page by page.
     */
    default List<SharePointColumnDefinition> getColumnDefinitions(String siteId, String listId) {
        List<SharePointColumnDefinition> columnDefinitions = new ArrayList<>();
        try {
            // The site id and the list id are the data ids that start the paging, in that order.
            // false asks for the items themselves rather than for a size count.
            List<SharePointColumnDefinition> part = getFirstItemPart(false, siteId, listId);
            // A null part ends the loop. An empty page is added and paging goes on, so only null
            // means the last page was passed.
            while (Objects.nonNull(part)) {
                columnDefinitions.addAll(part);
                part = getNextItemPart();
            }
        } finally {
            // The finally clears the per-thread paging state even when a page throws, so a reused
            // thread never starts its next read with this list's site and list ids.
            removeThreadLocalData();
        }
        return columnDefinitions;
    }

    ColumnDefinition createColumn(String siteId, String listId, ColumnDefinition columnDefinition);
}
