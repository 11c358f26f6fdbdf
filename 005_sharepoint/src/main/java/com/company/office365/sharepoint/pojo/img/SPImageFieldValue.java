/*
 * The value of an image column: the picture's file name, its URLs and ids, and the column name.
 */
package com.company.office365.sharepoint.pojo.img;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Gives typed access to an image column's properties kept in the container: the file name and
 * server-relative URL can be read and written, while the server URL, id, unique id and column name
 * are only written.
 */
public class SPImageFieldValue extends SPContainer {

    private static final long serialVersionUID = -5545916519950170245L;

    /**
     * The keys are lower camel case, unlike the capitalised REST keys of SPFSItem; the map is
     * keyed by exact name, so a property stored under another case is not found by these
     * accessors.
     */
    @JsonIgnore
    public static final String KEY_FILE_NAME = "fileName";

    @JsonIgnore
    public static final String KEY_SERVER_RELATIVE_URL = "serverRelativeUrl";

    @JsonIgnore
    public static final String KEY_SERVER_URL = "serverUrl";

    @JsonIgnore
    public static final String KEY_ID = "id";

    @JsonIgnore
    public static final String KEY_UNIQUE_ID = "uniqueId";

    @JsonIgnore
    public static final String KEY_FIELD_NAME = "fieldName";

    @JsonIgnore
    public String getFileName() {
        // Null when the property is absent; a value that is not a string throws
        // ClassCastException.
        return (String) get(KEY_FILE_NAME);
    }

    @JsonIgnore
    public void setFileName(String value) {
        setAdditionalProperty(KEY_FILE_NAME, value);
    }

    @JsonIgnore
    public String getServerRelativeUrl() {
        return (String) get(KEY_SERVER_RELATIVE_URL);
    }

    @JsonIgnore
    public void setServerRelativeUrl(String value) {
        setAdditionalProperty(KEY_SERVER_RELATIVE_URL, value);
    }

    @JsonIgnore
    public void setServerUrl(String value) {
        setAdditionalProperty(KEY_SERVER_URL, value);
    }

    @JsonIgnore
    public void setId(String value) {
        setAdditionalProperty(KEY_ID, value);
    }

    @JsonIgnore
    public void setUniqueId(String value) {
        setAdditionalProperty(KEY_UNIQUE_ID, value);
    }

    @JsonIgnore
    public void setFieldName(String value) {
        setAdditionalProperty(KEY_FIELD_NAME, value);
    }
}
