package com.company.office365.teams;

import com.company.core.Main;
import com.company.stubs.m365.M365StandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.util.JsonFormat;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Teams jobs through Main against the Microsoft 365 stand-in (the team Project Falcon) on a SaaS
 * repository in the local PostgreSQL. Each test backs up into a backup of its own.
 */
class TeamsJobsTest {
    private static final String TEAM = "f6b8d0e2-0000-4000-8000-000000000020";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    @TempDir
    static Path temp;
    private static Path tenant;
    private static M365StandIn standIn;
    private static String graph;

    @BeforeAll
    static void start() throws Exception {
        tenant = temp.resolve("tenant");
        try (Stream<Path> files = Files.walk(Path.of("../stubs/tenant"))) {
            for (Path file : files.toList()) {
                Files.copy(file, tenant.resolve(Path.of("../stubs/tenant").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        standIn = new M365StandIn(0, tenant);
        String base = "http://127.0.0.1:" + standIn.getPort();
        graph = base + "/v1.0/";
        System.setProperty("graph.url", base);
        System.setProperty("outlook.oauth.login.uri", base + "/%s/oauth2/v2.0/token");
        System.setProperty("tempPath", temp.resolve("tmp").toString());
        System.setProperty("logPath", temp.resolve("logs").toString());
        System.setProperty("saas.jdbc.url", String.format("jdbc:postgresql://%s:%s/postgres",
                System.getenv().getOrDefault("PGHOST", "127.0.0.1"), System.getenv().getOrDefault("PGPORT", "5432")));
        System.setProperty("saas.jdbc.user", System.getenv().getOrDefault("PGUSER", "postgres"));
        System.setProperty("saas.jdbc.password", System.getenv().getOrDefault("PGPASSWORD", "postgres"));
        Request.Builder init = request("init", EntryType.REPOSITORY, Command.INIT_ENDPOINT);
        init.getSourceBuilder().getRepositoryBuilder().setFlags(1).setOptions("SAAS_REPOSITORY");
        assertCompleted(run(init));
    }

    @AfterAll
    static void stop() throws Exception {
        run(request("drop", EntryType.REPOSITORY, Command.DELETE_REPOSITORY));
        standIn.close();
    }

    @Test
    void backupFullThenIncremental() throws Exception {
        assertCompleted(backup("backup", "backup-1"));
        assertEquals(List.of("1796115600000", "1796117400000", "1796205600000", "1796212800000", "1796475600000", "1796544000000"),
                strings("SELECT m.\"ExternalChatMessageId\" FROM \"Office365ChatMessages\" m JOIN \"Points\" p ON p.\"PointId\" = m.\"PointId\""
                        + " WHERE p.\"DirectorId\" = 'backup-1' ORDER BY 1"));
        assertEquals(2, blobs("backup-1", "office365_team_chat_message_pack_content.blob").size());
        List<String> bodies = blobs("backup-1", "office365_team_chat_message_content.blob");
        assertTrue(bodies.stream().anyMatch(body -> body.contains("src=\\\"data:image/png;base64,iVBORw0KGgo")), String.join("\n", bodies));

        ObjectNode falcon = (ObjectNode) JSON.readTree(tenant.resolve("groups/project-falcon.json").toFile());
        for (JsonNode channel : falcon.get("team").get("channels")) {
            if (channel.get("displayName").asText().equals("Design")) {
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
        assertCompleted(backup("backup", "backup-2"));
        assertEquals(List.of("The final palette is attached."),
                strings("SELECT m.\"BodyText\" FROM \"Office365ChatMessages\" m JOIN \"Points\" p ON p.\"PointId\" = m.\"PointId\""
                        + " WHERE p.\"DirectorId\" = 'backup-2'"));
    }

    @Test
    void recoverChannelAddsHtmlFileAndTab() throws Exception {
        assertCompleted(backup("recover", "recover-1"));
        String channel = strings("SELECT '/Office365Teams:' || t.\"TeamId\" || '/Office365Channels:' || c.\"ChannelId\" FROM \"Office365Channels\" c"
                + " JOIN \"Office365Teams\" t ON t.\"PointId\" = c.\"PointId\" JOIN \"Points\" p ON p.\"PointId\" = c.\"PointId\""
                + " WHERE p.\"DirectorId\" = 'recover-1' AND c.\"DisplayName\" = 'General'").get(0);
        Request.Builder request = request("recover-general", EntryType.O365_TEAMS, Command.RECOVER).setSource(point("recover", "recover-1"));
        request.getOlrBuilder().addExportsBuilder().addObjects(channel);
        request.getJavaBuilder().getRecoveryBuilder().setType("ORIGINAL").setOverwriteBehavior("RENAME");
        assertCompleted(run(request));

        String channelPath = "teams/" + TEAM + "/channels/19:falcon-general@thread.tacv2";
        JsonNode tab = null;
        for (JsonNode each : JSON.readTree(get(channelPath + "/tabs?$expand=teamsApp")).get("value")) {
            if (each.get("displayName").asText().startsWith("Posts_")) {
                tab = each;
            }
        }
        assertEquals("com.microsoft.teamspace.tab.web", tab.get("teamsApp").get("id").asText());
        String url = tab.get("configuration").get("contentUrl").asText();
        assertTrue(url.endsWith("/General/" + tab.get("displayName").asText() + ".html"), url);
        String html = new String(get("drives/b!falcon-documents-0020/root:/General/" + tab.get("displayName").asText() + ".html:/content"),
                StandardCharsets.UTF_8);
        int december2 = html.indexOf("<div class=\"date\">Wednesday, December 2, 2026</div>");
        int whiteboard = html.indexOf("Whiteboard from today:");
        int december1 = html.indexOf("<div class=\"date\">Tuesday, December 1, 2026</div>");
        int welcome = html.indexOf("Welcome to Project Falcon!");
        assertTrue(december2 >= 0 && december2 < whiteboard && whiteboard < december1 && december1 < welcome, html);
        assertTrue(html.contains("Thanks, glad to be on board.") && html.contains("src=\"data:image/png;base64,"), html);
    }

    private static Request.Builder request(String id, EntryType entryType, Command command) {
        return Request.newBuilder().setId(id)
                .setSource(Request.Endpoint.newBuilder().setRepository(repository()))
                .setJava(JavaProtocol.JavaRequest.newBuilder().setEntryType(entryType.getId()).setAction(command.getCode()));
    }

    private static Request.Repository.Builder repository() {
        return Request.Repository.newBuilder().setId("teams-repo").setPath(temp.resolve("repository").toString());
    }

    private static JavaProtocol.Office365Endpoint.Builder office365() {
        return JavaProtocol.Office365Endpoint.newBuilder().setTenantId("7d1e4c52-3f0a-4b8e-9a61-2c5b8f0e1a01")
                .setClientId("5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f").setClientSecret("stand-in-secret");
    }

    private static Request.Endpoint.Builder point(String backup, String point) {
        Request.Endpoint.Builder source = Request.Endpoint.newBuilder().setRepository(repository()).setOffice365(office365());
        source.getBackupBuilder().setId(backup).getSavepointBuilder().setId(point);
        return source;
    }

    private static Status backup(String backup, String point) throws Exception {
        return run(request(backup + "-" + point, EntryType.O365_TEAMS, Command.BACKUP)
                .setSource(Request.Endpoint.newBuilder().setOffice365(office365().addMailboxes(TEAM)))
                .setTarget(point(backup, point).clearOffice365()));
    }

    private static Status run(Request.Builder request) throws Exception {
        String line = JsonFormat.printer().omittingInsignificantWhitespace().print(request) + "\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true, StandardCharsets.UTF_8));
        String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
        Status.Builder status = Status.newBuilder();
        JsonFormat.parser().merge(lines[lines.length - 1], status);
        return status.build();
    }

    private static void assertCompleted(Status status) {
        assertEquals(Status.State.COMPLETED, status.getState(), status.getId() + " error " + status.getError());
    }

    private static List<String> strings(String sql) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(temp.resolve("repository/repository.properties").toFile())) {
            properties.load(in);
        }
        List<String> values = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"),
                properties.getProperty("password")); ResultSet rows = connection.createStatement().executeQuery(sql)) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }

    /**
     * Content of the point's blobs of the given file name (the blob folders are named by row id).
     */
    private static List<String> blobs(String point, String fileName) throws Exception {
        List<String> ids = strings("SELECT \"PointId\" FROM \"Points\" WHERE \"DirectorId\" = '" + point + "'");
        List<String> rowIds = new ArrayList<>(strings("SELECT \"ChatMessageId\" FROM \"Office365ChatMessages\" WHERE \"PointId\" = '" + ids.get(0) + "'"));
        rowIds.addAll(strings("SELECT \"ChannelMetadataId\" FROM \"Office365ChannelMetadata\" WHERE \"PointId\" = '" + ids.get(0) + "'"));
        List<String> contents = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(temp.resolve("repository"))) {
            for (Path path : paths.filter(path -> path.getFileName().toString().equals(fileName)
                    && rowIds.contains(path.getParent().getFileName().toString())).toList()) {
                contents.add(Files.readString(path));
            }
        }
        return contents;
    }

    private static byte[] get(String path) throws Exception {
        HttpResponse<String> token = HTTP.send(HttpRequest.newBuilder(URI.create(graph.replace("/v1.0/", "/contoso.example/oauth2/v2.0/token")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f"
                        + "&client_secret=stand-in-secret&scope=https://graph.microsoft.com/.default")).build(), HttpResponse.BodyHandlers.ofString());
        HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(graph + path.replace("$", "%24")))
                .header("Authorization", "Bearer " + JSON.readTree(token.body()).get("access_token").asText()).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode(), path);
        return response.body();
    }
}
