/*
 * Stand-in for the SharePoint paths of Graph: sites (the site collections), sites/{id} ($select,
 * $expand=drive), sites/{id}/sites, /drives, /drive, /lists (GET; POST creates a list), and under
 * lists/{l}: the list (+ drive), columns (GET; POST creates a column), contentTypes (with
 * columnLinks), items ($expand=fields($select=...) and driveItem; $top and $skiptoken paging in
 * id order), items/{id} and items/delta
 * (?token=latest gives no items and a delta link; the link carries what the round saw, as mail
 * delta does). Answers come from SharePointStore; writes go to it.
 */
package com.company.stubs.m365;

import com.company.stubs.m365.M365StandIn.Req;
import com.company.stubs.m365.M365StandIn.Res;
import com.company.stubs.m365.SharePointStore.Item;
import com.company.stubs.m365.SharePointStore.Site;
import com.company.stubs.m365.SharePointStore.SpList;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;

final class SiteGraphService {

    private static final int DEFAULT_TOP = 200;
    private static final Pattern P_ID = Pattern.compile("p_ID=(\\d+)");

    private final SharePointStore store;

    SiteGraphService(SharePointStore store) {
        this.store = store;
    }

    Res handle(Req r, JsonNode claims, List<String> seg) {
        if (!GraphService.hasRole(claims, "Sites.")) {
            return Res.error(403, "accessDenied", "Access denied");
        }
        List<Site> tops = store.current();
        if (seg.size() == 1) {
            return get(r) ? GraphService.page(r, tops, site -> siteView(r, site)) : notAllowed(r);
        }
        Site site = SharePointStore.site(tops, seg.get(1));
        if (site == null) {
            return Res.error(404, "itemNotFound", "Requested site could not be found");
        }
        if (seg.size() == 2) {
            return get(r) ? Res.json(200, siteView(r, site)) : notAllowed(r);
        }
        String what = seg.get(2);
        if (seg.size() == 3) {
            switch (what) {
                case "sites" -> {
                    return get(r) ? GraphService.page(r, site.subsites(), sub -> siteView(r, sub)) : notAllowed(r);
                }
                case "drives" -> {
                    List<ObjectNode> drives = new ArrayList<>();
                    site.lists().forEach(list -> {
                        ObjectNode drive = driveView(r, list);
                        if (drive != null) {
                            drives.add(drive);
                        }
                    });
                    return get(r) ? GraphService.page(r, drives, drive -> GraphService.finish(drive, drive, r, tag -> null)) : notAllowed(r);
                }
                case "drive" -> {
                    // /drive answers here with the first list of the site that has a drive,
                    // whereas Graph gives the site's default document library, whatever its place
                    // among the lists.
                    ObjectNode drive = site.lists().stream().map(list -> driveView(r, list)).filter(d -> d != null).findFirst().orElse(null);
                    return drive == null ? Res.error(404, "itemNotFound", "The site has no document library") : Res.json(200, drive);
                }
                case "lists" -> {
                    if ("POST".equals(r.method())) {
                        return createList(r, site);
                    }
                    return get(r) ? GraphService.page(r, site.lists(), list -> listView(r, list)) : notAllowed(r);
                }
                default -> {
                    return GraphService.badSegment(what);
                }
            }
        }
        if (!"lists".equals(what)) {
            return GraphService.badSegment(what);
        }
        SpList list = site.list(seg.get(3));
        if (list == null) {
            return Res.error(404, "itemNotFound", "The list was not found");
        }
        List<String> rest = seg.subList(4, seg.size());
        if (rest.isEmpty()) {
            return get(r) ? Res.json(200, listView(r, list)) : notAllowed(r);
        }
        switch (rest.get(0)) {
            case "drive" -> {
                ObjectNode drive = driveView(r, list);
                return drive == null ? Res.error(404, "itemNotFound", "The list has no drive") : Res.json(200, drive);
            }
            case "columns" -> {
                if ("POST".equals(r.method()) && rest.size() == 1) {
                    return createColumn(r, site, list);
                }
                // Only the columns collection is served: a GET of columns/{id} gets 405 in this
                // stub, while Graph returns that one column definition.
                return get(r) && rest.size() == 1
                        ? GraphService.page(r, list.columns(), c -> GraphService.finish(columnView(c), c, r, tag -> null)) : notAllowed(r);
            }
            case "contentTypes" -> {
                return get(r) && rest.size() == 1 ? GraphService.page(r, contentTypes(list), ct -> GraphService.finish(ct, ct, r, tag -> null)) : notAllowed(r);
            }
            case "items" -> {
                // List items are read-only in this stub: POST on items, PATCH on items/{id}/fields
                // and DELETE on items/{id} all get 405 here, while Graph creates, updates and
                // deletes list items through these paths.
                if (!get(r)) {
                    return notAllowed(r);
                }
                if (rest.size() == 1) {
                    return itemsPage(r, tops, list);
                }
                if (rest.size() == 2 && "delta".equals(rest.get(1))) {
                    return delta(r, tops, list);
                }
                Item item = store.item(list, rest.get(1));
                // Any segment after the item id, such as fields or driveItem, gives 404 in this
                // stub, while Graph serves items/{id}/fields and items/{id}/driveItem.
                if (item == null || rest.size() > 2) {
                    return Res.error(404, "itemNotFound", "The list item was not found");
                }
                return Res.json(200, itemView(r, tops, item));
            }
            default -> {
                return GraphService.badSegment(rest.get(0));
            }
        }
    }

