package com.company.office365.groups.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.groups.gate.model.Group;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

/**
 * Reads and creates Graph groups through the generic gate.
 */
public class GroupGateImpl extends AbstractOffice365Gate<Group> {

    public GroupGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
