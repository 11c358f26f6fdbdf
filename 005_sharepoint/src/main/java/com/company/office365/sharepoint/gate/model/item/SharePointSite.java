/*
 * A site as the backup walks it: the Graph site it was read from, its place in the walked tree
 * (parent id, depth) and whether it was asked for (active).
 */
package com.company.office365.sharepoint.gate.model.item;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.microsoft.graph.models.extensions.BaseItem;
import com.microsoft.graph.models.extensions.Site;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SharePointSite extends BaseItem {

    private static final long serialVersionUID = -2605916131873403562L;

    private String parentId;
    private String displayName;
    private boolean active;
    private boolean root;
    private int treeDepth;
    private String driveId;
    private long size;
    private String ownerInfo;
    private String language;
    private String webTemplate;
    @JsonIgnore
    private Site site;

    public SharePointSite() {
    }

    public SharePointSite(Site site) {
        setId(site.getId());
        setName(site.name);
        setDisplayName(site.displayName);
        setDescription(site.description);
        setWebUrl(site.webUrl);
        setCreatedDateTime(site.createdDateTime);
        setLastModifiedDateTime(site.lastModifiedDateTime);
        setCreatedBy(site.createdBy);
        setRoot(Objects.nonNull(site.root));
        setDriveId(Objects.nonNull(site.drive) ? site.drive.getId() : null);
        this.site = site;
    }
}
