/*
 * Common base for Outlook item DAOs, joining basic row access with incremental backup access.
 */
package com.company.office365.outlook.dao;

import com.company.core.dao.IncrementalBackupDao;
import com.company.product.row.Row;

public interface OutlookDao<T extends Row> extends BaseOutlookDao<T>, IncrementalBackupDao<T> {

    /**
     * The search overloads without a limit pass this value, so in practice they return all
     * matches.
     */
    int UNBOUNDED_SEARCH_LIMIT = Integer.MAX_VALUE;

}
