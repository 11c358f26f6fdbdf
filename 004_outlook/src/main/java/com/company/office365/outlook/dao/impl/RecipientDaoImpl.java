/*
 * Recipient DAO whose reads and writes come from AbstractDao and run against scripts under the
 * message recipient folder pattern. getRows fetches the recipients of many messages in one call.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.RecipientDao;
import com.company.office365.outlook.dao.model.RecipientRow;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RecipientDaoImpl extends AbstractDao<RecipientRow> implements RecipientDao {

    private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/message/recipient/%s";

    public RecipientDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    @Override
    public List<RecipientRow> getRows(Collection<String> messageIds) {
        // An empty id set returns an immutable empty list without running a query.
        if (messageIds.isEmpty()) {
            return Collections.emptyList();
        }
        RecipientRow recipientRow = new RecipientRow();
        // The message id column holds the whole collection as the filter.
        recipientRow.setColumnValue(RecipientRow.MESSAGE_ID_INDEX, messageIds);
        return getRows(recipientRow);
    }

}
