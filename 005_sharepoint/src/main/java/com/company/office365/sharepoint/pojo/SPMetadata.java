/*
 * The __metadata object of a verbose OData payload; its type names the SharePoint entity type.
 */
package com.company.office365.sharepoint.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SPMetadata implements Serializable {

    private static final long serialVersionUID = 2958720541768034112L;

    private String type;
}
