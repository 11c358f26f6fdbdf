/*
 * Gate to graph licenseDetails of a user. All behaviour comes from AbstractOffice365Gate.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.UserLicenseDetailGate;
import com.company.office365.outlook.gate.model.item.LicenseDetail;

public class UserLicenseDetailGateImpl extends AbstractOffice365Gate<LicenseDetail> implements UserLicenseDetailGate {

    public UserLicenseDetailGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
