/*
 * Stand-in for the Microsoft Graph paths the back end reads (v1.0 and beta alike; drives, teams,
 * groups and planner go to DriveService, TeamsService and GroupsService, sites to SiteGraphService): users/{id},
 * licenseDetails, mailboxSettings, mailFolders / calendars / contactFolders (by id or well-known
 * name, childFolders, their messages / events / contacts, delta and calendarView/delta), single
 * items with $value MIME, attachments (+ $value), contact photos (+ $value), beta contacts' phones, $select,
 * singleValueExtendedProperties expansions, $top / $skip / Prefer odata.maxpagesize paging through
 * @odata.nextLink, and $batch. Every answer is computed from the tenant data (with the changes made
 * through EWS, see EwsStore) and the request.
 *
 * Delta: a delta link carries what the round saw (item id -> version, the version being a hash of
 * the item's data), so the next round reports items that are new or whose data changed, and
 * "@removed" entries for items that are gone.
 */
package com.company.stubs.m365;

import com.company.stubs.m365.M365StandIn.Req;
import com.company.stubs.m365.M365StandIn.Res;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

final class GraphService {

    enum Kind {
        MAIL("mailFolders", "messages", "Mail."),
        CALENDAR("calendars", "events", "Calendars."),
        CONTACT("contactFolders", "contacts", "Contacts.");

        final String folders;
        final String items;
        final String role;

        Kind(String folders, String items, String role) {
            this.folders = folders;
            this.items = items;
            this.role = role;
        }
    }

    record Folder(ObjectNode node, String parentId, Kind kind) {
        String id() {
            return node.path("id").asText();
        }
    }

    record Item(ObjectNode node, Folder folder) {
        String id() {
            return node.path("id").asText();
        }
    }

    /** Data-only keys: nested collections and content references that are no Graph fields. */
    private static final Set<String> INTERNAL = Set.of("childFolders", "messages", "events", "contacts", "attachments",
            "extendedProperties", "photo", "file", "content", "item", "licenseDetails", "mailboxSettings", "mailFolders",
            "calendars", "contactFolders", "mailRoots", "contactGroups", "itemClass");
    private static final int DEFAULT_PAGE_SIZE = 10;
    private static final int MAX_BATCH_SIZE = 20;
    private static final Pattern MAX_PAGE_SIZE = Pattern.compile("odata\\.maxpagesize=(\\d+)");
    private static final Pattern EXTENDED_ID = Pattern.compile("(?i)id\\s+eq\\s+'([^']*)'");
    private static final Pattern TAG = Pattern.compile("^(\\w+)\\s+(0x[0-9a-fA-F]+|\\d+)$");
    private static final String FILE_ATTACHMENT = "#microsoft.graph.fileAttachment";

    private final TenantData data;
    private final TokenService tokens;
    private final EwsStore ews;
    private final GraphStore store = new GraphStore();
    private final DriveService drives = new DriveService(store, this::current);
    private final TeamsService teams = new TeamsService(store, drives);
    private final GroupsService groups = new GroupsService(store);
    final SharePointStore sharePoint = new SharePointStore(this::current);
    private final SiteGraphService sites = new SiteGraphService(sharePoint);

    GraphService(TenantData data, TokenService tokens, EwsStore ews) {
        this.data = data;
        this.tokens = tokens;
        this.ews = ews;
    }

    /** The tenant with the changes made through EWS and through Graph laid over it. */
    private TenantData.Snapshot current() {
        return store.current(ews.current(data.snapshot()));
    }

    /** The changes made through Graph laid over a snapshot. */
    TenantData.Snapshot graphChanges(TenantData.Snapshot s) {
        return store.current(s);
    }

    /** The download and upload URLs of drive items (see DriveService). */
    Res raw(Req req) {
        return drives.raw(req);
    }

