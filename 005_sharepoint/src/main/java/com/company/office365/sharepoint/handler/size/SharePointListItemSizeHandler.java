/*
 * Sums the sizes of the items of one list, read through Graph for their size only.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Sums one list's item sizes: init passes the site and list ids to the base and turns size reading
 * on, the gate comes from the session's gate factory with select and expand fields set up with
 * false, and each summed item also bumps the session's discovered count.
 */
@Component
@Scope("prototype")
public class SharePointListItemSizeHandler extends AbstractSharePointListSizeHandler<SharePointListItem> {

    public void init(SharePointSessionFactory<?, ?> sessionFactory, SharePointSite sharePointSite, SharePointList sharePointList) {
        // Site id first, then list id: the order in which getFirstItemPart receives them.
        super.init(sessionFactory, sharePointSite.getId(), sharePointList.getId());
        setGettingSize(true);
    }

    @Override
    protected Long initResult() {
        return 0L;
    }

    @Override
    protected ItemGate<SharePointListItem> getItemGate() {
        SharePointListItemGate sharePointListItemGate = getSessionFactory().getGateFactory().getSharePointListItemGate();
        sharePointListItemGate.setUpSelectAndExpandFields(false);
        return sharePointListItemGate;
    }

    @Override
    protected Long getItemSize(SharePointListItem item) {
        // Incremented per item, so after a run the count has grown by the number of items summed.
        getSessionFactory().getDetailedListItems().getDiscoveredCount().incrementAndGet();
        return item.getSize();
    }
}
