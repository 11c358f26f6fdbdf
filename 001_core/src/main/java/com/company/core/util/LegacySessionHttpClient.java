/*
 * Holds one Apache HTTP client per session, stored in the session factory's cache under a private
 * key and built on first use; close shuts the client and swallows any failure.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Session-scoped HTTP client, created once per session and kept in the session factory's cache.
 */
final class LegacySessionHttpClient implements AutoCloseable {

    /**
     * Compared by identity, so only this class can look up this cache entry.
     */
    private static final Object CACHE_KEY = new Object();

    private final CloseableHttpClient httpClient;

    LegacySessionHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    static LegacySessionHttpClient getOrCreate(SessionFactory<?, ?> sessionFactory) {
        // computeIfAbsent means the first call per session builds the client and later calls reuse
        // it; if RestUtil returned a different client type, the cast would fail with
        // ClassCastException.
        return (LegacySessionHttpClient) sessionFactory.getCache()
                .computeIfAbsent(CACHE_KEY, k -> new LegacySessionHttpClient((CloseableHttpClient) RestUtil
                        .createHttpClient()));
    }

    HttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public void close() {
        try {
            httpClient.close();
        } catch (IOException | RuntimeException ex) {
            // a failure while closing the client is ignored
            CommonException.ignore(ex);
        }
    }
}
