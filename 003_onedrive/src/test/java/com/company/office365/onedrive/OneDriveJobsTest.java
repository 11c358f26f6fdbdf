package com.company.office365.onedrive;

import com.company.core.Main;
import com.company.stubs.m365.M365StandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.protobuf.util.JsonFormat;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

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
    private static final String DRIVE = "b!alice-onedrive-0001";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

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
        System.setProperty("odRecoveryChunkSize", "5000");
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
    void backupFullIncrementalAndRescanAfterGone() throws Exception {
        assertCompleted(backup("backup", "backup-1"));
        Map<String, byte[]> blobs = blobs("backup-1");
        assertEquals(7, blobs.size());
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/sales-2026.csv")), blobs.get("sales-2026.csv"));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/handbook.md")), blobs.get("handbook.md"));
        assertEquals(0, blobs.get("empty.txt").length);

        setNotes("Call the printer vendor on Tuesday.\n");
        assertCompleted(backup("backup", "backup-2"));
        Map<String, byte[]> saved = blobs("backup-2");
        assertEquals(List.of("notes.txt"), List.copyOf(saved.keySet()));
        assertEquals("Call the printer vendor on Tuesday.\n", new String(saved.get("notes.txt"), StandardCharsets.UTF_8));

        editTenant("tenant.json", t -> t.put("driveDeltaTokenMaxAgeSeconds", 1));
        try {
            Thread.sleep(1500);
            assertCompleted(backup("backup", "backup-3"));
        } finally {
            editTenant("tenant.json", t -> t.remove("driveDeltaTokenMaxAgeSeconds"));
        }
        assertTrue(Files.readString(temp.resolve("logs/USER_ONE_DRIVE_BACKUP_backup-backup-3_COMPLETED.log"))
                .contains("Start a full scan"));
        assertEquals(0, blobs("backup-3").size());
    }

    @Test
    void openListsTheDrive() throws Exception {
        assertCompleted(backup("open", "open-1"));
        Status status = run(request("open-list", EntryType.USER_ONE_DRIVE, Command.OPEN_EXCHANGE).setSource(point("open", "open-1")));
        assertCompleted(status);
        List<JavaProtocol.Office365Info.DriveItem> drives = status.getJava().getOffice365().getOneDrive().getDriveList();
        assertEquals(1, drives.size());
        assertEquals("OneDrive", drives.get(0).getName());
        assertTrue(drives.get(0).getId().startsWith("Office365Drives:"));
    }

    @Test
    void searchFindsItemsByNameAndBrowsesAFolder() throws Exception {
        assertCompleted(backup("search", "search-1"));
        Map<String, String> csv = search("search", "search-1", "", "csv");
        assertEquals(List.of("budget.csv", "sales-2026.csv"), csv.keySet().stream().sorted().toList());
        Map<String, String> all = search("search", "search-1", drive("search", "search-1"), "");
        assertEquals(10, all.size());
        Map<String, String> documents = search("search", "search-1", all.get("Documents"), "");
        assertEquals(List.of("Reports", "agenda.txt", "handbook.md"), documents.keySet().stream().sorted().toList());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void recoverFolderAndFilesToOriginalAndAnotherDrive() throws Exception {
        assertCompleted(backup("recover", "recover-1"));
        Map<String, String> items = search("recover", "recover-1", drive("recover", "recover-1"), "");
        String reports = graph + "drives/" + DRIVE + "/items/01ALICE0REPORTS";
        assertEquals(204, HTTP.send(graphRequest(reports).DELETE().build(), HttpResponse.BodyHandlers.discarding()).statusCode());

        assertCompleted(recover("recover-folder", items.get("Reports"), "SKIP", null));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/sales-2026.csv")),
                content("drives/" + DRIVE + "/root:/Documents/Reports/sales-2026.csv:/content"));
        assertEquals(List.of("budget.csv", "sales-2026.csv"), children("drives/" + DRIVE + "/root:/Documents/Reports:"));

        List<String> root = children("drives/" + DRIVE + "/root");
        assertCompleted(recover("recover-skip", items.get("empty.txt"), "SKIP", null));
        assertEquals(root, children("drives/" + DRIVE + "/root"));
        assertCompleted(recover("recover-rename", items.get("handbook.md"), "RENAME", null));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/handbook.md")),
                content("drives/" + DRIVE + "/root:/Documents/handbook%20(1).md:/content"));
        String agenda = JSON.readTree(content("drives/" + DRIVE + "/root:/Documents/agenda.txt:")).get("id").asText();
        assertCompleted(recover("recover-overwrite", items.get("agenda.txt"), "OVERWRITE", null));
        assertNotEquals(agenda, JSON.readTree(content("drives/" + DRIVE + "/root:/Documents/agenda.txt:")).get("id").asText());

        assertCompleted(recover("recover-other", items.get("Documents"), "RENAME", "bob@contoso.example"));
        assertEquals(List.of("Reports", "agenda.txt", "handbook.md"), children("users/bob@contoso.example/drive/root:/Documents:"));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/drive/sales-2026.csv")),
                content("users/bob@contoso.example/drive/root:/Documents/Reports/sales-2026.csv:/content"));
    }

    @Test
    void deleteOfTheOlderPointKeepsTheNewerWhole() throws Exception {
        assertCompleted(backup("delete", "delete-1"));
        setNotes("Call the printer vendor on Wednesday.\n");
        assertCompleted(backup("delete", "delete-2"));
        long blobFiles = blobFiles();
        Request.Builder delete = request("delete-old", EntryType.USER_ONE_DRIVE, Command.DELETE_OBJECT);
        delete.getSourceBuilder().getBackupBuilder().setId("delete").addPoints("delete-1");
        assertCompleted(run(delete));

        assertEquals(0, count("SELECT COUNT(*) FROM \"Points\" WHERE \"DirectorId\" = 'delete-1'"));
        Map<String, String> all = search("delete", "delete-2", drive("delete", "delete-2"), "");
        assertEquals(10, all.size());
        assertEquals(7, blobs("delete-2").size());
        assertEquals(blobFiles - 1, blobFiles(), "the older notes.txt goes with its content");
        assertCompleted(recover("delete-recover", all.get("Photos"), "RENAME", "bob@contoso.example", "delete", "delete-2"));
        assertArrayEquals(Files.readAllBytes(tenant.resolve("files/dana-photo.png")),
                content("users/bob@contoso.example/drive/root:/Photos/portrait.png:/content"));
    }

    private static Request.Builder request(String id, EntryType entryType, Command command) {
        return Request.newBuilder().setId(id)
                .setSource(Request.Endpoint.newBuilder().setRepository(repository()))
                .setJava(JavaProtocol.JavaRequest.newBuilder().setEntryType(entryType.getId()).setAction(command.getCode()));
    }

    private static Request.Repository.Builder repository() {
        return Request.Repository.newBuilder().setId("drive-repo").setPath(temp.resolve("repository").toString());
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
        Request.Builder request = request(backup + "-" + point, EntryType.USER_ONE_DRIVE, Command.BACKUP)
                .setSource(Request.Endpoint.newBuilder().setOffice365(office365().addMailboxes(DRIVE)))
                .setTarget(point(backup, point).clearOffice365());
        return run(request);
    }

    private static Status recover(String id, String vid, String behavior, String target) throws Exception {
        return recover(id, vid, behavior, target, "recover", "recover-1");
    }

    private static Status recover(String id, String vid, String behavior, String target, String backup, String point) throws Exception {
        Request.Builder request = request(id, EntryType.USER_ONE_DRIVE, Command.RECOVER).setSource(point(backup, point));
        request.getOlrBuilder().addExportsBuilder().addObjects(vid);
        JavaProtocol.JavaRequest.Recovery.Builder recovery = request.getJavaBuilder().getRecoveryBuilder()
                .setType("ORIGINAL").setOverwriteBehavior(behavior);
        if (target != null) {
            recovery.setTarget(target);
        }
        return run(request);
    }

    private static String drive(String backup, String point) throws Exception {
        Status status = run(request(backup + "-" + point + "-open", EntryType.USER_ONE_DRIVE, Command.OPEN_EXCHANGE).setSource(point(backup, point)));
        return status.getJava().getOffice365().getOneDrive().getDrive(0).getId();
    }

    private static int searches;

    /**
     * Name to vid path of the items found under the folder (a drive or folder vid path, or "").
     */
    private static Map<String, String> search(String backup, String point, String folder, String pattern) throws Exception {
        Request.Builder request = request("search-" + ++searches, EntryType.USER_ONE_DRIVE, Command.SEARCH_EXCHANGE)
                .setSource(point(backup, point));
        request.getOlrBuilder().getSearchBuilder().setFolder(folder)
                .addMessages(OlrProtocol.ExchangeSearch.StringFilter.newBuilder().setKey("name").setPattern(pattern));
        Status status = run(request);
        assertCompleted(status);
        return status.getJava().getOffice365().getOneDrive().getDriveList().stream()
                .filter(item -> item.getId().contains("Office365DriveItems:"))
                .collect(Collectors.toMap(JavaProtocol.Office365Info.DriveItem::getName, JavaProtocol.Office365Info.DriveItem::getId));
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

    private interface Edit {
        void apply(ObjectNode node);
    }

    private static void editTenant(String file, Edit edit) throws Exception {
        ObjectNode node = (ObjectNode) JSON.readTree(tenant.resolve(file).toFile());
        edit.apply(node);
        JSON.writeValue(tenant.resolve(file).toFile(), node);
        Thread.sleep(300);
    }

    private static void setNotes(String content) throws Exception {
        editTenant("users/alice.json", alice -> {
            for (JsonNode item : alice.get("drive").get("root").get("children")) {
                if (item.get("name").asText().equals("notes.txt")) {
                    ((ObjectNode) item).put("content", content).put("lastModifiedDateTime", java.time.Instant.now().toString());
                }
            }
        });
    }

    private static long blobFiles() throws Exception {
        try (Stream<Path> paths = Files.walk(temp.resolve("repository"))) {
            return paths.filter(path -> path.toString().endsWith(".blob")).count();
        }
    }

    private static Connection connect() throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(temp.resolve("repository/repository.properties").toFile())) {
            properties.load(in);
        }
        return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"), properties.getProperty("password"));
    }

    private static long count(String sql) throws Exception {
        try (Connection connection = connect(); ResultSet rows = connection.createStatement().executeQuery(sql)) {
            rows.next();
            return rows.getLong(1);
        }
    }

    /**
     * Name to stored content of the files the point holds itself (after a delete, what moved into it).
     */
    private static Map<String, byte[]> blobs(String point) throws Exception {
        List<String[]> files = new ArrayList<>();
        try (Connection connection = connect(); ResultSet rows = connection.createStatement().executeQuery(
                "SELECT i.\"DriveItemId\", i.\"Name\" FROM \"Office365DriveItems\" i JOIN \"Points\" p ON p.\"PointId\" = i.\"PointId\""
                        + " WHERE NOT i.\"Container\" AND p.\"DirectorId\" = '" + point + "'")) {
            while (rows.next()) {
                files.add(new String[]{rows.getString(1), rows.getString(2)});
            }
        }
        Map<String, byte[]> blobs = new java.util.TreeMap<>();
        for (String[] file : files) {
            try (Stream<Path> paths = Files.walk(temp.resolve("repository"))) {
                Path blob = paths.filter(path -> path.getParent().getFileName().toString().equals(file[0]))
                        .findFirst().orElseThrow(() -> new AssertionError("no blob of " + file[1]));
                blobs.put(file[1], Files.readAllBytes(blob));
            }
        }
        return blobs;
    }

    private static HttpRequest.Builder graphRequest(String url) throws Exception {
        HttpResponse<String> token = HTTP.send(HttpRequest.newBuilder(URI.create(graph.replace("/v1.0/", "/contoso.example/oauth2/v2.0/token")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f"
                        + "&client_secret=stand-in-secret&scope=https://graph.microsoft.com/.default")).build(), HttpResponse.BodyHandlers.ofString());
        return HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + JSON.readTree(token.body()).get("access_token").asText());
    }

    private static byte[] content(String path) throws Exception {
        HttpResponse<byte[]> response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                .send(graphRequest(graph + path).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode(), path);
        return response.body();
    }

    private static List<String> children(String path) throws Exception {
        List<String> names = new ArrayList<>();
        JSON.readTree(content(path + "/children")).get("value").forEach(item -> names.add(item.get("name").asText()));
        return names.stream().sorted().toList();
    }
}