    Res handle(Req req) {
        JsonNode claims = tokens.graphClaims(req.header("Authorization"));
        if (claims == null) {
            return Res.error(401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
        }
        return dispatch(current(), req, claims);
    }

    private Res dispatch(TenantData.Snapshot s, Req r, JsonNode claims) {
        List<String> seg = M365StandIn.segments(r.path());
        if ("POST".equals(r.method()) && seg.equals(List.of("$batch"))) {
            return batch(s, r, claims);
        }
        if (DriveService.serves(seg)) {
            return drives.handle(s, r, claims);
        }
        if (!seg.isEmpty() && "sites".equals(seg.get(0))) {
            return sites.handle(r, claims, seg);
        }
        if (!seg.isEmpty() && "teams".equals(seg.get(0))) {
            return teams.handle(s, r, claims, seg);
        }
        if (!seg.isEmpty() && ("groups".equals(seg.get(0)) || "planner".equals(seg.get(0)))) {
            return groups.handle(s, r, claims, seg);
        }
        // On users paths, every method other than GET gets 405 here, unlike Graph, which accepts
        // for example POST to create messages, PATCH to change them and DELETE to remove them.
        if (!"GET".equals(r.method())) {
            return Res.error(405, "Request_BadRequest", "The stand-in serves no " + r.method() + " on /" + r.path());
        }
        if (seg.size() < 2 || !"users".equals(seg.get(0))) {
            return badSegment(seg.isEmpty() ? "" : seg.get(0));
        }
        boolean directory = seg.size() == 2 || seg.size() == 3 && "licenseDetails".equals(seg.get(2));
        if (directory && !hasRole(claims, "User.", "Directory.")) {
            return Res.error(403, "Authorization_RequestDenied", "Insufficient privileges to complete the operation.");
        }
        ObjectNode user = s.user(seg.get(1));
        if (user == null) {
            return Res.error(404, "Request_ResourceNotFound", "Resource '" + seg.get(1)
                    + "' does not exist or one of its queried reference-property objects are not present.");
        }
        if (seg.size() == 2) {
            return Res.json(200, finish(plain(user), user, r, tag -> null));
        }
        String what = seg.get(2);
        if ("licenseDetails".equals(what) && seg.size() == 3) {
            List<JsonNode> details = new ArrayList<>();
            user.path("licenseDetails").forEach(details::add);
            return page(r, details, detail -> finish(plain(detail), detail, r, tag -> null));
        }
        Kind kind = null;
        boolean items = false;
        for (Kind candidate : Kind.values()) {
            if (candidate.folders.equals(what) || candidate.items.equals(what)) {
                kind = candidate;
                items = candidate.items.equals(what);
            }
        }
        if (kind == null && !"mailboxSettings".equals(what)) {
            return badSegment(what);
        }
        String role = kind == null ? "MailboxSettings." : kind.role;
        // Any role that starts with the prefix passes this check, so Mail.Send alone opens mail
        // folders and messages here, whereas Graph needs a read permission such as Mail.Read or
        // Mail.ReadWrite.
        if (!hasRole(claims, role)) {
            return Res.error(403, "ErrorAccessDenied", "Access is denied. Check credentials and try again.");
        }
        if (!user.hasNonNull("mailboxSettings")) {
            return Res.error(404, "MailboxNotEnabledForRESTAPI", "The mailbox is either inactive, soft-deleted, or is hosted on-premise.");
        }
        if (kind == null) {
            // Any segment below mailboxSettings is rejected here, whereas Graph also serves single
            // settings such as mailboxSettings/timeZone or
            // mailboxSettings/automaticRepliesSetting.
            return seg.size() == 3 ? Res.json(200, finish(user.get("mailboxSettings").deepCopy(), user, r, tag -> null)) : badSegment(seg.get(3));
        }
        List<String> rest = seg.subList(3, seg.size());
        return items ? items(s, r, user, kind, null, rest) : folders(s, r, user, kind, rest);
    }

    private Res folders(TenantData.Snapshot s, Req r, ObjectNode user, Kind kind, List<String> rest) {
        if (rest.isEmpty()) {
            return page(r, visible(r, children(user, kind, root(user, kind))), f -> folderView(f, r));
        }
        Folder folder = folder(user, kind, rest.get(0));
        if (folder == null) {
            return notFound();
        }
        if (rest.size() == 1) {
            return Res.json(200, folderView(folder, r));
        }
        String what = rest.get(1);
        if ("childFolders".equals(what) && kind != Kind.CALENDAR) {
            return rest.size() == 2
                    ? page(r, visible(r, children(user, kind, folder)), f -> folderView(f, r))
                    : folders(s, r, user, kind, rest.subList(2, rest.size()));
        }
        if (kind.items.equals(what)) {
            return items(s, r, user, kind, folder, rest.subList(2, rest.size()));
        }
        if (kind == Kind.CALENDAR && "calendarView".equals(what) && rest.size() == 3 && "delta".equals(rest.get(2))) {
            // A missing or blank bound leaves the range open on that side here, whereas Graph
            // rejects a calendarView request that lacks startDateTime or endDateTime.
            String start = dateParam(r, "startDateTime", "0000");
            String end = dateParam(r, "endDateTime", "9999");
            List<Item> inView = new ArrayList<>();
            // Events are matched by comparing the stored start and end strings, ignoring their
            // timeZone, and recurring series are not expanded into occurrences, unlike Graph's
            // calendarView, which returns each occurrence and exception in the range.
            for (Item item : items(folder)) {
                String itemStart = item.node().path("start").path("dateTime").asText("");
                String itemEnd = item.node().path("end").path("dateTime").asText(itemStart);
                if (itemStart.compareTo(end) < 0 && itemEnd.compareTo(start) > 0) {
                    inView.add(item);
                }
            }
            return delta(s, r, inView);
        }
        return badSegment(what);
    }

    private Res items(TenantData.Snapshot s, Req r, ObjectNode user, Kind kind, Folder folder, List<String> rest) {
        List<Item> all = new ArrayList<>();
        if (folder != null) {
            all.addAll(items(folder));
        } else if (kind == Kind.MAIL) {
            folders(user, kind).forEach(f -> all.addAll(items(f)));
        } else {
            Folder standard = defaultFolder(user, kind);
            if (standard != null) {
                all.addAll(items(standard));
            }
        }
        if (rest.isEmpty()) {
            return page(r, all, item -> itemView(s, item, r));
        }
        if ("delta".equals(rest.get(0)) && rest.size() == 1) {
            return delta(s, r, all);
        }
        Item item = null;
        List<Item> candidates = folder != null || kind == Kind.MAIL ? all : new ArrayList<>();
        if (candidates != all) {
            folders(user, kind).forEach(f -> candidates.addAll(items(f)));
        }
        for (Item candidate : candidates) {
            if (candidate.id().equals(rest.get(0))) {
                item = candidate;
            }
        }
        if (item == null) {
            return notFound();
        }
        if (rest.size() == 1) {
            return Res.json(200, itemView(s, item, r));
        }
        String what = rest.get(1);
        if ("$value".equals(what) && rest.size() == 2 && kind == Kind.MAIL) {
            return Res.bytes("message/rfc822", MimeBuilder.build(s, item.node()));
        }
        if ("attachments".equals(what) && kind != Kind.CONTACT) {
            List<JsonNode> attachments = new ArrayList<>();
            item.node().path("attachments").forEach(attachments::add);
            if (rest.size() == 2) {
                return page(r, attachments, a -> attachmentView(s, a, r));
            }
            JsonNode attachment = null;
            for (JsonNode candidate : attachments) {
                if (candidate.path("id").asText().equals(rest.get(2))) {
                    attachment = candidate;
                }
            }
            if (attachment == null) {
                return notFound();
            }
            if (rest.size() == 3) {
                return Res.json(200, attachmentView(s, attachment, r));
            }
            if (rest.size() == 4 && "$value".equals(rest.get(3))) {
                String type = attachment.path("@odata.type").asText(FILE_ATTACHMENT);
                if (type.endsWith("itemAttachment")) {
                    return Res.bytes("message/rfc822", MimeBuilder.build(s, attachment.path("item")));
                }
                if (type.endsWith("referenceAttachment")) {
                    return Res.error(400, "ErrorInvalidRequest", "A reference attachment has no content.");
                }
                return Res.bytes("application/octet-stream", s.content(attachment));
            }
            return badSegment(rest.get(3));
        }
        if ("photo".equals(what) && kind == Kind.CONTACT && rest.size() <= 3) {
            if (!item.node().hasNonNull("photo")) {
                return Res.error(404, "ErrorItemNotFound", "The photo wasn't found.");
            }
            String file = item.node().get("photo").asText();
            byte[] bytes = read(s, file);
            if (rest.size() == 3) {
                return "$value".equals(rest.get(2)) ? Res.bytes(MimeBuilder.contentTypeOf(file), bytes) : badSegment(rest.get(2));
            }
            ObjectNode meta = TenantData.JSON.createObjectNode().put("@odata.mediaContentType", MimeBuilder.contentTypeOf(file));
            BufferedImage image = image(bytes);
            if (image != null) {
                meta.put("id", image.getWidth() + "X" + image.getHeight()).put("width", image.getWidth()).put("height", image.getHeight());
            }
            return Res.json(200, meta);
        }
        return badSegment(what);
    }

    // ---- views -------------------------------------------------------------------------------

    private ObjectNode folderView(Folder folder, Req r) {
        ObjectNode out = plain(folder.node());
        List<Item> items = items(folder);
        if (folder.kind() != Kind.CALENDAR) {
            if (folder.parentId() != null) {
                out.put("parentFolderId", folder.parentId());
            }
            out.put("childFolderCount", folder.node().path("childFolders").size());
        }
        if (folder.kind() == Kind.MAIL) {
            out.put("totalItemCount", items.size());
            out.put("unreadItemCount", items.stream().filter(i -> !i.node().path("isRead").asBoolean()).count());
        }
        return finish(out, folder.node(), r, tag -> tag == 0x3602L ? String.valueOf(items.size()) : null);
    }

    private ObjectNode itemView(TenantData.Snapshot s, Item item, Req r) {
        ObjectNode out = plain(item.node());
        Kind kind = item.folder().kind();
        if (kind != Kind.CALENDAR) {
            out.put("parentFolderId", item.folder().id());
        }
        String version = version(item.node());
        out.put("changeKey", version);
        out.put("@odata.etag", "W/\"" + version + "\"");
        if (kind != Kind.CONTACT) {
            boolean attached = false;
            for (JsonNode attachment : item.node().path("attachments")) {
                attached |= !attachment.path("isInline").asBoolean();
            }
            out.put("hasAttachments", attached);
        }
        if (kind == Kind.CALENDAR && !out.has("isReminderOn")) {
            out.put("isReminderOn", false);
        }
        if (kind == Kind.CONTACT && "beta".equals(r.version())) {
            ArrayNode phones = out.putArray("phones");
            item.node().path("businessPhones").forEach(phone -> phones.addObject().put("type", "business").put("number", phone.asText()));
            item.node().path("homePhones").forEach(phone -> phones.addObject().put("type", "home").put("number", phone.asText()));
            if (item.node().hasNonNull("mobilePhone")) {
                phones.addObject().put("type", "mobile").put("number", item.node().get("mobilePhone").asText());
            }
        }
        if (kind == Kind.MAIL && !out.has("bodyPreview")) {
            String text = item.node().path("body").path("content").asText("").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            out.put("bodyPreview", text.length() > 255 ? text.substring(0, 255) : text);
        }
        return finish(out, item.node(), r, tag -> tag == 0x0e08L ? String.valueOf(size(s, item)) : null);
    }

    static ObjectNode attachmentView(TenantData.Snapshot s, JsonNode attachment, Req r) {
        ObjectNode out = plain(attachment);
        String type = attachment.path("@odata.type").asText(FILE_ATTACHMENT);
        out.put("@odata.type", type);
        if (type.endsWith("fileAttachment")) {
            byte[] bytes = s.content(attachment);
            out.put("size", bytes.length);
            out.put("contentBytes", Base64.getEncoder().encodeToString(bytes));
        } else if (type.endsWith("itemAttachment")) {
            out.put("size", MimeBuilder.build(s, attachment.path("item")).length);
        } else {
            out.put("size", out.toString().getBytes(StandardCharsets.UTF_8).length);
        }
        return finish(out, attachment, r, tag -> null);
    }

    /** PidTagMessageSize: the MIME length of a message; for events and contacts their data plus attachment bytes. */
    private static long size(TenantData.Snapshot s, Item item) {
        if (item.folder().kind() == Kind.MAIL) {
            return MimeBuilder.build(s, item.node()).length;
        }
        long size = plain(item.node()).toString().getBytes(StandardCharsets.UTF_8).length;
        for (JsonNode attachment : item.node().path("attachments")) {
            size += s.content(attachment).length;
        }
        return size;
    }

    static ObjectNode plain(JsonNode node) {
        ObjectNode out = node.deepCopy();
        out.remove(INTERNAL);
        out.properties().removeIf(e -> e.getKey().startsWith("_"));
        return out;
    }

    /**
     * Adds the singleValueExtendedProperties that $expand asks for and that the item has (its
     * "extendedProperties" data, else a computed value for the tag), with the id in Graph's
     * "Type 0xhex" form, then applies $select.
     */
    static ObjectNode finish(ObjectNode out, JsonNode source, Req r, LongFunction<String> computed) {
        String expand = r.param("$expand");
        // Only singleValueExtendedProperties is expanded here; other $expand values such as
        // attachments or multiValueExtendedProperties are ignored, whereas Graph expands them.
        if (expand != null && expand.toLowerCase(Locale.ROOT).startsWith("singlevalueextendedproperties")) {
            ArrayNode properties = TenantData.JSON.createArrayNode();
            Matcher matcher = EXTENDED_ID.matcher(expand);
            while (matcher.find()) {
                String id = canonical(matcher.group(1));
                String value = null;
                for (Iterator<Map.Entry<String, JsonNode>> it = source.path("extendedProperties").fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> entry = it.next();
                    if (canonical(entry.getKey()).equalsIgnoreCase(id)) {
                        value = entry.getValue().asText();
                    }
                }
                Matcher tag = TAG.matcher(id);
                if (value == null && tag.matches()) {
                    value = computed.apply(Long.parseLong(tag.group(2).substring(2), 16));
                }
                if (value != null) {
                    properties.addObject().put("id", id).put("value", value);
                }
            }
            if (!properties.isEmpty()) {
                out.set("singleValueExtendedProperties", properties);
            }
        }
        String select = r.param("$select");
        if (select != null && !select.isBlank()) {
            Set<String> keep = new HashSet<>(Set.of("id", "singlevalueextendedproperties"));
            for (String field : select.split(",")) {
                String name = field.trim();
                keep.add(name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT));
            }
            out.properties().removeIf(e -> !e.getKey().startsWith("@") && !keep.contains(e.getKey().toLowerCase(Locale.ROOT)));
        }
        return out;
    }

