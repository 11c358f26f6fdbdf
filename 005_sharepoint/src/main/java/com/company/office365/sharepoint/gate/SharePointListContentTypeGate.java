/*
 * Reads the content types of a list through Graph (sites/{site}/lists/{list}/contentTypes).
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentType;

/**
 * Data and item type are the same class here, so no Graph model class stands between what is read
 * and what the backup handles.
 */
public interface SharePointListContentTypeGate extends ItemGate<SharePointListContentType>,
        SharePointDataGate<SharePointListContentType, SharePointListContentType> {

    @Override
    default void initSelectFieldSet() {
        for (String field : new String[]{"id", "name", "description", "group", "hidden", "readOnly", "sealed", "parentId",
                "inheritedFrom", "order"}) {
            addFieldToSelectFieldSet(field);
        }
    }

    @Override
    default void initExpandFieldSet() {
        // Expanding columnLinks brings each content type's links to its columns back in the same
        // response as the type itself.
        addFieldToExpandFieldSet("columnLinks");
    }
}
