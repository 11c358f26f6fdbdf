/*
 * The folder facet of a drive item. Graph fills in childCount, and the backup sends the facet back
 * to mark a new item as a folder.
 */
package com.company.office365.onedrive.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Graph folder facet; sent empty ("folder": {}) to create a folder.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Folder implements Serializable {

    private static final long serialVersionUID = 2364829047419005271L;

    /**
     * Because of NON_NULL, a Folder whose childCount is null serializes as an empty JSON object.
     */
    private Long childCount;
}
