/*
 * Gate to graph OneNote notebooks, sections and pages. All behaviour comes from AbstractOffice365Gate.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.OneNoteGate;
import com.company.office365.outlook.gate.model.item.OneNote;

public class OneNoteGateImpl extends AbstractOffice365Gate<OneNote> implements OneNoteGate {

    public OneNoteGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
