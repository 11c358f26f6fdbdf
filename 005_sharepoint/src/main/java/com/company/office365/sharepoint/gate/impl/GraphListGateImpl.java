/*
 * Here List is Graph's list model, not java.util.List; the base gate does the work, bound to the
 * given session.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.microsoft.graph.models.extensions.List;

/**
 * Graph requests returning List objects.
 */
public class GraphListGateImpl extends AbstractOffice365Gate<List> {

    public GraphListGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
