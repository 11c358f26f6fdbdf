/*
 * Stand-in for the Teams paths of Graph: teams/{t} (the group with that id and a "team"), members,
 * tags, installedApps, channels, channels/getAllMessages ($filter on message fields with gt / ge /
 * lt / le / eq, joined by "and"), primaryChannel (the first channel), channels/{c}, tabs (GET, POST),
 * filesFolder (the group drive's root folder named as the channel), messages, replies and
 * hostedContents (+ $value).
 *
 * Data: the group's "team": {"description", "createdDateTime", "members": [{"id", "userId",
 * "roles"}], "tags": [{"id", "displayName", "description", "members": [user ids]}], "installedApps",
 * "channels": [{"id", "displayName", "description", "membershipType", "createdDateTime", "tabs",
 * "messages": [messages with "replies" and "hostedContents": [{"id", "file", "contentType"}]]}]}.
 * In a message body "{graph}" stands for this stand-in's Graph root (http://host:port/v1.0), so
 * that hosted content URLs point here; in an attachment's contentUrl "{site}" stands for the group's
 * site (http://host:port/sites/{mailNickname}, as the group drive's webUrl).
 */
package com.company.stubs.m365;

import com.company.stubs.m365.M365StandIn.Req;
import com.company.stubs.m365.M365StandIn.Res;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TeamsService {

    /** A message of a channel; parent is the message a reply answers (null for a root message). */
    record Message(ObjectNode node, ObjectNode channel, ObjectNode parent) {
    }

    private static final Set<String> TEAM_INTERNAL = Set.of("members", "tags", "installedApps", "channels", "tabs", "messages",
            "replies", "hostedContents");
    private static final Pattern CONDITION = Pattern.compile("(?i)^\\s*([\\w/]+)\\s+(gt|ge|lt|le|eq)\\s+'?([^']*?)'?\\s*$");
    private static final String WEB_TAB_APP = "com.microsoft.teamspace.tab.web";

    private final GraphStore store;
    private final DriveService drives;

    TeamsService(GraphStore store, DriveService drives) {
        this.store = store;
        this.drives = drives;
    }

    Res handle(TenantData.Snapshot s, Req r, JsonNode claims, List<String> seg) {
        if (!GraphService.hasRole(claims, "Team", "Channel", "Group.")) {
            return Res.error(403, "Forbidden", "Missing role permissions on the request.");
        }
        ObjectNode group = seg.size() < 2 ? null : s.group(seg.get(1));
        if (group == null || !group.has("team")) {
            return Res.error(404, "NotFound", "No team found with Group Id " + (seg.size() < 2 ? "" : seg.get(1)));
        }
        ObjectNode team = (ObjectNode) group.get("team");
        boolean get = "GET".equals(r.method());
        if (seg.size() == 2 && get) {
            ObjectNode out = plain(team).put("id", group.get("id").asText());
            if (!out.has("displayName")) {
                out.put("displayName", group.path("displayName").asText());
            }
            return Res.json(200, GraphService.finish(out, team, r, tag -> null));
        }
        String what = seg.get(2);
        if (seg.size() == 3 && get) {
            switch (what) {
                case "members" -> {
                    return page(r, team.path("members"), member -> memberView(s, member));
                }
                case "tags" -> {
                    return page(r, team.path("tags"), tag -> plain(tag).put("memberCount", tag.path("members").size()));
                }
                case "installedApps" -> {
                    return page(r, team.path("installedApps"), TeamsService::plain);
                }
                case "channels" -> {
                    return page(r, team.path("channels"), TeamsService::channelView);
                }
                case "primaryChannel" -> {
                    // primaryChannel gives the first stored channel in this stub, whereas Graph
                    // gives the team's General channel.
                    return team.path("channels").isEmpty() ? notFound("channel")
                            : Res.json(200, GraphService.finish(channelView(team.path("channels").get(0)), team, r, tag -> null));
                }
                default -> {
                    return GraphService.badSegment(what);
                }
            }
        }
        if (!"channels".equals(what)) {
            return GraphService.badSegment(what);
        }
        if (seg.size() == 4 && "getAllMessages".equals(seg.get(3)) && get) {
            List<Message> all = new ArrayList<>();
            for (JsonNode channel : team.path("channels")) {
                for (JsonNode message : channel.path("messages")) {
                    all.add(new Message((ObjectNode) message, (ObjectNode) channel, null));
                    message.path("replies").forEach(reply -> all.add(new Message((ObjectNode) reply, (ObjectNode) channel, (ObjectNode) message)));
                }
            }
            List<Message> kept;
            try {
                kept = filter(r.param("$filter"), all);
            } catch (IllegalArgumentException | DateTimeParseException ex) {
                return Res.error(400, "BadRequest", "Invalid filter clause: " + ex.getMessage());
            }
            return GraphService.page(r, kept, m -> messageView(r, group, m));
        }
        ObjectNode channel = byId(team.path("channels"), seg.get(3));
        if (channel == null) {
            return notFound("channel");
        }
        if (seg.size() == 4) {
            return get ? Res.json(200, GraphService.finish(channelView(channel), channel, r, tag -> null)) : methodNotAllowed(r);
        }
        String part = seg.get(4);
        if ("tabs".equals(part) && seg.size() == 5) {
            if ("POST".equals(r.method())) {
                return createTab(r, team, channel);
            }
            return get ? page(r, channel.path("tabs"), TeamsService::plain) : methodNotAllowed(r);
        }
        if ("filesFolder".equals(part) && seg.size() == 5 && get) {
            String path = "groups/" + group.get("id").asText() + "/drive/root:/" + channel.path("displayName").asText() + ":";
            return drives.handle(s, new Req("GET", r.version(), path, r.query(), r.headers(), new byte[0], r.base()), claims);
        }
        // Channel messages are read-only in this stub: a POST to channels/{c}/messages or to a
        // message's replies gets 405, while Graph sends a new message or reply there.
        if (!"messages".equals(part) || !get) {
            return "messages".equals(part) ? methodNotAllowed(r) : GraphService.badSegment(part);
        }
        List<String> rest = seg.subList(5, seg.size());
        if (rest.isEmpty()) {
            List<Message> roots = new ArrayList<>();
            channel.path("messages").forEach(m -> roots.add(new Message((ObjectNode) m, channel, null)));
            return GraphService.page(r, roots, m -> messageView(r, group, m));
        }
        ObjectNode root = byId(channel.path("messages"), rest.get(0));
        if (root == null) {
            return notFound("message");
        }
        Message message = new Message(root, channel, null);
        rest = rest.subList(1, rest.size());
        if (!rest.isEmpty() && "replies".equals(rest.get(0))) {
            if (rest.size() == 1) {
                List<Message> replies = new ArrayList<>();
                root.path("replies").forEach(reply -> replies.add(new Message((ObjectNode) reply, channel, root)));
                return GraphService.page(r, replies, m -> messageView(r, group, m));
            }
            ObjectNode reply = byId(root.path("replies"), rest.get(1));
            if (reply == null) {
                return notFound("message");
            }
            message = new Message(reply, channel, root);
            rest = rest.subList(2, rest.size());
        }
        if (rest.isEmpty()) {
            return Res.json(200, messageView(r, group, message));
        }
        if (!"hostedContents".equals(rest.get(0))) {
            return GraphService.badSegment(rest.get(0));
        }
        if (rest.size() == 1) {
            return page(r, message.node().path("hostedContents"), hosted -> TenantData.JSON.createObjectNode()
                    .put("id", hosted.path("id").asText()).put("contentType", hosted.path("contentType").asText()));
        }
        ObjectNode hosted = byId(message.node().path("hostedContents"), rest.get(1));
        if (hosted == null) {
            return notFound("hostedContent");
        }
        if (rest.size() == 3 && "$value".equals(rest.get(2))) {
            return Res.bytes(hosted.path("contentType").asText(MimeBuilder.contentTypeOf(hosted.path("file").asText(""))), s.content(hosted));
        }
        return rest.size() == 2 ? Res.json(200, TenantData.JSON.createObjectNode().put("id", hosted.path("id").asText())
                .put("contentType", hosted.path("contentType").asText())) : GraphService.badSegment(rest.get(2));
    }

    private Res createTab(Req r, ObjectNode team, ObjectNode channel) {
        ObjectNode body;
        try {
            body = TenantData.JSON.readTree(r.body()) instanceof ObjectNode object ? object : null;
        } catch (IOException ex) {
            body = null;
        }
        if (body == null || !body.hasNonNull("displayName") || !body.hasNonNull("teamsApp@odata.bind")) {
            return Res.error(400, "BadRequest", "A tab needs a displayName and a teamsApp@odata.bind.");
        }
        String bind = body.get("teamsApp@odata.bind").asText();
        String appId = bind.substring(bind.lastIndexOf('/') + 1);
        ObjectNode app = TenantData.JSON.createObjectNode().put("id", appId).put("displayName", WEB_TAB_APP.equals(appId) ? "Website" : appId);
        for (JsonNode installed : team.path("installedApps")) {
            if (appId.equals(installed.path("teamsApp").path("id").asText())) {
                app = installed.get("teamsApp").deepCopy();
            }
        }
        String id = GraphStore.newId("tab-").toLowerCase(Locale.ROOT);
        ObjectNode tab = TenantData.JSON.createObjectNode().put("id", id).put("displayName", body.get("displayName").asText())
                .put("webUrl", r.base() + "/l/entity/" + appId + "/" + id);
        if (body.has("configuration")) {
            tab.set("configuration", body.get("configuration").deepCopy());
        }
        tab.set("teamsApp", app);
        store.append(channel.path("id").asText(), "tabs", tab);
        return Res.json(201, tab);
    }

    /** The messages whose fields meet every "field op value" condition of the filter (dates compared as instants). */
    private static List<Message> filter(String filter, List<Message> all) {
        if (filter == null || filter.isBlank()) {
            return all;
        }
        List<Message> kept = new ArrayList<>(all);
        for (String clause : filter.split("(?i)\\s+and\\s+")) {
            Matcher matcher = CONDITION.matcher(clause);
            if (!matcher.matches()) {
                throw new IllegalArgumentException(clause);
            }
            String field = matcher.group(1);
            String op = matcher.group(2).toLowerCase(Locale.ROOT);
            String value = matcher.group(3);
            kept.removeIf(m -> {
                JsonNode actual = m.node().at("/" + field);
                if (actual.isMissingNode() || actual.isNull()) {
                    return true;
                }
                int cmp = field.endsWith("DateTime")
                        ? Instant.parse(actual.asText()).compareTo(Instant.parse(value))
                        : actual.asText().compareTo(value);
                return !switch (op) {
                    case "gt" -> cmp > 0;
                    case "ge" -> cmp >= 0;
                    case "lt" -> cmp < 0;
                    case "le" -> cmp <= 0;
                    default -> cmp == 0;
                };
            });
        }
        return kept;
    }

    private static ObjectNode messageView(Req r, ObjectNode group, Message message) {
        ObjectNode out = plain(message.node());
        out.put("etag", String.valueOf(Instant.parse(message.node().path("lastModifiedDateTime")
                .asText(message.node().path("createdDateTime").asText("1970-01-01T00:00:00Z"))).toEpochMilli()));
        if (message.parent() != null) {
            out.put("replyToId", message.parent().path("id").asText());
        } else {
            out.putNull("replyToId");
        }
        JsonNode content = out.path("body").path("content");
        if (content.isTextual()) {
            ((ObjectNode) out.get("body")).put("content", content.asText().replace("{graph}", r.base() + "/v1.0"));
        }
        out.putObject("channelIdentity").put("teamId", group.path("id").asText()).put("channelId", message.channel().path("id").asText());
        ArrayNode attachments = message.node().path("attachments").isArray() ? message.node().get("attachments").deepCopy()
                : TenantData.JSON.createArrayNode();
        for (JsonNode attachment : attachments) {
            if (attachment.path("contentUrl").isTextual()) {
                ((ObjectNode) attachment).put("contentUrl", attachment.get("contentUrl").asText()
                        .replace("{site}", r.base() + "/sites/" + group.path("mailNickname").asText()));
            }
        }
        out.set("attachments", attachments);
        return GraphService.finish(out, message.node(), r, tag -> null);
    }

    private static ObjectNode memberView(TenantData.Snapshot s, JsonNode member) {
        ObjectNode out = plain(member).put("@odata.type", "#microsoft.graph.aadUserConversationMember");
        ObjectNode user = s.user(member.path("userId").asText());
        if (user != null) {
            out.put("displayName", user.path("displayName").asText()).put("email", user.path("mail").asText());
        }
        return out;
    }

    private static ObjectNode channelView(JsonNode channel) {
        ObjectNode out = plain(channel);
        if (!out.has("membershipType")) {
            out.put("membershipType", "standard");
        }
        return out;
    }

    private static ObjectNode plain(JsonNode node) {
        ObjectNode out = GraphService.plain(node);
        out.remove(TEAM_INTERNAL);
        return out;
    }

    private static Res page(Req r, JsonNode array, Function<JsonNode, ObjectNode> view) {
        List<JsonNode> all = new ArrayList<>();
        array.forEach(all::add);
        return GraphService.page(r, all, node -> GraphService.finish(view.apply(node), node, r, tag -> null));
    }

    static ObjectNode byId(JsonNode array, String id) {
        for (JsonNode node : array) {
            if (id.equals(node.path("id").asText())) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    private static Res notFound(String what) {
        return Res.error(404, "NotFound", "The requested " + what + " was not found.");
    }

    private static Res methodNotAllowed(Req r) {
        return Res.error(405, "BadRequest", "The stand-in serves no " + r.method() + " on /" + r.path());
    }
}
