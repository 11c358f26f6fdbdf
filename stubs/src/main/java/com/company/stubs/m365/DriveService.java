/*
 * Stand-in for the OneDrive paths of Graph: drives/{d}, users/{u}/drive and groups/{g}/drive, each
 * followed by nothing (the drive), root or items/{id} (items/root = root), an optional path
 * ":/a/b:" below that item, and an optional action: children (GET, filter "name eq '...'"; POST
 * creates a folder, "@microsoft.graph.conflictBehavior" fail / rename / replace, default fail),
 * content (GET: 302 to the download URL; PUT: writes the file, default replace), createUploadSession
 * (PUT or POST; the upload URL takes chunks with Content-Range), delta (on root), listItem,
 * createLink, search(q='...'); DELETE on an item. Download URLs (/drive-download/...) honour Range
 * and x-ms-range; they and upload URLs (/drive-upload/...) take no bearer token.
 *
 * Data: a "drive" object of a user or group: {"id", "name", "driveType", "createdDateTime",
 * "lastModifiedDateTime", "quota": {"total"}, "root": item}; an item is a folder when it has
 * "children" (items), else a file whose bytes come from "file" / "content" / "contentBytes" (see
 * TenantData); items carry id, name, createdDateTime, lastModifiedDateTime, lastModifiedBy. Size,
 * hashes, eTag, parentReference, webUrl and the download URL are computed. Writes go to GraphStore.
 *
 * Delta: as for mail, the link carries what the round saw (item id -> version); a token that cannot
 * be read, belongs to another drive or is older than the tenant's "driveDeltaTokenMaxAgeSeconds"
 * gets 410 resyncRequired.
 */
package com.company.stubs.m365;

import com.company.stubs.m365.M365StandIn.Req;
import com.company.stubs.m365.M365StandIn.Res;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

final class DriveService {

    record Drive(ObjectNode node, ObjectNode owner, String ownerKind) {
        String id() {
            return node.path("id").asText();
        }

        ObjectNode root() {
            return (ObjectNode) node.path("root");
        }
    }

    record Item(ObjectNode node, Drive drive, Item parent, String path) {
        String id() {
            return node.path("id").asText();
        }

        boolean isFolder() {
            return node.has("children");
        }

        List<Item> children() {
            List<Item> children = new ArrayList<>();
            for (JsonNode child : node.path("children")) {
                children.add(new Item((ObjectNode) child, drive, this, path + "/" + child.path("name").asText()));
            }
            return children;
        }

        /** This item and all below it, parents first. */
        List<Item> tree() {
            List<Item> all = new ArrayList<>(List.of(this));
            children().forEach(child -> all.addAll(child.tree()));
            return all;
        }
    }

    private static final class Upload {
        String driveId;
        String parentId;
        String name;
        String conflict;
        long total = -1;
        Instant expires;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static final Set<String> DRIVE_INTERNAL = Set.of("children", "contentBytes", "root", "mimeType");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern NAME_FILTER = Pattern.compile("(?i)name\\s+eq\\s+'((?:[^']|'')*)'");
    private static final Pattern SEARCH = Pattern.compile("search\\(q='((?:[^']|'')*)'\\)");
    static final String DOWNLOAD = "drive-download/";
    static final String UPLOAD = "drive-upload/";

    private final GraphStore store;
    private final Supplier<TenantData.Snapshot> current;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    DriveService(GraphStore store, Supplier<TenantData.Snapshot> current) {
        this.store = store;
        this.current = current;
    }

    static boolean serves(List<String> seg) {
        return seg.size() >= 2 && "drives".equals(seg.get(0))
                || seg.size() >= 3 && ("users".equals(seg.get(0)) || "groups".equals(seg.get(0))) && "drive".equals(seg.get(2));
    }

    /** The download and upload URLs, which carry no version and no bearer token. */
    static boolean servesRaw(Req r) {
        return r.version() == null && (r.path().startsWith(DOWNLOAD) || r.path().startsWith(UPLOAD));
    }

    // ---- Graph paths ---------------------------------------------------------------------------

