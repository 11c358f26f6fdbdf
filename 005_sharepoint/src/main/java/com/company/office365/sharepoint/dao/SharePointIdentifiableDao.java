/*
 * A SharePoint DAO whose rows are backed up incrementally: newer rows of the same external object
 * supersede older ones along the point chain.
 */
package com.company.office365.sharepoint.dao;

import com.company.core.dao.IncrementalBackupDao;
import com.company.product.row.Row;

public interface SharePointIdentifiableDao<T extends Row> extends IncrementalBackupDao<T> {
}
