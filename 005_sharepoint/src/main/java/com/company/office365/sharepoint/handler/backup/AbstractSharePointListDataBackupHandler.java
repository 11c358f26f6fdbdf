/*
 * Base of the backups of the data of one list (columns, content types, items) read through a
 * SharePoint data gate; the first two data ids are the site and the list id, which every row
 * carries.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointDataGate;
import com.company.product.row.Row;

import java.util.Objects;

public abstract class AbstractSharePointListDataBackupHandler<D, T, R extends Row> extends AbstractSharePointIncrementalListBackupHandler<T, R> {

    private final ThreadLocal<SharePointDataGate<D, T>> dataGate = new ThreadLocal<>();

    protected abstract SharePointDataGate<D, T> getSharePointListDataGate();

    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler, SharePointSessionFactory<?, ?> sessionFactory,
                     PointRow pointRow, String siteId, String listId) {
        super.init(parentBackupHandler, sessionFactory, pointRow, siteId, listId);
        addMasterExternalId("ExternalSiteId", siteId);
        addMasterExternalId("ExternalListId", listId);
    }

    /**
     * The data gate of this thread's list, asked for once per list.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected ItemGate<T> getItemGate() {
        if (Objects.isNull(dataGate.get())) {
            dataGate.set(getSharePointListDataGate());
        }
        return (ItemGate<T>) dataGate.get();
    }

    @Override
    protected void removeThreadLocalData() {
        super.removeThreadLocalData();
        dataGate.remove();
    }
}
