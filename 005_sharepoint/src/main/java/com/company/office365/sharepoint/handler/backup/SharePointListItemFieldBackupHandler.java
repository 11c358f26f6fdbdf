/*
 * Saves the column values of one saved list item row, either as given or read through Graph.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.handler.AbstractSharePointHandler;
import com.company.office365.sharepoint.pojo.list.field.SPListField;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SharePointListItemFieldBackupHandler extends AbstractSharePointHandler<Void> {

    private final ThreadLocal<PointRow> pointRow = new ThreadLocal<>();
    private final ThreadLocal<SharePointListItemRow> listItemRow = new ThreadLocal<>();
    private final ThreadLocal<List<SPListField>> fieldSet = new ThreadLocal<>();

    /**
     * Binds the handler on this thread to the saved row of one item of the list.
     */
    public void init(AbstractListBackupHandler<?, ?, ?> listItemBackupHandler, SharePointSessionFactory<?, ?> sessionFactory,
                     PointRow pointRow, String siteWebUrl, String listDisplayName, SharePointListItemRow listItemRow,
                     List<SPListField> fieldSet) {
        super.init(sessionFactory);
        this.pointRow.set(pointRow);
        this.listItemRow.set(listItemRow);
        this.fieldSet.set(fieldSet);
    }

    /**
     * Reads the item's column values through Graph and saves them.
     */
    @Override
    protected Void doHandle() {
        SharePointListItemRow row = listItemRow.get();
        saveListItemFields(getSessionFactory().getGateFactory().getSharePointListItemGate()
                .getListItemFields(row.getExternalSiteId(), row.getExternalListId(), row.getExternalId(), fieldSet.get()));
        return null;
    }

    public void saveListItemFields(Map<String, SharePointListItemFieldDescriptor> fields) {
        getSessionFactory().getDaoFactory().getSharePointListItemFieldDao()
                .saveListItemFields(listItemRow.get().getId(), getSessionFactory(), fields, pointRow.get().getId());
    }
}
