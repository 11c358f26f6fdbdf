package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.RecipientRow;

import java.util.Collection;
import java.util.List;

/**
 * Data access for the senders and recipients of stored messages.
 */
public interface RecipientDao extends BaseOutlookDao<RecipientRow> {

    default RecipientRow get(String id) {
        RecipientRow recipientRow = new RecipientRow();
        recipientRow.setId(id);
        return get(recipientRow);
    }

    List<RecipientRow> getRows(Collection<String> messageIds);

}
