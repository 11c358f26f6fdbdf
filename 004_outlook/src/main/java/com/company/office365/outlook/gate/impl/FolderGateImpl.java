/*
 * Gate to graph mail folders, contact folders and calendars. All behaviour comes from AbstractOffice365Gate.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.FolderGate;
import com.company.office365.outlook.gate.model.item.Folder;

public class FolderGateImpl extends AbstractOffice365Gate<Folder> implements FolderGate {

    public FolderGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
