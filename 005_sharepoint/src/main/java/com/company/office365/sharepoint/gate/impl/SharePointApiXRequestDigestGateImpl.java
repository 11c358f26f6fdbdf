/*
 * Asks a site for its request digest (POST {site}/_api/contextinfo) with the session cookies and
 * keeps it per site until shortly before it expires.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.sharepoint.gate.SharePointApiXRequestDigestGate;
import com.company.office365.sharepoint.gate.model.item.SharePointApiXRequestDigest;
import com.company.office365.sharepoint.util.SharePointApiDataParser;
import com.company.product.exception.CommonException;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Keeps one request digest per site web URL and asks the site's contextinfo endpoint for a new one
 * when none is held, when the held one reports itself expired, or when the caller forces renewal.
 */
public class SharePointApiXRequestDigestGateImpl implements SharePointApiXRequestDigestGate {

    /**
     * A digest is renewed this long before SharePoint lets it expire.
     */
    private static final long EXPIRATION_MARGIN_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private final SharePointOnlineHelper sharePointOnlineHelper;
    /**
     * Keyed by the exact site web URL string, so two spellings of one site get separate entries;
     * two threads that miss at the same time may both fetch, and the later put wins.
     */
    private final Map<String, SharePointApiXRequestDigest> digests = new ConcurrentHashMap<>();

    public SharePointApiXRequestDigestGateImpl(SessionFactory<?, ?> sessionFactory) {
        this.sharePointOnlineHelper = new SharePointOnlineHelper(sessionFactory);
    }

    @Override
    public SharePointApiXRequestDigest getXRequestDigest(Pair<String, String> accessToken, String siteWebUrl, boolean force) {
        SharePointApiXRequestDigest digest = digests.get(siteWebUrl);
        // force lets a caller renew a digest that SharePoint rejected before it reached its local
        // expiry.
        if (force || Objects.isNull(digest) || digest.isExpired()) {
            digest = requestDigest(accessToken, siteWebUrl);
            digests.put(siteWebUrl, digest);
        }
        return digest;
    }

    @Override
    public void clearDataCache() {
        digests.clear();
    }

    private SharePointApiXRequestDigest requestDigest(Pair<String, String> accessToken, String siteWebUrl) {
        // The POST carries no body and no digest header, only the cookies; a null accept falls
        // back to the verbose OData JSON default, and no MERGE header is added.
        String answer = sharePointOnlineHelper.postJsonMaskedByRuntimeException(accessToken,
                String.join("/", siteWebUrl, "_api", "contextinfo"), "application/json;odata=verbose", null, null, null, false);
        Map<?, ?> information = SharePointApiDataParser.getDMap(answer);
        Object contextInformation = Objects.nonNull(information) ? information.get("GetContextWebInformation") : null;
        // The pattern binds contextMap only when the entry is a Map; a missing or non-map entry,
        // or one without FormDigestValue, throws with the raw answer in the message.
        if (!(contextInformation instanceof Map<?, ?> contextMap) || Objects.isNull(contextMap.get("FormDigestValue"))) {
            throw CommonException.build("No request digest in the answer of site \"%s\": %s", siteWebUrl, answer);
        }
        Object timeout = contextMap.get("FormDigestTimeoutSeconds");
        // Example: a timeout of 1800 seconds gives 1,800,000 ms, so the expiry is now + 1,800,000
        // − 60,000, 29 minutes ahead; a missing or non-numeric timeout gives 0, which puts the
        // expiry one minute before now.
        long timeoutMillis = timeout instanceof Number seconds ? TimeUnit.SECONDS.toMillis(seconds.longValue()) : 0L;
        return new SharePointApiXRequestDigest(contextMap.get("FormDigestValue").toString(),
                System.currentTimeMillis() + timeoutMillis - EXPIRATION_MARGIN_MILLIS);
    }
}
