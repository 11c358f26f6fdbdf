package com.company.office365.groups.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.groups.gate.model.Bucket;
import com.company.office365.outlook.gate.AbstractOffice365Gate;

/**
 * Reads and creates Graph buckets through the generic gate.
 */
public class BucketGateImpl extends AbstractOffice365Gate<Bucket> {

    public BucketGateImpl(final SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
