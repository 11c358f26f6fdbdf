package com.company.office365.teams.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.gate.model.TeamTag;

/**
 * Tags of a team (beta teams/{id}/tags) through the generic gate.
 */
public class TagGateImpl extends AbstractOffice365Gate<TeamTag> {

    public TagGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
