/*
 * Error object of a Graph response: a code such as ErrorItemNotFound and a message.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Error implements Serializable {
    private String code;
    private String message;
}
