/*
 * Reads folder rows, chiefly through recursive queries: each public recursive method builds an
 * outer select over the caller's row, and getRecursive splices an inner grouped select into that
 * text in place of the :FolderId parameter. Both selects are then sent as one statement, with
 * parameters taken from the caller's row. Counts of live folders run a stored script, and
 * getRootFolder walks parent ids one get call at a time. All queries go through the system DAO
 * reached from the session factory.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.outlook.dao.FolderDao;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.util.ArrayUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class FolderDaoImpl extends AbstractDao<FolderRow> implements FolderDao
{
	/**
	 * Handed to the base class; getScriptPath() and a script name are later passed together to
	 * SqlUtils.loadScript to read a stored query.
	 */
	private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/folder/%s";

	private static final String SCRIPT_NAME_SELECT_ALIVE_COUNT = "select-alive-count.sql";

	/**
	 * Parameter names bound for select-alive-count.sql; they must match the names used inside that
	 * script.
	 */
	private static final String PARAM_NAME_POINT_IDS = "PointIds";

	private static final String PARAM_NAME_USER_IDS = "UserIds";

	public FolderDaoImpl()
	{
		super(PATH_SCRIPT_FOLDER);
	}

	@Override
	public long getAliveCount(final List<String> pointIds, final List<String> userIds)
	{
		// A null or empty list on either side returns 0 without querying, so the script is never
		// run with an empty id list.
		if (Objects.isNull(pointIds) || pointIds.isEmpty() || Objects.isNull(userIds) || userIds.isEmpty())
		{
			return 0L;
		}

		final MapSqlParameterSource params = new MapSqlParameterSource();
		params.addValue(PARAM_NAME_POINT_IDS, pointIds);
		params.addValue(PARAM_NAME_USER_IDS, userIds);

		return getSessionFactory().getDaoFactory().getSystemDao()
				.singleQuery(SqlUtils.loadScript(getScriptPath(), SCRIPT_NAME_SELECT_ALIVE_COUNT), params, Long.TYPE);
	}

	@Override
	public long getRecursiveCount(final FolderRow folderRow)
	{
		// Parameters are taken before the id column is cleared, so they keep the caller's values; the
		// caller's row itself is changed by this call.
		final MapSqlParameterSource params = RowUtils.mapSqlParameters(folderRow);

		folderRow.setColumnValue(FolderRow.ID_INDEX, Collections.emptyList());
		// The filter always has the id and status columns, plus type and parent id only when the row
		// has values there: a row with a parent id but no type filters on [id, status, parent id].
		final List<Integer> indexes = new ArrayList<>();
		indexes.add(FolderRow.ID_INDEX);
		if (folderRow.hasValue(FolderRow.TYPE_INDEX))
		{
			indexes.add(FolderRow.TYPE_INDEX);
		}
		indexes.add(FolderRow.STATUS_INDEX);
		if (folderRow.hasValue(FolderRow.PARENT_ID_INDEX))
		{
			indexes.add(FolderRow.PARENT_ID_INDEX);
		}

		// Counts the id column over the matching rows; the inner select from getRecursive filters on
		// the point id and user id columns.
		final String mainQuery = RowUtils.createSelect(folderRow, DaoCriteria.newBuilder()
				.setOrderColumns(RowUtils.buildColumns(FolderRow.class)).setCountColumns(RowUtils.buildColumns(FolderRow.class, FolderRow.ID_INDEX))
				.setFilterColumns(RowUtils.buildColumns(folderRow, ArrayUtils.toPrimitive(indexes.toArray(new Integer[0])))));
		return getSessionFactory().getDaoFactory().getSystemDao()
				.singleQuery(getRecursive(mainQuery, folderRow, FolderRow.POINT_ID_INDEX, FolderRow.USER_ID_INDEX), params, Long.TYPE);
	}

	@Override
	public List<FolderRow> getRecursiveAll(final FolderRow folderRow, final DaoCriteria.Builder builder)
	{
		final MapSqlParameterSource params = RowUtils.mapSqlParameters(folderRow);

		// Parameters are captured before the id column is cleared, as in getRecursiveCount.
		folderRow.setColumnValue(FolderRow.ID_INDEX, Collections.emptyList());
		// Filters on the id and status columns in ascending order; other criteria come from the caller's
		// builder, which this call also modifies.
		final String mainQuery = RowUtils.createSelect(folderRow, builder
				.setFilterColumns(RowUtils.buildColumns(folderRow, FolderRow.ID_INDEX, FolderRow.STATUS_INDEX)).setOrder(Ordering.ASC));
		return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(mainQuery, folderRow, FolderRow.POINT_ID_INDEX,
				FolderRow.USER_ID_INDEX), params, RowUtils.createMapper(getEmptyRow()));
	}

	@Override
	public List<FolderRow> getRecursiveByParent(final FolderRow folderRow, final DaoCriteria.Builder builder)
	{
		final MapSqlParameterSource params = RowUtils.mapSqlParameters(folderRow);

		folderRow.setColumnValue(FolderRow.ID_INDEX, Collections.emptyList());
		// Unlike getRecursiveAll, this also filters on the parent id column, and its inner select
		// filters only on the point id column.
		final String mainQuery = RowUtils.createSelect(folderRow, builder
				.setFilterColumns(RowUtils.buildColumns(folderRow, FolderRow.ID_INDEX, FolderRow.STATUS_INDEX, FolderRow.PARENT_ID_INDEX)).setOrder(Ordering.ASC));
		return getSessionFactory().getDaoFactory().getSystemDao()
				.query(getRecursive(mainQuery, folderRow, FolderRow.POINT_ID_INDEX), params, RowUtils.createMapper(getEmptyRow()));
	}

	@Override
	public FolderRow getRootFolder(final String folderId)
	{
		// Fetches one row per level and follows its parent id upward until a row with an empty
		// parent id is reached; that row is returned. A folder with no parent returns itself after
		// one fetch. The parent chain must end, or the loop does not stop.
		String folderIdInternal = folderId;
		FolderRow currentFolderRow;
		do
		{
			currentFolderRow = get(folderIdInternal);
			folderIdInternal = currentFolderRow.getParentId();
		}
		while (!StringUtils.isEmpty(folderIdInternal));

		return currentFolderRow;
	}

	private String getRecursive(final String mainQuery, final FolderRow folderRow, final int... filterColumnIndexes)
	{
		// Inner select: rows filtered by the given columns, grouped by the external id column,
		// returning the max id per group with no ordering columns. Its text, minus its last character,
		// replaces every :FolderId in mainQuery.
		final String secondQuery = RowUtils.createSelect(folderRow,
				DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(folderRow, filterColumnIndexes))
						.setGroupColumns(RowUtils.buildColumns(folderRow, FolderRow.EXTERNAL_ID_INDEX)).setMaxColumns(RowUtils.buildColumns(folderRow, FolderRow.ID_INDEX))
						.setOrderColumns(RowUtils.buildColumns(folderRow, new int[0])));
		// The last character is dropped so the select can be embedded in place of the parameter
		return mainQuery.replace(":FolderId", secondQuery.substring(0, secondQuery.length() - 1));
	}

	@Override
	public List<FolderRow> getRecursiveFull(final PointRow pointRow, final DaoCriteria daoCriteria)
	{
		// First step: the point id column is matched against every parent id of the point, and the
		// max id per group of external id and type gives the folder ids.
		final FolderRow folderFilter = new FolderRow();
		folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX,
				getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

		final List<String> folderIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(RowUtils.createSelect(folderFilter,
				DaoCriteria.newBuilder().setMaxColumns(RowUtils.buildColumns(FolderRow.class, FolderRow.ID_INDEX))
						.setFilterColumns(RowUtils.buildColumns(FolderRow.class, FolderRow.POINT_ID_INDEX))
						.setGroupColumns(RowUtils.buildColumns(FolderRow.class, FolderRow.EXTERNAL_ID_INDEX, FolderRow.TYPE_INDEX))
						.setOrderColumns(RowUtils.buildColumns(FolderRow.class))
						.build()), RowUtils.mapSqlParameters(folderFilter), String.class);
		// No ids means no rows, so the second query is skipped.
		if (folderIds.isEmpty())
		{
			return Collections.emptyList();
		}

		final FolderRow folderRow = new FolderRow();
		// Second step: fetch the full rows for those ids using the caller's criteria.
		folderRow.setColumnValue(FolderRow.ID_INDEX, folderIds);
		return getRows(folderRow, daoCriteria);
	}
}
