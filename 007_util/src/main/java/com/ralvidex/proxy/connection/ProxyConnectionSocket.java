/*
 * TLS settings of a connection to a Transporter endpoint: the protocols and cipher suites it may
 * use, and a trust manager that accepts exactly the server certificate whose fingerprint the
 * endpoint names (no CA chain is checked).
 */
package com.ralvidex.proxy.connection;

import com.ralvidex.nbr.controller.utils.HashUtils;
import lombok.experimental.UtilityClass;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Holds fixed protocol and cipher lists, and builds a trust manager factory for a single endpoint.
 */
@UtilityClass
public final class ProxyConnectionSocket {

    /**
     * The protocols are listed newest first.
     */
    public static final String[] ENABLED_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};
    /**
     * The first three are TLS 1.3 suites; the rest are TLS 1.2 ECDHE suites with AES-GCM.
     */
    public static final String[] ENABLED_CIPHERS = {
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
    };

    /**
     * The endpoint's fingerprint is read once here, when the factory is built.
     */
    public static TrustManagerFactory getTrustManagerFactory(ProxyEndpointInfo endpointInfo) {
        TrustManager[] trustManagers = {new FingerprintTrustManager(endpointInfo.getFingerprint())};
        // An anonymous subclass is needed because the TrustManagerFactory constructor is
        // protected; the provider is null, and "Fingerprint" only names the algorithm.
        return new TrustManagerFactory(new TrustManagerFactorySpi() {
            // Both init methods ignore their input, because the trust decision depends only on the
            // fingerprint captured above.
            @Override
            protected void engineInit(KeyStore keyStore) {
            }

            @Override
            protected void engineInit(ManagerFactoryParameters parameters) {
            }

            @Override
            protected TrustManager[] engineGetTrustManagers() {
                // Every call returns the same array, so all users of this factory share one trust
                // manager.
                return trustManagers;
            }
        }, null, "Fingerprint") {
        };
    }

    /**
     * Applies the same fingerprint check to client and server chains.
     */
    private record FingerprintTrustManager(byte[] fingerprint) implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The list of accepted issuers is empty.
            return new X509Certificate[0];
        }

        private void check(X509Certificate[] chain) throws CertificateException {
            // Only the first certificate in the chain is hashed with SHA-256 and compared with
            // MessageDigest.isEqual. A null fingerprint, a null or empty chain, or a mismatch is
            // rejected, and an encoding failure from getEncoded also surfaces as a
            // CertificateException.
            if (Objects.isNull(fingerprint) || Objects.isNull(chain) || chain.length == 0
                    || !MessageDigest.isEqual(fingerprint, HashUtils.digest(chain[0].getEncoded(), HashUtils.FingerprintType.TRANSPORTER))) {
                throw new CertificateException("The certificate does not match the endpoint fingerprint");
            }
        }
    }
}
