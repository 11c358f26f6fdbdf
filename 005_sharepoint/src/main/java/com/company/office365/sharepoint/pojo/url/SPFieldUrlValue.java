/*
 * The value written to a hyperlink or picture column: SP.FieldUrlValue with description and URL.
 */
package com.company.office365.sharepoint.pojo.url;

import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SPFieldUrlValue implements Serializable {

    private static final long serialVersionUID = -1283658062744530627L;

    @JsonProperty("__metadata")
    private SPMetadata metadata;
    @JsonProperty("Description")
    private String description;
    @JsonProperty("Url")
    private String url;
}
