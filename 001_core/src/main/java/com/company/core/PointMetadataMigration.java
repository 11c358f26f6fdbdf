/*
 * Fills in missing point metadata for repository paths on one background thread. Callers pass
 * paths to scan, which uses a concurrent set so each path is queued once. The worker thread,
 * started when the bean is initialised, takes each path and pages through its point rows. For each
 * row whose metadata is empty, it copies the matching blob file's text into that column, or writes
 * "{}" when the file is absent, and then deletes the file. A path stays in the set after it is
 * processed, so later scan calls for it are ignored unless its processing failed.
 */
package com.company.core;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.util.FileUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.DataSource;

import org.postgresql.core.SqlCommandType;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class PointMetadataMigration implements Runnable {
	private final Set<String> paths = ConcurrentHashMap.newKeySet();
	private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

	@PostConstruct
	private void init() {
		// As a daemon, this endless worker loop does not keep the JVM running at shutdown.
		Thread thread =
				new Thread(new ThreadGroup("simple-thread"), this, PointMetadataMigration.class.getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	public void scan(String path) {
		// Set.add returns false for a path that is already queued or already processed, so each
		// path is queued at most once; empty paths are dropped.
		if (StringUtils.notEmpty(path) && paths.add(path)) {
			try {
				queue.put(path);
			} catch (InterruptedException ex) {
				CommonException.ignore(ex);
				// Removing the path when the put is interrupted lets a later scan queue it again.
				paths.remove(path);
			}
		}
	}

	@Override
	public void run() {
		String path = null;
		while (!Thread.currentThread().isInterrupted()) {
			try {
				path = queue.take();

				if (StringUtils.isEmpty(path)) {
					continue;
				}
				handlePoints(path);
			} catch (Throwable th) {
				// Removing a failed path from the set lets a later scan retry it; the error is
				// logged and the loop goes on with the next path.
				if (StringUtils.notEmpty(path)) {
					paths.remove(path);
				}

				ApplicationContextProvider.getErrorLogger().error(th.getMessage(), th);
			}
		}
	}

	private void handlePoints(String path) {

		DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
				.setOutColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX, PointRow.OBJECT_ID_INDEX, PointRow.METADATA_INDEX))
				.setOrder(Ordering.ASC)
				.setOrderColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX))
				.setOffset(0)
				.setLimit(100);

		DataSource ds = ApplicationContextProvider.getBean(RepositoryProvider.class).getDataSource(path);
		NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(ds);

		while (true) {
			List<PointRow> pointRows = AbstractDao.getRows(PointRow.me(), daoCriteriaBuilder, template);
			if (pointRows.isEmpty()) {
				return;
			}
			// The offset grows by the limit before rows are filtered, so pages cover rows 0-99,
			// then 100-199 and so on, until an empty page ends the method.
			daoCriteriaBuilder.setOffset(
					daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
			pointRows.removeIf(row -> StringUtils.notEmpty(row.getMetadata()));

			for (PointRow pointRow : pointRows) {
				File file = new File(String.join(
						"/",
						path,
						"ExampleBackup",
						"nbr_blob",
						pointRow.getObjectId(),
						FileUtils.getPath(pointRow.getId(), 2),
						BlobPrefix.POINT_META_INFO.getPrefix() + "content.blob"));

				// Rows with no blob file still receive "{}", so their metadata is no longer empty
				// and the filter skips them on a later pass.
				String content = "{}";
				if (file.exists()) {
					content = FileUtils.readAllAsString(file);
				}
				pointRow.setMetadata(content);
				AbstractDao.execute(
						Collections.singletonList(pointRow),
						SqlCommandType.UPDATE,
						DaoCriteria.newBuilder()
								.setModifyColumns(RowUtils.buildColumns(PointRow.class, PointRow.METADATA_INDEX))
								.setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX))
								.build(),
						template);

				FileUtils.delete(file);
			}
		}
	}

}
