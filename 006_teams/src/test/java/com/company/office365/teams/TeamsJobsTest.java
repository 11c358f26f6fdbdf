package com.company.office365.teams;

import com.company.core.test.JobRepository;
import com.company.core.test.StandInTenant;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.company.core.test.JobRepository.assertCompleted;
import static com.company.core.test.JobRepository.run;
import static com.company.core.test.StandInTenant.office365;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Teams jobs through Main against the Microsoft 365 stand-in (the team Project Falcon) on a SaaS
 * repository in the local PostgreSQL. Each test backs up into a backup of its own.
 */
class TeamsJobsTest {
    /**
     * Used both as the mailbox the backup covers and in the Graph path of the channel.
     */
    private static final String TEAM = "f6b8d0e2-0000-4000-8000-000000000020";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Static, so one folder is shared by all tests. It holds the tenant copy, the repository and
     * the job logs.
     */
    @TempDir
    static Path temp;
    private static StandInTenant tenant;
    private static JobRepository repository;

    @BeforeAll
    static void start() throws Exception {
        // The tenant is copied so that edits to its JSON files never reach the source data.
        tenant = StandInTenant.copy(temp.resolve("tenant"));
        repository = JobRepository.create("teams-repo", temp);
    }

    @AfterAll
    static void stop() throws Exception {
        // The repository is deleted before the tenant is closed.
        repository.delete();
        tenant.close();
    }

    @Test
    void backupFullThenIncremental() throws Exception {
        assertCompleted(backup("backup", "backup-1"));
        // ORDER BY 1 sorts the ids as text. Six messages are expected in the first, full backup.
        assertEquals(List.of("1796115600000", "1796117400000", "1796205600000", "1796212800000", "1796475600000", "1796544000000"),
                repository.column("SELECT m.\"ExternalChatMessageId\" FROM \"Office365ChatMessages\" m JOIN \"Points\" p ON p.\"PointId\" = m.\"PointId\""
                        + " WHERE p.\"DirectorId\" = 'backup-1' ORDER BY 1"));
        assertEquals(2, blobs("backup-1", "office365_team_chat_message_pack_content.blob").size());
        List<String> bodies = blobs("backup-1", "office365_team_chat_message_content.blob");
        // The blob stores the body as JSON, so its quote appears as \". The check proves the image
        // was inlined as a data URI. The failure message lists every body.
        assertTrue(bodies.stream().anyMatch(body -> body.contains("src=\\\"data:image/png;base64,iVBORw0KGgo")), String.join("\n", bodies));

        ObjectNode falcon = (ObjectNode) JSON.readTree(tenant.resolve("groups/project-falcon.json").toFile());
        for (JsonNode channel : falcon.get("team").get("channels")) {
            if (channel.get("displayName").asText().equals("Design")) {
                // The new message copies the channel's first message without replies, then takes a
                // new id, current times and a new HTML body.
                ObjectNode message = channel.get("messages").get(0).deepCopy();
                message.remove("replies");
                message.put("id", "1796900000000").put("createdDateTime", Instant.now().toString())
                        .put("lastModifiedDateTime", Instant.now().toString())
                        .putObject("body").put("contentType", "html").put("content", "<p>The final palette is attached.</p>");
                ((com.fasterxml.jackson.databind.node.ArrayNode) channel.get("messages")).add(message);
            }
        }
        JSON.writeValue(tenant.resolve("groups/project-falcon.json").toFile(), falcon);
        Thread.sleep(300);
        // The second backup's point should hold only the added message. BodyText is the body with
        // its tags removed.
        assertCompleted(backup("backup", "backup-2"));
        assertEquals(List.of("The final palette is attached."),
                repository.column("SELECT m.\"BodyText\" FROM \"Office365ChatMessages\" m JOIN \"Points\" p ON p.\"PointId\" = m.\"PointId\""
                        + " WHERE p.\"DirectorId\" = 'backup-2'"));
    }

