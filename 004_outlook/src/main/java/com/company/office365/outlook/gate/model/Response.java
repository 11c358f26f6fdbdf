/*
 * One entry of a Graph $batch answer: the id of the request it answers, its HTTP status, its
 * headers and its body.
 *
 * @param <T> body type.
 */
package com.company.office365.outlook.gate.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Response<T> implements Serializable {
    private String id;
    private int status;
    private Map<String, String> headers;
    private T body;
}
