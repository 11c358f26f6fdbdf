/*
 * Declares access to client credentials and authorization tokens for a resource and grant type,
 * plus permission checks. get fetches credentials without registering, and
 * cachedAuthorizationToken returns null unless overridden.
 */
package com.company.core.gate;

import com.company.core.data.GrantType;

public interface OAuth2Gate<T> {
    T clientCredentials(final boolean register, final String resource, final GrantType grantType);

    String authorizationToken(final boolean register, final String resource, final GrantType grantType);

    default String cachedAuthorizationToken(final String resource, final GrantType grantType) {
        return null;
    }

    default T get(final String resource, GrantType grantType) {
        return clientCredentials(false, resource, grantType);
    }

    boolean hasPermission(String... permission);

    boolean hasPermissions(String permission, String... more);
}
