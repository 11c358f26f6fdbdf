/*
 * Base of the backups of the data of a list item beside its columns (attachments, comments): the
 * item is bound per thread, its data is read once through the gate (the item's checksum and the
 * saving share the answer) and saved as rows of the item row.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.data.SharePointListItemAdditionalDataDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.row.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSharePointListItemAdditionalDataBackupHandler<D extends SharePointListItemAdditionalDataDescriptor, R extends Row>
        extends AbstractSharePointHandler<Void> {

    protected final ThreadLocal<PointRow> pointRow = new ThreadLocal<>();
    protected final ThreadLocal<String> siteWebUrl = new ThreadLocal<>();
    private final ThreadLocal<String> listIdentity = new ThreadLocal<>();
    private final ThreadLocal<String> externalListItemId = new ThreadLocal<>();
    protected final ThreadLocal<String> listItemId = new ThreadLocal<>();
    private final ThreadLocal<Map<String, Set<D>>> descriptors = ThreadLocal.withInitial(HashMap::new);

    protected abstract SharePointListItemAdditionalDataGate<D, R> getListItemAdditionalDataGate();

    /**
     * The row of one descriptor, without id and point.
     */
    protected abstract R createRow(D descriptor);

    public void init(AbstractListBackupHandler<?, ?, ?> listItemBackupHandler, SharePointSessionFactory<?, ?> sessionFactory,
                     PointRow pointRow) {
        super.init(sessionFactory);
        this.pointRow.set(pointRow);
    }

    /**
     * Binds the handler on this thread to one saved item row.
     */
    public void init(AbstractListBackupHandler<?, ?, ?> listItemBackupHandler, SharePointSessionFactory<?, ?> sessionFactory,
                     PointRow pointRow, String siteWebUrl, String listDisplayName, String externalSiteId,
                     String externalListId, String externalListItemId, String listItemId) {
        init(listItemBackupHandler, sessionFactory, pointRow);
        this.siteWebUrl.set(siteWebUrl);
        this.listIdentity.set(SharePointUtils.getListIdentity(listDisplayName, externalListId));
        this.externalListItemId.set(externalListItemId);
        this.listItemId.set(listItemId);
    }

    /**
     * The item's data as SharePoint gives it now; kept until the item's rows are saved.
     */
    public Set<D> getListItemAdditionalDataDescriptors(String siteWebUrl, String listIdentity, String externalListItemId) {
        return descriptors.get().computeIfAbsent(String.join("|", siteWebUrl, listIdentity, externalListItemId),
                key -> getListItemAdditionalDataGate().getListItemAdditionalDataDescriptors(siteWebUrl, listIdentity, externalListItemId));
    }

    @Override
    protected Void doHandle() {
        String key = String.join("|", siteWebUrl.get(), listIdentity.get(), externalListItemId.get());
        Set<D> itemDescriptors = getListItemAdditionalDataDescriptors(siteWebUrl.get(), listIdentity.get(), externalListItemId.get());
        descriptors.get().remove(key);
        List<R> rows = new ArrayList<>();
        for (D descriptor : itemDescriptors) {
            R row = createRow(descriptor);
            row.generateId(getSessionFactory());
            rows.add(row);
        }
        saveRows(rows, new ArrayList<>(itemDescriptors));
        return null;
    }

    /**
     * Saves the rows, made from the descriptors in the same order.
     */
    protected abstract void saveRows(List<R> rows, List<D> itemDescriptors);
}
