/*
 * Gate to graph licenseDetails of a user.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.LicenseDetail;

public interface UserLicenseDetailGate extends Office365Gate<LicenseDetail> {
}
