/*
 * Base of the REST gates of one session: runs requests through RestUtil after binding them to
 * the session and adding the OAuth2 bearer token (not for token requests, pre-authenticated URLs
 * or requests that already carry one).
 */
package com.company.core.gate;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.util.RestUtil;

import java.util.Objects;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public abstract class AbstractGate<S extends SessionFactory<?, ?>> {
    private final S sessionFactory;

    protected AbstractGate(S sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public S getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Requests without a body (GET, DELETE); retryIfServiceUnavailable retries a 503 as a socket
     * failure.
     */
    protected <E> ResponseEntity<E> headerExec(GateCriteria criteria, ParameterizedTypeReference<E> typeReference,
                                               boolean retryIfServiceUnavailable) {
        prepare(criteria);
        return RestUtil.execute(criteria, typeReference, retryIfServiceUnavailable);
    }

    /**
     * Requests without a body whose 503 is retried.
     */
    protected <E> ResponseEntity<E> headerExec(GateCriteria criteria, ParameterizedTypeReference<E> typeReference) {
        return headerExec(criteria, typeReference, true);
    }

    /**
     * Requests with a body (POST, PATCH, PUT); a 503 is retried.
     */
    protected <E> ResponseEntity<E> bodyExec(GateCriteria criteria, ParameterizedTypeReference<E> typeReference) {
        prepare(criteria);
        return RestUtil.execute(criteria, typeReference, true);
    }

    private void prepare(GateCriteria criteria) {
        if (Objects.isNull(criteria.getSessionFactory())) {
            criteria.setSessionFactory(sessionFactory);
        }
        if (criteria.isOAuthRequest() || criteria.isPreAuthenticated()
                || criteria.getHeaders().containsKey(HttpHeaders.AUTHORIZATION)) {
            return;
        }
        criteria.setHeader(HttpHeaders.AUTHORIZATION, sessionFactory.getGateFactory().getOAuth2Gate()
                .authorizationToken(false, criteria.getResource(), criteria.getGrantType()));
    }
}
