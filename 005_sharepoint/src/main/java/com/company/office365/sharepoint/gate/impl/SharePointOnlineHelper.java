/*
 * Sends SharePoint REST requests of one session with Apache HttpClient. A request carries either
 * an OAuth2 bearer token or, for a client-secret session, the session cookies of the access token
 * pair (FedAuth, rtFa); writes of such a session add the request digest. A status outside 2xx
 * becomes a SharePointOnlineServiceException with that status; the "Masked" methods throw it
 * wrapped in a RuntimeException.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineUtils;
import com.company.product.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Each call builds its own request, adds cookie and digest headers through authorize, and runs it
 * through exec; the execute and exec paths throw the checked exception, while the Masked paths
 * wrap it in RuntimeException.
 */
public class SharePointOnlineHelper {

    /**
     * Verbose OData JSON nests answers under "d", the layout the parsers in this package read.
     */
    private static final String ACCEPT_VERBOSE = "application/json;odata=verbose";

    private final SessionFactory<?, ?> sessionFactory;

    public SharePointOnlineHelper(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Runs the request and hands the body of a successful answer to the callback.
     */
    public void execQuery(HttpUriRequest request, Consumer<InputStream> callback) throws SharePointOnlineServiceException {
        // The status that exec returns is dropped here.
        exec(request, callback);
    }

    /**
     * Runs the request, hands a successful answer's body to the callback and returns its status.
     */
    private int exec(HttpUriRequest request, Consumer<InputStream> callback) throws SharePointOnlineServiceException {
        // A new client is built for every request, and try-with-resources closes it together with
        // the response when the method ends.
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(SharePointOnlineUtils.createLongRequestConfig())
                .build();
             CloseableHttpResponse response = client.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // Only 2xx counts as success: a 404 throws an exception that carries 404, the reason
            // phrase and the body text.
            if (statusCode < 200 || statusCode >= 300) {
                String body = Objects.nonNull(entity) ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
                throw new SharePointOnlineServiceException(String.format("Failed to execute request \"%s\": %s %s",
                        request.getURI(), response.getStatusLine().getReasonPhrase(), body), statusCode);
            }
            // When there is no entity, as with HEAD, the callback gets an empty stream, so it
            // never receives null, and the stream is closed after the callback.
            try (InputStream is = Objects.nonNull(entity) ? entity.getContent() : new ByteArrayInputStream(new byte[0])) {
                callback.accept(is);
            }
            return statusCode;
        } catch (IOException e) {
            // I/O failures are wrapped without a status code, unlike non-2xx answers.
            throw new SharePointOnlineServiceException(e);
        }
    }

