/*
 * The Office 365 base gate typed to Graph's Site model and bound to the session passed in; it adds
 * nothing of its own.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.microsoft.graph.models.extensions.Site;

/**
 * Graph requests returning Site objects.
 */
public class GraphSiteGateImpl extends AbstractOffice365Gate<Site> {

    public GraphSiteGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
