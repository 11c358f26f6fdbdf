/*
 * Gate to graph contacts of a contact folder.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Contact;

public interface ContactGate extends Office365Gate<Contact> {
}
