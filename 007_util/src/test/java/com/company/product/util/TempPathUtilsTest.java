/*
 * Checks TempPathUtils.prepareOnStartup over two startups inside a JUnit temporary folder. The
 * first call gets a root wrapped in spaces and quotes. It must create the owned folder under that
 * root with its marker file and leave the default folder alone. A second call must empty the
 * leftovers planted in that folder and keep the marker.
 */
package com.company.product.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TempPathUtilsTest {

    @Test
    void prepareOnStartupCreatesOwnedFolderWithMarkerAndEmptiesItNextTime(@TempDir Path dir) throws Exception {
        Path root = dir.resolve("configured root");
        File defaultFolder = dir.resolve("default").toFile();

        File folder = TempPathUtils.prepareOnStartup("  \"" + root + "\" ", defaultFolder);

        // Canonical files are compared because the returned path may be spelled differently from
        // the resolved one.
        assertEquals(root.resolve(TempPathUtils.OWNED_FOLDER_NAME).toFile().getCanonicalFile(), folder.getCanonicalFile());
        Path marker = folder.toPath().resolve(TempPathUtils.OWNER_FILE_NAME);
        assertEquals(TempPathUtils.OWNER_FILE_CONTENT, Files.readString(marker, StandardCharsets.UTF_8));
        assertFalse(defaultFolder.exists());

        Files.createDirectories(folder.toPath().resolve("session/sub"));
        Files.writeString(folder.toPath().resolve("session/sub/left.tmp"), "x");

        TempPathUtils.prepareOnStartup(root.toString(), defaultFolder);

        assertFalse(TempPathUtils.hasContent(folder));
        assertTrue(Files.isRegularFile(marker));
    }
}
