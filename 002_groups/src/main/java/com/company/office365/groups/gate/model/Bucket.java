/*
 * Graph Planner bucket (planner/buckets) of a plan.
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Bucket extends BaseResponse {
    private String name;
    private String planId;
    private String orderHint;
}
