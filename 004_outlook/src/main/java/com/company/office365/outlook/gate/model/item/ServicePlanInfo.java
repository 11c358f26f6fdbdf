/*
 * One service plan of a Graph licenseDetails entry.
 */
package com.company.office365.outlook.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Unknown properties such as servicePlanId are skipped, so only each plan's name and status
 * survive reading.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServicePlanInfo implements Serializable {
    private String servicePlanName;
    /**
     * Kept as a plain string rather than an enum, so any status Graph sends is read as it comes.
     */
    private String provisioningStatus;
}
