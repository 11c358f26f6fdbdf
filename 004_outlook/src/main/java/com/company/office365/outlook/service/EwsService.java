/*
 * Wraps an Exchange Web Services client so that every call is timed, recorded in a statistic and
 * retried in two cases: when EWS refuses a stale access token, and when the response XML cannot be
 * parsed. processHttpErrorResponse turns a 401 or 403 into an EwsHttpErrorException and, for a
 * 401, may force a token renewal first. The next attempt then goes through prepareHttpWebRequest,
 * which writes the current token into the Authorization header. Renewals are coordinated across
 * all instances through static maps keyed by a token digest, guarded by a fixed set of lock
 * stripes. After a parsing error, the applySanitizing flag makes prepareHttpWebRequest wrap the
 * response stream in SanitizingXml, which drops characters that XML 1.0 forbids.
 */
package com.company.office365.outlook.service;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.util.EwsUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.ArrayUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThrowableUtils;
import com.ctc.wstx.exc.WstxParsingException;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.service.MessageDisposition;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.enumeration.service.error.ServiceErrorHandling;
import microsoft.exchange.webservices.data.core.exception.http.EWSHttpException;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.request.HttpWebRequest;
import microsoft.exchange.webservices.data.core.response.CreateAttachmentResponse;
import microsoft.exchange.webservices.data.core.response.FindItemResponse;
import microsoft.exchange.webservices.data.core.response.GetAttachmentResponse;
import microsoft.exchange.webservices.data.core.response.GetItemResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.Grouping;
import microsoft.exchange.webservices.data.search.ViewBase;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.FolderChange;
import microsoft.exchange.webservices.data.sync.ItemChange;

import org.apache.http.impl.client.CloseableHttpClient;

public class EwsService extends ExchangeService {

    /**
     * One shared statistic for all EWS calls. Each attempt made by applySanitizing adds its
     * elapsed time to it, with that operation's trace text.
     */
    private static final Statistic EXEC_STAT = ManagementStatistic.createStatistic("EWS-API", StatisticGroup.REST);
    static final String X_MS_DIAGNOSTICS_HEADER = "x-ms-diagnostics";
    /**
     * Thirty minutes, that is 1,800,000 ms. A token renewed within this window that is refused
     * again is not renewed a second time.
     */
    static final long FRESH_TOKEN_MILLIS = TimeUnit.MINUTES.toMillis(30L);
    /**
     * Two retries allow at most three calls of one operation because of token refusals.
     */
    static final int MAX_TOKEN_RETRIES = 2;
    /**
     * One minute, that is 60,000 ms. For this long a failed renewal of a token is returned again
     * instead of being attempted again.
     */
    static final long FAILED_RENEWAL_REUSE_MILLIS = TimeUnit.MINUTES.toMillis(1L);
    /**
     * Maps the digest of each token obtained by a forced renewal to the time of that renewal. It
     * is static, so it is shared by every instance, and entries older than FRESH_TOKEN_MILLIS are
     * pruned on each new renewal.
     */
    private static final ConcurrentMap<String, Long> RENEWED_TOKENS = new ConcurrentHashMap<>();
    /**
     * Maps the digest of a refused token to its last renewal failure. Entries older than
     * FAILED_RENEWAL_REUSE_MILLIS are pruned each time a new failure is stored.
     */
    private static final ConcurrentMap<String, FailedRenewal> FAILED_RENEWALS = new ConcurrentHashMap<>();
    private static final int RENEWAL_LOCK_STRIPES = 256;
    /**
     * Renewals of the same token digest always map to the same monitor, so they run one at a time.
     * Different tokens usually map to different monitors and do not block each other.
     */
    private static final Object[] RENEWAL_LOCKS = IntStream.range(0, RENEWAL_LOCK_STRIPES)
            .mapToObj(i -> new Object())
            .toArray();

