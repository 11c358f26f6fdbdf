/*
 * Reads, deletes and adds the data of a list item beside its columns (attachments, comments)
 * through SharePoint REST; the list is given by its REST address (SharePointUtils.getListIdentity).
 */
package com.company.office365.sharepoint.gate;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.data.SharePointListItemAdditionalDataDescriptor;
import com.company.product.row.Row;

import java.util.Set;

public interface SharePointListItemAdditionalDataGate<D extends SharePointListItemAdditionalDataDescriptor, R extends Row> {

    /**
     * The item's data, ordered by id.
     */
    Set<D> getListItemAdditionalDataDescriptors(String siteWebUrl, String listIdentity, String listItemEid);

    void delListItemAdditionalData(String siteWebUrl, String listIdentity, String listItemEid, String listItemAdditionalDataId);

    /**
     * Adds the data saved in the row (and its blob in the point) to the item.
     */
    void addListItemAdditionalData(String siteWebUrl, String listIdentity, String listItemEid, String listItemAdditionalDataId,
                                   PointRow pointRow, R row);
}
