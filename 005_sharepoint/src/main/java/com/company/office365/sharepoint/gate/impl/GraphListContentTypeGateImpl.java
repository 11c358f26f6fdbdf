/*
 * The Office 365 base gate typed to the backup's own content type model rather than to a Graph
 * class, bound to the given session, and with no gate interface of its own.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentType;

/**
 * Graph requests returning content types of lists.
 */
public class GraphListContentTypeGateImpl extends AbstractOffice365Gate<SharePointListContentType> {

    public GraphListContentTypeGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