    Res handle(TenantData.Snapshot s, Req r, JsonNode claims) {
        if (!GraphService.hasRole(claims, "Files.", "Sites.")) {
            return Res.error(403, "accessDenied", "Either scp or roles claim need to be present in the token.");
        }
        String path = r.path();
        Drive drive;
        String rest;
        if (path.startsWith("drives/")) {
            int slash = path.indexOf('/', 7);
            drive = drive(s, path.substring(7, slash < 0 ? path.length() : slash));
            rest = slash < 0 ? "" : path.substring(slash + 1);
        } else {
            List<String> seg = M365StandIn.segments(path);
            ObjectNode owner = "users".equals(seg.get(0)) ? s.user(seg.get(1)) : s.group(seg.get(1));
            drive = owner == null || !owner.has("drive") ? null : new Drive((ObjectNode) owner.get("drive"), owner, seg.get(0).equals("users") ? "user" : "group");
            int at = path.indexOf("/drive", seg.get(0).length() + seg.get(1).length() + 1) + 6;
            rest = path.length() > at ? path.substring(at + 1) : "";
        }
        if (drive == null) {
            return Res.error(404, "itemNotFound", "The drive was not found.");
        }
        if (rest.isEmpty()) {
            return "GET".equals(r.method()) ? Res.json(200, driveView(s, r, drive)) : methodNotAllowed(r);
        }
        Item item;
        String after;
        if (rest.equals("root") || rest.startsWith("root/") || rest.startsWith("root:")) {
            item = root(drive);
            after = rest.substring(4);
        } else if (rest.startsWith("items/")) {
            int end = 6;
            while (end < rest.length() && rest.charAt(end) != '/' && rest.charAt(end) != ':') {
                end++;
            }
            String id = rest.substring(6, end);
            item = "root".equals(id) ? root(drive) : find(drive, id);
            after = rest.substring(end);
        } else {
            return GraphService.badSegment(M365StandIn.segments(rest).getFirst());
        }
        if (item == null) {
            return itemNotFound();
        }
        String name = null;
        if (after.startsWith(":")) {
            int close = after.indexOf(':', 1);
            String relative = close < 0 ? after.substring(1) : after.substring(1, close);
            after = close < 0 ? "" : after.substring(close + 1);
            List<String> names = M365StandIn.segments(relative);
            if (names.isEmpty()) {
                return GraphService.badSegment(relative);
            }
            for (String part : names.subList(0, names.size() - 1)) {
                item = child(item, part);
                if (item == null) {
                    return itemNotFound();
                }
            }
            name = names.getLast();
        }
        String action = after.startsWith("/") ? after.substring(1) : after;
        if (name != null && !("createUploadSession".equals(action) || "content".equals(action) && "PUT".equals(r.method()))) {
            item = child(item, name);
            if (item == null) {
                return itemNotFound();
            }
            name = null;
        }
        return action(s, r, drive, item, name, action);
    }

