/*
 * Data attached to a list item beside its columns (an attachment, a comment), identified within
 * the item by getListItemAdditionalDataId.
 */
package com.company.office365.sharepoint.data;

public interface SharePointListItemAdditionalDataDescriptor {

    String getListItemAdditionalDataId();
}
