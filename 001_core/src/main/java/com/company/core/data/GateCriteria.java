/*
 * Describes one HTTP request to a Microsoft 365 service: URI and query parameters, method,
 * headers, body and its format, timeouts, the session it runs for, and the switches RestUtil and
 * ProxyRequest read (OAuth token request, pre-authenticated URL, upload, fail-fast, throttle and
 * client bypasses). The code that executes it may record how the fetch ended. Setters chain.
 */
package com.company.core.data;

import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.StringUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.http.client.HttpClient;
import org.springframework.http.HttpMethod;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriUtils;

@Getter
@Setter
@Accessors(chain = true)
public class GateCriteria implements Cloneable {
    private static final int DEFAULT_CONNECT_TIMEOUT = (int) Constants.MILLIS_IN_MINUTE;
    private static final int DEFAULT_READ_TIMEOUT = (int) (Constants.MILLIS_IN_MINUTE * 5);

    /**
     * The URI as given, possibly with its own query; params are appended by getUri.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String uri;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Map<String, String> params = new LinkedHashMap<>();
    @Setter(AccessLevel.NONE)
    private MultiValueMap<String, String> headers = CollectionUtils.toMultiValueMap(new LinkedCaseInsensitiveMap<>());
    private HttpMethod httpMethod = HttpMethod.GET;
    @Setter(AccessLevel.NONE)
    private Object body;
    @Setter(AccessLevel.NONE)
    private BodyFormat bodyFormat = BodyFormat.EMPTY;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int readTimeout = DEFAULT_READ_TIMEOUT;
    private SessionFactory<?, ?> sessionFactory;
    /**
     * A caller-owned client, closed after the request; null means the session's shared client.
     */
    @Setter(AccessLevel.NONE)
    private HttpClient httpClient;
    private String requestId;
    /**
     * Name under which the request is counted in the REST statistics.
     */
    private String description;
    /**
     * OAuth resource whose token authorizes the request; null means the default Graph resource.
     */
    private String resource;
    private GrantType grantType;
    private GraphMailboxThrottle.Key mailboxKey;
    /**
     * The request obtains a token itself, so a 401 is never answered with a token refresh.
     */
    private boolean oAuthRequest;
    /**
     * The URL carries its own authorization (download and upload URLs), so no token is added.
     */
    private boolean preAuthenticated;
    /**
     * The body counts against the process-wide upload budget.
     */
    private boolean upload;
    private boolean failFastOnGatewayTimeout;
    private boolean failFastOnUnauthorized;
    private boolean bypassTenantThrottle;
    private boolean bypassSessionOwnedClient;
    private boolean suppressNotFoundWarning;
    private FetchOutcome fetchOutcome;
    private String fetchErrorCode;

    protected GateCriteria(String uri) {
        this.uri = uri;
        this.sessionFactory = SessionUtil.getSession();
    }

    /**
     * A GET of the URL for the session bound to the current thread.
     */
    public static GateCriteria create(String uri) {
        return new GateCriteria(uri);
    }

    public static GateCriteria build(String uri) {
        return create(uri);
    }

    /**
     * The URI with every parameter it does not already carry appended, values URL-encoded, e.g.
     * "https://host/v1.0/users?$select=id,mail&$top=100".
     */
    public String getUri() {
        if (Objects.isNull(uri) || params.isEmpty()) {
            return uri;
        }
        Map<String, String> query = parseQuery(uri);
        StringBuilder sb = new StringBuilder(uri);
        char separator = uri.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.containsKey(param.getKey())) {
                continue;
            }
            sb.append(separator).append(param.getKey()).append('=')
                    .append(UriUtils.encodeQueryParam(param.getValue(), StandardCharsets.UTF_8));
            separator = '&';
        }
        return sb.toString();
    }

    /**
     * Replaces the URI, e.g. with a next-page link; the parameters stay and are appended only where
     * the new URI lacks them.
     */
    public GateCriteria setUri(String uri) {
        this.uri = uri;
        return this;
    }

    /**
     * The URI's path without the leading "/", e.g. "v1.0/users/u1/messages" for
     * "https://graph.microsoft.com/v1.0/users/u1/messages?$top=10".
     */
    public String getPath() {
        String path = uri;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.startsWith("/") ? path.substring(1) : path;
    }

    public GateCriteria setParam(String name, Object value) {
        params.put(name, String.valueOf(value));
        return this;
    }

    /**
     * The value set with setParam, or else the one in the URI's own query; null when neither.
     */
    public String getParam(String name) {
        String value = params.get(name);
        return Objects.nonNull(value) ? value : parseQuery(uri).get(name);
    }

    public Integer getIntParam(String name) {
        String value = getParam(name);
        return StringUtils.isEmpty(value) ? null : Integer.valueOf(value.trim());
    }

    /**
     * Replaces the header's values.
     */
    public GateCriteria setHeader(String name, String... values) {
        headers.put(name, new ArrayList<>(Arrays.asList(values)));
        return this;
    }

    public GateCriteria setBody(Object body, BodyFormat bodyFormat) {
        this.body = body;
        this.bodyFormat = bodyFormat;
        return this;
    }

    private static Map<String, String> parseQuery(String uri) {
        Map<String, String> query = new LinkedHashMap<>();
        if (Objects.isNull(uri) || !uri.contains("?")) {
            return query;
        }
        for (String pair : uri.substring(uri.indexOf('?') + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ex) {
                CommonException.ignore(ex);
            }
            query.putIfAbsent(name, value);
        }
        return query;
    }

    /**
     * A copy whose headers and parameters can change without touching this one.
     */
    @Override
    public GateCriteria clone() {
        try {
            GateCriteria copy = (GateCriteria) super.clone();
            copy.params = new LinkedHashMap<>(params);
            copy.headers = CollectionUtils.toMultiValueMap(new LinkedCaseInsensitiveMap<>());
            headers.forEach((name, values) -> copy.headers.put(name, new ArrayList<>(values)));
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw CommonException.build(ex);
        }
    }

    @Override
    public String toString() {
        return String.format("%s %s", httpMethod, getUri());
    }
}
