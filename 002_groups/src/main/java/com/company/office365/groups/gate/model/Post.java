/*
 * Graph post of a group conversation thread (groups/{id}/threads/{t}/posts).
 */
package com.company.office365.groups.gate.model;

import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;

import java.sql.Timestamp;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for each field; a wrapper or list field left out of the
 * response stays null.
 */
@Getter
@Setter
public class Post extends BaseResponse {
    private String changeKey;
    private Timestamp createdDateTime;
    private Timestamp lastModifiedDateTime;
    private Timestamp receivedDateTime;
    private String conversationId;
    private Boolean hasAttachments;
    /**
     * Importance and Body are the Outlook item types, so posts share that mapping with messages.
     */
    private Importance importance;
    private List<String> categories;
    private Body body;
    private Contact sender;
    private Contact from;
    private List<Contact> newParticipants;
    private List<ExtendedProperty> singleValueExtendedProperties;
    /**
     * The wildcard lets attachments with different type arguments sit in one list.
     */
    private List<Attachment<?>> attachments;
}