    @Test
    void recoverChannelAddsHtmlFileAndTab() throws Exception {
        assertCompleted(backup("recover", "recover-1"));
        // Builds the object path "/Office365Teams:<team>/Office365Channels:<channel>" for the
        // General channel of the recover-1 point.
        String channel = repository.column("SELECT '/Office365Teams:' || t.\"TeamId\" || '/Office365Channels:' || c.\"ChannelId\" FROM \"Office365Channels\" c"
                + " JOIN \"Office365Teams\" t ON t.\"PointId\" = c.\"PointId\" JOIN \"Points\" p ON p.\"PointId\" = c.\"PointId\""
                + " WHERE p.\"DirectorId\" = 'recover-1' AND c.\"DisplayName\" = 'General'").get(0);
        Request.Builder request = repository.request("recover-general", EntryType.O365_TEAMS, Command.RECOVER).setSource(repository.point("recover", "recover-1"));
        request.getOlrBuilder().addExportsBuilder().addObjects(channel);
        // Recovers into the original channel and renames on a name clash.
        request.getJavaBuilder().getRecoveryBuilder().setType("ORIGINAL").setOverwriteBehavior("RENAME");
        assertCompleted(run(request));
        Request.Builder unknown = request.clone().setId("recover-unknown");
        // replaceAll swaps everything after "Channels:" for "none", so the same request must fail
        // with an unknown-object log entry.
        unknown.getOlrBuilder().getExportsBuilder(0).setObjects(0, channel.replaceAll("Channels:.*", "Channels:none"));
        assertEquals(Status.State.FAILED, run(unknown).getState());
        assertTrue(Files.readString(temp.resolve("logs/O365_TEAMS_RECOVER_recover-unknown_FAILED.log")).contains("Unknown vid \"Office365Channels:none\""));

        String channelPath = "teams/" + TEAM + "/channels/19:falcon-general@thread.tacv2";
        JsonNode tab = null;
        // The last tab whose name starts with "Posts_" wins. If there is none, tab stays null and
        // the next line throws.
        for (JsonNode each : tenant.graph(channelPath + "/tabs?$expand=teamsApp").get("value")) {
            if (each.get("displayName").asText().startsWith("Posts_")) {
                tab = each;
            }
        }
        assertEquals("com.microsoft.teamspace.tab.web", tab.get("teamsApp").get("id").asText());
        String url = tab.get("configuration").get("contentUrl").asText();
        // The tab points at an HTML file named like the tab, in the channel's "General" folder of
        // the team drive.
        assertTrue(url.endsWith("/General/" + tab.get("displayName").asText() + ".html"), url);
        String html = new String(tenant.content("drives/b!falcon-documents-0020/root:/General/" + tab.get("displayName").asText() + ".html:/content"),
                StandardCharsets.UTF_8);
        int december2 = html.indexOf("<div class=\"date\">Wednesday, December 2, 2026</div>");
        int whiteboard = html.indexOf("Whiteboard from today:");
        int december1 = html.indexOf("<div class=\"date\">Tuesday, December 1, 2026</div>");
        int welcome = html.indexOf("Welcome to Project Falcon!");
        // Every index must be found and strictly increasing. Days therefore run newest first, each
        // separator before its own messages.
        assertTrue(december2 >= 0 && december2 < whiteboard && whiteboard < december1 && december1 < welcome, html);
        // split with limit -1 keeps trailing parts, so parts minus one is the number of
        // separators: exactly two.
        assertEquals(2, html.split("<div class=\"date\">", -1).length - 1, html);
        assertTrue(html.contains("Thanks, glad to be on board.") && html.contains("src=\"data:image/png;base64,"), html);
    }

    @Test
    void backupStoresAGuestAsAMember() throws Exception {
        Path file = tenant.resolve("groups/project-falcon.json");
        // The original bytes are kept so the finally block can restore the file even when the
        // backup fails, which keeps other tests on the unchanged tenant.
        byte[] original = Files.readAllBytes(file);
        ObjectNode falcon = (ObjectNode) JSON.readTree(original);
        ((ObjectNode) falcon.get("team").get("members").get(1)).putArray("roles").add("guest");
        try {
            JSON.writeValue(file.toFile(), falcon);
            Thread.sleep(300);
            assertCompleted(backup("guest", "guest-1"));
        } finally {
            Files.write(file, original);
        }
        // The member marked as a guest is still expected with user type "M".
        assertEquals(List.of("M"), repository.column("SELECT u.\"Type\" FROM \"Office365Users\" u JOIN \"Points\" p ON p.\"PointId\" = u.\"PointId\""
                + " WHERE p.\"DirectorId\" = 'guest-1' AND u.\"ExternalUserId\" = 'b2d4f6a8-0000-4000-8000-000000000002'"));
    }

    /**
     * The request id is "<backup>-<point>". The source names TEAM as its only mailbox, and the
     * target point has its Office 365 part cleared.
     */
    private static Status backup(String backup, String point) throws Exception {
        return run(repository.request(backup + "-" + point, EntryType.O365_TEAMS, Command.BACKUP)
                .setSource(Request.Endpoint.newBuilder().setOffice365(office365().addMailboxes(TEAM)))
                .setTarget(repository.point(backup, point).clearOffice365()));
    }

    /**
     * Content of the point's blobs of the given file name (the blob folders are named by row id).
     */
    private static List<String> blobs(String point, String fileName) throws Exception {
        // Only the first point row found for the DirectorId is used.
        List<String> ids = repository.column("SELECT \"PointId\" FROM \"Points\" WHERE \"DirectorId\" = '" + point + "'");
        List<String> rowIds = new ArrayList<>(repository.column("SELECT \"ChatMessageId\" FROM \"Office365ChatMessages\" WHERE \"PointId\" = '" + ids.get(0) + "'"));
        // Blob folders are named by row id, so both message ids and channel metadata ids are
        // collected.
        rowIds.addAll(repository.column("SELECT \"ChannelMetadataId\" FROM \"Office365ChannelMetadata\" WHERE \"PointId\" = '" + ids.get(0) + "'"));
        List<String> contents = new ArrayList<>();
        // Walks the whole repository tree and keeps files with the given name whose parent folder
        // is one of those ids.
        try (Stream<Path> paths = Files.walk(repository.path())) {
            for (Path path : paths.filter(path -> path.getFileName().toString().equals(fileName)
                    && rowIds.contains(path.getParent().getFileName().toString())).toList()) {
                contents.add(Files.readString(path));
            }
        }
        return contents;
    }
}
