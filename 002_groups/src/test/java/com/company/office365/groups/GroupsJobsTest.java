package com.company.office365.groups;

import com.company.core.Main;
import com.company.stubs.m365.M365StandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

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

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Groups jobs through Main against the Microsoft 365 stand-in (the Marketing group) on a SaaS
 * repository in the local PostgreSQL; each test backs up into a backup of its own.
 */
class GroupsJobsTest {
    private static final String GROUP = "e5a7c9d1-0000-4000-8000-000000000010";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /** The Planner tasks of the group, each under its plan. */
    private static final List<String> TASKS = List.of("Spring campaign: Book the photographer", "Spring campaign: Print the flyers", "Trade fair: Order the banners");

    @TempDir
    static Path temp;
    private static Path tenant;
    private static M365StandIn standIn;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        tenant = temp.resolve("tenant");
        try (Stream<Path> files = Files.walk(Path.of("../stubs/tenant"))) {
            for (Path file : files.toList()) {
                Files.copy(file, tenant.resolve(Path.of("../stubs/tenant").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        standIn = new M365StandIn(0, tenant);
        base = "http://127.0.0.1:" + standIn.getPort();
        System.setProperty("graph.url", base);
        System.setProperty("outlook.oauth.login.uri", base + "/%s/oauth2/v2.0/token");
        System.setProperty("outlook.ews.url", base + "/EWS/Exchange.asmx");
        System.setProperty("outlook.autodiscover.url", base + "/autodiscover/autodiscover.svc");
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
        assertEquals(List.of("Marketing"), column("SELECT g.\"DisplayName\" FROM \"Office365Groups\" g" + inPoint("g", "backup-1")));
        assertEquals(List.of("Inbox"), column("SELECT f.\"DisplayName\" FROM \"OutlookFolders\" f" + inPoint("f", "backup-1")));
        assertEquals(List.of("AAMk-mkt-p1", "AAMk-mkt-p2", "AAMk-mkt-p3"),
                column("SELECT m.\"ExternalId\" FROM \"OutlookMessages\" m" + inPoint("m", "backup-1") + " ORDER BY 1"));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/marketing-logo.png")),
                blob(column("SELECT g.\"GroupId\" FROM \"Office365Groups\" g" + inPoint("g", "backup-1")).get(0)));
        byte[] attachment = blob(column("SELECT \"AttachmentId\" FROM \"OutlookAttachments\" WHERE \"Name\" = 'campaign-brief.txt'").get(0));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/groups/campaign-brief.txt")), JSON.readTree(attachment).get("contentBytes").binaryValue());
        assertEquals(TASKS, column("SELECT l.\"Title\" || ': ' || t.\"Title\" FROM \"Office365Tasks\" t JOIN \"Office365Plans\" l USING (\"PlanId\")"
                + inPoint("t", "backup-1") + " ORDER BY 1"));
        assertEquals(List.of("campaign-brief.txt"), column("SELECT i.\"Name\" FROM \"Office365DriveItems\" i" + inPoint("i", "backup-1") + " AND i.\"Size\" > 0"));

        ObjectNode group = (ObjectNode) JSON.readTree(tenant.resolve("groups/marketing.json").toFile());
        ObjectNode post = ((ArrayNode) group.get("threads").get(1).get("posts")).addObject();
        post.setAll((ObjectNode) group.get("threads").get(1).get("posts").get(0).deepCopy());
        post.put("id", "AAMk-mkt-p4").put("createdDateTime", "2026-12-01T10:00:00Z").put("lastModifiedDateTime", "2026-12-01T10:00:00Z")
                .put("receivedDateTime", "2026-12-01T10:00:00Z").putObject("body").put("contentType", "html").put("content", "<p>Banners ordered.</p>");
        ((ObjectNode) group.get("plans").get(1).get("tasks").get(0)).put("percentComplete", 50);
        JSON.writeValue(tenant.resolve("groups/marketing.json").toFile(), group);
        Thread.sleep(300);
        assertCompleted(backup("backup", "backup-2"));
        assertEquals(List.of("AAMk-mkt-p4"), column("SELECT m.\"ExternalId\" FROM \"OutlookMessages\" m" + inPoint("m", "backup-2")));
        // The changed task is saved again under the plan row of the first point.
        assertEquals(List.of("Trade fair: Order the banners M"), column("SELECT l.\"Title\" || ': ' || t.\"Title\" || ' ' || t.\"Status\" FROM \"Office365Tasks\" t"
                + " JOIN \"Office365Plans\" l USING (\"PlanId\")" + inPoint("t", "backup-2")));
        assertEquals(List.of(), column("SELECT g.\"GroupId\" FROM \"Office365Groups\" g" + inPoint("g", "backup-2")
                + " UNION ALL SELECT l.\"PlanId\" FROM \"Office365Plans\" l" + inPoint("l", "backup-2")
                + " UNION ALL SELECT i.\"DriveItemId\" FROM \"Office365DriveItems\" i" + inPoint("i", "backup-2")));
    }

    @Test
    void recoverPostsFilesAndTasksIntoANewGroup() throws Exception {
        assertCompleted(backup("recover", "recover-1"));
        List<String> subjects = column("SELECT m.\"Subject\" FROM \"OutlookMessages\" m" + inPoint("m", "recover-1") + " ORDER BY 1");
        Request.Builder recover = request("recover", EntryType.GROUP_MAILBOX, Command.RECOVER).setSource(point("recover", "recover-1"));
        String groupId = column("SELECT g.\"GroupId\" FROM \"Office365Groups\" g" + inPoint("g", "recover-1")).get(0);
        recover.getOlrBuilder().addExportsBuilder().addObjects("").addObjects("Office365Groups:" + groupId + "/OutlookFolders:fake_tasks_folder_id");
        recover.getJavaBuilder().getRecoveryBuilder().setType("ORIGINAL").setOverwriteBehavior("SKIP");
        assertCompleted(run(recover));

        JsonNode target = null;
        for (JsonNode group : graph("groups").get("value")) {
            if (!group.get("id").asText().equals(GROUP) && group.path("displayName").asText().equals("Marketing")) {
                target = group;
            }
        }
        assertTrue(target != null, "the target group is created");
        assertEquals("alice@contoso.example", graph("groups/" + target.get("id").asText() + "/owners").get("value").get(0).get("mail").asText());
        ExchangeService ews = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        ews.setUrl(URI.create(base + "/EWS/Exchange.asmx"));
        ews.setCredentials(new WebCredentials("x", "y"));
        ews.getHttpHeaders().put("Authorization", "Bearer " + token("https://outlook.office365.com/.default"));
        ews.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, "alice@contoso.example"));
        List<String> recovered = new ArrayList<>();
        for (Item item : ews.findItems(new FolderId(WellKnownFolderName.Inbox, new Mailbox(target.get("mail").asText())), new ItemView(50))) {
            recovered.add(item.getSubject());
        }
        assertEquals(subjects, recovered.stream().sorted().toList());
        String targetPath = "groups/" + target.get("id").asText();
        assertEquals("campaign-brief.txt", graph(targetPath + "/drive/root/children").get("value").get(0).get("name").asText());
        List<String> tasks = new ArrayList<>();
        for (JsonNode plan : graph(targetPath + "/planner/plans").get("value")) {
            graph("planner/plans/" + plan.get("id").asText() + "/tasks").get("value").forEach(n -> tasks.add(plan.get("title").asText() + ": " + n.get("title").asText()));
        }
        assertEquals(TASKS, tasks.stream().sorted().toList());
    }

