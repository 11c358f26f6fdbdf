/*
 * Builds an Apache fluent HTTP request from GateCriteria and runs it on one of three clients. The
 * constructor sets the method, timeouts, headers and body, and records a size for the body.
 * execute then picks the session-owned client, guarded by the Graph tenant throttle and by the
 * resource's own acquire and release. Otherwise it takes the legacy path, using either the
 * session-cached client (outside a session, one client shared by the process) or a caller-given
 * client that is closed afterwards.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.HttpMethod;

public class ProxyRequest {
    /**
     * The client of requests sent outside a session with no client of their own; never closed.
     */
    private static final HttpClient GLOBAL_HTTP_CLIENT = RestUtil.createHttpClient();

    private Request request;
    private GateCriteria criteria;
    /**
     * Approximate body size whose unit depends on the format; stays 0 for formats without a case
     * below.
     */
    private long size = 0;

    ProxyRequest(GateCriteria criteria) {
        this.request = createRequest(criteria);
        this.request.connectTimeout(criteria.getConnectTimeout());
        this.request.socketTimeout(criteria.getReadTimeout());

        // Ask for keep-alive only when no explicit client is given, i.e. when the request goes through
        // a shared client; an explicit per-request client is closed once the request completes.
        if (Objects.isNull(criteria.getHttpClient())) {
            this.request.setHeader("Connection", "keep-alive");
        }

        // Headers are added, not set, so a header with several values is sent several times, and a
        // caller's own Connection header is sent alongside keep-alive.
        for (Map.Entry<String, List<String>> entry : criteria.getHeaders().entrySet()) {
            for (String value : entry.getValue()) {
                this.request.addHeader(entry.getKey(), value);
            }
        }

        // The body is cast to the type its format names; a mismatch fails with ClassCastException.
        switch (criteria.getBodyFormat()) {
            case MULTIPART:
                HttpEntity httpEntity = (HttpEntity) criteria.getBody();
                this.request.body(httpEntity);
                // Can be negative when the entity does not know its length.
                size = httpEntity.getContentLength();
                break;

            case JSON:
                String json = (String) criteria.getBody();
                this.request.bodyByteArray(json.getBytes(StandardCharsets.UTF_8));
                // Counts chars, not UTF-8 bytes: a 3-char string with one two-byte character
                // records 3 while 4 bytes are sent.
                size = json.length();
                break;

            case FILE:
                File file = (File) criteria.getBody();
                this.request.bodyFile(file, ContentType.IMAGE_JPEG);
                // File.length gives 0 for a file that does not exist.
                size = file.length();
                break;

            case BYTE_ARRAY:
                byte[] bytes = (byte[]) criteria.getBody();
                this.request.bodyByteArray(bytes);
                size = bytes.length;
                break;

            case FORM:
                List<BasicNameValuePair> forms = (List<BasicNameValuePair>) criteria.getBody();
                this.request.bodyForm(forms);
                // Length of the list's string form, not of the encoded form body.
                size = forms.toString().length();
                break;

            case OBJECT:
                try {
                    // Serialized with the shared object mapper; a serialization failure is
                    // rethrown as a CommonException.
                    String str = ApplicationContextProvider.getObjectMapper().writeValueAsString(criteria.getBody());
                    byte[] array = str.getBytes(StandardCharsets.UTF_8);
                    this.request.bodyByteArray(array);
                    size = array.length;
                } catch (JsonProcessingException e) {
                    throw CommonException.build(e);
                }

                break;

            default:
                break;
        }

        this.criteria = criteria;
    }

    public static ProxyRequest create(GateCriteria criteria) {
        return new ProxyRequest(criteria);
    }

    private static Request createRequest(GateCriteria criteria) {
        String uri = criteria.getUri();
        HttpMethod method = criteria.getHttpMethod();

        // Only POST, PATCH, DELETE and PUT are mapped; any other method, including HEAD, becomes a
        // GET.
        if (method.equals(HttpMethod.POST)) {
            return Request.Post(uri);
        }

        if (method.equals(HttpMethod.PATCH)) {
            return Request.Patch(uri);
        }

        if (method.equals(HttpMethod.DELETE)) {
            return Request.Delete(uri);
        }

        if (method.equals(HttpMethod.PUT)) {
            return Request.Put(uri);
        }

        return Request.Get(uri);
    }

    public ProxyResponse execute() throws IOException {
        SessionFactory<?, ?> sessionFactory = criteria.getSessionFactory();
        // Taken only when no explicit client is given, a session exists, the session opts in and
        // the criteria do not bypass it; every other case goes to the legacy path.
        if (shouldUseSessionOwnedRestClient(criteria, sessionFactory)) {
            return executeOnSessionOwnedRestClient(sessionFactory);
        }

        return executeOnLegacyGlobalGate();
    }

    static boolean shouldUseSessionOwnedRestClient(GateCriteria criteria, SessionFactory<?, ?> sessionFactory) {
        return Objects.isNull(criteria.getHttpClient()) && Objects.nonNull(sessionFactory)
                && sessionFactory.shouldUseSessionOwnedRestClient() && !criteria.isBypassSessionOwnedClient();
    }

    private ProxyResponse executeOnSessionOwnedRestClient(SessionFactory<?, ?> sessionFactory) throws IOException {
        // requests without a mailbox key hold a tenant safety-net permit for the duration of the call
        boolean tenantPermitAcquiredHere = needsTenantSafetyNetPermit(criteria);
        // Taken before the try, so the outer finally returns it even if getOrCreate or
        // resource.acquire throws, and never releases a permit that was not obtained.
        if (tenantPermitAcquiredHere) {
            GraphMailboxThrottle.acquireTenantPermit(sessionFactory);
        }

        try {
            GraphSessionHttpResource resource = GraphSessionHttpResource.getOrCreate(sessionFactory);
            resource.acquire(sessionFactory);
            // The inner try makes resource.release run only after resource.acquire has succeeded.
            try {
                return new ProxyResponse(Executor.newInstance(resource.getHttpClient()).execute(request));
            } finally {
                resource.release();
            }
        } finally {
            if (tenantPermitAcquiredHere) {
                GraphMailboxThrottle.releaseTenantPermit(sessionFactory);
            }
        }
    }

    static boolean needsTenantSafetyNetPermit(GateCriteria criteria) {
        // A request with a mailbox key, or with the bypass flag set, takes no tenant permit here.
        return Objects.isNull(criteria.getMailboxKey()) && !criteria.isBypassTenantThrottle();
    }

    private ProxyResponse executeOnLegacyGlobalGate() throws IOException {
        HttpClient httpClient = criteria.getHttpClient();
        if (Objects.isNull(httpClient)) {
            // no explicit client: use the session-scoped client, or the global one outside a
            // session; neither is closed here
            SessionFactory<?, ?> sessionFactory = criteria.getSessionFactory();
            return new ProxyResponse(execute(request, Objects.isNull(sessionFactory) ? GLOBAL_HTTP_CLIENT
                    : LegacySessionHttpClient.getOrCreate(sessionFactory).getHttpClient()));
        }

        try {
            // The response is built before the finally block closes the client.
            return new ProxyResponse(execute(request, httpClient));
        } finally {
            // A client that is not a CloseableHttpClient is left open.
            if (httpClient instanceof CloseableHttpClient) {
                ((CloseableHttpClient) httpClient).close();
            }
        }
    }

    private static Response execute(Request request, HttpClient httpClient) throws IOException {
        return Executor.newInstance(httpClient).execute(request);
    }

    public long getSize() {
        return size;
    }

}
