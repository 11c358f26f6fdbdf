/*
 * Wraps one lookup field value (the referenced item's id, its display value, a login name and an
 * email) as keyed entries in the inherited SPContainer store. Getters cast the result of get(key),
 * and setters write with setAdditionalProperty. Every accessor is @JsonIgnore, so Jackson never
 * binds through them, and @JsonPropertyOrder lists the same four names as the KEY_ constants.
 */
package com.company.office365.sharepoint.pojo.lookup;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;

/**
 * Represents a lookup field object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "LookupId",
        "LookupValue",
        "LoginName",
        "Email"
})
public class SPFieldLookup
        extends SPContainer
        implements Serializable {

    @JsonIgnore
    public static final String KEY_LOOKUP_ID = "LookupId";

    @JsonIgnore
    public static final String KEY_LOOKUP_VALUE = "LookupValue";

    @JsonIgnore
    public static final String KEY_LOGIN_NAME = "LoginName";

    @JsonIgnore
    public static final String KEY_EMAIL = "Email";

    @JsonIgnore
    private static final long serialVersionUID = 8655280161194963688L;

    /**
     * Get the id of the item in the lookup list that has this value.
     */
    @JsonIgnore
    public Integer getLookupId() {
        // The cast is to Integer only: a Long or other Number stored under this key raises
        // ClassCastException instead of being converted.
        return (Integer) get(KEY_LOOKUP_ID);
    }

    @JsonIgnore
    public void setLookupId(Integer value) {
        setAdditionalProperty(KEY_LOOKUP_ID, value);
    }

    /**
     * Get value for this lookup
     */
    @JsonIgnore
    public String getLookupValue() {
        return (String) get(KEY_LOOKUP_VALUE);
    }

    @JsonIgnore
    public void setLookupValue(String value) {
        setAdditionalProperty(KEY_LOOKUP_VALUE, value);
    }

    /**
     * Get the login name of the user.
     */
    @JsonIgnore
    public String getLoginName() {
        return (String) get(KEY_LOGIN_NAME);
    }

    @JsonIgnore
    public void setLoginName(String value) {
        setAdditionalProperty(KEY_LOGIN_NAME, value);
    }

    /**
     * Get the email of the user.
     */
    @JsonIgnore
    public String getEmail() {
        return (String) get(KEY_EMAIL);
    }

    @JsonIgnore
    public void setEmail(String value) {
        setAdditionalProperty(KEY_EMAIL, value);
    }

    // Reports only the id and value and leaves out login name and email. For example, id 5 and
    // value "Alpha" print as SPLookupField{'id': 5, 'value': 'Alpha'}, and unset entries print as
    // null.
    @Override
    public String toString() {
        return "SPLookupField{" +
                "'id': " + getLookupId() +
                ", 'value': '" + getLookupValue() + '\'' +
                '}';
    }
}
