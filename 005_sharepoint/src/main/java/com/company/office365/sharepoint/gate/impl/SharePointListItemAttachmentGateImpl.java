/*
 * The attachments of a list item (Items({id})/AttachmentFiles): read with the item, deleted by
 * file name, added from the saved blob.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.dao.model.PointRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.gate.SharePointListItemAdditionalDataGate;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.ListItemAttachmentInfoParser;
import com.company.product.data.BlobPrefix;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance per bean request; reads, deletes and adds all address the
 * item through getListItemUrl.
 */
@Component
@Scope("prototype")
public class SharePointListItemAttachmentGateImpl extends AbstractSharePointListItemAdditionalDataGate
        implements SharePointListItemAdditionalDataGate<SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow> {

    @Override
    public Set<SharePointListItemAttachmentDescriptor> getListItemAdditionalDataDescriptors(String siteWebUrl, String listIdentity,
                                                                                          String listItemEid) {
        // One request returns the item with its attachment files expanded, by appending
        // ?$select=Attachments,AttachmentFiles&$expand=AttachmentFiles to the item URL.
        String json = getJson(siteWebUrl, getListItemUrl(siteWebUrl, listIdentity, listItemEid)
                + "?$select=Attachments,AttachmentFiles&$expand=AttachmentFiles");
        // Descriptors are sorted by name into a LinkedHashSet, so iteration follows name order and
        // entries equal under the set's equality collapse into one.
        return ListItemAttachmentInfoParser.getListItemAttachmentDescriptors(JsonUtils.readJsonMap(json))
                .stream()
                .sorted(Comparator.comparing(SharePointListItemAttachmentDescriptor::getName))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public void delListItemAdditionalData(String siteWebUrl, String listIdentity, String listItemEid, String fileName) {
        // Single quotes are doubled for the OData string literal: "O'Neil.txt" becomes
        // getByFileName('O''Neil.txt').
        deleteResource(siteWebUrl, getListItemUrl(siteWebUrl, listIdentity, listItemEid,
                "AttachmentFiles", "getByFileName('" + fileName.replace("'", "''") + "')"));
    }

    @Override
    public void addListItemAdditionalData(String siteWebUrl, String listIdentity, String listItemEid, String fileName,
                                          PointRow pointRow, SharePointListItemAttachmentRow row) {
        // The file to send is the blob saved for this row and point under the list item attachment
        // prefix.
        File file = getSessionFactory().getDaoFactory().getFileDao().getFile(row, pointRow, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);
        String requestUrl = getListItemUrl(siteWebUrl, listIdentity, listItemEid,
                "AttachmentFiles", "add(FileName='" + fileName.replace("'", "''") + "')");
        try {
            uploadResource(siteWebUrl, requestUrl, file, true);
        } catch (SharePointOnlineServiceException e) {
            // The failure is logged with the request URL and then rethrown unchecked, so the
            // caller still sees it.
            processLogException(requestUrl, "Add list item attachment operation", e);
            throw new RuntimeException(e);
        }
    }
}
