package com.company.office365.onedrive.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

/**
 * Reads drives (drives/{id}, users/{id}/drive, groups/{id}/drive) through the generic gate.
 */
public class DriveGateImpl extends AbstractOffice365Gate<Drive> {

    public DriveGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
