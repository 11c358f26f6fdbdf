/*
 * Looks up one object row by its primary key, using a filter row that holds only the id.
 */
package com.company.core.dao;

import com.company.core.dao.model.ObjectRow;

public interface ObjectDao extends Dao<ObjectRow> {

    default ObjectRow get(String id) {
        ObjectRow filter = new ObjectRow();
        filter.setId(id);
        return get(filter);
    }
}
