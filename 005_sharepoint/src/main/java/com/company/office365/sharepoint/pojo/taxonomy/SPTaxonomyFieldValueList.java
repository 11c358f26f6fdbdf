/*
 * The value written to a taxonomy column: a collection of terms.
 */
package com.company.office365.sharepoint.pojo.taxonomy;

import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds the terms of a taxonomy value with its __metadata type, under their REST names.
 */
@Getter
@Setter
public class SPTaxonomyFieldValueList implements Serializable {

    private static final long serialVersionUID = 2291004316655063958L;

    @JsonProperty("__metadata")
    private SPMetadata metadata;
    @JsonProperty("results")
    private List<SPTaxonomyFieldValue> result = new ArrayList<>();
}
