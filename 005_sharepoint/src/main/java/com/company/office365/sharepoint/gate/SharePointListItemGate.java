/*
 * Reads the items of a list through Graph, with the column values of the columns it is given.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.microsoft.graph.models.extensions.ListItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SharePointListItemGate extends ItemGate<SharePointListItem>, SharePointDataGate<ListItem, SharePointListItem> {

    @Override
    default void initSelectFieldSet() {
        // fields holds the item's column values; it is selected here and expanded below, because
        // Graph returns those values only through the expanded relation.
        for (String field : new String[]{"id", "name", "description", "webUrl", "eTag", "createdDateTime",
                "lastModifiedDateTime", "createdBy", "contentType", "fields"}) {
            addFieldToSelectFieldSet(field);
        }
    }

    @Override
    default void initExpandFieldSet() {
        addFieldToExpandFieldSet("fields");
    }

    void setColumnDefinitions(List<SharePointColumnDefinition> columnDefinitions);

    void setUpSelectAndExpandFields(boolean documentLibrary);

    Map<String, SharePointListItemFieldDescriptor> getListItemFields(String siteId, String listId, String listItemId,
                                                                     List<SPListField> fieldSet);

    /**
     * Without column names the utility returns the item with no narrowing of its column values;
     * the overload below limits them to the given names.
     */
    default ListItem getListItem(String siteId, String listId, String listItemId) {
        return SharePointUtils.getListItem(siteId, listId, listItemId);
    }

    /**
     * The item with the values of the named columns only.
     */
    default ListItem getListItem(String siteId, String listId, String listItemId, Set<String> columnNames) {
        return SharePointUtils.getListItem(siteId, listId, listItemId, columnNames);
    }
}
