/*
 * One comment of a list item: its id, text, author and creation time as the SharePoint comments
 * API gives them. Descriptors are compared by value, and their text enters the item checksum.
 */
package com.company.office365.sharepoint.data;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SharePointListItemCommentDescriptor implements SharePointListItemAdditionalDataDescriptor, Serializable {

    private static final long serialVersionUID = -6675201904365712842L;

    private String id;
    private String text;
    private String authorName;
    private String authorEmail;
    private String createdDate;

    @Override
    public String getListItemAdditionalDataId() {
        return id;
    }
}
