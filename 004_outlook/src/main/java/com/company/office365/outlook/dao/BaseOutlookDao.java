package com.company.office365.outlook.dao;

import com.company.core.dao.Dao;
import com.company.product.row.Row;

/**
 * Common base of every Outlook DAO: row access plus a lookup by the row id.
 */
public interface BaseOutlookDao<T extends Row> extends Dao<T> {

    T get(String id);

}