    /**
     * Supplies the tokens, the command mode, profiling, measurement and logging for this service.
     */
    private final SessionFactory<?, ?> sessionFactory;
    // Set while an operation is retried after an XML parsing error, so that the
    // response is read through SanitizingXml; see applySanitizing / prepareHttpWebRequest.
    private boolean applySanitizing = false;

    public EwsService(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
        // The HTTP client is replaced with one built by RestUtil, and every request of this
        // service is sent through it.
        this.httpClient = (CloseableHttpClient) RestUtil.createHttpClient();
        // Requests authenticate with the bearer header alone; without this flag the EWS client
        // refuses to send a request that has no credentials object.
        setUseDefaultCredentials(true);
    }

    /**
     * Runs an EWS operation, measuring every attempt. It is retried on a
     * refused stale token and, after an XML parsing error, with the
     * sanitizing decoder. The per-request {@link #applySanitizing} flag is
     * always cleared afterwards.
     */
    private <T> T applySanitizing(Callable<T> operation, MeasureType measureType, String traceParams, int count) throws Exception {
        try {
            // attempts counts parsing errors only. tokenRetries counts stale-token retries only,
            // so the two limits apply independently.
            int attempts = 0;
            int tokenRetries = 0;
            while (true) {
                // The start time is taken for each attempt, so failed attempts are measured as
                // well, each on its own.
                long start = DatetimeUtils.nowMillis();
                try {
                    return operation.call();
                } catch (Exception e) {
                    // A refused stale token is retried as it is: the renewal has already happened
                    // in processHttpErrorResponse, and the next request picks up the new token.
                    if (tokenRetries < MAX_TOKEN_RETRIES && isRenewedTokenRefusal(e)) {
                        tokenRetries++;
                        continue;
                    }
                    Throwable reason = ThrowableUtils.getReason(e);
                    // Only the first two parsing errors are retried. Without profiling, the first
                    // error retries unchanged with attempts going 0 to 1, and the second sets the
                    // flag, so the third try is sanitized. Once the flag is set, any further
                    // parsing error is rethrown.
                    if (reason instanceof WstxParsingException && !applySanitizing) {
                        // sanitizing is enabled on the second parsing error, or at once when profiling
                        applySanitizing = attempts++ == 1
                                || sessionFactory.isProfiling();
                        continue;
                    }
                    throw e;
                } finally {
                    // Runs after the success, the retry or the throw alike, with count giving the
                    // number of objects the call handled.
                    sessionFactory.measure(measureType).calcInteractionTime(start, count);
                    ManagementStatistic.updateStatistic(EXEC_STAT, DatetimeUtils.nowMillis() - start, traceParams);
                }
            }
        } finally {
            // Clearing the flag here keeps a sanitized retry from carrying over to the next
            // operation on this instance.
            applySanitizing = false; // Reset sanitizing
        }
    }

