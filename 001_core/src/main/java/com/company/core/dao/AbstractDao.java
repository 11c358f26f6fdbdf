package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.RepositoryProvider;
import com.company.core.data.SessionFactory;
import com.company.core.data.StatisticGroup;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.ArrayUtils;
import com.company.product.util.CollectionUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.ReflectionUtils;
import com.company.product.util.RowUtils;
import com.company.util.reflection.GenericUtils;

import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import org.postgresql.core.SqlCommandType;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class AbstractDao<T extends Row> extends NamedParameterJdbcDaoSupport implements Dao<T> {
	private final T emptyRow;
	private final String scriptPath;
	private final ThreadLocal<String> uniqTempTableName = new ThreadLocal<>();

	@SuppressWarnings({"unchecked", "rawtypes"})
	public AbstractDao(String scriptPath) {
		this.scriptPath = scriptPath;
		setDataSource((DataSource) ApplicationContextProvider.getBean(RepositoryProvider.class));
		Class<T> clazz = (Class<T>) GenericUtils.getClassByActualTypeArgument(this.getClass(), 0);
		if (Objects.equals(clazz, Row.class)) {
			emptyRow = null;
		} else {
			emptyRow = ReflectionUtils.createInstance(clazz);
		}
	}

	public SessionFactory<?, ?> getSessionFactory() {
		return SessionUtil.getSession();
	}

	public T getEmptyRow() {
		return emptyRow;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	public ThreadLocal<String> getUniqTempTableName() {
		return uniqTempTableName;
	}

	@Override
	public T get(T row, DaoCriteria criteria) {
		final List<T> rows = getRows(row, criteria);
		if (CollectionUtils.isEmpty(rows)) {
			return null;
		} else if (rows.size() > 1) {
			throw CommonException.newBuilder()
					.setCode(ExceptionCode.BAD_PARAM)
					.setMessage("Multiple results by filter \"%s\".", row)
					.build();
		}
		return rows.get(0);
	}

	@Override
	public List<T> getRows(T row, DaoCriteria criteria) {
		final long start = DatetimeUtils.nowMillis();
		try {
			return getRows(row, criteria, getNamedParameterJdbcTemplate());
		} finally {
			getSessionFactory().measure(SqlCommandType.SELECT).calcInteractionTime(start);
			getSessionFactory()
					.measure(SqlCommandType.SELECT + ":" + row.getTableName())
					.calcInteractionTime(start);
		}
	}

	@Override
	public int[] save(List<T> rows) {
		return TransactionalProvider.wrap(
				() -> execute(rows, SqlCommandType.INSERT, EMPTY_CRITERIA),
				getSessionFactory());
	}

	@Override
	public int[] update(List<T> rows, DaoCriteria criteria) {
		return execute(rows, SqlCommandType.UPDATE, criteria);
	}

	@Override
	public int[] delete(List<T> rows, DaoCriteria criteria) {
		return execute(rows, SqlCommandType.DELETE, criteria);
	}

	private int[] execute(List<T> rows, SqlCommandType operation, DaoCriteria criteria) {
		if (rows.isEmpty()) {
			return ArrayUtils.emptyInt();
		}
		T row = rows.get(0);
		long start = DatetimeUtils.nowMillis();
		try {
			final boolean stripNulChars = operation != SqlCommandType.DELETE
					&& containsNulChars(rows)
					&& ApplicationContextProvider.getBean(RepositoryProvider.class)
							.isSaaS(getSessionFactory());
			return execute(rows, operation, criteria, getNamedParameterJdbcTemplate(), stripNulChars);
		} catch (DataAccessException ex) {
			// just log problem data row, and throw an exception up
			getSessionFactory().info("SQL error: \"{}\"", ex.getMessage());
			rows.forEach(r -> getSessionFactory().info("Data row \"{}\"", r));
			throw ex;
		} finally {
			getSessionFactory()
					.measure(operation)
					.calcInteractionTime(start, rows.size());
			getSessionFactory()
					.measure(operation.name() + ":" + row.getTableName())
					.calcInteractionTime(start, rows.size());
		}
	}

	public static <T extends Row> int[] execute(
			List<T> rows,
			SqlCommandType operation,
			DaoCriteria criteria,
			NamedParameterJdbcTemplate template) {
		return execute(rows, operation, criteria, template, false);
	}

	public static <T extends Row> int[] execute(
			List<T> rows,
			SqlCommandType operation,
			DaoCriteria criteria,
			NamedParameterJdbcTemplate template,
			boolean stripNulChars) {
		if (rows.isEmpty()) {
			return ArrayUtils.emptyInt();
		}
		T row = rows.get(0);
		String query;
		switch (operation) {
			case INSERT:
				query = RowUtils.createInsert(row);
				break;
			case UPDATE:
				query = RowUtils.createUpdate(row, criteria.getModifyColumns(), criteria.getFilterColumns());
				break;
			case DELETE:
				query = RowUtils.createDelete(row, criteria.getFilterColumns());
				break;
			default:
				throw CommonException.build("Unsupported SqlCommandType: %s", operation);
		}

		long start = DatetimeUtils.nowMillis();
		try {
			return template.batchUpdate(
					query,
					rows.stream()
							.map(item -> RowUtils.mapSqlParameters(item, true))
							.map(item -> stripNulChars ? stripNulChars(item) : item)
							.toArray(MapSqlParameterSource[]::new));
		} finally {
			ManagementStatistic.updateStatistic(
					ManagementStatistic.createStatistic(
							String.format("%s:%s", operation.name(), row.getTableName()),
							StatisticGroup.SQL),
					(DatetimeUtils.nowMillis() - start),
					query);
		}
	}

	/**
	 * Checks whether any of the rows contains a NUL char inside of a string value.
	 */
	static boolean containsNulChars(List<? extends Row> rows) {
		for (Row row : rows) {
			for (int i = 0; i < row.getColumnCount(); i++) {
				if (row.getColumnValue(i) instanceof String value && value.indexOf('\u0000') >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes NUL characters from string parameter values, keeping their SQL types.
	 */
	static MapSqlParameterSource stripNulChars(MapSqlParameterSource params) {
		for (String name : params.getParameterNames()) {
			if (params.getValue(name) instanceof String value && value.indexOf('\u0000') >= 0) {
				params.addValue(name, value.replace("\u0000", ""), params.getSqlType(name));
			}
		}
		return params;
	}

	public static <T extends Row> List<T> getRows(
			T row,
			DaoCriteria criteria,
			NamedParameterJdbcTemplate template) {
		String query = RowUtils.createSelect(row, criteria);
		long start = DatetimeUtils.nowMillis();
		try {
			return template.query(
					query,
					RowUtils.mapSqlParameters(row),
					RowUtils.createMapper(row));
		} finally {
			ManagementStatistic.updateStatistic(
					ManagementStatistic.createStatistic(
							String.format("%s:%s", SqlCommandType.SELECT.name(), row.getTableName()),
							StatisticGroup.SQL),
					(DatetimeUtils.nowMillis() - start),
					query);
		}
	}

}
