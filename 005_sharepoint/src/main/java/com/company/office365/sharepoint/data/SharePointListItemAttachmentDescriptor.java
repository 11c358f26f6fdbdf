/*
 * One attachment of a list item: its file name, its absolute URL and the REST URL of its content.
 * Descriptors are compared by value, and their text enters the item checksum.
 */
package com.company.office365.sharepoint.data;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SharePointListItemAttachmentDescriptor implements SharePointListItemAdditionalDataDescriptor, Serializable {

    private static final long serialVersionUID = 1236658401722851307L;

    private String name;
    private String absUrl;
    private String contentUrl;

    /**
     * An attachment is known within its item by its file name.
     */
    @Override
    public String getListItemAdditionalDataId() {
        return name;
    }
}
