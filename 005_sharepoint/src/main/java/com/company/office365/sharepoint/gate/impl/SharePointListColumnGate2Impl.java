package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.sharepoint.gate.SharePointListColumnGate2;
import com.microsoft.graph.models.extensions.ColumnDefinition;

/**
 * Graph requests returning ColumnDefinition objects.
 */
public class SharePointListColumnGate2Impl extends AbstractOffice365Gate<ColumnDefinition> implements SharePointListColumnGate2 {

    public SharePointListColumnGate2Impl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
