package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Graph quota facet of a drive, sizes in bytes.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Quota implements Serializable {

    private static final long serialVersionUID = 5208409036470117307L;

    private Long total;
    private Long used;
}