    /**
     * GET of the URL with the session cookies; the URL is encoded when asked, and a quoted "?"
     * is encoded too when substituteQuestionMark is set.
     */
    public String get(Pair<String, String> accessToken, String requestUrl, boolean alwaysEncode, boolean substituteQuestionMark)
            throws SharePointOnlineServiceException {
        // Three cases: the URL is used as given, encoded with the question-mark substitution, or
        // encoded without it and with the flag set to true.
        String url = alwaysEncode
                ? (substituteQuestionMark
                ? SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(requestUrl)
                : SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, true))
                : requestUrl;
        HttpGet request = new HttpGet(url);
        // No digest is passed, so a GET carries only the cookies.
        authorize(request, accessToken, null);
        request.addHeader("Accept", ACCEPT_VERBOSE);
        return execute(request);
    }

    public String postJsonMaskedByRuntimeException(Pair<String, String> accessToken, String requestUrl, String contentType,
                                                   String accept, String jsonData, String formDigestValue,
                                                   boolean isXHttpMerge) {
        // Unlike the GET paths, the URL here is always encoded, with the flag set to false.
        HttpPost request = new HttpPost(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, false));
        authorize(request, accessToken, formDigestValue);
        // An empty or null accept falls back to verbose OData JSON.
        request.addHeader("Accept", StringUtils.isEmpty(accept) ? ACCEPT_VERBOSE : accept);
        request.addHeader("Content-Type", contentType);
        // If-Match "*" matches any current version, so the write is not blocked by an ETag
        // mismatch.
        request.addHeader("If-Match", "*");
        if (isXHttpMerge) {
            // X-HTTP-Method MERGE sends an update through POST, and SharePoint REST treats it as a
            // partial update of the target.
            request.addHeader("X-HTTP-Method", "MERGE");
        }
        // A null jsonData sends the POST with no entity, as the contextinfo request does.
        if (Objects.nonNull(jsonData)) {
            request.setEntity(new StringEntity(jsonData, StandardCharsets.UTF_8));
        }
        return executeMasked(request);
    }

    /**
     * HEAD of the URL; the answer is the status code.
     */
    public String headMaskedByRuntimeException(Pair<String, String> accessToken, String requestUrl) {
        HttpHead request = new HttpHead(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, false));
        authorize(request, accessToken, null);
        try {
            // The callback ignores the body, and the returned text is the status code, e.g. "200";
            // a non-2xx status throws the wrapped exception.
            return String.valueOf(exec(request, is -> { }));
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    public void downloadResourceMaskedByRuntimeException(Pair<String, String> accessToken, String requestUrl,
                                                         Consumer<InputStream> callback, String formDigestValue) {
        // The URL is encoded with the flag set to true, the same as on upload and the opposite of
        // post and delete.
        HttpGet request = new HttpGet(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, true));
        authorize(request, accessToken, formDigestValue);
        try {
            execQuery(request, callback);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uploads the file with an OAuth2 bearer token (a session without client secret).
     */
    public String uploadResourceMaskedByRuntimeException(String accessToken, String requestUrl, File file, Boolean isNeedEncode) {
        // A null isNeedEncode counts as false, so the URL is then used unencoded.
        HttpPost request = new HttpPost(Boolean.TRUE.equals(isNeedEncode)
                ? SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, true)
                : requestUrl);
        // The header value is sent unchanged: no scheme prefix is added here, and no cookies or
        // digest are set.
        request.addHeader("Authorization", accessToken);
        return upload(request, file);
    }

    /**
     * Uploads the file with the session cookies and request digest (a client-secret session).
     */
    public String uploadResourceMaskedByRuntimeException(Pair<String, String> accessToken, String requestUrl, File file,
                                                         String formDigestValue) {
        // Here encoding always happens, with the flag set to true.
        HttpPost request = new HttpPost(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, true));
        authorize(request, accessToken, formDigestValue);
        return upload(request, file);
    }

    public void delete(Pair<String, String> accessToken, String formDigestValue, String requestUrl) {
        // Delete encodes with the flag set to false, like post, and wraps failures through
        // executeMasked.
        HttpDelete request = new HttpDelete(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, false));
        authorize(request, accessToken, formDigestValue);
        request.addHeader("Accept", ACCEPT_VERBOSE);
        // If-Match "*" lets the delete go ahead whatever the item's current version.
        request.addHeader("If-Match", "*");
        executeMasked(request);
    }

    private String upload(HttpPost request, File file) {
        request.addHeader("Accept", ACCEPT_VERBOSE);
        // The file is streamed as application/octet-stream, and the answer body is returned as
        // text.
        request.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
        return executeMasked(request);
    }

    private static void authorize(HttpRequestBase request, Pair<String, String> accessToken, String formDigestValue) {
        // Every authorized request gets the long request config, the same one exec sets as the
        // client default.
        request.setConfig(SharePointOnlineUtils.createLongRequestConfig());
        if (Objects.nonNull(accessToken)) {
            // The left part of the pair is sent as FedAuth and the right as rtFa; a null pair
            // sends no Cookie header.
            request.addHeader("Cookie", "FedAuth=" + accessToken.getLeft() + "; rtFa=" + accessToken.getRight());
        }
        // The digest header is added only when the value is non-empty, so reads that pass null
        // send none.
        if (StringUtils.notEmpty(formDigestValue)) {
            request.addHeader("X-RequestDigest", formDigestValue);
        }
    }

    private String execute(HttpUriRequest request) throws SharePointOnlineServiceException {
        // A one-element array lets the lambda store the body, because a captured local must be
        // effectively final.
        String[] body = new String[1];
        // The method and URI are logged at debug level before the call.
        sessionFactory.debug("SharePoint REST: {} {}", request.getMethod(), request.getURI());
        execQuery(request, is -> {
            try {
                body[0] = new String(is.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A checked IOException cannot leave the Consumer, so it is wrapped twice; exec's
                // catch handles only IOException, so this RuntimeException passes through it
                // unchanged.
                throw new RuntimeException(new SharePointOnlineServiceException(e));
            }
        });
        return body[0];
    }

    private String executeMasked(HttpUriRequest request) {
        try {
            return execute(request);
        } catch (SharePointOnlineServiceException e) {
            // The checked exception is wrapped unchecked, so the Masked callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }
}
