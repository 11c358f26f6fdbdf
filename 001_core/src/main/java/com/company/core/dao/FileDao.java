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
	String getBlobFileName(Row point);

	/**
	 * The array is wrapped in a stream without being copied and is saved with overwrite false.
	 */
	default long save(byte[] value, PointRow row, Row dto, BlobPrefix prefix) {
		return save(new ByteArrayInputStream(value), row, dto, prefix);
	}

	default long save(InputStream inStream, PointRow row, Row dto, BlobPrefix prefix) {
		return save(inStream, row, dto, prefix, false);
	}

	/**
	 * Every save overload ends in the deprecated string-prefix method, so implementations must
	 * still provide it.
	 */
	default long save(InputStream inStream, PointRow row, Row dto, BlobPrefix prefix, boolean overwrite) {
		return save(inStream, row, dto, prefix.getPrefix(), overwrite);
	}

	@Deprecated
	long save(InputStream inStream, PointRow row, Row dto, String prefix, boolean overwrite);

	void readTo(Row dto, PointRow row, Consumer<byte[]> consumer, boolean checkDeleted, BlobPrefix prefix);

	void readTo(
			Row dto,
			PointRow row,
			Consumer<byte[]> consumer,
			boolean checkDeleted,
			BlobPrefix prefix,
			int blockSize);

	void readStream(Row dto, PointRow row, Consumer<InputStream> consumer);

	void readTo(InputStream inputStream, Consumer<byte[]> consumer);

	void readTo(InputStream inputStream, Consumer<byte[]> consumer, int blockSize);

	byte[] readFull(Row dto, PointRow row, boolean checkDeleted, BlobPrefix prefix);

	/**
	 * Leaving out checkDeleted means true.
	 */
	default byte[] readFull(Row dto, PointRow row, BlobPrefix prefix) {
		return readFull(dto, row, true, prefix);
	}

	<T> T read(Row dto, PointRow row, Class<T> proto, boolean checkDeleted, BlobPrefix prefix);

	@Deprecated
	int delete(List<? extends Row> dto, PointRow row, String prefix);

	default int delete(List<? extends Row> dto, PointRow row, BlobPrefix prefix) {
		return delete(dto, row, prefix.getPrefix());
	}

	int move(List<String> blobs, String sourcePrefix, String targetPrefix);

	default File getFile(Row dto, PointRow row, BlobPrefix prefix) {
		return getFile(dto, row, prefix.getPrefix());
	}

	@Deprecated
	File getFile(Row dto, PointRow row, String prefix);

	File getTargetFile(Row dto, PointRow row, BlobPrefix prefix);

	void prepareFiles(List<String> blobs, PointRow row, BlobPrefix prefix);

	default long getBlobSize(Row dto, PointRow row, BlobPrefix prefix) {
		// The size comes from reading the whole blob into memory with checkDeleted false, so the
		// cost grows with the blob's size.
		return readFull(dto, row, false, prefix).length;
	}
}
