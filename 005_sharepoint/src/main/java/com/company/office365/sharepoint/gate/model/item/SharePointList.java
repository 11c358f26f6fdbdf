/*
 * A list of a site as the backup reads it from Graph; a document library is a list with a drive.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.BaseItem;
import com.microsoft.graph.models.extensions.List;
import com.microsoft.graph.models.extensions.ListInfo;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SharePointList extends BaseItem {

    private static final long serialVersionUID = 4883105267338161920L;

    public static final String DOCUMENT_LIBRARY_TEMPLATE = "documentLibrary";

    private String displayName;
    private boolean system;
    private String driveId;
    private ListInfo listInfo;
    /**
     * Neither size nor siteWebUrl is filled from the Graph list; they stay 0 and null until
     * something sets them.
     */
    private long size;
    private String siteWebUrl;

    public SharePointList() {
    }

    public SharePointList(List list) {
        setId(list.getId());
        setName(list.name);
        setDisplayName(list.displayName);
        setDescription(list.description);
        setWebUrl(list.webUrl);
        setCreatedDateTime(list.createdDateTime);
        setLastModifiedDateTime(list.lastModifiedDateTime);
        setCreatedBy(list.createdBy);
        setListInfo(list.list);
        // The flag is true whenever Graph sent a system facet, whatever that facet contains.
        setSystem(Objects.nonNull(list.system));
        // Only the drive's id is kept. A list read without a drive facet gets null here, and
        // isDocumentLibrary then falls back to the template.
        setDriveId(Objects.nonNull(list.drive) ? list.drive.getId() : null);
    }

    public boolean isDocumentLibrary() {
        // A list without a drive id still counts when its list facet names the "documentLibrary"
        // template. A list with neither a drive id nor a list facet does not count.
        return StringUtils.notEmpty(driveId)
                || (Objects.nonNull(listInfo) && DOCUMENT_LIBRARY_TEMPLATE.equals(listInfo.template));
    }

    /**
     * A Graph list to create from this one: its names, description and list facet.
     */
    public List newList() {
        List list = new List();
        list.name = getName();
        list.displayName = getDisplayName();
        list.description = getDescription();
        // An empty ListInfo stands in when none was read, so the returned list always carries a
        // list facet.
        list.list = Objects.nonNull(listInfo) ? listInfo : new ListInfo();
        return list;
    }
}
