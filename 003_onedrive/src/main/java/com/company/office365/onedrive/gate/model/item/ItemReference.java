package com.company.office365.onedrive.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Graph itemReference: where an item lives (parentReference of a drive item, inheritedFrom of a
 * content type); its id is the referenced item's id.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemReference extends BaseResponse {

    private static final long serialVersionUID = -6541236986170331718L;

    private String driveId;
    private String name;
    private String path;
    private String siteId;
}
