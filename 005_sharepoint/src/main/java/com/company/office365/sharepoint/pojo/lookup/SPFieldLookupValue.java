/*
 * The value written to a multi-value lookup or person column: a Collection(Edm.Int32) of item ids.
 */
package com.company.office365.sharepoint.pojo.lookup;

import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SPFieldLookupValue implements Serializable {

    private static final long serialVersionUID = -8196563617414637331L;

    @JsonProperty("__metadata")
    private SPMetadata metadata;
    @JsonProperty("results")
    private List<Integer> result;
}
