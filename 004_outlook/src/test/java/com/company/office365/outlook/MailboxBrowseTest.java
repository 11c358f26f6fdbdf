package com.company.office365.outlook;

import com.company.core.test.JobRepository;
import com.company.core.test.StandInTenant;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.test.JobRepository.statuses;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * OPEN_EXCHANGE, SEARCH_EXCHANGE and EXPORT_OBJECT_EXCHANGE through Main on one backup of alice (mail, contacts,
 * calendar, archive and holds) made against the Microsoft 365 stand-in; the event attachment is 5 MiB.
 */
class MailboxBrowseTest {
    @TempDir
    static Path temp;
    private static StandInTenant standIn;
    /**
     * Kept so the exported attachment can be compared byte for byte with what was planted before
     * the backup.
     */
    private static byte[] large;

    @BeforeAll
    static void backup() throws Exception {
        standIn = StandInTenant.copy(temp.resolve("tenant"));
        // 5 << 20 is 5 * 1,048,576 = 5,242,880 bytes, and the fixed seed 1 gives the same content
        // on every run.
        large = new byte[5 << 20];
        new Random(1).nextBytes(large);
        // Written before the backup runs, so the backed-up calendar attachment room-plan.txt holds
        // exactly these bytes.
        Files.write(standIn.resolve("files/room-plan.txt"), large);
        JobRepository.settings(temp);

        String repository = repository();
        // repository() ends with the brace that closes the repository object. The substring drops
        // that brace so flags and options land inside the repository object, and the following
        // "}}" closes repository and source.
        statuses(String.format("{\"id\":\"init\",\"source\":{%s,\"flags\":1,\"options\":\"SAAS_REPOSITORY\"}},"
                + "\"java\":{\"entryType\":1,\"action\":1}}", repository.substring(0, repository.length() - 1)));
        Status status = last(statuses(String.format("{\"id\":\"backup\",\"flags\":1400,\"source\":{\"office365\":{\"tenantId\":"
                + "\"7d1e4c52-3f0a-4b8e-9a61-2c5b8f0e1a01\",\"clientId\":\"5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f\","
                + "\"clientSecret\":\"stand-in-secret\",\"mailboxes\":[\"a1c3e5f7-0000-4000-8000-000000000001\"]}},"
                + "\"target\":{%s,\"backup\":{\"id\":\"alice\",\"savepoint\":{\"id\":\"point-1\"}}},"
                + "\"java\":{\"entryType\":2,\"action\":8}}", repository)));
        // The backup's last status must be COMPLETED; otherwise every test would browse a missing
        // point.
        assertEquals(Status.State.COMPLETED, status.getState(), status.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        statuses(String.format("{\"id\":\"delete\",\"source\":{%s},\"java\":{\"entryType\":1,\"action\":4}}", repository()));
        standIn.close();
    }

    private static String repository() {
        // The returned fragment ends with the repository object's closing brace, which the init
        // line in backup() cuts off to add its own fields.
        return String.format("\"repository\":{\"id\":\"repo\",\"path\":\"%s\"}", temp.resolve("repository"));
    }

    private static Status last(List<Status> statuses) {
        // Throws IndexOutOfBoundsException on an empty list, so a request that produced no status
        // fails the test here.
        return statuses.get(statuses.size() - 1);
    }

    /**
     * A browse request on the backup's point: action, and the "olr" request JSON (or null).
     */
    private static List<Status> browse(int action, String olr) throws Exception {
        // When olr is null the "olr" field is left out entirely; otherwise it is inserted, with
        // its trailing comma, just before "java".
        List<Status> statuses = statuses(String.format("{\"id\":\"browse\",\"source\":{%s,\"backup\":{\"id\":\"alice\","
                + "\"savepoint\":{\"id\":\"point-1\"}}},%s\"java\":{\"entryType\":2,\"action\":%d}}",
                repository(), olr == null ? "" : "\"olr\":" + olr + ",", action));
        assertEquals(Status.State.COMPLETED, last(statuses).getState(), last(statuses).toString());
        return statuses;
    }

    private static List<OlrProtocol.ExchangeMessage> searchSubject(String pattern) throws Exception {
        // Searches from fake_root_folder_id with a limit of 10 and a single subject filter. The
        // pattern is pasted into the JSON unescaped, so it must not contain quotes.
        return last(browse(Command.SEARCH_EXCHANGE.getCode(), "{\"search\":{\"folder\":\"fake_root_folder_id\",\"limit\":10,\"messages\":"
                + "[{\"key\":\"subject\",\"pattern\":\"" + pattern + "\"}]}}")).getOlr().getExchangeMessagesList();
    }

    /**
     * The bytes EXPORT_OBJECT_EXCHANGE streams for the attachment named name in table.
     */
    private static byte[] export(String table, String name) throws Exception {
        // The table name is quoted into the SQL text, while the attachment name is bound as a
        // parameter.
        String id = new JobRepository("repo", temp.resolve("repository")).value(
                "select \"AttachmentId\" from \"" + table + "\" where \"Name\" = ?", name);
        // The export streams its content across several statuses. Concatenating each status's
        // block in order rebuilds the file; a status without a block adds the empty protobuf
        // default.
        ByteString bytes = ByteString.EMPTY;
        for (Status status : browse(Command.EXPORT_OBJECT_EXCHANGE.getCode(), "{\"exports\":[{\"objects\":[\"" + table + ":" + id + "\"]}]}")) {
            bytes = bytes.concat(status.getBlock());
        }
        return bytes.toByteArray();
    }

    @Test
    void openGivesTheMailboxTree() throws Exception {
        // Folder 0 of the first mailbox is the root whose subfolders are the top-level trees
        // checked below.
        OlrProtocol.ExchangeMailbox mailbox = last(browse(Command.OPEN_EXCHANGE.getCode(), null)).getOlr().getExchangeMailboxes(0);

        assertEquals("alice@contoso.example", mailbox.getLabel());
        List<String> top = mailbox.getFolders(0).getSubfoldersList().stream().map(OlrProtocol.ExchangeFolder::getLabel).toList();
        assertTrue(top.containsAll(List.of("Mail", "Contacts", "Calendar", "In-Place Archive - Alice Archer",
                "Litigation Hold", "In-Place Hold")), top.toString());
        OlrProtocol.ExchangeFolder mail = mailbox.getFolders(0).getSubfoldersList().stream()
                .filter(folder -> folder.getLabel().equals("Mail")).findFirst().orElseThrow();
        // The inbox is located by its well-known name instead of its label, and its first child
        // must be the Projects folder.
        assertEquals("Projects", mail.getSubfoldersList().stream().filter(folder -> folder.getWellKnownName().equals("inbox"))
                .findFirst().orElseThrow().getSubfolders(0).getLabel());
    }

    @Test
    void searchFindsMessagesWithTheirPaths() throws Exception {
        List<OlrProtocol.ExchangeMessage> messages = searchSubject("lunch");

        // The expected order is fixed, with the reply ahead of the original message.
        assertEquals(List.of("Re: Lunch on Friday?", "Lunch on Friday?"),
                messages.stream().map(OlrProtocol.ExchangeMessage::getSubject).toList());
        // A message id is a path, a folder reference followed by a message reference, e.g.
        // OutlookFolders:<id>/OutlookMessages:<id>.
        assertTrue(messages.get(0).getId().matches("OutlookFolders:\\w+/OutlookMessages:\\w+"), messages.get(0).getId());
    }

    @Test
    void searchWithoutMatchFindsNothing() throws Exception {
        assertEquals(List.of(), searchSubject("no such subject"));
    }

    @Test
    void searchWithoutALimitTriesEveryFilter() throws Exception {
        // Two filters and no limit: the first matches nothing and the second matches the two lunch
        // messages. A size of 2 therefore shows that the search went on past the empty filter.
        List<OlrProtocol.ExchangeMessage> messages = last(browse(Command.SEARCH_EXCHANGE.getCode(), "{\"search\":{\"folder\":\"fake_root_folder_id\",\"messages\":"
                + "[{\"key\":\"subject\",\"pattern\":\"no such subject\"},{\"key\":\"subject\",\"pattern\":\"lunch\"}]}}")).getOlr().getExchangeMessagesList();

        assertEquals(2, messages.size());
    }

    @Test
    void exportStreamsASmallAttachmentFromItsJson() throws Exception {
        // The path is relative to the module directory; the small attachment must match its source
        // file in the stub tenant.
        assertArrayEquals(Files.readAllBytes(Path.of("../stubs/tenant/files/agenda.txt")), export("OutlookAttachments", "agenda.txt"));
    }

    @Test
    void exportStreamsALargeAttachmentRaw() throws Exception {
        // The large calendar attachment must come back identical to the 5,242,880 random bytes
        // planted in backup().
        assertArrayEquals(large, export("OutlookCalendarAttachments", "room-plan.txt"));
    }
}
