/*
 * Helpers for Microsoft Graph requests. The criteria builders put a path under the v1.0 or beta
 * version of the Graph base URL, which the setting graph.url names (a run can point it at a local
 * stand-in with -Dgraph.url=...). The URL helpers read and rewrite the $top and $skip query
 * parameters that the gates shrink and advance on failures. getSingleBatch and getMultiBatch hand
 * out the shared MsRestBatch that sends requests with the same credentials together through
 * $batch.
 */
package com.company.office365.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.gate.Gate;
import com.company.core.gate.IteratorGate;
import com.company.core.gate.OAuth2Gate;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.process.MsRestBatch;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public final class Office365Util {

    public static final String GRAPH_URL_PROPERTY = "graph.url";
    public static final String VERSION_V1 = "v1.0";
    public static final String VERSION_BETA = "beta";

    private static final String TOP = "$top";
    private static final String SKIP = "$skip";
    private static final Pattern STATE_TOKEN = Pattern.compile("(?i)(\\$?(deltatoken|skiptoken)=)[^&]*");
    private static final Pattern RENAME_SUFFIX = Pattern.compile("^(.*) \\((\\d+)\\)$");

    private static final ConcurrentMap<String, MsRestBatch<?>> BATCHES = new ConcurrentHashMap<>();

    private Office365Util() {
    }

    public static String getGraphUrl() {
        String url = ApplicationContextProvider.getRequiredProperty(GRAPH_URL_PROPERTY);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static GateCriteria createCriteriaV1(String path) {
        return createCriteria(VERSION_V1, path, null);
    }

    public static GateCriteria createCriteriaV1(String path, Integer top) {
        return createCriteria(VERSION_V1, path, top);
    }

    public static GateCriteria createCriteriaBeta(String path) {
        return createCriteria(VERSION_BETA, path, null);
    }

    public static GateCriteria createCriteriaBeta(String path, Integer top) {
        return createCriteria(VERSION_BETA, path, top);
    }

    public static GateCriteria createCriteriaV1Batch() {
        return createCriteria(VERSION_V1, "$batch", null).setHttpMethod(HttpMethod.POST);
    }

    public static GateCriteria createCriteriaBetaBatch() {
        return createCriteria(VERSION_BETA, "$batch", null).setHttpMethod(HttpMethod.POST);
    }

    /**
     * Percent-encodes what a URI cannot hold as is (spaces, controls, non-ASCII, "<>\"{}|\\^`"), e.g. an
     * item name in a path "root:/notes (1).txt:"; reserved characters and '%' stay.
     */
    private static String encodeIllegal(String path) {
        StringBuilder sb = new StringBuilder();
        for (byte b : path.getBytes(StandardCharsets.UTF_8)) {
            if (b <= 0x20 || b == 0x7f || "<>\"{}|\\^`".indexOf(b) >= 0) {
                sb.append(String.format("%%%02X", b & 0xff));
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private static GateCriteria createCriteria(String version, String path, Integer top) {
        GateCriteria criteria = GateCriteria.create(String.join("/", getGraphUrl(), version, encodeIllegal(path.startsWith("/") ? path.substring(1) : path)));
        if (Objects.nonNull(top)) {
            criteria.setParam(TOP, top);
        }
        return criteria;
    }

    /**
     * The path of a request without its leading version segment, e.g. "/v1.0/users/a/messages"
     * gives "users/a/messages"; a query part is dropped.
     */
    public static String getPathValue(String path) {
        if (Objects.isNull(path)) {
            return null;
        }
        String value = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
        for (String version : List.of(VERSION_V1, VERSION_BETA)) {
            int index = value.indexOf("/" + version + "/");
            if (index >= 0) {
                return value.substring(index + version.length() + 2);
            }
            if (value.startsWith(version + "/")) {
                return value.substring(version.length() + 1);
            }
        }
        return value.startsWith("/") ? value.substring(1) : value;
    }

    public static String getPathValue(GateCriteria criteria) {
        return getPathValue(criteria.getPath());
    }

    /**
     * The request URL relative to the Graph version, query included, as a $batch sub-request
     * names it: "https://host/v1.0/users/a?$top=5" gives "/users/a?$top=5".
     */
    public static String getBatchUrl(String uri) {
        for (String version : List.of(VERSION_V1, VERSION_BETA)) {
            int index = uri.indexOf("/" + version + "/");
            if (index >= 0) {
                return uri.substring(index + version.length() + 1);
            }
        }
        return uri;
    }

    /**
     * The Graph version ("v1.0" or "beta") a request URL goes to; v1.0 when it names none.
     */
    public static String getVersion(String uri) {
        return uri.contains("/" + VERSION_BETA + "/") ? VERSION_BETA : VERSION_V1;
    }

    /**
     * The decoded value of a query parameter, or null when the URL does not carry it.
     */
    public static String getUrlParamValue(String url, String name) {
        if (Objects.isNull(url) || !url.contains("?")) {
            return null;
        }
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = StringUtils.decode(eq < 0 ? pair : pair.substring(0, eq));
            if (Objects.equals(key, name)) {
                return eq < 0 ? "" : StringUtils.decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    public static String removeQueryParamFromUrl(String url, String name) {
        if (Objects.isNull(url) || !url.contains("?")) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (Objects.equals(StringUtils.decode(eq < 0 ? pair : pair.substring(0, eq)), name) || pair.isEmpty()) {
                continue;
            }
            query.append(query.isEmpty() ? "" : "&").append(pair);
        }
        String base = url.substring(0, url.indexOf('?'));
        return query.isEmpty() ? base : base + "?" + query;
    }

    private static String setUrlParamValue(String url, String name, Object value) {
        String base = removeQueryParamFromUrl(url, name);
        return base + (base.contains("?") ? "&" : "?") + name + "=" + value;
    }

    /**
     * Sets $top to the given limit. With a null limit the current $top is halved (at least 1); a
     * URL without $top, or with $top 1, is returned unchanged, which tells the caller that nothing
     * could be shrunk.
     */
    public static String modifyUrlTopLimit(String url, Integer top) {
        if (Objects.nonNull(top)) {
            return setUrlParamValue(url, TOP, top);
        }
        String current = getUrlParamValue(url, TOP);
        if (StringUtils.isEmpty(current) || Integer.parseInt(current) <= 1) {
            return url;
        }
        return setUrlParamValue(url, TOP, Math.max(1, Integer.parseInt(current) / 2));
    }

    /**
     * Moves past the current page: $skip grows by the page size ($top, 1 when absent).
     */
    public static String urlIncrementSkip(String url) {
        String top = getUrlParamValue(url, TOP);
        String skip = getUrlParamValue(url, SKIP);
        long step = StringUtils.isEmpty(top) ? 1L : Long.parseLong(top);
        long current = StringUtils.isEmpty(skip) ? 0L : Long.parseLong(skip);
        return setUrlParamValue(url, SKIP, current + step);
    }

    /**
     * Hides delta and skip tokens of a URL before it is written to a message.
     */
    public static String maskStateTokens(String url) {
        if (Objects.isNull(url)) {
            return null;
        }
        Matcher matcher = STATE_TOKEN.matcher(url);
        return matcher.replaceAll("$1***");
    }

    public static String rename(String name) {
        return rename(name, 255);
    }

    /**
     * Gives the name of a recovered copy: "Ann Lee" becomes "Ann Lee (1)" and "Ann Lee (1)" becomes
     * "Ann Lee (2)". The base is cut so that the result is at most maxLength characters.
     */
    public static String rename(String name, int maxLength) {
        String base = Objects.isNull(name) ? "" : name;
        int number = 1;
        Matcher matcher = RENAME_SUFFIX.matcher(base);
        if (matcher.matches()) {
            base = matcher.group(1);
            number = Integer.parseInt(matcher.group(2)) + 1;
        }
        String suffix = " (" + number + ")";
        if (base.length() + suffix.length() > maxLength) {
            base = base.substring(0, Math.max(0, maxLength - suffix.length()));
        }
        return base + suffix;
    }

    /**
     * Group owners and members are read with the application's own permissions.
     */
    public static GrantType getGrantType(UserType userType) {
        return GrantType.CLIENT_CREDENTIALS;
    }

    public static boolean isItemNotFound(CommonException ex) {
        return Objects.equals(ex.getId(), ErrorCode.ITEM_NOT_FOUND.getCode())
                || Objects.equals(ex.getId(), ErrorCode.RESOURCE_NOT_FOUND.getCode())
                || Objects.equals(ex.getCode(), ExceptionCode.ITEM_NOT_FOUND)
                || Objects.equals(ex.getCode(), ExceptionCode.RESOURCE_NOT_FOUND);
    }

    /**
     * A delta listing of a folder that no longer exists ends with a not-found error or with the
     * ErrorSyncFolderNotFound code in its message.
     */
    public static boolean isDeltaFolderNotFound(CommonException ex) {
        return isItemNotFound(ex)
                || StringUtils.notEmpty(ex.getMessage()) && ex.getMessage().contains("ErrorSyncFolderNotFound");
    }

    /**
     * The shared batch for single items of one type, one credential set (hash) and the Graph
     * version of the request. The batch asks each request's own session for its token, so the
     * gate given here only stands for the credential set.
     */
    @SuppressWarnings("unchecked")
    public static <T> MsRestBatch<T> getSingleBatch(ParameterizedTypeReference<T> singleTypeReference,
                                                    int hash, OAuth2Gate<?> oAuth2Gate, GateCriteria criteria) {
        String key = String.join("|", "single", singleTypeReference.getType().getTypeName(),
                String.valueOf(hash), getVersion(criteria.getUri()));
        return (MsRestBatch<T>) BATCHES.computeIfAbsent(key,
                n -> new MsRestBatch<>(singleTypeReference, getVersion(criteria.getUri())));
    }

    /**
     * The shared batch for listing pages (ResponseBody of a List) of one type, one credential set
     * (hash) and the Graph version of the request.
     */
    @SuppressWarnings("unchecked")
    public static <T> MsRestBatch<ResponseBody<List<T>>> getMultiBatch(ParameterizedTypeReference<T> singleTypeReference,
                                                                       ParameterizedTypeReference<ResponseBody<List<T>>> listTypeReference,
                                                                       int hash, OAuth2Gate<?> oAuth2Gate, GateCriteria criteria) {
        String key = String.join("|", "multi", singleTypeReference.getType().getTypeName(),
                String.valueOf(hash), getVersion(criteria.getUri()));
        return (MsRestBatch<ResponseBody<List<T>>>) BATCHES.computeIfAbsent(key,
                n -> new MsRestBatch<>(listTypeReference, getVersion(criteria.getUri())));
    }

    /**
     * Every page of the listing.
     */
    public static <T> List<T> listAll(Gate<T> gate, GateCriteria criteria) {
        List<T> items = new ArrayList<>();
        IteratorGate<T> iteratorGate = gate.bind(criteria);
        while (iteratorGate.hasNext()) {
            items.addAll(iteratorGate.next());
        }
        return items;
    }
}
