package com.company.core.dao;

import com.company.core.data.SessionFactory;
import com.company.product.row.Row;

public interface IdDao {
    /**
     * A new primary key value for the row's table.
     */
    String get(Row row, SessionFactory<?, ?> sessionFactory);
}
