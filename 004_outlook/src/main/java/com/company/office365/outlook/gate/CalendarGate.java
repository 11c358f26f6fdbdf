/*
 * Gate to graph events of a calendar.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Calendar;

public interface CalendarGate extends Office365Gate<Calendar> {
}
