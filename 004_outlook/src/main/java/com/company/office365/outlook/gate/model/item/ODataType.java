/*
 * A Graph object that carries its @odata.type, e.g. microsoft.graph.fileSystemInfo.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ODataType extends BaseResponse {
    @JsonProperty("@odata.type")
    private String type;
}
