/*
 * The value written to a geolocation column: SP.FieldGeolocationValue with latitude and longitude.
 */
package com.company.office365.sharepoint.pojo.location;

import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds the latitude, longitude and __metadata type of a geolocation value; null properties are
 * left out of the written JSON, so an unset metadata or coordinate is not sent as null.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPFieldGeolocationValue implements Serializable {

    private static final long serialVersionUID = 3351805046327193370L;

    @JsonProperty("__metadata")
    private SPMetadata metadata;
    @JsonProperty("Latitude")
    private Double latitude;
    @JsonProperty("Longitude")
    private Double longitude;
}
