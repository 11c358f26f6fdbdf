package com.company.office365.teams.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.gate.model.InstalledApp;

/**
 * Apps installed in a team (teams/{id}/installedApps) through the generic gate.
 */
public class AppGateImpl extends AbstractOffice365Gate<InstalledApp> {

    public AppGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
