/*
 * End-to-end tests that run backup and recovery jobs through JobRepository.run and check the
 * results in two places: the repository's tables, through SQL scoped by inPoint, and the tenant's
 * Graph and EWS endpoints. One tenant and one repository are shared by all tests, created in start
 * and removed in stop. Each test therefore writes to its own backup name, so the point rows don't
 * mix. Tests that rewrite the group's JSON file pause briefly and then back up again, so the next
 * backup reads the changed data.
 */
package com.company.office365.groups;

import com.company.core.test.JobRepository;
import com.company.core.test.StandInTenant;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.ItemView;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.test.JobRepository.assertCompleted;
import static com.company.core.test.JobRepository.inPoint;
import static com.company.core.test.JobRepository.run;
import static com.company.core.test.StandInTenant.office365;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Groups jobs through Main against the Microsoft 365 stand-in (the Marketing group) on a SaaS
 * repository in the local PostgreSQL; each test backs up into a backup of its own.
 */
class GroupsJobsTest {
    /**
     * The group that every backup reads unless another id is passed. The recovery test uses it to
     * tell the original group from the new one, which has the same display name.
     */
    private static final String GROUP = "e5a7c9d1-0000-4000-8000-000000000010";
    /**
     * One mapper reads and rewrites the tenant's JSON files and parses stored attachment blobs.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /** The Planner tasks of the group, each under its plan. */
    private static final List<String> TASKS = List.of("Spring campaign: Book the photographer", "Spring campaign: Print the flyers", "Trade fair: Order the banners");

    @TempDir
    static Path temp;
    private static StandInTenant tenant;
    private static JobRepository repository;

    @BeforeAll
    static void start() throws Exception {
        // The tenant lives under temp/tenant. The tests edit its files through tenant.resolve.
        tenant = StandInTenant.copy(temp.resolve("tenant"));
        repository = JobRepository.create("groups-repo", temp);
    }

    @AfterAll
    static void stop() throws Exception {
        repository.delete();
        tenant.close();
    }

    @Test
    void backupFullThenIncremental() throws Exception {
        // The first backup under the name "backup" is a full one. It must yield one group row, one
        // Inbox folder, and the three posts as message rows.
        assertCompleted(backup("backup", "backup-1"));
        assertEquals(List.of("Marketing"), repository.column("SELECT g.\"DisplayName\" FROM \"Office365Groups\" g" + inPoint("g", "backup-1")));
        assertEquals(List.of("Inbox"), repository.column("SELECT f.\"DisplayName\" FROM \"OutlookFolders\" f" + inPoint("f", "backup-1")));
        assertEquals(List.of("AAMk-mkt-p1", "AAMk-mkt-p2", "AAMk-mkt-p3"),
                repository.column("SELECT m.\"ExternalId\" FROM \"OutlookMessages\" m" + inPoint("m", "backup-1") + " ORDER BY 1"));
        // The group's GroupId is also the key of its stored blob, which must hold exactly the logo
        // bytes.
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/marketing-logo.png")),
                repository.blob(repository.column("SELECT g.\"GroupId\" FROM \"Office365Groups\" g" + inPoint("g", "backup-1")).get(0)));
        // The attachment blob is JSON. binaryValue decodes its base64 "contentBytes" back to the
        // file bytes for the comparison.
        byte[] attachment = repository.blob(repository.column("SELECT \"AttachmentId\" FROM \"OutlookAttachments\" WHERE \"Name\" = 'campaign-brief.txt'").get(0));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/campaign-brief.txt")), JSON.readTree(attachment).get("contentBytes").binaryValue());
        // Each task is compared as "plan title: task title". The SQL sorts the rows, and TASKS is
        // already in that order.
        assertEquals(TASKS, repository.column("SELECT l.\"Title\" || ': ' || t.\"Title\" FROM \"Office365Tasks\" t JOIN \"Office365Plans\" l USING (\"PlanId\")"
                + inPoint("t", "backup-1") + " ORDER BY 1"));
        // Size > 0 keeps only items with content, and the result is sorted in Java before the
        // comparison.
        assertEquals(List.of("Archive", "campaign-brief.txt", "old-brief.txt"),
                repository.column("SELECT i.\"Name\" FROM \"Office365DriveItems\" i" + inPoint("i", "backup-1") + " AND i.\"Size\" > 0").stream().sorted().toList());

