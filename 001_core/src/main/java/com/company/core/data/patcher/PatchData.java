/*
 * What a recovery changed about ids: for each original external id the node with the id it got on
 * the target (with the node's own children, e.g. site -> lists -> items), and the parent of each
 * item as it was in the backup, so parents can be set once every item exists.
 */
package com.company.core.data.patcher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class PatchData {
    private final Map<String, PatchNode> nodes = new ConcurrentHashMap<>();
    private final Map<String, String> parents = new ConcurrentHashMap<>();

    public PatchNode savePatchEid(String originalEid, String patchedEid) {
        PatchNode node = new PatchNode(originalEid, patchedEid);
        nodes.put(originalEid, node);
        return node;
    }

    public PatchNode getNodeByOriginalEid(String originalEid) {
        return Objects.isNull(originalEid) ? null : nodes.get(originalEid);
    }

    public void saveParentEid(String originalEid, String originalParentEid) {
        parents.put(originalEid, originalParentEid);
    }

    public boolean hasParents() {
        return !parents.isEmpty();
    }

    /**
     * Target id of each recovered item that had a parent, mapped to the target id of that parent
     * (null when the parent was not recovered).
     */
    public Map<String, String> getPatchMap() {
        Map<String, String> map = new LinkedHashMap<>();
        parents.forEach((item, parent) -> {
            PatchNode itemNode = nodes.get(item);
            if (Objects.nonNull(itemNode)) {
                PatchNode parentNode = getNodeByOriginalEid(parent);
                map.put(itemNode.getPatchedEid(), Objects.isNull(parentNode) ? null : parentNode.getPatchedEid());
            }
        });
        return map;
    }
}
