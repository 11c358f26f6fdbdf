/*
 * Data access for mail attachment rows: a lookup by attachment id, and a bulk fetch of the
 * attachments for a collection of message ids.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.MailAttachmentRow;

import java.util.Collection;
import java.util.List;

public interface MailAttachmentDao extends BaseOutlookDao<MailAttachmentRow> {

    default MailAttachmentRow get(String attachmentId) {
        MailAttachmentRow attachmentRow = new MailAttachmentRow();
        attachmentRow.setId(attachmentId);
        return get(attachmentRow);
    }

    List<MailAttachmentRow> getRows(Collection<String> messageIds);

}
