/*
 * Gate to graph events of a calendar. All behaviour comes from AbstractOffice365Gate.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.CalendarGate;
import com.company.office365.outlook.gate.model.item.Calendar;

public class CalendarGateImpl extends AbstractOffice365Gate<Calendar> implements CalendarGate {

    public CalendarGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }
}
