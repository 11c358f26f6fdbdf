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
		// Parameters are taken before column 0 is cleared, so they keep the caller's values; the
		// caller's row itself is changed by this call.
		final MapSqlParameterSource params = RowUtils.mapSqlParameters(folderRow);

		folderRow.setColumnValue(0, Collections.emptyList());
		// The filter always has columns 0 and 9, plus 4 and 6 only when the row has values there:
		// a row with a value at 6 but not at 4 filters on [0, 9, 6].
		final List<Integer> indexes = new ArrayList<>();
		indexes.add(0);
		if (folderRow.hasValue(4))
		{
			indexes.add(4);
		}
		indexes.add(9);
		if (folderRow.hasValue(6))
		{
			indexes.add(6);
		}

		// Counts column 0 over the matching rows; the inner select from getRecursive filters on
		// columns 7 and 5.
		final String mainQuery = RowUtils.createSelect(folderRow, DaoCriteria.newBuilder()
				.setOrderColumns(RowUtils.buildColumns(FolderRow.class)).setCountColumns(RowUtils.buildColumns(FolderRow.class, 0))
				.setFilterColumns(RowUtils.buildColumns(folderRow, ArrayUtils.toPrimitive(indexes.toArray(new Integer[0])))));
		return getSessionFactory().getDaoFactory().getSystemDao()
				.singleQuery(getRecursive(mainQuery, folderRow, 7, 5), params, Long.TYPE);
	}

	@Override
	public List<FolderRow> getRecursiveAll(final FolderRow folderRow, final DaoCriteria.Builder builder)
	{
		final MapSqlParameterSource params = RowUtils.mapSqlParameters(folderRow);

		// Parameters are captured before column 0 is cleared, as in getRecursiveCount.
		folderRow.setColumnValue(0, Collections.emptyList());
		// Filters on columns 0 and 9 in ascending order; other criteria come from the caller's
		// builder, which this call also modifies.
		final String mainQuery = RowUtils.createSelect(folderRow, builder
				.setFilterColumns(RowUtils.buildColumns(folderRow, 0, 9)).setOrder(Ordering.ASC));
		return getSessionFactory().getDaoFactory().getSystemDao().query(getRecursive(mainQuery, folderRow, 7,
				5), params, RowUtils.createMapper(getEmptyRow()));
	}

	@Override
	public List<FolderRow> getRecursiveByParent(final FolderRow folderRow, final DaoCriteria.Builder builder)
	{
		final MapSqlParameterSource params = RowUtils.mapSqlParameters(folderRow);

		folderRow.setColumnValue(0, Collections.emptyList());
		// Unlike getRecursiveAll, this also filters on column 6, and its inner select filters only
		// on column 7.
		final String mainQuery = RowUtils.createSelect(folderRow, builder
				.setFilterColumns(RowUtils.buildColumns(folderRow, 0, 9, 6)).setOrder(Ordering.ASC));
		return getSessionFactory().getDaoFactory().getSystemDao()
				.query(getRecursive(mainQuery, folderRow, 7), params, RowUtils.createMapper(getEmptyRow()));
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
		// Inner select: rows filtered by the given columns, grouped by column 3, returning the max
		// of column 0 per group with no ordering columns. Its text, minus its last character,
		// replaces every :FolderId in mainQuery.
		final String secondQuery = RowUtils.createSelect(folderRow,
				DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(folderRow, filterColumnIndexes))
						.setGroupColumns(RowUtils.buildColumns(folderRow, 3)).setMaxColumns(RowUtils.buildColumns(folderRow, 0))
						.setOrderColumns(RowUtils.buildColumns(folderRow, new int[0])));
		// The last character is dropped so the select can be embedded in place of the parameter
		return mainQuery.replace(":FolderId", secondQuery.substring(0, secondQuery.length() - 1));
	}

	@Override
	public List<FolderRow> getRecursiveFull(final PointRow pointRow, final DaoCriteria daoCriteria)
	{
		// First step: column 7 is matched against every parent id of the point, and the max of
		// column 0 per group of columns 3 and 4 gives the folder ids.
		final FolderRow folderFilter = new FolderRow();
		folderFilter.setColumnValue(7,
				getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

		final List<String> folderIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(RowUtils.createSelect(folderFilter,
				DaoCriteria.newBuilder().setMaxColumns(RowUtils.buildColumns(FolderRow.class, 0))
						.setFilterColumns(RowUtils.buildColumns(FolderRow.class, 7))
						.setGroupColumns(RowUtils.buildColumns(FolderRow.class, 3, 4))
						.setOrderColumns(RowUtils.buildColumns(FolderRow.class))
						.build()), RowUtils.mapSqlParameters(folderFilter), String.class);
		// No ids means no rows, so the second query is skipped.
		if (folderIds.isEmpty())
		{
			return Collections.emptyList();
		}

		final FolderRow folderRow = new FolderRow();
		// Second step: fetch the full rows for those ids using the caller's criteria.
		folderRow.setColumnValue(0, folderIds);
		return getRows(folderRow, daoCriteria);
	}
}
