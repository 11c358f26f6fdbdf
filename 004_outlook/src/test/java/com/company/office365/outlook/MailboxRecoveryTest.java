package com.company.office365.outlook;

import com.company.core.test.JobRepository;
import com.company.core.test.StandInTenant;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.test.JobRepository.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mailbox recoveries (RECOVER of USER_MAILBOX through EWS) and point deletion (DELETE_OBJECT) as JSON
 * lines through Main, against the Microsoft 365 stand-in on a copy of the example tenant. One
 * backup of alice (her contacts through EWS) is made for the class; recoveries go to bob's mailbox
 * or back to alice's.
 */
class MailboxRecoveryTest {
    /**
     * TENANT and CLIENT fill the credentials of every backup and recover line. ALICE is the
     * backed-up mailbox. BOB serves as a recovery target, in Graph paths and as a second backed-up
     * mailbox.
     */
    private static final String TENANT = "7d1e4c52-3f0a-4b8e-9a61-2c5b8f0e1a01";
    private static final String CLIENT = "5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f";
    private static final String ALICE = "a1c3e5f7-0000-4000-8000-000000000001";
    private static final String BOB = "b2d4f6a8-0000-4000-8000-000000000002";
    /**
     * Only used to rewrite tenant.json for the reduced-roles test.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    static Path temp;
    private static StandInTenant standIn;
    private static Path repository;

    @BeforeAll
    static void backUpAlice() throws Exception {
        standIn = StandInTenant.copy(temp.resolve("tenant"));
        // a second file attachment on "Quarterly review" (its first message), so a recovery creates two at once
        standIn.edit("users/alice.json", alice -> ((ArrayNode) alice.at("/mailFolders/0/messages/0/attachments")).addObject()
                .put("id", "AAMk-alice-m1-a2").put("name", "budget.csv").put("file", "files/budget.csv"));
        JobRepository.settings(temp);
        repository = temp.resolve("repository");
        // Init and backup go through run together, so the class repository and point-1 exist
        // before any test.
        assertState(Status.State.COMPLETED, run(init(repository), backup(repository, "point-1")));
    }

    @AfterAll
    static void stop() throws Exception {
        // Unlike the browse test, the repository JSON here is spelled out in full rather than
        // built from a helper.
        run(String.format("{\"id\":\"delete\",\"source\":{\"repository\":{\"id\":\"repo\",\"path\":\"%s\"}},"
                + "\"java\":{\"entryType\":1,\"action\":4}}", repository));
        standIn.close();
    }

    private static String init(Path repo) {
        // flags and options are written straight into the repository object.
        return String.format("{\"id\":\"init\",\"source\":{\"repository\":{\"id\":\"repo\",\"path\":\"%s\",\"flags\":1,"
                + "\"options\":\"SAAS_REPOSITORY\"}},\"java\":{\"entryType\":1,\"action\":1}}", repo);
    }

    private static String backup(Path repo, String point) {
        // The point name is used both as the request id and as the savepoint id. Only contacts are
        // listed under ewsApi, and a caller swaps the mailbox by replacing ALICE in the finished
        // line.
        return String.format("{\"id\":\"%s\",\"flags\":56,\"source\":{\"office365\":{\"tenantId\":\"%s\",\"clientId\":\"%s\","
                + "\"clientSecret\":\"stand-in-secret\",\"mailboxes\":[\"%s\"],\"ewsApi\":[\"contacts\"]}},"
                + "\"target\":{\"repository\":{\"id\":\"repo\",\"path\":\"%s\"},\"backup\":{\"id\":\"alice\",\"savepoint\":{\"id\":\"%s\"}}},"
                + "\"java\":{\"entryType\":2,\"action\":8}}", point, TENANT, CLIENT, ALICE, repo, point);
    }

    /**
     * A RECOVER line of point-1 of the class's repository; an empty target recovers into the backed-up mailbox.
     */
    private static String recover(String secret, String overwrite, String target, List<String> paths) {
        // Each path is wrapped in quotes and the paths are joined with commas, e.g. paths a and b
        // give "a","b" inside the objects array. The source is always point-1 of the class
        // repository.
        return String.format("{\"id\":\"recover\",\"source\":{\"office365\":{\"tenantId\":\"%s\",\"clientId\":\"%s\","
                        + "\"clientSecret\":\"%s\"},\"repository\":{\"id\":\"repo\",\"path\":\"%s\"},\"backup\":{\"id\":\"alice\","
                        + "\"savepoint\":{\"id\":\"point-1\"}}},\"olr\":{\"exports\":[{\"objects\":[%s]}]},\"java\":{\"entryType\":2,"
                        + "\"action\":10,\"recovery\":{\"type\":\"ORIGINAL\",\"overwriteBehavior\":\"%s\",\"target\":\"%s\"}}}",
                TENANT, CLIENT, secret, repository, paths.stream().map(p -> '"' + p + '"').collect(Collectors.joining(",")),
                overwrite, target);
    }

