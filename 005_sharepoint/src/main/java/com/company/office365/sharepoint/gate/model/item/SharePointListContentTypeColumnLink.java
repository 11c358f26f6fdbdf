/*
 * A column link of a content type: the id and name of a column the content type uses.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class SharePointListContentTypeColumnLink implements Serializable {

    private static final long serialVersionUID = -409328457307003315L;

    private String id;
    private String name;
}
