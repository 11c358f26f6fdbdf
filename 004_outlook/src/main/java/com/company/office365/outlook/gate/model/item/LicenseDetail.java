/*
 * Graph licenseDetails entry of a user: SKU and its service plans.
 */
package com.company.office365.outlook.gate.model.item;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LicenseDetail extends BaseResponse {
    private String skuPartNumber;
    private List<ServicePlanInfo> servicePlans;
}
