/*
 * Signs a user in to SharePoint Online with name and password and keeps the session cookies per
 * tenant host: the pair (FedAuth, rtFa) that the REST calls of a client-secret session carry.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.gate.CacheableGate;

import org.apache.commons.lang3.tuple.Pair;

public interface SharePointApiAccessTokenGate extends CacheableGate {

    /**
     * The cookies for the host; force signs in again even when cookies are kept.
     */
    Pair<String, String> getAccessToken(String username, String password, String domain, boolean force);
}
