package com.company.office365.onedrive;

import com.company.core.test.JobRepository;
import com.company.core.test.StandInTenant;
import com.company.stubs.transporter.TransporterStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.test.JobRepository.assertCompleted;
import static com.company.core.test.JobRepository.statuses;
import static com.company.core.test.StandInTenant.office365;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The OneDrive jobs on a "stream" repository (no SaaS config file: rows in metadata.db, blobs and
 * metadata shipped to the Transporter stand-in), with alice's drive from the Microsoft 365 stand-in.
 * The tests run in order on one backup: full and incremental backup, then PREPARE_BACKUP,
 * OPEN_EXCHANGE, CLOSE_EXCHANGE and RECOVER (to bob's drive) of the incremental point; a backup of its own goes through the ring buffer.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StreamJobsTest {
    /**
     * DRIVE is the only mailbox put on the Office 365 source of every backup request; BACKUP is
     * the backup id that every point of the ordered tests is stored under.
     */
    private static final String DRIVE = "b!alice-onedrive-0001";
    private static final String BACKUP = "alice-stream";

    /**
     * Static so that one folder holds the tenant, transporter, repository, logs and job temp data
     * for the whole class, which the ordered tests rely on.
     */
    @TempDir
    static Path temp;
    private static StandInTenant tenant;
    private static TransporterStandIn transporter;
    private static JobRepository repository;

    @BeforeAll
    static void start() throws Exception {
        tenant = StandInTenant.copy(temp.resolve("tenant"));
        transporter = new TransporterStandIn(0, temp.resolve("transporter"));
        System.setProperty("transporter.port", String.valueOf(transporter.getPort()));
        JobRepository.settings(temp);
        repository = new JobRepository("stream-repo", temp.resolve("repository"));
    }

    /**
     * Only the transporter and tenant are closed; the temporary folder is removed by JUnit.
     */
    @AfterAll
    static void stop() throws Exception {
        transporter.close();
        tenant.close();
    }

    @Test
    @Order(1)
    void backupFullThenIncremental() throws Exception {
        // A null previous point makes this the full backup; all 7 files of the drive end up as
        // blobs.
        assertCompleted(backup("s-point-1", null));
        assertEquals(7, blobs("s-point-1"));
        assertTrue(Files.isRegularFile(stored("s-point-1").resolve("metadata.db")));

        // Changing the content and the modified time of notes.txt leaves exactly one changed item,
        // which is why the incremental point below stores 1 blob.
        tenant.edit("users/alice.json", alice -> {
            for (JsonNode item : alice.get("drive").get("root").get("children")) {
                if (item.get("name").asText().equals("notes.txt")) {
                    ((ObjectNode) item).put("content", "Call the printer vendor on Friday.\n").put("lastModifiedDateTime", java.time.Instant.now().toString());
                }
            }
        });
        assertCompleted(backup("s-point-2", "s-point-1"));
        assertEquals(1, blobs("s-point-2"));
        // the shipped metadata.db is a zip of the SQLite file
        Path metadataFile = temp.resolve("s-point-2.db");
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(stored("s-point-2").resolve("metadata.db")))) {
            // Only the first zip entry is read; Files.copy stops at the end of that entry, and it
            // throws if s-point-2.db already exists.
            zip.getNextEntry();
            Files.copy(zip, metadataFile);
        }
        // Counts attribute rows whose PointId has no matching Points row, so any leftover
        // attributes of the merged first point would show up as a non-zero count.
        try (Connection metadata = DriverManager.getConnection("jdbc:sqlite:" + metadataFile);
             ResultSet orphans = metadata.createStatement().executeQuery("SELECT COUNT(*) FROM \"PointAttributes\" a"
                     + " WHERE NOT EXISTS (SELECT 1 FROM \"Points\" p WHERE p.\"PointId\" = a.\"PointId\")")) {
            assertEquals(0, orphans.getInt(1), "the merged s-point-1 leaves no attributes");
        }
        // Log files are named entry type, command, request id and result, e.g. USER_ONE_DRIVE,
        // BACKUP, backup-s-point-2 and COMPLETED.
        assertTrue(Files.readString(temp.resolve("logs/USER_ONE_DRIVE_BACKUP_backup-s-point-2_COMPLETED.log"))
                .contains("id: \"s-point-2-download_flr_0\" state: COMPLETED"), "the incremental backup starts from the previous point's metadata.db");
    }

    /**
     * Runs last among the ordered tests, after prepare, open and close have already exercised
     * point s-point-2.
     */
    @Test
    @Order(5)
    void recoverReadsTheBlobThroughDownloadFlr() throws Exception {
        Request.Builder search = pointRequest("recover-search", Command.SEARCH_EXCHANGE);
        search.getOlrBuilder().getSearchBuilder().addMessagesBuilder().setKey("name").setPattern("sales");
        // The search only sees the metadata that the prepare request in the same run downloaded;
        // the id of the first drive entry found for the name pattern "sales" becomes the object to
        // export.
        String vid = run(pointRequest("recover-search-prepare", Command.PREPARE_BACKUP), search)
                .getJava().getOffice365().getOneDrive().getDrive(0).getId();
        Request.Builder recover = pointRequest("recover", Command.RECOVER);
        recover.getSourceBuilder().setOffice365(office365());
        recover.getOlrBuilder().addExportsBuilder().addObjects(vid);
        // Recovers to bob's drive rather than alice's, with RENAME as the overwrite behaviour, so
        // the result can be read at a path separate from the source.
        recover.getJavaBuilder().getRecoveryBuilder().setType("ORIGINAL").setOverwriteBehavior("RENAME").setTarget("bob@contoso.example");
        assertCompleted(run(pointRequest("recover-prepare", Command.PREPARE_BACKUP), recover));

        // Compares the source file in the tenant copy byte for byte with the content the tenant
        // now serves at bob's Documents/Reports path.
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/sales-2026.csv")),
                tenant.content("users/bob@contoso.example/drive/root:/Documents/Reports/sales-2026.csv:/content"));
    }

    @Test
    void backupThroughTheRingBuffer() throws Exception {
        // A separate backup id keeps this point out of the alice-stream backup that the ordered
        // tests read.
        Request.Builder request = backupRequest("ring-1", null);
        request.getTargetBuilder().getBackupBuilder().setId("alice-ring");
        request.getJavaBuilder().putArguments("ringBuffer", "true");
        assertCompleted(run(request));
        // stored() is tied to BACKUP, so this path names the alice-ring folder directly.
        try (Stream<Path> paths = Files.walk(temp.resolve("transporter/backups/alice-ring/ring-1/data/blobs"))) {
            assertEquals(7, paths.filter(Files::isRegularFile).count());
        }
        assertTrue(Files.readString(temp.resolve("logs/USER_ONE_DRIVE_BACKUP_backup-ring-1_COMPLETED.log")).contains("[RingBuffer: true]"));
    }

    @Test
    @Order(2)
    void prepareDownloadsTheMetadataAndLogs() throws Exception {
        assertCompleted(run(pointRequest("prepare", Command.PREPARE_BACKUP)));
        String log = Files.readString(temp.resolve("logs/USER_ONE_DRIVE_PREPARE_BACKUP_prepare_COMPLETED.log"));
        // download_flr_0 is the first of the ten download folders that signed adds for s-point-2.
        assertTrue(log.contains("id: \"s-point-2-download_flr_0\" state: COMPLETED"));
        assertTrue(log.contains("Downloaded logs of point \"s-point-2\""));
    }

    @Test
    @Order(3)
    void openListsTheDrive() throws Exception {
        // Prepare and open go in one run because the downloaded metadata.db lasts only until the
        // run ends.
        Status status = run(pointRequest("open-prepare", Command.PREPARE_BACKUP), pointRequest("open", Command.OPEN_EXCHANGE));
        assertCompleted(status);
        List<JavaProtocol.Office365Info.DriveItem> drives = status.getJava().getOffice365().getOneDrive().getDriveList();
        assertEquals(1, drives.size());
        assertEquals("OneDrive", drives.get(0).getName());
    }

    @Test
    @Order(4)
    void closeRemovesTheMetadataAndReleases() throws Exception {
        assertCompleted(run(pointRequest("close-prepare", Command.PREPARE_BACKUP), pointRequest("close", Command.CLOSE_EXCHANGE)));
        String log = Files.readString(temp.resolve("logs/USER_ONE_DRIVE_CLOSE_EXCHANGE_close_COMPLETED.log"));
        // (?s) lets .* cross line breaks, and \S* accepts any path prefix before
        // s-point-2/metadata.db.
        assertTrue(log.matches("(?s).*Deleted metadata file: \\S*/s-point-2/metadata\\.db.*"));
        assertTrue(log.contains("id: \"s-point-2-release_backup\" state: COMPLETED"));
    }

    /**
     * The signature pairs the Transporter requests are signed with: the BACKUP and CANCEL pairs carry
     * the point id, the pair tagged 1 the point's folder id.
     */
    private static Request.Builder signed(Request.Builder request, String point) {
        // Every pair gets the same token bytes; only the ids and paths differ.
        ByteString token = ByteString.copyFromUtf8("stand-in");
        request.addFoldersBuilder().setTag(1).setSrcPath("/").setId(point + "-folder").setToken(token);
        for (String command : List.of("PIPE_NAME", "BACKUP", "CANCEL", "READ_OBJECT", "PREPARE_BACKUP", "RELEASE_BACKUP", "DELETE_BASES")) {
            // For point s-point-2 this yields ids such as s-point-2 for BACKUP and CANCEL, and
            // s-point-2-release_backup for RELEASE_BACKUP, the id the close test looks for in its
            // log.
            request.addFoldersBuilder().setSrcPath("SOURCE_" + command)
                    .setId(command.equals("BACKUP") || command.equals("CANCEL") ? point : point + "-" + command.toLowerCase()).setToken(token);
        }
        // Ten pairs numbered 0 to 9, giving ids s-point-2-download_flr_0 up to
        // s-point-2-download_flr_9.
        for (int i = 0; i < 10; i++) {
            request.addFoldersBuilder().setSrcPath("SOURCE_DOWNLOAD_FLR_" + i).setId(point + "-download_flr_" + i).setToken(token);
        }
        // The job's own temporary folder, where its point data is kept while it runs.
        request.getJavaBuilder().addJvmArguments("-DtempPath=" + temp.resolve("job-tmp"));
        return request;
    }

    /**
     * Builds and runs a single backup request and returns its status.
     */
    private static Status backup(String point, String previous) throws Exception {
        return run(backupRequest(point, previous));
    }

    private static Request.Builder backupRequest(String point, String previous) {
        // The request id backup-<point> is what later appears in the log file name, e.g.
        // backup-s-point-2.
        Request.Builder request = repository.request("backup-" + point, EntryType.USER_ONE_DRIVE, Command.BACKUP)
                .setSource(Request.Endpoint.newBuilder().setOffice365(office365().addMailboxes(DRIVE)));
        request.getTargetBuilder().setRepository(repository.repository()).getBackupBuilder().setId(BACKUP).getSavepointBuilder().setId(point);
        // Without a previous id the savepoint is a full backup; with one it is an incremental
        // point chained to that id.
        if (previous != null) {
            request.getTargetBuilder().getBackupBuilder().getSavepointBuilder().setPreviousId(previous);
        }
        return signed(request, point);
    }

    private static Request.Builder pointRequest(String id, Command command) {
        // Every point request reads s-point-2 of BACKUP as its source and is signed for that
        // point, whatever its own id is.
        Request.Builder request = repository.request(id, EntryType.USER_ONE_DRIVE, command);
        request.getSourceBuilder().getBackupBuilder().setId(BACKUP).getSavepointBuilder().setId("s-point-2");
        return signed(request, "s-point-2");
    }

    /**
     * Runs the requests in one Main run (the downloaded metadata.db lives until the run ends) and
     * returns the status of the last one.
     */
    private static Status run(Request.Builder... requests) throws Exception {
        // Needs at least one request; with none, indexing the array throws. If ids repeat, the
        // first status with the last id is the one returned.
        String last = requests[requests.length - 1].getId();
        return statuses(requests).stream().filter(status -> status.getId().equals(last)).findFirst()
                .orElseThrow(() -> new AssertionError("no status of " + last));
    }

    /** What the Transporter stand-in keeps of a point. */
    private static Path stored(String point) {
        // For point s-point-1 this is transporter/backups/alice-stream/s-point-1/data under the
        // temporary folder.
        return temp.resolve("transporter/backups/" + BACKUP + "/" + point + "/data");
    }

    private static long blobs(String point) throws Exception {
        // Counts regular files at any depth under blobs; Files.walk throws if the folder does not
        // exist.
        try (Stream<Path> paths = Files.walk(stored(point).resolve("blobs"))) {
            return paths.filter(Files::isRegularFile).count();
        }
    }
}