    /** "Long 3592" and "Long 0x0E08" both become "Long 0xe08"; named properties stay as they are. */
    static String canonical(String id) {
        Matcher matcher = TAG.matcher(id.trim());
        if (!matcher.matches()) {
            return id.trim();
        }
        String number = matcher.group(2);
        long tag = number.startsWith("0x") || number.startsWith("0X") ? Long.parseLong(number.substring(2), 16) : Long.parseLong(number);
        return matcher.group(1) + " 0x" + Long.toHexString(tag);
    }

    // ---- folders and items --------------------------------------------------------------------

    private static String rootId(ObjectNode user, Kind kind) {
        return user.path("id").asText() + "-" + kind.folders + "-root";
    }

    /** The folder above the top-level folders of a kind (for mail: MsgFolderRoot). */
    private static Folder root(ObjectNode user, Kind kind) {
        ObjectNode node = TenantData.JSON.createObjectNode().put("id", rootId(user, kind));
        if (kind == Kind.MAIL) {
            node.put("displayName", "Top of Information Store").put("wellKnownName", "msgfolderroot");
        }
        node.set("childFolders", user.path(kind.folders).isArray() ? user.get(kind.folders) : TenantData.JSON.createArrayNode());
        return new Folder(node, null, kind);
    }

    /**
     * MsgFolderRoot and, for mail, the other roots the data names under "mailRoots" (e.g.
     * "ArchiveMsgFolderRoot", "RecoverableItemsRoot": their child folders).
     */
    private static List<Folder> roots(ObjectNode user, Kind kind) {
        List<Folder> roots = new ArrayList<>(List.of(root(user, kind)));
        if (kind == Kind.MAIL) {
            user.path("mailRoots").properties().forEach(e -> {
                ObjectNode node = TenantData.JSON.createObjectNode()
                        .put("id", user.path("id").asText() + "-" + e.getKey().toLowerCase(Locale.ROOT))
                        .put("displayName", e.getKey()).put("wellKnownName", e.getKey().toLowerCase(Locale.ROOT));
                node.set("childFolders", e.getValue());
                roots.add(new Folder(node, null, kind));
            });
        }
        return roots;
    }

