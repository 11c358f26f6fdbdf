/*
 * Declares contact lookups by id, recursive listing and counting driven by a filter row, and
 * substring searches on email address or display name. Each search has an overload that defaults
 * to UNBOUNDED_SEARCH_LIMIT.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.ContactRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface ContactDao extends OutlookDao<ContactRow> {

    /**
     * Puts the id into an otherwise empty row for the row-based get.
     */
    default ContactRow get(String contactId) {
        ContactRow contactRow = new ContactRow();
        contactRow.setId(contactId);
        return get(contactRow);
    }

    long getRecursiveCount(ContactRow contactRow);

    List<ContactRow> getRecursive(ContactRow contactRow, DaoCriteria.Builder builder);

    default List<ContactRow> searchEmail(ContactRow contactRow) {
        return searchEmail(contactRow, UNBOUNDED_SEARCH_LIMIT);
    }

    List<ContactRow> searchEmail(ContactRow contactRow, int limit);

    default List<ContactRow> searchName(ContactRow contactRow) {
        return searchName(contactRow, UNBOUNDED_SEARCH_LIMIT);
    }

    List<ContactRow> searchName(ContactRow contactRow, int limit);

}