    /**
     * Re-runs a request that EWS refused on a stale token so it picks up the
     * renewed access token, instead of failing after a single attempt. At
     * most {@link #MAX_TOKEN_RETRIES} retries are made, and only such a
     * refusal is retried.
     */
    private <T> T retryOnRenewedToken(Callable<T> operation) throws Exception {
        // Unlike applySanitizing, this loop neither measures the calls nor handles parsing errors.
        int tokenRetries = 0;
        while (true) {
            try {
                return operation.call();
            } catch (Exception e) {
                if (tokenRetries < MAX_TOKEN_RETRIES && isRenewedTokenRefusal(e)) {
                    tokenRetries++;
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Whether the failure is an EWS refusal of a stale token, so that
     * re-attempting with the renewed token may succeed.
     */
    private static boolean isRenewedTokenRefusal(Exception e) {
        // The result is null when e carries no EwsHttpErrorException, and then the answer is
        // false, so other failures are never retried.
        EwsHttpErrorException ews = EwsHttpErrorException.find(e);
        return Objects.nonNull(ews) && ews.isStaleTokenRejected();
    }

    @Override
    public HttpWebRequest prepareHttpWebRequest() throws ServiceLocalException, URISyntaxException {
        // The header is written only when the service already carries an Authorization header. It
        // is done before super.prepareHttpWebRequest, which builds the request from the service
        // headers.
        if (getHttpHeaders().containsKey("Authorization")) {
            // Put the current token into the authorization header
            EwsUtil.addHeaderToken(sessionFactory, this);
        }

        HttpWebRequest request = super.prepareHttpWebRequest();

        // The response is read through the sanitizing decoder only on a retry after an XML
        // parsing error, and neither in recovery mode nor when disabled by the property.
        if (!applySanitizing
                || Objects.equals(sessionFactory.getCommand(), PrimaryProtocolExtender.Command.RECOVER)
                || ApplicationContextProvider.getBoolProperty("disableSanitizingXml")) {
            // The plain request is used unless this is a sanitizing retry. It is also used in
            // RECOVER mode or when the disableSanitizingXml property is true.
            return request;
        }

        // A delegating wrapper in which every method passes straight to request, except
        // getInputStream, which wraps the stream, and close.
        return new HttpWebRequest() {

            private InputStream inputStream;

            @Override
            public void prepareConnection() {
                request.prepareConnection();
            }

            @Override
            public Map<String, String> getResponseHeaders() throws EWSHttpException {
                return request.getResponseHeaders();
            }

            @Override
            public String getContentEncoding() throws EWSHttpException {
                return request.getContentEncoding();
            }

            @Override
            public String getResponseContentType() throws EWSHttpException {
                return request.getResponseContentType();
            }

            @Override
            public int getResponseCode() throws EWSHttpException {
                return request.getResponseCode();
            }

            @Override
            public String getResponseText() throws EWSHttpException {
                return request.getResponseText();
            }

            @Override
            public String getResponseHeaderField(String headerName) throws EWSHttpException {
                return request.getResponseHeaderField(headerName);
            }

            @Override
            public Map<String, String> getRequestProperty() throws EWSHttpException {
                return request.getRequestProperty();
            }

            @Override
            public InputStream getInputStream() throws EWSHttpException, IOException {
                // Each call makes a new decoder over the underlying stream and keeps the latest
                // one, so that close can close it.
                inputStream = new SanitizingXml(request.getInputStream());
                return inputStream;
            }

            @Override
            public InputStream getErrorStream() throws EWSHttpException {
                // The error stream is passed through unsanitized
                return request.getErrorStream();
            }

            @Override
            public OutputStream getOutputStream() throws EWSHttpException {
                return request.getOutputStream();
            }

            @Override
            public void close() throws IOException {
                // The underlying request is closed first, then the sanitizing reader, if one was
                // created.
                request.close();
                StreamUtils.close(inputStream);
            }

            @Override
            public int executeRequest() throws EWSHttpException, IOException {
                return request.executeRequest();
            }
        };
    }

    @Override
    public void processHttpErrorResponse(HttpWebRequest httpWebResponse, Exception webException) throws Exception {
        // Enrich a 401/403 with the EWS correlation data and rethrow it;
        // a 401 on an already-renewed (fresh) token is surfaced without
        // attempting another renewal, which keeps the flow bounded.
        super.processHttpErrorResponse(httpWebResponse, webException);

        // Other status codes return here, so only 401 and 403 produce an EwsHttpErrorException
        // from this method.
        int responseCode = httpWebResponse.getResponseCode();
        if (responseCode != 401 && responseCode != 403) {
            return;
        }

        // The refused token is read from the outgoing request and renewed
        // unless it was renewed recently.
        boolean freshTokenRefused = false;
        Exception renewalFailure = null;
        // Only a 401 leads to a renewal; a 403 is reported with renewed false. For example, a 401
        // for a token renewed ten minutes ago gives freshTokenRefused true, so no renewal is made,
        // the fresh-token warning is logged and the exception is thrown.
        if (responseCode == 401) {
            String refusedToken = getRequestToken(httpWebResponse);
            freshTokenRefused = isRenewedRecently(refusedToken);
            if (!freshTokenRefused) {
                renewalFailure = renewToken(refusedToken);
            }
        }
        // renewed is true only for a 401 where renewToken returned null. That includes the case
        // where another request had already replaced the token.
        boolean renewed = responseCode == 401 && !freshTokenRefused && Objects.isNull(renewalFailure);
        // A header that cannot be read is passed as null; see getResponseHeader.
        EwsHttpErrorException cause = new EwsHttpErrorException(webException, responseCode,
            getResponseHeader(httpWebResponse, "request-id"),
            getResponseHeader(httpWebResponse, X_MS_DIAGNOSTICS_HEADER),
            getResponseHeader(httpWebResponse, "WWW-Authenticate"),
            renewed);
        // Exactly one message is logged, matching the outcome computed above. A renewal failure is
        // attached to the thrown exception as a suppressed exception.
        if (renewed) {
            sessionFactory.info("EWS refused the token, the next request takes a renewed one ({})", cause.getDiagnostics());
        } else if (Objects.nonNull(renewalFailure)) {
            cause.addSuppressed(renewalFailure);
            sessionFactory.warn("EWS refused the token and no new token could be obtained ({}): {}",
                    cause.getDiagnostics(), renewalFailure.getMessage());
        } else if (freshTokenRefused) {
            sessionFactory.warn("EWS refused a token renewed less than {} min ago, so EWS is disabled or blocked for the app or the mailbox ({})",
                    TimeUnit.MILLISECONDS.toMinutes(FRESH_TOKEN_MILLIS), cause.getDiagnostics());
        } else {
            sessionFactory.warn("EWS refused the request ({})", cause.getDiagnostics());
        }
        // The exception is always thrown, even after a successful renewal; the retry loops catch
        // it and run the call again.
        throw cause;
    }

    /**
     * The bearer token actually used for the outgoing request, as the service
     * header may be refreshed during a renewal; falls back to the service
     * header when the request does not carry one.
     */
    private String getRequestToken(HttpWebRequest request) {
        // Any failure reading the request headers is ignored and falls through to the header of
        // the service.
        try {
            Map<String, String> headers = request.getRequestProperty();
            if (Objects.nonNull(headers)) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Header names are compared without regard to case, so a header sent as
                    // "authorization" is found as well.
                    if ("Authorization".equalsIgnoreCase(header.getKey())) {
                        return header.getValue();
                    }
                }
            }
        } catch (Exception e) {
            CommonException.ignore(e);
        }
        return getHttpHeaders().get("Authorization");
    }

    /**
     * Returns null when the header is missing or cannot be read, so that building the exception
     * never fails on diagnostics.
     */
    private static String getResponseHeader(HttpWebRequest response, String headerName) {
        try {
            return response.getResponseHeaderField(headerName);
        } catch (Exception e) {
            CommonException.ignore(e);
            return null;
        }
    }

    /**
     * Forces a renewal of the access token that EWS just refused, unless the
     * token in use has already been replaced. Only one renewal of the same
     * token runs at a time, and a recent renewal failure is reused instead
     * of renewing again.
     *
     * @return the failure met while trying to obtain a fresh token, or
     * {@code null} when another token is in effect now
     */
    private Exception renewToken(String refusedToken) {
        // obtainToken with false does not force a renewal. If its answer differs from the refused
        // token, another request has already replaced the token and nothing is done. Failures of
        // that call, or of computing the digest, are returned by the outer catch.
        try {
            // Without forcing a renewal, check whether the refused token is still the current one
            if (!Objects.equals(EwsUtil.obtainToken(sessionFactory, false), refusedToken)) {
                return null; // someone already renewed it
            }
            // A lock striped by the token digest lets only one request renew the same token
            String tokenDigest = digest(String.valueOf(refusedToken));
            // A null token is digested as the text "null", so such refusals share one stripe and
            // one failure entry. floorMod keeps the index within 0..255 even for a negative hash.
            synchronized (RENEWAL_LOCKS[Math.floorMod(tokenDigest.hashCode(), RENEWAL_LOCK_STRIPES)]) {
                try {
                    // The check is repeated under the lock, because another thread may have
                    // finished a renewal while this one was waiting.
                    String currentToken = EwsUtil.cachedToken(sessionFactory);
                    if (Objects.nonNull(currentToken) && !Objects.equals(currentToken, refusedToken)) {
                        return null; // someone already renewed it
                    }
                    FailedRenewal failed = FAILED_RENEWALS.get(tokenDigest);
                    // A failure stored at most 60,000 ms ago is returned again, so that concurrent
                    // refusals of the same token do not each start a renewal.
                    if (Objects.nonNull(failed) && DatetimeUtils.nowMillis() - failed.failedAt <= FAILED_RENEWAL_REUSE_MILLIS) {
                        return failed.failure;
                    }
                    // obtainToken with true forces a new token. It runs while the lock is held, so
                    // other refusals of this token wait for the result.
                    String renewed = EwsUtil.obtainToken(sessionFactory, true);
                    long now = DatetimeUtils.nowMillis();
                    // Stale entries are pruned before the new one is added, so the map keeps only
                    // renewals from the last 30 minutes.
                    RENEWED_TOKENS.values().removeIf(at -> now - at > FRESH_TOKEN_MILLIS);
                    RENEWED_TOKENS.put(digest(renewed), now);
                    return null;
                } catch (Exception renewalException) {
                    long now = DatetimeUtils.nowMillis();
                    // Stale failures are pruned and this one replaces any older entry for the same
                    // token.
                    FAILED_RENEWALS.values().removeIf(
                            f -> now - f.failedAt > FAILED_RENEWAL_REUSE_MILLIS);
                    FAILED_RENEWALS.put(tokenDigest, new FailedRenewal(now, renewalException));
                    return renewalException;
                }
            }
        } catch (Exception registrationException) {
            return registrationException;
        }
    }

    /** A renewal attempt failure remembered to dedupe the storm of renewals. */
    private static final class FailedRenewal {
        /**
         * The time of the failed attempt, in the clock of DatetimeUtils.nowMillis.
         */
        private final long failedAt;
        private final Exception failure;

        private FailedRenewal(long failedAt, Exception failure) {
            this.failedAt = failedAt;
            this.failure = failure;
        }
    }

    /**
     * Whether the given bearer token was renewed within the freshness window
     * opened by a successful renewal. Such a token being refused again means
     * that EWS is turned off or blocked for the mailbox or the application,
     * so a further renewal is skipped.
     */
    static boolean isRenewedRecently(String token) {
        // An empty or null token never counts as renewed.
        if (StringUtils.isEmpty(token)) {
            return false;
        }
        // Because the map stores digests, the token is digested again for the lookup. A renewal
        // exactly 30 minutes old still counts as fresh, since the comparison uses <=.
        Long renewedAt = RENEWED_TOKENS.get(digest(token));
        return Objects.nonNull(renewedAt) && DatetimeUtils.nowMillis() - renewedAt <= FRESH_TOKEN_MILLIS;
    }

    private static String digest(String token) {
        try {
            // The maps keep a Base64 SHA-256 digest of 44 characters instead of the token itself.
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw CommonException.build(e);
        }
    }

    @Override
    public FindFoldersResults findFolders(FolderId parentFolderId, SearchFilter searchFilter, FolderView view) throws Exception {
        // Single-object calls pass a count of 1 for the measurement.
        return applySanitizing(() -> super.findFolders(parentFolderId, searchFilter, view), MeasureType.EWS_FIND_FOLDERS, "findFolders(FolderId, SearchFilter, FolderView)", 1);
    }

    @Override
    public FindFoldersResults findFolders(FolderId parentFolderId, FolderView view) throws Exception {
        return applySanitizing(() -> super.findFolders(parentFolderId, view), MeasureType.EWS_FIND_FOLDERS, "findFolders(FolderId, FolderView)", 1);
    }

    @Override
    public <TItem extends Item> ServiceResponseCollection<FindItemResponse<TItem>> findItems(
            Iterable<FolderId> parentFolderIds, SearchFilter searchFilter, String queryString,
            ViewBase view, Grouping groupBy, ServiceErrorHandling errorHandlingMode) throws Exception {
        // The measured count is the number of parent folders, not the number of items found.
        return applySanitizing(() -> super.findItems(parentFolderIds, searchFilter, queryString, view, groupBy, errorHandlingMode),
                MeasureType.EWS_FIND_ITEMS, "findItems(Iterable, SearchFilter, String, ViewBase, Grouping, ServiceErrorHandling)", getSize(parentFolderIds));
    }

    @Override
    public ServiceResponseCollection<ServiceResponse> createItems(Collection<Item> items, FolderId parentFolderId, MessageDisposition messageDisposition, SendInvitationsMode sendInvitationsMode) throws Exception {
        // The count is the number of items sent; getSize requires the argument to be a Collection
        // or a FindItemsResults.
        return applySanitizing(() -> super.createItems(items, parentFolderId, messageDisposition, sendInvitationsMode),
                MeasureType.EWS_CREATE_ITEMS, "createItems(Items, FolderId, MessageDisposition, SendInvitationsMode)", getSize(items));
    }

    @Override
    public void createItem(Item item, FolderId parentFolderId, MessageDisposition messageDisposition, SendInvitationsMode sendInvitationsMode) throws Exception {
        applySanitizing(() -> {
            super.createItem(item, parentFolderId, messageDisposition, sendInvitationsMode);
            return null;
        }, MeasureType.EWS_CREATE_ITEM, "createItem(Item, FolderId, MessageDisposition, SendInvitationsMode)", 1);
    }

    @Override
    public ServiceResponseCollection<CreateAttachmentResponse> createAttachments(String parentItemId, Iterable<Attachment> attachments) throws Exception {
        return applySanitizing(() -> super.createAttachments(parentItemId, attachments), MeasureType.EWS_CREATE_ATTACHMENTS, "createAttachments(String, Iterable)", getSize(attachments));
    }

    @Override
    public ServiceResponseCollection<ServiceResponse> loadPropertiesForItems(Iterable<Item> items, PropertySet propertySet) throws Exception {
        return applySanitizing(() -> super.loadPropertiesForItems(items, propertySet), MeasureType.EWS_LOAD_ITEM_ALL,
                "loadPropertiesForItems(Iterable, PropertySet)", getSize(items));
    }

    @Override
    public ServiceResponseCollection<ServiceResponse> internalLoadPropertiesForItems(Iterable<Item> items, PropertySet propertySet, ServiceErrorHandling errorHandling) throws Exception {
        return applySanitizing(() -> super.internalLoadPropertiesForItems(items, propertySet, errorHandling),
                MeasureType.EWS_LOAD_ITEM, "internalLoadPropertiesForItems(Items, PropertySet, ServiceErrorHandling)", getSize(items));
    }

    @Override
    public ServiceResponseCollection<GetItemResponse> bindToItems(Iterable<ItemId> itemIds, PropertySet propertySet) throws Exception {
        return applySanitizing(() -> super.bindToItems(itemIds, propertySet), MeasureType.EWS_BIND, "bindToItems(Iterable, PropertySet)", getSize(itemIds));
    }

    @Override
    public Item bindToItem(ItemId itemId, PropertySet propertySet) throws Exception {
        return applySanitizing(() -> super.bindToItem(itemId, propertySet), MeasureType.EWS_BIND, "bindToItem(ItemId, PropertySet)", 1);
    }

    @Override
    public ServiceResponseCollection<GetAttachmentResponse> getAttachments(
            Attachment[] attachments, BodyType bodyType, Iterable<PropertyDefinitionBase> additionalProperties)
                throws Exception {
            // The count is the array length, so attachments must not be null here.
            return applySanitizing(() -> super.getAttachments(attachments, bodyType, additionalProperties),
                    MeasureType.EWS_LOAD_ATTACHMENT, "getAttachments(Attachment[], BodyType, AdditionalProperties)", attachments.length);
    }

    @Override
    public void getAttachment(Attachment attachment, BodyType bodyType, Iterable<PropertyDefinitionBase> additionalProperties) throws Exception {
        // Retry on a renewed token like the other read-only flows.
        retryOnRenewedToken(() -> {
            // The lambda returns null only to fit Callable; the value is discarded.
            super.getAttachment(attachment, bodyType, additionalProperties);
            return null;
        });
    }

    @Override
    public Folder bindToFolder(FolderId folderId, PropertySet propertySet) throws Exception {
        // These folder and sync calls get token retries only; they are neither measured nor
        // sanitized.
        return retryOnRenewedToken(() -> super.bindToFolder(folderId, propertySet));
    }

    @Override
    public void loadPropertiesForFolder(Folder folder, PropertySet propertySet) throws Exception {
        retryOnRenewedToken(() -> {
            super.loadPropertiesForFolder(folder, propertySet);
            return null;
        });
    }

    @Override
    public ChangeCollection<ItemChange> syncFolderItems(FolderId syncFolderId, PropertySet propertySet, Iterable<ItemId> ignoredItemIds, int maxChangesReturned, SyncFolderItemsScope syncScope, String syncState) throws Exception {
        return retryOnRenewedToken(() -> super.syncFolderItems(syncFolderId, propertySet, ignoredItemIds, maxChangesReturned, syncScope, syncState));
    }

    @Override
    public ChangeCollection<FolderChange> syncFolderHierarchy(FolderId syncFolderId, PropertySet propertySet, String syncState) throws Exception {
        return retryOnRenewedToken(() -> super.syncFolderHierarchy(syncFolderId, propertySet, syncState));
    }

    /**
     * For a FindItemsResults the count is its item list. Any other argument is cast to Collection
     * and its size is used.
     */
    private int getSize(Iterable<?> items) {
        if (items instanceof FindItemsResults) {
            return ((FindItemsResults<?>) items).getItems().size();
        } else {
            return ((Collection<?>) items).size();
        }
    }

    /**
     * Reads a UTF-8 XML stream, dropping characters that are illegal in XML 1.0
     * and numeric character references to such characters.
     */
    static class SanitizingXml extends InputStream {

        /**
         * Group 1 captures the digits of a hexadecimal reference such as &#x1F;, and group 2 those
         * of a decimal one such as &#31;.
         */
        private static final Pattern INVALID_CHARACTERS_PATTERN = Pattern.compile("&#x([0-9a-fA-F]+);|&#(\\d+);", Pattern.CASE_INSENSITIVE);

        private final Reader reader;
        /**
         * Bytes of the current sanitized chunk in UTF-8; beginIndex is the next byte to return
         * from it.
         */
        private byte[] buffer = new byte[0];
        // A numeric character reference may be split across two reads; hold back
        // an incomplete trailing reference until the next fill completes it.
        private String tail = "";
        private int beginIndex = 0;
        // Set once the reader is exhausted, so that an empty chunk before then does not end the stream.
        private boolean endOfStream = false;
        // A high surrogate that ended the previous read, kept to be joined with its low surrogate.
        private char heldSurrogate = 0;

        public SanitizingXml(InputStream inputStream) {
            // The stream is decoded as UTF-8 and re-encoded as UTF-8 in fillBuffer, so characters
            // that are kept leave as the same bytes.
            this.reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        }

        @Override
        public int read() throws IOException {
            // A new chunk is read only when the current one is used up; the stream ends once the
            // reader is exhausted and no bytes remain.
            while (beginIndex >= buffer.length) {
                if (endOfStream) {
                    return -1;
                }
                fillBuffer();
            }
            // Masking with 0xFF returns the byte as 0..255, as InputStream.read requires, instead
            // of a negative value.
            return buffer[beginIndex++] & 0xFF;
        }

        private void fillBuffer() throws IOException {
            // Each fill reads at most 1024 chars and replaces the previous buffer.
            beginIndex = 0;
            buffer = ArrayUtils.emptyByte();
            char[] charBuffer = new char[1024];
            int offset = 0;
            if (Character.isHighSurrogate(heldSurrogate)) {
                charBuffer[offset++] = heldSurrogate;
                heldSurrogate = 0;
            }
            int charsRead = reader.read(charBuffer, offset, charBuffer.length - offset);
            endOfStream = charsRead == -1;
            // The stream ends only when the reader is exhausted and no held-back text remains.
            if (charsRead == -1 && tail.isEmpty()) {
                return;
            }
            charsRead = endOfStream ? 0 : charsRead + offset;
            if (charsRead > 0 && Character.isHighSurrogate(charBuffer[charsRead - 1])) {
                heldSurrogate = charBuffer[--charsRead];
            }
            // Iterate by code point so that surrogate pairs are kept whole;
            // characters invalid in XML are dropped.
            StringBuilder sb = new StringBuilder(tail);
            tail = "";
            for (int i = 0; i < charsRead; ) {
                // Passing charsRead as the limit keeps codePointAt from reading past the chars
                // actually read. A high surrogate at the end of the chunk is held for the next read.
                int cp = Character.codePointAt(charBuffer, i, charsRead);
                int charLen = Character.charCount(cp);
                if (isValidXmlChar(cp)) {
                    sb.appendCodePoint(cp);
                }
                i += charLen;
            }
            String text = sb.toString();
            // References are checked only when the text contains an ampersand. The held-back tail
            // from the previous fill is already at the front of sb, so a reference split across
            // two reads is matched whole here.
            if (text.indexOf('&') != -1) {
                text = sanitizeXml(text);
                // Hold back an ampersand within the last 10 chars, as its reference
                // may continue in the next chunk.
                int lastAmpersand = text.indexOf('&', Math.max(0, text.length() - 10));
                // For example, text ending in "&#x1" keeps "&#x1" as the tail, and the next fill
                // prepends it to the new chars.
                if (lastAmpersand != -1) {
                    tail = text.substring(lastAmpersand);
                    text = text.substring(0, lastAmpersand);
                }
            }
            // The kept text, without the tail, becomes the bytes returned by read.
            buffer = text.getBytes(StandardCharsets.UTF_8);
        }

        private String sanitizeXml(String input) {
            Matcher matcher = INVALID_CHARACTERS_PATTERN.matcher(input);
            StringBuffer result = new StringBuffer();

            // Only complete references ending in ";" match; other ampersands such as &amp; are not
            // touched.
            while (matcher.find()) {
                String hex = matcher.group(1);
                String dec = matcher.group(2);

                int codePoint = -1;
                if (hex != null) {
                    codePoint = Integer.parseInt(hex, 16); // base: Hex
                } else if (dec != null) {
                    codePoint = Integer.parseInt(dec);  // base: Dec
                }

                if (isValidXmlChar(codePoint)) {
                    // A valid reference is copied unchanged. It holds no "$" or "\", so
                    // appendReplacement treats it literally.
                    matcher.appendReplacement(result, matcher.group());
                } else {
                    // Remove the reference to an invalid char
                    matcher.appendReplacement(result, "");
                }
            }
            matcher.appendTail(result);

            return result.toString();
        }

        private boolean isValidXmlChar(int codePoint) {
            // Code points ending in FFFE or FFFF are rejected in any plane; for example 0x1FFFE is
            // refused even though it lies in the range 0x10000..0x10FFFF. The value -1, used when
            // no group matched, is rejected here as well.
            if ((codePoint & 0xFFFF) == 0xFFFE || (codePoint & 0xFFFF) == 0xFFFF) {
                return false;
            }

            // Characters allowed in XML 1.0
            return codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD ||
                    (codePoint >= 0x20 && codePoint <= 0xD7FF) ||
                    (codePoint >= 0xE000 && codePoint <= 0xFFFD) ||
                    (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
        }

        @Override
        public void close() throws IOException {
            // Closing the reader also closes the InputStreamReader and the wrapped response
            // stream.
            reader.close();
        }
    }
}
