/*
 * A folder or file as the SharePoint REST API gives it.
 */
package com.company.office365.sharepoint.pojo.fs;

import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Reads a REST folder or file's Name, ServerRelativeUrl and UniqueId out of the kept properties by
 * their REST key, and newFolder builds the request body that creates a folder.
 */
public class SPFSItem extends SPContainer {

    private static final long serialVersionUID = 1685209283431004632L;

    @JsonIgnore
    public static final String KEY_METADATA = "__metadata";

    @JsonIgnore
    public static final String KEY_NAME = "Name";

    @JsonIgnore
    public static final String KEY_SERVER_RELATIVE_URL = "ServerRelativeUrl";

    @JsonIgnore
    public static final String KEY_UNIQUE_ID = "UniqueId";

    /**
     * The body that creates a sub-folder of the given name in a folder's Folders collection.
     */
    @JsonIgnore
    public static SPFSItem newFolder(String folderName) {
        SPMetadata metadata = new SPMetadata();
        // The entity type that marks the body as a folder.
        metadata.setType("SP.Folder");

        SPFSItem folder = new SPFSItem();
        folder.setAdditionalProperty(KEY_METADATA, metadata);
        // The new folder's name goes under ServerRelativeUrl, written after __metadata because the
        // property map keeps insertion order; these two are the only properties of the body.
        folder.setAdditionalProperty(KEY_SERVER_RELATIVE_URL, folderName);
        return folder;
    }

    @JsonIgnore
    public String getName() {
        // Null when the property is absent; a value that is not a string throws
        // ClassCastException.
        return (String) get(KEY_NAME);
    }

    @JsonIgnore
    public String getServerRelativeUrl() {
        return (String) get(KEY_SERVER_RELATIVE_URL);
    }

    @JsonIgnore
    public String getUniqueId() {
        return (String) get(KEY_UNIQUE_ID);
    }
}