    private static void assertState(Status.State state, Status status) {
        assertEquals(state, status.getState(), status.toString());
    }

    private static List<String> query(Path repo, String sql) throws Exception {
        // Returns the values of the query's first column as strings, which is why counts are
        // compared as "0" below.
        return new JobRepository("repo", repo).column(sql);
    }

    /**
     * The export path of a backed-up folder of alice: her user's vid, then the folder's.
     */
    private static String folderPath(String externalId) throws Exception {
        // Takes the first user row, relying on the class repository holding only the one backed-up
        // mailbox.
        String user = query(repository, "select \"UserId\" from \"Office365Users\"").get(0);
        // externalId is pasted between single quotes, so it must not contain one; get(0) throws if
        // the folder was not backed up.
        String folder = query(repository, "select \"FolderId\" from \"OutlookFolders\" where \"ExternalId\" = '" + externalId + "'").get(0);
        // For example Office365Users:<UserId>/OutlookFolders:<FolderId>, the form the recover line
        // expects in its objects.
        return "Office365Users:" + user + "/OutlookFolders:" + folder;
    }

    /**
     * A field (JSON pointer) of every item a Graph v1.0 list answers, e.g. /subject of users/{id}/messages.
     */
    private static List<String> graph(String path, String field) throws Exception {
        // $top=100 asks for up to 100 items in a single page; this helper never follows further
        // pages.
        JsonNode values = standIn.graph(path + "?$top=100").get("value");
        // Jackson's at() gives a missing node for an absent pointer, and asText() turns that into
        // an empty string. Booleans come back as "true" or "false".
        return StreamSupport.stream(values.spliterator(), false).map(n -> n.at(field).asText()).collect(Collectors.toList());
    }