    /** item is the addressed item, or for a path-addressed upload the parent and name the new item's name. */
    private Res action(TenantData.Snapshot s, Req r, Drive drive, Item item, String name, String action) {
        String method = r.method();
        switch (action) {
            case "" -> {
                if ("GET".equals(method)) {
                    return Res.json(200, itemView(s, r, item));
                }
                if ("DELETE".equals(method)) {
                    if (item.parent() == null) {
                        return Res.error(403, "accessDenied", "The root of a drive cannot be deleted.");
                    }
                    store.remove(item.id());
                    return new Res(204, null, new byte[0], Map.of());
                }
            }
            case "children" -> {
                if (!item.isFolder()) {
                    return Res.error(400, "invalidRequest", "The item is no folder.");
                }
                if ("GET".equals(method)) {
                    String filter = r.param("$filter") != null ? r.param("$filter") : r.param("filter");
                    List<Item> children = new ArrayList<>(item.children());
                    if (filter != null) {
                        Matcher matcher = NAME_FILTER.matcher(filter);
                        String wanted = matcher.find() ? matcher.group(1).replace("''", "'") : null;
                        // Only a name eq '…' clause is understood. For any other $filter the
                        // matcher finds nothing, wanted stays null, every child is removed and an
                        // empty page comes back, whereas Graph applies the other filter or rejects
                        // it with an error.
                        children.removeIf(child -> !child.node().path("name").asText().equalsIgnoreCase(wanted));
                    }
                    return GraphService.page(r, children, child -> itemView(s, r, child));
                }
                if ("POST".equals(method)) {
                    ObjectNode body = body(r);
                    if (body == null || !body.hasNonNull("name")) {
                        return Res.error(400, "invalidRequest", "The request has no name.");
                    }
                    if (!body.has("folder")) {
                        return Res.error(400, "invalidRequest", "The stand-in creates folders only through children.");
                    }
                    return write(r, drive, item, body.get("name").asText(), null, conflict(r, body, "fail"));
                }
            }
            case "content" -> {
                if ("GET".equals(method) && !item.isFolder()) {
                    return new Res(302, null, new byte[0], Map.of("Location", downloadUrl(r, item)));
                }
                if ("PUT".equals(method)) {
                    if (name == null) {
                        return item.isFolder() ? Res.error(400, "invalidRequest", "A folder has no content.")
                                : write(r, drive, item.parent(), item.node().path("name").asText(), r.body(), "replace");
                    }
                    return write(r, drive, item, name, r.body(), conflict(r, null, "replace"));
                }
            }
            case "createUploadSession" -> {
                if ("PUT".equals(method) || "POST".equals(method)) {
                    return createUploadSession(r, drive, name == null ? item.parent() : item,
                            name == null ? item.node().path("name").asText() : name);
                }
            }
            case "delta" -> {
                if ("GET".equals(method) && item.parent() == null) {
                    return delta(s, r, drive);
                }
            }
            case "listItem" -> {
                if ("GET".equals(method)) {
                    // The list item here holds only an id, the two dates and the webUrl. Its id is
                    // a number from 1 to 1,000,000 taken from the hash of the drive item id,
                    // unlike Graph, which returns the SharePoint list item with its own id, its
                    // fields and further properties.
                    ObjectNode listItem = TenantData.JSON.createObjectNode()
                            .put("id", String.valueOf((item.id().hashCode() & 0x7fffffff) % 1_000_000 + 1))
                            .put("createdDateTime", item.node().path("createdDateTime").asText())
                            .put("lastModifiedDateTime", item.node().path("lastModifiedDateTime").asText())
                            .put("webUrl", webUrl(r, item));
                    return Res.json(200, GraphService.finish(listItem, listItem, r, tag -> null));
                }
            }
            case "createLink" -> {
                if ("POST".equals(method)) {
                    ObjectNode body = body(r);
                    String type = body == null ? "view" : body.path("type").asText("view");
                    ObjectNode permission = TenantData.JSON.createObjectNode()
                            .put("id", GraphService.version(TenantData.JSON.createArrayNode().add(item.id()).add(type)));
                    permission.putArray("roles").add("view".equals(type) ? "read" : "write");
                    permission.putObject("link").put("type", type)
                            .put("scope", body == null ? "organization" : body.path("scope").asText("organization"))
                            .put("webUrl", webUrl(r, item));
                    // The permission id is a hash of the item id and the link type, so a repeated
                    // request yields the same permission. The status is still always 201 here,
                    // where Graph answers 200 when it returns a link that already exists.
                    return Res.json(201, permission);
                }
            }
            default -> {
                Matcher search = SEARCH.matcher(action);
                if ("GET".equals(method) && search.matches()) {
                    String q = search.group(1).replace("''", "'").toLowerCase(Locale.ROOT);
                    // Search looks only for a case-insensitive substring in the names of items
                    // below the addressed one, so text inside files or metadata finds nothing.
                    // Graph's search also matches file content and metadata.
                    List<Item> hits = item.tree().stream().filter(i -> i != item
                            && i.node().path("name").asText().toLowerCase(Locale.ROOT).contains(q)).toList();
                    return GraphService.page(r, hits, hit -> itemView(s, r, hit));
                }
                return GraphService.badSegment(action);
            }
        }
        return methodNotAllowed(r);
    }

