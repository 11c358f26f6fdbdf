/*
 * A list as the SharePoint REST API gives it.
 */
package com.company.office365.sharepoint.pojo.list;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPList extends SPContainer {

    private static final long serialVersionUID = 8713394032681204115L;

    @JsonIgnore
    public static final String KEY_ID = "Id";

    @JsonIgnore
    public static final String KEY_TITLE = "Title";

    @JsonIgnore
    public static final String KEY_LIST_ITEM_ENTITY_TYPE_FULL_NAME = "ListItemEntityTypeFullName";

    @JsonIgnore
    public String getId() {
        return (String) get(KEY_ID);
    }

    @JsonIgnore
    public String getTitle() {
        return (String) get(KEY_TITLE);
    }

    /**
     * The entity type new items of the list are posted with, for example SP.Data.TasksListItem.
     */
    @JsonIgnore
    public String getListItemEntityTypeFullName() {
        return (String) get(KEY_LIST_ITEM_ENTITY_TYPE_FULL_NAME);
    }
}
