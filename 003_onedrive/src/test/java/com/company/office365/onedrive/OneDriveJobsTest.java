package com.company.office365.onedrive;

import com.company.core.test.JobRepository;
import com.company.core.test.StandInTenant;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.test.JobRepository.assertCompleted;
import static com.company.core.test.JobRepository.run;
import static com.company.core.test.StandInTenant.office365;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The OneDrive jobs through Main against the Microsoft 365 stand-in (alice's drive) on a SaaS
 * repository in the local PostgreSQL. Each test backs up into a backup of its own; the recovery, which
 * changes the drives, runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OneDriveJobsTest {
    /**
     * Passed to every backup as its mailbox, and the base of the Graph paths the recovery test
     * checks.
     */
    private static final String DRIVE = "b!alice-onedrive-0001";

    @TempDir
    static Path temp;
    private static StandInTenant tenant;
    private static JobRepository repository;

    @BeforeAll
    static void start() throws Exception {
        // The tenant is copied under the temp folder before the repository is created there.
        tenant = StandInTenant.copy(temp.resolve("tenant"));
        // Set before any job runs, so every job in the class sees the same value.
        System.setProperty("odRecoveryChunkSize", "5000");
        repository = JobRepository.create("drive-repo", temp);
    }

    @AfterAll
    static void stop() throws Exception {
        repository.delete();
        tenant.close();
    }

    @Test
    void backupFullIncrementalAndRescanAfterGone() throws Exception {
        assertCompleted(backup("backup", "backup-1"));
        Map<String, byte[]> blobs = blobs("backup-1");
        // The first backup is full and stores seven files, and the byte checks compare stored
        // blobs with the tenant's source files.
        assertEquals(7, blobs.size());
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/sales-2026.csv")), blobs.get("sales-2026.csv"));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/handbook.md")), blobs.get("handbook.md"));
        assertEquals(0, blobs.get("empty.txt").length);

        // Changing only notes.txt makes the second backup store exactly that one file.
        setNotes("Call the printer vendor on Tuesday.\n");
        assertCompleted(backup("backup", "backup-2"));
        Map<String, byte[]> saved = blobs("backup-2");
        assertEquals(List.of("notes.txt"), List.copyOf(saved.keySet()));
        assertEquals("Call the printer vendor on Tuesday.\n", new String(saved.get("notes.txt"), StandardCharsets.UTF_8));

        // A one-second maximum token age followed by a 1.5 s wait makes the stored delta token too
        // old, so the third run falls back to a full scan, as the log check confirms, and stores
        // no file because nothing changed.
        tenant.edit("tenant.json", t -> t.put("driveDeltaTokenMaxAgeSeconds", 1));
        try {
            Thread.sleep(1500);
            assertCompleted(backup("backup", "backup-3"));
        } finally {
            // Removed in finally so later tests see the default token age even when the backup
            // fails.
            tenant.edit("tenant.json", t -> t.remove("driveDeltaTokenMaxAgeSeconds"));
        }
        assertTrue(Files.readString(temp.resolve("logs/USER_ONE_DRIVE_BACKUP_backup-backup-3_COMPLETED.log"))
                .contains("Start a full scan"));
        assertEquals(0, blobs("backup-3").size());
    }

    @Test
    void openListsTheDrive() throws Exception {
        assertCompleted(backup("open", "open-1"));
        // OPEN reads the point just written, and a single drive is expected because only DRIVE was
        // backed up.
        Status status = run(repository.request("open-list", EntryType.USER_ONE_DRIVE, Command.OPEN_EXCHANGE).setSource(repository.point("open", "open-1")));
        assertCompleted(status);
        List<JavaProtocol.Office365Info.DriveItem> drives = status.getJava().getOffice365().getOneDrive().getDriveList();
        assertEquals(1, drives.size());
        assertEquals("OneDrive", drives.get(0).getName());
        // Drive ids are vids whose prefix is the drive table name.
        assertTrue(drives.get(0).getId().startsWith("Office365Drives:"));
    }

    @Test
    void searchFindsItemsByNameAndBrowsesAFolder() throws Exception {
        assertCompleted(backup("search", "search-1"));
        // An empty folder searches every drive, and the pattern "csv" matches both csv names.
        Map<String, String> csv = search("search", "search-1", "", "csv");
        assertEquals(List.of("budget.csv", "sales-2026.csv"), csv.keySet().stream().sorted().toList());
        // An empty pattern with the drive vid as folder lists every item of the drive, folders and
        // files together.
        Map<String, String> all = search("search", "search-1", drive("search", "search-1"), "");
        assertEquals(10, all.size());
        // A folder vid path restricts the search to direct children, so the files inside Reports
        // are not listed.
        Map<String, String> documents = search("search", "search-1", all.get("Documents"), "");
        assertEquals(List.of("Reports", "agenda.txt", "handbook.md"), documents.keySet().stream().sorted().toList());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void recoverFolderAndFilesToOriginalAndAnotherDrive() throws Exception {
        assertCompleted(backup("recover", "recover-1"));
        Map<String, String> items = search("recover", "recover-1", drive("recover", "recover-1"), "");
        // Reports is deleted in the live drive so the first recovery has to recreate it.
        assertEquals(204, tenant.graph("DELETE", "drives/" + DRIVE + "/items/01ALICE0REPORTS").statusCode());

        // Recovering the Reports path brings the folder back under Documents with both of its
        // files.
        assertCompleted(recover("recover-folder", items.get("Reports"), "SKIP", null));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/sales-2026.csv")),
                tenant.content("drives/" + DRIVE + "/root:/Documents/Reports/sales-2026.csv:/content"));
        assertEquals(List.of("budget.csv", "sales-2026.csv"), children("drives/" + DRIVE + "/root:/Documents/Reports:"));

        // With SKIP an existing file is left alone, so the root listing stays the same.
        List<String> root = children("drives/" + DRIVE + "/root");
        assertCompleted(recover("recover-skip", items.get("empty.txt"), "SKIP", null));
        assertEquals(root, children("drives/" + DRIVE + "/root"));
        // RENAME keeps the existing handbook.md and writes the copy as "handbook (1).md", with %20
        // encoding the space in the Graph path.
        assertCompleted(recover("recover-rename", items.get("handbook.md"), "RENAME", null));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/handbook.md")),
                tenant.content("drives/" + DRIVE + "/root:/Documents/handbook%20(1).md:/content"));
        // OVERWRITE replaces agenda.txt, which shows up as a new item id at the same path.
        String agenda = tenant.graph("drives/" + DRIVE + "/root:/Documents/agenda.txt:").get("id").asText();
        assertCompleted(recover("recover-overwrite", items.get("agenda.txt"), "OVERWRITE", null));
        assertNotEquals(agenda, tenant.graph("drives/" + DRIVE + "/root:/Documents/agenda.txt:").get("id").asText());

        // Naming a target user sends the recovery to bob's drive, where Documents is created with
        // its whole subtree.
        assertCompleted(recover("recover-other", items.get("Documents"), "RENAME", "bob@contoso.example"));
        assertEquals(List.of("Reports", "agenda.txt", "handbook.md"), children("users/bob@contoso.example/drive/root:/Documents:"));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/sales-2026.csv")),
                tenant.content("users/bob@contoso.example/drive/root:/Documents/Reports/sales-2026.csv:/content"));
    }

    @Test
    void deleteOfTheOlderPointKeepsTheNewerWhole() throws Exception {
        assertCompleted(backup("delete", "delete-1"));
        setNotes("Call the printer vendor on Wednesday.\n");
        assertCompleted(backup("delete", "delete-2"));
        // Counted before the delete so the loss of exactly one blob file can be checked.
        long blobFiles = blobFiles();
        Request.Builder delete = repository.request("delete-old", EntryType.USER_ONE_DRIVE, Command.DELETE_OBJECT);
        // The DELETE_OBJECT source names the backup and the older point to remove.
        delete.getSourceBuilder().getBackupBuilder().setId("delete").addPoints("delete-1");
        assertCompleted(run(delete));

        assertEquals(0, repository.count("SELECT COUNT(*) FROM \"Points\" WHERE \"DirectorId\" = 'delete-1'"));
        Map<String, String> all = search("delete", "delete-2", drive("delete", "delete-2"), "");
        assertEquals(10, all.size());
        // Seven files now belong to delete-2: the new notes.txt plus the six unchanged files that
        // had been stored in delete-1.
        assertEquals(7, blobs("delete-2").size());
        assertEquals(blobFiles - 1, blobFiles(), "the older notes.txt goes with its content");
        // No point attribute may be left referring to a removed point.
        assertEquals(0, repository.count("SELECT COUNT(*) FROM \"PointAttributes\" a"
                + " WHERE NOT EXISTS (SELECT 1 FROM \"Points\" p WHERE p.\"PointId\" = a.\"PointId\")"));
        // Recovering from the surviving point shows the moved content can still be restored.
        assertCompleted(recover("delete-recover", all.get("Photos"), "RENAME", "bob@contoso.example", "delete", "delete-2"));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/dana-photo.png")),
                tenant.content("users/bob@contoso.example/drive/root:/Photos/portrait.png:/content"));
    }

    @Test
    void unknownDriveOrTargetUserFailsAtOnce() throws Exception {
        // A drive id the tenant does not know makes the backup fail with
        // EXTERNAL_OBJECT_NOT_FOUND.
        Status unknown = run(repository.request("unknown-1", EntryType.USER_ONE_DRIVE, Command.BACKUP)
                .setSource(Request.Endpoint.newBuilder().setOffice365(office365().addMailboxes("b!no-such-drive")))
                .setTarget(repository.point("unknown", "unknown-1").clearOffice365()));
        assertEquals(ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode(), unknown.getError());

        assertCompleted(backup("nobody", "nobody-1"));
        // An empty vid recovers the whole savepoint, and the unknown target user makes it fail
        // when the target drive is looked up.
        Status nobody = recover("nobody-recover", "", "RENAME", "nobody@contoso.example", "nobody", "nobody-1");
        assertEquals(ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode(), nobody.getError());
    }

    private static Status backup(String backup, String point) throws Exception {
        // Backs up DRIVE into the named backup and point, and the request id joins both names.
        Request.Builder request = repository.request(backup + "-" + point, EntryType.USER_ONE_DRIVE, Command.BACKUP)
                .setSource(Request.Endpoint.newBuilder().setOffice365(office365().addMailboxes(DRIVE)))
                .setTarget(repository.point(backup, point).clearOffice365());
        return run(request);
    }

    private static Status recover(String id, String vid, String behavior, String target) throws Exception {
        // Defaults to the backup and point written by the recovery test.
        return recover(id, vid, behavior, target, "recover", "recover-1");
    }

    private static Status recover(String id, String vid, String behavior, String target, String backup, String point) throws Exception {
        Request.Builder request = repository.request(id, EntryType.USER_ONE_DRIVE, Command.RECOVER).setSource(repository.point(backup, point));
        request.getOlrBuilder().addExportsBuilder().addObjects(vid);
        // Type ORIGINAL with the given overwrite behavior, and the target is set only when given,
        // so a null restores to the original drive.
        JavaProtocol.JavaRequest.Recovery.Builder recovery = request.getJavaBuilder().getRecoveryBuilder()
                .setType("ORIGINAL").setOverwriteBehavior(behavior);
        if (target != null) {
            recovery.setTarget(target);
        }
        return run(request);
    }

    private static String drive(String backup, String point) throws Exception {
        Status status = run(repository.request(backup + "-" + point + "-open", EntryType.USER_ONE_DRIVE, Command.OPEN_EXCHANGE).setSource(repository.point(backup, point)));
        // Takes the first drive's id, which the tests use as a search folder.
        return status.getJava().getOffice365().getOneDrive().getDrive(0).getId();
    }

    /**
     * Counter that gives every search request its own id across all tests.
     */
    private static int searches;

    /**
     * Name to vid path of the items found under the folder (a drive or folder vid path, or "").
     */
    private static Map<String, String> search(String backup, String point, String folder, String pattern) throws Exception {
        // The pre-increment yields search-1, search-2 and so on, so no two requests share an id.
        Request.Builder request = repository.request("search-" + ++searches, EntryType.USER_ONE_DRIVE, Command.SEARCH_EXCHANGE)
                .setSource(repository.point(backup, point));
        request.getOlrBuilder().getSearchBuilder().setFolder(folder)
                .addMessages(OlrProtocol.ExchangeSearch.StringFilter.newBuilder().setKey("name").setPattern(pattern));
        Status status = run(request);
        assertCompleted(status);
        // The id filter drops drives and keeps only items, and toMap throws if two items found
        // share a name.
        return status.getJava().getOffice365().getOneDrive().getDriveList().stream()
                .filter(item -> item.getId().contains("Office365DriveItems:"))
                .collect(Collectors.toMap(JavaProtocol.Office365Info.DriveItem::getName, JavaProtocol.Office365Info.DriveItem::getId));
    }

    private static void setNotes(String content) throws Exception {
        // Only root children named notes.txt are changed, and their modification time is set to
        // now along with the new content.
        tenant.edit("users/alice.json", alice -> {
            for (JsonNode item : alice.get("drive").get("root").get("children")) {
                if (item.get("name").asText().equals("notes.txt")) {
                    ((ObjectNode) item).put("content", content).put("lastModifiedDateTime", java.time.Instant.now().toString());
                }
            }
        });
    }

    private static long blobFiles() throws Exception {
        // Counts .blob files anywhere under the repository folder, and try-with-resources closes
        // the walk stream.
        try (Stream<Path> paths = Files.walk(repository.path())) {
            return paths.filter(path -> path.toString().endsWith(".blob")).count();
        }
    }

    /**
     * Name to stored content of the files the point holds itself (after a delete, what moved into it).
     */
    private static Map<String, byte[]> blobs(String point) throws Exception {
        List<String[]> files = new ArrayList<>();
        // Items are joined to their points by PointId and filtered by the point's DirectorId,
        // which holds the point name used in requests, and non-container rows are the files.
        try (Connection connection = repository.connect(); ResultSet rows = connection.createStatement().executeQuery(
                "SELECT i.\"DriveItemId\", i.\"Name\" FROM \"Office365DriveItems\" i JOIN \"Points\" p ON p.\"PointId\" = i.\"PointId\""
                        + " WHERE NOT i.\"Container\" AND p.\"DirectorId\" = '" + point + "'")) {
            while (rows.next()) {
                files.add(new String[]{rows.getString(1), rows.getString(2)});
            }
        }
        // A TreeMap sorts by name, so key lists built from it come out in a stable order.
        Map<String, byte[]> blobs = new java.util.TreeMap<>();
        for (String[] file : files) {
            blobs.put(file[1], repository.blob(file[0]));
        }
        return blobs;
    }

    private static List<String> children(String path) throws Exception {
        List<String> names = new ArrayList<>();
        // Lists the names under a Graph path, sorted so comparisons ignore the order the tenant
        // returns.
        tenant.graph(path + "/children").get("value").forEach(item -> names.add(item.get("name").asText()));
        return names.stream().sorted().toList();
    }
}
