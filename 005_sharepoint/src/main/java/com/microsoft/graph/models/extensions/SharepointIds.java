/*
 * The SharePoint REST identifiers of a Graph site or item.
 */
package com.microsoft.graph.models.extensions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SharepointIds implements Serializable {

    private static final long serialVersionUID = 6119374510924681345L;

    public String siteId;
    public String siteUrl;
    public String webId;
    public String listId;
    public String listItemId;

    /**
     * The label sites are matched by: the web id of the site.
     */
    @JsonIgnore
    public String getLabel() {
        return webId;
    }
}
