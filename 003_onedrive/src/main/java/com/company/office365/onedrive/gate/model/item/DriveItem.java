/*
 * Binds a drive item from Graph JSON. The file, folder and package facets tell which kind of item
 * it is, and the three @JsonIgnore helpers derive flags from those facets so the flags are never
 * serialized.
 */
package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Identity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Graph driveItem: a file, a folder or a OneNote package, as listed by delta, children and search.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveItem extends BaseResponse {

    private static final long serialVersionUID = 4906734921648255214L;

    private String name;
    private Long size;
    private Timestamp createdDateTime;
    private Timestamp lastModifiedDateTime;
    private String webUrl;
    /**
     * Lombok would name the accessors getETag and setETag, so they are written by hand as geteTag
     * and seteTag. JsonProperty fixes the JSON key as "eTag".
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    @JsonProperty("eTag")
    private String eTag;
    private Identity lastModifiedBy;
    private ItemReference parentReference;
    private File file;
    private Folder folder;
    /**
     * The field cannot be named package because that is a Java keyword.
     */
    @JsonProperty("package")
    private Map<String, Object> pkg;
    private Map<String, Object> malware;
    private Map<String, Object> deleted;
    @JsonProperty("@microsoft.graph.downloadUrl")
    private String downloadUrl;

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    /**
     * Folders and packages (OneNote notebooks) hold children; files do not.
     */
    @JsonIgnore
    public boolean isContainer() {
        // An item counts as a container when either facet is present, even if that facet is empty.
        return Objects.nonNull(folder) || Objects.nonNull(pkg);
    }

    @JsonIgnore
    public boolean isOneNotePackage() {
        // A package whose "type" is anything other than "oneNote" is still a container, but this
        // returns false for it.
        return Objects.nonNull(pkg) && Objects.equals("oneNote", pkg.get("type"));
    }

    @JsonIgnore
    public boolean isMalware() {
        // Returns true whenever the malware facet is present, even when it is an empty map.
        return Objects.nonNull(malware);
    }
}
