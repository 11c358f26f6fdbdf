package com.company.office365.teams.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.gate.model.Channel;

/**
 * Channels of a team (teams/{id}/channels, primaryChannel) through the generic gate.
 */
public class ChannelGateImpl extends AbstractOffice365Gate<Channel> {

    public ChannelGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
