package com.company.product.data;

import java.util.Locale;

/**
 * Kind of a stored blob. Its prefix starts the blob's file name ("<prefix>content.blob") and,
 * without the trailing "_", names the folder of such blobs in a stream backup.
 */
public enum BlobPrefix {
    POINT_META_INFO,
    OFFICE365_CONTACT,
    OFFICE365_CONTACT_PHOTO,
    OFFICE365_DRIVE_ITEM,
    OFFICE365_EVENT,
    OFFICE365_EVENT_ATTACHMENT,
    OFFICE365_GROUP_PHOTO,
    OFFICE365_LIST_FIELDS,
    OFFICE365_LIST_ITEM_ATTACHMENT,
    OFFICE365_LIST_ITEM_IMAGE,
    OFFICE365_LIST_ITEM_IMAGE_SHORT,
    OFFICE365_MAIL,
    OFFICE365_MAIL_ATTACHMENT,
    OFFICE365_ONE_NOTE,
    OFFICE365_ONE_NOTE_CONTENT,
    OFFICE365_ONE_RESOURCE,
    OFFICE365_POST,
    OFFICE365_POST_ATTACHMENT,
    OFFICE365_POST_ATTACHMENT_CONTENT,
    OFFICE365_TEAM,
    OFFICE365_TEAM_APPLICATION,
    OFFICE365_TEAM_CHANNEL,
    OFFICE365_TEAM_CHANNEL_TAB,
    OFFICE365_TEAM_CHAT_MESSAGE,
    OFFICE365_TEAM_CHAT_MESSAGE_PACK,
    OFFICE365_TEAM_PHOTO,
    OFFICE365_TEAM_TAG;

    private final String prefix = name().toLowerCase(Locale.ROOT) + "_";

    public String getPrefix() {
        return prefix;
    }
}
