/*
 * Recovers per-item extra data of a SharePoint list item, such as entries kept alongside the item,
 * through a gate supplied by the subclass. init must be called first: it stores the site URL, list
 * name and both item ids, and, when existence checking is on, loads the ids of data already
 * present on the live item. recoverSharePointItem then deletes all those existing entries and adds
 * back every backed-up row for the item's internal id in the current point. Subclasses supply the
 * gate, the row lookup and the names and values used in log messages.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.gate.CacheableGate;
import com.company.office365.sharepoint.data.SharePointListItemAdditionalDataDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.product.row.Row;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractSharePointListItemAdditionalDataRecoveryHandler<D extends SharePointListItemAdditionalDataDescriptor,
        R extends Row>
        extends AbstractSharePointRecoveryHandler {

    /**
     * The error templates take seven arguments: the data name, site URL, list name, external item
     * id, the data name again, the id name and the id.
     */
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_LIST_ITEM_ADDITIONAL_DATA = "It is impossible to recover list item %s "
            + "(Web site URL = \"%s\", list name = \"%s\", list item id = \"%s\", %s %s = \"%s\")!";

    private static final String MSG_IT_IS_IMPOSSIBLE_TO_DELETE_LIST_ITEM_ADDITIONAL_DATA = "It is impossible to delete list item %s "
            + "(Web site URL = \"%s\", list name = \"%s\", list item id = \"%s\", %s %s = \"%s\")!";

    /**
     * The success templates take six arguments, ending with an id name and id for deletions or a
     * value name and value for recoveries.
     */
    private static final String MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_DELETED = "Information about list item %s (Web site URL = \"%s\", list"
            + " display name = \"%s\", list item id = \"%s\", %s = \"%s\") has been deleted";

    private static final String MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_RECOVERED = "Information about list item %s (Web site URL = \"%s\", li"
            + "st display name = \"%s\", list item id = \"%s\", %s = \"%s\") has been recovered";

    private SharePointListItemAdditionalDataGate<D, R> sharePointListItemAdditionalDataGate;

    private String siteWebUrl;

    private String listDisplayName;

    private String internalListItemId;

    private String externalListItemId;

    /**
     * Ids of entries believed to exist on the live item. Each successful delete removes its id, so
     * the set shrinks as work proceeds.
     */
    private Set<String> listItemAdditionalDataIds;

    protected abstract String getListItemAdditionalDataName();

    protected abstract String getListItemAdditionalDataIdName();

    protected abstract String getListItemAdditionalDataValueName();

    protected abstract String getListItemAdditionalDataValue(R additionalDataRow);

    protected abstract SharePointListItemAdditionalDataGate<D, R> getSharePointListItemAdditionalDataGate();

    protected abstract String getListItemAdditionalDataId(R additionalDataRow);

    protected abstract List<R> getListItemAdditionalDataRows(PointRow pointRow, String listItemId);

    /**
     * Must be called before recovery. listItemEid is the external item id used for every gate
     * call, while listItemId is the internal id used to look up backed-up rows.
     */
    public void init(SharePointSessionFactory sessionFactory,
                     String siteWebUrl, String listItemEid,
                     String listDisplayName, String listItemId,
                     boolean listItemAdditionalDataExistenceChecking) {
        super.init(sessionFactory);
        // A cacheable gate is registered with the handler so the base class can manage it.
        this.sharePointListItemAdditionalDataGate = this.getSharePointListItemAdditionalDataGate();
        if (this.sharePointListItemAdditionalDataGate instanceof CacheableGate) {
            this.addToCacheableGateSet((CacheableGate) this.sharePointListItemAdditionalDataGate);
        }
        this.siteWebUrl = siteWebUrl;
        this.listDisplayName = listDisplayName;
        this.internalListItemId = listItemId;
        this.externalListItemId = listItemEid;
        // With checking off the set is the immutable empty set. In that case nothing is deleted up
        // front, the contains check during recovery is always false, and every backed-up row is
        // simply added.
        this.listItemAdditionalDataIds = listItemAdditionalDataExistenceChecking
                ? this.sharePointListItemAdditionalDataGate.getListItemAdditionalDataDescriptors(siteWebUrl,
                        listDisplayName, listItemEid)
                .stream().<String>map(SharePointListItemAdditionalDataDescriptor::getListItemAdditionalDataId)
                .collect(Collectors.toSet()) : Collections.emptySet();
    }

    @Override
    protected void recoverSharePointItem(String objectPath) {
        // Deleting first clears the live item before the backed-up entries are added. Ids whose
        // delete failed stay in the set and get another delete attempt just before their own
        // re-add.
        this.delListItemAdditionalDataList();
        this.recoverListItemAdditionalDataList();
    }

    private void delListItemAdditionalDataList() {
        // Iterates over a copy because each successful delete removes its id from the set.
        // Iterating the set itself would fail with a concurrent modification.
        new HashSet<String>(this.listItemAdditionalDataIds).forEach(this::delListItemAdditionalData);
    }

    private void delListItemAdditionalData(String listItemAdditionalDataId) {
        // Checked before every gate call, both delete and add.
        this.getSessionFactory().isAborted();
        try {
            this.sharePointListItemAdditionalDataGate.delListItemAdditionalData(this.siteWebUrl,
                    this.listDisplayName, this.externalListItemId, listItemAdditionalDataId);
            this.getSessionFactory().debug(String.format(MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_DELETED,
                            this.getListItemAdditionalDataName(), this.siteWebUrl,
                            this.listDisplayName, this.externalListItemId,
                            this.getListItemAdditionalDataIdName(), listItemAdditionalDataId));
            // The id is removed only after the gate call succeeds, so a failed delete leaves it in
            // the set.
            this.listItemAdditionalDataIds.remove(listItemAdditionalDataId);
        } catch (Throwable t) {
            this.handleDeletingListItemAdditionalDataError(listItemAdditionalDataId, t);
        }
    }

    private void handleDeletingListItemAdditionalDataError(String listItemAdditionalDataId, Throwable throwable) {
        String listItemAdditionalDataName = this.getListItemAdditionalDataName();
        this.getSessionFactory().error(String.format(MSG_IT_IS_IMPOSSIBLE_TO_DELETE_LIST_ITEM_ADDITIONAL_DATA,
                listItemAdditionalDataName, this.siteWebUrl, this.listDisplayName,
                this.externalListItemId, listItemAdditionalDataName,
                this.getListItemAdditionalDataIdName(), listItemAdditionalDataId), throwable);
    }

    private void recoverListItemAdditionalDataList() {
        // pointRow is the inherited point being recovered from. Rows are found by the internal
        // item id, but they are written under the external id.
        this.getListItemAdditionalDataRows(this.pointRow, this.internalListItemId)
                .forEach(this::recoverSharePointListItemAdditionalData);
    }

    private void recoverSharePointListItemAdditionalData(R additionalDataRow) {
        String listItemAdditionalDataId = this.getListItemAdditionalDataId(additionalDataRow);
        // Present only if its earlier delete failed, so the delete is retried once before adding.
        if (this.listItemAdditionalDataIds.contains(listItemAdditionalDataId)) {
            this.delListItemAdditionalData(listItemAdditionalDataId);
        }
        // The add runs even when the retried delete failed again.
        this.addListItemAdditionalData(listItemAdditionalDataId, additionalDataRow);
    }

    private void addListItemAdditionalData(String listItemAdditionalDataId, R additionalDataRow) {
        this.getSessionFactory().isAborted();
        try {
            this.sharePointListItemAdditionalDataGate.addListItemAdditionalData(this.siteWebUrl,
                    this.listDisplayName, this.externalListItemId, listItemAdditionalDataId, this.pointRow,
                    additionalDataRow);
            this.getSessionFactory().debug(String.format(MSG_LIST_ITEM_ADDITIONAL_DATA_HAS_BEEN_RECOVERED,
                            this.getListItemAdditionalDataName(), this.siteWebUrl,
                            this.listDisplayName, this.externalListItemId,
                            this.getListItemAdditionalDataValueName(),
                            this.getListItemAdditionalDataValue(additionalDataRow)));
        } catch (Throwable t) {
            this.handleRecoveringListItemAdditionalDataError(listItemAdditionalDataId, t);
            this.onListItemAdditionalDataNotRecovered(listItemAdditionalDataId, additionalDataRow);
        }
    }

    /**
     * Does nothing by default. Subclasses can override it to react to a row that could not be
     * added.
     */
    protected void onListItemAdditionalDataNotRecovered(String listItemAdditionalDataId, R additionalDataRow) {

    }

    private void handleRecoveringListItemAdditionalDataError(String listItemAdditionalDataId, Throwable throwable) {
        String listItemAdditionalDataName = this.getListItemAdditionalDataName();
        this.getSessionFactory().error(String.format(MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_LIST_ITEM_ADDITIONAL_DATA,
                listItemAdditionalDataName, this.siteWebUrl, this.listDisplayName,
                this.externalListItemId, listItemAdditionalDataName,
                this.getListItemAdditionalDataIdName(), listItemAdditionalDataId), throwable);
    }
}
