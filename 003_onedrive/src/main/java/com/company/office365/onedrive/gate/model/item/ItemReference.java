package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Graph itemReference: where an item lives (parentReference of a drive item, inheritedFrom of a
 * content type).
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemReference implements Serializable {

    private static final long serialVersionUID = -6541236986170331718L;

    private String id;
    private String driveId;
    private String name;
    private String path;
    private String siteId;
}
