/*
 * The content type of a Graph list item.
 */
package com.microsoft.graph.models.extensions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Jackson skips unknown JSON properties when reading and leaves out a null id or name when
 * writing; Lombok adds getters and setters beside the public fields.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContentTypeInfo implements Serializable {

    private static final long serialVersionUID = 5526090146530624312L;

    public String id;
    public String name;
}
