/*
 * Gate to graph users. All behaviour comes from AbstractOffice365Gate.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.UserGate;
import com.company.office365.outlook.gate.model.item.User;

/**
 * User is the type argument passed to AbstractOffice365Gate, and the gate adds no fields or
 * methods of its own.
 */
public class UserGateImpl extends AbstractOffice365Gate<User> implements UserGate {

    /**
     * The session factory goes to the superclass unchanged, and this class keeps no reference to
     * it.
     */
    public UserGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
