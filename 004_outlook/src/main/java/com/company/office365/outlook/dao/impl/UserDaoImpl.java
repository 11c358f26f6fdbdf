/*
 * Resolves users under a point in two steps: user ids are picked with one grouped select over the
 * point ids, then the full rows for those ids are read with the caller's criteria.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.office365.outlook.dao.UserDao;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class UserDaoImpl extends AbstractDao<UserRow> implements UserDao
{
	private static final String PATH_SCRIPT_FOLDER = "com/company/office365/outlook/script/user/%s";

	public UserDaoImpl()
	{
		super(PATH_SCRIPT_FOLDER);
	}

	@Override
	public List<UserRow> getRecursiveFull(final PointRow pointRow, final DaoCriteria daoCriteria)
	{
		// Expands the point into all its parent ids and delegates to the list overload.
		return getRecursiveFull(getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()), daoCriteria);
	}

	@Override
	public List<UserRow> getRecursiveFull(final List<String> pointIds, final DaoCriteria daoCriteria)
	{
		// Null or empty point ids, or no matching user ids, give an empty list without running the
		// second query.
		if (Objects.isNull(pointIds) || pointIds.isEmpty())
		{
			return Collections.emptyList();
		}

		final UserRow userFilter = new UserRow();
		userFilter.setColumnValue(UserRow.POINT_ID_INDEX, pointIds);

		// The point id column is matched against the point ids, and the max id per group of
		// external id gives one user id per group.
		final List<String> userIds = getSessionFactory().getDaoFactory().getSystemDao().queryList(RowUtils.createSelect(userFilter,
				DaoCriteria.newBuilder().setMaxColumns(RowUtils.buildColumns(UserRow.class, UserRow.ID_INDEX))
						.setFilterColumns(RowUtils.buildColumns(UserRow.class, UserRow.POINT_ID_INDEX))
						.setGroupColumns(RowUtils.buildColumns(UserRow.class, UserRow.EXTERNAL_ID_INDEX))
						.setOrderColumns(RowUtils.buildColumns(UserRow.class))),
				RowUtils.mapSqlParameters(userFilter), String.class);
		if (userIds.isEmpty())
		{
			return Collections.emptyList();
		}

		final UserRow userRow = new UserRow();
		userRow.setColumnValue(UserRow.ID_INDEX, userIds);
		return getRows(userRow, daoCriteria);
	}
}
