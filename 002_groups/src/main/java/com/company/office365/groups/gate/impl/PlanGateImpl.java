package com.company.office365.groups.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.groups.gate.model.Plan;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

/**
 * Reads and creates Graph plans through the generic gate.
 */
public class PlanGateImpl extends AbstractOffice365Gate<Plan> {

    public PlanGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
