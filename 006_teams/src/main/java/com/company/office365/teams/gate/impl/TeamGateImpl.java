/*
 * Reads and lists Graph team objects with only the behaviour of AbstractOffice365Gate, built from
 * the session factory it is given.
 */
package com.company.office365.teams.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.gate.model.Team;

/**
 * Teams (teams/{id}) through the generic gate.
 */
public class TeamGateImpl extends AbstractOffice365Gate<Team> {

    public TeamGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
