// Runs the Microsoft 365 stand-in on the example tenant: token roles, paging, delta after a data change, $batch.
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class M365StandInTest {

    private static final String ALICE = "v1.0/users/alice@contoso.example";

    private final HttpClient client = HttpClient.newHttpClient();
    private String base;
    private String bearer;

    @Test
    void tokensPagingDeltaAndBatch(@TempDir Path dir) throws Exception {
        try (Stream<Path> files = Files.walk(Path.of("tenant"))) {
            for (Path file : files.toList()) {
                Files.copy(file, dir.resolve(Path.of("tenant").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        try (M365StandIn standIn = new M365StandIn(0, dir)) {
            base = "http://127.0.0.1:" + standIn.getPort() + "/";
            JsonNode graphRoles = roles("https://graph.microsoft.com/.default");
            assertTrue(graphRoles.toString().contains("\"Mail.ReadWrite\""), graphRoles.toString());
            assertEquals("[\"full_access_as_app\"]", roles("https://outlook.office365.com/.default").toString());

            JsonNode page = get(ALICE + "/mailFolders/inbox/messages?$select=id,subject", "odata.maxpagesize=2");
            assertEquals(2, page.get("value").size());
            JsonNode last = get(page.get("@odata.nextLink").asText(), "odata.maxpagesize=2");
            assertEquals("AAMk-alice-m3", last.get("value").get(0).get("id").asText());
            assertFalse(last.has("@odata.nextLink"));

            JsonNode round = get(ALICE + "/mailFolders/inbox/messages/delta?$select=id,subject", null);
            assertEquals(3, round.get("value").size());
            Path alice = dir.resolve("users/alice.json");
            ObjectNode user = (ObjectNode) TenantData.JSON.readTree(alice.toFile());
            ArrayNode messages = (ArrayNode) user.get("mailFolders").get(0).get("messages");
            ((ObjectNode) messages.get(0)).put("subject", "Quarterly review (moved)");
            messages.remove(1);
            TenantData.JSON.writeValue(alice.toFile(), user);
            List<String> changes = new ArrayList<>();
            get(round.get("@odata.deltaLink").asText(), null).get("value").forEach(m -> changes.add(m.get("id").asText() + ":"
                    + (m.has("@removed") ? m.get("@removed").get("reason").asText() : m.get("subject").asText())));
            assertEquals(List.of("AAMk-alice-m1:Quarterly review (moved)", "AAMk-alice-m2:deleted"), changes);

            String batch = "{\"requests\":[{\"id\":\"1\",\"method\":\"GET\",\"url\":\"/users/alice@contoso.example/contacts/AAMk-alice-c1/photo\"},"
                    + "{\"id\":\"2\",\"method\":\"GET\",\"url\":\"/users/alice@contoso.example/messages/AAMk-alice-m2\"}]}";
            JsonNode responses = send(HttpRequest.newBuilder(URI.create(base + "v1.0/$batch")).header("Authorization", bearer)
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(batch))).get("responses");
            List<String> statuses = new ArrayList<>();
            responses.forEach(r -> statuses.add(r.get("id").asText() + ":" + r.get("status").asInt()));
            assertEquals(List.of("1:200", "2:404"), statuses);
            assertEquals("ErrorItemNotFound", responses.get(1).get("body").get("error").get("code").asText());
        }
    }

    private JsonNode roles(String scope) throws Exception {
        String form = "client_id=5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f&client_secret=stand-in-secret&grant_type=client_credentials&scope=" + scope;
        JsonNode token = send(HttpRequest.newBuilder(URI.create(base + "contoso.example/oauth2/v2.0/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
        if (scope.contains("graph")) {
            bearer = token.get("token_type").asText() + " " + token.get("access_token").asText();
        }
        String payload = token.get("access_token").asText().split("\\.")[1];
        return TenantData.JSON.readTree(Base64.getUrlDecoder().decode(payload)).get("roles");
    }

    private JsonNode get(String url, String prefer) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url.replace("@", "%40")))
                .header("Authorization", bearer);
        if (prefer != null) {
            builder.header("Prefer", prefer);
        }
        return send(builder.GET());
    }

    private JsonNode send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return TenantData.JSON.readTree(response.body());
    }
}
