/*
 * Answer of a Graph $batch request: one Response per sub-request, in any order.
 *
 * @param <T> body type of the sub-responses.
 */
package com.company.office365.outlook.gate.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchResponse<T> implements Serializable {
    private List<Response<T>> responses;
}
