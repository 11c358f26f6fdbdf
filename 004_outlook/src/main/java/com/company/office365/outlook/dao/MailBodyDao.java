package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.MailBodyRow;


/**
 * Data access for the body parts of stored messages.
 */
public interface MailBodyDao extends BaseOutlookDao<MailBodyRow> {

    default MailBodyRow get(String id) {
        MailBodyRow mailBodyRow = new MailBodyRow();
        mailBodyRow.setId(id);
        return get(mailBodyRow);
    }

}
