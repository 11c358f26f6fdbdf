package com.company.office365.groups.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.groups.gate.model.Post;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

/**
 * Reads and creates Graph posts through the generic gate.
 */
public class PostGateImpl extends AbstractOffice365Gate<Post> {

    public PostGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
