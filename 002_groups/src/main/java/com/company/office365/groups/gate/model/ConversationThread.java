/*
 * Graph conversation thread of a group (groups/{id}/threads); posts come inline when expanded.
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Contact;

import java.sql.Timestamp;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for each field. The Boolean wrappers let an absent flag
 * stay null instead of false.
 */
@Getter
@Setter
public class ConversationThread extends BaseResponse {
    private String topic;
    private Boolean hasAttachments;
    private Boolean isLocked;
    private Timestamp lastDeliveredDateTime;
    private String preview;
    /**
     * Senders are plain strings, while the recipient lists below hold Contact objects.
     */
    private List<String> uniqueSenders;
    private List<Contact> toRecipients;
    private List<Contact> ccRecipients;
    private List<Post> posts;
}
