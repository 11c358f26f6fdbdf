/*
 * Envelope of a Graph listing page: the values, the link to the next page, the delta link that
 * ends a delta query, the @odata.count total when it was asked for, and an error on failure.
 *
 * @param <T> type of the values, usually a List of items.
 */
package com.company.office365.outlook.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResponseBody<T> extends BaseResponse {
    @JsonProperty("value")
    private T values;
    @JsonProperty("@odata.nextLink")
    private String nextLink;
    @JsonProperty("@odata.deltaLink")
    private String deltaLink;
    @JsonProperty("@odata.count")
    private Long totalCount;
}
