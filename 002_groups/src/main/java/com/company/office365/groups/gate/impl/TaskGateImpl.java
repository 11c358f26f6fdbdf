package com.company.office365.groups.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.groups.gate.model.Task;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

/**
 * Reads and creates Graph tasks through the generic gate.
 */
public class TaskGateImpl extends AbstractOffice365Gate<Task> {

    public TaskGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
