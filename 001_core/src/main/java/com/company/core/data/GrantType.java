/*
 * OAuth2 grant used to obtain a token: application credentials or user name and password; the
 * key is the grant_type value sent to the token endpoint.
 */
package com.company.core.data;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum GrantType {
    PASSWORD("password"),
    CLIENT_CREDENTIALS("client_credentials");

    private final String key;
}
