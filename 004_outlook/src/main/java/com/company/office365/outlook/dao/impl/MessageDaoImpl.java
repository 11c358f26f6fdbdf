/*
 * Reads message rows in three ways: recursive counts and lists, item and attachment totals from a
 * stored script, and subject, body or recipient searches from stored scripts. For the recursive
 * methods, the outer select is built over the caller's row and getRecursive replaces its
 * :MessageId parameter with an inner grouped select. One statement then runs, with parameters
 * taken from the row before the id column was cleared. Each search picks a folder-scoped script, or a
 * -full script when the row carries no folder id.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.model.AliveItemCounts;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class MessageDaoImpl extends AbstractDao<MessageRow> implements MessageDao
{
	private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/message/%s";

	private static final String SCRIPT_NAME_SELECT_ALIVE_COUNTS = "select-alive-counts.sql";

	private static final String PARAM_NAME_POINT_IDS = "PointIds";

	/**
	 * Column labels read from each row returned by select-alive-counts.sql; the script must
	 * produce columns with these names.
	 */
	private static final String ITEM_COUNT_COLUMN_NAME = "ItemCount";

	private static final String ATTACHMENT_COUNT_COLUMN_NAME = "AttachmentCount";

	public MessageDaoImpl()
	{
		super(PATH_SCRIPT_FOLDER);
	}

	@Override
	public long getRecursiveCount(final MessageRow messageRow)
	{
		// Parameters are captured before the id column is cleared, so they keep the caller's values;
		// the caller's row is changed by this call.
		final MapSqlParameterSource params = RowUtils.mapSqlParameters(messageRow);

		messageRow.setColumnValue(MessageRow.ID_INDEX, Collections.emptyList());
		// Counts the id column over rows filtered on the id and status columns, with the inner select
		// substituted by getRecursive.
		final String mainQuery = RowUtils
				.createSelect(messageRow,
						DaoCriteria.newBuilder().setOrderColumns(RowUtils.buildColumns(MessageRow.class))
								.setCountColumns(RowUtils.buildColumns(MessageRow.class, MessageRow.ID_INDEX))
								.setFilterColumns(RowUtils.buildColumns(messageRow, MessageRow.ID_INDEX, MessageRow.STATUS_INDEX)));
		return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(getRecursive(messageRow, mainQuery), params, Long.TYPE);
	}

	@Override
	public AliveItemCounts getAliveCounts(final List<String> pointIds)
	{
		// Null or empty point ids give zero counts without running the script.
		if (Objects.isNull(pointIds) || pointIds.isEmpty())
		{
			return new AliveItemCounts(0L, 0L);
		}

		final MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue(PARAM_NAME_POINT_IDS, pointIds);

		final List<AliveItemCounts> rows = getSessionFactory().getDaoFactory().getSystemDao().query(
				SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_ALIVE_COUNTS), params,
				((resultSet, rowNumber) -> new AliveItemCounts(resultSet.getLong(ITEM_COUNT_COLUMN_NAME),
						resultSet.getLong(ATTACHMENT_COUNT_COLUMN_NAME))));
		// Only the first result row is used; an empty result also gives zero counts.
		if (rows.isEmpty())
		{
			return new AliveItemCounts(0L, 0L);
		}

		return rows.get(0);
	}

	@Override
	public List<MessageRow> getRecursive(final MessageRow messageRow, final DaoCriteria.Builder builder)
	{
		final MapSqlParameterSource params = RowUtils.mapSqlParameters(messageRow);

		// As in getRecursiveCount, parameters come from the row before the id column is cleared.
		messageRow.setColumnValue(MessageRow.ID_INDEX, Collections.emptyList());
		// Filters on the id and status columns and orders by received, then id, descending; the
		// caller's builder supplies the rest and is modified.
		final String mainQuery = RowUtils.createSelect(messageRow,
				builder.setFilterColumns(RowUtils.buildColumns(messageRow, MessageRow.ID_INDEX, MessageRow.STATUS_INDEX))
						.setOrderColumns(new int[] { MessageRow.RECEIVED_INDEX, MessageRow.ID_INDEX }).setOrder(Ordering.DESC));
		return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(messageRow, mainQuery), params, RowUtils
				.createMapper(
						getEmptyRow()));
	}

	private String getRecursive(final MessageRow messageRow, final String mainQuery)
	{
		// The inner select filters only on those of the point id and folder id columns that hold a
		// value in the row. It groups by external id and takes the max id per group.
		final boolean[] outColumns = RowUtils.buildColumnsHavingValue(messageRow, MessageRow.POINT_ID_INDEX,
				MessageRow.FOLDER_ID_INDEX);
		final String secondQuery = RowUtils.createSelect(messageRow, DaoCriteria.newBuilder().setFilterColumns(outColumns)
				.setGroupColumns(RowUtils.buildColumns(messageRow, MessageRow.EXTERNAL_ID_INDEX))
				.setMaxColumns(RowUtils.buildColumns(messageRow, MessageRow.ID_INDEX)).setOrderColumns(RowUtils.buildColumns(messageRow, new int[0])));
		// The last character is dropped so the select can be embedded in place of the parameter
		return mainQuery.replace(":MessageId", secondQuery.substring(0, secondQuery.length() - 1));
	}

	@Override
	public List<MessageRow> searchMessages(final RecipientRow recipientRow, final MessageRow messageRow, final int limit)
	{
		// The address is lowercased and wrapped with % for the Address parameter; the script also
		// receives the point id, folder id and row limit.
		final String address = recipientRow.getAddress().toLowerCase();

		final MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("PointId", messageRow.getPointId());
		params.addValue("FolderId", messageRow.getFolderId());
		params.addValue("Address", StringUtils.wrap(address, "%"));
		params.addValue("Limit", limit);

		String query = SqlUtils.loadScript(getScriptPath(), "recipient/search.sql");
		// Without a folder id the -full script is loaded instead, with the same parameters.
		if (StringUtils.isEmpty(messageRow.getFolderId()))
		{
			query = SqlUtils.loadScript(getScriptPath(), "recipient/search-full.sql");
		}

		return getSessionFactory().getDaoFactory().getSystemDao().query(query, params, RowUtils.createMapper(getEmptyRow()));
	}

	@Override
	public List<MessageRow> searchMessages(final MailBodyRow bodyRow, final MessageRow messageRow, final int limit)
	{
		// Same flow as the recipient search, with the lowercased body text as the pattern and the
		// body/ scripts.
		final String body = bodyRow.getBody().toLowerCase();

		final MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("PointId", messageRow.getPointId());
		params.addValue("FolderId", messageRow.getFolderId());
		params.addValue("Body", StringUtils.wrap(body, "%"));
		params.addValue("Limit", limit);

		String query = SqlUtils.loadScript(getScriptPath(), "body/search.sql");
		if (StringUtils.isEmpty(messageRow.getFolderId()))
		{
			query = SqlUtils.loadScript(getScriptPath(), "body/search-full.sql");
		}

		return getSessionFactory().getDaoFactory().getSystemDao().query(query, params, RowUtils.createMapper(getEmptyRow()));
	}

	@Override
	public List<MessageRow> search(final MessageRow messageRow, final int limit)
	{
		// Same flow for the subject, using search.sql or search-full.sql at the script root.
		final String subject = messageRow.getSubject().toLowerCase();

		final MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue("PointId", messageRow.getPointId());
		params.addValue("FolderId", messageRow.getFolderId());
		params.addValue("Subject", StringUtils.wrap(subject, "%"));
		params.addValue("Limit", limit);

		String query = SqlUtils.loadScript(getScriptPath(), "search.sql");
		if (StringUtils.isEmpty(messageRow.getFolderId()))
		{
			query = SqlUtils.loadScript(getScriptPath(), "search-full.sql");
		}

		return getSessionFactory().getDaoFactory().getSystemDao().query(query, params, RowUtils.createMapper(getEmptyRow()));
	}
}
