/*
 * The file facet of a drive item, holding its MIME type and the hashes of its content.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Graph file facet of a drive item.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class File implements Serializable {

    private static final long serialVersionUID = -3329738201785203125L;

    private String mimeType;
    private Hashes hashes;
}
