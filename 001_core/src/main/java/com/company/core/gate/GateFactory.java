/*
 * Gives the gates of one session; every module's factory at least gives the OAuth2 gate that
 * authorizes its requests.
 */
package com.company.core.gate;

public interface GateFactory {
    OAuth2Gate<?> getOAuth2Gate();
}