    /**
     * The FindItem answer of a well-known folder of a mailbox, read through the stand-in's EWS.
     */
    private static String ewsFindItems(String mailbox, String folder) throws Exception {
        // Impersonates the given mailbox and asks for a shallow FindItem of up to 100 items in the
        // distinguished folder, starting at offset 0.
        String body = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><soap:Header><t:ExchangeImpersonation>"
                + "<t:ConnectingSID><t:SmtpAddress>" + mailbox + "</t:SmtpAddress></t:ConnectingSID></t:ExchangeImpersonation>"
                + "</soap:Header><soap:Body><m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>Default</t:BaseShape>"
                + "</m:ItemShape><m:IndexedPageItemView MaxEntriesReturned=\"100\" Offset=\"0\" BasePoint=\"Beginning\"/>"
                + "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"" + folder + "\"/></m:ParentFolderIds></m:FindItem>"
                + "</soap:Body></soap:Envelope>";
        // The bearer token is requested for the Exchange Online scope rather than Graph's.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(standIn.base() + "/EWS/Exchange.asmx"))
                .header("Authorization", "Bearer " + standIn.token("https://outlook.office365.com/.default"))
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static long count(List<String> values, String value) {
        return values.stream().filter(value::equals).count();
    }

    @Test
    void recoversFoldersContactsGroupAndEventsIntoAnotherMailbox() throws Exception {
        // Recovers the inbox, contacts and calendar folders of the backed-up mailbox into BOB with
        // SKIP.
        assertState(Status.State.COMPLETED, run(recover("stand-in-secret", "SKIP", BOB, List.of(
                folderPath("AAMk-alice-inbox"), folderPath("AAMk-alice-contacts"), folderPath("AAMk-alice-cal")))));

        List<String> ids = graph("users/" + BOB + "/messages", "/id");
        List<String> subjects = graph("users/" + BOB + "/messages", "/subject");
        // Each subject must appear exactly once, so nothing was created twice.
        for (String subject : List.of("Quarterly review", "Lunch on Friday?", "Fwd: Budget", "Kick-off notes")) {
            assertEquals(1, count(subjects, subject), subject);
        }
        // ids and subjects come from two reads of the same list, and matching an id to a subject
        // by index relies on both returning the same order.
        String quarterly = ids.get(subjects.indexOf("Quarterly review"));
        // budget.csv is the attachment added in backUpAlice, so a single recovered message carries
        // two file attachments.
        assertEquals(List.of("agenda.txt", "budget.csv"), graph("users/" + BOB + "/messages/" + quarterly + "/attachments", "/name"));
        // isRead is read as text, so the expected value is the string "false".
        assertEquals("false", graph("users/" + BOB + "/messages", "/isRead").get(subjects.indexOf("Quarterly review")));
        assertEquals(List.of("Budget"), graph("users/" + BOB + "/messages/" + ids.get(subjects.indexOf("Fwd: Budget"))
                + "/attachments", "/name"));
        assertTrue(graph("users/" + BOB + "/messages", "/body/content").stream().anyMatch(b -> b.contains("The agenda is attached.")));
        assertTrue(graph("users/" + BOB + "/contacts", "/displayName").contains("Dana Diaz"));
        // The contact group is checked through EWS, where it shows up as an item whose Subject is
        // the group name.
        String contacts = ewsFindItems("bob@contoso.example", "contacts");
        assertTrue(contacts.contains("<t:Subject>Project team</t:Subject>"));
        // the group's members, which the EWS contact backup keeps as contacts under the group
        for (String member : List.of("bob@contoso.example", "dana@fabrikam.example")) {
            assertTrue(contacts.contains("<t:EmailAddress>" + member + "</t:EmailAddress>"), member);
        }
        List<String> events = graph("users/" + BOB + "/events", "/subject");
        assertEquals(1, count(events, "Quarterly review"));
        assertEquals(1, count(events, "Dentist"));
        // The first attendee of the recovered meeting is BOB's own address.
        assertEquals("bob@contoso.example", graph("users/" + BOB + "/events", "/attendees/0/emailAddress/address").get(events.indexOf("Quarterly review")));

        // bob's point holds his own event (no reminder in the data) and the recovered one, whose reminder is kept
        Path bob = temp.resolve("bob-repository");
        // replace swaps ALICE for BOB in the mailbox list only. The backup id stays "alice", which
        // the search line below also uses.
        assertState(Status.State.COMPLETED, run(init(bob), backup(bob, "bob-1").replace(ALICE, BOB)));
        // Searches the events of point bob-1 with two subject filters, one for each expected
        // event.
        Status found = run(String.format("{\"id\":\"search\",\"source\":{\"repository\":{\"id\":\"repo\",\"path\":\"%s\"},\"backup\":"
                + "{\"id\":\"alice\",\"savepoint\":{\"id\":\"bob-1\"}}},\"olr\":{\"search\":{\"folder\":\"fake_root_folder_id\",\"limit\":10,"
                + "\"events\":[{\"key\":\"subject\",\"pattern\":\"stand-up\"},{\"key\":\"subject\",\"pattern\":\"review\"}]}},"
                + "\"java\":{\"entryType\":2,\"action\":19}}", bob));
        // Deletes BOB's repository before the assertions, so a failing assertion does not leave it
        // behind.
        run(String.format("{\"id\":\"delete\",\"source\":{\"repository\":{\"id\":\"repo\",\"path\":\"%s\"}},\"java\":{\"entryType\":1,\"action\":4}}", bob));
        assertState(Status.State.COMPLETED, found);
        // 0x200 is 512, so each string ends in 512 when that flag bit is set and in 0 otherwise.
        // Sorting makes the comparison independent of result order.
        assertEquals(List.of("Quarterly review 512", "Team stand-up 0"), found.getOlr().getExchangeEventsList().stream()
                .map(event -> event.getSubject() + " " + (event.getFlags() & 0x200)).sorted().toList());
    }

    @Test
    void skipCreatesNothingAndRenameCreatesRenamedCopies() throws Exception {
        List<String> paths = List.of(folderPath("AAMk-alice-inbox"), folderPath("AAMk-alice-contacts"), folderPath("AAMk-alice-cal"));
        List<String> lists = List.of("users/" + ALICE + "/mailFolders/AAMk-alice-inbox/messages", "users/" + ALICE + "/contacts",
                "users/" + ALICE + "/events");
        // Snapshots the three lists of the backed-up mailbox before any recovery into it.
        List<List<String>> before = new ArrayList<>();
        for (String list : lists) {
            before.add(graph(list, list.endsWith("contacts") ? "/displayName" : "/subject"));
        }

        // The target is empty, so the recovery goes back into the same mailbox. With SKIP every
        // item already exists, so each list must stay exactly as before.
        assertState(Status.State.COMPLETED, run(recover("stand-in-secret", "SKIP", "", paths)));
        for (int i = 0; i < lists.size(); i++) {
            assertEquals(before.get(i), graph(lists.get(i), lists.get(i).endsWith("contacts") ? "/displayName" : "/subject"));
        }

        // RENAME recreates every item under a new name, so each list doubles in size.
        assertState(Status.State.COMPLETED, run(recover("stand-in-secret", "RENAME", "", paths)));
        for (int i = 0; i < lists.size(); i++) {
            List<String> after = graph(lists.get(i), lists.get(i).endsWith("contacts") ? "/displayName" : "/subject");
            assertEquals(2 * before.get(i).size(), after.size(), lists.get(i));
            for (String name : before.get(i)) {
                // Each original name must have exactly one copy with " (1)" appended, e.g. "Lunch
                // on Friday?" gives "Lunch on Friday? (1)".
                assertEquals(1, count(after, name + " (1)"), name);
            }
        }
    }

    @Test
    void tokenWithoutReadWriteRolesFails() throws Exception {
        Path tenant = temp.resolve("reduced-tenant");
        // A fresh copy of the stub tenant, separate from the class tenant, so its settings can be
        // changed.
        FileUtils.copyDirectory(Path.of("../stubs/tenant").toFile(), tenant.toFile());
        ObjectNode data = (ObjectNode) JSON.readTree(tenant.resolve("tenant.json").toFile());
        // another secret, so the back end's token cache holds no token with the full roles for it
        data.put("clientSecret", "reduced-secret");
        ((ObjectNode) data.get("graph")).putArray("roles").add("User.Read.All").add("Mail.Read").add("Contacts.Read")
                .add("Calendars.Read").add("MailboxSettings.Read");
        JSON.writeValue(tenant.resolve("tenant.json").toFile(), data);
        Status status;
        // folderPath reads the class repository, not the reduced tenant. The finally block calls
        // standIn.use() even if run throws, so later tests use the class tenant again.
        try (StandInTenant reduced = new StandInTenant(tenant)) {
            status = run(recover("reduced-secret", "SKIP", BOB, List.of(folderPath("AAMk-alice-inbox"))));
        } finally {
            standIn.use();
        }
        assertState(Status.State.FAILED, status);
        // The failure must carry the insufficient-permissions code, not just any FAILED state.
        assertEquals(ErrorCode.INSUFFICIENT_PERMISSIONS.getCode(), status.getError());
    }

    @Test
    void deletingTheOlderPointLeavesTheNewerComplete() throws Exception {
        // Uses its own repository, so deleting points here does not affect point-1 of the class
        // repository.
        Path repo = temp.resolve("delete-repository");
        assertState(Status.State.COMPLETED, run(init(repo), backup(repo, "old")));
        // The second backup is sent without init because the repository already exists.
        assertState(Status.State.COMPLETED, run(backup(repo, "new")));
        // Builds a single string of row counts ordered by label, in the form
        // contacts=<n>,events=<n>,folders=<n>,messages=<n>,users=<n>.
        String tables = "select string_agg(t || '=' || n, ',' order by t) from (select 'contacts' t, count(*) n from \"OutlookContacts\""
                + " union all select 'events', count(*) from \"OutlookCalendars\" union all select 'folders', count(*) from \"OutlookFolders\""
                + " union all select 'messages', count(*) from \"OutlookMessages\" union all select 'users', count(*) from \"Office365Users\") c";
        String rows = query(repo, tables).get(0);

        // Deletes only the point named old from the alice backup.
        assertState(Status.State.COMPLETED, run(String.format("{\"id\":\"delete-old\",\"source\":{\"repository\":{\"id\":\"repo\","
                + "\"path\":\"%s\"},\"backup\":{\"id\":\"alice\",\"points\":[\"old\"]}},\"java\":{\"entryType\":2,\"action\":6}}", repo)));

        assertEquals(List.of("new"), query(repo, "select \"DirectorId\" from \"Points\""));
        // The surviving point's Type must read F.
        assertEquals(List.of("F"), query(repo, "select \"Type\" from \"Points\""));
        // The row counts are unchanged, so every stored row is still in use by the remaining
        // point.
        assertEquals(rows, query(repo, tables).get(0));
        // No row in the five tables may reference a PointId that no longer exists in Points.
        assertEquals(List.of("0"), query(repo, "select count(*) from (select \"PointId\" from \"OutlookMessages\" union all"
                + " select \"PointId\" from \"OutlookFolders\" union all select \"PointId\" from \"OutlookContacts\" union all"
                + " select \"PointId\" from \"OutlookCalendars\" union all select \"PointId\" from \"Office365Users\") r"
                + " where \"PointId\" not in (select \"PointId\" from \"Points\")"));
        // Removes this test's repository; its status is not checked.
        run(String.format("{\"id\":\"delete\",\"source\":{\"repository\":{\"id\":\"repo\",\"path\":\"%s\"}},"
                + "\"java\":{\"entryType\":1,\"action\":4}}", repo));
    }
}