    // ---- views ---------------------------------------------------------------------------------

    private ObjectNode siteView(Req r, Site site) {
        ObjectNode node = site.node();
        ObjectNode out = TenantData.JSON.createObjectNode();
        for (String key : List.of("id", "name", "displayName", "description", "createdDateTime", "lastModifiedDateTime")) {
            out.set(key, node.path(key).deepCopy());
        }
        out.put("webUrl", site.webUrl(r.base()));
        String[] parts = site.id().split(",");
        out.putObject("siteCollection").put("hostname", parts[0]);
        ObjectNode ids = out.putObject("sharepointIds").put("siteUrl", site.webUrl(r.base()));
        if (parts.length == 3) {
            ids.put("siteId", parts[1]).put("webId", parts[2]);
        }
        if (site.parent() == null) {
            out.putObject("root");
        }
        if (expands(r, "drive")) {
            ObjectNode drive = site.lists().stream().map(list -> driveView(r, list)).filter(d -> d != null).findFirst().orElse(null);
            if (drive != null) {
                out.set("drive", drive);
            }
        }
        return GraphService.finish(out, node, r, tag -> null);
    }

    private ObjectNode driveView(Req r, SpList list) {
        DriveService.Drive drive = store.drive(list);
        if (drive == null) {
            return null;
        }
        ObjectNode out = TenantData.JSON.createObjectNode().put("id", drive.id())
                .put("name", list.node().path("displayName").asText())
                .put("description", list.node().path("description").asText(""))
                .put("driveType", "documentLibrary")
                .put("createdDateTime", drive.node().path("createdDateTime").asText())
                .put("lastModifiedDateTime", drive.node().path("lastModifiedDateTime").asText())
                .put("webUrl", r.base() + list.folder().replace(" ", "%20"));
        out.set("quota", drive.node().path("quota").deepCopy());
        return out;
    }

