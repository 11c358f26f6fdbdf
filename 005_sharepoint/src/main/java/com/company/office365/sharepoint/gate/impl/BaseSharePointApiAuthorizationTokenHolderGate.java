/*
 * Runs SharePoint REST calls (GET, POST, HEAD, download, upload, DELETE) for a session, choosing
 * one of two routes per call: when the session has no client secret, GET and POST go through the
 * factory's system gate with the site's base URL as resource; otherwise they go through
 * sharePointOnlineHelper with an access token pair from the access-token gate and, for writes, a
 * form digest. A refresh flag kept on the session factory's SharePointApiGate makes the next token
 * lookup force a refresh and is then cleared. Each call is wrapped by handleError; the "Masked"
 * variants surface failures as runtime exceptions, while the plain variants convert them back to
 * SharePointOnlineServiceException.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.error.handler.ErrorHandlingProvider;
import com.company.core.error.handler.RepetitionType;
import com.company.core.util.SessionUtil;
import com.company.office365.sharepoint.error.handler.impl.SharePointApiErrorHandlerImpl;
import com.company.office365.sharepoint.gate.SharePointApiGate;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.exception.CommonException;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineUtils;
import com.company.product.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class BaseSharePointApiAuthorizationTokenHolderGate extends BaseSharePointApiGate implements ErrorHandlingProvider {

    /**
     * Read by other gates through the session factory's SharePointApiGate, not only through this
     * instance; true means the next getCurrentAccessToken call forces a token refresh.
     */
    private boolean needToRefreshAccessToken;

    /**
     * Injected by Spring so that handleError in this class uses the SharePoint-specific error
     * handler held by the base class.
     */
    @Autowired
    public void setErrorHandler(SharePointApiErrorHandlerImpl errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    public boolean isNeedToRefreshAccessToken() {
        return needToRefreshAccessToken;
    }

    public void setNeedToRefreshAccessToken() {
        this.needToRefreshAccessToken = true;
    }

    public void clearNeedToRefreshAccessToken() {
        this.needToRefreshAccessToken = false;
    }

    /**
     * Asks the access-token gate for a token using the session's username and password and the
     * domain extracted from siteWebUrl; force is passed through to that gate.
     */
    private Pair<String, String> getAccessTokenBasedOnSiteWebUrl(String siteWebUrl, boolean force) {

        SessionFactory<?, ?> sessionFactory = getSessionFactory();

        return getSessionFactory().getGateFactory()
                .getSharePointApiAccessTokenGate()
                .getAccessToken(
                        SessionUtil.getUsername(sessionFactory),
                        SessionUtil.getPassword(sessionFactory),
                        SharePointUtils.extractDomainFromSharePointSiteWebUrl(siteWebUrl),
                        force
                );
    }

    /**
     * Reads the refresh flag before fetching, so a set flag yields one forced refresh; the flag is
     * cleared only after the fetch returns, so if the fetch throws, the flag stays set and the
     * next call forces again.
     */
    protected Pair<String, String> getCurrentAccessToken(final String siteWebUrl) {

        boolean isSessionFactoryNeedToRefreshAccessToken = isSessionFactoryNeedToRefreshAccessToken();
        Pair<String, String> accessToken = getAccessTokenBasedOnSiteWebUrl(
                siteWebUrl,
                isSessionFactoryNeedToRefreshAccessToken
        );

        if (isSessionFactoryNeedToRefreshAccessToken) {
            getSessionFactorySharePointApiGate().clearNeedToRefreshAccessToken();
        }

        return accessToken;
    }

    private boolean isSessionFactoryNeedToRefreshAccessToken() {
        return getSessionFactorySharePointApiGate().isNeedToRefreshAccessToken();
    }

    private SharePointApiGate getSessionFactorySharePointApiGate() {
        return SharePointUtils.getSharePointApiGate(getSessionFactory());
    }

    /**
     * GENERIC API: REST
     */

    protected String getFormDigestValue(final String siteWebUrl) {
        // Fetches the token without forcing but passes the refresh flag to the digest gate, and
        // never clears the flag itself. Callers that evaluate getCurrentAccessToken first in an
        // argument list (as delete and download do) have already cleared the flag by the time this
        // runs, because Java evaluates arguments left to right.
        return handleError(() -> getSessionFactory().getGateFactory().getSharePointApiXRequestDigestGate()
                .getXRequestDigest(
                        getAccessTokenBasedOnSiteWebUrl(siteWebUrl, false),
                        siteWebUrl,
                        isSessionFactoryNeedToRefreshAccessToken()
                )
        ).getFormDigestValue();
    }

    /**
     * Converts the runtime exception from the masked call back into the checked
     * SharePointOnlineServiceException via SharePointUtils.
     */
    protected String get(final String siteWebUrl, final String requestUrl, final boolean alwaysEncode)
            throws SharePointOnlineServiceException {

        return SharePointUtils.execSharePointOnlineServiceExceptionSupplier(() -> getMaskedByRuntimeException(siteWebUrl, requestUrl, alwaysEncode));
    }

    /**
     * requestUrl is passed both as the site URL and as the request URL, and encoding is always
     * attempted first; checkFailedActionRepetition lets the caller decide, per failure and attempt
     * number, whether handleError repeats the action.
     */
    protected String getHandlingRepeatingActionError(final String requestUrl, final BiFunction<Throwable, Integer, RepetitionType> checkFailedActionRepetition) {
        return handleError(() -> getMaskedByRuntimeException0(requestUrl, requestUrl, true), checkFailedActionRepetition);
    }

    protected String get(final String requestUrl) {
        // A null repetition check leaves the repetition decision to handleError's own handling.
        return getHandlingRepeatingActionError(requestUrl, null);
    }

    /**
     * Without a client secret the request goes through the system gate; with one it goes through
     * sharePointOnlineHelper with the current token, and the helper's checked exception is wrapped
     * in a RuntimeException so the method fits a Supplier.
     */
    private String getMaskedByRuntimeException0(final String siteWebUrl, final String requestUrl, boolean alwaysEncode) {

        if (StringUtils.isEmpty(SessionUtil.getClientSecret(getSessionFactory()))) {

            // retries once without encoding when the encoded URL is not found
            while (true) {

                // When alwaysEncode is true, the URL is encoded without question-mark
                // substitution; on the retry pass it is sent as given.
                GateCriteria criteria = GateCriteria.create(alwaysEncode
                                ? SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, true)
                                : requestUrl)
                        .setHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose")
                        .setResource(SharePointUtils.getBaseSiteUrl(siteWebUrl));

                ResponseEntity<InputStream> responseEntity = getSessionFactory().getGateFactory().getSystemGate()
                        .get(
                                criteria,
                                new ParameterizedTypeReference<InputStream>() {
                                }
                        );

                try {
                    // The try-with-resources closes the body stream before the continue, so the
                    // retried request does not leak the first response.
                    try (InputStream is = responseEntity.getBody()) {

                        int statusCode = responseEntity.getStatusCode().value();

                        // Example: an encoded URL returns 404, so alwaysEncode becomes false and
                        // the raw URL is sent; a second 404 no longer matches this test and falls
                        // through to the failure below, so the loop runs at most twice.
                        if (HttpStatus.NOT_FOUND.value() == statusCode && alwaysEncode) {
                            alwaysEncode = false;
                            continue;
                        }

                        // Only exactly 200 counts as success here; any other status, including
                        // other 2xx codes, becomes a SharePointOnlineServiceException carrying the
                        // status code, wrapped in a RuntimeException.
                        if (HttpStatus.OK.value() != statusCode) {
                            throw new RuntimeException(new SharePointOnlineServiceException(
                                    String.format("Failed to execute request \"%s\"", requestUrl),
                                    statusCode));
                        }

                        // A missing body yields an empty string rather than null.
                        return Objects.isNull(is) ? "" : IOUtils.toString(is, StandardCharsets.UTF_8);
                    }
                } catch (IOException ex) {
                    throw CommonException.cast(ex);
                }
            }
        }

        try {
            return sharePointOnlineHelper.get(getCurrentAccessToken(siteWebUrl), requestUrl, alwaysEncode, false);
        } catch (SharePointOnlineServiceException e) {
            throw new RuntimeException(e);
        }
    }

    protected String getMaskedByRuntimeException(final String siteWebUrl, final String requestUrl, boolean alwaysEncode) {

        return handleError(() -> getMaskedByRuntimeException0(siteWebUrl, requestUrl, alwaysEncode));
    }

    /**
     * On a checked failure the exception is logged with the caller's message and an empty string
     * is returned, so callers cannot tell a failure from an empty response.
     */
    protected String getMaskingException(final String siteWebUrl, final String requestUrl, final String message, final boolean alwaysEncode) {

        try {
            return get(siteWebUrl, requestUrl, alwaysEncode);
        } catch (SharePointOnlineServiceException e) {
            processLogException(requestUrl, message, e);
        }

        return "";
    }

    protected String postJsonMaskedByRuntimeException(final String siteWebUrl, final String requestUrl, final String jsonData,
                                                      final boolean isXHttpMerge) {

        if (StringUtils.isEmpty(SessionUtil.getClientSecret(getSessionFactory()))) {

            // The URL is encoded including question-mark substitution, and If-Match "*" makes the
            // write apply regardless of the item's current version.
            GateCriteria gateCriteria = GateCriteria.create(SharePointOnlineUtils.encodeUrlIncludingQuestionMarkSubstitution(requestUrl))
                    .setHeader(HttpHeaders.CONTENT_TYPE, "application/json;odata=verbose")
                    .setHeader(HttpHeaders.ACCEPT, "application/json;odata=verbose")
                    .setHeader(HttpHeaders.IF_MATCH, "*")
                    .setResource(SharePointUtils.getBaseSiteUrl(siteWebUrl));

            if (isXHttpMerge) {
                // Setting X-HTTP-Method to MERGE lets the POST act as a partial update of the
                // target item.
                gateCriteria.setHeader("X-HTTP-Method", "MERGE");
            }

            // With null jsonData the POST is sent without a body.
            if (Objects.nonNull(jsonData)) {
                gateCriteria.setBody(jsonData, BodyFormat.JSON);
            }

            return handleError(() -> {
                ResponseEntity<InputStream> responseEntity = getSessionFactory().getGateFactory().getSystemGate()
                        .post(
                                gateCriteria,
                                InputStream.class
                        );

                try {
                    try (InputStream is = responseEntity.getBody()) {

                        // HttpStatus.valueOf throws for a status code it does not know; that
                        // exception is caught by the Throwable handler below like any other
                        // failure.
                        HttpStatus httpStatus = HttpStatus.valueOf(responseEntity.getStatusCode().value());

                        String body = Objects.nonNull(is) ? IOUtils.toString(is, StandardCharsets.UTF_8) : null;

                        // Unlike the GET path, any 2xx is accepted; on failure the message is
                        // taken from the response body when SharePointUtils can extract one,
                        // otherwise from the status reason phrase.
                        if (!httpStatus.is2xxSuccessful()) {
                            String errorMessage = SharePointUtils.getErrorMessage(body);
                            throw new SharePointOnlineServiceException(
                                    StringUtils.isEmpty(errorMessage) ? httpStatus.getReasonPhrase() : errorMessage,
                                    httpStatus.value());
                        }

                        // May return null when the response had no body.
                        return body;
                    }
                } catch (Throwable ex) {
                    // Catches every throwable, including the SharePointOnlineServiceException
                    // thrown just above, and wraps it in a new SharePointOnlineServiceException
                    // inside a CommonException.
                    throw CommonException.newBuilder().setCause(new SharePointOnlineServiceException(ex)).build();
                }

            });
        }

        // The token is fetched before the form digest, so a pending refresh flag is cleared by
        // getCurrentAccessToken before getFormDigestValue reads it.
        return handleError(() -> sharePointOnlineHelper.postJsonMaskedByRuntimeException(
                getCurrentAccessToken(siteWebUrl),
                requestUrl,
                "application/json;odata=verbose",
                null,
                jsonData,
                getFormDigestValue(siteWebUrl),
                isXHttpMerge)
        );
    }

    /**
     * Sends no JSON body and no MERGE header.
     */
    protected String postJsonMaskedByRuntimeException(final String siteWebUrl, final String requestUrl) {

        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, null);
    }

    protected String postJsonMaskedByRuntimeException(final String siteWebUrl, final String requestUrl, final String jsonData) {

        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData, false);
    }

    /**
     * Logs a checked failure with the caller's message and returns an empty string instead of
     * throwing.
     */
    protected String postJsonMaskingException(final String siteWebUrl, final String requestUrl, final String jsonData, final String message) {

        try {
            return postJson(siteWebUrl, requestUrl, jsonData);
        } catch (SharePointOnlineServiceException e) {
            processLogException(requestUrl, message, e);
        }

        return "";
    }

    protected String postJson(final String siteWebUrl, final String requestUrl) throws SharePointOnlineServiceException {

        return postJson(siteWebUrl, requestUrl, null);
    }

    protected String postJson(final String siteWebUrl, final String requestUrl, final String jsonData) throws SharePointOnlineServiceException {

        return postJson(siteWebUrl, requestUrl, jsonData, false);
    }

    protected String postJson(final String siteWebUrl, final String requestUrl,
                              final String jsonData, final boolean isXHttpMerge) throws SharePointOnlineServiceException {
        return SharePointUtils.execSharePointOnlineServiceExceptionSupplier(() -> postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData, isXHttpMerge));
    }

    protected String head(final String siteWebUrl, final String requestUrl) throws SharePointOnlineServiceException {

        return SharePointUtils.execSharePointOnlineServiceExceptionSupplier(() -> headMaskedByRuntimeException(siteWebUrl, requestUrl));
    }

    /**
     * HEAD always uses the token route; it does not check for a client secret, and no form digest
     * is sent.
     */
    protected String headMaskedByRuntimeException(final String siteWebUrl, final String requestUrl) {

        getSessionFactory().debug("Starting: HTTP HEAD: URL: {}", requestUrl);

        String result = handleError(() -> sharePointOnlineHelper.headMaskedByRuntimeException(getCurrentAccessToken(siteWebUrl), requestUrl));

        getSessionFactory().debug("Has been successfully executed: HTTP HEAD: URL: {}", requestUrl);

        return result;
    }

    protected void downloadResource(final String siteWebUrl, final String requestUrl, final Consumer<InputStream> callback)
            throws SharePointOnlineServiceException {

        // The supplier returns null only because execSharePointOnlineServiceExceptionSupplier
        // needs a value; the downloaded data reaches the caller only through callback.
        SharePointUtils.execSharePointOnlineServiceExceptionSupplier(() -> {
            downloadResourceMaskedByRuntimeException(siteWebUrl, requestUrl, callback);
            return null;
        });
    }

    protected void downloadResourceMaskedByRuntimeException(final String siteWebUrl, final String requestUrl, final Consumer<InputStream> callback) {

        getSessionFactory().debug("Starting download: HTTP GET: URL: {}", requestUrl);

        handleError(() -> {
            sharePointOnlineHelper.downloadResourceMaskedByRuntimeException(getCurrentAccessToken(siteWebUrl), requestUrl, callback, getFormDigestValue(siteWebUrl));
            return null;
        });

        getSessionFactory().debug("Download has been successfully executed: HTTP GET: URL: {}", requestUrl);
    }

    protected String uploadResource(final String siteWebUrl, final String requestUrl,
                                    final File file, final Boolean isNeedEncode) throws SharePointOnlineServiceException {

        return SharePointUtils.execSharePointOnlineServiceExceptionSupplier(() -> uploadResourceMaskedByRuntimeException(siteWebUrl, requestUrl, file, isNeedEncode));
    }

    protected String uploadResourceMaskedByRuntimeException(final String siteWebUrl, final String requestUrl,
                                                            final File file, final Boolean isNeedEncode) {

        String result;

        // A null file is logged with an empty name; the file itself is still passed on unchanged
        // to the helper.
        String fileName = Objects.nonNull(file) ? file.getName() : "";
        getSessionFactory().debug("Starting upload: HTTP POST: URL: {}, filename: {}", requestUrl, fileName);

        if (StringUtils.isEmpty(SessionUtil.getClientSecret(getSessionFactory()))) {

            // Without a client secret, the token comes from the OAuth2 gate for the site's base
            // URL without forcing a refresh. It is fetched before handleError runs, so a failure
            // here is not routed through the error handler.
            String accessToken = getSessionFactory().getGateFactory()
                    .getOAuth2Gate().authorizationToken(false, SharePointUtils.getBaseSiteUrl(siteWebUrl), null);

            result = handleError(() -> sharePointOnlineHelper
                    .uploadResourceMaskedByRuntimeException(
                            accessToken,
                            requestUrl,
                            file,
                            isNeedEncode
                    )
            );
        } else {
            // With a client secret, the helper receives the token pair and the form digest value
            // rather than isNeedEncode.
            result = handleError(() ->
                    sharePointOnlineHelper
                            .uploadResourceMaskedByRuntimeException(
                                    getCurrentAccessToken(siteWebUrl),
                                    requestUrl,
                                    file,
                                    getFormDigestValue(siteWebUrl))
            );
        }

        getSessionFactory().debug("Upload has been successfully executed: HTTP POST: URL: {}, filename: {}", requestUrl, fileName);

        return result;
    }

    protected void delete(final String siteWebUrl, final String requestUrl) {

        getSessionFactory().debug("Starting: HTTP DELETE: URL: {}", requestUrl);

        // The token is obtained before the form digest, so one refresh flag results in a single
        // forced token fetch; the lambda returns null only to satisfy handleError's
        // value-returning signature.
        handleError(() -> {
            sharePointOnlineHelper.delete(getCurrentAccessToken(siteWebUrl), getFormDigestValue(siteWebUrl), requestUrl);
            return null;
        });

        getSessionFactory().debug("Has been successfully executed: HTTP DELETE: URL: {}", requestUrl);
    }
}
