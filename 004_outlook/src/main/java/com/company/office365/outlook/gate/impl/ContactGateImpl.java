/*
 * Gate to graph contacts of a contact folder. All behaviour comes from AbstractOffice365Gate.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.ContactGate;
import com.company.office365.outlook.gate.model.item.Contact;

public class ContactGateImpl extends AbstractOffice365Gate<Contact> implements ContactGate {

    public ContactGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
