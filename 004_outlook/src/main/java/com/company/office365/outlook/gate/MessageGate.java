/*
 * Gate to graph messages of a mailbox.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Message;

public interface MessageGate extends Office365Gate<Message> {
}