        ObjectNode group = (ObjectNode) JSON.readTree(tenant.resolve("groups/marketing.json").toFile());
        // A new object is appended to the second thread's posts and filled with a copy of that
        // thread's first post. Its id, times and body are then overridden, giving a fourth post.
        ObjectNode post = ((ArrayNode) group.get("threads").get(1).get("posts")).addObject();
        post.setAll((ObjectNode) group.get("threads").get(1).get("posts").get(0).deepCopy());
        post.put("id", "AAMk-mkt-p4").put("createdDateTime", "2026-12-01T10:00:00Z").put("lastModifiedDateTime", "2026-12-01T10:00:00Z")
                .put("receivedDateTime", "2026-12-01T10:00:00Z").putObject("body").put("contentType", "html").put("content", "<p>Banners ordered.</p>");
        ((ObjectNode) group.get("plans").get(1).get("tasks").get(0)).put("percentComplete", 50);
        // The file is written back holding the fourth post and the first task of the second plan
        // at 50 percent.
        JSON.writeValue(tenant.resolve("groups/marketing.json").toFile(), group);
        Thread.sleep(300);
        // The second point under the same backup name is incremental, so only changes since
        // backup-1 should land in it.
        assertCompleted(backup("backup", "backup-2"));
        // Only the new post is stored in the second point, not the three unchanged ones.
        assertEquals(List.of("AAMk-mkt-p4"), repository.column("SELECT m.\"ExternalId\" FROM \"OutlookMessages\" m" + inPoint("m", "backup-2")));
        // The changed task is saved again under the plan row of the first point.
        assertEquals(List.of("Trade fair: Order the banners M"), repository.column("SELECT l.\"Title\" || ': ' || t.\"Title\" || ' ' || t.\"Status\" FROM \"Office365Tasks\" t"
                + " JOIN \"Office365Plans\" l USING (\"PlanId\")" + inPoint("t", "backup-2")));
        // The group, its plans and its drive items did not change, so the union of their rows in
        // backup-2 must be empty.
        assertEquals(List.of(), repository.column("SELECT g.\"GroupId\" FROM \"Office365Groups\" g" + inPoint("g", "backup-2")
                + " UNION ALL SELECT l.\"PlanId\" FROM \"Office365Plans\" l" + inPoint("l", "backup-2")
                + " UNION ALL SELECT i.\"DriveItemId\" FROM \"Office365DriveItems\" i" + inPoint("i", "backup-2")));
    }

    @Test
    void recoverPostsFilesAndTasksIntoANewGroup() throws Exception {
        assertCompleted(backup("recover", "recover-1"));
        // The subjects stored in the point, sorted, are what the recovered Inbox must show.
        List<String> subjects = repository.column("SELECT m.\"Subject\" FROM \"OutlookMessages\" m" + inPoint("m", "recover-1") + " ORDER BY 1");
        Request.Builder recover = repository.request("recover", EntryType.GROUP_MAILBOX, Command.RECOVER).setSource(repository.point("recover", "recover-1"));
        String groupId = repository.column("SELECT g.\"GroupId\" FROM \"Office365Groups\" g" + inPoint("g", "recover-1")).get(0);
        // Adds one export with two objects, an empty one and a path from the group row to an
        // OutlookFolders entry.
        recover.getOlrBuilder().addExportsBuilder().addObjects("").addObjects("Office365Groups:" + groupId + "/OutlookFolders:fake_tasks_folder_id");
        // The assertions below expect a new group named Marketing, not a restore into the original
        // group.
        recover.getJavaBuilder().getRecoveryBuilder().setType("ORIGINAL").setOverwriteBehavior("SKIP");
        assertCompleted(run(recover));

        JsonNode target = null;
        // Picks a Marketing group whose id differs from GROUP. If there were several, the last one
        // listed would win.
        for (JsonNode group : tenant.graph("groups").get("value")) {
            if (!group.get("id").asText().equals(GROUP) && group.path("displayName").asText().equals("Marketing")) {
                target = group;
            }
        }
        assertTrue(target != null, "the target group is created");
        // The new group's first owner must be the user that the EWS client below impersonates.
        assertEquals("alice@contoso.example", tenant.graph("groups/" + target.get("id").asText() + "/owners").get("value").get(0).get("mail").asText());
        // This EWS client authenticates with a bearer token for the Outlook scope and impersonates
        // the owner by principal name. That lets it read the new group's Inbox, addressed by the
        // group's mail.
        ExchangeService ews = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        ews.setUrl(URI.create(tenant.base() + "/EWS/Exchange.asmx"));
        ews.setCredentials(new WebCredentials("x", "y"));
        ews.getHttpHeaders().put("Authorization", "Bearer " + tenant.token("https://outlook.office365.com/.default"));
        ews.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, "alice@contoso.example"));
        List<String> recovered = new ArrayList<>();
        // ItemView(50) reads at most 50 items, which is enough for the few posts in this point.
        for (Item item : ews.findItems(new FolderId(WellKnownFolderName.Inbox, new Mailbox(target.get("mail").asText())), new ItemView(50))) {
            recovered.add(item.getSubject());
        }
        assertEquals(subjects, recovered.stream().sorted().toList());
        String targetPath = "groups/" + target.get("id").asText();
        // Only the root children of the new group's drive are listed and compared.
        assertEquals(List.of("Archive", "campaign-brief.txt"), tenant.graph(targetPath + "/drive/root/children").get("value").findValuesAsText("name").stream().sorted().toList());
        List<String> tasks = new ArrayList<>();
        // Collects "plan: task" over all plans of the new group, so tasks under a differently
        // titled plan would fail the comparison.
        for (JsonNode plan : tenant.graph(targetPath + "/planner/plans").get("value")) {
            tenant.graph("planner/plans/" + plan.get("id").asText() + "/tasks").get("value").forEach(n -> tasks.add(plan.get("title").asText() + ": " + n.get("title").asText()));
        }
        assertEquals(TASKS, tasks.stream().sorted().toList());
    }

    /**
     * The threads' next link carries a literal "$skip", which the parallel page requests rewrite.
     */
    @Test
    void backupPagesThroughMoreThanAHundredThreads() throws Exception {
        // The original bytes are kept so the finally block can restore the file for the other
        // tests.
        Path file = tenant.resolve("groups/marketing.json");
        byte[] original = Files.readAllBytes(file);
        ObjectNode group = (ObjectNode) JSON.readTree(original);
        ArrayNode threads = (ArrayNode) group.get("threads");
        // 99 copies of the second thread are added, each with new thread, post and conversation
        // ids. With the at least two threads already present, that makes at least 101, more than
        // one page of 100.
        for (int i = 0; i < 99; i++) {
            ObjectNode thread = threads.get(1).deepCopy();
            ((ObjectNode) thread.put("id", "AAQk-mkt-x" + i).get("posts").get(0)).put("id", "AAMk-mkt-x" + i).put("conversationId", "AAQk-mkt-cx" + i);
            threads.add(thread);
        }
        try {
            JSON.writeValue(file.toFile(), group);
            Thread.sleep(300);
            assertCompleted(backup("paged", "paged-1"));
        } finally {
            // Restores the file even when the backup fails, so no later test sees the enlarged
            // group.
            Files.write(file, original);
        }
        // All 99 copied posts must be stored, which shows that paging reached past the first page.
        assertEquals(99, repository.column("SELECT m.\"ExternalId\" FROM \"OutlookMessages\" m" + inPoint("m", "paged-1")
                + " AND m.\"ExternalId\" LIKE 'AAMk-mkt-x%'").size());
    }

    @Test
    void backupOfAnUnknownGroupFailsAtOnce() throws Exception {
        // An id with no group behind it must end the job with the EXTERNAL_OBJECT_NOT_FOUND error
        // code.
        assertEquals(ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode(), backup("unknown", "unknown-1", "e5a7c9d1-0000-4000-8000-00000000dead").getError());
    }

    private static Status backup(String backup, String point) throws Exception {
        return backup(backup, point, GROUP);
    }

    /**
     * The request name joins the backup and point names. The group is the only mailbox in the
     * source, and the Office 365 part is cleared from the target point.
     */
    private static Status backup(String backup, String point, String group) throws Exception {
        return run(repository.request(backup + "-" + point, EntryType.GROUP_MAILBOX, Command.BACKUP)
                .setSource(Request.Endpoint.newBuilder().setOffice365(office365().addMailboxes(group)))
                .setTarget(repository.point(backup, point).clearOffice365()));
    }
}
