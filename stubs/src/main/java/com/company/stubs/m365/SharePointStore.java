/*
 * The SharePoint sites of the tenant, read from sites/*.json of the data folder (one site
 * collection each, subsites under "subsites"), with the changes made through Graph and SharePoint
 * REST kept in memory and laid over a fresh copy of the data on every reading (current), the way
 * EwsStore does for mailboxes. Graph (SiteGraphService) and REST (SharePointService) read the same
 * view.
 *
 * Site: {"id" (host,siteCollectionId,webId), "name", "displayName", "description", "path"
 * (server-relative, e.g. /sites/marketing: the webUrl is the stand-in's address plus the path),
 * "group" (a group-connected site), "webTemplate", "language", "createdDateTime",
 * "lastModifiedDateTime", "users" (site users as REST shows them, by "Id"; a subsite shares its site
 * collection's), "siteGroups" ({"Id", "Title", "users": [user ids], "roles": [role definition
 * ids]}), "files" ({"path" below the site, "file" | "content"}: files outside lists, e.g. SiteAssets),
 * "lists", "subsites"}.
 * List: {"id", "name", "displayName", "description", "template" (genericList, documentLibrary),
 * "drive" (a library's Graph drive id, see DriveService), "columns" (Graph column definitions; ID,
 * Created, Modified, Author, Editor, ContentType and Attachments or FileLeafRef are added),
 * "contentTypes" (optional), "viewFields" (the default view's columns, optional), "items"}. Item: {"id", "guid", "createdDateTime",
 * "lastModifiedDateTime", "authorId", "editorId" (site user ids), "fields" (by column name; a lookup
 * or person column as "<name>LookupId": id), "attachments" ({"name", "file" | "contentBytes"}),
 * "comments" ({"id", "text", "authorId", "createdDate"})}. A library's items are its drive's items
 * (the list item id is the one DriveService's listItem gives); their column values live in the
 * list's "itemFields" ({list item id: fields}).
 */
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

final class SharePointStore {

    record Site(ObjectNode node, Site parent) {
        String id() {
            return node.path("id").asText();
        }

        String path() {
            return node.path("path").asText();
        }

        /** The site collection this site belongs to. */
        Site top() {
            return parent == null ? this : parent.top();
        }

        List<Site> subsites() {
            List<Site> subsites = new ArrayList<>();
            node.path("subsites").forEach(sub -> subsites.add(new Site((ObjectNode) sub, this)));
            return subsites;
        }

        List<SpList> lists() {
            List<SpList> lists = new ArrayList<>();
            node.path("lists").forEach(list -> lists.add(new SpList((ObjectNode) list, this)));
            return lists;
        }

        /** A list by id, internal name or title (any case). */
        SpList list(String key) {
            for (SpList list : lists()) {
                if (key.equalsIgnoreCase(list.id()) || key.equalsIgnoreCase(list.node().path("name").asText())
                        || key.equalsIgnoreCase(list.node().path("displayName").asText())) {
                    return list;
                }
            }
            return null;
        }

        ObjectNode user(int id) {
            for (JsonNode user : top().node().path("users")) {
                if (user.path("Id").asInt() == id) {
                    return (ObjectNode) user;
                }
            }
            return null;
        }

        String webUrl(String base) {
            return base + path().replace(" ", "%20");
        }
    }

    record SpList(ObjectNode node, Site site) {
        String id() {
            return node.path("id").asText();
        }

        boolean library() {
            return "documentLibrary".equals(node.path("template").asText());
        }

        /** The server-relative folder of the list: a library's name, Lists/<name> otherwise. */
        String folder() {
            return site.path() + (library() ? "/" : "/Lists/") + node.path("name").asText();
        }

        /** The data columns with the built-in ones the kind of list has. */
        List<ObjectNode> columns() {
            List<ObjectNode> columns = new ArrayList<>();
            node.path("columns").forEach(c -> columns.add((ObjectNode) c));
            List<String> builtIn = library()
                    ? List.of("FileLeafRef", "ID", "ContentType", "Created", "Modified", "Author", "Editor")
                    : List.of("ID", "ContentType", "Created", "Modified", "Author", "Editor", "Attachments");
            for (String name : builtIn) {
                if (columns.stream().noneMatch(c -> name.equals(c.path("name").asText()))) {
                    columns.add(builtInColumn(name));
                }
            }
            return columns;
        }

