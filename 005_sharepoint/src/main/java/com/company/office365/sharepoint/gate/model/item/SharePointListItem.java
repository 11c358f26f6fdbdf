/*
 * Wraps a Graph ListItem in a serializable item that also carries its content type, a size, parsed
 * field descriptors, an attachments flag and its eTag. The ListItem constructor copies the base
 * metadata, then derives size, attachments and fields, the last two through SharePointUtils.
 * documentLibrary is only set through its setter and stays false otherwise.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.outlook.gate.model.item.Identity;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.microsoft.graph.models.extensions.BaseItem;
import com.microsoft.graph.models.extensions.ContentTypeInfo;
import com.microsoft.graph.models.extensions.ListItem;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.springframework.util.SerializationUtils;

public class SharePointListItem extends BaseItem {

    private static final long serialVersionUID = 1453384465362408064L;
    private ContentTypeInfo contentTypeInfo;
    private long size;
    /**
     * Filled from SharePointUtils.getListItemFields in the ListItem constructor.
     */
    private Map<String, SharePointListItemFieldDescriptor> fields;
    private boolean attachments;
    private boolean documentLibrary;
    private String eTag;
    private String createdByUserName;

    public SharePointListItem() {
    }

    public SharePointListItem(ListItem listItem) {
        setId(listItem.getId());
        setType(listItem.getType());
        setName(listItem.name);
        setDescription(listItem.description);
        setCreatedDateTime(listItem.createdDateTime);
        setLastModifiedDateTime(listItem.lastModifiedDateTime);
        setWebUrl(listItem.webUrl);
        setCreatedBy(listItem.createdBy);
        setContentTypeInfo(listItem.getContentType());
        initSizeField(listItem);
        initAttachmentField(listItem);
        setFields(SharePointUtils.getListItemFields(listItem));
        seteTag(listItem.eTag);
    }

    // Uses the drive item size when known, otherwise estimates it from the serialized item
    private void initSizeField(ListItem listItem) {
        // A missing drive item and a drive item without a size both fall through to the estimate.
        Long driveItemSize = Objects.nonNull(listItem.getDriveItem()) ? listItem.getDriveItem().getSize() : null;
        if (Objects.nonNull(driveItemSize)) {
            setSize(driveItemSize);
        } else {
            // The fallback is twice the byte length of the Java-serialized ListItem; 500 bytes
            // gives 1000. The long cast applies before the multiply, so the product cannot
            // overflow int.
            setSize((long) SerializationUtils.serialize(listItem).length * 2);
        }
    }

    private void initAttachmentField(ListItem listItem) {
        // Assigns the field directly rather than through setAttachments.
        attachments = SharePointUtils.isAttachments(listItem);
    }

    public ContentTypeInfo getContentTypeInfo() {
        return contentTypeInfo;
    }

    public void setContentTypeInfo(ContentTypeInfo contentTypeInfo) {
        this.contentTypeInfo = contentTypeInfo;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Map<String, SharePointListItemFieldDescriptor> getFields() {
        return fields;
    }

    public void setFields(Map<String, SharePointListItemFieldDescriptor> fields) {
        this.fields = fields;
    }

    public boolean isAttachments() {
        return attachments;
    }

    public void setAttachments(boolean attachments) {
        this.attachments = attachments;
    }

    public boolean isDocumentLibrary() {
        return documentLibrary;
    }

    public void setDocumentLibrary(boolean documentLibrary) {
        this.documentLibrary = documentLibrary;
    }

    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    /**
     * The name stored with the item, or else the display name of the user who created it.
     */
    public String getCreatedByUserName() {
        if (Objects.nonNull(createdByUserName)) {
            return createdByUserName;
        }
        return Optional.ofNullable(getCreatedBy()).map(Identity::getUser).map(User::getDisplayName).orElse(null);
    }

    public void setCreatedByUserName(String createdByUserName) {
        this.createdByUserName = createdByUserName;
    }

}
