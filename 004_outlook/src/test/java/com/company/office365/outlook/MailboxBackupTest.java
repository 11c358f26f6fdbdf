package com.company.office365.outlook;

import com.company.core.test.JobRepository;
import com.company.core.test.StandInTenant;
import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvidex.nbr.controller.data.AdditionalInfo;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.test.JobRepository.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mailbox backups (BACKUP of USER_MAILBOX, mail | calendar | contacts) as JSON lines through Main,
 * against the Microsoft 365 stand-in on a copy of the example tenant, into a SaaS repository.
 */
class MailboxBackupTest {
    private static final String ALICE = "a1c3e5f7-0000-4000-8000-000000000001";
    private static final String BOB = "b2d4f6a8-0000-4000-8000-000000000002";
    private static final String CAROL = "c3e5a7b9-0000-4000-8000-000000000003";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Static, so the tenant copy and the settings are made once for the whole class.
     */
    @TempDir
    static Path temp;
    private static StandInTenant standIn;
    /**
     * A new directory per test; the delete job in deleteRepository runs against it.
     */
    @TempDir
    Path repository;

    @BeforeAll
    static void start() throws Exception {
        // Tests edit files under temp/tenant, such as users/alice.json and tenant.json, and
        // restore them afterwards.
        standIn = StandInTenant.copy(temp.resolve("tenant"));
        JobRepository.settings(temp);
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    @AfterEach
    void deleteRepository() throws Exception {
        // Runs after every test, including failed ones, so no repository state carries into the
        // next test.
        run(String.format("{\"id\":\"delete\",\"source\":{\"repository\":{\"id\":\"repo\",\"path\":\"%s\"}},"
                + "\"java\":{\"entryType\":1,\"action\":4}}", repository));
    }

    private String init() {
        // Needed before the first backup of each test, because the repository directory is new
        // every time.
        return String.format("{\"id\":\"init\",\"source\":{\"repository\":{\"id\":\"repo\",\"path\":\"%s\",\"flags\":1,"
                + "\"options\":\"SAAS_REPOSITORY\"}},\"java\":{\"entryType\":1,\"action\":1}}", repository);
    }

    private String backup(String id, String mailbox, String point, boolean cbt) {
        // The backup id equals the mailbox id and the savepoint id is the point, so two backups of
        // one mailbox share a backup and differ by point. The cbt value is written as a JSON
        // boolean.
        return String.format("{\"id\":\"%s\",\"flags\":56,\"source\":{\"office365\":{\"tenantId\":"
                + "\"7d1e4c52-3f0a-4b8e-9a61-2c5b8f0e1a01\",\"clientId\":\"5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f\","
                + "\"clientSecret\":\"stand-in-secret\",\"mailboxes\":[\"%s\"]}},\"target\":{\"repository\":{\"id\":\"repo\","
                + "\"path\":\"%s\"},\"backup\":{\"id\":\"%s\",\"savepoint\":{\"id\":\"%s\"}}},"
                + "\"java\":{\"entryType\":2,\"action\":8,\"cbt\":%s}}", id, mailbox, repository, mailbox, point, cbt);
    }

    /**
     * The first column of each row of a query on the repository's own schema.
     */
    private List<String> query(String sql) throws Exception {
        return new JobRepository("repo", repository).column(sql);
    }

    private int count(String table, String point) throws Exception {
        // The table name is quoted as given, and rows are matched to a point through PointId. The
        // single result row is parsed as the count.
        return Integer.parseInt(query("select count(*) from \"" + table + "\" r join \"Points\" p on r.\"PointId\" = p.\"PointId\""
                + " where p.\"DirectorId\" = '" + point + "'").get(0));
    }

    private static void assertState(Status.State state, Status status) {
        assertEquals(state, status.getState(), status.toString());
    }

    @Test
    void fullBackupSavesRowsAndBlobs() throws Exception {
        // A full backup, with cbt false.
        assertState(Status.State.COMPLETED, run(init(), backup("full", ALICE, "point-1", false)));

        for (String table : List.of("OutlookFolders", "OutlookCalendars", "OutlookContacts")) {
            assertTrue(count(table, "point-1") > 0, table);
        }
        assertEquals(6, count("OutlookMessages", "point-1"));
        assertEquals(List.of("2"), query("select count(*) from \"OutlookAttachments\""));
        assertEquals(List.of("1"), query("select count(*) from \"OutlookCalendarAttachments\""));
        // the phones of the beta contacts
        assertEquals(List.of("|+1 555 0200", "+1 555 0300|"), query("select \"BusinessPhone\" || '|' || \"CellPhone\" from \"OutlookContacts\" order by \"DisplayName\""));
        try (Stream<Path> files = Files.walk(repository)) {
            assertTrue(files.anyMatch(file -> file.toString().endsWith("office365_mail_attachment_content.blob")));
        }
    }

    @Test
    void incrementalBackupSavesOnlyTheChangeThroughDelta() throws Exception {
        Path alice = temp.resolve("tenant/users/alice.json");
        byte[] original = Files.readAllBytes(alice);
        try {
            assertState(Status.State.COMPLETED, run(init(), backup("first", ALICE, "point-1", true)));
            ObjectNode data = (ObjectNode) JSON.readTree(original);
            ObjectNode inbox = (ObjectNode) data.get("mailFolders").get(0);
            // Adds a message to the first mail folder and empties the messages of its first child
            // folder, so the second run sees one addition and the removal of what that child
            // folder held.
            ObjectNode added = ((ArrayNode) inbox.get("messages")).addObject();
            added.put("id", "AAMk-alice-m9").put("subject", "Added").put("receivedDateTime", "2026-12-10T08:00:00Z")
                    .put("lastModifiedDateTime", "2026-12-10T08:00:00Z").putObject("body").put("content", "new");
            ((ArrayNode) inbox.get("childFolders").get(0).get("messages")).removeAll();
            JSON.writeValue(alice.toFile(), data);

            assertState(Status.State.COMPLETED, run(backup("second", ALICE, "point-2", true)));
        } finally {
            // Restored before the assertions, so a failed assertion still leaves alice.json
            // intact.
            Files.write(alice, original);
        }
        // Only the changed messages are stored at point-2, each with a status letter, sorted.
        assertEquals(List.of("A", "D"), query("select m.\"Status\" from \"OutlookMessages\" m join \"Points\" p"
                + " on m.\"PointId\" = p.\"PointId\" where p.\"DirectorId\" = 'point-2' order by 1"));
        for (String table : List.of("OutlookFolders", "OutlookCalendars", "OutlookContacts")) {
            // Folders, calendars and contacts did not change, so the incremental point stores none
            // of their rows.
            assertEquals(0, count(table, "point-2"), table);
        }
        // the delta links of both points, kept as point attributes
        assertTrue(query("select a.\"Value\" from \"PointAttributes\" a join \"Points\" p on a.\"PointId\" = p.\"PointId\""
                + " where p.\"DirectorId\" = 'point-2' and a.\"Value\" like '%/messages/delta?%'").size() >= 5);
        // the delta path reads the importance from the message's MIME
        assertEquals(List.of("HIGH"), query("select \"Importance\" from \"OutlookMessages\" where \"Subject\" = 'Quarterly review'"));
    }

    @Test
    void unlicensedMailboxFails() throws Exception {
        // Carol's mailbox makes the whole job fail. The error field carries the code that is
        // compared below.
        Status status = run(init(), backup("carol", CAROL, "point-1", false));

        assertState(Status.State.FAILED, status);
        assertEquals(ErrorCode.MAILBOX_NOT_LICENSED.getCode(), status.getError());
    }

    private long blobFiles() throws Exception {
        try (Stream<Path> files = Files.walk(repository)) {
            return files.filter(file -> file.toString().endsWith(".blob")).count();
        }
    }

    /**
     * The cancelled point, whose id another backup's point has too, is removed with its attributes and blobs.
     */
    @Test
    void cancelLineCancelsTheRunningBackup() throws Exception {
        // Bob's completed backup also takes the id point-1. Its blob count is the baseline the
        // cancel must return to.
        assertState(Status.State.COMPLETED, run(init(), backup("bob", BOB, "point-1", true)));
        long bobBlobs = blobFiles();
        Path tenant = temp.resolve("tenant/tenant.json");
        byte[] original = Files.readAllBytes(tenant);
        ObjectNode data = (ObjectNode) JSON.readTree(original);
        // Main reads the CANCEL line after waiting 10 s for the backup, which the slow answers outlast
        JSON.writeValue(tenant.toFile(), data.put("responseDelayMillis", 500));
        Status status;
        try {
            // The backup line and the cancel line share the job id "job"; the second line is the
            // CANCEL line.
            status = run(backup("job", ALICE, "point-1", true), "{\"id\":\"job\",\"java\":{\"entryType\":2,\"action\":23}}");
        } finally {
            Files.write(tenant, original);
        }
        assertState(Status.State.CANCELLED, status);
        // Only Bob's object still has a point, so Alice's cancelled point is gone.
        assertEquals(List.of(BOB), query("select o.\"DirectorId\" from \"Points\" p join \"Objects\" o on o.\"ObjectId\" = p.\"ObjectId\""));
        // No attribute row points at a removed point.
        assertEquals(List.of("0"), query("select count(*) from \"PointAttributes\" a where not exists"
                + " (select 1 from \"Points\" p where p.\"PointId\" = a.\"PointId\")"));
        // The same blob count as before Alice's run, so every blob written by the cancelled backup
        // was removed.
        assertEquals(bobBlobs, blobFiles());
    }

    /**
     * A backup with the EWS flags (mail, calendar, contacts, archive 64, in-place hold 256, litigation hold 1024,
     * public folders 16384) whose messages, contacts and events are read through EWS.
     */
    private String ewsBackup(String id, String mailbox, String point) {
        // The flags 17784 are 56 plus 64, 256, 1024 and 16384. The ewsApi list is put just before
        // "mailboxes" inside the office365 source.
        return backup(id, mailbox, point, false).replace("\"flags\":56", "\"flags\":17784")
                .replace("\"mailboxes\"", "\"ewsApi\":[\"messages\",\"contacts\",\"events\"],\"mailboxes\"");
    }

    private static Set<ID> warnings(Status status) throws Exception {
        // The status block is a serialized AdditionalInfo; its warnings map is keyed by
        // notification ID.
        try (ObjectInputStream in = new ObjectInputStream(status.getBlock().newInput())) {
            return ((AdditionalInfo) in.readObject()).getWarnings().keySet();
        }
    }

    /**
     * Folder type and subject of the messages of a point in the archive (I), hold (H, L) and public (P) folders.
     */
    private List<String> ewsMessages(String point) throws Exception {
        // Each row is "<type> <status> <subject>", sorted. Regular mail folders (M) are included,
        // so the tests filter them or count them apart.
        return query("select f.\"Type\" || ' ' || m.\"Status\" || ' ' || m.\"Subject\" from \"OutlookMessages\" m"
                + " join \"OutlookFolders\" f on f.\"FolderId\" = m.\"FolderId\" join \"Points\" p on m.\"PointId\" = p.\"PointId\""
                + " where p.\"DirectorId\" = '" + point + "' and f.\"Type\" in ('I', 'H', 'L', 'P', 'M') order by 1");
    }

    private Status withAlice(UnaryOperator<ObjectNode> change, String... lines) throws Exception {
        Path alice = temp.resolve("tenant/users/alice.json");
        byte[] original = Files.readAllBytes(alice);
        try {
            // The change is applied to the original bytes read above, so edits never build on an
            // earlier test's changes.
            JSON.writeValue(alice.toFile(), change.apply((ObjectNode) JSON.readTree(original)));
            return run(lines);
        } finally {
            Files.write(alice, original);
        }
    }

    @Test
    void ewsBackupSavesArchiveHoldAndPublicFolderRows() throws Exception {
        Status status = run(init(), ewsBackup("ews", ALICE, "point-1"));

        assertState(Status.State.COMPLETED, status);
        // Rows of the regular folders are dropped here and counted in the next assertion.
        assertEquals(List.of("H A Old price list", "I A Supplier contract 2025", "L A Newsletter", "P A Office closed on Friday"),
                ewsMessages("point-1").stream().filter(row -> !row.startsWith("M")).toList());
        assertEquals(5, ewsMessages("point-1").stream().filter(row -> row.startsWith("M")).count());
        // the sticky note, a plain EWS item, is skipped with a warning
        assertTrue(warnings(status).contains(ID.error390), status.toString());
        // Every stored message has a content blob in a directory named by its MessageId.
        for (String id : query("select \"MessageId\" from \"OutlookMessages\"")) {
            try (Stream<Path> files = Files.walk(repository)) {
                assertTrue(files.anyMatch(file -> file.endsWith(Path.of(id, "office365_mail_content.blob"))), id);
            }
        }
    }

    @Test
    void litigationHoldNeedsTheLicensedPlan() throws Exception {
        Status status = withAlice(alice -> {
            ((ObjectNode) alice.get("licenseDetails").get(0).get("servicePlans").get(0)).put("servicePlanName", "EXCHANGE_S_STANDARD");
            return alice;
        }, init(), ewsBackup("ews", ALICE, "point-1"));

        assertState(Status.State.COMPLETED, status);
        assertTrue(warnings(status).contains(ID.error355), status.toString());
        // The same rows as the full EWS backup except the litigation-hold folder's message; the
        // next assertion shows that no L folder row is stored at all.
        assertEquals(List.of("H A Old price list", "I A Supplier contract 2025", "P A Office closed on Friday"),
                ewsMessages("point-1").stream().filter(row -> !row.startsWith("M")).toList());
        assertEquals(List.of(), query("select \"FolderId\" from \"OutlookFolders\" where \"Type\" = 'L'"));
    }

    @Test
    void secondEwsBackupResumesFromSyncState() throws Exception {
        assertState(Status.State.COMPLETED, run(init(), ewsBackup("first", ALICE, "point-1")));
        Status status = withAlice(alice -> {
            // Removes the first archive message, adds another one, and removes the third message
            // of the first mail folder.
            ArrayNode archive = (ArrayNode) alice.get("mailRoots").get("ArchiveMsgFolderRoot").get(0).get("messages");
            archive.remove(0);
            archive.addObject().put("id", "AAMk-alice-am2").put("subject", "Supplier contract 2026")
                    .put("receivedDateTime", "2026-12-10T08:00:00Z").put("lastModifiedDateTime", "2026-12-10T08:00:00Z")
                    .putObject("body").put("content", "new");
            ((ArrayNode) alice.get("mailFolders").get(0).get("messages")).remove(2);
            return alice;
        }, ewsBackup("second", ALICE, "point-2"));

        assertState(Status.State.COMPLETED, status);
        // The added archive message is A, and the two removed messages are D; no other message
        // rows appear at point-2.
        assertEquals(List.of("I A Supplier contract 2026", "I D Supplier contract 2025", "M D Fwd: Budget"), ewsMessages("point-2"));
        for (String table : List.of("OutlookFolders", "OutlookCalendars", "OutlookContacts")) {
            assertEquals(0, count(table, "point-2"), table);
        }
        // the folders' sync states (code 4, "<folder row id>|<state>") the second point resumed from and stored anew
        assertTrue(query("select a.\"Value\" from \"PointAttributes\" a join \"Points\" p on a.\"PointId\" = p.\"PointId\""
                + " where p.\"DirectorId\" = 'point-2' and a.\"Code\" = 4").size() >= 10);
    }
}
