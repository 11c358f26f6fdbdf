/*
 * One internet message header of a Graph message.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Unknown properties are ignored, and a null name or value is left out when written.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MessageHeader implements Serializable {
    private String name;
    private String value;

    /**
     * Joins name and value with ": ", so name Subject and value Hi give "Subject: Hi"; a null part
     * prints as "null".
     */
    @Override
    public String toString() {
        return name + ": " + value;
    }
}
