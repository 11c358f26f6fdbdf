/*
 * Content hashes of a file as Graph reports them. A hash absent from the JSON stays null, and
 * unknown hash kinds are ignored.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Graph hashes of a file's content.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hashes implements Serializable {

    private static final long serialVersionUID = 8093427461652377340L;

    private String quickXorHash;
    private String crc32Hash;
    private String sha1Hash;
}
