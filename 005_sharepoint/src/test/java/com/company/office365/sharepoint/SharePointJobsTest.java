package com.company.office365.sharepoint;

import com.company.core.test.JobRepository;
import com.company.core.test.StandInTenant;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.util.JsonFormat;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.test.JobRepository.assertCompleted;
import static com.company.core.test.JobRepository.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SharePoint site jobs through Main against the Microsoft 365 stand-in (site collection
 * "marketing" with its subsite), with the requests of examples/sharepoint.jsonl on a SaaS repository
 * in the local PostgreSQL: a full backup, unchanged and changed incremental runs, and the delete of
 * the first point. The tests run in order on the same backup.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SharePointJobsTest {
    /**
     * GUID of the Campaigns list on site marketing, used both in REST paths as Lists(guid'...')
     * and as ExternalListId in repository queries.
     */
    private static final String CAMPAIGNS = "2c4e6a80-0000-4000-8000-0000000000c2";
    /**
     * GUID of the Schedule list on the events subsite.
     */
    private static final String SCHEDULE = "4e6a8ca0-0000-4000-8000-0000000000c4";
    /**
     * Graph prefix of the Documents library; library() queries the same drive by the part after
     * "drives/".
     */
    private static final String LIBRARY = "drives/b!marketing-documents-0010";

    /**
     * Static, so one directory serves the whole class: the tenant copy, job settings, repository
     * and job logs all live under it.
     */
    @TempDir
    static Path temp;
    private static StandInTenant tenant;
    private static JobRepository repository;
    /**
     * Requests keyed by their id, filled once in start; tests change copies made with toBuilder,
     * so the loaded entries stay as read.
     */
    private static final Map<String, Request> REQUESTS = new HashMap<>();
    /**
     * Status of the full backup, run in start so that the first test can assert it and later tests
     * build on the same point.
     */
    private static Status full;

    @BeforeAll
    static void start() throws Exception {
        // The tenant is copied under temp, so the changes the tests make never reach the shared
        // source files.
        tenant = StandInTenant.copy(temp.resolve("tenant"));
        JobRepository.settings(temp);
        repository = new JobRepository("sharepoint-repo", temp.resolve("repository"));
        // Relative path, resolved from the module directory the tests run in.
        for (String line : Files.readAllLines(Path.of("../examples/sharepoint.jsonl"))) {
            Request.Builder request = Request.newBuilder();
            // Replaces the path fixed in the examples with the temp repository, then merges the
            // JSON line into the builder.
            JsonFormat.parser().merge(line.replace("/tmp/backend-example/sharepoint", temp.resolve("repository").toString()), request);
            // A later line with the same id overwrites the earlier one.
            REQUESTS.put(request.getId(), request.build());
        }
        // The repository must be initialised before any backup; the backup's status is kept rather
        // than asserted here, so a failed backup surfaces as a failure of test 1.
        assertCompleted(run(example("sp-init-1")));
        full = run(example("sp-backup-1"));
    }

    @AfterAll
    static void stop() throws Exception {
        // Drops the repository by reusing the init request under the id "drop" with
        // DELETE_REPOSITORY as its action; the outcome is not checked.
        run(REQUESTS.get("sp-init-1").toBuilder().setId("drop").setJava(REQUESTS.get("sp-init-1").getJava().toBuilder().setAction(Command.DELETE_REPOSITORY.getCode())));
        tenant.close();
    }

    @Test
    @Order(1)
    void backupSavesTheSiteCollection() throws Exception {
        assertCompleted(full);
        // Every count below is limited to the point whose DirectorId is sp-point-1, the full
        // backup.
        String point = " WHERE \"PointId\" = '" + pointId("sp-point-1") + "'";
        // Two sites: the collection marketing and its subsite events.
        assertEquals(2, repository.count("SELECT COUNT(*) FROM \"SharePointSites\"" + point));
        assertEquals(4, repository.count("SELECT COUNT(*) FROM \"SharePointLists\"" + point));
        assertEquals(10, repository.count("SELECT COUNT(*) FROM \"SharePointListItems\"" + point));
        assertEquals(3, repository.count("SELECT COUNT(*) FROM \"SharePointListItemAttachments\"" + point));
        assertEquals(2, repository.count("SELECT COUNT(*) FROM \"SharePointListItemComments\"" + point));
        assertEquals(6, repository.count("SELECT COUNT(*) FROM \"SharePointSiteUsers\"" + point));
        assertEquals(3, repository.count("SELECT COUNT(*) FROM \"Office365DriveItems\"" + point));
        // Only a nonzero count is required for fields, columns and content types, not an exact
        // number.
        assertTrue(repository.count("SELECT COUNT(*) FROM \"SharePointListItemFields\"" + point) > 0);
        assertTrue(repository.count("SELECT COUNT(*) FROM \"SharePointListColumns\"" + point) > 0);
        assertTrue(repository.count("SELECT COUNT(*) FROM \"SharePointListContentTypes\"" + point) > 0);
        // SITE_COUNT, DRIVE_COUNT, LIST_COUNT (libraries aside), LIST_ITEM_COUNT
        assertEquals(List.of(2L, 1L, 3L, 10L), List.of(attribute("sp-point-1", 20), attribute("sp-point-1", 10),
                attribute("sp-point-1", 16), attribute("sp-point-1", 18)));
        // Every .blob file in the repository, read whole.
        List<byte[]> blobs = blobs();
        // Each source file must appear byte for byte in some blob; the file name is the assertion
        // message.
        for (String file : List.of("agenda.txt", "budget.csv", "room-plan.txt", "dana-photo.png", "groups/campaign-brief.txt")) {
            byte[] content = Files.readAllBytes(tenant.resolve("files").resolve(file));
            assertTrue(blobs.stream().anyMatch(blob -> Arrays.equals(blob, content)), file);
        }
    }

    @Test
    @Order(2)
    void sizePhaseGivesTheSizeOfAnUnchangedRun() throws Exception {
        // No tenant change since the full backup, so this incremental run has nothing new to save.
        Status status = run(example("sp-backup-2"));
        assertCompleted(status);
        // Disk 0 reports nothing processed yet a positive size: the size phase still measures the
        // unchanged data.
        assertEquals(0, status.getExecution().getDisks(0).getProcessed());
        assertTrue(status.getExecution().getDisks(0).getSize() > 0);
        // Unchanged items get no rows in point 2.
        assertEquals(0, repository.count("SELECT COUNT(*) FROM \"SharePointListItems\" WHERE \"PointId\" = '" + pointId("sp-point-2") + "'"));
        assertEquals(10, attribute("sp-point-2", 19));
    }

    @Test
    @Order(3)
    void incrementalSavesTheChangedItemAndCarriesTheLibraryForward() throws Exception {
        // Renames item 2 of Campaigns; rest sends MERGE as a POST with X-HTTP-Method, and 204
        // means no content returned.
        HttpResponse<String> merge = rest("MERGE", "/sites/marketing/_api/Web/Lists(guid'" + CAMPAIGNS + "')/Items(2)", "{\"Title\":\"Autumn fair 2026\"}");
        assertEquals(204, merge.statusCode(), merge.body());

        assertCompleted(run(example("sp-backup-3")));
        // Point 3 must hold exactly one item row: the renamed one with Status "M".
        try (Connection connection = repository.connect(); ResultSet rows = connection.createStatement().executeQuery(
                "SELECT \"Name\", \"Status\" FROM \"SharePointListItems\" WHERE \"PointId\" = '" + pointId("sp-point-3") + "'")) {
            assertTrue(rows.next());
            assertEquals("Autumn fair 2026", rows.getString(1));
            assertEquals("M", rows.getString(2));
            assertFalse(rows.next());
        }
        // The log is named after job type, request id and outcome; the library's 3 items are
        // carried rather than saved again.
        assertTrue(Files.readString(temp.resolve("logs/SHARE_POINT_GROUP_SITE_BACKUP_sp-backup-3_COMPLETED.log"))
                .contains("Carried 3 list items of list"));
    }

    @Test
    @Order(4)
    void deleteOfTheFirstPointKeepsTheNewerOnesComplete() throws Exception {
        assertCompleted(run(example("sp-delete-1")));
        // The point of sp-point-1 is gone.
        assertEquals(0, repository.count("SELECT COUNT(*) FROM \"Points\" WHERE \"DirectorId\" = 'sp-point-1'"));
        // Point 2 must now be the one with Type 'F' and no ParentId.
        assertEquals(1, repository.count("SELECT COUNT(*) FROM \"Points\" WHERE \"DirectorId\" = 'sp-point-2' AND \"Type\" = 'F' AND \"ParentId\" IS NULL"));
        String point2 = " WHERE \"PointId\" = '" + pointId("sp-point-2") + "'";
        // Test 2 found no item rows in point 2; after the delete it holds the 2 sites, 10 items
        // and 3 drive items that point 1 had.
        assertEquals(2, repository.count("SELECT COUNT(*) FROM \"SharePointSites\"" + point2));
        assertEquals(10, repository.count("SELECT COUNT(*) FROM \"SharePointListItems\"" + point2));
        assertEquals(3, repository.count("SELECT COUNT(*) FROM \"Office365DriveItems\"" + point2));
        // 11 in all: 10 in point 2 plus the one changed item in point 3.
        assertEquals(11, repository.count("SELECT COUNT(*) FROM \"SharePointListItems\""));
        // No attribute row may refer to a deleted point.
        assertEquals(0, repository.count("SELECT COUNT(*) FROM \"PointAttributes\" a"
                + " WHERE NOT EXISTS (SELECT 1 FROM \"Points\" p WHERE p.\"PointId\" = a.\"PointId\")"));
    }

    @Test
    void backupOfAnUnknownSiteFailsAtOnce() throws Exception {
        // The full backup request with its site id replaced by one the tenant lacks, under its own
        // request and backup ids.
        Request.Builder backup = example("sp-backup-1").setId("sp-unknown");
        backup.getSourceBuilder().getOffice365Builder().setTopLevelSiteId("contoso.sharepoint.com,no-such-site");
        backup.getTargetBuilder().getBackupBuilder().setId("unknown-site");
        // The job fails with the not-found code in the status rather than throwing.
        assertEquals(ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode(), run(backup).getError());
    }

    @Test
    @Order(5)
    void recoverBringsBackADeletedListAndItem() throws Exception {
        // Deletes the Schedule list on the events subsite and item 3 of Campaigns, both then
        // recovered in one request.
        assertEquals(204, rest("DELETE", "/sites/marketing/events/_api/Web/Lists(guid'" + SCHEDULE + "')").statusCode());
        assertEquals(204, rest("DELETE", "/sites/marketing/_api/Web/Lists(guid'" + CAMPAIGNS + "')/Items(3)").statusCode());
        String point = " AND \"PointId\" = '" + pointId("sp-point-2") + "'";
        // Site segments taken from point 2, the full point after test 4.
        String marketing = "SharePointSites:" + repository.value("SELECT \"SiteId\" FROM \"SharePointSites\" WHERE \"Name\" = 'marketing'" + point);
        String events = "SharePointSites:" + repository.value("SELECT \"SiteId\" FROM \"SharePointSites\" WHERE \"Name\" = 'events'" + point);
        // Item path: site marketing, list Campaigns, item 3.
        String item = String.join("/", marketing, "SharePointLists:" + repository.value("SELECT \"ListId\" FROM \"SharePointLists\" WHERE \"ExternalListId\" = '" + CAMPAIGNS + "'" + point),
                "SharePointListItems:" + repository.value("SELECT \"ListItemId\" FROM \"SharePointListItems\" WHERE \"ExternalListId\" = '" + CAMPAIGNS + "' AND \"ExternalListItemId\" = '3'" + point));
        // A subsite's list path goes through the parent site first: marketing, events, Schedule.
        String list = String.join("/", marketing, events, "SharePointLists:" + repository.value("SELECT \"ListId\" FROM \"SharePointLists\" WHERE \"ExternalListId\" = '" + SCHEDULE + "'" + point));
        Request recover = REQUESTS.get("sp-recover-1");
        // Export 0 keeps its settings but its objects are replaced by the two paths.
        Status status = run(recover.toBuilder().setOlr(recover.getOlr().toBuilder().setExports(0, recover.getOlr().getExports(0).toBuilder()
                .clearObjects().addObjects(list).addObjects(item))));
        assertCompleted(status);

        // Schedule is recreated with its items' values.
        String schedule = rest("GET", "/sites/marketing/events/_api/Web/Lists/GetByTitle('Schedule')/Items").body();
        assertTrue(schedule.contains("Partner meetup") && schedule.contains("Hall 4"), schedule);
        // Item 3 is Winter mailing; it must be back exactly once, with its Status and lookup
        // OwnerId.
        List<JsonNode> winter = winterMailing();
        assertEquals(1, winter.size());
        assertEquals(List.of("Done", 6), List.of(winter.getFirst().get("Status").asText(), winter.getFirst().get("OwnerId").asInt()));
        // SKIP recovery of the item alone: the item now exists, so it is left as is and still
        // counted once.
        Request skip = recover.toBuilder().setId("sp-recover-skip").setJava(recover.getJava().toBuilder().setRecovery(recover.getJava().getRecovery().toBuilder().setOverwriteBehavior("SKIP")))
                .setOlr(recover.getOlr().toBuilder().setExports(0, recover.getOlr().getExports(0).toBuilder().clearObjects().addObjects(item))).build();
        assertCompleted(run(skip.toBuilder()));
        assertEquals(1, winterMailing().size());
        // Built from the SKIP request, so again the item alone; RENAME keeps the existing item and
        // adds a copy titled "Winter mailing (1)", which winterMailing's exact title match leaves
        // out.
        Request rename = skip.toBuilder().setId("sp-recover-rename").setJava(skip.getJava().toBuilder().setRecovery(skip.getJava().getRecovery().toBuilder().setOverwriteBehavior("RENAME"))).build();
        assertCompleted(run(rename.toBuilder()));
        assertEquals(1, winterMailing().size());
        assertTrue(rest("GET", "/sites/marketing/_api/Web/Lists(guid'" + CAMPAIGNS + "')/Items").body().contains("\"Winter mailing (1)\""));
    }

    @Test
    @Order(6)
    void recoverBringsBackADeletedLibraryFile() throws Exception {
        // Deleted by its original Graph id; the recovered file gets a new id, so later tests find
        // it by name with libraryFile.
        assertEquals(204, tenant.graph("DELETE", LIBRARY + "/items/01MKT0BRIEF").statusCode());
        String point = " AND \"PointId\" = '" + pointId("sp-point-2") + "'";
        String file = String.join("/", library(),
                "Office365DriveItems:" + repository.value("SELECT \"DriveItemId\" FROM \"Office365DriveItems\" WHERE \"Name\" = 'campaign-brief.txt'" + point));
        // The path is library, then the file's drive item row in point 2.
        assertCompleted(recover("sp-recover-file", file));

        // The recovered content must equal the source file.
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/campaign-brief.txt")), tenant.content(LIBRARY + "/items/" + libraryFile("campaign-brief.txt") + "/content"));
    }

    @Test
    @Order(7)
    void recoverOfAWholeLibraryBringsBackADeletedFile() throws Exception {
        // Deleted by the id looked up by name, since the recovery of test 6 created it anew.
        assertEquals(204, tenant.graph("DELETE", LIBRARY + "/items/" + libraryFile("campaign-brief.txt")).statusCode());
        // Recovering the whole library brings back the single missing file.
        assertCompleted(recover("sp-recover-library", library()));

        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/campaign-brief.txt")), tenant.content(LIBRARY + "/items/" + libraryFile("campaign-brief.txt") + "/content"));
    }

    /**
     * Runs before the incompatible list below: recovered again over that list, Campaigns would be
     * created as "Campaigns (1)" once more, a name then taken.
     */
    @Test
    @Order(8)
    void recoverOfAWholeSiteBringsBackADeletedFileAndItem() throws Exception {
        // Deletes the library file and item 2 of Regions, whose row is "South", then recovers the
        // whole site marketing.
        assertEquals(204, tenant.graph("DELETE", LIBRARY + "/items/" + libraryFile("campaign-brief.txt")).statusCode());
        assertEquals(204, rest("DELETE", "/sites/marketing/_api/Web/Lists/GetByTitle('Regions')/Items(2)").statusCode());
        assertCompleted(recover("sp-recover-site", marketing()));

        assertTrue(rest("GET", "/sites/marketing/_api/Web/Lists/GetByTitle('Regions')/Items").body().contains("\"South\""));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/campaign-brief.txt")), tenant.content(LIBRARY + "/items/" + libraryFile("campaign-brief.txt") + "/content"));
    }

    @Test
    @Order(9)
    void recoverOverAnIncompatibleListCreatesARenamedOne() throws Exception {
        // Replaces Campaigns with a new list of the same title but another id and its own Status
        // field; the recovery must leave it alone and create "Campaigns (1)".
        assertEquals(204, rest("DELETE", "/sites/marketing/_api/Web/Lists(guid'" + CAMPAIGNS + "')").statusCode());
        HttpResponse<String> created = rest("POST", "/sites/marketing/_api/Web/Lists", "{\"Title\":\"Campaigns\",\"BaseTemplate\":100}");
        assertEquals(201, created.statusCode(), created.body());
        // Verbose OData wraps the created list under "d".
        String other = new ObjectMapper().readTree(created.body()).path("d").path("Id").asText();
        HttpResponse<String> field = rest("POST", "/sites/marketing/_api/Web/Lists(guid'" + other + "')/Fields", "{\"Title\":\"Status\",\"FieldTypeKind\":9}");
        assertEquals(201, field.statusCode(), field.body());
        String point = " AND \"PointId\" = '" + pointId("sp-point-2") + "'";
        String list = String.join("/", "SharePointSites:" + repository.value("SELECT \"SiteId\" FROM \"SharePointSites\" WHERE \"Name\" = 'marketing'" + point),
                "SharePointLists:" + repository.value("SELECT \"ListId\" FROM \"SharePointLists\" WHERE \"ExternalListId\" = '" + CAMPAIGNS + "'" + point));
        Request recover = REQUESTS.get("sp-recover-1");
        assertCompleted(run(recover.toBuilder().setId("sp-recover-incompatible").setOlr(recover.getOlr().toBuilder().setExports(0, recover.getOlr().getExports(0).toBuilder()
                .clearObjects().addObjects(list)))));

        // The recovered list is found by the title "Campaigns (1)"; its absence fails with the
        // whole listing.
        JsonNode lists = new ObjectMapper().readTree(rest("GET", "/sites/marketing/_api/Web/Lists").body()).path("d").path("results");
        String renamed = StreamSupport.stream(lists.spliterator(), false).filter(l -> l.path("Title").asText().equals("Campaigns (1)"))
                .findFirst().orElseThrow(() -> new AssertionError(lists.toString())).path("Id").asText();
        // The new list must not receive the recovered items.
        assertFalse(rest("GET", "/sites/marketing/_api/Web/Lists(guid'" + other + "')/Items").body().contains("Spring launch"));
        JsonNode items = new ObjectMapper().readTree(rest("GET", "/sites/marketing/_api/Web/Lists(guid'" + renamed + "')/Items?$expand=AttachmentFiles").body());
        JsonNode spring = StreamSupport.stream(items.path("d").path("results").spliterator(), false).filter(item -> item.path("Title").asText().equals("Spring launch"))
                .findFirst().orElseThrow(() -> new AssertionError(items.toString()));
        // Spring launch keeps its Status and its lookups RegionId 1 and OwnerId 7.
        assertEquals(List.of("Active", 1, 7), List.of(spring.path("Status").asText(), spring.path("RegionId").asInt(), spring.path("OwnerId").asInt()));
        // AttachmentFiles is expanded so the recovered attachment agenda.txt can be checked.
        assertTrue(spring.path("AttachmentFiles").toString().contains("agenda.txt"), spring.toString());
    }

    @Test
    @Order(10)
    void recoverOfAFileInAFolderRecreatesTheFolder() throws Exception {
        // Deletes the folder Archive with old-brief.txt inside it.
        assertEquals(204, tenant.graph("DELETE", LIBRARY + "/root:/Archive").statusCode());
        String file = String.join("/", library(), "Office365DriveItems:" + repository.value("SELECT \"DriveItemId\" FROM \"Office365DriveItems\" WHERE \"Name\" = 'old-brief.txt'"
                + " AND \"PointId\" = '" + pointId("sp-point-2") + "'"));
        assertCompleted(recover("sp-recover-folder-file", file));

        // The file is readable at Archive/old-brief.txt, so the folder was recreated too.
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/old-brief.txt")), tenant.content(LIBRARY + "/root:/Archive/old-brief.txt:/content"));
    }

    @Test
    @Order(11)
    void recoverOfALibraryByItsListBringsBackItsFiles() throws Exception {
        // Removes the folder and the root file, then recovers the library through its list row
        // named "Shared Documents".
        assertEquals(204, tenant.graph("DELETE", LIBRARY + "/root:/Archive").statusCode());
        assertEquals(204, tenant.graph("DELETE", LIBRARY + "/root:/campaign-brief.txt").statusCode());
        assertCompleted(recover("sp-recover-library-list", list("Shared Documents")));

        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/campaign-brief.txt")), tenant.content(LIBRARY + "/root:/campaign-brief.txt:/content"));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/old-brief.txt")), tenant.content(LIBRARY + "/root:/Archive/old-brief.txt:/content"));
    }

    /**
     * Runs after the incompatible list above, whose test deletes Campaigns by its original id.
     */
    @Test
    @Order(12)
    void recoverOfALookupAndItsSourceListLooksUpTheRecoveredList() throws Exception {
        // Deletes Regions and the list titled Campaigns, then recovers both in one request.
        assertEquals(204, rest("DELETE", "/sites/marketing/_api/Web/Lists/GetByTitle('Regions')").statusCode());
        assertEquals(204, rest("DELETE", "/sites/marketing/_api/Web/Lists/GetByTitle('Campaigns')").statusCode());
        assertCompleted(recover("sp-recover-lookup", list("Campaigns"), list("Regions")));

        // Id of the recovered Regions list, which differs from the deleted one.
        String regions = new ObjectMapper().readTree(rest("GET", "/sites/marketing/_api/Web/Lists/GetByTitle('Regions')").body()).path("d").path("Id").asText();
        JsonNode items = new ObjectMapper().readTree(rest("GET", "/sites/marketing/_api/Web/Lists/GetByTitle('Campaigns')/Items?$select=Title,Region/Title&$expand=Region").body());
        JsonNode region = StreamSupport.stream(items.path("d").path("results").spliterator(), false).filter(item -> item.path("Title").asText().equals("Spring launch"))
                .findFirst().orElseThrow(() -> new AssertionError(items.toString())).path("Region");
        // The expanded Region must show "North", and its metadata id must contain the new Regions
        // GUID, so the lookup targets the recovered list and not the deleted one.
        assertEquals(List.of("North", true), List.of(region.path("Title").asText(), region.path("__metadata").path("id").asText().contains("'" + regions + "'")), items.toString());
    }

    /**
     * The vid path of the list of the site marketing with this name in sp-point-2.
     */
    private static String list(String name) throws Exception {
        // Matches on Name and point only, so the name must be unique among all lists of the point.
        return String.join("/", marketing(), "SharePointLists:" + repository.value("SELECT \"ListId\" FROM \"SharePointLists\" WHERE \"Name\" = '" + name + "'"
                + " AND \"PointId\" = '" + pointId("sp-point-2") + "'"));
    }

    /**
     * An item without attachments whose only change is a new comment.
     */
    @Test
    @Order(13)
    void incrementalSavesTheNewCommentOfAnItemWithoutAttachments() throws Exception {
        // A backup right before the change, so the next one sees only the new comment.
        assertCompleted(run(backup("sp-point-4")));
        // Adds a comment to item 1 of Regions, which has no attachments.
        HttpResponse<String> comment = rest("POST", "/sites/marketing/_api/Web/Lists/GetByTitle('Regions')/Items(1)/Comments", "{\"text\":\"Checked\"}");
        assertEquals(201, comment.statusCode(), comment.body());

        assertCompleted(run(backup("sp-point-5")));
        // The comment is saved once in the newer point.
        assertEquals(1, repository.count("SELECT COUNT(*) FROM \"SharePointListItemComments\" WHERE \"Text\" = 'Checked' AND \"PointId\" = '" + pointId("sp-point-5") + "'"));
    }

    /**
     * Drafts/Archive/old-brief.txt (Title "draft"), saved a point before Archive/old-brief.txt (Title "final"), ends with the same names.
     */
    @Test
    @Order(14)
    void recoverOfALibraryFileWritesItsOwnColumnValues() throws Exception {
        // Creates Drafts/Archive with an old-brief.txt holding "draft", beside the existing
        // Archive/old-brief.txt.
        String drafts = new ObjectMapper().readTree(tenant.graph("POST", LIBRARY + "/root/children", "{\"name\":\"Drafts\",\"folder\":{}}").body()).path("id").asText();
        String archive = new ObjectMapper().readTree(tenant.graph("POST", LIBRARY + "/items/" + drafts + "/children", "{\"name\":\"Archive\",\"folder\":{}}").body()).path("id").asText();
        assertEquals(201, tenant.graph("PUT", LIBRARY + "/items/" + archive + ":/old-brief.txt:/content", "draft").statusCode());
        title("Drafts/Archive/old-brief.txt", "draft");
        // Point 6 saves the draft Title; point 7 saves Title "final" on the other file.
        assertCompleted(run(backup("sp-point-6")));
        title("Archive/old-brief.txt", "final");
        assertCompleted(run(backup("sp-point-7")));
        // Graph id of Archive/old-brief.txt, read from the item's JSON.
        String file = new ObjectMapper().readTree(tenant.content(LIBRARY + "/root:/Archive/old-brief.txt")).path("id").asText();
        assertEquals(204, tenant.graph("DELETE", LIBRARY + "/root:/Archive").statusCode());

        // Recovers from savepoint sp-point-7 rather than the example's savepoint.
        Request.Builder recover = example("sp-recover-1").setId("sp-recover-own-columns");
        recover.getSourceBuilder().getBackupBuilder().getSavepointBuilder().setId("sp-point-7");
        // The file has rows in several points; MAX picks a single DriveItemId for the path.
        recover.getOlrBuilder().getExportsBuilder(0).clearObjects().addObjects(String.join("/", library(), "Office365DriveItems:"
                + repository.value("SELECT MAX(\"DriveItemId\") FROM \"Office365DriveItems\" WHERE \"ExternalDriveItemId\" = '" + file + "'")));
        assertCompleted(run(recover));

        String item = rest("GET", libraryItem("Archive/old-brief.txt")).body();
        // The file's own Title "final" must be written, not "draft" from the same-named file in
        // Drafts.
        assertEquals("final", new ObjectMapper().readTree(item).path("d").path("Title").asText(), item);
    }

    private static void title(String path, String title) throws Exception {
        // Sets the Title column of the library file's list item; 204 is required.
        assertEquals(204, rest("MERGE", libraryItem(path), "{\"Title\":\"" + title + "\"}").statusCode());
    }

    /**
     * The REST path of the list item of the library file at this path.
     */
    private static String libraryItem(String path) throws Exception {
        // Graph's listItem of the drive item gives the numeric id used as the Items index of the
        // Documents list in REST.
        return "/sites/marketing/_api/Web/Lists/GetByTitle('Documents')/Items(" + tenant.graph(LIBRARY + "/root:/" + path + ":/listItem").path("id").asText() + ")";
    }

    /**
     * sp-backup-3 into the point.
     */
    private static Request.Builder backup(String point) {
        // Request id and savepoint id are both set to the point, so pointId(point) finds the new
        // point by that savepoint id.
        Request.Builder backup = example("sp-backup-3").setId(point);
        backup.getTargetBuilder().getBackupBuilder().getSavepointBuilder().setId(point);
        return backup;
    }

    /**
     * The vid path of the site marketing in sp-point-2.
     */
    private static String marketing() throws Exception {
        return "SharePointSites:" + repository.value("SELECT \"SiteId\" FROM \"SharePointSites\" WHERE \"Name\" = 'marketing' AND \"PointId\" = '" + pointId("sp-point-2") + "'");
    }

    /**
     * The vid path of the library Documents in sp-point-2.
     */
    private static String library() throws Exception {
        // The library path is site marketing, then the drive row of point 2 whose ExternalDriveId
        // matches the library.
        return String.join("/", marketing(), "Office365Drives:" + repository.value("SELECT \"DriveId\" FROM \"Office365Drives\" WHERE \"ExternalDriveId\" = 'b!marketing-documents-0010'"
                + " AND \"PointId\" = '" + pointId("sp-point-2") + "'"));
    }

    /**
     * Runs sp-recover-1 under the id with these vid paths.
     */
    private static Status recover(String id, String... objects) throws Exception {
        // Export 0 of sp-recover-1 with its objects replaced by these paths; the other settings
        // stay.
        Request recover = REQUESTS.get("sp-recover-1");
        return run(recover.toBuilder().setId(id).setOlr(recover.getOlr().toBuilder().setExports(0, recover.getOlr().getExports(0).toBuilder()
                .clearObjects().addAllObjects(List.of(objects)))));
    }

    /**
     * The id of the file at the library's root.
     */
    private static String libraryFile(String name) throws Exception {
        // Lists the library root and returns the id of the first child with this exact name; none
        // fails with the listing.
        String children = new String(tenant.content(LIBRARY + "/root/children"), StandardCharsets.UTF_8);
        return StreamSupport.stream(new ObjectMapper().readTree(children).path("value").spliterator(), false)
                .filter(item -> item.path("name").asText().equals(name)).findFirst().orElseThrow(() -> new AssertionError(children)).path("id").asText();
    }

    private static List<JsonNode> winterMailing() throws Exception {
        // Exact title match, so a renamed copy such as "Winter mailing (1)" is not counted.
        JsonNode items = new ObjectMapper().readTree(rest("GET", "/sites/marketing/_api/Web/Lists(guid'" + CAMPAIGNS + "')/Items").body());
        return StreamSupport.stream(items.path("d").path("results").spliterator(), false).filter(item -> item.path("Title").asText().equals("Winter mailing")).toList();
    }

    private static HttpResponse<String> rest(String method, String path) throws Exception {
        return rest(method, path, null);
    }

    private static HttpResponse<String> rest(String method, String path, String body) throws Exception {
        // Every method except GET goes out as POST with the verb in X-HTTP-Method, and If-Match
        // "*" matches any version; for example rest("DELETE", path) sends POST with X-HTTP-Method
        // DELETE. Verbose OData puts results under "d".
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(tenant.base() + path))
                .header("Authorization", "Bearer " + tenant.token(tenant.base() + "/.default"))
                .header("Accept", "application/json;odata=verbose").header("Content-Type", "application/json").header("X-HTTP-Method", method).header("If-Match", "*")
                .method("GET".equals(method) ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A request of examples/sharepoint.jsonl.
     */
    private static Request.Builder example(String id) {
        // A fresh builder each time, so changes never alter REQUESTS.
        return REQUESTS.get(id).toBuilder();
    }

    private static String pointId(String directorId) throws Exception {
        // Points are found by DirectorId, the savepoint id given in the request.
        return repository.value("SELECT \"PointId\" FROM \"Points\" WHERE \"DirectorId\" = '" + directorId + "'");
    }

    private static long attribute(String directorId, int code) throws Exception {
        // Reads the attribute's Value through count, which expects a single numeric row.
        return repository.count("SELECT CAST(\"Value\" AS BIGINT) FROM \"PointAttributes\" WHERE \"Code\" = " + code
                + " AND \"PointId\" = '" + pointId(directorId) + "'");
    }

    private static List<byte[]> blobs() throws Exception {
        // try-with-resources closes the walk's stream.
        try (Stream<Path> paths = Files.walk(repository.path())) {
            return paths.filter(path -> path.toString().endsWith(".blob")).map(path -> {
                try {
                    return Files.readAllBytes(path);
                } catch (Exception e) {
                    // The lambda cannot throw a checked exception, so a read failure becomes an
                    // AssertionError.
                    throw new AssertionError(e);
                }
            }).toList();
        }
    }
}
