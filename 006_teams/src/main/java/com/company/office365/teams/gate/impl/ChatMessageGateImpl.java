package com.company.office365.teams.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.teams.gate.model.ChatMessage;

/**
 * Channel messages of a team (teams/{id}/channels/getAllMessages) and their hosted contents through the generic gate.
 */
public class ChatMessageGateImpl extends AbstractOffice365Gate<ChatMessage> {

    public ChatMessageGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