    private ObjectNode listView(Req r, SpList list) {
        ObjectNode node = list.node();
        ObjectNode out = TenantData.JSON.createObjectNode();
        for (String key : List.of("id", "name", "displayName", "description", "createdDateTime", "lastModifiedDateTime")) {
            out.set(key, node.path(key).deepCopy());
        }
        out.put("webUrl", r.base() + list.folder().replace(" ", "%20"));
        out.put("eTag", "\"" + list.id() + "," + GraphService.version(node).substring(0, 6) + "\"");
        out.putObject("list").put("template", node.path("template").asText("genericList"))
                .put("hidden", node.path("hidden").asBoolean()).put("contentTypesEnabled", node.has("contentTypes"));
        out.putObject("parentReference").put("siteId", list.site().id());
        if (node.path("system").asBoolean()) {
            out.putObject("system");
        }
        if (expands(r, "drive")) {
            ObjectNode drive = driveView(r, list);
            if (drive != null) {
                out.set("drive", drive);
            }
        }
        return GraphService.finish(out, node, r, tag -> null);
    }

    private static ObjectNode columnView(ObjectNode column) {
        ObjectNode out = column.deepCopy();
        out.properties().removeIf(e -> e.getKey().startsWith("_"));
        for (String flag : List.of("enforceUniqueValues", "hidden", "indexed", "readOnly", "required")) {
            if (!out.has(flag)) {
                out.put(flag, false);
            }
        }
        if (!out.has("columnGroup")) {
            out.put("columnGroup", "Custom Columns");
        }
        if (!out.has("description")) {
            out.put("description", "");
        }
        return out;
    }

    private static List<ObjectNode> contentTypes(SpList list) {
        List<ObjectNode> types = new ArrayList<>();
        if (list.node().has("contentTypes")) {
            list.node().get("contentTypes").forEach(ct -> types.add(((ObjectNode) ct).deepCopy()));
            return types;
        }
        boolean library = list.library();
        ObjectNode type = TenantData.JSON.createObjectNode()
                .put("id", (library ? "0x0101" : "0x01") + "00" + list.id().replace("-", "").toUpperCase(Locale.ROOT))
                .put("name", library ? "Document" : "Item")
                .put("description", library ? "Create a new document." : "Create a new list item.")
                .put("group", library ? "Document Content Types" : "List Content Types")
                .put("hidden", false).put("readOnly", false).put("sealed", false);
        type.put("parentId", library ? "0x0101" : "0x01");
        type.putObject("inheritedFrom");
        type.putObject("order").put("default", true).put("position", 0);
        ArrayNode links = type.putArray("columnLinks");
        for (ObjectNode column : list.columns()) {
            if (!column.path("_builtIn").asBoolean()) {
                links.addObject().put("id", column.path("id").asText()).put("name", column.path("name").asText());
            }
        }
        types.add(type);
        return types;
    }

    private ObjectNode itemView(Req r, List<Site> tops, Item item) {
        ObjectNode out = TenantData.JSON.createObjectNode();
        String version = GraphService.version(item.node()).substring(0, 8);
        String eTag = "\"" + SharePointStore.guid(item) + "," + version + "\"";
        out.put("@odata.etag", eTag).put("id", item.id()).put("eTag", eTag)
                .put("createdDateTime", item.node().path("createdDateTime").asText())
                .put("lastModifiedDateTime", item.node().path("lastModifiedDateTime").asText());
        String name = item.driveItem() != null ? item.driveItem().node().path("name").asText() : item.fields().path("Title").asText(null);
        out.put("webUrl", r.base() + (item.driveItem() != null
                ? item.list().folder() + item.driveItem().path()
                : item.list().folder() + "/DispForm.aspx?ID=" + item.id()).replace(" ", "%20"));
        if (name != null) {
            out.put("name", name);
        }
        identity(out, "createdBy", item.list().site(), item.node().path("authorId").asInt(-1));
        identity(out, "lastModifiedBy", item.list().site(), item.node().path("editorId").asInt(-1));
        ObjectNode values = SharePointStore.values(item);
        out.putObject("contentType").put("id", contentTypes(item.list()).getFirst().path("id").asText())
                .put("name", values.path("ContentType").asText());
        out.putObject("parentReference").put("id", item.list().id()).put("siteId", item.list().site().id());
        Map<String, String> expand = expand(r.param("$expand"));
        if (expand.containsKey("fields")) {
            out.set("fields", fields(r, tops, item, values, selectOf(expand.get("fields")), eTag));
        }
        if (expand.containsKey("driveItem") && item.driveItem() != null) {
            DriveService.Item driveItem = item.driveItem();
            ObjectNode di = out.putObject("driveItem").put("id", driveItem.id()).put("name", driveItem.node().path("name").asText())
                    .put("size", size(driveItem))
                    .put("createdDateTime", driveItem.node().path("createdDateTime").asText())
                    .put("lastModifiedDateTime", driveItem.node().path("lastModifiedDateTime").asText())
                    .put("webUrl", out.path("webUrl").asText());
            di.putObject("parentReference").put("driveId", driveItem.drive().id()).put("driveType", "documentLibrary")
                    .put("id", driveItem.parent().id());
            if (driveItem.isFolder()) {
                di.putObject("folder").put("childCount", driveItem.children().size());
            } else {
                di.putObject("file");
            }
        }
        return GraphService.finish(out, item.node(), r, tag -> null);
    }

