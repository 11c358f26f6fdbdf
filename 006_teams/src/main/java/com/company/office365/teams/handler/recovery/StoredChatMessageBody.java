/*
 * Swaps chat message bodies that contain hosted content for the body stored in the backup point
 * chain, and records the originals so they can be put back. apply walks a message and its replies
 * and returns a Restore that writes the pack bodies back, in order, when it is closed, so it fits
 * try-with-resources. The stored message rows of the channel are listed once per instance, page by
 * page, and kept by external id. A listing failure leaves an empty map, so every message keeps its
 * pack body. A failed read of a single message is logged and ignored.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.dao.model.PointRow;
import com.company.core.util.SessionUtil;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.util.ChatMessageHostedContentInliner;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class StoredChatMessageBody {
    private final TeamsSessionFactory<?, ?> sessionFactory;
    private final PointRow pointRow;
    private final ChannelRow channelRow;
    /**
     * Null until the first lookup. After that it stays fixed, and a failed listing is never
     * retried.
     */
    private Map<String, ChatMessageRow> storedRows;

    StoredChatMessageBody(
        TeamsSessionFactory<?, ?> sessionFactory,
        PointRow pointRow,
        ChannelRow channelRow
    ) {
        this.sessionFactory = sessionFactory;
        this.pointRow = pointRow;
        this.channelRow = channelRow;
    }

    // Puts the original pack bodies back on the messages when closed
    static final class Restore implements AutoCloseable {
        /**
         * messages and bodies are parallel lists: an entry at the same index belongs to the same
         * message.
         */
        private final List<ChatMessage> messages = new ArrayList<>();
        private final List<String> bodies = new ArrayList<>();

        private void remember(ChatMessage chatMessage, String body) {
            messages.add(chatMessage);
            bodies.add(body);
        }

        int size() {
            return messages.size();
        }

        @Override
        public void close() {
            for (int i = 0; i < messages.size(); i++) {
                // getBody() is non-null here because a message is only remembered after its body
                // passed the null check.
                messages.get(i).getBody().setContent(bodies.get(i));
            }
            // Clearing makes a second close a no-op.
            messages.clear();
            bodies.clear();
        }
    }

    Restore apply(ChatMessage chatMessage) {
        Restore restore = new Restore();
        applyToOne(chatMessage, restore);
        List<ChatMessage> replies = chatMessage.getReplies();
        if (replies != null) {
            for (ChatMessage reply : replies) {
                applyToOne(reply, restore);
            }
        }
        return restore;
    }

    private void applyToOne(ChatMessage chatMessage, Restore restore) {
        // The pack body is captured before applyToOne overwrites it.
        String packBody = chatMessage.getBody() != null ? chatMessage.getBody().getContent() : null;
        if (applyToOne(chatMessage)) {
            restore.remember(chatMessage, packBody);
        }
    }

    /**
     * Returns true only when the content was actually replaced. Callers of this overload get no
     * Restore, so the old body is lost unless they saved it themselves.
     */
    boolean applyToOne(ChatMessage chatMessage) {
        if (chatMessage.getBody() == null
            || !ChatMessageHostedContentInliner.hasHostedContent(chatMessage.getBody().getContent())
            || StringUtils.isEmpty(chatMessage.getId())) {
            return false;
        }

        // The first call with hosted content triggers the full channel listing.
        ChatMessageRow stored = storedRows().get(chatMessage.getId());
        if (stored == null) {
            sessionFactory.debug(
                "Chat message \"{}\": no stored row in the point chain, the pack body is used",
                chatMessage.getId());
            return false;
        }

        try {
            ChatMessage storedChatMessage = sessionFactory.getDaoFactory().getFileDao().read(
                stored,
                pointRow,
                ChatMessage.class,
                SessionUtil.isV3(sessionFactory, pointRow),
                BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
            // Only a null stored content is rejected, so an empty stored body still replaces the
            // pack body.
            if (storedChatMessage == null
                || storedChatMessage.getBody() == null
                || Objects.isNull(storedChatMessage.getBody().getContent())) {
                return false;
            }
            chatMessage.getBody().setContent(storedChatMessage.getBody().getContent());
            return true;
        } catch (CommonException ex) {
            CommonException.ignore(ex);
            sessionFactory.warn(
                "Chat message \"{}\": cannot read the stored body ({}), the pack body is used",
                chatMessage.getId(), ex.getMessage());
            return false;
        }
    }

    private Map<String, ChatMessageRow> storedRows() {
        if (storedRows != null) {
            return storedRows;
        }
        Map<String, ChatMessageRow> rows = new HashMap<>();
        // Pages of 1000 rows, starting at offset 0.
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder()
            .setOffset(0)
            .setLimit(1000);
        try {
            List<ChatMessageRow> messages;
            do {
                messages = sessionFactory.getDaoFactory()
                    .getChatMessageDao()
                    .getRecursiveByExternalChannelId(pointRow, channelRow.getExternalId(), criteria.build());
                // The offset advances to 1000, then 2000, and so on. The loop stops on the first
                // empty page, which costs one extra query.
                criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
                for (ChatMessageRow row : messages) {
                    // A later row with the same external id replaces an earlier one.
                    rows.put(row.getExternalId(), row);
                }
            } while (!messages.isEmpty());
            // The map is published only after all pages load. A failure partway through discards
            // the rows already read.
            storedRows = rows;
        } catch (CommonException ex) {
            CommonException.ignore(ex);
            sessionFactory.warn(
                "Channel \"{}\": cannot list the stored messages ({}), pack bodies are used",
                channelRow.getExternalId(), ex.getMessage());
            storedRows = Collections.emptyMap();
        }
        return storedRows;
    }
}
