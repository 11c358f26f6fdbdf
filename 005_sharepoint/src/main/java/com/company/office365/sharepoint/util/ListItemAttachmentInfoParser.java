/*
 * Turns a parsed list-item map into a set of attachment descriptors. The public method first reads
 * the item's Attachments flag. Only when that flag is true does it pull the attachment list out of
 * AttachmentFiles and turn each element into a descriptor with a file name, an absolute URL and a
 * content URL. Both steps unwrap the same single top-level entry, and every key lookup ignores
 * case. A null input or a false flag yields an empty set, and any shape mismatch throws the
 * inherited RuntimeException, which carries the offending data.
 */
package com.company.office365.sharepoint.util;

import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class ListItemAttachmentInfoParser
        extends SharePointApiDataParser {

    private ListItemAttachmentInfoParser() { }

    public static Set<SharePointListItemAttachmentDescriptor> getListItemAttachmentDescriptors(
            Map<?, ?> listItemAttachmentDescriptor
    ) {
        // The flag check runs first, so a null map or Attachments=false returns an empty set
        // without AttachmentFiles ever being read.
        return isListItemAttachments(listItemAttachmentDescriptor) ?
                prepareListItemAttachmentDescriptors(
                        getAttachmentArrayList(listItemAttachmentDescriptor)
                ) : Collections.emptySet();
    }

    private static boolean isListItemAttachments(Map<?, ?> listItemAttachmentDescriptor) {
        if (Objects.nonNull(listItemAttachmentDescriptor)) {
            // Any failure inside this try is caught and rethrown as a new RuntimeException with
            // the original as its cause, including the exception for a null value below and a
            // ClassCastException when Attachments is not a Boolean.
            try {
                Object mapValue = getMapValue(
                        getListItemAttachmentDescriptorTopEntryMap(listItemAttachmentDescriptor),
                        "Attachments"
                );

                if (Objects.isNull(mapValue)) {
                    throwIncorrectDataException(listItemAttachmentDescriptor.toString());
                }

                return (Boolean) mapValue;
            } catch (Throwable t) {
                throwIncorrectDataException(listItemAttachmentDescriptor.toString(), t);
            }
        }

        // Reached only for a null descriptor; every other path returns the flag or throws.
        return false;
    }

    // The descriptor must hold exactly one top-level entry whose value is the item map.
    private static Map<?, ?> getListItemAttachmentDescriptorTopEntryMap(
            Map<?, ?> listItemAttachmentDescriptor
    ) {
        Set<? extends Map.Entry<?, ?>> topEntrySet = listItemAttachmentDescriptor.entrySet();

        // Zero or several top-level keys are rejected, so the findFirst below always has an entry
        // to return.
        if (topEntrySet.size() != 1) {
            throwIncorrectDataException(listItemAttachmentDescriptor.toString());
        }

        Map.Entry<?, ?> firstTopEntry = topEntrySet.stream().findFirst().orElse(null);

        Object firstTopEntryValue = firstTopEntry.getValue();

        // Also rejects a null value, since instanceof is false for null.
        if (!(firstTopEntryValue instanceof Map<?, ?>)) {
            throwIncorrectDataException(listItemAttachmentDescriptor.toString());
        }

        return (Map<?, ?>) firstTopEntryValue;
    }

    private static ArrayList<?> getAttachmentArrayList(
            Map<?, ?> listItemAttachmentDescriptor
    ) {
        getListItemAttachmentDescriptorTopEntryMap(listItemAttachmentDescriptor);
        
        Set<? extends Map.Entry<?, ?>> attachmentFilesEntrySet = null;

        try {
            Object mapValue = getMapValue(
                    getListItemAttachmentDescriptorTopEntryMap(listItemAttachmentDescriptor),
                    "AttachmentFiles"
            );

            if (Objects.isNull(mapValue)) {
                throwIncorrectDataException(listItemAttachmentDescriptor.toString());
            }

            // A non-map AttachmentFiles value fails this cast and is reported through the catch,
            // with the ClassCastException as its cause.
            attachmentFilesEntrySet = ((Map<?, ?>) mapValue).entrySet();
        } catch (Throwable t) {
            throwIncorrectDataException(listItemAttachmentDescriptor.toString(), t);
        }

        // The AttachmentFiles map must have exactly one entry; its value is taken as the
        // attachment array whatever its key.
        if (attachmentFilesEntrySet.size() != 1) {
            throwIncorrectDataException(listItemAttachmentDescriptor.toString());
        }

        Map.Entry<?, ?> firstAttachmentFilesEntry = attachmentFilesEntrySet.stream()
                .findFirst().orElse(null);

        Object attachmentArray = firstAttachmentFilesEntry.getValue();

        // Only an ArrayList is accepted; any other List implementation is rejected here.
        if (!(attachmentArray instanceof ArrayList<?>)) {
            throwIncorrectDataException(listItemAttachmentDescriptor.toString());
        }

        return (ArrayList<?>) attachmentArray;
    }

    private static Set<SharePointListItemAttachmentDescriptor> prepareListItemAttachmentDescriptors(
            ArrayList<?> attachmentArrayList
    ) {
        // Each element is converted on its own and the first bad one aborts the whole call.
        // Collecting into a set drops list order and merges descriptors that compare equal; an
        // empty list gives an empty set.
        return attachmentArrayList.stream()
                .map(ListItemAttachmentInfoParser::prepareListItemAttachmentDescriptor)
                .collect(Collectors.toSet());
    }

    private static SharePointListItemAttachmentDescriptor prepareListItemAttachmentDescriptor(
            Object attachment
    ) {
        if (!(attachment instanceof Map<?, ?>)) {
            throwIncorrectDataException(attachment.toString());
        }

        Map<?, ?> attachmentMap = (Map<?, ?>) attachment;

        String name = null;
        try {
            // The cast sits inside the try, so a non-String FileName is reported as incorrect data
            // rather than escaping as a bare ClassCastException.
            name = (String) getMapValue(attachmentMap, "FileName");
        } catch (Throwable t) {
            throwIncorrectDataException(attachment.toString(), t);
        }

        if (Objects.isNull(name)) {
            throwIncorrectDataException(attachment.toString());
        }

        String serverRelativeUrl = null;
        try {
            serverRelativeUrl = (String) getMapValue(attachmentMap, "ServerRelativeUrl");
        } catch (Throwable t) {
            throwIncorrectDataException(attachment.toString(), t);
        }

        if (Objects.isNull(serverRelativeUrl)) {
            throwIncorrectDataException(attachment.toString());
        }

        // The __metadata value must itself be a map; its id supplies both the origin for the
        // absolute URL and the base of the content URL.
        Map<?, ?> __metadataEntryMap = null;
        try {
            __metadataEntryMap = (Map<?, ?>) getMapValue(attachmentMap, "__metadata");
        } catch (Throwable t) {
            throwIncorrectDataException(attachment.toString(), t);
        }

        if (Objects.isNull(__metadataEntryMap)) {
            throwIncorrectDataException(attachment.toString());
        }

        String __metadataId = null;
        try {
            __metadataId = (String) getMapValue(__metadataEntryMap, "id");
        } catch (Throwable t) {
            throwIncorrectDataException(attachment.toString(), t);
        }

        if (Objects.isNull(__metadataId)) {
            throwIncorrectDataException(attachment.toString());
        }

        // Absolute URL is built from the metadata id's origin; content URL is the metadata id plus "$value".
        return new SharePointListItemAttachmentDescriptor(
                name,
                SharePointUtils.getProtocolAndAuthorityFromUrl(__metadataId)
                        + serverRelativeUrl,
                String.join(
                        "/",
                        __metadataId,
                        "$value"
                )
        );
    }

}
