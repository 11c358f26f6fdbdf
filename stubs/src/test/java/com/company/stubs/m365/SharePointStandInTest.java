// Runs the Microsoft 365 stand-in on the example tenant for SharePoint through Graph and REST.
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class SharePointStandInTest {

    private static final String SITE = "v1.0/sites/contoso.sharepoint.com,5f1e2d3c-0000-4000-8000-0000000000a1,6a2b3c4d-0000-4000-8000-0000000000b1";
    private static final String CAMPAIGNS = "2c4e6a80-0000-4000-8000-0000000000c2";
    private static final String REST_CAMPAIGNS = "sites/marketing/_api/Web/Lists(guid'" + CAMPAIGNS + "')";

    private final HttpClient client = HttpClient.newHttpClient();
    private String base;

    @Test
    void graphListItemsPageWithLookupAndPersonFields() throws Exception {
        try (M365StandIn standIn = start()) {
            String graph = token("https://graph.microsoft.com");
            JsonNode page = json(send(get(SITE + "/lists/" + CAMPAIGNS + "/items?$top=2&$expand=fields($select=Title,Region,Owner,Banner)", graph), 200));
            assertEquals(2, page.get("value").size());
            JsonNode fields = page.get("value").get(0).get("fields");
            assertEquals("Spring launch", fields.get("Title").asText());
            assertEquals("1", fields.get("RegionLookupId").asText());
            assertEquals("North", fields.get("Region").asText());
            assertEquals("Bob Baker", fields.get("Owner").asText());
            assertFalse(fields.has("Budget"));
            assertEquals("spring-banner.png", TenantData.JSON.readTree(fields.get("Banner").asText()).get("fileName").asText());
            JsonNode next = json(send(get(page.get("@odata.nextLink").asText(), graph), 200));
            assertEquals("3", next.get("value").get(0).get("id").asText());
            assertFalse(next.has("@odata.nextLink"));
        }
    }

    @Test
    void verboseItemsPageWithNextAndAttachmentContent() throws Exception {
        try (M365StandIn standIn = start()) {
            String rest = token(base.replaceAll("/$", ""));
            JsonNode d = json(send(get(REST_CAMPAIGNS + "/Items?$top=2&$expand=AttachmentFiles", rest), 200)).get("d");
            assertEquals(2, d.get("results").size());
            JsonNode first = d.get("results").get(0);
            assertEquals("SP.Data.CampaignsListItem", first.get("__metadata").get("type").asText());
            assertEquals(1, first.get("RegionId").asInt());
            assertEquals(7, first.get("OwnerId").asInt());
            JsonNode attachment = first.get("AttachmentFiles").get("results").get(0);
            assertEquals("/sites/marketing/Lists/Campaigns/Attachments/1/agenda.txt", attachment.get("ServerRelativeUrl").asText());
            byte[] content = send(get("sites/marketing/_api/Web/GetFileByServerRelativeUrl('" + attachment.get("ServerRelativeUrl").asText() + "')/$value", rest), 200).body();
            assertArrayEquals(Files.readAllBytes(Path.of("tenant/files/agenda.txt")), content);
            JsonNode last = json(send(get(d.get("__next").asText(), rest), 200)).get("d");
            assertEquals(1, last.get("results").size());
            assertEquals(3, last.get("results").get(0).get("Id").asInt());
            assertFalse(last.has("__next"));
        }
    }

    @Test
    void postedAndMergedItemReadsBackThroughRestAndGraph() throws Exception {
        try (M365StandIn standIn = start()) {
            String rest = token(base.replaceAll("/$", ""));
            JsonNode created = json(send(post(REST_CAMPAIGNS + "/Items", rest,
                    "{\"__metadata\":{\"type\":\"SP.Data.CampaignsListItem\"},\"Title\":\"Restored\",\"RegionId\":2,\"OwnerId\":6}"), 201)).get("d");
            int id = created.get("Id").asInt();
            assertEquals(4, id);
            send(post(REST_CAMPAIGNS + "/Items(" + id + ")", rest, "{\"Status\":\"Done\",\"Budget\":99}").header("X-HTTP-Method", "MERGE"), 204);
            send(post(REST_CAMPAIGNS + "/Items(" + id + ")", rest, "{\"Bogus\":1}").header("X-HTTP-Method", "MERGE"), 400);
            JsonNode item = json(send(get(REST_CAMPAIGNS + "/Items(" + id + ")", rest), 200)).get("d");
            assertEquals("Done", item.get("Status").asText());
            assertEquals(99, item.get("Budget").asInt());
            assertEquals(2, item.get("RegionId").asInt());
            JsonNode fields = json(send(get(SITE + "/lists/" + CAMPAIGNS + "/items/" + id + "?$expand=fields", token("https://graph.microsoft.com")), 200)).get("fields");
            assertEquals("South", fields.get("Region").asText());
            assertEquals("Alice Archer", fields.get("Owner").asText());
            assertEquals("Restored", fields.get("Title").asText());
        }
    }

    private M365StandIn start() throws Exception {
        M365StandIn standIn = new M365StandIn(0, Path.of("tenant"));
        base = "http://127.0.0.1:" + standIn.getPort() + "/";
        return standIn;
    }

    private String token(String resource) throws Exception {
        String form = "client_id=5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f&client_secret=stand-in-secret&grant_type=client_credentials"
                + "&scope=" + resource + "/.default";
        JsonNode token = json(send(HttpRequest.newBuilder(URI.create(base + "contoso.example/oauth2/v2.0/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)), 200));
        return "Bearer " + token.get("access_token").asText();
    }

    private HttpRequest.Builder get(String url, String bearer) {
        return HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url))
                .header("Authorization", bearer).header("Accept", "application/json;odata=verbose");
    }

    private HttpRequest.Builder post(String url, String bearer, String json) {
        return get(url, bearer).header("Content-Type", "application/json;odata=verbose").header("If-Match", "*")
                .POST(HttpRequest.BodyPublishers.ofString(json));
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
