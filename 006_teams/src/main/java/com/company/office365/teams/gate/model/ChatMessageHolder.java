/*
 * Holds a conversation as top-level chat messages, each carrying its replies one level deep in its
 * own replies list. A reply finds its parent only among the top-level messages, and a reply whose
 * parent has not been added yet is silently dropped. Adding a message whose id is already present
 * replaces it and moves it to the end of its list. For top-level messages, the replies already
 * collected are merged with the new copy's replies, so earlier replies are kept.
 */
package com.company.office365.teams.gate.model;

import com.company.product.util.ReflectionUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ChatMessageHolder implements Serializable {

    private static final long serialVersionUID = 3673556823621845368L;

    @JsonProperty
    private List<ChatMessage> chatMessages;

    public ChatMessageHolder() {
        chatMessages = new ArrayList<>();
    }

    /**
     * The list is stored as passed, not copied, so later adds and deletes change the caller's list
     * too.
     */
    public ChatMessageHolder(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    public List<ChatMessage> chatMessages() {
        return chatMessages;
    }

    @Override
    public String toString() {
        return ReflectionUtils.asString(this);
    }

    public void addChatMessages(List<ChatMessage> messages) {
        chatMessages.addAll(messages);
    }

    /**
     * Parents are located by id among top-level messages only, so a reply to a reply never matches
     * and is ignored; the replies list is created lazily on first use.
     */
    public void addChatMessage(ChatMessage chatMessage) {
        if (chatMessage.getReplyToId() != null) {
            ChatMessage parentMessage = getParentMessage(chatMessage.getReplyToId());
            if (parentMessage != null) {
                if (parentMessage.getReplies() == null) {
                    parentMessage.setReplies(new ArrayList<>());
                }
                addChatMessageInternal(parentMessage.getReplies(), chatMessage);
            }
        } else {
            addChatMessageInternal(chatMessages, chatMessage);
        }
    }

    public boolean existParentMessage(String parentMessageId) {
        return getParentMessage(parentMessageId) != null;
    }

    /**
     * Removes every entry with the same id from the matching list; a missing parent or id leaves
     * everything unchanged.
     */
    public void deleteChatMessage(ChatMessage chatMessage) {
        if (chatMessage.getReplyToId() != null) {
            ChatMessage parentMessage = getParentMessage(chatMessage.getReplyToId());
            if (parentMessage != null && parentMessage.getReplies() != null) {
                parentMessage.getReplies().removeIf(reply -> reply.getId().equals(chatMessage.getId()));
            }
        } else {
            chatMessages.removeIf(reply -> reply.getId().equals(chatMessage.getId()));
        }
    }

    /**
     * The first top-level message with that id wins; null means no such parent, and replies are
     * not searched.
     */
    private ChatMessage getParentMessage(String parentMessageId) {
        return chatMessages.stream().filter(m -> m.getId().equals(parentMessageId)).findFirst().orElse(null);
    }

    /**
     * Replacing by id keeps at most one entry per id in a list, and the incoming object always
     * becomes the stored one, placed last.
     */
    private void addChatMessageInternal(List<ChatMessage> messages, ChatMessage message) {
        Optional<ChatMessage> existedMessage = messages.stream().filter(m -> m.getId().equals(message.getId())).findFirst();
        if(existedMessage.isPresent()) {
            mergeReplies(message, existedMessage.get());
            messages.remove(existedMessage.get());
        }
        existedMessage.ifPresent(messages::remove);
        messages.add(message);
    }

    /**
     * Only top-level messages carry replies, so replies are returned untouched. For a parent, both
     * reply lists are keyed by id and the incoming copy wins a clash: existing {a, b} plus new
     * {b', c} gives {a, b', c}, in HashMap order rather than the original order. When both lists
     * are empty, the new message keeps its own empty list.
     */
    private void mergeReplies(ChatMessage newChatMessage, ChatMessage existedChatMessage) {
        if (newChatMessage.getReplyToId() != null) {
            return;
        }
        Map<String, ChatMessage> repliesMap = new HashMap<>();
        if (existedChatMessage.getReplies() != null) {
            for (ChatMessage reply : existedChatMessage.getReplies()) {
                repliesMap.put(reply.getId(), reply);
            }
        }
        if (newChatMessage.getReplies() != null) {
            for (ChatMessage reply : newChatMessage.getReplies()) {
                repliesMap.put(reply.getId(), reply);
            }
        }
        if (repliesMap.isEmpty()) {
            return;
        }
        List<ChatMessage> replies = new ArrayList<>(repliesMap.values());
        newChatMessage.setReplies(replies);
    }
}
