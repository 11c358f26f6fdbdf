/*
 * The list facet of a Graph list: its template (for example genericList or documentLibrary).
 */
package com.microsoft.graph.models.extensions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ListInfo implements Serializable {

    private static final long serialVersionUID = -3064620786440351902L;

    public String template;
    public Boolean hidden;
    public Boolean contentTypesEnabled;
}
