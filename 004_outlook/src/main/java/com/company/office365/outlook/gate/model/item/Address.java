/*
 * Graph physicalAddress; type (home, business, other) is set for the beta postalAddresses list.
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
public class Address implements Serializable {
    private String type;
    private String street;
    private String city;
    private String state;
    private String countryOrRegion;
    private String postalCode;
}
