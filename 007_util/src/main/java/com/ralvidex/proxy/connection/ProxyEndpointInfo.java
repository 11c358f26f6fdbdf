/*
 * A TLS endpoint of the Transporter or of a proxy in front of it: host and port, the access
 * token, the fingerprint of the certificate it must present, its certificate when known, and
 * whether it is on the local host.
 */
package com.ralvidex.proxy.connection;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.security.cert.X509Certificate;

@Getter
@AllArgsConstructor
public class ProxyEndpointInfo {

    private final String host;
    private final int port;
    private final byte[] token;
    private final byte[] fingerprint;
    private final X509Certificate certificate;
    private final boolean local;
}