    private static List<Folder> children(ObjectNode user, Kind kind, Folder parent) {
        List<Folder> children = new ArrayList<>();
        for (JsonNode child : parent.node().path("childFolders")) {
            children.add(new Folder((ObjectNode) child, parent.id(), kind));
        }
        return children;
    }

    /** Every folder of a kind under all its roots, depth first. */
    private static List<Folder> folders(ObjectNode user, Kind kind) {
        List<Folder> all = new ArrayList<>();
        List<Folder> pending = new ArrayList<>();
        roots(user, kind).forEach(root -> pending.addAll(children(user, kind, root)));
        while (!pending.isEmpty()) {
            Folder folder = pending.removeFirst();
            all.add(folder);
            pending.addAll(0, children(user, kind, folder));
        }
        return all;
    }

    /** A folder by id or by well-known name (any case), as Graph accepts both. */
    private static Folder folder(ObjectNode user, Kind kind, String key) {
        List<Folder> candidates = new ArrayList<>(roots(user, kind));
        candidates.addAll(folders(user, kind));
        for (Folder folder : candidates) {
            if (key.equals(folder.id()) || key.equalsIgnoreCase(folder.node().path("wellKnownName").asText())) {
                return folder;
            }
        }
        return null;
    }

    /** users/{id}/events and users/{id}/contacts: the default calendar / the well-known contacts folder. */
    private static Folder defaultFolder(ObjectNode user, Kind kind) {
        List<Folder> all = folders(user, kind);
        for (Folder folder : all) {
            if (folder.node().path("isDefaultCalendar").asBoolean() || "contacts".equalsIgnoreCase(folder.node().path("wellKnownName").asText())) {
                return folder;
            }
        }
        return all.isEmpty() ? null : all.getFirst();
    }

