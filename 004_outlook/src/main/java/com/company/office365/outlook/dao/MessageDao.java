/*
 * Declares message operations that parallel the calendar ones. They cover an id lookup, recursive
 * counting and listing from a filter row, item and attachment totals for point ids, and substring
 * searches by recipient, body or subject. Every search overload without a limit delegates with
 * UNBOUNDED_SEARCH_LIMIT.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.AliveItemCounts;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface MessageDao extends OutlookDao<MessageRow> {

    /**
     * Builds a row holding only the message id and delegates to the row-based get.
     */
    default MessageRow get(String messageId) {
        MessageRow messageRow = new MessageRow();
        messageRow.setId(messageId);
        return get(messageRow);
    }

    long getRecursiveCount(MessageRow messageRow);

    AliveItemCounts getAliveCounts(List<String> pointIds);

    /**
     * The builder supplies the paging and criteria settings for the listing, and the filter row
     * supplies the values to match.
     */
    List<MessageRow> getRecursive(MessageRow messageRow, DaoCriteria.Builder builder);

    default List<MessageRow> searchMessages(RecipientRow recipientRow, MessageRow messageRow) {
        return searchMessages(recipientRow, messageRow, UNBOUNDED_SEARCH_LIMIT);
    }

    List<MessageRow> searchMessages(RecipientRow recipientRow, MessageRow messageRow, int limit);

    default List<MessageRow> searchMessages(MailBodyRow mailBodyRow, MessageRow messageRow) {
        return searchMessages(mailBodyRow, messageRow, UNBOUNDED_SEARCH_LIMIT);
    }

    List<MessageRow> searchMessages(MailBodyRow mailBodyRow, MessageRow messageRow, int limit);

    default List<MessageRow> search(MessageRow messageRow) {
        return search(messageRow, UNBOUNDED_SEARCH_LIMIT);
    }

    List<MessageRow> search(MessageRow messageRow, int limit);

}
