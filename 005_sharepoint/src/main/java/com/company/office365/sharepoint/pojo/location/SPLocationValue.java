/*
 * Holds a location value as keyed entries in the inherited SPContainer store instead of in fields.
 * Every setter writes its argument through setAdditionalProperty under one of the KEY_ constants,
 * and every getter reads the same key back with get and casts it. All getters are @JsonIgnore, so
 * Jackson binds only through the setters. The JSON names the setters accept are mostly camel-case
 * while the storage keys are capitalized, so an incoming "displayName" is stored under
 * "DisplayName".
 */
package com.company.office365.sharepoint.pojo.location;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Represents a location value: address, coordinates, display name and related identifiers.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SPLocationValue
        extends SPContainer
        implements Serializable {

    /* Kind of the location value data. */
    @JsonIgnore
    public static final String KEY_ENTITY_TYPE = "EntityType";

    @JsonIgnore
    public static final String KEY_ADDRESS = "Address";

    @JsonIgnore
    public static final String KEY_COORDINATES = "Coordinates";

    /* The name to be used to identify the location. */
    @JsonIgnore
    public static final String KEY_DISPLAY_NAME = "DisplayName";

    @JsonIgnore
    public static final String KEY_LOCATION_URI = "LocationUri";

    /* A unique identifier of the location. */
    @JsonIgnore
    public static final String KEY_UNIQUE_ID = "UniqueId";

    @JsonIgnore
    private static final long serialVersionUID = 548920090953047839L;

    @JsonIgnore
    public String getEntityType() {
        // The cast throws ClassCastException if something other than a String was stored under
        // this key, for example when the raw key is written directly through
        // setAdditionalProperty.
        return (String) get(KEY_ENTITY_TYPE);
    }

    /**
     * This is the only setter whose JSON name matches its storage key exactly.
     */
    @JsonProperty("EntityType")
    public void setEntityType(String value) {
        setAdditionalProperty(KEY_ENTITY_TYPE, value);
    }

    @JsonIgnore
    public SPAddress getAddress() {
        return (SPAddress) get(KEY_ADDRESS);
    }

    /**
     * Jackson binds the JSON name "address" here, but the value lands under "Address", so code
     * reading the store must use KEY_ADDRESS rather than the JSON name.
     */
    @JsonProperty("address")
    public void setAddress(SPAddress value) {
        setAdditionalProperty(KEY_ADDRESS, value);
    }

    @JsonIgnore
    public SPCoordinates getCoordinates() {
        // Reads back whatever setCoordinates stored; the cast fails if another type was put under
        // "Coordinates".
        return (SPCoordinates) get(KEY_COORDINATES);
    }

    @JsonProperty("coordinates")
    public void setCoordinates(SPCoordinates value) {
        setAdditionalProperty(KEY_COORDINATES, value);
    }

    @JsonIgnore
    public String getDisplayName() {
        return (String) get(KEY_DISPLAY_NAME);
    }

    @JsonProperty("displayName")
    public void setDisplayName(String value) {
        setAdditionalProperty(KEY_DISPLAY_NAME, value);
    }

    @JsonIgnore
    public String getLocationUri() {
        return (String) get(KEY_LOCATION_URI);
    }

    @JsonProperty("locationUri")
    public void setLocationUri(String value) {
        setAdditionalProperty(KEY_LOCATION_URI, value);
    }

    @JsonIgnore
    public String getUniqueId() {
        return (String) get(KEY_UNIQUE_ID);
    }

    @JsonProperty("uniqueId")
    public void setUniqueId(String value) {
        setAdditionalProperty(KEY_UNIQUE_ID, value);
    }


}
