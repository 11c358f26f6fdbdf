/*
 * The mailboxes as EWS sees them: folder trees with their items built from the tenant data (the
 * Graph folders of a user under Root / MsgFolderRoot, the "mailRoots" ArchiveMsgFolderRoot and
 * RecoverableItemsRoot, the tenant's "publicFolders" under PublicFoldersRoot). The changes made
 * through EWS (created, changed, moved and deleted folders and items) are kept in memory and laid
 * over a copy of the data on every reading (current), which Graph reads as well. A group with a
 * mailbox (a Unified group) has one folder, an Inbox whose messages are the posts of its threads.
 *
 * An EWS id is the Graph id with '-' and '/', '_' and '+' swapped, so that both views share ids.
 */
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class EwsStore {

    static final class Folder {
        final String id;
        final Folder parent;
        String name;
        String folderClass;
        final String distinguished;
        final ObjectNode node;
        final List<Folder> children = new ArrayList<>();
        final List<Item> items = new ArrayList<>();

        Folder(String id, Folder parent, String name, String folderClass, String distinguished, ObjectNode node) {
            this.id = id;
            this.parent = parent;
            this.name = name;
            this.folderClass = folderClass;
            this.distinguished = distinguished;
            this.node = node;
        }

        /** The folder and all folders below it, depth first. */
        List<Folder> tree() {
            List<Folder> all = new ArrayList<>(List.of(this));
            children.forEach(child -> all.addAll(child.tree()));
            return all;
        }
    }

    /** An item: node holds Graph-shaped fields; element is its EWS element name (Message, Contact, ...). */
    record Item(String id, Folder folder, ObjectNode node, String itemClass, String element) {
    }

    static final class Mailbox {
        final ObjectNode user;
        final Map<String, Folder> folders = new LinkedHashMap<>();
        final Map<String, Item> items = new LinkedHashMap<>();
        final Map<String, Folder> distinguished = new HashMap<>();

        Mailbox(ObjectNode user) {
            this.user = user;
        }

        Folder add(Folder folder) {
            folders.put(folder.id, folder);
            if (folder.parent != null) {
                folder.parent.children.add(folder);
            }
            if (folder.distinguished != null) {
                distinguished.putIfAbsent(folder.distinguished.toLowerCase(Locale.ROOT), folder);
            }
            return folder;
        }

        void add(Item item) {
            items.put(item.id(), item);
            item.folder().items.add(item);
        }
    }

    /**
     * Folders created or changed through EWS, by Graph id: "parentId" (for a created one),
     * "displayName", "folderClass", "extendedProperties".
     */
    private final Map<String, ObjectNode> folderChanges = new LinkedHashMap<>();
    /** Items created or changed through EWS, by Graph id: the whole item plus "_folder", or "_deleted". */
    private final Map<String, ObjectNode> itemChanges = new LinkedHashMap<>();

    static String ewsId(String graphId) {
        StringBuilder out = new StringBuilder(graphId.length());
        for (char c : graphId.toCharArray()) {
            out.append(switch (c) {
                case '-' -> '/';
                case '/' -> '-';
                case '_' -> '+';
                case '+' -> '_';
                default -> c;
            });
        }
        return out.toString();
    }

    static String graphId(String ewsId) {
        return ewsId(ewsId);
    }

    static String newId() {
        return "AAMk-ews-" + UUID.randomUUID().toString().replace("-", "");
    }

    /** Whether a user or group has a mailbox. */
    static boolean hasMailbox(ObjectNode owner) {
        return owner.hasNonNull("mailboxSettings") || owner.path("groupTypes").toString().contains("\"Unified\"");
    }

    /** A group mailbox's folders: the Inbox, the posts as messages with their thread's topic and recipients. */
    static JsonNode groupFolders(ObjectNode group) {
        if (group.has("_mailFolders")) {
            return group.get("_mailFolders");
        }
        ArrayNode folders = TenantData.JSON.createArrayNode();
        // A group mailbox here holds only this Inbox, filled from the thread posts, whereas an
        // Exchange group mailbox also has a calendar that EWS can open.
        ObjectNode inbox = folders.addObject().put("id", group.path("id").asText() + "-inbox").put("displayName", "Inbox")
                .put("wellKnownName", "inbox");
        ArrayNode messages = inbox.putArray("messages");
        for (JsonNode thread : group.path("threads")) {
            for (JsonNode post : thread.path("posts")) {
                ObjectNode message = messages.addObject().put("subject", thread.path("topic").asText()).put("isRead", true);
                message.set("toRecipients", thread.path("toRecipients").deepCopy());
                message.set("ccRecipients", thread.path("ccRecipients").deepCopy());
                message.setAll((ObjectNode) post.deepCopy());
            }
        }
        return folders;
    }

    /** A user's or group's mailbox in a snapshot that current gave. */
    static Mailbox mailbox(TenantData.Snapshot s, ObjectNode user) {
        Mailbox mb = new Mailbox(user);
        String uid = user.path("id").asText();
        Folder root = mb.add(new Folder(uid + "-root", null, "Root", null, "root", null));
        Folder top = mb.add(new Folder(uid + "-mailFolders-root", root, "Top of Information Store", null, "msgfolderroot", null));
        addTree(mb, top, user.has("groupTypes") ? groupFolders(user) : user.path("mailFolders"), GraphService.Kind.MAIL);
        addTree(mb, top, user.path("calendars"), GraphService.Kind.CALENDAR);
        addTree(mb, top, user.path("contactFolders"), GraphService.Kind.CONTACT);
        user.path("mailRoots").properties().forEach(e -> {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            Folder other = mb.add(new Folder(uid + "-" + name, "archivemsgfolderroot".equals(name) ? null : root, e.getKey(), null, name, null));
            addTree(mb, other, e.getValue(), GraphService.Kind.MAIL);
        });
        JsonNode publicFolders = s.tenant().path("publicFolders");
        if (publicFolders.isArray()) {
            Folder pub = mb.add(new Folder(s.tenant().path("tenantId").asText() + "-publicfoldersroot", null, "IPM_SUBTREE", null, "publicfoldersroot", null));
            addTree(mb, pub, publicFolders, GraphService.Kind.MAIL);
        }
        return mb;
    }

    private static void addTree(Mailbox mb, Folder parent, JsonNode folders, GraphService.Kind kind) {
        for (JsonNode child : folders) {
            ObjectNode node = (ObjectNode) child;
            String wellKnown = node.path("wellKnownName").asText(null);
            if (wellKnown == null && node.path("isDefaultCalendar").asBoolean()) {
                wellKnown = "calendar";
            }
            String folderClass = node.has("_folderClass") ? node.get("_folderClass").asText(null) : switch (kind) {
                case MAIL -> "notes".equals(wellKnown) ? "IPF.StickyNote" : "IPF.Note";
                case CALENDAR -> "IPF.Appointment";
                case CONTACT -> "IPF.Contact";
            };
            Folder folder = mb.add(new Folder(node.path("id").asText(), parent, node.path("displayName").asText(node.path("name").asText()),
                    folderClass, wellKnown, node));
            for (JsonNode item : node.path(kind.items)) {
                addDataItem(mb, folder, (ObjectNode) item, switch (kind) {
                    case MAIL -> "IPF.StickyNote".equals(folderClass) ? "IPM.StickyNote" : "IPM.Note";
                    case CALENDAR -> "IPM.Appointment";
                    case CONTACT -> "IPM.Contact";
                });
            }
            for (JsonNode group : node.path("contactGroups")) {
                addDataItem(mb, folder, (ObjectNode) group, "IPM.DistList");
            }
            addTree(mb, folder, node.path("childFolders"), kind);
        }
    }

    private static void addDataItem(Mailbox mb, Folder folder, ObjectNode node, String defaultClass) {
        String itemClass = node.path("itemClass").asText(defaultClass);
        mb.add(new Item(node.path("id").asText(), folder, node, itemClass, node.path("_element").asText(elementOf(itemClass))));
    }

    /** The EWS element of an item class. */
    static String elementOf(String itemClass) {
        String lower = itemClass.toLowerCase(Locale.ROOT);
        if (lower.startsWith("ipm.post")) {
            return "PostItem";
        }
        if (lower.startsWith("ipm.appointment")) {
            return "CalendarItem";
        }
        if (lower.startsWith("ipm.contact")) {
            return "Contact";
        }
        if (lower.startsWith("ipm.distlist")) {
            return "DistributionList";
        }
        // Meeting classes such as IPM.Schedule.Meeting.Request come out as Message here, whereas
        // EWS returns them as MeetingRequest, MeetingResponse or MeetingCancellation elements.
        if (lower.startsWith("ipm.note") || lower.startsWith("ipm.schedule")) {
            return "Message";
        }
        // Any class not matched above gives the generic Item element, so IPM.Task items are not
        // shown as the Task element that EWS uses for them.
        return "Item";
    }

    // ---- changes ------------------------------------------------------------------------------

    /** The tenant as it now is: a copy of the data with the changes made through EWS laid over it. */
    synchronized TenantData.Snapshot current(TenantData.Snapshot s) {
        if (folderChanges.isEmpty() && itemChanges.isEmpty()) {
            return s;
        }
        ObjectNode tenant = s.tenant().deepCopy();
        List<ObjectNode> users = new ArrayList<>();
        s.users().forEach(user -> users.add(user.deepCopy()));
        List<ObjectNode> groups = new ArrayList<>();
        for (ObjectNode group : s.groups()) {
            ObjectNode copy = group.deepCopy();
            groups.add(copy.set("_mailFolders", groupFolders(group).deepCopy()));
        }
        Map<String, ObjectNode> folders = new HashMap<>();
        Map<String, String> itemsKey = new HashMap<>();
        Map<String, ArrayNode> roots = new HashMap<>();
        collect(tenant.path("publicFolders"), "messages", folders, itemsKey);
        if (tenant.path("publicFolders").isArray()) {
            roots.put(tenant.path("tenantId").asText() + "-publicfoldersroot", (ArrayNode) tenant.get("publicFolders"));
        }
        for (ObjectNode group : groups) {
            collect(group.path("_mailFolders"), "messages", folders, itemsKey);
        }
        for (ObjectNode user : users) {
            for (GraphService.Kind kind : GraphService.Kind.values()) {
                collect(user.path(kind.folders), kind.items, folders, itemsKey);
            }
            user.path("mailRoots").properties().forEach(e -> {
                collect(e.getValue(), "messages", folders, itemsKey);
                roots.put(user.path("id").asText() + "-" + e.getKey().toLowerCase(Locale.ROOT), (ArrayNode) e.getValue());
            });
        }
        folderChanges.forEach((id, change) -> {
            ObjectNode folder = folders.get(id);
            String folderClass = change.path("folderClass").asText(null);
            if (folder == null && change.has("parentId")) {
                String parentId = change.get("parentId").asText();
                ObjectNode parent = folders.get(parentId);
                ArrayNode siblings = parent != null ? parent.withArray("childFolders") : roots.get(parentId);
                String key = parent != null ? itemsKey.get(parentId) : "messages";
                for (ObjectNode user : users) {
                    if (parentId.equals(user.path("id").asText() + "-mailFolders-root")) {
                        GraphService.Kind kind = "IPF.Appointment".equals(folderClass) ? GraphService.Kind.CALENDAR
                                : "IPF.Contact".equals(folderClass) ? GraphService.Kind.CONTACT : GraphService.Kind.MAIL;
                        siblings = user.withArray(kind.folders);
                        key = kind.items;
                    }
                }
                if (siblings != null) {
                    folder = siblings.addObject().put("id", id).put("displayName", change.path("displayName").asText());
                    if ("events".equals(key)) {
                        folder.put("name", change.path("displayName").asText());
                    }
                    folders.put(id, folder);
                    itemsKey.put(id, key);
                }
            } else if (folder != null && change.has("displayName")) {
                folder.put(folder.has("name") && !folder.has("displayName") ? "name" : "displayName", change.get("displayName").asText());
            }
            if (folder != null && change.has("folderClass")) {
                folder.put("_folderClass", folderClass);
            }
            if (folder != null && change.has("extendedProperties")) {
                folder.set("extendedProperties", change.get("extendedProperties").deepCopy());
            }
        });
        for (ObjectNode folder : folders.values()) {
            for (String key : List.of("messages", "events", "contacts", "contactGroups")) {
                JsonNode items = folder.path(key);
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (itemChanges.containsKey(items.get(i).path("id").asText())) {
                        ((ArrayNode) items).remove(i);
                    }
                }
            }
        }
        itemChanges.forEach((id, node) -> {
            String folderId = node.path("_folder").asText();
            if (!node.path("_deleted").asBoolean() && folders.containsKey(folderId)) {
                String key = "IPM.DistList".equalsIgnoreCase(node.path("itemClass").asText()) ? "contactGroups" : itemsKey.get(folderId);
                folders.get(folderId).withArray(key).add(node.deepCopy());
            }
        });
        return new TenantData.Snapshot(s.dir(), tenant, List.copyOf(users), List.copyOf(groups));
    }

    private static void collect(JsonNode list, String itemsKey, Map<String, ObjectNode> folders, Map<String, String> keys) {
        for (JsonNode folder : list) {
            folders.put(folder.path("id").asText(), (ObjectNode) folder);
            keys.put(folder.path("id").asText(), itemsKey);
            collect(folder.path("childFolders"), itemsKey, folders, keys);
        }
    }

    void putFolder(String id, ObjectNode change) {
        ObjectNode existing = folderChanges.get(id);
        if (existing == null) {
            folderChanges.put(id, change);
        } else {
            existing.setAll(change);
        }
    }

    /** Stores an item as it now is, in a folder (a data item becomes a change of its own). */
    ObjectNode putItem(Item item, Folder folder) {
        ObjectNode node = item.node().deepCopy();
        node.put("id", item.id()).put("_folder", folder.id).put("itemClass", item.itemClass()).put("_element", item.element());
        itemChanges.put(item.id(), node);
        return node;
    }

    void putItem(ObjectNode node) {
        itemChanges.put(node.get("id").asText(), node);
    }

    void deleteItem(Item item) {
        putItem(item, item.folder()).put("_deleted", true);
    }
}
