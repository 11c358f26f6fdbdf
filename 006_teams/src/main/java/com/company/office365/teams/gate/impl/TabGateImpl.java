package com.company.office365.teams.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.gate.model.Tab;

/**
 * Tabs of a channel (teams/{id}/channels/{id}/tabs) through the generic gate.
 */
public class TabGateImpl extends AbstractOffice365Gate<Tab> {

    public TabGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
