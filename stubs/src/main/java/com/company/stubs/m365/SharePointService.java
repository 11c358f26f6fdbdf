/*
 * Stand-in for SharePoint REST under each site's webUrl (<stand-in address><site path>/_api/...),
 * answering verbose OData ({"d": entity} / {"d": {"results": [...], "__next"}}, entities with
 * __metadata) when the Accept header asks for odata=verbose, plain JSON ({"value": [...]})
 * otherwise. Served: contextinfo, Web, Web/webs, Lists (+ by guid or GetByTitle; POST, MERGE,
 * DELETE), Fields (+ by guid or getbyinternalnameortitle; POST, MERGE), Items ($filter on one field
 * with eq, $select, $expand of AttachmentFiles and lookup/person columns, $top and
 * $skiptoken=Paged=TRUE&p_ID=n paging; POST, MERGE, DELETE), AttachmentFiles (add, getByFileName,
 * $value, DELETE), Comments (POST, DELETE), DefaultView/ViewFields (addViewField),
 * GetFolderByServerRelativeUrl (Folders GET/POST, Files GET, Files/add), GetFileByServerRelativeUrl
 * (+ $value; attachments, library files and site files such as SiteAssets), siteusers (POST,
 * getbyloginname, getbyid), ensureuser, SiteGroups (GetById, Users GET/POST), roleassignments
 * (GetByPrincipalId, addroleassignment), breakroleinheritance and siteuserinfolist/Items. A POST
 * carrying X-HTTP-Method MERGE or DELETE is that method. The bearer token must be one the token
 * endpoint issued for the SharePoint resource (see TokenService) with a Sites.* role.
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SharePointService {

    /** A path segment: a name with its arguments in brackets, e.g. Lists(guid'x') or add(url='a',overwrite=true). */
    private record Seg(String name, String args) {
        boolean is(String other) {
            return name.equalsIgnoreCase(other);
        }

        /** The single argument without guid'...' / '...' quoting (doubled quotes undone). */
        String arg() {
            String value = args == null ? "" : args.trim();
            if (value.toLowerCase(Locale.ROOT).startsWith("guid'")) {
                value = value.substring(4);
            }
            if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            return value;
        }

        /** A named argument, e.g. url in add(url='a',overwrite=true). */
        String arg(String key) {
            Matcher matcher = Pattern.compile("(?i)" + key + "\\s*=\\s*('((?:[^']|'')*)'|[^,)]*)").matcher(args == null ? "" : args);
            return matcher.find() ? (matcher.group(2) != null ? matcher.group(2).replace("''", "'") : matcher.group(1).trim()) : null;
        }
    }

    private static final Pattern FILTER = Pattern.compile("(?i)^\\s*(\\w+)\\s+eq\\s+(?:guid)?(?:'((?:[^']|'')*)'|(\\d+))\\s*$");
    private static final Pattern P_ID = Pattern.compile("p_ID=(\\d+)");
    private static final int DEFAULT_TOP = 100;
    private static final Map<Integer, String[]> ROLES = Map.of(
            1073741829, new String[]{"Full Control", "5", "Has full control."},
            1073741828, new String[]{"Design", "4", "Can view, add, update, delete, approve, and customize."},
            1073741830, new String[]{"Edit", "6", "Can add, edit and delete lists; can view, add, update and delete list items and documents."},
            1073741827, new String[]{"Contribute", "3", "Can view, add, update, and delete list items and documents."},
            1073741826, new String[]{"Read", "2", "Can view pages and list items and download documents."});

    private final TokenService tokens;
    private final SharePointStore store;

    SharePointService(TokenService tokens, SharePointStore store) {
        this.tokens = tokens;
        this.store = store;
    }

    static boolean serves(Req req) {
        String path = req.path().toLowerCase(Locale.ROOT);
        return req.version() == null && (path.startsWith("_api/") || path.contains("/_api/"));
    }

    Res handle(Req r) {
        JsonNode claims = tokens.claims(r.header("Authorization"), "sharepoint");
        if (claims == null) {
            return error(401, "-2147024891, System.UnauthorizedAccessException", "Access denied. You do not have permission to perform this action or access this resource.");
        }
        if (!GraphService.hasRole(claims, "Sites.")) {
            return error(403, "-2147024891, System.UnauthorizedAccessException", "Access denied.");
        }
        int api = r.path().toLowerCase(Locale.ROOT).indexOf("_api/");
        String sitePath = "/" + r.path().substring(0, api).replaceAll("/+$", "");
        List<Site> tops = store.current();
        Site site = SharePointStore.siteByPath(tops, sitePath);
        if (site == null || !site.path().equalsIgnoreCase(sitePath)) {
            return error(404, "-2147024894, System.IO.FileNotFoundException", "No site at " + sitePath);
        }
        String method = r.method();
        String override = r.header("X-HTTP-Method");
        if ("POST".equals(method) && override != null) {
            method = override.toUpperCase(Locale.ROOT);
        }
        String contentType = r.header("Content-Type");
        if (r.body().length > 0 && contentType != null && contentType.toLowerCase(Locale.ROOT).contains("json") && !jsonObject(r.body())) {
            return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "Invalid JSON. A token was not recognized in the JSON content.");
        }
        List<Seg> seg = segments(r.path().substring(api + 5));
        Call c = new Call(r, method, tops, site, r.base() + "/" + r.path().substring(0, api + 5));
        if (seg.size() == 1 && seg.get(0).is("contextinfo")) {
            return "POST".equals(method) ? contextInfo(c) : notAllowed(c);
        }
        if (seg.isEmpty() || !seg.get(0).is("web")) {
            return error(404, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "The expression \"" + r.path() + "\" is not valid.");
        }
        return web(c, seg.subList(1, seg.size()));
    }

    /** One request with the method it stands for and the tenant view it is answered from. */
    private record Call(Req r, String method, List<Site> tops, Site site, String api) {
        boolean get() {
            return "GET".equals(method);
        }

        boolean verbose() {
            String accept = r.header("Accept");
            return accept != null && accept.toLowerCase(Locale.ROOT).contains("odata=verbose");
        }

        ObjectNode body() {
            try {
                JsonNode node = TenantData.JSON.readTree(r.body());
                return node instanceof ObjectNode object ? object : TenantData.JSON.createObjectNode();
            } catch (IOException ex) {
                return TenantData.JSON.createObjectNode();
            }
        }
    }

    private Res web(Call c, List<Seg> seg) {
        Site site = c.site();
        if (seg.isEmpty()) {
            return c.get() ? entity(c, webView(c, site)) : notAllowed(c);
        }
        Seg first = seg.get(0);
        List<Seg> rest = seg.subList(1, seg.size());
        switch (first.name().toLowerCase(Locale.ROOT)) {
            case "webs" -> {
                return c.get() ? collection(c, site.subsites().stream().map(sub -> webView(c, sub)).toList(), null) : notAllowed(c);
            }
            case "lists" -> {
                if (first.args() != null) {
                    return list(c, site.list(first.arg()), rest);
                }
                if (!rest.isEmpty() && rest.get(0).is("GetByTitle")) {
                    return list(c, site.list(rest.get(0).arg()), rest.subList(1, rest.size()));
                }
                if (!rest.isEmpty()) {
                    return notFound(c);
                }
                if ("POST".equals(c.method())) {
                    return createList(c);
                }
                return c.get() ? collection(c, site.lists().stream().map(l -> listView(c, l)).toList(), null) : notAllowed(c);
            }
            case "getfolderbyserverrelativeurl" -> {
                return folder(c, first.arg(), rest);
            }
            case "getfilebyserverrelativeurl" -> {
                return file(c, first.arg(), rest);
            }
            case "siteusers" -> {
                return siteUsers(c, rest);
            }
            case "ensureuser" -> {
                if (!"POST".equals(c.method())) {
                    return notAllowed(c);
                }
                ObjectNode user = ensureUser(c, c.body().path("logonName").asText(first.arg("logonName")));
                return user == null ? error(404, "-2146232832, Microsoft.SharePoint.SPException", "The specified user could not be found.")
                        : entity(c, userView(c, user));
            }
            case "sitegroups" -> {
                return siteGroups(c, first, rest);
            }
            case "roleassignments" -> {
                return roleAssignments(c, rest);
            }
            case "breakroleinheritance" -> {
                if (!"POST".equals(c.method())) {
                    return notAllowed(c);
                }
                // The copyRoleAssignments and clearSubscopes arguments that SharePoint's
                // breakroleinheritance takes are ignored here. Only the hasUniqueRoleAssignments
                // flag of the web changes.
                store.edit(site.id(), null, node -> node.put("hasUniqueRoleAssignments", true));
                return empty();
            }
            case "siteuserinfolist" -> {
                return userInfoList(c, rest);
            }
            default -> {
                return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "Resource not found for the segment '" + first.name() + "'.");
            }
        }
    }

    // ---- lists, fields, items ------------------------------------------------------------------

    private Res list(Call c, SpList list, List<Seg> seg) {
        if (list == null) {
            return error(404, "-1, System.ArgumentException", "List does not exist at site with URL '" + c.site().webUrl(c.r().base()) + "'.");
        }
        if (seg.isEmpty()) {
            switch (c.method()) {
                case "GET" -> {
                    return entity(c, listView(c, list));
                }
                case "MERGE" -> {
                    ObjectNode body = c.body();
                    // Only Title and Description are written, and any other property in the body
                    // is dropped without an error. SharePoint also sets the list's other writable
                    // properties on a MERGE.
                    store.edit(c.site().id(), list.id(), node -> {
                        if (body.has("Title")) {
                            node.put("displayName", body.get("Title").asText());
                        }
                        if (body.has("Description")) {
                            node.put("description", body.get("Description").asText());
                        }
                    });
                    return empty();
                }
                case "DELETE" -> {
                    String id = list.id();
                    store.edit(c.site().id(), null, node -> removeIf(node.withArray("lists"), l -> id.equals(l.path("id").asText())));
                    return empty();
                }
                default -> {
                    return notAllowed(c);
                }
            }
        }
        Seg first = seg.get(0);
        List<Seg> rest = seg.subList(1, seg.size());
        if (first.is("Fields")) {
            return fields(c, list, first, rest);
        }
        if (first.is("Items")) {
            return first.args() == null ? items(c, list, rest) : item(c, list, first.arg(), rest);
        }
        if (first.is("DefaultView") && !rest.isEmpty() && rest.get(0).is("ViewFields")) {
            return viewFields(c, list, rest.subList(1, rest.size()));
        }
        if (first.is("RootFolder") && rest.isEmpty() && c.get()) {
            return entity(c, folderView(c, list.folder()));
        }
        return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "Resource not found for the segment '" + first.name() + "'.");
    }

    private ObjectNode webView(Call c, Site site) {
        String url = site.webUrl(c.r().base());
        ObjectNode out = meta(url + "/_api/Web", "SP.Web");
        String[] parts = site.id().split(",");
        out.put("Id", parts.length == 3 ? parts[2] : site.id()).put("Title", site.node().path("displayName").asText())
                .put("Description", site.node().path("description").asText("")).put("Url", url)
                .put("ServerRelativeUrl", site.path()).put("WebTemplate", site.node().path("webTemplate").asText("STS"))
                .put("Language", site.node().path("language").asInt(1033))
                .put("Created", site.node().path("createdDateTime").asText())
                .put("LastItemModifiedDate", site.node().path("lastModifiedDateTime").asText())
                .put("HasUniqueRoleAssignments", site.parent() == null || site.node().path("hasUniqueRoleAssignments").asBoolean());
        return out;
    }

    private ObjectNode listView(Call c, SpList list) {
        String uri = c.api() + "Web/Lists(guid'" + list.id() + "')";
        ObjectNode out = meta(uri, "SP.List");
        ((ObjectNode) out.get("__metadata")).put("etag", "\"" + GraphService.version(list.node()).substring(0, 6) + "\"");
        boolean library = list.library();
        out.put("Id", list.id()).put("Title", list.node().path("displayName").asText())
                .put("Description", list.node().path("description").asText(""))
                .put("BaseTemplate", library ? 101 : 100).put("BaseType", library ? 1 : 0)
                .put("ItemCount", store.items(list).size()).put("Hidden", list.node().path("hidden").asBoolean())
                .put("EnableAttachments", !library)
                .put("EntityTypeName", entityTypeName(list)).put("ListItemEntityTypeFullName", "SP.Data." + entityTypeName(list) + (library ? "Item" : "ListItem"))
                .put("Created", list.node().path("createdDateTime").asText())
                .put("LastItemModifiedDate", list.node().path("lastModifiedDateTime").asText());
        out.putObject("RootFolder").putObject("__deferred").put("uri", uri + "/RootFolder");
        out.putObject("Fields").putObject("__deferred").put("uri", uri + "/Fields");
        return out;
    }

    private static String entityTypeName(SpList list) {
        String name = list.node().path("name").asText().replace(" ", "_x0020_");
        return list.library() ? name : name.replace("_", "_x005f_");
    }

    private Res createList(Call c) {
        ObjectNode body = c.body();
        String title = body.path("Title").asText(null);
        if (title == null) {
            return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "A list needs a Title.");
        }
        if (c.site().list(title) != null) {
            return error(500, "-2130575342, Microsoft.SharePoint.SPException", "A list, survey, discussion board, or document library with the specified title already exists in this Web site.");
        }
        String now = Instant.now().toString();
        ObjectNode list = TenantData.JSON.createObjectNode().put("id", SharePointStore.newGuid()).put("name", title.replace(" ", ""))
                .put("displayName", title).put("description", body.path("Description").asText(""))
                .put("template", body.path("BaseTemplate").asInt(100) == 101 ? "documentLibrary" : "genericList")
                .put("createdDateTime", now).put("lastModifiedDateTime", now);
        list.putArray("columns").addObject().put("id", "fa564e0f-0c70-4ab9-b863-0177e6ddd247").put("name", "Title")
                .put("displayName", "Title").put("required", true).putObject("text").put("maxLength", 255);
        list.putArray("items");
        store.edit(c.site().id(), null, node -> node.withArray("lists").add(list.deepCopy()));
        return entity(c, 201, listView(c, new SpList(list, c.site())));
    }

    private Res fields(Call c, SpList list, Seg first, List<Seg> rest) {
        ObjectNode column = null;
        if (first.args() != null) {
            column = list.column(first.arg());
        } else if (!rest.isEmpty() && (rest.get(0).is("getbyinternalnameortitle") || rest.get(0).is("getbytitle") || rest.get(0).is("getbyid"))) {
            column = list.column(rest.get(0).arg());
            rest = rest.subList(1, rest.size());
        } else if (rest.isEmpty()) {
            if ("POST".equals(c.method())) {
                return createField(c, list);
            }
            return c.get() ? collection(c, list.columns().stream().map(col -> fieldView(c, list, col)).toList(), null) : notAllowed(c);
        }
        if (column == null || !rest.isEmpty()) {
            return error(404, "-2147024809, System.ArgumentException", "Invalid field name or id.");
        }
        if (c.get()) {
            return entity(c, fieldView(c, list, column));
        }
        if (!"MERGE".equals(c.method())) {
            return notAllowed(c);
        }
        ObjectNode body = c.body();
        String columnId = column.path("id").asText();
        store.edit(c.site().id(), list.id(), node -> {
            for (JsonNode col : node.withArray("columns")) {
                if (columnId.equals(col.path("id").asText())) {
                    applyField((ObjectNode) col, body);
                }
            }
        });
        return empty();
    }

    private ObjectNode fieldView(Call c, SpList list, ObjectNode column) {
        String kind = SharePointStore.kind(column);
        boolean multiple = SharePointStore.multiple(column);
        String name = column.path("name").asText();
        String[] type = switch (name) {
            case "ID" -> new String[]{"SP.Field", "1", "Counter"};
            case "ContentType" -> new String[]{"SP.Field", "12", "Computed"};
            case "Attachments" -> new String[]{"SP.Field", "19", "Attachments"};
            case "FileLeafRef" -> new String[]{"SP.Field", "18", "File"};
            default -> switch (kind) {
                case "note" -> new String[]{"SP.FieldMultiLineText", "3", "Note"};
                case "dateTime" -> new String[]{"SP.FieldDateTime", "4", "DateTime"};
                case "choice" -> multiple ? new String[]{"SP.FieldMultiChoice", "15", "MultiChoice"} : new String[]{"SP.FieldChoice", "6", "Choice"};
                case "lookup" -> new String[]{"SP.FieldLookup", "7", multiple ? "LookupMulti" : "Lookup"};
                case "boolean" -> new String[]{"SP.Field", "8", "Boolean"};
                case "number" -> new String[]{"SP.FieldNumber", "9", "Number"};
                case "currency" -> new String[]{"SP.FieldCurrency", "10", "Currency"};
                case "calculated" -> new String[]{"SP.FieldCalculated", "17", "Calculated"};
                case "personOrGroup" -> new String[]{"SP.FieldUser", "20", multiple ? "UserMulti" : "User"};
                case "thumbnail" -> new String[]{"SP.FieldThumbnail", "34", "Thumbnail"};
                default -> new String[]{"SP.FieldText", "2", "Text"};
            };
        };
        boolean builtIn = column.path("_builtIn").asBoolean();
        ObjectNode out = meta(c.api() + "Web/Lists(guid'" + list.id() + "')/Fields(guid'" + column.path("id").asText() + "')", type[0]);
        out.put("Id", column.path("id").asText()).put("InternalName", name).put("StaticName", name).put("EntityPropertyName", name)
                .put("Title", column.path("displayName").asText(name)).put("Description", column.path("description").asText(""))
                .put("TypeAsString", type[2]).put("FieldTypeKind", Integer.parseInt(type[1]))
                .put("ReadOnlyField", column.path("readOnly").asBoolean()).put("Hidden", column.path("hidden").asBoolean())
                .put("Required", column.path("required").asBoolean()).put("Indexed", column.path("indexed").asBoolean())
                .put("EnforceUniqueValues", column.path("enforceUniqueValues").asBoolean())
                .put("Group", column.path("columnGroup").asText("Custom Columns"))
                .put("CanBeDeleted", !builtIn).put("FromBaseType", builtIn).put("Sealed", builtIn)
                .put("DefaultValue", column.path("defaultValue").path("value").asText(null));
        if ("lookup".equals(kind) || "personOrGroup".equals(kind)) {
            String[] parts = list.site().id().split(",");
            out.put("AllowMultipleValues", multiple).put("LookupField", column.path("lookup").path("columnName").asText("personOrGroup".equals(kind) ? "ImnName" : "Title"))
                    .put("LookupList", "lookup".equals(kind) ? "{" + column.path("lookup").path("listId").asText() + "}" : "{" + userInfoListId(list.site()) + "}")
                    .put("LookupWebId", parts.length == 3 ? parts[2] : "").putNull("PrimaryFieldId").put("IsDependentLookup", false);
            if ("personOrGroup".equals(kind)) {
                out.put("SelectionMode", "peopleOnly".equals(column.path("personOrGroup").path("chooseFromType").asText("peopleOnly")) ? 0 : 1);
            }
        }
        if ("choice".equals(kind)) {
            ArrayNode choices = out.putObject("Choices").putArray("results");
            column.path("choice").path("choices").forEach(choices::add);
        }
        if ("text".equals(kind) || "note".equals(kind)) {
            out.put("MaxLength", column.path("text").path("maxLength").asInt(255));
        }
        return out;
    }

    private static String userInfoListId(Site site) {
        return UUID.nameUUIDFromBytes(("userinfo:" + site.top().id()).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private Res createField(Call c, SpList list) {
        ObjectNode body = c.body();
        String title = body.path("Title").asText(null);
        if (title == null) {
            return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "A field needs a Title.");
        }
        String name = body.path("StaticName").asText(body.path("InternalName").asText(title.replaceAll("[^A-Za-z0-9_]", "")));
        if (list.column(name) != null || list.column(title) != null) {
            return error(500, "-2130575245, Microsoft.SharePoint.SPException", "A duplicate field name \"" + name + "\" was found.");
        }
        ObjectNode column = TenantData.JSON.createObjectNode().put("id", SharePointStore.newGuid()).put("name", name).put("displayName", title);
        int kind = body.path("FieldTypeKind").asInt(2);
        boolean multiple = body.path("AllowMultipleValues").asBoolean();
        switch (kind) {
            case 3 -> column.putObject("text").put("allowMultipleLines", true);
            case 4 -> column.putObject("dateTime");
            case 6, 15 -> {
                ObjectNode choice = column.putObject("choice").put("allowMultipleValues", kind == 15);
                ArrayNode choices = choice.putArray("choices");
                body.path("Choices").path("results").forEach(choices::add);
            }
            case 7 -> column.putObject("lookup").put("allowMultipleValues", multiple)
                    .put("listId", body.path("LookupList").asText().replaceAll("[{}]", ""))
                    .put("columnName", body.path("LookupFieldName").asText(body.path("LookupField").asText("Title")));
            case 8 -> column.putObject("boolean");
            case 9 -> column.putObject("number");
            case 10 -> column.putObject("currency");
            case 20 -> column.putObject("personOrGroup").put("allowMultipleSelection", multiple)
                    .put("chooseFromType", body.path("SelectionMode").asInt() == 0 ? "peopleOnly" : "peopleAndGroups");
            case 34 -> column.putObject("thumbnail");
            default -> column.putObject("text").put("maxLength", body.path("MaxLength").asInt(255));
        }
        applyField(column, body);
        store.edit(c.site().id(), list.id(), node -> {
            SharePointStore.keepViewFields(node);
            node.withArray("columns").add(column.deepCopy());
        });
        return entity(c, 201, fieldView(c, list, column));
    }

    /** The REST field properties a POST or MERGE may set, written into the Graph column. */
    private static void applyField(ObjectNode column, ObjectNode body) {
        Map<String, String> names = Map.of("Title", "displayName", "Description", "description", "Hidden", "hidden",
                "Required", "required", "Indexed", "indexed", "EnforceUniqueValues", "enforceUniqueValues", "Group", "columnGroup");
        names.forEach((rest, graph) -> {
            if (body.has(rest)) {
                column.set(graph, body.get(rest).deepCopy());
            }
        });
        if (body.has("DefaultValue") && !body.get("DefaultValue").isNull()) {
            column.putObject("defaultValue").put("value", body.get("DefaultValue").asText());
        }
        if (body.has("Choices") && column.has("choice")) {
            ArrayNode choices = ((ObjectNode) column.get("choice")).putArray("choices");
            body.get("Choices").path("results").forEach(choices::add);
        }
    }

    private Res viewFields(Call c, SpList list, List<Seg> rest) {
        if (rest.isEmpty() && c.get()) {
            ObjectNode out = meta(c.api() + "Web/Lists(guid'" + list.id() + "')/DefaultView/ViewFields", "SP.ViewFieldCollection");
            ArrayNode names = out.putObject("Items").putArray("results");
            SharePointStore.viewFields(list.node()).forEach(names::add);
            out.put("SchemaXml", "<FieldRefs>" + String.join("", SharePointStore.viewFields(list.node()).stream().map(n -> "<FieldRef Name=\"" + n + "\" />").toList()) + "</FieldRefs>");
            return entity(c, out);
        }
        if (rest.size() == 1 && rest.get(0).is("addViewField") && "POST".equals(c.method())) {
            String name = rest.get(0).arg();
            if (list.column(name) == null && !name.startsWith("Link")) {
                return error(400, "-2147024809, System.ArgumentException", "Column '" + name + "' does not exist.");
            }
            List<String> names = new ArrayList<>(SharePointStore.viewFields(list.node()));
            if (!names.contains(name)) {
                names.add(name);
            }
            store.edit(c.site().id(), list.id(), node -> {
                ArrayNode fields = node.putArray("viewFields");
                names.forEach(fields::add);
            });
            return empty();
        }
        return notAllowed(c);
    }

    private Res items(Call c, SpList list, List<Seg> rest) {
        if (!rest.isEmpty()) {
            return notFound(c);
        }
        if ("POST".equals(c.method())) {
            if (list.library()) {
                return error(400, "-2147024809, System.ArgumentException", "To add an item to a document library, use SPFileCollection.Add()");
            }
            ObjectNode body = c.body();
            int id = SharePointStore.nextItemId(list);
            String now = Instant.now().toString();
            ObjectNode item = TenantData.JSON.createObjectNode().put("id", String.valueOf(id))
                    .put("createdDateTime", now).put("lastModifiedDateTime", now);
            ObjectNode author = appUser(c.site());
            if (author != null) {
                item.put("authorId", author.path("Id").asInt()).put("editorId", author.path("Id").asInt());
            }
            item.putObject("fields");
            String problem = apply(list, item, body);
            if (problem != null) {
                return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", problem);
            }
            if (!item.has("guid")) {
                item.put("guid", SharePointStore.newGuid());
            }
            store.edit(c.site().id(), list.id(), node -> {
                node.withArray("items").add(item.deepCopy());
                node.put("lastItemId", id).put("lastModifiedDateTime", now);
            });
            return entity(c, 201, itemView(c, new Item(item, list, null), null, Set.of()));
        }
        if (!c.get()) {
            return notAllowed(c);
        }
        List<Item> items = new ArrayList<>(store.items(list));
        // Items always come back in ascending ID order because $orderby is not read. SharePoint
        // sorts by the $orderby fields when they are given.
        items.sort((a, b) -> Integer.compare(Integer.parseInt(a.id()), Integer.parseInt(b.id())));
        String filter = c.r().param("$filter");
        if (filter != null) {
            Matcher matcher = FILTER.matcher(filter);
            if (!matcher.matches()) {
                return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "The stand-in filters on one field with eq: " + filter);
            }
            String field = matcher.group(1);
            String wanted = matcher.group(2) != null ? matcher.group(2).replace("''", "'") : matcher.group(3);
            items.removeIf(item -> !wanted.equalsIgnoreCase(restValue(item, field)));
        }
        Matcher skip = P_ID.matcher(c.r().param("$skiptoken") == null ? "" : c.r().param("$skiptoken"));
        if (skip.find()) {
            int after = Integer.parseInt(skip.group(1));
            items.removeIf(item -> Integer.parseInt(item.id()) <= after);
        }
        Integer topParam = GraphService.intParam(c.r(), "$top");
        int top = topParam == null ? DEFAULT_TOP : Math.max(1, topParam);
        String next = null;
        if (items.size() > top) {
            items = items.subList(0, top);
            next = nextLink(c, "Paged=TRUE&p_ID=" + items.getLast().id());
        }
        List<String> select = csv(c.r().param("$select"));
        Set<String> expand = new HashSet<>(csv(c.r().param("$expand")).stream().map(e -> e.toLowerCase(Locale.ROOT)).toList());
        return collection(c, items.stream().map(item -> itemView(c, item, select, expand)).toList(), next);
    }

    private Res item(Call c, SpList list, String id, List<Seg> rest) {
        Item item = store.item(list, id);
        if (item == null) {
            return error(404, "-2130575338, Microsoft.SharePoint.SPException", "Item does not exist. It may have been deleted by another user.");
        }
        if (!rest.isEmpty()) {
            Seg first = rest.get(0);
            if (first.is("AttachmentFiles")) {
                return attachments(c, item, first, rest.subList(1, rest.size()));
            }
            if (first.is("Comments")) {
                return comments(c, item, first, rest.subList(1, rest.size()));
            }
            return notFound(c);
        }
        switch (c.method()) {
            case "GET" -> {
                Set<String> expand = new HashSet<>(csv(c.r().param("$expand")).stream().map(e -> e.toLowerCase(Locale.ROOT)).toList());
                return entity(c, itemView(c, item, csv(c.r().param("$select")), expand));
            }
            // PUT is treated like MERGE, laying the body over the item, whereas SharePoint's PUT
            // replaces the item and resets the writable properties it omits. The If-Match header
            // is never read on this path or on DELETE, so a stale etag never gets the 412 that
            // SharePoint returns on a mismatch.
            case "MERGE", "PUT" -> {
                ObjectNode body = c.body();
                String problem = apply(list, item.node().deepCopy(), body);
                if (problem != null) {
                    return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", problem);
                }
                String now = Instant.now().toString();
                ObjectNode editor = appUser(c.site());
                // The change is the body laid over the item as it is then, so data edits to other fields stay.
                store.edit(c.site().id(), list.id(), node -> {
                    SpList at = new SpList(node, null);
                    if (at.library()) {
                        ObjectNode holder = TenantData.JSON.createObjectNode();
                        holder.set("fields", node.with("itemFields").with(id));
                        apply(at, holder, body);
                        ((ObjectNode) holder.get("fields")).remove("FileLeafRef");
                        return;
                    }
                    for (JsonNode each : node.withArray("items")) {
                        if (id.equals(each.path("id").asText())) {
                            apply(at, (ObjectNode) each, body);
                            ((ObjectNode) each).put("lastModifiedDateTime", now);
                            if (editor != null) {
                                ((ObjectNode) each).put("editorId", editor.path("Id").asInt());
                            }
                        }
                    }
                });
                return empty();
            }
            case "DELETE" -> {
                store.edit(c.site().id(), list.id(), node -> {
                    node.put("lastItemId", Math.max(node.path("lastItemId").asInt(), Integer.parseInt(id)));
                    removeIf(node.withArray("items"), each -> id.equals(each.path("id").asText()));
                });
                return empty();
            }
            default -> {
                return notAllowed(c);
            }
        }
    }

    /**
     * Writes the REST properties of a POST or MERGE body into the item data: <name>Id of a lookup
     * or person column (a number or {"results": [...]}) as <name>LookupId, GUID as the item's guid,
     * other columns by name. Read-only columns and unknown properties are refused (the message).
     */
    private static String apply(SpList list, ObjectNode item, ObjectNode body) {
        ObjectNode fields = item.with("fields");
        for (Map.Entry<String, JsonNode> entry : body.properties()) {
            String key = entry.getKey();
            JsonNode value = entry.getValue();
            if (key.startsWith("__") || "ContentTypeId".equals(key)) {
                continue;
            }
            if ("GUID".equalsIgnoreCase(key)) {
                item.put("guid", value.asText());
                continue;
            }
            ObjectNode column = null;
            boolean lookupId = false;
            if (key.endsWith("Id")) {
                ObjectNode candidate = list.column(key.substring(0, key.length() - 2));
                String kind = candidate == null ? "" : SharePointStore.kind(candidate);
                if ("lookup".equals(kind) || "personOrGroup".equals(kind)) {
                    column = candidate;
                    lookupId = true;
                }
            }
            if (column == null) {
                column = list.column(key);
                if (column != null && !key.equals(column.path("name").asText())) {
                    column = null;
                }
            }
            if (column == null) {
                return "The property '" + key + "' does not exist on type 'SP.Data." + entityTypeName(list) + "ListItem'. Make sure to only use property names that are defined by the type.";
            }
            String name = column.path("name").asText();
            if (column.path("readOnly").asBoolean() && !"FileLeafRef".equals(name)) {
                return "The field '" + name + "' is read-only.";
            }
            if (lookupId) {
                JsonNode ids = value.has("results") ? value.get("results") : value;
                if (ids.isNull()) {
                    fields.remove(name + "LookupId");
                } else {
                    fields.set(name + "LookupId", ids.isArray() ? ids.deepCopy() : TenantData.JSON.getNodeFactory().numberNode(ids.asInt()));
                }
            } else if (value.isNull()) {
                fields.remove(name);
            } else {
                fields.set(name, value.has("results") ? value.get("results").deepCopy() : value.deepCopy());
            }
        }
        return null;
    }

    private ObjectNode itemView(Call c, Item item, List<String> select, Set<String> expand) {
        SpList list = item.list();
        String uri = c.api() + "Web/Lists(guid'" + list.id() + "')/Items(" + item.id() + ")";
        ObjectNode out = meta(uri, "SP.Data." + entityTypeName(list) + (list.library() ? "Item" : "ListItem"));
        ((ObjectNode) out.get("__metadata")).put("etag", "\"" + GraphService.version(item.node()).substring(0, 6) + "\"");
        ObjectNode values = SharePointStore.values(item);
        out.put("FileSystemObjectType", item.driveItem() != null && item.driveItem().isFolder() ? 1 : 0)
                .put("Id", Integer.parseInt(item.id())).put("ID", Integer.parseInt(item.id()))
                .put("GUID", SharePointStore.guid(item))
                .put("ContentTypeId", (list.library() ? "0x0101" : "0x0100") + list.id().replace("-", "").toUpperCase(Locale.ROOT));
        for (ObjectNode column : list.columns()) {
            String name = column.path("name").asText();
            String kind = SharePointStore.kind(column);
            if ("ID".equals(name)) {
                continue;
            }
            if ("lookup".equals(kind) || "personOrGroup".equals(kind)) {
                JsonNode id = values.get(name + "LookupId");
                if (id != null && id.isArray()) {
                    ObjectNode many = out.putObject(name + "Id");
                    many.putObject("__metadata").put("type", "Collection(Edm.Int32)");
                    many.set("results", id.deepCopy());
                } else if (id != null) {
                    out.put(name + "Id", id.asInt());
                } else {
                    out.putNull(name + "Id");
                }
                if (expand.contains(name.toLowerCase(Locale.ROOT))) {
                    out.set(name, expanded(c, list, column, id));
                } else {
                    out.putObject(name).putObject("__deferred").put("uri", uri + "/" + name);
                }
            } else if ("thumbnail".equals(kind)) {
                JsonNode value = values.get(name);
                if (value == null) {
                    out.putNull(name);
                } else {
                    out.put(name, SharePointStore.imageText(value, c.r().base()));
                }
            } else if ("choice".equals(kind) && SharePointStore.multiple(column) && values.get(name) != null) {
                ObjectNode many = out.putObject(name);
                many.putObject("__metadata").put("type", "Collection(Edm.String)");
                many.set("results", values.get(name).deepCopy());
            } else {
                out.set(name, values.has(name) ? values.get(name).deepCopy() : TenantData.JSON.nullNode());
            }
        }
        if (!list.library()) {
            if (expand.contains("attachmentfiles")) {
                ArrayNode files = out.putObject("AttachmentFiles").putArray("results");
                item.node().path("attachments").forEach(a -> files.add(attachmentView(c, item, a)));
            } else {
                out.putObject("AttachmentFiles").putObject("__deferred").put("uri", uri + "/AttachmentFiles");
            }
        }
        if (select != null && !select.isEmpty()) {
            Set<String> keep = new HashSet<>(List.of("__metadata"));
            // Only the part before a slash is kept as the key, so $select=Author/Title keeps the
            // whole expanded Author object. SharePoint returns only the selected sub-properties of
            // an expanded field.
            select.forEach(s -> keep.add(s.split("/")[0].toLowerCase(Locale.ROOT)));
            out.properties().removeIf(e -> !keep.contains(e.getKey().toLowerCase(Locale.ROOT)));
        }
        return out;
    }

    /** An expanded lookup or person column: the looked-up item's id and column or the user. */
    private ObjectNode expanded(Call c, SpList list, ObjectNode column, JsonNode id) {
        if (id == null) {
            return null;
        }
        if (id.isArray()) {
            ObjectNode many = TenantData.JSON.createObjectNode();
            ArrayNode results = many.putArray("results");
            id.forEach(one -> results.add(expanded(c, list, column, one)));
            return many;
        }
        if (column.has("personOrGroup")) {
            ObjectNode user = list.site().user(id.asInt());
            return user == null ? null : userInfoView(c, list.site(), user);
        }
        ObjectNode out = meta(c.api() + "Web/Lists(guid'" + column.path("lookup").path("listId").asText() + "')/Items(" + id.asInt() + ")", "SP.Data.ListItem");
        String lookupColumn = column.path("lookup").path("columnName").asText("Title");
        out.put("Id", id.asInt()).put(lookupColumn, SharePointStore.display(c.tops(), list, column, id.asInt()));
        return out;
    }

    /** An item's value as text for $filter: REST property names (Id, GUID, <name>Id) or column names. */
    private static String restValue(Item item, String field) {
        ObjectNode values = SharePointStore.values(item);
        if ("Id".equalsIgnoreCase(field)) {
            return item.id();
        }
        if ("GUID".equalsIgnoreCase(field)) {
            return SharePointStore.guid(item);
        }
        if (field.endsWith("Id") && values.has(field.substring(0, field.length() - 2) + "LookupId")) {
            return values.get(field.substring(0, field.length() - 2) + "LookupId").asText();
        }
        JsonNode value = values.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    // ---- attachments and comments --------------------------------------------------------------

    private ObjectNode attachmentView(Call c, Item item, JsonNode attachment) {
        String name = attachment.path("name").asText();
        String path = attachmentPath(item, name);
        ObjectNode out = meta(c.api() + "Web/Lists(guid'" + item.list().id() + "')/Items(" + item.id() + ")/AttachmentFiles('"
                + name.replace("'", "''") + "')", "SP.Attachment");
        out.put("FileName", name).put("ServerRelativeUrl", path);
        out.putObject("FileNameAsPath").put("DecodedUrl", name);
        out.putObject("ServerRelativePath").put("DecodedUrl", path);
        return out;
    }

    private static String attachmentPath(Item item, String name) {
        return item.list().folder() + "/Attachments/" + item.id() + "/" + name;
    }

    private Res attachments(Call c, Item item, Seg first, List<Seg> rest) {
        SpList list = item.list();
        String itemId = item.id();
        if (rest.isEmpty() && first.args() == null) {
            return c.get() ? collection(c, toList(item.node().path("attachments"), a -> attachmentView(c, item, a)), null) : notAllowed(c);
        }
        Seg action = rest.isEmpty() ? first : rest.get(0);
        List<Seg> after = rest.isEmpty() ? List.of() : rest.subList(1, rest.size());
        if (action.is("add")) {
            if (!"POST".equals(c.method())) {
                return notAllowed(c);
            }
            String name = action.arg("FileName");
            if (name == null) {
                name = action.arg();
            }
            for (JsonNode existing : item.node().path("attachments")) {
                if (existing.path("name").asText().equalsIgnoreCase(name)) {
                    return error(500, "-2130575257, Microsoft.SharePoint.SPException", "The specified name is already in use.");
                }
            }
            ObjectNode attachment = TenantData.JSON.createObjectNode().put("name", name)
                    .put("contentBytes", Base64.getEncoder().encodeToString(c.r().body()));
            editItem(c.site(), list, itemId, node -> node.withArray("attachments").add(attachment.deepCopy()));
            return entity(c, attachmentView(c, item, attachment));
        }
        String name = action.is("getByFileName") || action.is("AttachmentFiles") ? action.arg() : null;
        JsonNode attachment = null;
        for (JsonNode each : item.node().path("attachments")) {
            if (each.path("name").asText().equalsIgnoreCase(name)) {
                attachment = each;
            }
        }
        if (attachment == null) {
            return error(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
        }
        if (!after.isEmpty()) {
            return after.size() == 1 && after.get(0).is("$value") && c.get()
                    ? Res.bytes("application/octet-stream", store.snapshot().content(attachment)) : notFound(c);
        }
        if ("DELETE".equals(c.method())) {
            String gone = attachment.path("name").asText();
            editItem(c.site(), list, itemId, node -> removeIf(node.withArray("attachments"), a -> gone.equals(a.path("name").asText())));
            return empty();
        }
        return c.get() ? entity(c, attachmentView(c, item, attachment)) : notAllowed(c);
    }

    private ObjectNode commentView(Call c, Item item, JsonNode comment) {
        ObjectNode out = meta(c.api() + "Web/Lists(guid'" + item.list().id() + "')/Items(" + item.id() + ")/Comments(" + comment.path("id").asInt() + ")",
                "Microsoft.SharePoint.Comments.comment");
        out.put("id", comment.path("id").asText()).put("text", comment.path("text").asText())
                .put("createdDate", comment.path("createdDate").asText()).put("itemId", Integer.parseInt(item.id()))
                .put("listId", item.list().id());
        ObjectNode user = item.list().site().user(comment.path("authorId").asInt(-1));
        ObjectNode author = out.putObject("author");
        author.putObject("__metadata").put("type", "SP.Sharing.Principal");
        if (user != null) {
            author.put("id", user.path("Id").asInt()).put("name", user.path("Title").asText())
                    .put("email", user.path("Email").asText()).put("loginName", user.path("LoginName").asText());
        }
        return out;
    }

    private Res comments(Call c, Item item, Seg first, List<Seg> rest) {
        if (!rest.isEmpty()) {
            return notFound(c);
        }
        if (first.args() != null) {
            String id = first.arg();
            boolean exists = toList(item.node().path("comments"), x -> x).stream().anyMatch(x -> id.equals(x.path("id").asText()));
            if (!exists) {
                return error(404, "-2146232832, Microsoft.SharePoint.SPException", "The comment does not exist.");
            }
            if ("DELETE".equals(c.method())) {
                editItem(c.site(), item.list(), item.id(), node -> removeIf(node.withArray("comments"), x -> id.equals(x.path("id").asText())));
                return empty();
            }
            return notAllowed(c);
        }
        if ("POST".equals(c.method())) {
            int id = 1;
            for (JsonNode each : item.node().path("comments")) {
                id = Math.max(id, each.path("id").asInt() + 1);
            }
            ObjectNode comment = TenantData.JSON.createObjectNode().put("id", id).put("text", c.body().path("text").asText())
                    .put("createdDate", Instant.now().toString());
            ObjectNode author = appUser(c.site());
            if (author != null) {
                comment.put("authorId", author.path("Id").asInt());
            }
            editItem(c.site(), item.list(), item.id(), node -> node.withArray("comments").add(comment.deepCopy()));
            return entity(c, 201, commentView(c, item, comment));
        }
        return c.get() ? collection(c, toList(item.node().path("comments"), x -> commentView(c, item, x)), null) : notAllowed(c);
    }

    private void editItem(Site site, SpList list, String itemId, Consumer<ObjectNode> edit) {
        store.edit(site.id(), list.id(), node -> {
            for (JsonNode each : node.withArray("items")) {
                if (itemId.equals(each.path("id").asText())) {
                    edit.accept((ObjectNode) each);
                }
            }
        });
    }

    // ---- folders and files ---------------------------------------------------------------------

    /** What a server-relative path names: a file (bytes) or a folder, from site files, attachments and libraries. */
    private record Node(String path, byte[] bytes, boolean folder, String created) {
    }

    /** Every file and folder of the tenant by server-relative path (a library has its Forms folder). */
    private List<Node> nodes(List<Site> tops) {
        TenantData.Snapshot s = store.snapshot();
        Map<String, Node> nodes = new LinkedHashMap<>();
        for (Site site : SharePointStore.all(tops)) {
            for (JsonNode file : site.node().path("files")) {
                String path = site.path() + "/" + file.path("path").asText();
                addFolders(nodes, site.path(), path);
                nodes.put(path.toLowerCase(Locale.ROOT), new Node(path, s.content(file), false, file.path("createdDateTime").asText("")));
            }
            for (JsonNode folder : site.node().path("folders")) {
                String path = site.path() + "/" + folder.asText();
                addFolders(nodes, site.path(), path + "/x");
            }
            for (SpList list : site.lists()) {
                nodes.put(list.folder().toLowerCase(Locale.ROOT), new Node(list.folder(), null, true, ""));
                if (list.library()) {
                    String forms = list.folder() + "/Forms";
                    nodes.put(forms.toLowerCase(Locale.ROOT), new Node(forms, null, true, ""));
                }
                for (Item item : store.items(list)) {
                    if (item.driveItem() != null) {
                        String path = list.folder() + item.driveItem().path();
                        nodes.put(path.toLowerCase(Locale.ROOT), new Node(path, item.driveItem().isFolder() ? null : s.content(item.driveItem().node()),
                                item.driveItem().isFolder(), item.node().path("createdDateTime").asText()));
                    }
                    for (JsonNode attachment : item.node().path("attachments")) {
                        String path = attachmentPath(item, attachment.path("name").asText());
                        addFolders(nodes, list.folder(), path);
                        nodes.put(path.toLowerCase(Locale.ROOT), new Node(path, s.content(attachment), false, item.node().path("createdDateTime").asText()));
                    }
                }
            }
        }
        return List.copyOf(nodes.values());
    }

    private static void addFolders(Map<String, Node> nodes, String under, String path) {
        for (int slash = path.indexOf('/', under.length() + 1); slash > 0; slash = path.indexOf('/', slash + 1)) {
            String folder = path.substring(0, slash);
            nodes.putIfAbsent(folder.toLowerCase(Locale.ROOT), new Node(folder, null, true, ""));
        }
    }

    private Node node(List<Site> tops, String path) {
        String key = path.replaceAll("/+$", "").toLowerCase(Locale.ROOT);
        return nodes(tops).stream().filter(n -> n.path().toLowerCase(Locale.ROOT).equals(key)).findFirst().orElse(null);
    }

    private ObjectNode folderView(Call c, String path) {
        ObjectNode out = meta(c.api() + "Web/GetFolderByServerRelativeUrl('" + path.replace("'", "''") + "')", "SP.Folder");
        String name = path.substring(path.lastIndexOf('/') + 1);
        out.put("Name", name).put("ServerRelativeUrl", path).put("Exists", true)
                .put("UniqueId", UUID.nameUUIDFromBytes(path.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString())
                .put("ItemCount", children(c.tops(), path).size());
        return out;
    }

    private ObjectNode fileView(Call c, Node node) {
        ObjectNode out = meta(c.api() + "Web/GetFileByServerRelativeUrl('" + node.path().replace("'", "''") + "')", "SP.File");
        out.put("Name", node.path().substring(node.path().lastIndexOf('/') + 1)).put("ServerRelativeUrl", node.path())
                .put("UniqueId", UUID.nameUUIDFromBytes(node.path().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString())
                .put("Length", String.valueOf(node.bytes().length)).put("Exists", true)
                .put("TimeCreated", node.created()).put("TimeLastModified", node.created());
        return out;
    }

    private List<Node> children(List<Site> tops, String path) {
        String prefix = path.replaceAll("/+$", "").toLowerCase(Locale.ROOT) + "/";
        return nodes(tops).stream().filter(n -> n.path().toLowerCase(Locale.ROOT).startsWith(prefix)
                && n.path().indexOf('/', prefix.length()) < 0).toList();
    }

    private Res folder(Call c, String path, List<Seg> rest) {
        Node folder = node(c.tops(), path);
        if (folder == null || !folder.folder()) {
            return error(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
        }
        String at = folder.path();
        if (rest.isEmpty()) {
            return c.get() ? entity(c, folderView(c, at)) : notAllowed(c);
        }
        Seg first = rest.get(0);
        Site site = SharePointStore.siteByPath(c.tops(), at);
        if (first.is("Folders") && rest.size() == 1) {
            if ("POST".equals(c.method())) {
                String name = c.body().path("ServerRelativeUrl").asText();
                String created = name.startsWith("/") ? name : at + "/" + name;
                if (node(c.tops(), created) == null) {
                    String relative = created.substring(site.path().length() + 1);
                    store.edit(site.id(), null, node -> node.withArray("folders").add(relative));
                }
                return entity(c, 201, folderView(c, created));
            }
            return c.get() ? collection(c, children(c.tops(), at).stream().filter(Node::folder).map(n -> folderView(c, n.path())).toList(), null) : notAllowed(c);
        }
        if (first.is("Files") && rest.size() == 1) {
            return c.get() ? collection(c, children(c.tops(), at).stream().filter(n -> !n.folder()).map(n -> fileView(c, n)).toList(), null) : notAllowed(c);
        }
        if (first.is("Files") && rest.size() == 2 && rest.get(1).is("add") && "POST".equals(c.method())) {
            String name = M365StandIn.decode(rest.get(1).arg("url"));
            String filePath = at + "/" + name;
            Node existing = node(c.tops(), filePath);
            if (existing != null && !"true".equalsIgnoreCase(rest.get(1).arg("overwrite"))) {
                return error(400, "-2130575257, Microsoft.SharePoint.SPException", "A file with the name " + filePath + " already exists.");
            }
            String relative = filePath.substring(site.path().length() + 1);
            ObjectNode file = TenantData.JSON.createObjectNode().put("path", relative)
                    .put("contentBytes", Base64.getEncoder().encodeToString(c.r().body())).put("createdDateTime", Instant.now().toString());
            store.edit(site.id(), null, node -> {
                removeIf(node.withArray("files"), f -> relative.equalsIgnoreCase(f.path("path").asText()));
                node.withArray("files").add(file.deepCopy());
            });
            return entity(c, fileView(c, new Node(filePath, c.r().body(), false, file.path("createdDateTime").asText())));
        }
        return notFound(c);
    }

    private Res file(Call c, String path, List<Seg> rest) {
        Node file = node(c.tops(), path);
        if (file == null || file.folder()) {
            return error(404, "-2147024894, System.IO.FileNotFoundException", "File Not Found.");
        }
        if (rest.isEmpty()) {
            return c.get() ? entity(c, fileView(c, file)) : notAllowed(c);
        }
        if (rest.size() == 1 && rest.get(0).is("$value") && c.get()) {
            return Res.bytes("application/octet-stream", file.bytes());
        }
        return notFound(c);
    }

    // ---- users, groups, roles ------------------------------------------------------------------

    private ObjectNode userView(Call c, ObjectNode user) {
        ObjectNode out = meta(c.api() + "Web/GetUserById(" + user.path("Id").asInt() + ")", "SP.User");
        out.put("Id", user.path("Id").asInt()).put("IsHiddenInUI", user.path("IsHiddenInUI").asBoolean())
                .put("LoginName", user.path("LoginName").asText()).put("Title", user.path("Title").asText())
                .put("PrincipalType", user.path("PrincipalType").asInt(1)).put("Email", user.path("Email").asText(""))
                .put("Expiration", user.path("Expiration").asText(""))
                .put("IsEmailAuthenticationGuestUser", user.path("IsEmailAuthenticationGuestUser").asBoolean())
                .put("IsShareByEmailGuestUser", user.path("IsShareByEmailGuestUser").asBoolean())
                .put("IsSiteAdmin", user.path("IsSiteAdmin").asBoolean());
        if (user.has("UserId")) {
            ObjectNode id = out.putObject("UserId");
            id.putObject("__metadata").put("type", "SP.UserIdInfo");
            id.put("NameId", user.path("UserId").path("NameId").asText()).put("NameIdIssuer", user.path("UserId").path("NameIdIssuer").asText());
        } else {
            out.putNull("UserId");
        }
        if (user.has("UserPrincipalName")) {
            out.put("UserPrincipalName", user.get("UserPrincipalName").asText());
        } else {
            out.putNull("UserPrincipalName");
        }
        return out;
    }

    private ObjectNode userInfoView(Call c, Site site, ObjectNode user) {
        ObjectNode out = meta(c.api() + "Web/siteuserinfolist/Items(" + user.path("Id").asInt() + ")", "SP.Data.UserInfoItem");
        out.put("Id", user.path("Id").asInt()).put("ID", user.path("Id").asInt()).put("Title", user.path("Title").asText())
                .put("Name", user.path("LoginName").asText()).put("EMail", user.path("Email").asText(""))
                .put("UserName", user.path("UserPrincipalName").asText(""))
                .put("IsSiteAdmin", user.path("IsSiteAdmin").asBoolean());
        return out;
    }

    private Res siteUsers(Call c, List<Seg> rest) {
        Site top = c.site().top();
        if (rest.isEmpty()) {
            if ("POST".equals(c.method())) {
                ObjectNode user = ensureUser(c, c.body().path("LoginName").asText());
                return user == null ? error(404, "-2146232832, Microsoft.SharePoint.SPException", "The specified user could not be found.")
                        : entity(c, 201, userView(c, user));
            }
            return c.get() ? collection(c, toList(top.node().path("users"), u -> userView(c, (ObjectNode) u)), null) : notAllowed(c);
        }
        Seg first = rest.get(0);
        ObjectNode found = null;
        for (JsonNode user : top.node().path("users")) {
            if (first.is("getbyloginname") && user.path("LoginName").asText().equalsIgnoreCase(M365StandIn.decode(first.arg()))
                    || first.is("getbyid") && user.path("Id").asText().equals(first.arg())
                    || first.is("getbyemail") && user.path("Email").asText().equalsIgnoreCase(first.arg())) {
                found = (ObjectNode) user;
            }
        }
        if (found == null || rest.size() > 1) {
            return error(404, "-2146232832, Microsoft.SharePoint.SPException", "User cannot be found.");
        }
        return c.get() ? entity(c, userView(c, found)) : notAllowed(c);
    }

    /** The site user of a login name, e-mail or UPN; a tenant user not yet on the site is added. */
    private ObjectNode ensureUser(Call c, String logon) {
        if (logon == null || logon.isBlank()) {
            return null;
        }
        Site top = c.site().top();
        String plain = logon.contains("|") ? logon.substring(logon.lastIndexOf('|') + 1) : logon;
        for (JsonNode user : top.node().path("users")) {
            if (logon.equalsIgnoreCase(user.path("LoginName").asText()) || plain.equalsIgnoreCase(user.path("Email").asText())
                    || plain.equalsIgnoreCase(user.path("UserPrincipalName").asText())) {
                return (ObjectNode) user;
            }
        }
        ObjectNode tenantUser = null;
        for (ObjectNode user : store.snapshot().users()) {
            if (plain.equalsIgnoreCase(user.path("userPrincipalName").asText()) || plain.equalsIgnoreCase(user.path("mail").asText())) {
                tenantUser = user;
            }
        }
        if (tenantUser == null) {
            return null;
        }
        int id = 1;
        for (JsonNode user : top.node().path("users")) {
            id = Math.max(id, user.path("Id").asInt() + 1);
        }
        for (JsonNode group : top.node().path("siteGroups")) {
            id = Math.max(id, group.path("Id").asInt() + 1);
        }
        String upn = tenantUser.path("userPrincipalName").asText();
        ObjectNode user = TenantData.JSON.createObjectNode().put("Id", id).put("LoginName", "i:0#.f|membership|" + upn)
                .put("Title", tenantUser.path("displayName").asText()).put("Email", tenantUser.path("mail").asText(upn))
                .put("UserPrincipalName", upn).put("PrincipalType", 1).put("IsSiteAdmin", false);
        user.putObject("UserId").put("NameId", "10032000" + tenantUser.path("id").asText().substring(0, 8))
                .put("NameIdIssuer", "urn:federation:microsoftonline");
        store.edit(top.id(), null, node -> node.withArray("users").add(user.deepCopy()));
        return user;
    }

    private ObjectNode groupView(Call c, JsonNode group) {
        ObjectNode out = meta(c.api() + "Web/SiteGroups/GetById(" + group.path("Id").asInt() + ")", "SP.Group");
        out.put("Id", group.path("Id").asInt()).put("Title", group.path("Title").asText()).put("LoginName", group.path("Title").asText())
                .put("PrincipalType", 8).put("IsHiddenInUI", false).put("Description", group.path("Description").asText(""))
                .put("OwnerTitle", group.path("OwnerTitle").asText(group.path("Title").asText()));
        return out;
    }

    private Res siteGroups(Call c, Seg first, List<Seg> rest) {
        Site top = c.site().top();
        String groupId = first.args() != null ? first.arg() : !rest.isEmpty() && rest.get(0).is("GetById") ? rest.get(0).arg() : null;
        if (groupId == null) {
            return rest.isEmpty() && c.get() ? collection(c, toList(top.node().path("siteGroups"), g -> groupView(c, g)), null) : notFound(c);
        }
        List<Seg> after = first.args() != null ? rest : rest.subList(1, rest.size());
        JsonNode group = toList(top.node().path("siteGroups"), g -> g).stream()
                .filter(g -> groupId.equals(g.path("Id").asText()) || groupId.equalsIgnoreCase(g.path("Title").asText())).findFirst().orElse(null);
        if (group == null) {
            return error(404, "-2146232832, Microsoft.SharePoint.SPException", "Group cannot be found.");
        }
        if (after.isEmpty()) {
            return c.get() ? entity(c, groupView(c, group)) : notAllowed(c);
        }
        if (after.size() == 1 && after.get(0).is("Users")) {
            if ("POST".equals(c.method())) {
                ObjectNode user = ensureUser(c, c.body().path("LoginName").asText());
                if (user == null) {
                    return error(404, "-2146232832, Microsoft.SharePoint.SPException", "The specified user could not be found.");
                }
                int gid = group.path("Id").asInt();
                int uid = user.path("Id").asInt();
                store.edit(top.id(), null, node -> node.withArray("siteGroups").forEach(g -> {
                    if (g.path("Id").asInt() == gid && toList(g.path("users"), JsonNode::asInt).stream().noneMatch(u -> u == uid)) {
                        ((ObjectNode) g).withArray("users").add(uid);
                    }
                }));
                return entity(c, 201, userView(c, user));
            }
            List<ObjectNode> users = new ArrayList<>();
            group.path("users").forEach(id -> {
                ObjectNode user = top.user(id.asInt());
                if (user != null) {
                    users.add(userView(c, user));
                }
            });
            return c.get() ? collection(c, users, null) : notAllowed(c);
        }
        return notFound(c);
    }

    private ObjectNode roleView(Call c, int id) {
        String[] role = ROLES.getOrDefault(id, new String[]{"Role " + id, "0", ""});
        ObjectNode out = meta(c.api() + "Web/RoleDefinitions(" + id + ")", "SP.RoleDefinition");
        out.put("Id", id).put("Name", role[0]).put("RoleTypeKind", Integer.parseInt(role[1])).put("Description", role[2])
                .put("Hidden", false).put("Order", 32 * Integer.parseInt(role[1]));
        return out;
    }

    /** The principals (site groups and users) with the role definition ids they hold on the site. */
    private static List<JsonNode> principals(Site top) {
        List<JsonNode> all = new ArrayList<>();
        top.node().path("siteGroups").forEach(all::add);
        top.node().path("users").forEach(all::add);
        all.removeIf(p -> p.path("roles").isEmpty());
        return all;
    }

    private Res roleAssignments(Call c, List<Seg> rest) {
        // Role assignments are always read from the top site, whichever web the URL names, even
        // after breakroleinheritance on a subweb. SharePoint keeps a separate set of role
        // assignments for each web that has unique permissions.
        Site top = c.site().top();
        if (rest.isEmpty()) {
            if (!c.get()) {
                return notAllowed(c);
            }
            Set<String> expand = new HashSet<>(csv(c.r().param("$expand")).stream().map(e -> e.toLowerCase(Locale.ROOT)).toList());
            List<ObjectNode> assignments = new ArrayList<>();
            for (JsonNode principal : principals(top)) {
                int id = principal.path("Id").asInt();
                ObjectNode out = meta(c.api() + "Web/RoleAssignments/GetByPrincipalId(" + id + ")", "SP.RoleAssignment");
                out.put("PrincipalId", id);
                if (expand.contains("member")) {
                    out.set("Member", principal.has("LoginName") ? userView(c, (ObjectNode) principal) : groupView(c, principal));
                }
                if (expand.contains("roledefinitionbindings")) {
                    ArrayNode roles = out.putObject("RoleDefinitionBindings").putArray("results");
                    principal.path("roles").forEach(role -> roles.add(roleView(c, role.asInt())));
                }
                assignments.add(out);
            }
            return collection(c, assignments, null);
        }
        Seg first = rest.get(0);
        if (first.is("GetByPrincipalId") && rest.size() == 2 && rest.get(1).is("RoleDefinitionBindings") && c.get()) {
            JsonNode principal = principals(top).stream().filter(p -> p.path("Id").asText().equals(first.arg())).findFirst().orElse(null);
            if (principal == null) {
                return error(404, "-2146232832, Microsoft.SharePoint.SPException", "Can not find the principal with id: " + first.arg() + ".");
            }
            return collection(c, toList(principal.path("roles"), role -> roleView(c, role.asInt())), null);
        }
        if (first.is("addroleassignment") && rest.size() == 1 && "POST".equals(c.method())) {
            ObjectNode body = c.body();
            String principal = first.arg("principalid") != null ? first.arg("principalid") : body.path("principalid").asText(body.path("principalId").asText());
            String role = first.arg("roledefid") != null ? first.arg("roledefid") : body.path("roledefid").asText(body.path("roleDefId").asText());
            if (principal.isEmpty() || role.isEmpty()) {
                return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "principalid and roledefid are required.");
            }
            int pid = Integer.parseInt(principal);
            int rid = Integer.parseInt(role);
            boolean known = toList(top.node().path("users"), u -> u.path("Id").asInt()).contains(pid)
                    || toList(top.node().path("siteGroups"), g -> g.path("Id").asInt()).contains(pid);
            if (!known) {
                return error(404, "-2146232832, Microsoft.SharePoint.SPException", "Can not find the principal with id: " + pid + ".");
            }
            store.edit(top.id(), null, node -> {
                List<JsonNode> principals = new ArrayList<>();
                node.withArray("users").forEach(principals::add);
                node.withArray("siteGroups").forEach(principals::add);
                for (JsonNode p : principals) {
                    if (p.path("Id").asInt() == pid && toList(p.path("roles"), JsonNode::asInt).stream().noneMatch(x -> x == rid)) {
                        ((ObjectNode) p).withArray("roles").add(rid);
                    }
                }
            });
            return empty();
        }
        return notFound(c);
    }

    private Res userInfoList(Call c, List<Seg> rest) {
        Site top = c.site().top();
        if (rest.isEmpty() || !rest.get(0).is("Items") || rest.size() > 1 || !c.get()) {
            return notFound(c);
        }
        List<String> select = csv(c.r().param("$select"));
        List<ObjectNode> users = new ArrayList<>();
        top.node().path("users").forEach(u -> users.add(userInfoView(c, top, (ObjectNode) u)));
        if (rest.get(0).args() != null) {
            ObjectNode user = users.stream().filter(u -> u.path("Id").asText().equals(rest.get(0).arg())).findFirst().orElse(null);
            return user == null ? error(404, "-2147024809, System.ArgumentException", "Item does not exist. It may have been deleted by another user.")
                    : entity(c, selected(user, select));
        }
        String filter = c.r().param("$filter");
        if (filter != null) {
            Matcher matcher = FILTER.matcher(filter);
            if (!matcher.matches()) {
                return error(400, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "The stand-in filters on one field with eq: " + filter);
            }
            String wanted = matcher.group(2) != null ? matcher.group(2).replace("''", "'") : matcher.group(3);
            users.removeIf(u -> !wanted.equalsIgnoreCase(u.path(matcher.group(1)).asText()));
        }
        return collection(c, users.stream().map(u -> selected(u, select)).toList(), null);
    }

    private Res contextInfo(Call c) {
        String url = c.site().webUrl(c.r().base());
        ObjectNode info = TenantData.JSON.createObjectNode();
        info.putObject("__metadata").put("type", "SP.ContextWebInformation");
        info.put("FormDigestTimeoutSeconds", 1800)
                .put("FormDigestValue", "0x" + GraphService.version(TenantData.JSON.getNodeFactory().textNode(url + Instant.now().getEpochSecond() / 1800))
                        .toUpperCase(Locale.ROOT) + "," + Instant.now())
                .put("LibraryVersion", "16.0.0.0").put("SiteFullUrl", c.site().top().webUrl(c.r().base())).put("WebFullUrl", url);
        ObjectNode body = TenantData.JSON.createObjectNode();
        if (c.verbose()) {
            body.putObject("d").set("GetContextWebInformation", info);
        } else {
            info.remove("__metadata");
            body.setAll(info);
        }
        return Res.json(200, body);
    }

    // ---- OData helpers -------------------------------------------------------------------------

    private static ObjectNode meta(String uri, String type) {
        ObjectNode out = TenantData.JSON.createObjectNode();
        out.putObject("__metadata").put("id", uri).put("uri", uri).put("type", type);
        return out;
    }

    private static Res entity(Call c, ObjectNode entity) {
        return entity(c, 200, entity);
    }

    private static Res entity(Call c, int status, ObjectNode entity) {
        ObjectNode body = TenantData.JSON.createObjectNode();
        if (c.verbose()) {
            body.set("d", entity);
        } else {
            body.setAll(strip(entity));
        }
        return Res.json(status, body);
    }

    private static Res collection(Call c, List<ObjectNode> entities, String next) {
        ObjectNode body = TenantData.JSON.createObjectNode();
        if (c.verbose()) {
            ObjectNode d = body.putObject("d");
            ArrayNode results = d.putArray("results");
            entities.forEach(results::add);
            if (next != null) {
                d.put("__next", next);
            }
        } else {
            ArrayNode value = body.putArray("value");
            entities.forEach(e -> value.add(strip(e)));
            if (next != null) {
                body.put("odata.nextLink", next);
            }
        }
        return Res.json(200, body);
    }

    /** An entity without its verbose parts (__metadata, __deferred links). */
    private static ObjectNode strip(ObjectNode entity) {
        ObjectNode out = entity.deepCopy();
        out.remove("__metadata");
        out.properties().removeIf(e -> e.getValue().has("__deferred"));
        return out;
    }

    private static ObjectNode selected(ObjectNode entity, List<String> select) {
        if (select == null || select.isEmpty()) {
            return entity;
        }
        Set<String> keep = new HashSet<>(List.of("__metadata"));
        select.forEach(s -> keep.add(s.toLowerCase(Locale.ROOT)));
        entity.properties().removeIf(e -> !keep.contains(e.getKey().toLowerCase(Locale.ROOT)));
        return entity;
    }

    private static String nextLink(Call c, String skipToken) {
        StringBuilder url = new StringBuilder(c.r().base()).append('/').append(c.r().path().replace(" ", "%20")).append('?');
        for (Map.Entry<String, String> entry : c.r().query().entrySet()) {
            if (!"$skiptoken".equalsIgnoreCase(entry.getKey())) {
                url.append(encode(entry.getKey())).append('=').append(encode(entry.getValue())).append('&');
            }
        }
        return url.append("$skiptoken=").append(encode(skipToken)).toString();
    }

    private static String encode(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%24", "$");
    }

    private static List<String> csv(String value) {
        List<String> out = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.isBlank()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }

    private static <T> List<T> toList(JsonNode array, java.util.function.Function<JsonNode, T> map) {
        List<T> out = new ArrayList<>();
        array.forEach(node -> out.add(map.apply(node)));
        return out;
    }

    private static void removeIf(ArrayNode array, java.util.function.Predicate<JsonNode> test) {
        for (int i = array.size() - 1; i >= 0; i--) {
            if (test.test(array.get(i))) {
                array.remove(i);
            }
        }
    }

    /** The user an app-only call writes as: the site's system account, if it has one. */
    private static ObjectNode appUser(Site site) {
        for (JsonNode user : site.top().node().path("users")) {
            if (user.path("LoginName").asText().equalsIgnoreCase("SHAREPOINT\\system")) {
                return (ObjectNode) user;
            }
        }
        return null;
    }

    /** Splits the path after _api/ at the slashes outside brackets and quotes. */
    private static List<Seg> segments(String path) {
        List<Seg> out = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char ch : (path + "/").toCharArray()) {
            if (ch == '\'' && depth > 0) {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            }
            if (ch == '/' && depth == 0 && !quoted) {
                String text = part.toString();
                part.setLength(0);
                if (!text.isEmpty()) {
                    int open = text.indexOf('(');
                    out.add(open < 0 ? new Seg(text, null) : new Seg(text.substring(0, open), text.substring(open + 1, text.lastIndexOf(')'))));
                }
                continue;
            }
            part.append(ch);
        }
        return out;
    }

    private static boolean jsonObject(byte[] body) {
        try {
            return TenantData.JSON.readTree(body).isObject();
        } catch (IOException ex) {
            return false;
        }
    }

    private static Res empty() {
        return new Res(204, null, new byte[0], Map.of());
    }

    /** The error body SharePoint REST gives: {"error": {"code", "message": {"lang", "value"}}}. */
    private static Res error(int status, String code, String message) {
        ObjectNode root = TenantData.JSON.createObjectNode();
        ObjectNode error = root.putObject("error").put("code", code);
        error.putObject("message").put("lang", "en-US").put("value", message);
        return Res.json(status, root);
    }

    private static Res notFound(Call c) {
        return error(404, "-1, Microsoft.SharePoint.Client.InvalidClientQueryException", "Resource not found: /" + c.r().path());
    }

    private static Res notAllowed(Call c) {
        return error(405, "-1, Microsoft.SharePoint.Client.InvalidClientServiceRequestException", "The stand-in serves no " + c.method() + " on /" + c.r().path());
    }
}
