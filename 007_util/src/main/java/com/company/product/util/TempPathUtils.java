/*
 * Manages a temporary folder named by OWNED_FOLDER_NAME under a configured root: the code creates
 * the folder itself, marks it with a marker file holding fixed text, and later empties it.
 * ensureOwnedFolder creates or verifies the folder and caches it by root. isOwnedFolder is the one
 * ownership test, and cleanOwnedFolder repeats it before deleting anything. Deletion goes through
 * remove, which walks directories with RemoveVisitor and deletes symbolic links and redirected
 * directories as single entries without following them. prepareOnStartup ties these together at
 * startup, falls back to recreating a default folder, and records what it did in a shared report
 * string.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

@UtilityClass
public final class TempPathUtils {

    /**
     * Name of the folder created under each root; ownership checks compare the root's real path
     * plus this name.
     */
    public static final String OWNED_FOLDER_NAME = "nbr-jtr-tmp";
    /**
     * Marker file kept in every owned folder; cleaning never deletes it, so the folder still
     * passes isOwnedFolder afterwards.
     */
    public static final String OWNER_FILE_NAME = ".nbr-jtr-owner";
    /**
     * Exact marker text; isOwnedFolder compares the whole file read as UTF-8, so any extra byte,
     * such as a trailing newline, makes the folder foreign.
     */
    static final String OWNER_FILE_CONTENT = "Created by the Example Java transporter, which cleans this folder.";

    /**
     * Owned folders keyed by the absolute path of their root, added only after isOwnedFolder
     * passed; read without locking on the fast path of ensureOwnedFolder.
     */
    private static final Map<String, File> OWNED_FOLDERS = new ConcurrentHashMap<>();
    /**
     * Messages from the latest prepareOnStartup, joined with ". "; null until something is
     * reported.
     */
    private static volatile String startupReport;

    // -DtempPath comes from a command line, so wrapping quotes or surrounding spaces must not change the folder.
    public static String normalize(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        String path = value.trim();
        // Example: the argument `  "/data/tmp dir" ` is trimmed, loses its quotes and becomes
        // /data/tmp dir; mismatched quotes are kept, and the length check keeps a lone quote
        // character from reaching substring with an invalid range.
        if (path.length() >= 2
                && ((path.startsWith("\"") && path.endsWith("\"")) || (path.startsWith("'") && path.endsWith("'")))) {
            path = path.substring(1, path.length() - 1).trim();
        }
        // Blank input, including a pair of empty quotes, yields null, which prepareOnStartup
        // treats as not configured.
        return path.isEmpty() ? null : path;
    }

    public static File getOwnedFolder(File root) {
        return new File(root, OWNED_FOLDER_NAME);
    }

    public static File ensureOwnedFolder(File root) {
        String key = root.getAbsolutePath();
        File folder = OWNED_FOLDERS.get(key);
        // Fast path: a cached folder is returned without locking or rereading the marker while it
        // is still a plain directory; if it was replaced, for example by a link, the full check
        // below runs again.
        if (Objects.nonNull(folder) && isPlainFolder(folder)) {
            return folder;
        }
        // The lock makes creation and verification one step across threads, so two callers never
        // both create the folder and write the marker.
        synchronized (OWNED_FOLDERS) {
            folder = getOwnedFolder(root);
            // NOFOLLOW_LINKS makes a link, even a dangling one, count as existing, so nothing is
            // created through it and the ownership check below rejects it.
            if (!Files.exists(folder.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                createOwnedFolder(root, folder);
            }
            // A folder that already existed is accepted only with the exact marker, so an
            // unrelated folder of the same name is never adopted or later emptied.
            if (!isOwnedFolder(root, folder)) {
                throw CommonException.build(
                        "Java transporter temporary folder \"%s\" was not created by the transporter or is a link. " +
                                "Configure another tempPath, or rename that folder.",
                        folder.getAbsolutePath()
                );
            }
            OWNED_FOLDERS.put(key, folder);
            return folder;
        }
    }

    /**
     * Any I/O error gives false, so an unreadable folder or marker is treated as not owned.
     */
    public static boolean isOwnedFolder(File root, File folder) {
        try {
            Path path = folder.toPath();
            // The folder itself must be a real directory, not a link to one.
            if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            }
            // Real paths catch a folder that is a redirection other than a symbolic link: its real
            // path would not equal the root's real path plus OWNED_FOLDER_NAME.
            if (!path.toRealPath().equals(root.toPath().toRealPath().resolve(OWNED_FOLDER_NAME))) {
                return false;
            }
            Path owner = path.resolve(OWNER_FILE_NAME);
            // The marker must be a regular file, not a link, holding exactly OWNER_FILE_CONTENT.
            return Files.isRegularFile(owner, LinkOption.NOFOLLOW_LINKS)
                    && OWNER_FILE_CONTENT.equals(new String(Files.readAllBytes(owner), StandardCharsets.UTF_8));
        }
        catch (IOException ex) {
            return false;
        }
    }

    public static void cleanOwnedFolder(File folder) {
        // The root is taken as the folder's parent, matching how ensureOwnedFolder placed it; a
        // foreign folder or a failed listing leaves files null and nothing is deleted.
        File[] files = isOwnedFolder(folder.getAbsoluteFile().getParentFile(), folder)
                ? folder.listFiles()
                : null;
        if (Objects.isNull(files)) {
            return;
        }
        for (File file : files) {
            // The marker is kept so the emptied folder stays recognized as owned.
            if (!OWNER_FILE_NAME.equals(file.getName())) {
                try {
                    remove(file);
                }
                catch (Throwable th) {
                    // Each entry is removed on its own; a failure is ignored so one locked entry
                    // does not stop the rest.
                    CommonException.ignore(th);
                }
            }
        }
    }

    /**
     * True when the folder lists any entry besides the marker; a missing or unreadable folder
     * gives false.
     */
    public static boolean hasContent(File folder) {
        String[] names = folder.list();
        return Objects.nonNull(names) && Arrays.stream(names).anyMatch(name -> !OWNER_FILE_NAME.equals(name));
    }

    /**
     * Deletes target only when isInside shows it lies strictly below base, returning false and
     * deleting nothing otherwise; remove may still throw if deletion fails.
     */
    public static boolean removeInside(File base, File target) {
        if (!isInside(base, target)) {
            return false;
        }
        remove(target);
        return true;
    }

    public static boolean isInside(File base, File target) {
        try {
            // A redirected base is refused outright, since its real location may lie elsewhere.
            if (isRedirected(base.toPath())) {
                return false;
            }
            Path basePath = base.toPath().toRealPath();
            File parent = target.getAbsoluteFile().getParentFile();
            if (Objects.isNull(parent)) {
                return false;
            }
            // Only the parent is resolved to its real path and the name is appended, so a target
            // that is itself a link is judged by where its entry sits, not where it points, and a
            // missing target still works; a missing parent makes toRealPath throw, giving false.
            // Example: base /data/tmp with target /data/tmp/s1 is inside; target /data/tmp equals
            // base and gives false.
            Path targetPath = parent.toPath().toRealPath().resolve(target.getName()).normalize();
            return !targetPath.equals(basePath) && targetPath.startsWith(basePath);
        }
        catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns the child of base that contains path at any depth, both resolved to real paths, so
     * both must exist; null when path is base itself, outside it, or an I/O error occurs. Example:
     * base /data/tmp and path /data/tmp/s1/x/f.txt give /data/tmp/s1.
     */
    public static File getTopFolderInside(File base, File path) {
        try {
            Path basePath = base.toPath().toRealPath();
            Path target = path.toPath().toRealPath();
            if (target.equals(basePath) || !target.startsWith(basePath)) {
                return null;
            }
            return basePath.resolve(target.getName(basePath.getNameCount())).toFile();
        }
        catch (IOException ex) {
            return null;
        }
    }

    // Cleans the folder sessions will use. A configured tempPath that cannot be used does not stop startup;
    // the default folder is used instead.
    public static File prepareOnStartup(String configured, File defaultFolder) {
        // Reset so the report describes only this startup.
        startupReport = null;

        String root = normalize(configured);
        if (Objects.nonNull(root)) {
            File folder = null;
            // Any failure, including a foreign folder of the same name, is only reported, and
            // control falls through to the default folder.
            try {
                folder = ensureOwnedFolder(new File(root));
            }
            catch (Throwable th) {
                report(
                        "-DtempPath \"%s\" cannot be used, so nothing under it is deleted, and sessions that use it fail until the folder is renamed or another tempPath is configured: %s",
                        root,
                        th.getMessage()
                );
            }
            if (Objects.nonNull(folder)) {
                report("Cleaning temporary folder \"%s\" (inside -DtempPath \"%s\")", folder.getAbsolutePath(), root);
                // Only the owned subfolder is emptied; other content under the configured root is
                // left alone.
                cleanOwnedFolder(folder);
                return folder;
            }
        }

        report("Cleaning temporary folder \"%s\"", defaultFolder.getAbsolutePath());
        // The default folder is deleted as a whole and recreated; mkdir creates only the last
        // level, so its parent must already exist.
        if (defaultFolder.exists()) {
            FileUtils.remove(defaultFolder);
        }
        defaultFolder.mkdir();
        return defaultFolder;
    }

    public static String getStartupReport() {
        return startupReport;
    }

    /**
     * Read-only view over the live cache values, so it also reflects folders added later.
     */
    public static Collection<File> getOwnedFolders() {
        return Collections.unmodifiableCollection(OWNED_FOLDERS.values());
    }

    private static void createOwnedFolder(File root, File folder) {
        // The result is ignored because the root may already exist; a real failure shows up when
        // mkdir below fails.
        root.mkdirs();
        if (!folder.mkdir()) {
            // mkdir also fails when the entry already exists, for example one created meanwhile by
            // another process; the caller's ownership check then decides.
            if (Files.exists(folder.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                return;
            }
            throw CommonException.build("Cannot create Java transporter temporary folder \"%s\"", folder.getAbsolutePath());
        }

        try {
            // The marker is written only into a folder this call just created.
            Files.write(
                    folder.toPath().resolve(OWNER_FILE_NAME),
                    OWNER_FILE_CONTENT.getBytes(StandardCharsets.UTF_8)
            );
        }
        catch (IOException ex) {
            throw CommonException.build(ex, "Cannot create \"%s\" in \"%s\"", OWNER_FILE_NAME, folder.getAbsolutePath());
        }
    }

    private static void remove(File file) {
        Path start = file.toPath();
        // A missing entry, including one already removed elsewhere, is not an error.
        if (!Files.exists(start, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        // Links, redirected directories and non-directories are deleted as single entries so their
        // targets are never touched; only plain directories are walked.
        if (isRedirected(start) || !Files.isDirectory(start, LinkOption.NOFOLLOW_LINKS)) {
            deleteEntry(start);
        }
        else {
            try {
                // Entries inside are deleted quietly during the walk, so any that survive are
                // caught only by the existence check below.
                Files.walkFileTree(start, new RemoveVisitor(start));
            }
            catch (IOException ex) {
                throw CommonException.cast(ex);
            }
        }

        // The final check turns any leftover, such as a locked file deep in the tree, into one
        // exception naming the top entry.
        if (Files.exists(start, LinkOption.NOFOLLOW_LINKS)) {
            throw CommonException.build("Cannot delete \"%s\"", file.getAbsolutePath());
        }
    }

    private static void deleteEntry(Path path) {
        // Plain entries go through FileUtils.delete; redirected ones are removed with
        // Files.deleteIfExists.
        if (!isRedirected(path)) {
            FileUtils.delete(path.toFile());
            return;
        }

        try {
            // Deletes the redirection itself without following it.
            Files.deleteIfExists(path);
        }
        catch (IOException ex) {
            throw CommonException.cast(ex);
        }
    }

    /**
     * Used by the visitor so one failed entry does not abort the walk.
     */
    private static void deleteEntryQuietly(Path path) {
        try {
            deleteEntry(path);
        }
        catch (Throwable th) {
            CommonException.ignore(th);
        }
    }

    /**
     * Attributes are read without following links; if they cannot be read, the path counts as not
     * redirected.
     */
    private static boolean isRedirected(Path path) {
        BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        catch (IOException ex) {
            return false;
        }
        return isRedirected(path, attributes);
    }

    private static boolean isRedirected(Path path, BasicFileAttributes attributes) {
        if (attributes.isSymbolicLink()) {
            return true;
        }
        // Anything that is neither a link nor a directory also flagged as other counts as plain.
        if (!attributes.isDirectory() || !attributes.isOther()) {
            return false;
        }

        // A directory that is also "other" counts as redirected when its real path is not its parent's real path
        // plus its name, or when that cannot be checked.
        try {
            Path absolute = path.toAbsolutePath();
            Path parent = absolute.getParent();
            Path name = absolute.getFileName();
            return Objects.isNull(parent)
                    || Objects.isNull(name)
                    || !absolute.toRealPath().equals(parent.toRealPath().resolve(name));
        }
        catch (IOException ex) {
            return true;
        }
    }

    /**
     * Stricter than isRedirected: any directory flagged as other fails, with no real-path check;
     * used to trust a cached folder.
     */
    private static boolean isPlainFolder(File folder) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    folder.toPath(),
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS
            );
            return attributes.isDirectory() && !attributes.isSymbolicLink() && !attributes.isOther();
        }
        catch (IOException ex) {
            return false;
        }
    }

    /**
     * Each message goes to standard error at once and is also appended to startupReport for later
     * retrieval.
     */
    private static void report(String pattern, Object... arguments) {
        String message = String.format(pattern, arguments);
        System.err.println(message);
        startupReport = Objects.isNull(startupReport) ? message : startupReport + ". " + message;
    }

    /**
     * Deletes bottom-up: files when visited, directories after their contents. walkFileTree does
     * not follow symbolic links by default, so a link reaches visitFile and only the link is
     * deleted.
     */
    static final class RemoveVisitor extends SimpleFileVisitor<Path> {
        private final Path start;

        RemoveVisitor(Path start) {
            this.start = start;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
            // The start directory is always entered, since remove has already found it plain; a
            // redirected directory found inside is deleted as an entry and not descended into.
            if (dir.equals(start) || !isRedirected(dir, attributes)) {
                return FileVisitResult.CONTINUE;
            }
            deleteEntryQuietly(dir);
            return FileVisitResult.SKIP_SUBTREE;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) {
            deleteEntryQuietly(path);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path path, IOException ex) {
            // An entry whose attributes cannot be read is still tried for deletion, and the walk
            // goes on.
            deleteEntryQuietly(path);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException ex) {
            // Runs after all children; if one could not be deleted, this fails quietly and remove
            // reports it at the end.
            deleteEntryQuietly(dir);
            return FileVisitResult.CONTINUE;
        }
    }
}
