/*
 * Posts the given GET requests as one Graph $batch to the URL of the criteria it was made with
 * (createCriteriaV1Batch or createCriteriaBetaBatch). Each sub-request carries the request id of
 * its criteria, its URL relative to the Graph version and its headers; the sub-responses come back
 * in the answer's order. A failed $batch call itself throws.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.gate.BatchGate;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.Response;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * R is the type each sub-response body is read into. One instance always posts to the single
 * $batch URL taken from its template criteria.
 */
public class BatchGateImpl<R> implements BatchGate<R> {

    /**
     * Template of the $batch call; process works on a clone of it, so this object is left
     * unchanged and can serve repeated calls.
     */
    private final GateCriteria criteria;
    private final SessionFactory<?, ?> sessionFactory;

    public BatchGateImpl(GateCriteria criteria, SessionFactory<?, ?> sessionFactory) {
        this.criteria = criteria;
        this.sessionFactory = sessionFactory;
    }

    @Override
    public List<Response<R>> process(List<GateCriteria> criteriaList, ParameterizedTypeReference<BatchResponse<R>> responseType) {
        List<Map<String, Object>> requests = new ArrayList<>();
        for (GateCriteria item : criteriaList) {
            Map<String, Object> request = new HashMap<>();
            // Criteria without a request id get their 1-based position, because the size is read
            // before the add: the third of three unnamed criteria gets "3".
            request.put("id", CommonUtils.valueOrDefault(item.getRequestId(), String.valueOf(requests.size() + 1)));
            // Every sub-request is sent as GET, whatever HTTP method its criteria carries.
            request.put("method", HttpMethod.GET.name());
            // getBatchUrl turns the criteria URI into the form a sub-request needs, relative to
            // the Graph version.
            request.put("url", Office365Util.getBatchUrl(item.getUri()));
            Map<String, String> headers = new HashMap<>();
            // Authorization is left out of every sub-request because the outer POST carries the
            // token. Of the other headers, only the first value is sent, and headers with no
            // values are skipped.
            item.getHeaders().forEach((name, values) -> {
                if (!HttpHeaders.AUTHORIZATION.equalsIgnoreCase(name) && !values.isEmpty()) {
                    headers.put(name, values.getFirst());
                }
            });
            request.put("headers", headers);
            requests.add(request);
        }

        // The outer body is {"requests": [...]} sent as JSON, with the session set on the batch
        // criteria.
        GateCriteria batchCriteria = criteria.clone()
                .setHttpMethod(HttpMethod.POST)
                .setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                .setSessionFactory(sessionFactory)
                .setBody(Collections.singletonMap("requests", requests), BodyFormat.OBJECT);
        // The token is fetched for the batch criteria's own resource and grant type and set on it
        // after cloning.
        batchCriteria.setHeader(HttpHeaders.AUTHORIZATION, sessionFactory.getGateFactory().getOAuth2Gate()
                .authorizationToken(false, batchCriteria.getResource(), batchCriteria.getGrantType()));

        ResponseEntity<BatchResponse<R>> responseEntity = RestUtil.execute(batchCriteria, responseType, true);
        BatchResponse<R> body = responseEntity.getBody();
        // A non-2xx status, a missing body or a body without a responses list all throw the same
        // generic error naming the URI and status.
        if (!responseEntity.getStatusCode().is2xxSuccessful() || Objects.isNull(body) || Objects.isNull(body.getResponses())) {
            throw CommonException.newBuilder()
                    .setId(ErrorCode.GENERIC.getCode())
                    .setMessage("Batch request \"%s\" failed with status %s", batchCriteria.getUri(), responseEntity.getStatusCode())
                    .build();
        }
        // The sub-responses come back unchecked, each with its own status, in the order of the
        // answer rather than the order of criteriaList.
        return body.getResponses();
    }
}
