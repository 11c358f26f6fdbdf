/*
 * Obtains and caches OAuth2 access tokens for a session from a tenant login endpoint and checks
 * which permissions a token carries. clientCredentials builds form parameters with getProperties,
 * turns their string form into a long key, and returns the cached TokenInfo unless it is missing,
 * expired or a refresh is forced. Otherwise it posts a form request, adding a signed certificate
 * assertion when a client certificate exists, runs it on a shared daemon pool with a timeout, maps
 * two known error cases to specific exception ids, stamps an absolute expiry and caches the
 * result. The cache and the pool are static, so every instance shares tokens that have the same
 * parameters.
 */
package com.company.office365.outlook.gate.impl;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.GrantType;
import com.company.core.data.SessionFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;
import com.company.core.util.RestUtil;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class MSGraphOAuth2GateImpl implements OAuth2Gate<TokenInfo>  {

    /**
     * These error strings and codes are matched against the token response in clientCredentials to
     * choose a more specific exception id.
     */
    private static final String ERROR_INVALID_CLIENT_GRANT = "invalid_grant";
    private static final String ERROR_NOT_CONSENTED_CLIENT_ID = "AADSTS65001";

    private static final String ERROR_INVALID_CLIENT_SECRET = "invalid_client";
    private static final long E_CODE_SECRET_KEY_EXPIRED = 7000222L;

    /**
     * Number of minutes obtainToken waits for one token response before cancelling it.
     */
    private static final long TOKEN_REQUEST_TIMEOUT_MIN = 3;

    private static final int MAX_CONCURRENT_TOKEN_REQUESTS = 32;
    private static final ExecutorService TOKEN_REQUEST_EXECUTOR;
    static {
        final AtomicInteger index = new AtomicInteger(0);
        // Core and maximum size are both 32 and the LinkedBlockingQueue is unbounded, so the pool
        // never grows past 32 threads and extra requests wait in the queue instead of being
        // rejected; threads are daemons numbered through the shared counter.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_CONCURRENT_TOKEN_REQUESTS, MAX_CONCURRENT_TOKEN_REQUESTS, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), run -> {
            final Thread thread = new Thread(run, "oauth2-token-request-" + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        // Lets even core threads end after 60 idle seconds, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        TOKEN_REQUEST_EXECUTOR = executor;
    }

    /**
     * Property key prefix for this session, used to look up the login URI, scope and resource
     * settings.
     */
    private final String prefix;
    /**
     * Source of the tenant id, client credentials, certificate and logging for this gate.
     */
    private final SessionFactory<?, ?> sessionFactory;

    /**
     * Shared by all instances and keyed by a long derived from the request parameters, so sessions
     * with the same client id, grant, scope, secret and credentials share one token; within this
     * class entries are only overwritten, never removed.
     */
    private static final ConcurrentMap<Long, TokenInfo> CACHED_TOKEN = new ConcurrentHashMap<>();

    public MSGraphOAuth2GateImpl(SessionFactory<?, ?> sessionFactory) {
        this.prefix = SessionUtil.getPropertyPrefix(sessionFactory);
        this.sessionFactory = sessionFactory;
    }

    @Override
    public boolean hasPermission(String... permissions) {
        // Takes the access token from get with no resource and the client-credentials grant, then
        // returns true if it holds any one of the permissions.
        return hasPermissions(get(null, GrantType.CLIENT_CREDENTIALS).getAccessToken(), permissions);
    }

    @Override
    public boolean hasPermissions(String token, String... permissions) {
        final List<String> roles = getRoles(token);
        // The first match returns true at once; only when none match are the token's permissions
        // logged next to the required ones.
        for (String permission : permissions) {
            if (roles.contains(permission)) {
                return true;
            }
        }
        sessionFactory.info("Permissions \"{}\", required \"{}\"", roles, permissions);
        return false;
    }

    private List<String> getRoles(String token) {
        // Reads claims only, because JWT.decode does not check the signature. roles is read as a
        // list first; if it is absent, scp is split on single spaces, so "Mail.Read User.Read"
        // gives two entries; with neither claim the list is empty and hasPermissions returns
        // false.
        final DecodedJWT decode = JWT.decode(SessionUtil.getJwtOnly(token));
        Claim claim = decode.getClaim("roles");
        if (!claim.isNull() && !claim.isMissing()) {
            return claim.asList(String.class);
        }
        claim = decode.getClaim("scp");
        if (!claim.isNull() && !claim.isMissing()) {
            return Stream.of(claim.asString().split(" ")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public TokenInfo clientCredentials(boolean forceUpdate, String resource, GrantType grantType) {
        // Same default as cachedAuthorizationToken, so both compute the same cache key for a null
        // grant.
        if (Objects.isNull(grantType)) {
            grantType = GrantType.CLIENT_CREDENTIALS;
        }

        final String uri = ApplicationContextProvider.getRequiredProperty(String.format("%s.oauth.login.uri", prefix));
        // The configured URI must contain a %s placeholder, which String.format fills with the
        // tenant id on the next step.
        if (!uri.contains("%s")) {
            throw CommonException.build("Incorrect auth URI. The URL must contain the '%s' pattern to replace the tenant identifier.");
        }

        final String url = String.format(uri, SessionUtil.getTenantId(sessionFactory));

        final MultiValueMap<String, String> props = getProperties(resource, grantType, sessionFactory, prefix);

        // The key is taken before any client assertion is added, and each assertion has a fresh
        // jti, so the key stays stable from call to call and matches the one
        // cachedAuthorizationToken computes.
        final long hash = StringUtils.hash64(props.toString());

        TokenInfo tokenInfo = CACHED_TOKEN.get(hash);
        // && binds tighter than ||, so this reads as forceUpdate or (cached and expired);
        // getExpiresIn holds the absolute epoch-millis deadline set below, not a lifetime in
        // seconds.
        if (forceUpdate || Objects.nonNull(tokenInfo) && (DatetimeUtils.nowMillis() > tokenInfo.getExpiresIn())) {
            String refreshTokenMessage = "Token expired for \"{}\" => \"{}\"";
            if(forceUpdate) {
                refreshTokenMessage = "Force token refresh for \"{}\" => \"{}\"";
            }

            sessionFactory.info(refreshTokenMessage, resource, grantType);
            // Clearing the local value forces the fetch below; the old entry stays in the map
            // until it is replaced.
            tokenInfo = null;
        }

        if (Objects.isNull(tokenInfo)) {
            sessionFactory.info("OAuth2 URL: {}", url);
            sessionFactory.info("Obtain token for \"{}\" => \"{}\"", resource, grantType);

            // Authenticate with a signed client assertion when a client certificate is configured
            if (SessionUtil.getClientCertificate(sessionFactory).length > 0) {
                props.add("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                props.add("client_assertion", createSignedJwt(url, sessionFactory));
            }

            // toSingleValueMap keeps one value per key, and every key here is added only once, so
            // no parameter is lost.
            final List<BasicNameValuePair> body = props.toSingleValueMap().entrySet().stream()
                    .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                    .collect(Collectors.toList());

            // A fresh SessionFactory that shares the caller's request and logger carries the token
            // call, and requestToken clears its cache afterwards, so the caller's own factory is
            // left alone.
            final SessionFactory<?, ?> sf = new SessionFactory<>(sessionFactory.getRequest(), null);
            sf.setLogger(sessionFactory.getLogger());

            GateCriteria criteria = GateCriteria.build(url)
                    .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED_VALUE)
                    .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                    .setDescription("Office365OAuth2Token")
                    .setHttpMethod(HttpMethod.POST)
                    .setBody(body, BodyFormat.FORM)
                    .setGrantType(grantType)
                    .setSessionFactory(sf)
                    .setOAuthRequest(true)
                    .setBypassTenantThrottle(true)
                    .setBypassSessionOwnedClient(true);

            tokenInfo = obtainToken(criteria).getBody();
            // The error is logged first and then thrown with code OAUTH2 and the server's
            // description as the message. Only two cases get a specific id: invalid_client whose
            // error codes include the expired-secret code, and invalid_grant whose description
            // contains the consent code; when neither check passes, no id is set.
            if (StringUtils.notEmpty(tokenInfo.getError())) {
                sessionFactory.error(tokenInfo.getError(), CommonException.build("Obtain token error \"%s - %s\"",
                        tokenInfo.getError(), tokenInfo.getErrorDescription()));
                final CommonException.Builder builder = CommonException.newBuilder();

                if (tokenInfo.getError().equals(ERROR_INVALID_CLIENT_SECRET) && tokenInfo.getErrorCodes().contains(E_CODE_SECRET_KEY_EXPIRED)) {
                    builder.setId(PrimaryProtocolExtender.ErrorCode.EXPIRED_CLIENT_SECRET.getCode());
                }
                if (tokenInfo.getError().equals(ERROR_INVALID_CLIENT_GRANT) && tokenInfo.getErrorDescription().contains(ERROR_NOT_CONSENTED_CLIENT_ID)) {
                    builder.setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode());
                }

                throw builder.setCode(ExceptionCode.OAUTH2)
                        .setMessage(tokenInfo.getErrorDescription())
                        .build();
            }

            final List<String> roles = getRoles(tokenInfo.getAccessToken());
            sessionFactory.info("Token received for \"{}\" => \"{}\", permissions \"{}\"", resource, grantType, roles);

            if (SessionUtil.DEBUGGING_MODE) {
                sessionFactory.info("Token: {}", tokenInfo.getAccessToken());
            }

            // Converts expires_in seconds into an absolute deadline; with 3600 and the current
            // time at 1,000,000 ms the stored value is 3,601,000, which the expiry check above
            // compares with the current time.
            tokenInfo.setExpiresIn(tokenInfo.getExpiresIn() * Constants.MILLIS_IN_SECOND + DatetimeUtils.nowMillis());
            // A token is stored only after a response with no error, so a failed request never
            // overwrites a working entry.
            CACHED_TOKEN.put(hash, tokenInfo);
        }

        return tokenInfo;
    }

    private ResponseEntity<TokenInfo> obtainToken(GateCriteria criteria) {
        // Runs the request on the shared pool so the caller's wait can be capped at
        // TOKEN_REQUEST_TIMEOUT_MIN minutes.
        final Future<ResponseEntity<TokenInfo>> future = TOKEN_REQUEST_EXECUTOR.submit(() -> requestToken(criteria));
        try {
            return future.get(TOKEN_REQUEST_TIMEOUT_MIN, TimeUnit.MINUTES);
        } catch (TimeoutException ex) {
            // cancel(true) interrupts the worker so it does not keep running after the caller
            // stops waiting.
            future.cancel(true);
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.OAUTH2)
                    .setMessage("Timed out obtaining OAuth2 token after %d minute(s), URL: \"%s\"", TOKEN_REQUEST_TIMEOUT_MIN, criteria.getUri())
                    .setCause(ex)
                    .build();
        } catch (ExecutionException ex) {
            // Rethrows the task's own exception when there is one, so callers see the real failure
            // and not the ExecutionException wrapper.
            throw CommonException.cast(Objects.nonNull(ex.getCause()) ? ex.getCause() : ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before rethrowing so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw CommonException.cast(ex);
        }
    }

    /**
     * Runs on a pool thread; the finally block clears the factory's cache whether the call returns
     * or throws.
     */
    static ResponseEntity<TokenInfo> requestToken(GateCriteria criteria) {
        try {
            return RestUtil.result(criteria, TokenInfo.class);
        } finally {
            // Clear request cache data after each request
            criteria.getSessionFactory().clearCache();
        }
    }

    /**
     * Adds parameters in a fixed insertion order, which makes their string form, and so the cache
     * key, repeatable. The scope is the configured scope with the configured resource text
     * replaced by the given resource, so scope "R/.default" with resource property "R" and
     * resource "S" becomes "S/.default", and every occurrence is replaced. client_secret is added
     * only when it is non-empty, and username and password only for the password grant.
     */
    public static MultiValueMap<String, String> getProperties(String resource, GrantType grantType, SessionFactory<?, ?> sessionFactory, String prefix) {
        final MultiValueMap<String, String> props = new LinkedMultiValueMap<>();
        props.add("client_id", SessionUtil.getClientId(sessionFactory));
        props.add("grant_type", grantType.getKey());

        String scope = ApplicationContextProvider.getRequiredProperty(String.format("%s.oauth.scope", prefix));
        if (StringUtils.notEmpty(resource)) {
            scope = scope.replace(ApplicationContextProvider.getRequiredProperty(String.format("%s.oauth.resource", prefix)), resource);
        }
        props.add("scope", scope);

        if (StringUtils.notEmpty(SessionUtil.getClientSecret(sessionFactory))) {
            props.add("client_secret", SessionUtil.getClientSecret(sessionFactory));
        }
        if (Objects.equals(GrantType.PASSWORD, grantType)) {
            props.add("username", SessionUtil.getUsername(sessionFactory));
            props.add("password", SessionUtil.getPassword(sessionFactory));
        }
        return props;
    }

    /**
     * Builds the client assertion from the PKCS12 client certificate: the first alias supplies
     * both the private key and the leaf certificate, and the same password opens both the store
     * and the key.
     */
    private String createSignedJwt(String url, SessionFactory<?, ?> sessionFactory) {
        final String password = SessionUtil.getClientCertificatePassword(sessionFactory);
        try {
            final KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(new ByteArrayInputStream(SessionUtil.getClientCertificate(sessionFactory)), password.toCharArray());

            final String alias = keystore.aliases().nextElement();
            final PrivateKey privateKey = (PrivateKey) keystore.getKey(alias, password.toCharArray());
            final X509Certificate publicKeyCertificate = (X509Certificate) keystore.getCertificate(alias);

            final List<String> certs = new ArrayList<>();
            final Certificate[] certificates = keystore.getCertificateChain(alias);
            // x5c carries the whole chain, each certificate as base64 of its encoded form.
            for (Certificate certificate : certificates) {
                certs.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
            }

            // Only the private key is given because this algorithm is used only to sign.
            final Algorithm algorithm = Algorithm.RSA256(null, (RSAPrivateKey) privateKey);
            // x5t is the base64 SHA-1 digest of the leaf certificate's encoding.
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(publicKeyCertificate.getEncoded());

            // Issuer and subject are both the client id and the audience is the token URL; a
            // random jti and a one-hour window starting now bound the assertion.
            return JWT.create()
                    .withHeader(Collections.singletonMap("x5c", certs))
                    .withHeader(Collections.singletonMap("x5t", Base64.getEncoder().encodeToString(md.digest())))

                    .withIssuer(SessionUtil.getClientId(sessionFactory))
                    .withSubject(SessionUtil.getClientId(sessionFactory))
                    .withAudience(url)

                    .withJWTId(StringUtils.uuid())
                    .withNotBefore(new Date(DatetimeUtils.nowMillis()))
                    .withExpiresAt(new Date(DatetimeUtils.nowMillis() + Constants.MILLIS_IN_HOUR))
                    .sign(algorithm);
        } catch (Exception ex) {
            // Any keystore, key or signing failure is wrapped in a CommonException.
            throw CommonException.build(ex);
        }
    }

    @Override
    public String authorizationToken(boolean forceUpdate, String resource, GrantType grantType) {
        final TokenInfo tokenInfo = clientCredentials(forceUpdate, resource, grantType);
        // Gives the token type and access token joined by a space, for example "Bearer abc".
        return String.join(" ", tokenInfo.getTokenType(), tokenInfo.getAccessToken());
    }

    @Override
    public String cachedAuthorizationToken(String resource, GrantType grantType) {
        // Applies the same default grant as clientCredentials so the key matches the one it
        // stored.
        final GrantType type = Objects.isNull(grantType) ? GrantType.CLIENT_CREDENTIALS : grantType;
        final long hash = StringUtils.hash64(getProperties(resource, type, sessionFactory, prefix).toString());
        // Reads the cache only: it never requests a token, returns null when no entry exists, and
        // does not check expiry.
        TokenInfo tokenInfo = CACHED_TOKEN.get(hash);
        if (Objects.isNull(tokenInfo)) {
            return null;
        }
        return String.join(" ", tokenInfo.getTokenType(), tokenInfo.getAccessToken());
    }

}