    private static List<Item> items(Folder folder) {
        List<Item> items = new ArrayList<>();
        for (JsonNode item : folder.node().path(folder.kind().items)) {
            items.add(new Item((ObjectNode) item, folder));
        }
        return items;
    }

    /** Folders marked "isHidden" show only with includeHiddenFolders=true. */
    private static List<Folder> visible(Req r, List<Folder> folders) {
        boolean hidden = "true".equalsIgnoreCase(r.param("includeHiddenFolders"));
        return folders.stream().filter(f -> hidden || !f.node().path("isHidden").asBoolean()).toList();
    }

    // ---- paging and delta ---------------------------------------------------------------------

    static int pageSize(Req r) {
        Integer top = intParam(r, "$top");
        Integer preferred = null;
        String prefer = r.header("Prefer");
        if (prefer != null) {
            Matcher matcher = MAX_PAGE_SIZE.matcher(prefer);
            if (matcher.find()) {
                preferred = Integer.parseInt(matcher.group(1));
            }
        }
        int size = top != null ? (preferred != null ? Math.min(top, preferred) : top) : (preferred != null ? preferred : DEFAULT_PAGE_SIZE);
        return Math.max(1, size);
    }

    /**
     * Paging reads only $skip, $top and the Prefer header, so $filter, $orderby and $search have
     * no effect here and items come back in data order, whereas Graph filters and sorts by them.
     */
    static <T> Res page(Req r, List<T> all, Function<T, ObjectNode> view) {
        Integer skipParam = intParam(r, "$skip");
        int skip = skipParam == null ? 0 : skipParam;
        int size = pageSize(r);
        ObjectNode body = TenantData.JSON.createObjectNode();
        ArrayNode value = body.putArray("value");
        all.subList(Math.min(skip, all.size()), Math.min(skip + size, all.size())).forEach(t -> value.add(view.apply(t)));
        if (skip + size < all.size()) {
            body.put("@odata.nextLink", link(r, "$skip", String.valueOf(skip + size)));
        }
        return Res.json(200, body);
    }

