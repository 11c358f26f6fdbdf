/*
 * Adds up the sizes of a site's non-library lists. The base class walks the site's lists through
 * the list gate, starting from zero, and may split the work across threads according to the two
 * thresholds. For each list, a prototype list-item size handler runs as a child. Document
 * libraries give 0 and are not counted. Start and end log lines give the site and the summed size.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.ApplicationContextProvider;
import com.company.core.gate.ItemGate;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.product.util.ConverterUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
public class SharePointListSizeHandler extends AbstractSharePointListSizeHandler<SharePointList> {

    private SharePointSite sharePointSite;

    public void init(SharePointSessionFactory<?, ?> sessionFactory,
                     SharePointSite sharePointSite) {
        // The base class receives the site id, and size mode is turned on before the site is
        // stored.
        super.init(sessionFactory, sharePointSite.getId());
        super.setGettingSize(true);
        this.sharePointSite = sharePointSite;
    }

    @Override
    protected Long initResult() {
        return Long.valueOf(0);
    }

    @Override
    protected ItemGate<SharePointList> getItemGate() {
        return getSessionFactory().getGateFactory().getSharePointListGate();
    }

    /**
     * Thread limit and parallel threshold come from the inherited property holder, and the list
     * backup settings are reused for sizing.
     */
    protected int getMaxThreadCount() {
        return sharePointPropertyHolder.getListBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListCountToBeParalleled();
    }

    @Override
    protected Long getItemSize(SharePointList sharePointList) {
        return getListSize(sharePointList);
    }

    private Long getListSize(SharePointList sharePointList) {
        Long size = 0L;
        // The discovered-list counter only increases for lists that are not document libraries.
        if (!sharePointList.isDocumentLibrary()) { // document libraries are not counted as lists

            getSessionFactory().getDetailedLists().getDiscoveredCount().incrementAndGet();

            // A new prototype bean is created for every list, because each handler keeps the site
            // and list passed to its `init`.
            SharePointListItemSizeHandler sharePointListItemSizeHandler = ApplicationContextProvider
                    .getBean(SharePointListItemSizeHandler.class);
            sharePointListItemSizeHandler.init(getSessionFactory(), sharePointSite, sharePointList);
            size = handleChild(sharePointListItemSizeHandler);
        }
        return size;
    }

    @Override
    protected void preProcessItems(String[] dataIds) {
        // The "{}" placeholders are filled by the session factory's logger in argument order.
        getSessionFactory().info("Start calculating the size of the lists of the site \"{}\" (site id: \"{}\", WEB URL: \"{}\")",
                sharePointSite.getDisplayName(), sharePointSite.getId(), sharePointSite.getWebUrl());

    }

    @Override
    protected void postProcessItems(String[] dataIds,
                                    int itemCount,
                                    Long result) {
        getSessionFactory().info("There are {} lists under site \"{}\" (site id: \"{}\", WEB URL: \"{}\") which have common size {}",
                itemCount, sharePointSite.getDisplayName(), sharePointSite.getId(), sharePointSite.getWebUrl(),
                ConverterUtils.formatSize(result));
    }

}
