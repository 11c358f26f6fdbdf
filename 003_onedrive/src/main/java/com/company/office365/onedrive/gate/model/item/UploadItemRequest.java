package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.ODataType;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Body of a folder creation (POST children) and the "item" of an upload session request; unset
 * parts are left out of the JSON.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UploadItemRequest implements Serializable {

    private static final long serialVersionUID = 7170345018921853512L;

    private String name;
    private Folder folder;
    private ODataType fileSystemInfo;
    @JsonProperty("@microsoft.graph.conflictBehavior")
    private String conflictBehavior;
}
