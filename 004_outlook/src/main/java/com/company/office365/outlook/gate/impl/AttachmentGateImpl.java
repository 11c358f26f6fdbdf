/*
 * Gate to graph attachments of messages and events. All behaviour comes from AbstractOffice365Gate.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.AttachmentGate;
import com.company.office365.outlook.gate.model.item.Attachment;

@SuppressWarnings("rawtypes")
public class AttachmentGateImpl extends AbstractOffice365Gate<Attachment> implements AttachmentGate {

    public AttachmentGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
