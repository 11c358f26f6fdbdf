/*
 * Sums the sizes of the drives (document libraries) of one site.
 */
package com.company.office365.sharepoint.handler.size;

import com.company.core.ApplicationContextProvider;
import com.company.core.gate.IteratorGate;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.office365.util.Office365Util;
import com.company.product.util.LongUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Totals a site's drive sizes: it pages through the drives under sites/{siteId}/drives, pairs each
 * drive with the site id for a SharePointDriveSizeHandler taken from the application context, and
 * adds what handleChild returns for it.
 */
@Component
@Scope("prototype")
public class SharePointSiteDriveSizeHandler extends AbstractSharePointHandler<Long> {

    /**
     * Thread-local, so the site set by init is seen only on the thread that called init; doHandle
     * must run on that same thread, or get() returns null and reading the id fails.
     */
    private final ThreadLocal<SharePointSite> sharePointSite = new ThreadLocal<>();

    public void init(SharePointSessionFactory<?, ?> sessionFactory, SharePointSite sharePointSite) {
        super.init(sessionFactory);
        this.sharePointSite.set(sharePointSite);
    }

    @Override
    protected Long doHandle() {
        String siteId = sharePointSite.get().getId();
        // Starts at zero, so a site whose drive pages hold no drives totals 0.
        long size = 0L;
        IteratorGate<Drive> page = getSessionFactory().getGateFactory().getDriveGate()
                .bind(Office365Util.createCriteriaV1(String.join("/", "sites", siteId, "drives")));
        while (page.hasNext()) {
            for (Drive drive : page.next()) {
                // Fetched from the context and initialised for each drive, so every drive is
                // handled with its own site-and-drive pair.
                SharePointDriveSizeHandler sharePointDriveSizeHandler = ApplicationContextProvider.getBean(SharePointDriveSizeHandler.class);
                sharePointDriveSizeHandler.init(getSessionFactory(), new SharePointSiteDrive(siteId, drive));
                size = LongUtils.longSum(size, handleChild(sharePointDriveSizeHandler));
            }
        }
        return size;
    }
}
