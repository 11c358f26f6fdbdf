/*
 * Gate to graph attachments of messages and events.
 */
package com.company.office365.outlook.gate;

import com.company.office365.outlook.gate.model.item.Attachment;

@SuppressWarnings("rawtypes")
public interface AttachmentGate extends Office365Gate<Attachment> {
}
