/*
 * Reads SharePoint sites as Graph Site objects. It extends the display-name item gate's field sets
 * with the root and drive fields, and expands drive. The lookup helpers fetch a whole list of
 * sites and filter it in memory, returning the first match or null.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.microsoft.graph.models.extensions.Site;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public interface SharePointSiteGate extends ItemGate<SharePointSite>, SharePointDisplayNameItemGate<SharePointSite> {
    String FIELD_NAME_ROOT = "root";

    void closeDataCache();

    @Override
    default void initSelectFieldSet() {
        // The parent's fields are set up first, then the site fields are added to the same set.
        SharePointDisplayNameItemGate.super.initSelectFieldSet();
        addFieldToSelectFieldSet(FIELD_NAME_ROOT);
        addFieldToSelectFieldSet("drive");
    }

    @Override
    default void initExpandFieldSet() {
        SharePointDisplayNameItemGate.super.initExpandFieldSet();
        addFieldToExpandFieldSet("drive");
    }


    default Site getSite(final String siteEid) {
        return getSite(siteEid, getSelectFieldSet(), getExpandFieldSet());
    }

    Site getSite(String siteEid, Set<String> selectFieldSet, Set<String> expandFieldSet);

    default Site getSiteIgnoringItemNotFoundError(final String siteEid) {
        // Uses the gate's current select and expand sets, like getSite.
        return handleErrorIgnoringItemNotFound(() -> getSite(siteEid, getSelectFieldSet(), getExpandFieldSet()));
    }

    List<SharePointSite> getSharePointSites(String parentSiteId, Set<String> selectFieldSet);

    List<Site> getSubSites(String parentSiteId);

    List<Site> getTopLevelSites();

    default Site getSiteByDisplayName(final String parentSiteId, final String displayName) {
        // A null parent searches the top-level sites instead of subsites. displayName must not be
        // null, since equals is called on it.
        return (Objects.nonNull(parentSiteId) ? getSubSites(parentSiteId) : getTopLevelSites())
                .stream()
                .filter(s -> displayName.equals(s.displayName))
                .findFirst()
                .orElse(null);
    }

    default Site getSubSiteByWebId(final String parentSiteId, final String subSiteWebId) {
        final List<Site> sites = getSubSites(parentSiteId);
        // The subsite id is compared with the label of each site's SharePoint ids.
        return sites
                .stream()
                .filter(s -> subSiteWebId.equals(s.getSharepointIds().getLabel()))
                .findFirst()
                .orElse(null);
    }

    default Site getSiteByWebUrl(final String siteWebUrl) {
        // Only top-level sites are searched, so a subsite's URL yields null.
        return getTopLevelSites()
                .stream()
                .filter(s -> siteWebUrl.equals(s.webUrl))
                .findFirst()
                .orElse(null);
    }
}