        ObjectNode column(String key) {
            for (ObjectNode column : columns()) {
                if (key.equalsIgnoreCase(column.path("name").asText()) || key.equalsIgnoreCase(column.path("id").asText())
                        || key.equalsIgnoreCase(column.path("displayName").asText())) {
                    return column;
                }
            }
            return null;
        }
    }

    /** A list item: node holds the item data (for a library item a made-up node), driveItem its drive item. */
    record Item(ObjectNode node, SpList list, DriveService.Item driveItem) {
        String id() {
            return node.path("id").asText();
        }

        ObjectNode fields() {
            return (ObjectNode) node.path("fields");
        }
    }

    private static final Map<String, String> BUILT_IN_IDS = Map.of(
            "ID", "1d22ea11-1e32-424e-89ab-9fedbadb6ce1", "Created", "8c06beca-0777-48f7-91c7-6da68bc07b69",
            "Modified", "28cf69c5-fa48-462a-b5cd-27b6f9d2bd5f", "Author", "1df5e554-ec7e-46a6-901d-d85a3881cb18",
            "Editor", "d31655d1-1d5b-4511-95a1-7a09e9b75bf2", "Attachments", "67df98f4-9dec-48ff-a553-29bece9c5bf4",
            "ContentType", "c042a256-787d-4a6f-8a8a-cf6ab767f12d", "FileLeafRef", "8553196d-ec8d-4564-9861-3dbe931050c8");

    private final Supplier<TenantData.Snapshot> snapshots;
    private final List<Consumer<List<ObjectNode>>> changes = new ArrayList<>();
    private String fingerprint = "";
    private List<ObjectNode> base = List.of();

    SharePointStore(Supplier<TenantData.Snapshot> snapshots) {
        this.snapshots = snapshots;
    }

    /** The tenant as Graph sees it (drives with their changes). */
    TenantData.Snapshot snapshot() {
        return snapshots.get();
    }

