/*
 * Sends several GET requests as one Graph $batch and returns the sub-responses, whose ids are the
 * request ids of the criteria.
 *
 * @param <R> body type of the sub-responses.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.Response;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;

public interface BatchGate<R> {

    List<Response<R>> process(List<GateCriteria> criteria, ParameterizedTypeReference<BatchResponse<R>> responseType);
}
