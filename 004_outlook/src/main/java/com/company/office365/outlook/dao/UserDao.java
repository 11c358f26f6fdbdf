/*
 * Declares user access; lookup by id checks the session factory cache before it falls back to the
 * row-based get.
 */
package com.company.office365.outlook.dao;

import com.company.office365.outlook.dao.model.UserRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;
import java.util.Objects;

public interface UserDao extends OutlookDao<UserRow> {

    default UserRow get(String userId) {
        UserRow row = new UserRow();
        row.setId(userId);
        UserRow userRow = getSessionFactory().peekCachedValue(row.toVid());
        // On a cache miss the row is loaded and stored under the same vid key, so a later peek
        // with that key can return it.
        if (Objects.isNull(userRow)) {
            userRow = get(row);
            getSessionFactory().putCachedValue(row.toVid(), userRow);
        }
        return userRow;
    }

    List<UserRow> getRecursiveFull(List<String> customerIds, DaoCriteria daoCriteria);

}
