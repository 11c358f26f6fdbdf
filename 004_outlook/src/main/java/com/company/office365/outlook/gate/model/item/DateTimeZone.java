/*
 * Graph dateTimeTimeZone: the wall-clock date-time of an event start or end.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DateTimeZone implements Serializable {
    private Timestamp dateTime;
}
