/*
 * Gate to graph messages of a mailbox. All behaviour comes from AbstractOffice365Gate.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.MessageGate;
import com.company.office365.outlook.gate.model.item.Message;

public class MessageGateImpl extends AbstractOffice365Gate<Message> implements MessageGate {

    public MessageGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
