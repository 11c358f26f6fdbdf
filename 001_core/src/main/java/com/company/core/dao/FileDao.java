/*
 * Declares how point blobs are stored in files, read and written per row and blob prefix. The
 * default methods pass convenience overloads on to the abstract ones: byte arrays become streams,
 * overwrite defaults to false, and BlobPrefix values are turned into their string prefix for the
 * deprecated string-based methods.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

public interface FileDao {
	String getBlobFileName(Row row);

	/**
	 * The array is wrapped in a stream without being copied and is saved with overwrite false.
	 */
	default long save(byte[] value, PointRow pointRow, Row row, BlobPrefix prefix) {
		return save(new ByteArrayInputStream(value), pointRow, row, prefix);
	}

	default long save(InputStream inStream, PointRow pointRow, Row row, BlobPrefix prefix) {
		return save(inStream, pointRow, row, prefix, false);
	}

	/**
	 * Every save overload ends in the deprecated string-prefix method, so implementations must
	 * still provide it.
	 */
	default long save(InputStream inStream, PointRow pointRow, Row row, BlobPrefix prefix, boolean overwrite) {
		return save(inStream, pointRow, row, prefix.getPrefix(), overwrite);
	}

	@Deprecated
	long save(InputStream inStream, PointRow pointRow, Row row, String prefix, boolean overwrite);

	void readTo(Row row, PointRow pointRow, Consumer<byte[]> consumer, boolean fromDisk, BlobPrefix prefix);

	void readTo(
			Row row,
			PointRow pointRow,
			Consumer<byte[]> consumer,
			boolean fromDisk,
			BlobPrefix prefix,
			int blockSize);

	void readStream(Row row, PointRow pointRow, Consumer<InputStream> consumer);

	void readTo(InputStream inputStream, Consumer<byte[]> consumer);

	void readTo(InputStream inputStream, Consumer<byte[]> consumer, int blockSize);

	byte[] readFull(Row row, PointRow pointRow, boolean fromDisk, BlobPrefix prefix);

	/**
	 * Leaving out fromDisk means true.
	 */
	default byte[] readFull(Row row, PointRow pointRow, BlobPrefix prefix) {
		return readFull(row, pointRow, true, prefix);
	}

	<T> T read(Row row, PointRow pointRow, Class<T> clazz, boolean fromDisk, BlobPrefix prefix);

	@Deprecated
	int delete(List<? extends Row> rows, PointRow pointRow, String prefix);

	default int delete(List<? extends Row> rows, PointRow pointRow, BlobPrefix prefix) {
		return delete(rows, pointRow, prefix.getPrefix());
	}

	int move(List<String> fileIds, String fromBlobTableName, String toBlobTableName);

	default File getFile(Row row, PointRow pointRow, BlobPrefix prefix) {
		return getFile(row, pointRow, prefix.getPrefix());
	}

	@Deprecated
	File getFile(Row row, PointRow pointRow, String prefix);

	File getTargetFile(Row row, PointRow pointRow, BlobPrefix prefix);

	void prepareFiles(List<String> blobs, PointRow pointRow, BlobPrefix prefix);

	default long getBlobSize(Row row, PointRow pointRow, BlobPrefix prefix) {
		// The size comes from reading the whole blob into memory with fromDisk false, so the
		// cost grows with the blob's size.
		return readFull(row, pointRow, false, prefix).length;
	}
}
