/*
 * Graph chatMessage of a team channel, as getAllMessages lists it; also the blob of a stored
 * message and, with its replies, an element of the channel's ChatMessageHolder pack.
 */
package com.company.office365.teams.gate.model;

import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Body;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ChatMessage extends BaseResponse {

    private static final long serialVersionUID = -1766395092624526870L;

    private String replyToId;
    private String subject;
    private String summary;
    private Body body;
    private MessageIdentity from;
    private ChatMessageType messageType;
    private Timestamp createdDateTime;
    private Timestamp lastModifiedDateTime;
    private Timestamp deletedDateTime;
    private List<ChatMessageAttachment> attachments = new ArrayList<>();
    private ChannelIdentity channelIdentity;
    private List<ChatMessage> replies = new ArrayList<>();

    /**
     * Team and channel a channel message belongs to.
     */
    @Getter
    @Setter
    public static class ChannelIdentity implements Serializable {
        private String teamId;
        private String channelId;
    }
}
