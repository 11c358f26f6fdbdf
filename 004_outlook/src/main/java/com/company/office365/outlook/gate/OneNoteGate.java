/*
 * Gate to graph OneNote notebooks, sections and pages.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.OneNote;

public interface OneNoteGate extends Office365Gate<OneNote> {
}
