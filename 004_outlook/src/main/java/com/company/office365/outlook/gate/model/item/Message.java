/*
 * Graph message. Flags that Graph names isRead, isDraft and so on are held as read, draft, ...;
 * the @odata.type tells event messages from plain mail, and @removed marks an item deleted in a
 * delta page.
 */
package com.company.office365.outlook.gate.model.item;

import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Message extends BaseResponse {
    @JsonProperty("@odata.type")
    private String type;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @JsonProperty("@odata.etag")
    private String eTag;
    /**
     * Null on ordinary listings; in a delta page, a non-null map marks a removed message.
     */
    @JsonProperty("@removed")
    private Map<String, Object> removed;
    private Timestamp createdDateTime;
    private Timestamp lastModifiedDateTime;
    private Timestamp receivedDateTime;
    private Timestamp sentDateTime;
    private String changeKey;
    private String immutableId;
    private String subject;
    private String bodyPreview;
    /**
     * body is the full content; uniqueBody holds only the part of this message not quoted from
     * earlier messages in the conversation.
     */
    private Body body;
    private Body uniqueBody;
    private Importance importance;
    private InferenceClassification inferenceClassification;
    private List<String> categories;
    @JsonProperty("hasAttachments")
    private Boolean hasAttachments;
    /**
     * Boolean wrappers keep an absent flag null instead of false.
     */
    @JsonProperty("isRead")
    private Boolean read;
    @JsonProperty("isDraft")
    private Boolean draft;
    @JsonProperty("isReadReceiptRequested")
    private Boolean readReceiptRequested;
    @JsonProperty("isDeliveryReceiptRequested")
    private Boolean deliveryReceiptRequested;
    private String internetMessageId;
    /**
     * Each header is a name and value pair, and MessageHeader.toString renders it as "Name:
     * value".
     */
    private List<MessageHeader> internetMessageHeaders;
    private String conversationId;
    private String parentFolderId;
    private String webLink;
    private String inReplyTo;
    /**
     * sender and from can differ when one mailbox sends on behalf of another.
     */
    private Contact sender;
    private Contact from;
    private List<Contact> toRecipients;
    private List<Contact> ccRecipients;
    private List<Contact> bccRecipients;
    private Flag flag;
    private List<ExtendedProperty> singleValueExtendedProperties;

    @JsonProperty("@odata.etag")
    public String geteTag() {
        return eTag;
    }

    @JsonProperty("@odata.etag")
    public void seteTag(String eTag) {
        this.eTag = eTag;
    }
}
