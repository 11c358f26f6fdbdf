/*
 * Reads one site through Graph and gives it as a site row (not saved).
 */
package com.company.office365.sharepoint.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.handler.AbstractHandler;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.microsoft.graph.models.extensions.Site;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Objects;

/**
 * Generic over the session factory type, so any SharePoint session can run it. It returns the
 * converted row and saves nothing.
 */
public class ObtainSiteHandler<S extends SharePointSessionFactory<?, ?>> extends AbstractHandler<SharePointSiteRow, S> {

    private final String siteId;

    public ObtainSiteHandler(String siteId) {
        this.siteId = siteId;
    }

    @Override
    protected SharePointSiteRow doHandle() {
        // A single Graph read of the site with the given id, through the session's site gate.
        Site site = getSessionFactory().getGateFactory().getSharePointSiteGate().getSite(siteId);
        // A null answer and a site without an id are both reported as not found. They are raised
        // with the external-object-not-found error id and RESOURCE_NOT_FOUND.
        if (Objects.isNull(site) || Objects.isNull(site.getId())) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
                    .setMessage("Site by id \"%s\" not found.", siteId)
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .build();
        }
        // Logs the id Graph returned beside the display name, which may differ in form from the id
        // that was asked for.
        getSessionFactory().info("Received site \"{}\" => \"{}\"", site.getId(), site.displayName);
        SharePointSite sharePointSite = new SharePointSite(site);
        // Marked active because this site was asked for by id.
        sharePointSite.setActive(true);
        // The application's conversion service turns the site into a row; the row is left unsaved.
        return ApplicationContextProvider.getConversionService().convert(sharePointSite, SharePointSiteRow.class);
    }
}
