/*
 * Keeps the request digest (form digest) of each site that SharePoint REST writes of a
 * client-secret session must carry.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.gate.model.item.SharePointApiXRequestDigest;

import org.apache.commons.lang3.tuple.Pair;

public interface SharePointApiXRequestDigestGate extends CacheableGate {

    /**
     * The digest of the site; force asks for a new one even when a valid one is kept.
     */
    SharePointApiXRequestDigest getXRequestDigest(Pair<String, String> accessToken, String siteWebUrl, boolean force);
}