    /** The fields object: the selected columns (all without $select), a lookup or person column as <name> and <name>LookupId. */
    private ObjectNode fields(Req r, List<Site> tops, Item item, ObjectNode values, List<String> select, String eTag) {
        ObjectNode fields = TenantData.JSON.createObjectNode().put("@odata.etag", eTag).put("id", item.id());
        List<String> names = new ArrayList<>();
        if (select == null) {
            item.list().columns().forEach(c -> names.add(c.path("name").asText()));
        } else {
            names.addAll(select);
        }
        for (String name : names) {
            ObjectNode column = item.list().column(name);
            String kind = column == null ? "text" : SharePointStore.kind(column);
            if ("lookup".equals(kind) || "personOrGroup".equals(kind)) {
                JsonNode id = values.get(name + "LookupId");
                if (id == null) {
                    continue;
                }
                if (id.isArray()) {
                    ArrayNode many = fields.putArray(name);
                    for (JsonNode one : id) {
                        ObjectNode entry = many.addObject().put("LookupId", one.asInt())
                                .put("LookupValue", SharePointStore.display(tops, item.list(), column, one.asInt()));
                        ObjectNode user = "personOrGroup".equals(kind) ? item.list().site().user(one.asInt()) : null;
                        if (user != null) {
                            entry.put("Email", user.path("Email").asText());
                        }
                    }
                } else {
                    fields.put(name + "LookupId", id.asText());
                    String display = SharePointStore.display(tops, item.list(), column, id.asInt());
                    if (display != null) {
                        fields.put(name, display);
                    }
                }
            } else if (values.has(name)) {
                fields.set(name, "thumbnail".equals(kind)
                        ? TenantData.JSON.getNodeFactory().textNode(SharePointStore.imageText(values.get(name), r.base()))
                        : values.get(name).deepCopy());
            }
        }
        return fields;
    }

    private static void identity(ObjectNode out, String key, Site site, int userId) {
        ObjectNode user = userId < 0 ? null : site.user(userId);
        if (user != null) {
            out.putObject(key).putObject("user").put("displayName", user.path("Title").asText())
                    .put("email", user.path("Email").asText()).put("id", String.valueOf(userId));
        }
    }

    private long size(DriveService.Item item) {
        if (!item.isFolder()) {
            return store.snapshot().content(item.node()).length;
        }
        long size = 0;
        for (DriveService.Item child : item.children()) {
            size += size(child);
        }
        return size;
    }

