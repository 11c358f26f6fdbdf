/*
 * Graph Planner plan (planner/plans); owner is the id of the group that holds it.
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Plan extends BaseResponse {
    private String title;
    private String owner;
    private Timestamp createdDateTime;
}
