/*
 * A list item as posted to or read from the SharePoint REST API: its column values by internal
 * name and its __metadata entity type.
 */
package com.company.office365.sharepoint.pojo.list.item;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class SPListItem extends SPContainer {

    private static final long serialVersionUID = -2170538318830165914L;

    @JsonIgnore
    public static final String KEY_METADATA = "__metadata";

    @JsonIgnore
    public static final String KEY_ID = "Id";

    @JsonIgnore
    public static final String KEY_TITLE = "Title";

    /**
     * A new item payload of the given entity type (the list's ListItemEntityTypeFullName).
     */
    @JsonIgnore
    public static SPListItem newEntity(String listItemEntityTypeFullName) {
        SPMetadata metadata = new SPMetadata();
        metadata.setType(listItemEntityTypeFullName);

        SPListItem entity = new SPListItem();
        entity.setAdditionalProperty(KEY_METADATA, metadata);
        return entity;
    }

    @JsonIgnore
    public Integer getId() {
        return (Integer) get(KEY_ID);
    }

    @JsonIgnore
    public String getTitle() {
        return (String) get(KEY_TITLE);
    }
}
