/*
 * Stand-in for the group paths of Graph: groups (GET, POST creates a group with an empty drive and
 * the owners / members its @odata.bind names), groups/{g} (beta adds creationOptions), photo
 * (+ $value), threads ($top / $skip paging, $expand=posts($select=...;$top=n)), threads/{t}/posts
 * and single posts ($expand attachments and singleValueExtendedProperties, the
 * size as Long 0xe08), their attachments (+ $value), onenote/{notebooks | sections}, owners,
 * members, and Planner: groups/{g}/planner/plans, planner/plans (POST), planner/plans/{p}
 * (+ buckets, tasks), planner/buckets/{b} (+ tasks), planner/tasks (POST), planner/tasks/{id}.
 * The group drive is DriveService's (groups/{g}/drive).
 *
 * Data: a group file's Graph fields plus "photo" (a file), "owners" / "members" (user ids),
 * "threads": [{"id", "topic", "toRecipients", "ccRecipients", "isLocked", "posts": [posts with
 * "attachments" as for mail]}], "onenote": {"notebooks": [...], "sections": [...]}, "plans":
 * [{"id", "title", "createdDateTime", "buckets": [...], "tasks": [tasks with "bucketId"]}].
 * A thread's hasAttachments, lastDeliveredDateTime, uniqueSenders and preview are computed from
 * its posts.
 */
package com.company.stubs.m365;

