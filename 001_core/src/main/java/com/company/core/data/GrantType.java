/*
 * OAuth2 grant used to obtain a token: application credentials or user name and password.
 */
package com.company.core.data;

public enum GrantType {
    PASSWORD,
    CLIENT_CREDENTIALS
}
