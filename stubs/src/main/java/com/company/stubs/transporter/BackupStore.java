/*
 * What the Transporter stand-in keeps on disk, under its storage folder:
 *   backups/<backup id>/<point id>/point.properties  timestamp, parent point, folder id, merge flag
 *   backups/<backup id>/<point id>/data/...          the tar's entries (blobs/..., logs/..., metadata.db)
 *   backups/<backup id>/<point id>/marks             "<group id> <path>" of the empty marker entries
 *                                                    (1 = kept from the parent point, 2 = removed)
 *   incoming/<request id>/                           a point being received, moved into backups/ when
 *                                                    its tar ended
 */
package com.company.stubs.transporter;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

final class BackupStore {

    static final int NOT_CHANGED = 1;
    static final int REMOVED = 2;

    /** One stored point as READ_OBJECT lists it. */
    record Point(String id, String parent, String timestamp, String folder) {
    }

    private final Path backups;
    private final Path incoming;

    BackupStore(Path root) throws IOException {
        this.backups = Files.createDirectories(root.resolve("backups"));
        this.incoming = Files.createDirectories(root.resolve("incoming"));
    }

    /**
     * Reads the tar to its end into incoming/<requestId>; returns false when cancelled is true
     * after an entry or at the end, leaving the incoming folder for discard().
     */
    boolean receive(String requestId, InputStream in, BooleanSupplier cancelled) throws IOException {
        Path dir = incoming.resolve(checkId(requestId));
        deleteTree(dir);
        Path data = Files.createDirectories(dir.resolve("data"));
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new BufferedInputStream(in))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextEntry()) != null) {
                Path target = inside(data, entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else if (entry.getSize() == 0 && (entry.getLongGroupId() == NOT_CHANGED || entry.getLongGroupId() == REMOVED)) {
                    Files.writeString(dir.resolve("marks"), entry.getLongGroupId() + " " + entry.getName() + "\n",
                            StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(tar, target, StandardCopyOption.REPLACE_EXISTING);
                }
                if (cancelled.getAsBoolean()) {
                    return false;
                }
            }
            // the writer may still send padding after the end-of-archive records
            in.transferTo(OutputStream.nullOutputStream());
        }
        return !cancelled.getAsBoolean();
    }

    /** Makes the received point the point requestId of the backup, replacing an earlier one. */
    void commit(String requestId, String backupId, String parent, String folder, boolean merge) throws IOException {
        Path dir = incoming.resolve(checkId(requestId));
        Properties properties = new Properties();
        properties.setProperty("timestamp", Instant.now().toString());
        properties.setProperty("folder", folder);
        properties.setProperty("merge", Boolean.toString(merge));
        if (!parent.isEmpty()) {
            properties.setProperty("parent", parent);
        }
        try (Writer writer = Files.newBufferedWriter(dir.resolve("point.properties"))) {
            properties.store(writer, null);
        }
        Path point = backups.resolve(checkId(backupId)).resolve(requestId);
        deleteTree(point);
        Files.createDirectories(point.getParent());
        Files.move(dir, point, StandardCopyOption.ATOMIC_MOVE);
    }

    void discard(String requestId) throws IOException {
        deleteTree(incoming.resolve(checkId(requestId)));
    }

    /** The backup's points, oldest first; empty when the backup is unknown. */
    List<Point> points(String backupId) throws IOException {
        Path backup = backups.resolve(checkId(backupId));
        List<Point> points = new ArrayList<>();
        if (Files.isDirectory(backup)) {
            try (Stream<Path> dirs = Files.list(backup)) {
                for (Path dir : dirs.toList()) {
                    Properties properties = properties(dir);
                    points.add(new Point(dir.getFileName().toString(), properties.getProperty("parent", ""),
                            properties.getProperty("timestamp"), properties.getProperty("folder")));
                }
            }
        }
        points.sort(Comparator.comparing(point -> Instant.parse(point.timestamp())));
        return points;
    }

    boolean exists(String backupId, String pointId) {
        return Files.isRegularFile(backups.resolve(checkId(backupId)).resolve(checkId(pointId)).resolve("point.properties"));
    }

    /**
     * The files a subpath names in the point, keyed by their path in the point: a file (its own or
     * one it has from its parent, see resolve), or the point's own files below a folder. Null when
     * the point holds nothing under it.
     */
    Map<String, Path> files(String backupId, String pointId, String subpath) throws IOException {
        String name = subpath.replaceAll("^\\./", "").replaceAll("/+$", "");
        Path folder = inside(data(backupId, pointId), name);
        Map<String, Path> files = new LinkedHashMap<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> walk = Files.walk(folder)) {
                walk.filter(Files::isRegularFile).sorted()
                        .forEach(file -> files.put(data(backupId, pointId).relativize(file).toString().replace('\\', '/'), file));
            }
            return files;
        }
        Path file = resolve(backupId, pointId, name);
        if (file == null) {
            return null;
        }
        files.put(name, file);
        return files;
    }

    /** Names directly below a folder of the point, folders ending in "/". */
    List<String> list(String backupId, String pointId, String subpath) throws IOException {
        Path folder = inside(data(backupId, pointId), subpath.replaceAll("^\\./?", ""));
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> children = Files.list(folder)) {
                children.sorted().forEach(child -> names.add(child.getFileName() + (Files.isDirectory(child) ? "/" : "")));
            }
        }
        return names;
    }

    private Path resolve(String backupId, String pointId, String name) throws IOException {
        String current = pointId;
        while (current != null && exists(backupId, current)) {
            Path file = inside(data(backupId, current), name);
            if (Files.isRegularFile(file)) {
                return file;
            }
            Path point = backups.resolve(backupId).resolve(current);
            Integer mark = marks(point).get(name);
            Properties properties = properties(point);
            // an incremental point shows its parent's files unless marked removed; a point merged
            // with its parent (synthetic full) keeps only those marked unchanged
            boolean inherit = mark == null ? !Boolean.parseBoolean(properties.getProperty("merge")) : mark == NOT_CHANGED;
            current = inherit ? properties.getProperty("parent") : null;
        }
        return null;
    }

    private Path data(String backupId, String pointId) {
        return backups.resolve(checkId(backupId)).resolve(checkId(pointId)).resolve("data");
    }

    private static Map<String, Integer> marks(Path point) throws IOException {
        Map<String, Integer> marks = new LinkedHashMap<>();
        Path file = point.resolve("marks");
        if (Files.isRegularFile(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int space = line.indexOf(' ');
                marks.put(line.substring(space + 1), Integer.parseInt(line.substring(0, space)));
            }
        }
        return marks;
    }

    private static Properties properties(Path point) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(point.resolve("point.properties"))) {
            properties.load(reader);
        }
        return properties;
    }

    private static Path inside(Path dir, String name) throws IOException {
        Path path = dir.resolve(name).normalize();
        if (!path.startsWith(dir)) {
            throw new IOException("Path outside of the point: " + name);
        }
        return path;
    }

    private static String checkId(String id) {
        if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.startsWith(".")) {
            throw new IllegalArgumentException("Bad id \"" + id + "\"");
        }
        return id;
    }

    static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                for (Path each : walk.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(each);
                }
            }
        }
    }
}