    /**
     * Creates a folder (content null) or writes a file named name in parent, by conflict behaviour
     * fail (409 nameAlreadyExists), rename ("name 1.ext", ...) or replace (a file keeps its id, a
     * folder is deleted and made anew). Writes lock this service, not the store: EWS holds its own
     * store while it reads the Graph changes, and current() reads the EWS changes.
     */
    private Res write(Req r, Drive drive, Item parent, String name, byte[] content, String conflict) {
        String id;
        boolean created;
        synchronized (this) {
            Item existing = child(find(current.get(), drive.id(), parent.id()), name);
            if (existing != null && "rename".equalsIgnoreCase(conflict)) {
                name = freeName(find(current.get(), drive.id(), parent.id()), name);
                existing = null;
            }
            if (existing != null && !"replace".equalsIgnoreCase(conflict)) {
                return Res.error(409, "nameAlreadyExists", "The specified item name already exists. Conflicting name: " + name);
            }
            String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            ObjectNode node = TenantData.JSON.createObjectNode();
            if (existing != null && content != null && !existing.isFolder()) {
                node.put("contentBytes", Base64.getEncoder().encodeToString(content)).put("lastModifiedDateTime", now);
                node.set("lastModifiedBy", modifier());
                store.put(existing.id(), node);
                id = existing.id();
                created = false;
            } else {
                if (existing != null) {
                    store.remove(existing.id());
                }
                id = GraphStore.newId("01NEW");
                node.put("id", id).put("name", name).put("createdDateTime", now).put("lastModifiedDateTime", now);
                node.set("lastModifiedBy", modifier());
                if (content == null) {
                    node.putArray("children");
                } else {
                    node.put("contentBytes", Base64.getEncoder().encodeToString(content));
                }
                store.append(parent.id(), "children", node);
                created = true;
            }
        }
        TenantData.Snapshot s = current.get();
        Item item = find(s, drive.id(), id);
        return item == null ? itemNotFound() : Res.json(created ? 201 : 200, itemView(s, r, item));
    }

    private Res createUploadSession(Req r, Drive drive, Item parent, String name) {
        ObjectNode body = body(r);
        String conflict = body == null ? "replace" : body.path("item").path("@microsoft.graph.conflictBehavior").asText("replace");
        if ("fail".equalsIgnoreCase(conflict) && child(parent, name) != null) {
            return Res.error(409, "nameAlreadyExists", "The specified item name already exists. Conflicting name: " + name);
        }
        Upload upload = new Upload();
        upload.driveId = drive.id();
        upload.parentId = parent.id();
        upload.name = name;
        upload.conflict = conflict;
        upload.expires = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        String id = GraphStore.newId("");
        uploads.put(id, upload);
        ObjectNode out = TenantData.JSON.createObjectNode()
                .put("uploadUrl", r.base() + "/" + UPLOAD + id)
                .put("expirationDateTime", upload.expires.toString());
        out.putArray("nextExpectedRanges").add("0-");
        return Res.json(200, out);
    }

    // ---- download and upload URLs --------------------------------------------------------------

