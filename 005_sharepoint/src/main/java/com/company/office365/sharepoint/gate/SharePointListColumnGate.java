/*
 * Reads the column definitions of a list through Graph and creates columns.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.microsoft.graph.models.extensions.ColumnDefinition;

import java.util.List;

public interface SharePointListColumnGate extends ItemGate<SharePointColumnDefinition>,
        SharePointDataGate<ColumnDefinition, SharePointColumnDefinition> {

    @Override
    default void initSelectFieldSet() {
        for (String field : new String[]{"id", "name", "displayName", "description", "columnGroup",
                "enforceUniqueValues", "hidden", "indexed", "readOnly", "required", "calculated", "choice",
                "currency", "dateTime", "defaultValue", "geolocation", "lookup", "boolean", "number",
                "personOrGroup", "text"}) {
            addFieldToSelectFieldSet(field);
        }
    }

    List<SharePointColumnDefinition> getColumnDefinitions(String siteId, String listId);

    ColumnDefinition createColumn(String siteId, String listId, ColumnDefinition columnDefinition);
}