    /**
     * A page of list items in id order: $top (default 200) items after the p_ID that $skiptoken
     * (URL-safe Base64 of "Paged=TRUE&p_ID=<n>") names; the next link carries the last id.
     */
    private Res itemsPage(Req r, List<Site> tops, SpList list) {
        // $filter is never read here, so every item of the list is paged in ascending id order,
        // whereas Graph narrows list items by a $filter on their fields.
        List<Item> items = new ArrayList<>(store.items(list));
        items.sort(Comparator.comparingInt(item -> Integer.parseInt(item.id())));
        if (r.param("$skiptoken") != null) {
            Matcher matcher;
            try {
                matcher = P_ID.matcher(new String(Base64.getUrlDecoder().decode(r.param("$skiptoken")), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ex) {
                return Res.error(400, "invalidRequest", "Invalid skip token.");
            }
            if (!matcher.find()) {
                return Res.error(400, "invalidRequest", "Invalid skip token.");
            }
            int after = Integer.parseInt(matcher.group(1));
            items.removeIf(item -> Integer.parseInt(item.id()) <= after);
        }
        Integer top = GraphService.intParam(r, "$top");
        int size = top == null ? DEFAULT_TOP : Math.max(1, top);
        ObjectNode body = TenantData.JSON.createObjectNode();
        ArrayNode value = body.putArray("value");
        items.subList(0, Math.min(size, items.size())).forEach(item -> value.add(itemView(r, tops, item)));
        if (items.size() > size) {
            String token = "Paged=TRUE&p_ID=" + items.get(size - 1).id();
            body.put("@odata.nextLink", GraphService.link(r, "$skiptoken",
                    Base64.getUrlEncoder().withoutPadding().encodeToString(token.getBytes(StandardCharsets.UTF_8))));
        }
        return Res.json(200, body);
    }

    // ---- delta ---------------------------------------------------------------------------------

    private Res delta(Req r, List<Site> tops, SpList list) {
        Map<String, String> seen = null;
        if (r.param("$deltatoken") != null || r.param("token") != null && !"latest".equals(r.param("token"))) {
            try {
                JsonNode token = GraphService.decodeToken(r.param("$deltatoken") != null ? r.param("$deltatoken") : r.param("token"));
                if (!list.id().equals(token.path("l").asText())) {
                    throw new IllegalArgumentException("another list");
                }
                seen = new LinkedHashMap<>();
                Map<String, String> state = seen;
                token.path("s").properties().forEach(e -> state.put(e.getKey(), e.getValue().asText()));
            } catch (IOException | IllegalArgumentException | DataFormatException ex) {
                return Res.error(410, "resyncRequired", "The delta token is not valid; resync is required.");
            }
        }
        boolean latest = "latest".equals(r.param("token"));
        Map<String, String> now = new LinkedHashMap<>();
        ObjectNode body = TenantData.JSON.createObjectNode();
        ArrayNode value = body.putArray("value");
        for (Item item : store.items(list)) {
            String version = GraphService.version(item.node());
            now.put(item.id(), version);
            if (!latest && (seen == null || !version.equals(seen.get(item.id())))) {
                value.add(itemView(r, tops, item));
            }
        }
        if (seen != null) {
            seen.keySet().stream().filter(id -> !now.containsKey(id))
                    .forEach(id -> value.addObject().put("id", id).putObject("deleted").put("state", "deleted"));
        }
        ObjectNode token = TenantData.JSON.createObjectNode().put("l", list.id());
        token.set("s", TenantData.JSON.valueToTree(now));
        String link = GraphService.link(r, "$deltatoken", GraphService.encodeToken(token)).replaceAll("([?&])token=latest&?", "$1");
        body.put("@odata.deltaLink", link);
        return Res.json(200, body);
    }

    // ---- writes --------------------------------------------------------------------------------

    private Res createList(Req r, Site site) {
        ObjectNode body = body(r);
        if (body == null || !body.hasNonNull("displayName")) {
            return Res.error(400, "invalidRequest", "A list needs a displayName");
        }
        String displayName = body.get("displayName").asText();
        String name = body.path("name").asText(displayName.replace(" ", ""));
        if (site.list(displayName) != null) {
            return Res.error(409, "nameAlreadyExists", "A list, survey, discussion board, or document library with the specified title already exists in this Web site.");
        }
        // As SharePoint does, a list URL already taken by another list gets a number appended.
        for (int number = 1; site.list(name) != null; number++) {
            name = body.path("name").asText(displayName.replace(" ", "")) + number;
        }
        String template = body.path("list").path("template").asText("genericList");
        String now = java.time.Instant.now().toString();
        ObjectNode list = TenantData.JSON.createObjectNode().put("id", SharePointStore.newGuid()).put("name", name)
                .put("displayName", displayName).put("description", body.path("description").asText(""))
                .put("template", template).put("createdDateTime", now).put("lastModifiedDateTime", now);
        ArrayNode columns = list.putArray("columns");
        columns.addObject().put("id", "fa564e0f-0c70-4ab9-b863-0177e6ddd247").put("name", "Title").put("displayName", "Title")
                .put("required", !"documentLibrary".equals(template)).putObject("text").put("maxLength", 255);
        for (JsonNode column : body.path("columns")) {
            if (!"Title".equals(column.path("name").asText())) {
                columns.add(newColumn((ObjectNode) column));
            }
        }
        list.putArray("items");
        store.edit(site.id(), null, node -> node.withArray("lists").add(list.deepCopy()));
        return Res.json(201, listView(r, new SpList(list, site)));
    }

    private Res createColumn(Req r, Site site, SpList list) {
        ObjectNode body = body(r);
        if (body == null || !body.hasNonNull("name") && !body.hasNonNull("displayName")) {
            return Res.error(400, "invalidRequest", "A column needs a name");
        }
        ObjectNode column = newColumn(body);
        if (list.column(column.path("name").asText()) != null) {
            return Res.error(409, "nameAlreadyExists", "A duplicate field name \"" + column.path("name").asText() + "\" was found.");
        }
        store.edit(site.id(), list.id(), node -> {
            SharePointStore.keepViewFields(node);
            node.withArray("columns").add(column.deepCopy());
        });
        return Res.json(201, columnView(column));
    }

    private static ObjectNode newColumn(ObjectNode body) {
        ObjectNode column = body.deepCopy();
        column.properties().removeIf(e -> e.getKey().startsWith("@") || e.getValue().isNull());
        column.put("id", SharePointStore.newGuid());
        if (!column.has("name")) {
            column.put("name", column.path("displayName").asText().replaceAll("[^A-Za-z0-9_]", ""));
        }
        if (!column.has("displayName")) {
            column.put("displayName", column.path("name").asText());
        }
        return column;
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The $expand entries by name, each with its options text ("$select=a,b") or "". */
    static Map<String, String> expand(String expand) {
        Map<String, String> out = new LinkedHashMap<>();
        if (expand == null) {
            return out;
        }
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char c : (expand + ",").toCharArray()) {
            if (c == ',' && depth == 0) {
                String text = part.toString().trim();
                int open = text.indexOf('(');
                if (!text.isEmpty()) {
                    out.put(open < 0 ? text : text.substring(0, open).trim(), open < 0 ? "" : text.substring(open + 1, text.lastIndexOf(')')));
                }
                part.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            part.append(c);
        }
        return out;
    }

    private static List<String> selectOf(String options) {
        for (String option : options.split(";")) {
            String trimmed = option.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("$select=") || trimmed.toLowerCase(Locale.ROOT).startsWith("select=")) {
                List<String> names = new ArrayList<>();
                for (String name : trimmed.substring(trimmed.indexOf('=') + 1).split(",")) {
                    if (!name.isBlank()) {
                        names.add(name.trim());
                    }
                }
                return names;
            }
        }
        return null;
    }

    private static boolean expands(Req r, String name) {
        return expand(r.param("$expand")).containsKey(name);
    }

    private static boolean get(Req r) {
        return "GET".equals(r.method());
    }

    private static ObjectNode body(Req r) {
        try {
            JsonNode node = TenantData.JSON.readTree(r.body());
            return node instanceof ObjectNode object ? object : null;
        } catch (IOException ex) {
            return null;
        }
    }

    private static Res notAllowed(Req r) {
        return Res.error(405, "methodNotAllowed", "The stand-in serves no " + r.method() + " on /" + r.path());
    }
}