    Res raw(Req r) {
        if (r.path().startsWith(DOWNLOAD)) {
            List<String> seg = M365StandIn.segments(r.path().substring(DOWNLOAD.length()));
            Item item = seg.size() == 2 ? find(current.get(), seg.get(0), seg.get(1)) : null;
            if (!"GET".equals(r.method()) || item == null || item.isFolder()) {
                return itemNotFound();
            }
            return ranged(r, current.get().content(item.node()), mimeType(item));
        }
        String id = r.path().substring(UPLOAD.length());
        Upload upload = uploads.get(id);
        if (upload == null || upload.expires.isBefore(Instant.now())) {
            return Res.error(404, "itemNotFound", "The upload session was not found.");
        }
        if ("DELETE".equals(r.method())) {
            uploads.remove(id);
            return new Res(204, null, new byte[0], Map.of());
        }
        if (!"PUT".equals(r.method())) {
            return methodNotAllowed(r);
        }
        Matcher range = CONTENT_RANGE.matcher(String.valueOf(r.header("Content-Range")));
        if (!range.matches()) {
            return Res.error(400, "invalidRequest", "The Content-Range header is missing or malformed.");
        }
        long from = Long.parseLong(range.group(1));
        long to = Long.parseLong(range.group(2));
        long total = "*".equals(range.group(3)) ? -1 : Long.parseLong(range.group(3));
        synchronized (upload) {
            if (to - from + 1 != r.body().length || total < 0 || to >= total || upload.total >= 0 && upload.total != total) {
                return Res.error(400, "invalidRequest", "The Content-Range does not fit the body or the declared size.");
            }
            if (from != upload.data.size()) {
                return Res.error(416, "invalidRange", "The fragment starts at " + from + "; expected " + upload.data.size() + ".");
            }
            upload.total = total;
            upload.data.writeBytes(r.body());
            if (upload.data.size() < total) {
                ObjectNode out = TenantData.JSON.createObjectNode().put("expirationDateTime", upload.expires.toString());
                out.putArray("nextExpectedRanges").add(upload.data.size() + "-");
                return Res.json(202, out);
            }
            uploads.remove(id);
        }
        Item parent = find(current.get(), upload.driveId, upload.parentId);
        if (parent == null) {
            return itemNotFound();
        }
        return write(r, parent.drive(), parent, upload.name, upload.data.toByteArray(), upload.conflict);
    }

