/*
 * The pooled HTTP client a mailbox backup session owns for its Graph calls, kept in the session
 * cache and closed with it. A call holds one of the pool's connections from acquire to release;
 * waiting for one polls the session for cancellation once a second.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;

final class GraphSessionHttpResource implements AutoCloseable {
    /**
     * As many connections as the default tenant budget of GraphMailboxThrottle.
     */
    private static final int MAX_CONNECTIONS = 32;
    private static final Object CACHE_KEY = new Object();

    private final CloseableHttpClient httpClient;
    private final Semaphore permits = new Semaphore(MAX_CONNECTIONS, true);

    private GraphSessionHttpResource() {
        this.httpClient = (CloseableHttpClient) RestUtil.createHttpClient(MAX_CONNECTIONS, MAX_CONNECTIONS);
    }

    static GraphSessionHttpResource getOrCreate(SessionFactory<?, ?> sessionFactory) {
        return (GraphSessionHttpResource) sessionFactory.getCache().computeIfAbsent(CACHE_KEY, k -> new GraphSessionHttpResource());
    }

    void acquire(SessionFactory<?, ?> sessionFactory) {
        try {
            while (!permits.tryAcquire(1, TimeUnit.SECONDS)) {
                sessionFactory.isAborted();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.cast(ex);
        }
    }

    void release() {
        permits.release();
    }

    HttpClient getHttpClient() {
        return httpClient;
    }

    @Override
    public void close() {
        try {
            httpClient.close();
        } catch (IOException ex) {
            CommonException.ignore(ex);
        }
    }
}
