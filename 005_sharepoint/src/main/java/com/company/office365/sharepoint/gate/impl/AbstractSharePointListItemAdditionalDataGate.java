/*
 * Base of the list item attachment and comment gates: REST addresses under an item and the
 * DELETE call, which SharePoint takes as a POST with X-HTTP-Method DELETE.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.util.SessionUtil;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineUtils;
import com.company.product.util.StringUtils;

import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public abstract class AbstractSharePointListItemAdditionalDataGate extends BaseSharePointApiAuthorizationTokenHolderGate {

    /**
     * Parts are joined by slashes, and any path parts go after the item segment. For site S, list
     * address L, item 7 and path AttachmentFiles the result is
     * S/_api/Web/L/Items(7)/AttachmentFiles; with no path it ends at Items(7).
     */
    protected String getListItemUrl(String siteWebUrl, String listIdentity, String listItemEid, String... path) {
        String itemUrl = String.join("/", siteWebUrl, "_api", "Web", listIdentity, "Items(" + listItemEid + ")");
        return path.length == 0 ? itemUrl : String.join("/", itemUrl, String.join("/", path));
    }

    protected String getJson(String siteWebUrl, String requestUrl) {
        try {
            return get(siteWebUrl, requestUrl, true);
        } catch (SharePointOnlineServiceException e) {
            // The failure is written to the session log with the URL and the status code before it
            // leaves the method.
            processLogException(requestUrl, "Get list item data operation", e);
            // Wrapping in RuntimeException spares callers the checked
            // SharePointOnlineServiceException.
            throw new RuntimeException(e);
        }
    }

    protected void deleteResource(String siteWebUrl, String requestUrl) {
        // When the session has a client secret, the plain delete call is used and the POST below
        // is skipped.
        if (StringUtils.notEmpty(SessionUtil.getClientSecret(getSessionFactory()))) {
            delete(siteWebUrl, requestUrl);
            return;
        }
        // The address is encoded, question-mark substitution included, and the request is sent
        // against the base site URL.
        GateCriteria criteria = GateCriteria.create(SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(requestUrl))
                .setHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose")
                .setHeader(HttpHeaders.IF_MATCH, "*")
                .setHeader("X-HTTP-Method", "DELETE")
                .setResource(SharePointUtils.getBaseSiteUrl(siteWebUrl));
        // Running inside handleError lets the session's error handler repeat the POST on failures
        // it allows to repeat.
        handleError(() -> {
            ResponseEntity<InputStream> response = getSessionFactory().getGateFactory().getSystemGate()
                    .post(criteria, InputStream.class);
            // A non-2xx reply is turned into an exception that carries the status code, so the
            // error handler can judge it like any other SharePoint failure.
            if (!response.getStatusCode().is2xxSuccessful()) {
                throw new RuntimeException(new SharePointOnlineServiceException(
                        String.format("Failed to delete \"%s\"", requestUrl), response.getStatusCode().value()));
            }
            // null only satisfies the Supplier; a delete has no result.
            return null;
        });
    }
}
