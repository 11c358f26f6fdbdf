/*
 * File helpers that wrap java.nio calls and turn each checked IOException into a CommonException,
 * naming the absolute path where one is known. Deletion, whole-tree removal, UTF-8 text reads and
 * writes, stream copies, id-based folder paths and temp files are independent calls with no shared
 * state.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

@UtilityClass
public final class FileUtils {

    public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    /**
     * Deletes one file or empty folder; a missing one is not an error.
     */
    public static void delete(File file) {
        if (Objects.isNull(file)) {
            return;
        }
        try {
            // A non-empty folder makes deleteIfExists throw, which ends up as a CommonException
            // here; remove handles folders with contents.
            Files.deleteIfExists(file.toPath());
        } catch (IOException ex) {
            throw CommonException.build(ex, "Cannot delete \"%s\"", file.getAbsolutePath());
        }
    }

    /**
     * Deletes a file or a folder with everything inside; links are deleted, not followed.
     */
    public static void remove(File file) {
        // NOFOLLOW_LINKS makes a dangling symbolic link count as present, so it is still deleted;
        // walkFileTree does not follow links by default, so a link to a folder is deleted as a
        // plain entry.
        if (Objects.isNull(file) || !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            Files.walkFileTree(file.toPath(), new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
                    Files.delete(path);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
                    // A non-null ex means listing the folder failed part-way; rethrowing stops the
                    // walk and reaches the outer catch.
                    if (Objects.nonNull(ex)) {
                        throw ex;
                    }
                    // Folders are deleted after their entries, so each one is empty by then.
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            throw CommonException.build(ex, "Cannot remove \"%s\"", file.getAbsolutePath());
        }
    }

    public static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw CommonException.build(ex, "Cannot write \"%s\"", file.getAbsolutePath());
        }
    }

    /**
     * Copies the stream into the file, creating its folders; returns the bytes written.
     */
    public static long writeTo(File file, InputStream is) {
        // getAbsoluteFile gives a bare file name a parent (the working folder); the mkdirs result
        // is not checked, so a failure surfaces when the stream is opened.
        File parent = file.getAbsoluteFile().getParentFile();
        if (Objects.nonNull(parent)) {
            parent.mkdirs();
        }
        // Files.newOutputStream truncates an existing file; the input stream is not closed here
        // and stays the caller's.
        try (OutputStream os = Files.newOutputStream(file.toPath())) {
            return is.transferTo(os);
        } catch (IOException ex) {
            throw CommonException.build(ex, "Cannot write \"%s\"", file.getAbsolutePath());
        }
    }

    public static ByteArrayOutputStream readFull(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            is.transferTo(bos);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
        return bos;
    }

    public static String readAllAsString(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw CommonException.build(ex, "Cannot read \"%s\"", file.getAbsolutePath());
        }
    }

    /**
     * A folder path for an id, spread over depth levels named by two-character slices of it:
     * ("1000000005PT", 2) gives "10/00/1000000005PT".
     */
    public static String getPath(String id, int depth) {
        StringBuilder path = new StringBuilder();
        // The loop stops early when the id is too short: ("ABC", 2) gives "AB/ABC", and ("A", 2)
        // gives just "A".
        for (int i = 0; i < depth && (i + 1) * 2 <= id.length(); i++) {
            path.append(id, i * 2, (i + 1) * 2).append('/');
        }
        return path.append(id).toString();
    }

    public static File createTempFile() {
        // A null suffix makes Files.createTempFile use ".tmp"; the file goes to the default temp
        // folder and is not deleted automatically.
        return createTempFile("tmp-", null);
    }

    public static File createTempFile(String prefix, String suffix) {
        try {
            return Files.createTempFile(prefix, suffix).toFile();
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public static File createTempFile(String prefix, String suffix, String directory) {
        try {
            // The directory must already exist; Path.of does not create it.
            return Files.createTempFile(Path.of(directory), prefix, suffix).toFile();
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