    private static Res ranged(Req r, byte[] bytes, String contentType) {
        String header = r.header("x-ms-range") != null ? r.header("x-ms-range") : r.header("Range");
        Matcher range = header == null ? null : RANGE.matcher(header.trim());
        if (range == null || !range.matches() || range.group(1).isEmpty() && range.group(2).isEmpty()) {
            return new Res(200, contentType, bytes, Map.of("Accept-Ranges", "bytes"));
        }
        long from;
        long to;
        if (range.group(1).isEmpty()) {
            from = Math.max(0, bytes.length - Long.parseLong(range.group(2)));
            to = bytes.length - 1;
        } else {
            from = Long.parseLong(range.group(1));
            to = range.group(2).isEmpty() ? bytes.length - 1 : Math.min(bytes.length - 1, Long.parseLong(range.group(2)));
        }
        if (from >= bytes.length || from > to) {
            return new Res(416, null, new byte[0], Map.of("Content-Range", "bytes */" + bytes.length));
        }
        return new Res(206, contentType, Arrays.copyOfRange(bytes, (int) from, (int) to + 1),
                Map.of("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length, "Accept-Ranges", "bytes"));
    }

    // ---- delta ---------------------------------------------------------------------------------

    private Res delta(TenantData.Snapshot s, Req r, Drive drive) {
        Map<String, String> seen = null;
        int offset = 0;
        try {
            String tokenText = r.param("$skiptoken") != null ? r.param("$skiptoken") : r.param("token");
            if (tokenText != null || r.param("$deltatoken") != null) {
                JsonNode token = GraphService.decodeToken(tokenText != null ? tokenText : r.param("$deltatoken"));
                long maxAge = s.tenant().path("driveDeltaTokenMaxAgeSeconds").asLong(0);
                if (!drive.id().equals(token.path("d").asText())
                        || maxAge > 0 && token.path("t").asLong() + maxAge < Instant.now().getEpochSecond()) {
                    throw new IllegalArgumentException("expired");
                }
                if (token.path("s").isObject()) {
                    seen = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonNode> e : token.get("s").properties()) {
                        seen.put(e.getKey(), e.getValue().asText());
                    }
                }
                offset = token.path("o").asInt();
            }
        } catch (IOException | IllegalArgumentException | DataFormatException ex) {
            return Res.error(410, "resyncRequired", "Resync required. The delta token is expired or not valid.");
        }
        Map<String, String> now = new LinkedHashMap<>();
        List<Object> changes = new ArrayList<>();
        for (Item item : root(drive).tree()) {
            String version = version(s, item);
            now.put(item.id(), version);
            if (seen == null || !version.equals(seen.get(item.id()))) {
                changes.add(item);
            }
        }
        if (seen != null) {
            seen.keySet().stream().filter(id -> !now.containsKey(id)).forEach(changes::add);
        }
        int size = GraphService.pageSize(r);
        ObjectNode body = TenantData.JSON.createObjectNode();
        ArrayNode value = body.putArray("value");
        for (Object change : changes.subList(Math.min(offset, changes.size()), Math.min(offset + size, changes.size()))) {
            if (change instanceof Item item) {
                value.add(itemView(s, r, item));
            } else {
                ObjectNode removed = value.addObject().put("id", (String) change);
                removed.putObject("parentReference").put("driveId", drive.id()).put("driveType", drive.node().path("driveType").asText());
                removed.putObject("deleted").put("state", "deleted");
            }
        }
        ObjectNode token = TenantData.JSON.createObjectNode().put("d", drive.id()).put("t", Instant.now().getEpochSecond());
        if (offset + size < changes.size()) {
            token.set("s", seen == null ? null : TenantData.JSON.valueToTree(seen));
            token.put("o", offset + size);
            body.put("@odata.nextLink", GraphService.link(r, "$skiptoken", GraphService.encodeToken(token)));
        } else {
            token.set("s", TenantData.JSON.valueToTree(now));
            body.put("@odata.deltaLink", GraphService.link(r, "$deltatoken", GraphService.encodeToken(token)));
        }
        return Res.json(200, body);
    }

    // ---- views ---------------------------------------------------------------------------------

    private ObjectNode driveView(TenantData.Snapshot s, Req r, Drive drive) {
        ObjectNode out = GraphService.plain(drive.node());
        out.remove(DRIVE_INTERNAL);
        out.put("webUrl", driveUrl(r, drive));
        ObjectNode owner = out.putObject("owner").putObject(drive.ownerKind())
                .put("id", drive.owner().path("id").asText())
                .put("displayName", drive.owner().path("displayName").asText());
        if (drive.owner().hasNonNull("mail")) {
            owner.put("email", drive.owner().get("mail").asText());
        }
        long used = size(s, root(drive));
        long total = drive.node().path("quota").path("total").asLong(1L << 40);
        // Deleted is fixed at 0 and state at normal, so this stub reports no recycle-bin usage and
        // no quota warning, whereas Graph derives both from the drive.
        out.putObject("quota").put("total", total).put("used", used).put("remaining", total - used).put("deleted", 0).put("state", "normal");
        return GraphService.finish(out, drive.node(), r, tag -> null);
    }

    private ObjectNode itemView(TenantData.Snapshot s, Req r, Item item) {
        ObjectNode out = GraphService.plain(item.node());
        out.remove(DRIVE_INTERNAL);
        String version = version(s, item);
        out.put("eTag", "\"{" + item.id() + "},1" + version + "\"").put("cTag", "\"c:{" + item.id() + "},1" + version + "\"");
        out.put("size", size(s, item));
        out.put("webUrl", webUrl(r, item));
        ObjectNode parent = out.putObject("parentReference").put("driveId", item.drive().id())
                .put("driveType", item.drive().node().path("driveType").asText());
        if (item.parent() != null) {
            parent.put("id", item.parent().id()).put("path", "/drive/root:" + item.parent().path());
        } else {
            out.putObject("root");
        }
        if (item.isFolder()) {
            out.putObject("folder").put("childCount", item.node().path("children").size());
        } else {
            byte[] bytes = s.content(item.node());
            ObjectNode file = out.putObject("file").put("mimeType", mimeType(item));
            // Only a SHA-1 hash is given, with no quickXorHash, which Graph returns for OneDrive
            // files, so code that checks quickXorHash finds nothing here.
            file.putObject("hashes").put("sha1Hash", digest("SHA-1", bytes));
            out.put("@microsoft.graph.downloadUrl", downloadUrl(r, item));
        }
        return GraphService.finish(out, item.node(), r, tag -> null);
    }

    /** A hash of what Graph shows of an item: its fields, parent, size and content. */
    private static String version(TenantData.Snapshot s, Item item) {
        ObjectNode basis = GraphService.plain(item.node());
        basis.remove(DRIVE_INTERNAL);
        basis.put("_parent", item.parent() == null ? "" : item.parent().id()).put("_size", size(s, item));
        if (!item.isFolder()) {
            basis.put("_sha1", digest("SHA-1", s.content(item.node())));
        }
        return GraphService.version(basis);
    }

    private static long size(TenantData.Snapshot s, Item item) {
        if (!item.isFolder()) {
            return s.content(item.node()).length;
        }
        long size = 0;
        for (Item child : item.children()) {
            size += size(s, child);
        }
        return size;
    }

    private static String downloadUrl(Req r, Item item) {
        return r.base() + "/" + DOWNLOAD + encode(item.drive().id()) + "/" + encode(item.id());
    }

    private static String driveUrl(Req r, Drive drive) {
        if ("user".equals(drive.ownerKind())) {
            return r.base() + "/personal/" + drive.owner().path("userPrincipalName").asText().replaceAll("[@.]", "_") + "/Documents";
        }
        return r.base() + "/sites/" + encode(drive.owner().path("mailNickname").asText(drive.owner().path("id").asText())) + "/Shared%20Documents";
    }

    private static String webUrl(Req r, Item item) {
        StringBuilder url = new StringBuilder(driveUrl(r, item.drive()));
        for (String name : M365StandIn.segments(item.path())) {
            url.append('/').append(encode(name));
        }
        return url.toString();
    }

    private static String mimeType(Item item) {
        if (item.node().hasNonNull("mimeType")) {
            return item.node().get("mimeType").asText();
        }
        String name = item.node().path("name").asText().toLowerCase(Locale.ROOT);
        if (name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html";
        }
        if (name.endsWith(".csv")) {
            return "text/csv";
        }
        if (name.endsWith(".txt")) {
            return "text/plain";
        }
        return MimeBuilder.contentTypeOf(name);
    }

    // ---- lookups -------------------------------------------------------------------------------

    static List<Drive> drives(TenantData.Snapshot s) {
        List<Drive> drives = new ArrayList<>();
        s.users().stream().filter(u -> u.has("drive")).forEach(u -> drives.add(new Drive((ObjectNode) u.get("drive"), u, "user")));
        s.groups().stream().filter(g -> g.has("drive")).forEach(g -> drives.add(new Drive((ObjectNode) g.get("drive"), g, "group")));
        return drives;
    }

    private static Drive drive(TenantData.Snapshot s, String id) {
        return drives(s).stream().filter(d -> d.id().equals(id)).findFirst().orElse(null);
    }

    static Item root(Drive drive) {
        return new Item(drive.root(), drive, null, "");
    }

    static Item find(Drive drive, String id) {
        return root(drive).tree().stream().filter(i -> i.id().equals(id)).findFirst().orElse(null);
    }

    private static Item find(TenantData.Snapshot s, String driveId, String id) {
        Drive drive = drive(s, driveId);
        return drive == null ? null : find(drive, id);
    }

    static Item child(Item parent, String name) {
        if (parent == null) {
            return null;
        }
        return parent.children().stream().filter(c -> c.node().path("name").asText().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private static String freeName(Item parent, String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            String candidate = stem + " " + n + extension;
            if (child(parent, candidate) == null) {
                return candidate;
            }
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static String conflict(Req r, ObjectNode body, String missing) {
        String value = r.param("@microsoft.graph.conflictBehavior");
        return value != null ? value : body == null ? missing : body.path("@microsoft.graph.conflictBehavior").asText(missing);
    }

    private static ObjectNode modifier() {
        // Every write records the same fixed application name as lastModifiedBy, where Graph
        // records the user or app that made the call.
        ObjectNode by = TenantData.JSON.createObjectNode();
        by.putObject("application").put("displayName", "Microsoft 365 stand-in client");
        return by;
    }

    private static ObjectNode body(Req r) {
        try {
            JsonNode body = TenantData.JSON.readTree(r.body());
            return body instanceof ObjectNode object ? object : null;
        } catch (IOException ex) {
            return null;
        }
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Res itemNotFound() {
        return Res.error(404, "itemNotFound", "The resource could not be found.");
    }

    private static Res methodNotAllowed(Req r) {
        return Res.error(405, "invalidRequest", "The stand-in serves no " + r.method() + " on /" + r.path());
    }
}
