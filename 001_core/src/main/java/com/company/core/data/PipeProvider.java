/*
 * Writes the content of a stream backup as one tar archive into the named pipe the Transporter
 * reads: directory entries ("blobs/", "blobs/<prefix folder>/"), blob files
 * ("blobs/<prefix folder>/<blob name>") and finally the metadata file. Blobs that an incremental
 * backup keeps from its parent, and blobs it drops, are sent as empty entries marked in the group
 * id (NOT_CHANGED_FLAG, REMOVED_FLAG). Entries are written one at a time; the id is that of the
 * Transporter's BACKUP task fed by the pipe.
 */
package com.company.core.data;

import com.company.core.dao.model.PointRow;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.FileUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;

public class PipeProvider {
    public static final long NOT_CHANGED_FLAG = 1;
    public static final long REMOVED_FLAG = 2;

    private static final String BLOBS_FOLDER = "blobs";

    private final String id;
    private final TarArchiveOutputStream os;
    private final SessionFactory<?, ?> sessionFactory;
    private final PrimaryProtocol.Request.FoldersPair folderPair;

    public PipeProvider(String id, TarArchiveOutputStream os, SessionFactory<?, ?> sessionFactory,
                        PrimaryProtocol.Request.FoldersPair folderPair) {
        this.id = id;
        this.os = os;
        this.sessionFactory = sessionFactory;
        this.folderPair = folderPair;
    }

    public String getId() {
        return id;
    }

    public PrimaryProtocol.Request.FoldersPair getFolderPair() {
        return folderPair;
    }

    /**
     * Path of a local blob file inside the archive, "blobs/<prefix folder>/<name>"; with folder
     * set, the path of its folder entry.
     */
    public static String getPath(File file, boolean folder) {
        String prefixFolder = String.join("/", BLOBS_FOLDER, file.getParentFile().getName());
        return folder ? prefixFolder + "/" : String.join("/", prefixFolder, file.getName());
    }

    /**
     * Writes one entry and returns the bytes written. A path ending in "/" is a directory entry;
     * an empty path names the entry after the file. The content is the stream, or the file when
     * the stream is null; a stream is first staged in a temporary file, since a tar entry needs its
     * size up front.
     */
    public long write(String path, File file, InputStream is) {
        if (path.endsWith("/")) {
            return write(new TarArchiveEntry(path), null);
        }
        TarArchiveEntry entry = new TarArchiveEntry(path.isEmpty() ? file.getName() : path);
        if (Objects.isNull(is)) {
            entry.setSize(file.length());
            try (InputStream fis = new FileInputStream(file)) {
                return write(entry, fis);
            } catch (IOException ex) {
                throw CommonException.build(ex);
            }
        }
        File staged = FileUtils.createTempFile();
        try {
            FileUtils.writeTo(staged, is);
            entry.setSize(staged.length());
            try (InputStream fis = new FileInputStream(staged)) {
                return write(entry, fis);
            }
        } catch (IOException ex) {
            throw CommonException.build(ex);
        } finally {
            FileUtils.delete(staged);
        }
    }

    /**
     * Declares the row's blob as kept unchanged from the parent backup.
     */
    public void fileNotChanged(Row row, PointRow pointRow, BlobPrefix prefix) {
        File file = sessionFactory.getDaoFactory().getFileDao().getFile(row, pointRow, prefix);
        writeMark(getPath(file, false), NOT_CHANGED_FLAG);
    }

    /**
     * Declares the blob file as removed in this backup.
     */
    public void fileRemoved(File file) {
        writeMark(getPath(file, false), REMOVED_FLAG);
    }

    private void writeMark(String path, long flag) {
        TarArchiveEntry entry = new TarArchiveEntry(path);
        entry.setSize(0);
        entry.setGroupId(flag);
        write(entry, null);
    }

    protected long write(TarArchiveEntry entry, InputStream is) {
        long start = DatetimeUtils.nowMillis();
        try {
            synchronized (os) {
                os.putArchiveEntry(entry);
                long written = Objects.isNull(is) ? 0L : IOUtils.copyLarge(is, os, 0, entry.getSize());
                os.closeArchiveEntry();
                os.flush();
                return written;
            }
        } catch (IOException ex) {
            throw CommonException.build(ex);
        } finally {
            sessionFactory.measure(MeasureType.WRITE_INTO_PIPE).calcInteractionTime(start);
        }
    }

    public void close() {
        try {
            os.close();
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
