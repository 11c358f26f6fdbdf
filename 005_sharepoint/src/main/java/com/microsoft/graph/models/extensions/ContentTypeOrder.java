/*
 * The order of a Graph content type in its list: whether it is the default one, and its position.
 */
package com.microsoft.graph.models.extensions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContentTypeOrder implements Serializable {

    private static final long serialVersionUID = -8010357338140126547L;

    @JsonProperty("default")
    public Boolean msgraphDefault;
    public Integer position;
}