    private static Request.Builder request(String id, EntryType entryType, Command command) {
        return Request.newBuilder().setId(id)
                .setSource(Request.Endpoint.newBuilder().setRepository(repository()))
                .setJava(JavaProtocol.JavaRequest.newBuilder().setEntryType(entryType.getId()).setAction(command.getCode()));
    }

    private static Request.Repository.Builder repository() {
        return Request.Repository.newBuilder().setId("groups-repo").setPath(temp.resolve("repository").toString());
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
        return run(request(backup + "-" + point, EntryType.GROUP_MAILBOX, Command.BACKUP)
                .setSource(Request.Endpoint.newBuilder().setOffice365(office365().addMailboxes(GROUP)))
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

    private static String inPoint(String alias, String point) {
        return " JOIN \"Points\" p ON p.\"PointId\" = " + alias + ".\"PointId\" WHERE p.\"DirectorId\" = '" + point + "'";
    }

    private static List<String> column(String sql) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(temp.resolve("repository/repository.properties").toFile())) {
            properties.load(in);
        }
        List<String> values = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"), properties.getProperty("password"));
             PreparedStatement statement = connection.prepareStatement(sql); ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                values.add(rows.getString(1));
            }
        }
        return values;
    }

    /** The content of the one blob of a row. */
    private static byte[] blob(String rowId) throws Exception {
        try (Stream<Path> paths = Files.walk(temp.resolve("repository"))) {
            return Files.readAllBytes(paths.filter(path -> path.getParent().getFileName().toString().equals(rowId)).findFirst().orElseThrow());
        }
    }

    private static String token(String scope) throws Exception {
        HttpResponse<String> token = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/contoso.example/oauth2/v2.0/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f"
                        + "&client_secret=stand-in-secret&scope=" + scope)).build(), HttpResponse.BodyHandlers.ofString());
        return JSON.readTree(token.body()).get("access_token").asText();
    }

    private static JsonNode graph(String path) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v1.0/" + path))
                .header("Authorization", "Bearer " + token("https://graph.microsoft.com/.default")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), path);
        return JSON.readTree(response.body());
    }
}
