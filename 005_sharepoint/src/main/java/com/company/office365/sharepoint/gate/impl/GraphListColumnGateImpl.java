/*
 * Adds no behaviour of its own: the Office 365 base gate, typed to ColumnDefinition and bound to
 * the session passed in, does the work that GraphListColumnGate needs.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.gate.GraphListColumnGate;
import com.microsoft.graph.models.extensions.ColumnDefinition;

/**
 * Graph requests returning ColumnDefinition objects.
 */
public class GraphListColumnGateImpl extends AbstractOffice365Gate<ColumnDefinition> implements GraphListColumnGate {

    public GraphListColumnGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
