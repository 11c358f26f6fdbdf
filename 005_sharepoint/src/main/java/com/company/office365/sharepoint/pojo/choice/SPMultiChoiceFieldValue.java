/*
 * The value written to a multi-choice column: a Collection(Edm.String) of the chosen values.
 */
package com.company.office365.sharepoint.pojo.choice;

import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SPMultiChoiceFieldValue implements Serializable {

    private static final long serialVersionUID = 6924120173346004470L;

    @JsonProperty("__metadata")
    private SPMetadata metadata;
    @JsonProperty("results")
    private List<String> results;
}
