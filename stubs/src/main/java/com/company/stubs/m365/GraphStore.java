/*
 * The changes made through Graph to drives, groups, teams and Planner (created folders and files,
 * uploads, deletions, created groups, tabs, plans and tasks), kept in memory in the order they were
 * made and laid over a copy of the data on every reading (current), the way EwsStore does for
 * mailboxes. Objects are found by their "id" anywhere in the users' and groups' data (the first,
 * outermost object with an id wins).
 */
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class GraphStore {

    private enum Op { APPEND, PUT, REMOVE, GROUP }

    private record Change(Op op, String id, String key, ObjectNode node) {
    }

    private final List<Change> changes = new ArrayList<>();

    static String newId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
    }

    /** Adds node to the array "key" of the object with id ownerId. */
    synchronized void append(String ownerId, String key, ObjectNode node) {
        changes.add(new Change(Op.APPEND, ownerId, key, node.deepCopy()));
    }

    /** Sets the fields of the object with this id (its other fields stay). */
    synchronized void put(String id, ObjectNode fields) {
        changes.add(new Change(Op.PUT, id, null, fields.deepCopy()));
    }

    synchronized void remove(String id) {
        changes.add(new Change(Op.REMOVE, id, null, null));
    }

    synchronized void addGroup(ObjectNode group) {
        changes.add(new Change(Op.GROUP, null, null, group.deepCopy()));
    }

    synchronized TenantData.Snapshot current(TenantData.Snapshot s) {
        if (changes.isEmpty()) {
            return s;
        }
        List<ObjectNode> users = new ArrayList<>();
        s.users().forEach(user -> users.add(user.deepCopy()));
        List<ObjectNode> groups = new ArrayList<>();
        s.groups().forEach(group -> groups.add(group.deepCopy()));
        Map<String, ObjectNode> byId = new HashMap<>();
        Map<String, ArrayNode> container = new HashMap<>();
        users.forEach(user -> index(user, null, byId, container));
        groups.forEach(group -> index(group, null, byId, container));
        for (Change change : changes) {
            ObjectNode target = change.id() == null ? null : byId.get(change.id());
            switch (change.op()) {
                case GROUP -> {
                    ObjectNode group = change.node().deepCopy();
                    groups.add(group);
                    index(group, null, byId, container);
                }
                case APPEND -> {
                    if (target != null) {
                        ObjectNode node = change.node().deepCopy();
                        target.withArray(change.key()).add(node);
                        index(node, target.withArray(change.key()), byId, container);
                    }
                }
                case PUT -> {
                    if (target != null) {
                        target.setAll(change.node().deepCopy());
                    }
                }
                case REMOVE -> {
                    ArrayNode siblings = container.get(change.id());
                    if (siblings != null) {
                        for (int i = siblings.size() - 1; i >= 0; i--) {
                            if (siblings.get(i) == target) {
                                siblings.remove(i);
                            }
                        }
                    }
                    byId.remove(change.id());
                }
            }
        }
        return new TenantData.Snapshot(s.dir(), s.tenant(), List.copyOf(users), List.copyOf(groups));
    }

    private static void index(JsonNode node, ArrayNode siblings, Map<String, ObjectNode> byId, Map<String, ArrayNode> container) {
        if (node instanceof ObjectNode object) {
            if (object.hasNonNull("id") && object.get("id").isTextual()) {
                if (byId.putIfAbsent(object.get("id").asText(), object) == null) {
                    container.put(object.get("id").asText(), siblings);
                }
            }
            object.properties().forEach(e -> index(e.getValue(), null, byId, container));
        } else if (node instanceof ArrayNode array) {
            array.forEach(child -> index(child, array, byId, container));
        }
    }
}
