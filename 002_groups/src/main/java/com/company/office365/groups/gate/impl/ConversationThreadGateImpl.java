package com.company.office365.groups.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.groups.gate.model.ConversationThread;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

/**
 * Reads and creates Graph conversation threads through the generic gate.
 */
public class ConversationThreadGateImpl extends AbstractOffice365Gate<ConversationThread> {

    public ConversationThreadGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
