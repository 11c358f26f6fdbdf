/*
 * Graph Planner task (planner/tasks).
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for each field.
 */
@Getter
@Setter
public class Task extends BaseResponse {
    /**
     * These hold Graph ids. When backed up, the row's plan id becomes the id of the plan row in
     * the point.
     */
    private String planId;
    private String bucketId;
    private String title;
    private Timestamp createdDateTime;
    private Timestamp startDateTime;
    private Timestamp dueDateTime;
    private Timestamp completedDateTime;
    /**
     * This is an Integer rather than an int, so a task read without this field keeps null instead
     * of 0.
     */
    private Integer percentComplete;
}