import com.company.stubs.m365.M365StandIn.Req;
import com.company.stubs.m365.M365StandIn.Res;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GroupsService {

    private static final Set<String> GROUP_INTERNAL = Set.of("owners", "members", "threads", "posts", "onenote", "plans",
            "buckets", "tasks", "drive", "team");
    private static final Pattern EXPAND_POSTS = Pattern.compile("(?i)posts\\(([^)]*)\\)");

    private final GraphStore store;

    GroupsService(GraphStore store) {
        this.store = store;
    }

    Res handle(TenantData.Snapshot s, Req r, JsonNode claims, List<String> seg) {
        if ("planner".equals(seg.get(0))) {
            return GraphService.hasRole(claims, "Tasks.", "Group.") ? planner(s, r, seg.subList(1, seg.size())) : forbidden();
        }
        boolean onenote = seg.size() > 2 && "onenote".equals(seg.get(2));
        if (!GraphService.hasRole(claims, onenote ? new String[] {"Notes."} : new String[] {"Group.", "Directory."})) {
            return forbidden();
        }
        boolean get = "GET".equals(r.method());
        if (seg.size() == 1) {
            if ("POST".equals(r.method())) {
                return createGroup(s, r);
            }
            return get ? GraphService.page(r, s.groups(), g -> groupView(g, r)) : methodNotAllowed(r);
        }
        ObjectNode group = s.group(seg.get(1));
        if (group == null) {
            return Res.error(404, "Request_ResourceNotFound", "Resource '" + seg.get(1)
                    + "' does not exist or one of its queried reference-property objects are not present.");
        }
        // Every method other than GET on a single group and everything below it gets 405 here.
        // Graph also takes PATCH and DELETE on a group, PUT on its photo, and POST to create
        // threads and replies.
        if (!get) {
            return methodNotAllowed(r);
        }
        if (seg.size() == 2) {
            return Res.json(200, groupView(group, r));
        }
        String what = seg.get(2);
        List<String> rest = seg.subList(3, seg.size());
        switch (what) {
            case "photo" -> {
                return photo(s, group, rest);
            }
            case "owners", "members" -> {
                List<ObjectNode> users = new ArrayList<>();
                group.path(what).forEach(id -> {
                    ObjectNode user = s.user(id.asText());
                    if (user != null) {
                        users.add(user);
                    }
                });
                return rest.isEmpty() ? GraphService.page(r, users, u -> GraphService.finish(userView(u), u, r, tag -> null))
                        : GraphService.badSegment(rest.getFirst());
            }
            case "onenote" -> {
                // Only a onenote collection that is present in the group's data is listed. Graph
                // also serves single items below these collections, such as
                // onenote/notebooks/{id}, which get an error here.
                return rest.size() == 1 && group.path("onenote").has(rest.get(0))
                        ? page(r, group.path("onenote").get(rest.get(0))) : GraphService.badSegment(rest.isEmpty() ? what : rest.get(0));
            }
            case "planner" -> {
                return rest.equals(List.of("plans"))
                        ? GraphService.page(r, nodes(group.path("plans")), p -> GraphService.finish(planView(group, p), p, r, tag -> null))
                        : GraphService.badSegment(rest.isEmpty() ? what : rest.get(0));
            }
            case "threads" -> {
                return threads(s, r, group, rest);
            }
            default -> {
                return GraphService.badSegment(what);
            }
        }
    }

    // ---- groups --------------------------------------------------------------------------------

    private Res createGroup(TenantData.Snapshot s, Req r) {
        ObjectNode body = body(r);
        // Only displayName and mailNickname are checked here. Graph also requires mailEnabled and
        // securityEnabled when a group is created.
        if (body == null || !body.hasNonNull("displayName") || !body.hasNonNull("mailNickname")) {
            return Res.error(400, "Request_BadRequest", "A group needs a displayName and a mailNickname.");
        }
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        String id = UUID.randomUUID().toString();
        ObjectNode group = body.deepCopy();
        group.properties().removeIf(e -> e.getKey().contains("@") || GROUP_INTERNAL.contains(e.getKey()));
        String domain = s.tenant().path("domains").path(0).asText();
        group.put("id", id).put("createdDateTime", now).put("renewedDateTime", now)
                .put("mail", body.get("mailNickname").asText() + "@" + domain);
        if (!group.has("groupTypes")) {
            group.putArray("groupTypes");
        }
        for (String role : List.of("owners", "members")) {
            ArrayNode ids = group.putArray(role);
            body.path(role + "@odata.bind").forEach(bind -> ids.add(bind.asText()
                    .replaceAll("^.*/(users|directoryObjects)[/(']+", "").replaceAll("'?\\)?$", "")));
        }
        // Every created group gets its empty drive at once, whatever its groupTypes say. In Graph
        // only Microsoft 365 groups have a group drive, and it is provisioned by the service
        // rather than in the create call.
        ObjectNode drive = group.putObject("drive").put("id", "b!" + id).put("name", "Documents").put("driveType", "documentLibrary")
                .put("createdDateTime", now).put("lastModifiedDateTime", now);
        drive.putObject("root").put("id", GraphStore.newId("01ROOT")).put("name", "root").put("createdDateTime", now)
                .put("lastModifiedDateTime", now).putArray("children");
        store.addGroup(group);
        return Res.json(201, plain(group));
    }

    /** A group; beta has creationOptions, empty when the data has none. */
    private static ObjectNode groupView(ObjectNode group, Req r) {
        ObjectNode out = plain(group);
        if ("beta".equals(r.version()) && !out.has("creationOptions")) {
            out.putArray("creationOptions");
        }
        return GraphService.finish(out, group, r, tag -> null);
    }

    private static Res photo(TenantData.Snapshot s, ObjectNode group, List<String> rest) {
        if (!group.hasNonNull("photo")) {
            return Res.error(404, "ImageNotFound", "Exception of type 'Microsoft.Fast.Profile.Core.Exception.ImageNotFoundException' was thrown.");
        }
        String file = group.get("photo").asText();
        byte[] bytes = GraphService.read(s, file);
        if (rest.size() == 1) {
            return "$value".equals(rest.get(0)) ? Res.bytes(MimeBuilder.contentTypeOf(file), bytes) : GraphService.badSegment(rest.get(0));
        }
        if (!rest.isEmpty()) {
            return GraphService.badSegment(rest.get(1));
        }
        ObjectNode meta = TenantData.JSON.createObjectNode().put("@odata.mediaContentType", MimeBuilder.contentTypeOf(file));
        BufferedImage image = GraphService.image(bytes);
        if (image != null) {
            meta.put("id", image.getWidth() + "X" + image.getHeight()).put("width", image.getWidth()).put("height", image.getHeight());
        }
        return Res.json(200, meta);
    }

    // ---- conversations -------------------------------------------------------------------------

    private static Res threads(TenantData.Snapshot s, Req r, ObjectNode group, List<String> rest) {
        if (rest.isEmpty()) {
            return GraphService.page(r, nodes(group.path("threads")), t -> threadView(s, r, t));
        }
        ObjectNode thread = TeamsService.byId(group.path("threads"), rest.get(0));
        if (thread == null) {
            return GraphService.notFound();
        }
        if (rest.size() == 1) {
            return Res.json(200, threadView(s, r, thread));
        }
        if (!"posts".equals(rest.get(1))) {
            return GraphService.badSegment(rest.get(1));
        }
        if (rest.size() == 2) {
            return GraphService.page(r, nodes(thread.path("posts")), p -> postView(s, r, thread, p));
        }
        ObjectNode post = TeamsService.byId(thread.path("posts"), rest.get(2));
        if (post == null) {
            return GraphService.notFound();
        }
        if (rest.size() == 3) {
            return Res.json(200, postView(s, r, thread, post));
        }
        if (!"attachments".equals(rest.get(3))) {
            return GraphService.badSegment(rest.get(3));
        }
        if (rest.size() == 4) {
            return GraphService.page(r, nodes(post.path("attachments")), a -> GraphService.attachmentView(s, a, r));
        }
        ObjectNode attachment = TeamsService.byId(post.path("attachments"), rest.get(4));
        if (attachment == null) {
            return GraphService.notFound();
        }
        if (rest.size() == 5) {
            return Res.json(200, GraphService.attachmentView(s, attachment, r));
        }
        return rest.size() == 6 && "$value".equals(rest.get(5)) ? Res.bytes("application/octet-stream", s.content(attachment))
                : GraphService.badSegment(rest.get(5));
    }

    private static ObjectNode threadView(TenantData.Snapshot s, Req r, ObjectNode thread) {
        ObjectNode out = plain(thread);
        boolean attached = false;
        String lastDelivered = "";
        Set<String> senders = new LinkedHashSet<>();
        String preview = "";
        for (JsonNode post : thread.path("posts")) {
            attached |= hasAttachments(post);
            String received = post.path("receivedDateTime").asText("");
            if (received.compareTo(lastDelivered) >= 0) {
                lastDelivered = received;
                preview = text(post);
            }
            senders.add(post.path("from").path("emailAddress").path("name").asText());
        }
        out.put("hasAttachments", attached).put("lastDeliveredDateTime", lastDelivered).put("preview", preview);
        ArrayNode unique = out.putArray("uniqueSenders");
        senders.forEach(unique::add);
        out = GraphService.finish(out, thread, r, tag -> null);
        Matcher expand = r.param("$expand") == null ? null : EXPAND_POSTS.matcher(r.param("$expand"));
        if (expand != null && expand.find()) {
            Map<String, String> options = new LinkedHashMap<>();
            for (String option : expand.group(1).split(";")) {
                int eq = option.indexOf('=');
                if (eq > 0) {
                    options.put(option.substring(0, eq).trim(), option.substring(eq + 1).trim());
                }
            }
            Req sub = new Req("GET", r.version(), r.path(), options, Map.of(), new byte[0], r.base());
            int top = GraphService.intParam(sub, "$top") == null ? Integer.MAX_VALUE : GraphService.intParam(sub, "$top");
            ArrayNode posts = out.putArray("posts");
            for (JsonNode post : thread.path("posts")) {
                if (posts.size() < top) {
                    posts.add(postView(s, sub, thread, (ObjectNode) post));
                }
            }
        }
        return out;
    }

    private static ObjectNode postView(TenantData.Snapshot s, Req r, ObjectNode thread, ObjectNode post) {
        ObjectNode out = plain(post);
        String version = GraphService.version(post);
        out.put("changeKey", version).put("@odata.etag", "W/\"" + version + "\"").put("conversationThreadId", thread.path("id").asText())
                .put("hasAttachments", hasAttachments(post));
        long size = out.toString().getBytes(StandardCharsets.UTF_8).length;
        for (JsonNode attachment : post.path("attachments")) {
            size += s.content(attachment).length;
        }
        long total = size;
        out = GraphService.finish(out, post, r, tag -> tag == 0x0e08L ? String.valueOf(total) : null);
        String expand = r.param("$expand");
        if (expand != null && expand.matches("(?i)(.*,)?\\s*attachments\\s*(,.*)?")) {
            ArrayNode attachments = out.putArray("attachments");
            post.path("attachments").forEach(a -> attachments.add(GraphService.attachmentView(s, a, r)));
        }
        return out;
    }

    private static boolean hasAttachments(JsonNode post) {
        for (JsonNode attachment : post.path("attachments")) {
            if (!attachment.path("isInline").asBoolean()) {
                return true;
            }
        }
        return false;
    }

    private static String text(JsonNode post) {
        String text = post.path("body").path("content").asText("").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.length() > 255 ? text.substring(0, 255) : text;
    }

    // ---- planner -------------------------------------------------------------------------------

    private Res planner(TenantData.Snapshot s, Req r, List<String> seg) {
        if (seg.isEmpty()) {
            return GraphService.badSegment("planner");
        }
        // POST creates only plans and tasks here. Graph also creates buckets through POST
        // planner/buckets, which gets a bad-segment error here. Graph also takes PATCH and DELETE
        // on plans, buckets and tasks, which get 405 here.
        if ("POST".equals(r.method()) && seg.size() == 1) {
            ObjectNode body = body(r);
            if (body == null) {
                return Res.error(400, "BadRequest", "The request has no body.");
            }
            return switch (seg.get(0)) {
                case "plans" -> createPlan(s, body);
                case "tasks" -> createTask(s, body);
                default -> GraphService.badSegment(seg.get(0));
            };
        }
        if (!"GET".equals(r.method()) || seg.size() < 2) {
            return methodNotAllowed(r);
        }
        for (ObjectNode group : s.groups()) {
            for (JsonNode planNode : group.path("plans")) {
                ObjectNode plan = (ObjectNode) planNode;
                switch (seg.get(0)) {
                    case "plans" -> {
                        if (plan.path("id").asText().equals(seg.get(1))) {
                            if (seg.size() == 2) {
                                return Res.json(200, GraphService.finish(planView(group, plan), plan, r, tag -> null));
                            }
                            String what = seg.get(2);
                            return seg.size() == 3 && ("buckets".equals(what) || "tasks".equals(what))
                                    ? GraphService.page(r, nodes(plan.path(what)), n -> GraphService.finish(childView(plan, n), n, r, tag -> null))
                                    : GraphService.badSegment(what);
                        }
                    }
                    case "buckets" -> {
                        ObjectNode bucket = TeamsService.byId(plan.path("buckets"), seg.get(1));
                        if (bucket != null) {
                            if (seg.size() == 2) {
                                return Res.json(200, GraphService.finish(childView(plan, bucket), bucket, r, tag -> null));
                            }
                            List<ObjectNode> tasks = nodes(plan.path("tasks")).stream()
                                    .filter(t -> seg.get(1).equals(t.path("bucketId").asText())).toList();
                            return seg.size() == 3 && "tasks".equals(seg.get(2))
                                    ? GraphService.page(r, tasks, n -> GraphService.finish(childView(plan, n), n, r, tag -> null))
                                    : GraphService.badSegment(seg.get(2));
                        }
                    }
                    case "tasks" -> {
                        ObjectNode task = TeamsService.byId(plan.path("tasks"), seg.get(1));
                        if (task != null && seg.size() == 2) {
                            return Res.json(200, GraphService.finish(childView(plan, task), task, r, tag -> null));
                        }
                    }
                    default -> {
                        return GraphService.badSegment(seg.get(0));
                    }
                }
            }
        }
        return Res.error(404, "NotFound", "The requested item is not found.");
    }

    private Res createPlan(TenantData.Snapshot s, ObjectNode body) {
        String owner = body.path("container").path("containerId").asText(body.path("owner").asText(""));
        ObjectNode group = s.group(owner);
        if (group == null || !body.hasNonNull("title")) {
            return Res.error(400, "BadRequest", "A plan needs a title and an existing group as owner or container.");
        }
        // The new plan carries only id, title and createdDateTime, plus the owner and container
        // that planView adds. Graph also returns fields such as createdBy and an @odata.etag,
        // whose value later PATCH and DELETE calls must send in If-Match.
        ObjectNode plan = TenantData.JSON.createObjectNode().put("id", GraphStore.newId("plan-")).put("title", body.get("title").asText())
                .put("createdDateTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        store.append(group.path("id").asText(), "plans", plan);
        return Res.json(201, planView(group, plan));
    }

    private Res createTask(TenantData.Snapshot s, ObjectNode body) {
        String planId = body.path("planId").asText();
        for (ObjectNode group : s.groups()) {
            ObjectNode plan = TeamsService.byId(group.path("plans"), planId);
            if (plan != null && body.hasNonNull("title")) {
                ObjectNode task = body.deepCopy();
                task.remove("planId");
                // The new task gets only an id, createdDateTime, a default percentComplete and
                // whatever the body held. Graph fills in further fields such as createdBy and an
                // @odata.etag.
                task.put("id", GraphStore.newId("task-")).put("createdDateTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                if (!task.has("percentComplete")) {
                    task.put("percentComplete", 0);
                }
                store.append(planId, "tasks", task);
                return Res.json(201, childView(plan, task));
            }
        }
        return Res.error(400, "BadRequest", "A task needs a title and an existing planId.");
    }

    private static ObjectNode planView(ObjectNode group, ObjectNode plan) {
        ObjectNode out = plain(plan).put("owner", group.path("id").asText());
        out.putObject("container").put("containerId", group.path("id").asText()).put("type", "group");
        return out;
    }

    /** A bucket or task with the plan it belongs to. */
    private static ObjectNode childView(ObjectNode plan, JsonNode node) {
        return plain(node).put("planId", plan.path("id").asText());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static ObjectNode userView(ObjectNode user) {
        ObjectNode out = TenantData.JSON.createObjectNode().put("@odata.type", "#microsoft.graph.user");
        for (String field : List.of("id", "displayName", "givenName", "surname", "mail", "userPrincipalName")) {
            if (user.has(field)) {
                out.set(field, user.get(field).deepCopy());
            }
        }
        return out;
    }

    private static Res page(Req r, JsonNode array) {
        return GraphService.page(r, nodes(array), n -> GraphService.finish(plain(n), n, r, tag -> null));
    }

    private static List<ObjectNode> nodes(JsonNode array) {
        List<ObjectNode> nodes = new ArrayList<>();
        array.forEach(node -> nodes.add((ObjectNode) node));
        return nodes;
    }

    private static ObjectNode plain(JsonNode node) {
        ObjectNode out = GraphService.plain(node);
        out.remove(GROUP_INTERNAL);
        return out;
    }

    private static ObjectNode body(Req r) {
        try {
            return TenantData.JSON.readTree(r.body()) instanceof ObjectNode object ? object : null;
        } catch (IOException ex) {
            return null;
        }
    }

    private static Res forbidden() {
        return Res.error(403, "Authorization_RequestDenied", "Insufficient privileges to complete the operation.");
    }

    private static Res methodNotAllowed(Req r) {
        return Res.error(405, "Request_BadRequest", "The stand-in serves no " + r.method() + " on /" + r.path());
    }
}