    private Res delta(TenantData.Snapshot s, Req r, List<Item> current) {
        Map<String, String> seen;
        int offset = 0;
        try {
            if (r.param("$skiptoken") != null) {
                JsonNode token = decodeToken(r.param("$skiptoken"));
                seen = token.path("s").isObject() ? versions(token.get("s")) : null;
                offset = token.path("o").asInt();
            } else if (r.param("$deltatoken") != null) {
                seen = versions(decodeToken(r.param("$deltatoken")).path("s"));
            } else {
                seen = null;
            }
        } catch (IOException | IllegalArgumentException | DataFormatException ex) {
            return Res.error(410, "SyncStateNotFound", "The sync state in the delta or skip token is not valid.");
        }
        Map<String, String> now = new LinkedHashMap<>();
        List<Object> changes = new ArrayList<>();
        for (Item item : current) {
            String version = version(item.node());
            now.put(item.id(), version);
            if (seen == null || !version.equals(seen.get(item.id()))) {
                changes.add(item);
            }
        }
        if (seen != null) {
            seen.keySet().stream().filter(id -> !now.containsKey(id)).forEach(changes::add);
        }
        int size = pageSize(r);
        ObjectNode body = TenantData.JSON.createObjectNode();
        ArrayNode value = body.putArray("value");
        for (Object change : changes.subList(Math.min(offset, changes.size()), Math.min(offset + size, changes.size()))) {
            if (change instanceof Item item) {
                value.add(itemView(s, item, r));
            } else {
                ObjectNode removed = value.addObject().put("id", (String) change);
                removed.putObject("@removed").put("reason", "deleted");
            }
        }
        ObjectNode token = TenantData.JSON.createObjectNode();
        if (offset + size < changes.size()) {
            token.set("s", seen == null ? null : TenantData.JSON.valueToTree(seen));
            token.put("o", offset + size);
            body.put("@odata.nextLink", link(r, "$skiptoken", encodeToken(token)));
        } else {
            token.set("s", TenantData.JSON.valueToTree(now));
            body.put("@odata.deltaLink", link(r, "$deltatoken", encodeToken(token)));
        }
        return Res.json(200, body);
    }

