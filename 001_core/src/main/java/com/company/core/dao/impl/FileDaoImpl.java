/*
 * Stores and reads binary blobs tied to rows of a recovery point, either as files on disk for SaaS
 * and Stream repositories or as rows of a per-point blob table reached through SQL.
 * getBlobFileName picks the name each blob is stored under, and the private getFile turns that
 * name plus a prefix into a path, fetching the file remotely for Stream repositories when it is
 * absent. save writes the stream to that path and, for Stream repositories, also hands it to the
 * session's pipe provider. The read methods either read a file from disk or select the blob column
 * from the table, delivering bytes in chunks, as one array, or as one InputStream. delete, move
 * and getBlobSize run SQL scripts from the script folder with table names substituted into the
 * text.
 */
package com.company.core.dao.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.BlobCleanup;
import com.company.core.RepositoryProvider;
import com.company.core.dao.AbstractDao;
import com.company.core.dao.FileDao;
import com.company.core.dao.model.FileRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.PipeProvider;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.ArrayUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.RetryUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class FileDaoImpl extends AbstractDao<FileRow> implements FileDao {

    /**
     * Format pattern for the folder holding this DAO's SQL scripts; it is passed to the base
     * class, and delete.sql, move.sql and get-size.sql are loaded through getScriptPath().
     */
    private static final String PATH_SCRIPT_FOLDER = "com/company/core/script/file/%s";

    /**
     * Session commands under which getFile and prepareFiles never download a missing blob, so a
     * missing file is returned as a path that does not exist.
     */
    private static final List<PrimaryProtocolExtender.Command> SKIP_DOWNLOAD_FILE_COMMANDS = Stream.of(
            PrimaryProtocolExtender.Command.COPY,
            PrimaryProtocolExtender.Command.BACKUP,
            PrimaryProtocolExtender.Command.UPDATE_OBJECT_METADATA
    ).collect(Collectors.toList());

    /**
     * Row classes added through registerFileIdBlobName, whose non-Stream blobs are named after
     * their FILE_ID column; a concurrent key set lets registrations and lookups overlap without
     * extra locking.
     */
    private static final Set<Class<? extends Row>> FILE_ID_BLOB_NAME_ROWS = ConcurrentHashMap.newKeySet();

    public FileDaoImpl() {
        super(PATH_SCRIPT_FOLDER);
    }

    /**
     * Registration is static, so it applies to every instance and session; adding the same class
     * twice has no further effect.
     */
    public static void registerFileIdBlobName(Class<? extends Row> clazz) {
        FILE_ID_BLOB_NAME_ROWS.add(clazz);
    }

    /**
     * Names are chosen in this order: Stream repositories use the SHA-256 hex digest of
     * EXTERNAL_ID when the row has that index, which always gives 64 lowercase hex characters;
     * other repositories use FILE_ID for registered row classes when it is non-empty; every
     * remaining case, including a Stream row without EXTERNAL_ID or an empty FILE_ID, falls back
     * to INTERNAL_ID.
     */
    @Override
    public String getBlobFileName(Row row) {
        final RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);

        if (repositoryProvider.isStream(getSessionFactory())) {
            if (row.hasIndexDefinition(IndexDefinition.EXTERNAL_ID)) {
                return DigestUtils.sha256Hex(row.getStringColumnValue(IndexDefinition.EXTERNAL_ID));
            }
        } else if (FILE_ID_BLOB_NAME_ROWS.contains(row.getClass())) {
            final String fileId = row.getStringColumnValue(IndexDefinition.FILE_ID);
            if (StringUtils.notEmpty(fileId)) {
                return fileId;
            }
        }
        return row.getGenericColumnValue(IndexDefinition.INTERNAL_ID);
    }

    /**
     * Returns the stored size in bytes. On SaaS, or whenever SWAP_HTTP_TRAFFIC is set, the stream
     * is first written to the target file, and any existing file is deleted before the write. The
     * exception is SaaS with removeIfExists false, existing metadata for the file, and a
     * modification time later than the point's creation time; that case raises DUPLICATE_FILE_NAME
     * instead.
     */
    @Override
    public long save(final InputStream is,
                     final PointRow pointRow,
                     final Row row,
                     final String prefix,
                     final boolean removeIfExists) {
        final RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);

        // legacyName is false, so the target always uses the current naming and never a legacy
        // INTERNAL_ID path.
        final File file = getFile(row, pointRow, prefix, false);
        if (SessionUtil.SWAP_HTTP_TRAFFIC || repositoryProvider.isSaaS(getSessionFactory())) {
            // Parent folders are created before the existence check so the write below has a
            // directory to land in.
            file.getParentFile().mkdirs();

            if (file.exists()) {
                String repositoryPath = RepositoryUtil.getRepositoryPath(getSessionFactory());
                BlobCleanup blobCleanup = ApplicationContextProvider.getBean(BlobCleanup.class);
                if (!removeIfExists && blobCleanup.metadataExists(pointRow.getObjectId(), repositoryPath, file)) {
                    // The timestamp check decides whether the existing blob was written during
                    // this recovery point. For example, with a point created at 1000 ms, a file
                    // modified at 1500 ms counts as current, while one modified at 900 ms is
                    // treated as left over and overwritten.
                    final boolean fromCurrentRecoveryPoint = RetryUtils.retry(1, 1L, () -> {
                        final BasicFileAttributes attributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                        final FileTime fileTime = attributes.lastModifiedTime();
                        return fileTime.toMillis() > pointRow.getCreated().getTime();
                    });

                    if (fromCurrentRecoveryPoint && repositoryProvider.isSaaS(getSessionFactory())) {
                        throw CommonException.newBuilder()
                                .setCode(ExceptionCode.DUPLICATE_FILE_NAME)
                                .setMessage("Duplicate blob file \"%s\"", file.getAbsolutePath())
                                .build();
                    }
                }
                // Reached when removeIfExists is true, no metadata exists, the file predates the
                // point, or the repository is not SaaS; the old file is removed so writeTo starts
                // from empty.
                file.delete();
            }
            FileUtils.writeTo(file, is);
        }
        // Gives 0 when nothing was written locally and the file is missing; for Stream
        // repositories this is replaced by the size the pipe write returns.
        long size = file.length();
        if (repositoryProvider.isStream(getSessionFactory())) {
            // In swap mode the pipe reads the just-written local file, so the stream argument is
            // null; otherwise the caller's stream, still unread, is passed through.
            size = getSessionFactory().getPipeProvider().write(PipeProvider.getPath(file, false), file, SessionUtil.SWAP_HTTP_TRAFFIC ? null : is);
            // In swap mode the local file serves only as a transfer copy, so it is removed after
            // the pipe write unless KEEP_CACHE is set.
            if (!SessionUtil.KEEP_CACHE && SessionUtil.SWAP_HTTP_TRAFFIC) {
                FileUtils.delete(file);
            }
        }
        return size;
    }

    @Override
    public void readTo(final Row row,
                       final PointRow pointRow,
                       final Consumer<byte[]> callback,
                       final boolean fromDisk,
                       final BlobPrefix prefix) {
        doRead(row, pointRow, callback, fromDisk, prefix, defaultChunkSize());
    }

    @Override
    public void readTo(final Row row,
                       final PointRow pointRow,
                       final Consumer<byte[]> callback,
                       final boolean fromDisk,
                       final BlobPrefix prefix,
                       final int chunkSize) {
        doRead(row, pointRow, callback, fromDisk, prefix, chunkSize);
    }

    @Override
    public void readStream(final Row row,
                           final PointRow pointRow,
                           final Consumer<InputStream> callback) {
        // The blob is selected by its file name, and the JDBC binary stream of each matching row
        // goes to the callback. That stream is usable only inside the callback, because the result
        // set is closed when getRead returns.
        getRead(getBlobFileName(row), pointRow, null, callback, defaultChunkSize());
    }

    @Override
    public void readTo(final InputStream is, final Consumer<byte[]> callback) {
        readTo(is, callback, defaultChunkSize());
    }

    /**
     * Each chunk is a fresh copy sized to the bytes actually read, so callbacks may keep it after
     * the buffer is reused. For example, a 150-byte stream with chunkSize 64 yields chunks of 64,
     * 64 and 22. Reading stops at end of stream or on a zero-length read, and IOException is
     * rethrown as CommonException.
     */
    @Override
    public void readTo(final InputStream is, final Consumer<byte[]> callback, final int chunkSize) {
        try {
            final byte[] buffer = new byte[chunkSize];

            int read;
            while ((read = is.read(buffer, 0, chunkSize)) > 0) {
                callback.accept(Arrays.copyOf(buffer, read));
            }
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * The size comes from the odRecoveryChunkSize property and defaults to 67108864 bytes, which
     * is 64 MiB.
     */
    private static int defaultChunkSize() {
        return ApplicationContextProvider.getIntProperty("odRecoveryChunkSize", 67108864);
    }

    @Override
    public byte[] readFull(final Row row,
                           final PointRow pointRow,
                           final boolean fromDisk,
                           final BlobPrefix prefix) {
        // A null callback makes doRead return the whole blob as one array instead of streaming
        // chunks.
        return doRead(row, pointRow, null, fromDisk, prefix, defaultChunkSize());
    }

    /**
     * With fromDisk, the file from getFile (legacy names allowed) is read. A callback receives
     * chunks and an empty array is returned; with no callback the whole file is returned. A
     * missing file raises FILE_NOT_FOUND. Without fromDisk the read goes to the blob table through
     * getRead.
     */
    private byte[] doRead(final Row row,
                          final PointRow pointRow,
                          final Consumer<byte[]> callback,
                          final boolean fromDisk,
                          final BlobPrefix prefix,
                          final int chunkSize) {
        if (fromDisk) {
            final File file = getFile(row, pointRow, prefix);
            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    if (Objects.nonNull(callback)) {
                        readTo(fis, callback, chunkSize);
                        return ArrayUtils.emptyByte();
                    } else {
                        return FileUtils.readFull(fis).toByteArray();
                    }
                } catch (IOException ex) {
                    throw CommonException.build(ex);
                }
            } else {
                throw CommonException
                        .newBuilder()
                        .setMessage("Unsupported v1 and v2 repository type. File not found \"%s\"", file.getAbsolutePath())
                        .setCode(ExceptionCode.FILE_NOT_FOUND)
                        .build();
            }
        } else {
            return getRead(getBlobFileName(row), pointRow, callback, null, chunkSize);
        }
    }

    /**
     * Selects from the point's blob table with fileId bound as the only parameter. Each result row
     * goes to isCallback if one is given, or else its stream is chunked into byteCallback; with
     * neither callback, the first row's bytes are returned at once. With a callback, or when no
     * row matches, an empty array is returned. The result set, statement and connection are
     * released in finally on every path, including the early return.
     */
    private byte[] getRead(final String fileId,
                           final PointRow pointRow,
                           final Consumer<byte[]> byteCallback,
                           final Consumer<InputStream> isCallback,
                           final int chunkSize) {
        Connection con = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            con = getConnection();
            String selectStatement = RowUtils.createSelect(FileRow.me(),
                    getSessionFactory().getDaoFactory().getSystemDao().getBlobTableName(pointRow),
                    RowUtils.buildColumns(FileRow.class, FileRow.CONTENT_INDEX),
                    RowUtils.buildColumns(FileRow.class, FileRow.FILE_ID_INDEX));
            // The generated SQL uses a named parameter, but PreparedStatement only accepts
            // positional ?, so the placeholder is rewritten before preparing.
            selectStatement = selectStatement.replace(":FileId", "?");
            ps = con.prepareStatement(selectStatement);
            ps.setString(1, fileId);
            rs = ps.executeQuery();

            while (rs.next()) {
                if (Objects.nonNull(isCallback)) {
                    isCallback.accept(rs.getBinaryStream(1));
                } else if (Objects.nonNull(byteCallback)) {
                    readTo(rs.getBinaryStream(1), byteCallback, chunkSize);
                } else {
                    return rs.getBytes(1);
                }
            }
        } catch (SQLException ex) {
            throw CommonException.build(ex);
        } finally {
            SqlUtils.close(rs, ps);
            releaseConnection(con);
        }
        return ArrayUtils.emptyByte();
    }

    /**
     * The whole blob is read and parsed as the JSON that ByteUtils.bytes stores into clazz. Any
     * failure in parsing, including a wrong clazz, becomes a CONVERT error with the cause attached.
     */
    @Override
    public <T> T read(final Row row,
                      final PointRow pointRow,
                      final Class<T> clazz,
                      final boolean fromDisk,
                      final BlobPrefix prefix) {
        final byte[] bytes = readFull(row, pointRow, fromDisk, prefix);
        try {
            return ApplicationContextProvider.getObjectMapper().readValue(bytes, clazz);
        } catch (Throwable ex) {
            throw CommonException.newBuilder().setCode(ExceptionCode.CONVERT).setCause(ex).build();
        }
    }

    /**
     * Returns how many blobs were removed. For V3 points with a non-empty prefix, the blobs are
     * files deleted one by one; otherwise all rows' blob names are removed from the point's blob
     * table by one delete.sql update, whose row count is returned.
     */
    @Override
    public int delete(final List<? extends Row> rows, final PointRow pointRow, final String prefix) {
        if (rows.isEmpty()) {
            return 0;
        } else if (SessionUtil.isV3(getSessionFactory(), pointRow) && StringUtils.notEmpty(prefix)) {
            int count = 0;
            for (Row row : rows) {
                File file = getFile(row, pointRow, prefix);
                if (file.exists()) {
                    file.delete();
                    count++;
                } else if (Objects.equals(prefix, BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT.getPrefix())) {
                    file = new File(RepositoryUtil.getDiskPath(getSessionFactory(), pointRow, getBlobFileName(row)));

                    // listFiles returns null when the path is not a readable directory, so an
                    // empty array is used instead and the loop does nothing.
                    File[] files = CommonUtils.valueOrDefault(file.listFiles(), () -> ArrayUtils.empty(new File[0]));
                    for (File f : files) {
                        if (f.getName().startsWith(prefix)) {
                            f.delete();
                            count++;
                        }
                    }
                }
            }
            return count;
        } else {
            final String blobTableName = getSessionFactory().getDaoFactory().getSystemDao().getBlobTableName(pointRow);
            final MapSqlParameterSource params = new MapSqlParameterSource();
            // The whole list is bound to one named parameter; Spring's named-parameter handling
            // expands a collection value into one placeholder per element.
            params.addValue("FileId", rows.stream().map(this::getBlobFileName).collect(Collectors.toList()));
            // A table name cannot be a bind parameter, so it is spliced into the script text.
            final String query = SqlUtils.loadScript(getScriptPath(), "delete.sql").replace("%TABLE_NAME%", blobTableName);
            return getSessionFactory().getDaoFactory().getSystemDao().update(query, params);
        }
    }

    /**
     * Moves the given blob ids from one blob table to another with move.sql and returns the update
     * count. An empty list returns 0 without touching the database.
     */
    @Override
    public int move(final List<String> fileIds,
                    final String fromBlobTableName,
                    final String toBlobTableName) {
        if (fileIds.isEmpty()) {
            return 0;
        }
        final MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("FileId", fileIds);
        // Both table names are substituted as text for the same reason as in delete: identifiers
        // cannot be bound.
        final String query = SqlUtils.loadScript(getScriptPath(), "move.sql")
                .replace("%TO_TABLE_NAME%", toBlobTableName)
                .replace("%FROM_TABLE_NAME%", fromBlobTableName);
        return getSessionFactory().getDaoFactory().getSystemDao().update(query, params);
    }

    /**
     * Reads the stored size of the row's blob from the point's blob table through get-size.sql,
     * returned as a Long from a single-value query.
     */
    @Override
    public long getBlobSize(Row row, PointRow pointRow, BlobPrefix prefix) {
        String blobTableName = getSessionFactory().getDaoFactory().getSystemDao().getBlobTableName(pointRow);
        final MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("FileId", getBlobFileName(row));
        String query = SqlUtils.loadScript(getScriptPath(), "get-size.sql").replace("%TABLE_NAME%", blobTableName);
        return getSessionFactory().getDaoFactory().getSystemDao().singleQuery(query, params, Long.class);
    }

    /**
     * This public lookup allows falling back to a legacy INTERNAL_ID path on SaaS, whereas
     * getTargetFile always uses the current naming.
     */
    @Override
    public File getFile(final Row row, final PointRow pointRow, final String prefix) {
        return getFile(row, pointRow, prefix, true);
    }

    @Override
    public File getTargetFile(final Row row, final PointRow pointRow, final BlobPrefix prefix) {
        return getFile(row, pointRow, prefix.getPrefix(), false);
    }

    /**
     * For Stream repositories the path is blob root, corrected prefix and blob name; if the file
     * is missing and the command is not in the skip list, it is downloaded first. For SaaS the
     * path comes from getSaasFile, with an optional legacy fallback. Any other repository type is
     * rejected as unsupported.
     */
    private File getFile(final Row row, final PointRow pointRow, final String prefix, final boolean legacyName) {
        final RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);

        if (repositoryProvider.isStream(getSessionFactory())) {
            final String correctPrefix = StringUtils.getCorrectedBlobPrefix(prefix);

            final File file = new File(String.join("/",
                    SaaS2StreamUtils.getBlobPath(getSessionFactory()),
                    correctPrefix,
                    getBlobFileName(row))
            );

            if (!file.exists() && !SKIP_DOWNLOAD_FILE_COMMANDS.contains(getSessionFactory().getCommand())) {
                // The remote key begins with the last segment of the local blob root rather than
                // the full path; for example, root /data/blobs gives blobs/prefix/name.
                SaaS2StreamUtils.downloadFile(getSessionFactory(),
                        pointRow.getDirectorId(),
                        String.join("/",
                                (new File(SaaS2StreamUtils.getBlobPath(getSessionFactory())).getName()),
                                correctPrefix,
                                getBlobFileName(row))
                );
            }
            return file;

        } else if (repositoryProvider.isSaaS(getSessionFactory())) {

            String blobFileName = getBlobFileName(row);

            File file = getSaasFile(pointRow, blobFileName, prefix);

            String rowId = row.getGenericColumnValue(IndexDefinition.INTERNAL_ID);

            // The legacy lookup is skipped when the current name already equals INTERNAL_ID, since
            // both paths would match. It is used only when the current file is missing and the
            // legacy one exists; otherwise the current-name path is returned.
            if (legacyName && !(Objects.equals(blobFileName, rowId) || file.exists())) {

                File legacyFile = getSaasFile(pointRow, rowId, prefix);

                if (legacyFile.exists()) {

                    file = legacyFile;
                }
            }
            return file;
        } else {
            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
        }
    }

    /**
     * The path is the folder from RepositoryUtil.getDiskPath for the given name plus a file called
     * prefix followed by content.blob; an empty prefix gives plain content.blob. The blobName
     * parameter receives any blob name, not only an internal id.
     */
    private File getSaasFile(final PointRow pointRow, String blobName, final String prefix) {
        return new File(String.join("/",
                RepositoryUtil.getDiskPath(getSessionFactory(), pointRow, blobName),
                prefix + "content.blob")
        );
    }

    /**
     * Batch form of the Stream download in getFile. Ids whose local file is missing are collected
     * and fetched in one downloadFiles call, unless the session command is in the skip list.
     * Nothing is downloaded when every file exists, and each id is used directly as the blob name.
     */
    @Override
    public void prepareFiles(List<String> ids, PointRow pointRow, BlobPrefix blobPrefix) {
        final String correctPrefix = StringUtils.getCorrectedBlobPrefix(blobPrefix);
        List<String> fileIdsForDownload = new ArrayList<>();
        for (String id : ids) {
            File file = new File(String.join("/",
                    SaaS2StreamUtils.getBlobPath(getSessionFactory()),
                    correctPrefix,
                    id));
            if (!file.exists() && !SKIP_DOWNLOAD_FILE_COMMANDS.contains(getSessionFactory().getCommand())) {
                fileIdsForDownload.add(id);
            }
        }
        if (!fileIdsForDownload.isEmpty()) {
            // Local ids are rewritten into remote keys the same way getFile does, starting from
            // the root folder's last segment.
            fileIdsForDownload = fileIdsForDownload.stream()
                    .map(id -> String.join("/",
                            (new File(SaaS2StreamUtils.getBlobPath(getSessionFactory())).getName()),
                            correctPrefix,
                            id))
                    .collect(Collectors.toList());
            SaaS2StreamUtils.downloadFiles(getSessionFactory(), pointRow.getDirectorId(), fileIdsForDownload);
        }
    }
}
