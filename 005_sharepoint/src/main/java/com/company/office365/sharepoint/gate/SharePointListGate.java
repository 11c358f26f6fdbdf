/*
 * Reads the lists of a site through Graph and creates lists.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.microsoft.graph.models.extensions.List;

public interface SharePointListGate extends ItemGate<SharePointList>, SharePointDataGate<List, SharePointList>,
        SharePointDisplayNameItemGate<SharePointList> {

    @Override
    default void initSelectFieldSet() {
        // The display-name gate's fields come first; the list-specific ones are added on top of
        // them.
        SharePointDisplayNameItemGate.super.initSelectFieldSet();
        // The list facet carries the list's own settings, such as its template, which the plain
        // site item does not.
        addFieldToSelectFieldSet("list");
        addFieldToSelectFieldSet("system");
        addFieldToSelectFieldSet("drive");
    }

    @Override
    default void initExpandFieldSet() {
        SharePointDisplayNameItemGate.super.initExpandFieldSet();
        // Drive is both selected and expanded, so a document library's drive arrives with the list
        // rather than through a second request.
        addFieldToExpandFieldSet("drive");
    }

    SharePointList getSharePointListByName(String siteId, String name);

    SharePointList getSharePointListByDisplayName(String siteId, String displayName);

    default boolean isListExistingByName(String siteId, String name) {
        // A list counts as existing only when the by-name lookup returns it; null means it is
        // absent.
        return getSharePointListByName(siteId, name) != null;
    }

    List createList(String siteId, List list);

    List createDocumentLibraryList(String siteId, String name, String displayName, String description);
}