    /** The site collections with the changes laid over a copy of the data. */
    synchronized List<Site> current() {
        Path dir = snapshot().dir().resolve("sites");
        String now = fingerprint(dir);
        if (!now.equals(fingerprint)) {
            List<ObjectNode> read = new ArrayList<>();
            if (Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        read.add((ObjectNode) TenantData.JSON.readTree(file.toFile()));
                    }
                } catch (IOException ex) {
                    // A file caught in the middle of an edit: keep the last good reading.
                    read = null;
                }
            }
            if (read != null) {
                base = List.copyOf(read);
                fingerprint = now;
            }
        }
        List<ObjectNode> copy = new ArrayList<>();
        base.forEach(site -> copy.add(site.deepCopy()));
        changes.forEach(change -> change.accept(copy));
        return copy.stream().map(node -> new Site(node, null)).toList();
    }

    /** Records a change; it is applied to the current view and to every later one. */
    synchronized void change(Consumer<List<ObjectNode>> change) {
        changes.add(change);
    }

    /** Applies an edit to the node of a site (and, when given, of one of its lists) in every later view. */
    void edit(String siteId, String listId, Consumer<ObjectNode> edit) {
        change(tops -> {
            Site site = site(tops.stream().map(node -> new Site(node, null)).toList(), siteId);
            if (site == null) {
                return;
            }
            if (listId == null) {
                edit.accept(site.node());
            } else {
                SpList list = site.list(listId);
                if (list != null) {
                    edit.accept(list.node());
                }
            }
        });
    }

    private static String fingerprint(Path dir) {
        StringBuilder builder = new StringBuilder();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.sorted().toList()) {
                    builder.append(file).append(':').append(Files.size(file)).append(':').append(Files.getLastModifiedTime(file)).append('\n');
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return builder.toString();
    }

    // ---- lookups -------------------------------------------------------------------------------

    static List<Site> all(List<Site> tops) {
        List<Site> all = new ArrayList<>();
        List<Site> pending = new ArrayList<>(tops);
        while (!pending.isEmpty()) {
            Site site = pending.removeFirst();
            all.add(site);
            pending.addAll(0, site.subsites());
        }
        return all;
    }

    /** A site by its Graph id ("host,siteCollectionId,webId"), its site collection id or web id. */
    static Site site(List<Site> tops, String key) {
        for (Site site : all(tops)) {
            String[] parts = site.id().split(",");
            if (key.equalsIgnoreCase(site.id()) || parts.length == 3 && key.equalsIgnoreCase(parts[2])
                    || parts.length == 3 && site.parent() == null && key.equalsIgnoreCase(parts[1])) {
                return site;
            }
        }
        return null;
    }

    /** The site whose path is the longest one that starts the given server-relative path. */
    static Site siteByPath(List<Site> tops, String path) {
        Site best = null;
        String lower = path.toLowerCase(Locale.ROOT);
        for (Site site : all(tops)) {
            String sitePath = site.path().toLowerCase(Locale.ROOT);
            if ((lower.equals(sitePath) || lower.startsWith(sitePath + "/")) && (best == null || sitePath.length() > best.path().length())) {
                best = site;
            }
        }
        return best;
    }

    /** A list by id anywhere in the tenant. */
    static SpList list(List<Site> tops, String id) {
        for (Site site : all(tops)) {
            for (SpList list : site.lists()) {
                if (list.id().equalsIgnoreCase(id)) {
                    return list;
                }
            }
        }
        return null;
    }

    DriveService.Drive drive(SpList list) {
        String id = list.node().path("drive").asText(null);
        return id == null ? null : DriveService.drives(snapshot()).stream().filter(d -> d.id().equals(id)).findFirst().orElse(null);
    }

    /** The site's default document library drive (of a group-connected site: the group's drive). */
    DriveService.Drive defaultDrive(Site site) {
        for (SpList list : site.lists()) {
            DriveService.Drive drive = drive(list);
            if (drive != null) {
                return drive;
            }
        }
        return null;
    }

    List<Item> items(SpList list) {
        List<Item> items = new ArrayList<>();
        if (!list.library()) {
            list.node().path("items").forEach(item -> items.add(new Item((ObjectNode) item, list, null)));
            return items;
        }
        DriveService.Drive drive = drive(list);
        if (drive == null) {
            return items;
        }
        for (DriveService.Item driveItem : DriveService.root(drive).tree()) {
            if (driveItem.parent() == null) {
                continue;
            }
            String id = libraryItemId(driveItem.id());
            ObjectNode node = TenantData.JSON.createObjectNode().put("id", id)
                    .put("createdDateTime", driveItem.node().path("createdDateTime").asText())
                    .put("lastModifiedDateTime", driveItem.node().path("lastModifiedDateTime").asText());
            ObjectNode author = userByEmail(list.site(), driveItem.node().path("lastModifiedBy").path("user").path("email").asText());
            if (author != null) {
                node.put("authorId", author.path("Id").asInt()).put("editorId", author.path("Id").asInt());
            }
            ObjectNode fields = node.putObject("fields");
            fields.put("FileLeafRef", driveItem.node().path("name").asText());
            JsonNode saved = list.node().path("itemFields").path(id);
            if (saved.isObject()) {
                fields.setAll((ObjectNode) saved.deepCopy());
            }
            items.add(new Item(node, list, driveItem));
        }
        return items;
    }

    Item item(SpList list, String id) {
        return items(list).stream().filter(item -> item.id().equals(id)).findFirst().orElse(null);
    }

    /** The list item id of a library's drive item, as DriveService's listItem gives it. */
    static String libraryItemId(String driveItemId) {
        return String.valueOf((driveItemId.hashCode() & 0x7fffffff) % 1_000_000 + 1);
    }

    static ObjectNode userByEmail(Site site, String email) {
        for (JsonNode user : site.top().node().path("users")) {
            if (!email.isEmpty() && (email.equalsIgnoreCase(user.path("Email").asText())
                    || email.equalsIgnoreCase(user.path("UserPrincipalName").asText()))) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    /** A file outside list items and libraries (e.g. SiteAssets), by server-relative path, with its site. */
    static JsonNode file(List<Site> tops, String path) {
        for (Site site : all(tops)) {
            for (JsonNode file : site.node().path("files")) {
                if ((site.path() + "/" + file.path("path").asText()).equalsIgnoreCase(path)) {
                    return file;
                }
            }
        }
        return null;
    }

    // ---- columns and values --------------------------------------------------------------------

    /** The column's kind: lookup, personOrGroup, choice, thumbnail, number, dateTime, boolean, note or text. */
    static String kind(JsonNode column) {
        for (String kind : List.of("lookup", "personOrGroup", "choice", "thumbnail", "number", "dateTime", "boolean", "calculated", "currency")) {
            if (column.has(kind)) {
                return kind;
            }
        }
        return column.path("text").path("allowMultipleLines").asBoolean() ? "note" : "text";
    }

    static boolean multiple(JsonNode column) {
        return column.path("lookup").path("allowMultipleValues").asBoolean()
                || column.path("personOrGroup").path("allowMultipleSelection").asBoolean()
                || column.path("choice").path("allowMultipleValues").asBoolean();
    }

    private static ObjectNode builtInColumn(String name) {
        ObjectNode column = TenantData.JSON.createObjectNode().put("id", BUILT_IN_IDS.get(name)).put("name", name)
                .put("displayName", switch (name) {
                    case "Author" -> "Created By";
                    case "Editor" -> "Modified By";
                    case "ContentType" -> "Content Type";
                    case "FileLeafRef" -> "Name";
                    default -> name;
                })
                .put("columnGroup", "_Hidden").put("readOnly", !"FileLeafRef".equals(name)).put("hidden", false)
                .put("indexed", false).put("required", "FileLeafRef".equals(name)).put("enforceUniqueValues", false);
        switch (name) {
            case "ID" -> column.putObject("number");
            case "Created", "Modified" -> column.putObject("dateTime").put("format", "dateTime");
            case "Author", "Editor" -> column.putObject("personOrGroup").put("chooseFromType", "peopleOnly");
            case "Attachments" -> column.putObject("boolean");
            default -> column.putObject("text");
        }
        column.put("_builtIn", true);
        return column;
    }

    /**
     * The item's values by column name: the data fields (a lookup or person column as
     * "<name>LookupId") and the computed ID, Created, Modified, AuthorLookupId, EditorLookupId,
     * ContentType and Attachments.
     */
    static ObjectNode values(Item item) {
        ObjectNode values = TenantData.JSON.createObjectNode();
        values.put("ID", Integer.parseInt(item.id()));
        values.put("Created", item.node().path("createdDateTime").asText());
        values.put("Modified", item.node().path("lastModifiedDateTime").asText());
        if (item.node().has("authorId")) {
            values.put("AuthorLookupId", item.node().get("authorId").asInt());
        }
        if (item.node().has("editorId")) {
            values.put("EditorLookupId", item.node().get("editorId").asInt());
        }
        values.put("ContentType", item.list().library() ? (item.driveItem().isFolder() ? "Folder" : "Document") : "Item");
        if (!item.list().library()) {
            values.put("Attachments", item.node().path("attachments").size() > 0);
        }
        values.setAll(item.fields().deepCopy());
        return values;
    }

    /** The text a lookup or person value shows: the looked-up item's column value or the user's name. */
    static String display(List<Site> tops, SpList list, JsonNode column, int id) {
        if (column.has("personOrGroup")) {
            ObjectNode user = list.site().user(id);
            return user == null ? null : user.path("Title").asText();
        }
        SpList target = list(tops, column.path("lookup").path("listId").asText());
        if (target == null) {
            return null;
        }
        for (JsonNode item : target.node().path("items")) {
            if (item.path("id").asInt() == id) {
                return item.path("fields").path(column.path("lookup").path("columnName").asText("Title")).asText(null);
            }
        }
        return null;
    }

    /** An image column's value as its JSON text, with serverUrl set to the stand-in's address. */
    static String imageText(JsonNode value, String base) {
        if (value.isObject()) {
            ObjectNode copy = value.deepCopy();
            copy.put("serverUrl", base);
            return copy.toString();
        }
        return value.asText();
    }

    static String guid(Item item) {
        if (item.node().hasNonNull("guid")) {
            return item.node().get("guid").asText();
        }
        String key = item.list().id() + "/" + item.id();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String newGuid() {
        return UUID.randomUUID().toString();
    }

    /** The next free item id of a list. */
    static int nextItemId(SpList list) {
        int max = 0;
        for (JsonNode item : list.node().path("items")) {
            max = Math.max(max, item.path("id").asInt());
        }
        return Math.max(max, list.node().path("lastItemId").asInt()) + 1;
    }

    /**
     * The columns of the list's default view: its "viewFields", else the title link and the
     * visible data columns.
     */
    static List<String> viewFields(ObjectNode list) {
        List<String> names = new ArrayList<>();
        if (list.has("viewFields")) {
            list.get("viewFields").forEach(n -> names.add(n.asText()));
            return names;
        }
        names.add("documentLibrary".equals(list.path("template").asText()) ? "LinkFilename" : "LinkTitle");
        list.path("columns").forEach(col -> {
            if (!"Title".equals(col.path("name").asText()) && !col.path("hidden").asBoolean()) {
                names.add(col.path("name").asText());
            }
        });
        return names;
    }

    /** Fixes the default view's columns before a column is added, which the view does not show by itself. */
    static void keepViewFields(ObjectNode list) {
        if (!list.has("viewFields")) {
            ArrayNode names = list.putArray("viewFields");
            viewFields(list).forEach(names::add);
        }
    }
}
