/*
 * A gate over Graph items that have a name and a display name (sites, lists): it selects their
 * common fields.
 */
package com.company.office365.sharepoint.gate;

import java.util.function.Supplier;

public interface SharePointDisplayNameItemGate<T> extends SharePointFieldSetGate {

    @Override
    default void initSelectFieldSet() {
        addFieldToSelectFieldSet("id");
        addFieldToSelectFieldSet("name");
        addFieldToSelectFieldSet("displayName");
        addFieldToSelectFieldSet("description");
        addFieldToSelectFieldSet("webUrl");
        addFieldToSelectFieldSet("createdDateTime");
        addFieldToSelectFieldSet("lastModifiedDateTime");
    }

    /**
     * The supplier's result, or null when Graph reports the item as not found.
     */
    <R> R handleErrorIgnoringItemNotFound(Supplier<R> supplier);
}
