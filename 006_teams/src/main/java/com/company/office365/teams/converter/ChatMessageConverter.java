/*
 * Converts Teams chat messages from the gate model into ChatMessageRow records for storage.
 * Deleted messages are stored with placeholder body text and their deletion time instead of their
 * content. The reverse direction builds an empty message.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class ChatMessageConverter extends AbstractConverter<ChatMessage, ChatMessageRow> {
	
	protected Converter<ChatMessageRow, ChatMessage> row2dto() {
		return new Converter<ChatMessageRow, ChatMessage>() {
			@Override
			public ChatMessage convert(ChatMessageRow chatMessageRow) {
				// No field of the row is read, so a round trip through this converter loses all
				// message data.
				return new ChatMessage();
			}
		};
	}
	
	protected Converter<ChatMessage, ChatMessageRow> dto2row() {
		return new Converter<ChatMessage, ChatMessageRow>() {
			@Override
			public ChatMessageRow convert(ChatMessage chatMessage) {
				ChatMessageRow chatMessageRow = new ChatMessageRow();
				chatMessageRow.setExternalId(chatMessage.getId());
				chatMessageRow.setReplyToExternalId(chatMessage.getReplyToId());
				// The subject is set here before the deleted check, so the deleted branch below
				// can still clear it.
				chatMessageRow.setSubject(StringUtils.correctValue(chatMessage.getSubject(), "", 255));
				// A deleted message keeps no real body and no subject. The fixed text replaces the
				// body, and the deletion time is recorded. Non-deleted messages get their body
				// text from TeamsUtil.getBodyAsText.
				if (TeamsUtil.hasChatMessageDeletedStatus(chatMessage)) {
					chatMessageRow.setBodyText("This message has been deleted.");
					chatMessageRow.setDeleted(DatetimeUtils.getDateTimeZone(chatMessage.getDeletedDateTime()));
					chatMessageRow.setSubject(null);
				} else {
					chatMessageRow.setBodyText(TeamsUtil.getBodyAsText(chatMessage));
				}
				// The author name comes from TeamsUtil and is passed with a length of 255 and an
				// empty default.
				chatMessageRow.setAuthorName(StringUtils.correctValue(TeamsUtil.getChatMessageAuthorName(chatMessage), "", 255));
				chatMessageRow.setCreated(DatetimeUtils.getDateTimeZone(chatMessage.getCreatedDateTime()));
				chatMessageRow.setModified(DatetimeUtils.getDateTimeZone(chatMessage.getLastModifiedDateTime()));
				return chatMessageRow;
			}
		};
	}
	
}
