/*
 * Stand-in for the contents of a Microsoft 365 tenant (directory, licences, mailboxes), read from a
 * data folder and read again whenever one of its files changes, so that a change made between two
 * runs shows in the next answers (and in the next delta round).
 *
 * Folder layout:
 *   tenant.json   {"tenantId", "domains": [...], "clientId", "clientSecret", "clientSecretExpired",
 *                  "responseDelayMillis" (optional: each answer waits that long),
 *                  "graph": {"resource", "roles": [...]}, "ews": {"resource", "roles": [...]},
 *                  "publicFolders": [folders with "messages"]} (public folders: EWS only)
 *   users/*.json  one user each: the Graph user fields (id, userPrincipalName, mail, displayName, ...,
 *                 assignedLicenses), "licenseDetails": [...], "mailboxSettings": {...} (absent = no
 *                 mailbox), "mailFolders", "calendars", "contactFolders": folder trees (folders carry
 *                 their Graph fields plus "childFolders" and their items under "messages", "events"
 *                 or "contacts"); "mailRoots" ({"RecoverableItemsRoot": [folders], ...}) holds the
 *                 trees of the mailbox's other roots (ArchiveMsgFolderRoot: the archive); items carry their
 *                 Graph fields plus "attachments", "extendedProperties" ({"String 0x3a2c": "..."}) and an
 *                 optional "itemClass" (e.g. IPM.Post); contacts may name a "photo" file; contact folders
 *                 may hold "contactGroups" ({"id", "displayName", "members": [{"name", "address"}]}, EWS only);
 *                 "drive": the user's OneDrive (see DriveService).
 *   groups/*.json one Microsoft 365 group each: the Graph group fields, "photo" (a file), "owners" and
 *                 "members" (user ids), "threads" (with "posts", posts with "attachments"), "onenote"
 *                 ({"notebooks", "sections"}), "planner" ({"plans": [plans with "buckets" and "tasks"]}),
 *                 "drive" (see DriveService) and "team" (see TeamsService).
 *   any other file: content named by a "file" field (attachment bytes, photos), relative to the
 *                 folder; a "content" text field serves instead of a file for small text.
 */
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

final class TenantData {

    static final ObjectMapper JSON = new ObjectMapper();

    record Snapshot(Path dir, ObjectNode tenant, List<ObjectNode> users, List<ObjectNode> groups) {

        /** A user by id or user principal name, as Graph's users/{id | userPrincipalName}. */
        ObjectNode user(String key) {
            for (ObjectNode user : users) {
                if (key.equalsIgnoreCase(user.path("id").asText()) || key.equalsIgnoreCase(user.path("userPrincipalName").asText())) {
                    return user;
                }
            }
            return null;
        }

        /** A group (and its team) by id. */
        ObjectNode group(String key) {
            for (ObjectNode group : groups) {
                if (key.equalsIgnoreCase(group.path("id").asText())) {
                    return group;
                }
            }
            return null;
        }

        boolean knowsTenant(String key) {
            if (key.equalsIgnoreCase(tenant.path("tenantId").asText())) {
                return true;
            }
            for (JsonNode domain : tenant.path("domains")) {
                if (key.equalsIgnoreCase(domain.asText())) {
                    return true;
                }
            }
            return false;
        }

        /** The bytes of a node's "file" (relative to the folder), its Base64 "contentBytes" or its "content" text. */
        byte[] content(JsonNode node) {
            if (node.hasNonNull("contentBytes")) {
                return java.util.Base64.getDecoder().decode(node.get("contentBytes").asText());
            }
            if (node.hasNonNull("file")) {
                try {
                    return Files.readAllBytes(dir.resolve(node.get("file").asText()));
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
            return node.path("content").asText("").getBytes(StandardCharsets.UTF_8);
        }
    }

    private final Path dir;
    private String fingerprint = "";
    private Snapshot snapshot;

    TenantData(Path dir) {
        this.dir = dir.toAbsolutePath().normalize();
        if (!Files.isRegularFile(this.dir.resolve("tenant.json"))) {
            throw new IllegalArgumentException("No tenant.json in " + this.dir);
        }
        snapshot();
    }

    /** The current tenant; reread when a file of the folder was added, removed or changed. */
    synchronized Snapshot snapshot() {
        String current = fingerprint();
        if (snapshot != null && current.equals(fingerprint)) {
            return snapshot;
        }
        try {
            ObjectNode tenant = (ObjectNode) JSON.readTree(dir.resolve("tenant.json").toFile());
            snapshot = new Snapshot(dir, tenant, readAll("users"), readAll("groups"));
            fingerprint = current;
        } catch (IOException ex) {
            // A file caught in the middle of an edit: keep answering from the last good reading.
            if (snapshot == null) {
                throw new UncheckedIOException(ex);
            }
        }
        return snapshot;
    }

    private List<ObjectNode> readAll(String folder) throws IOException {
        List<ObjectNode> nodes = new ArrayList<>();
        Path sub = dir.resolve(folder);
        if (Files.isDirectory(sub)) {
            try (Stream<Path> files = Files.list(sub)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                    nodes.add((ObjectNode) JSON.readTree(file.toFile()));
                }
            }
        }
        return List.copyOf(nodes);
    }

    private String fingerprint() {
        StringBuilder builder = new StringBuilder();
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                builder.append(file).append(':').append(Files.size(file)).append(':')
                        .append(Files.getLastModifiedTime(file)).append('\n');
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return builder.toString();
    }
}
