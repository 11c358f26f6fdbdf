// Runs the Microsoft 365 stand-in on the example tenant for OneDrive, Teams and group conversations.
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphWorkloadsTest {

    private static final String DRIVE = "v1.0/drives/b!alice-onedrive-0001";
    private static final String TEAM = "v1.0/teams/f6b8d0e2-0000-4000-8000-000000000020";
    private static final String GROUP = "beta/groups/e5a7c9d1-0000-4000-8000-000000000010";

    private final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
    private String base;
    private String bearer;

    @Test
    void driveDeltaChunkedUploadAndResync(@TempDir Path dir) throws Exception {
        try (M365StandIn standIn = start(dir)) {
            Map<String, String> full = new TreeMap<>();
            String deltaLink = deltaRound(DRIVE + "/root/delta?$top=4&$select=id,name,file,folder", full);
            assertEquals(11, full.size(), full.toString());

            byte[] data = new byte[10_000];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (i * 31 + 7);
            }
            JsonNode session = json(send(request(DRIVE + "/items/01ALICE0REPORTS:/q4.bin:/createUploadSession")
                    .PUT(HttpRequest.BodyPublishers.ofString("{\"item\":{\"name\":\"q4.bin\"}}")), 200));
            HttpResponse<byte[]> chunk = null;
            for (int off = 0; off < data.length; off += 4096) {
                int end = Math.min(data.length, off + 4096);
                chunk = send(HttpRequest.newBuilder(URI.create(session.get("uploadUrl").asText()))
                        .header("Content-Range", "bytes " + off + "-" + (end - 1) + "/" + data.length)
                        .PUT(HttpRequest.BodyPublishers.ofByteArray(Arrays.copyOfRange(data, off, end))), end < data.length ? 202 : 201);
                if (end < data.length) {
                    assertEquals(end + "-", json(chunk).get("nextExpectedRanges").get(0).asText());
                }
            }
            JsonNode uploaded = json(chunk);
            assertEquals(data.length, uploaded.get("size").asInt());
            HttpResponse<byte[]> part = send(HttpRequest.newBuilder(URI.create(uploaded.get("@microsoft.graph.downloadUrl").asText()))
                    .header("Range", "bytes=5000-5999"), 206);
            assertArrayEquals(Arrays.copyOfRange(data, 5000, 6000), part.body());
            assertArrayEquals(data, send(request(DRIVE + "/items/" + uploaded.get("id").asText() + "/content"), 200).body());
            send(request(DRIVE + "/items/01ALICE0NOTES").DELETE(), 204);

            Map<String, String> changes = new TreeMap<>();
            deltaRound(deltaLink, changes);
            assertEquals(new TreeMap<>(Map.of("01ALICE0ROOT", "changed", "01ALICE0DOCS", "changed", "01ALICE0REPORTS", "changed",
                    uploaded.get("id").asText(), "changed", "01ALICE0NOTES", "deleted")), changes);
            String unknown = deltaLink.replaceAll("deltatoken=[^&]*", "deltatoken=bm90LWEtdG9rZW4");
            assertEquals("resyncRequired", json(send(request(unknown), 410)).get("error").get("code").asText());
        }
    }

    @Test
    void teamMessagesFilteredByLastModified(@TempDir Path dir) throws Exception {
        try (M365StandIn standIn = start(dir)) {
            JsonNode all = get(TEAM + "/channels/getAllMessages?$top=1000&model=B").get("value");
            assertEquals(7, all.size());
            String filter = URLEncoder.encode("lastModifiedDateTime gt 2026-12-05T13:00:00Z and lastModifiedDateTime lt 2027-01-01T00:00:00Z",
                    StandardCharsets.UTF_8);
            JsonNode recent = get(TEAM + "/channels/getAllMessages?$top=1000&model=B&$filter=" + filter).get("value");
            assertEquals(1, recent.size());
            assertEquals("1796475600000", recent.get(0).get("replyToId").asText());

            String body = null;
            for (JsonNode message : all) {
                body = message.get("body").get("content").asText().contains("hostedContents") ? message.get("body").get("content").asText() : body;
            }
            Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(String.valueOf(body));
            assertTrue(src.find(), body);
            assertArrayEquals(Files.readAllBytes(dir.resolve("files/groups/whiteboard.png")), send(request(src.group(1)), 200).body());
        }
    }

    @Test
    void groupThreadsPagedWithSkip(@TempDir Path dir) throws Exception {
        try (M365StandIn standIn = start(dir)) {
            JsonNode first = get(GROUP + "/threads?$top=1&$select=id,topic,hasAttachments");
            assertEquals("AAQk-mkt-t1", first.get("value").get(0).get("id").asText());
            assertTrue(first.get("value").get(0).get("hasAttachments").asBoolean());
            String next = first.get("@odata.nextLink").asText();
            assertTrue(next.contains("$skip=1") && next.contains("$top=1"), next);
            JsonNode second = get(next);
            assertEquals("AAQk-mkt-t2", second.get("value").get(0).get("id").asText());
            assertFalse(second.has("@odata.nextLink"));

            String expand = URLEncoder.encode("singleValueExtendedProperties($filter=(Id eq 'Long 0xe08')),attachments", StandardCharsets.UTF_8);
            JsonNode post = get(GROUP + "/threads/AAQk-mkt-t1/posts?$expand=" + expand).get("value").get(0);
            byte[] brief = Files.readAllBytes(dir.resolve("files/groups/campaign-brief.txt"));
            assertArrayEquals(brief, Base64.getDecoder().decode(post.get("attachments").get(0).get("contentBytes").asText()));
            assertTrue(post.get("singleValueExtendedProperties").get(0).get("value").asLong() > brief.length);
        }
    }

    /** Reads a delta round's pages into id -> "changed" / "deleted"; returns the delta link. */
    private String deltaRound(String url, Map<String, String> items) throws Exception {
        JsonNode page = get(url);
        page.get("value").forEach(item -> items.put(item.get("id").asText(), item.has("deleted") ? "deleted" : "changed"));
        return page.has("@odata.nextLink") ? deltaRound(page.get("@odata.nextLink").asText(), items) : page.get("@odata.deltaLink").asText();
    }

    private M365StandIn start(Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(Path.of("tenant"))) {
            for (Path file : files.toList()) {
                Files.copy(file, dir.resolve(Path.of("tenant").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        M365StandIn standIn = new M365StandIn(0, dir);
        base = "http://127.0.0.1:" + standIn.getPort() + "/";
        String form = "client_id=5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f&client_secret=stand-in-secret&grant_type=client_credentials"
                + "&scope=https://graph.microsoft.com/.default";
        JsonNode token = json(send(HttpRequest.newBuilder(URI.create(base + "contoso.example/oauth2/v2.0/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)), 200));
        bearer = "Bearer " + token.get("access_token").asText();
        return standIn;
    }

    private HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url.replace(" ", "%20")))
                .header("Authorization", bearer);
    }

    private JsonNode get(String url) throws Exception {
        return json(send(request(url), 200));
    }

    private HttpResponse<byte[]> send(HttpRequest.Builder request, int status) throws Exception {
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(status, response.statusCode(), new String(response.body(), StandardCharsets.UTF_8));
        return response;
    }

    private static JsonNode json(HttpResponse<byte[]> response) throws Exception {
        return TenantData.JSON.readTree(response.body());
    }
}
