/*
 * Backs up the column definitions of one list and keeps those read on this thread, which the
 * list's item backup then reads its columns by.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointDataGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.handler.SharePointHandler;
import com.microsoft.graph.models.extensions.ColumnDefinition;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean that asks for this handler its own instance. Within one
 * instance, the ThreadLocal in allItems keeps the columns of lists backed up on different threads
 * apart.
 */
@Component
@Scope("prototype")
public class SharePointListColumnBackupHandler
        extends AbstractSharePointListDataBackupHandler<ColumnDefinition, SharePointColumnDefinition, SharePointListColumnRow>
        implements SharePointHandler<Void> {

    /**
     * The columns of the row that feed its checksum. The row id and point id are not among them.
     */
    private static final int[] SHARE_POINT_LIST_COLUMN_CHECKSUM_INDEXES = {SharePointListColumnRow.EXTERNAL_ID_INDEX,
            SharePointListColumnRow.EXTERNAL_SITE_ID_INDEX, SharePointListColumnRow.EXTERNAL_LIST_ID_INDEX,
            SharePointListColumnRow.NAME_INDEX, SharePointListColumnRow.DISPLAY_NAME_INDEX,
            SharePointListColumnRow.DESCRIPTION_INDEX, SharePointListColumnRow.COLUMN_GROUP_INDEX,
            SharePointListColumnRow.ENFORCE_UNIQUE_VALUES_INDEX, SharePointListColumnRow.HIDDEN_INDEX,
            SharePointListColumnRow.INDEXED_INDEX, SharePointListColumnRow.READ_ONLY_INDEX,
            SharePointListColumnRow.REQUIRED_INDEX, SharePointListColumnRow.CALCULATED_INDEX,
            SharePointListColumnRow.CHOICE_INDEX, SharePointListColumnRow.CURRENCY_INDEX,
            SharePointListColumnRow.DATE_TIME_INDEX, SharePointListColumnRow.DEFAULT_VALUE_INDEX,
            SharePointListColumnRow.GEOLOCATION_INDEX, SharePointListColumnRow.LOOKUP_INDEX,
            SharePointListColumnRow.MSGRAPHBOOLEAN_INDEX, SharePointListColumnRow.NUMBER_INDEX,
            SharePointListColumnRow.PERSON_OR_GROUP_INDEX, SharePointListColumnRow.TEXT_INDEX};

    /**
     * Each thread's list starts empty and grows with every definition that passes
     * preBackupItemData on that thread. Only removeAllItemsInstance empties it, so a reused thread
     * that skips that call carries the previous list's columns into the next list.
     */
    private final ThreadLocal<List<SharePointColumnDefinition>> allItems = ThreadLocal.withInitial(ArrayList::new);

    @Override
    protected SharePointDataGate<ColumnDefinition, SharePointColumnDefinition> getSharePointListDataGate() {
        // This reads the session factory, so init must have bound one before the base class asks
        // for the gate.
        return getSessionFactory().getGateFactory().getSharePointListColumnGate();
    }

    @Override
    protected IncrementalBackupDao<SharePointListColumnRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointListColumnDao();
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_LIST_COLUMN_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointListColumnRow> getRowClass() {
        return SharePointListColumnRow.class;
    }

    @Override
    protected SharePointColumnDefinition preBackupItemData(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                           SharePointColumnDefinition columnDefinition) {
        // The definition is recorded before the base handling runs, so it is in the thread's list
        // even if that handling throws.
        allItems.get().add(columnDefinition);
        return super.preBackupItemData(sessionFactory, pointRow, columnDefinition);
    }

    @Override
    protected void setRowFields(SharePointListColumnRow row) {
        super.setRowFields(row);
        // pointRow is the point bound by init, so each column row belongs to the backup point in
        // progress.
        row.setPointId(pointRow.getId());
    }

    /**
     * The column definitions read on this thread since the last removeAllItemsInstance.
     */
    public List<SharePointColumnDefinition> getAllItems() {
        // Returns a copy, so the caller can iterate while this thread keeps adding. The list is
        // never null, because withInitial creates an empty list on first access.
        return new ArrayList<>(allItems.get());
    }

    public void removeAllItemsInstance() {
        // remove drops this thread's list, and the next get creates a fresh empty one through
        // withInitial.
        allItems.remove();
    }

    @Override
    protected int getMaxThreadCount() {
        // The base class reads this limit and the minimum below to decide how the columns of a
        // list are processed in parallel.
        return sharePointPropertyHolder.getListColumnBackupMaxThreadCount();
    }

    @Override
    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListColumnCountToBeParalleled();
    }
}