    private static Map<String, String> versions(JsonNode node) {
        if (!node.isObject()) {
            throw new IllegalArgumentException("no state");
        }
        Map<String, String> versions = new LinkedHashMap<>();
        node.properties().forEach(e -> versions.put(e.getKey(), e.getValue().asText()));
        return versions;
    }

    static String encodeToken(JsonNode token) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(token.toString().getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }

    static JsonNode decodeToken(String token) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.getUrlDecoder().decode(token));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("truncated token");
            }
            out.write(buffer, 0, n);
        }
        inflater.end();
        return TenantData.JSON.readTree(out.toByteArray());
    }

    /** The item's version: a hash of its data, so any change to it in the data folder shows. */
    static String version(JsonNode node) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(node.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest, 0, 12);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** This request's URL with one paging parameter set (skip and state tokens of the request dropped). */
    static String link(Req r, String name, String value) {
        StringBuilder url = new StringBuilder(r.base()).append('/').append(r.version()).append('/');
        List<String> segments = M365StandIn.segments(r.path());
        for (int i = 0; i < segments.size(); i++) {
            url.append(i == 0 ? "" : "/").append(encode(segments.get(i)));
        }
        char separator = '?';
        for (Map.Entry<String, String> entry : r.query().entrySet()) {
            if (!Set.of("$skip", "$skiptoken", "$deltatoken").contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        return url.append(separator).append(name).append('=').append(encode(value)).toString();
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%24", "$");
    }

    // ---- $batch -------------------------------------------------------------------------------

    private Res batch(TenantData.Snapshot s, Req r, JsonNode claims) {
        JsonNode requests;
        try {
            requests = TenantData.JSON.readTree(r.body()).path("requests");
        } catch (IOException ex) {
            return Res.error(400, "BadRequest", "Invalid batch payload format.");
        }
        if (!requests.isArray() || requests.isEmpty() || requests.size() > MAX_BATCH_SIZE) {
            return Res.error(400, "BadRequest", "A batch takes 1 to " + MAX_BATCH_SIZE + " requests.");
        }
        ObjectNode body = TenantData.JSON.createObjectNode();
        ArrayNode responses = body.putArray("responses");
        // Sub-requests run one after another in array order, and dependsOn is never read, so a
        // failed dependency gives no 424 here as it does in Graph; ids are not checked for
        // presence or uniqueness either, which Graph requires.
        for (JsonNode request : requests) {
            String url = request.path("url").asText();
            if (url.startsWith("http")) {
                url = url.replaceFirst("^https?://[^/]+", "");
            }
            url = url.replaceFirst("^/+", "").replaceFirst("^(v1\\.0|beta)/", "");
            int question = url.indexOf('?');
            Map<String, List<String>> headers = new LinkedHashMap<>();
            request.path("headers").properties().forEach(e -> headers.put(e.getKey().toLowerCase(Locale.ROOT), List.of(e.getValue().asText())));
            byte[] subBody = request.has("body") ? request.get("body").toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
            Req sub = new Req(request.path("method").asText("GET").toUpperCase(Locale.ROOT), r.version(),
                    M365StandIn.decode((question < 0 ? url : url.substring(0, question)).replace("+", "%2B")),
                    M365StandIn.parseQuery(question < 0 ? null : url.substring(question + 1)), headers, subBody, r.base());
            Res res = "$batch".equals(sub.path()) ? Res.error(400, "BadRequest", "A batch cannot hold a batch.") : dispatch(s, sub, claims);
            ObjectNode response = responses.addObject().put("id", request.path("id").asText()).put("status", res.status());
            ObjectNode responseHeaders = response.putObject("headers");
            res.headers().forEach(responseHeaders::put);
            responseHeaders.put("Content-Type", res.contentType());
            if ("application/json".equals(res.contentType())) {
                try {
                    response.set("body", TenantData.JSON.readTree(res.body()));
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            } else {
                response.put("body", Base64.getEncoder().encodeToString(res.body()));
            }
        }
        return Res.json(200, body);
    }

    // ---- small helpers ------------------------------------------------------------------------

    static boolean hasRole(JsonNode claims, String... prefixes) {
        for (JsonNode role : claims.path("roles")) {
            for (String prefix : prefixes) {
                if (role.asText().startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Integer intParam(Req r, String name) {
        String value = r.param(name);
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** A calendarView bound as "yyyy-MM-ddTHH:mm:ss" for comparing with the events' start and end. */
    private static String dateParam(Req r, String name, String missing) {
        String value = r.param(name);
        if (value == null || value.isBlank()) {
            return missing;
        }
        value = value.trim();
        return value.length() == 10 ? value + "T00:00:00" : value.substring(0, Math.min(19, value.length()));
    }

    static byte[] read(TenantData.Snapshot s, String file) {
        try {
            return Files.readAllBytes(s.dir().resolve(file));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static BufferedImage image(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException ex) {
            return null;
        }
    }

    static Res notFound() {
        return Res.error(404, "ErrorItemNotFound", "The specified object was not found in the store.");
    }

    static Res badSegment(String segment) {
        return Res.error(400, "BadRequest", "Resource not found for the segment '" + segment + "'.");
    }
}
