/*
 * Computes the total size of a set of SharePoint sites. It loads the sites through the site gate
 * and, for each active site, runs a list size child and a drive size child and adds them. It logs
 * each site's size, counts the site as discovered and returns the sum over all sites. Inactive
 * sites add 0.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.ApplicationContextProvider;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.product.util.ConverterUtils;
import com.company.product.util.LongUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
public class SharePointSizeHandler extends AbstractSharePointHandler<Long> {

    private String topLevelSiteId;
    private Set<String> siteIdSet;

    public void init(SharePointSessionFactory<?, ?> sessionFactory,
                     String topLevelSiteId,
                     Set<String> siteIdSet) {
        super.init(sessionFactory);
        this.topLevelSiteId = topLevelSiteId;
        this.siteIdSet = siteIdSet;
    }

    @Override
    protected Long doHandle() {
        // The sites returned are chosen by the top-level site id and the id set passed to `init`.
        List<SharePointSite> sharePointSites = getSessionFactory().getGateFactory()
                .getSharePointSiteGate().getSharePointSites(topLevelSiteId, siteIdSet);

        // Sizes are keyed by site id, so a site returned twice overwrites its earlier entry and is
        // counted only once.
        Map<String, Long> computedSizes = new HashMap<String, Long>();
        for (SharePointSite site : sharePointSites) {
            // Inactive sites stay at 0 and are neither logged nor counted as discovered.
            long size = 0;
            if (site.isActive()) {
                SharePointListSizeHandler sharePointListSizeHandler = ApplicationContextProvider
                        .getBean(SharePointListSizeHandler.class);
                sharePointListSizeHandler.init(getSessionFactory(), site);
                Long listSize = handleChild(sharePointListSizeHandler);

                SharePointSiteDriveSizeHandler sharePointSiteDriveSizeHandler = ApplicationContextProvider
                        .getBean(SharePointSiteDriveSizeHandler.class);
                sharePointSiteDriveSizeHandler.init(getSessionFactory(), site);
                Long driveSize = handleChild(sharePointSiteDriveSizeHandler);

                size = LongUtils.longSum(listSize, driveSize);
                getSessionFactory().info("Site \"{}\" (site id =  \"{}\") has size {}", site.getDisplayName(), site.getId(),
                        ConverterUtils.formatSize(size));

                getSessionFactory().getDetailedSites().getDiscoveredCount().incrementAndGet();
            }
            computedSizes.put(site.getId(), size);
        }
        // Adds up the per-site sizes into a primitive long; an empty site list gives 0.
        return computedSizes.values().stream().mapToLong(Long::longValue).sum();
    }

}
