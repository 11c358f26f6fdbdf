/*
 * Data access for stored Teams chat messages, built on OutlookDao. The default methods run SQL
 * scripts named by the constants here, scoped to a PointRow and bound by parameter name. The
 * abstract recursive queries are left to implementations.
 */
package com.company.office365.teams.dao;

import com.company.core.dao.model.PointRow;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.product.dao.data.DaoCriteria;

import java.util.List;

public interface ChatMessageDao extends OutlookDao<ChatMessageRow> {

	/**
	 * The path holds a %s slot next to the script file names defined below.
	 */
	String PATH_SCRIPT_FOLDER = "com/company/office365/teams/script/message/%s";
	String SCRIPT_NAME_SELECT_BY_EXTERNAL_CHAT_MESSAGE_ID = "select-by-external-message-id.sql";
	String SCRIPT_NAME_SELECT_RECURSIVE_BY_EXTERNAL_CHANNEL_ID = "select-recursive-by-external-channel-id.sql";

	/**
	 * Builds a key row with only the id set and delegates to get(row) from OutlookDao.
	 */
	default ChatMessageRow get(String id) {
		ChatMessageRow chatMessageRow = new ChatMessageRow();
		chatMessageRow.setId(id);
		return get(chatMessageRow);
	}

	long getRecursiveCount(ChatMessageRow row);

	List<ChatMessageRow> getRecursive(ChatMessageRow row, DaoCriteria.Builder criteriaBuilder);

	List<ChatMessageRow> getRecursiveByCreated(ChatMessageRow row, DaoCriteria.Builder criteriaBuilder);

	/**
	 * Returns the first row of the select-by-external-message-id script, binding the id under the
	 * parameter name ExternalChatMessageId.
	 */
	default ChatMessageRow getByExternalChatMessageId(PointRow pointRow, String externalChatMessageId) {
		return getFirstRow(SCRIPT_NAME_SELECT_BY_EXTERNAL_CHAT_MESSAGE_ID, pointRow, "ExternalChatMessageId", externalChatMessageId);
	}

	/**
	 * Runs the recursive select for one external channel id, bound as ExternalChannelId. The
	 * caller's criteria are passed through to getRowList.
	 */
	default List<ChatMessageRow> getRecursiveByExternalChannelId(PointRow pointRow, String externalChannelId, DaoCriteria criteria) {
		return getRowList(SCRIPT_NAME_SELECT_RECURSIVE_BY_EXTERNAL_CHANNEL_ID, pointRow, "ExternalChannelId", externalChannelId, criteria);
	}

}
