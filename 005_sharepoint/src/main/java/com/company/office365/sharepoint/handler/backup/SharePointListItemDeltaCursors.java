/*
 * Keeps per-list delta links for incremental list-item backup. load reads the previous point's
 * DELTA_LINK attributes into a map keyed by the prefixed list id. For each list, isUnchanged
 * either follows the stored link or mints a new link with token=latest, and records the returned
 * link as that list's candidate. The caller marks lists whose enumeration failed, and then calls
 * commit. commit writes the candidate under the current point only if the list was not marked, so
 * markIncomplete or markCursorIncomplete must come before commit for a list. The concurrent
 * collections allow different lists to be handled on separate threads without outside locking.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SkipItem;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ListItem;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the per-list {@code @odata.deltaLink} cursors that drive incremental SharePoint list-item
 * backup. Loaded once from the previous recovery point; per-list lookups record this run's
 * candidate cursor, which {@link #commit(String)} saves under the current recovery point.
 *
 * <h2>Cursor key shape</h2>
 * <p>Each saved attribute is {@code SPLI:<listId>|<deltaLinkUrl>} — self-describing, so the cursor
 * stays tied to its list no matter what order the attributes come back in.
 *
 * <h2>Always-continue</h2>
 * <p>Every fallback (missing cursor, gone token, failed request) downgrades to a full enumeration
 * of the affected list. When the stored cursor cannot be read for any other reason than a gone
 * token, the stored cursor is kept as the candidate, so it is tried again on the next run.
 */
public final class SharePointListItemDeltaCursors {

    /**
     * Package-visible; both the stored keys and the saved attribute values begin with it.
     */
    static final String LIST_CURSOR_KEY_PREFIX = "SPLI:";

    /**
     * Query parameter and value that ask the delta endpoint for a link starting at the current
     * state, with no item history.
     */
    private static final String TOKEN_PARAMETER = "token";
    private static final String TOKEN_LATEST = "latest";
    private static final String DELTA_PATH = "delta";

    private final SharePointSessionFactory<?, ?> sessionFactory;
    private final PointRow pointRow;
    private final boolean enabled;
    /**
     * Keys keep the prefix, as in "SPLI:<listId>", while candidates and incompleteListIds use the
     * bare list id.
     */
    private final Map<String, String> storedCursors;
    /**
     * Holds at most one candidate per list; a later isUnchanged or captureLatest for the same list
     * replaces the earlier one.
     */
    private final Map<String, String> candidates = new ConcurrentHashMap<>();
    private final Set<String> incompleteListIds = ConcurrentHashMap.newKeySet();

    private SharePointListItemDeltaCursors(SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow, boolean enabled, Map<String, String> storedCursors) {
        this.sessionFactory = sessionFactory;
        this.pointRow = pointRow;
        this.enabled = enabled;
        this.storedCursors = storedCursors;
    }

    public static SharePointListItemDeltaCursors load(SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow) {
        var properties = ApplicationContextProvider.getBean(SharePointPropertyHolder.class);
        // Delta cursors are used only when the property is on and the point is incremental with a
        // parent id. Otherwise every method returns early and nothing is read or saved.
        var enabled = properties.isListItemDeltaEnabled()
                && Objects.equals(BackupType.INCREMENTAL, pointRow.getType())
                && StringUtils.notEmpty(pointRow.getParentId());
        if (!enabled) {
            return new SharePointListItemDeltaCursors(sessionFactory, pointRow, false, Collections.emptyMap());
        }
        var storedCursors = new ConcurrentHashMap<String, String>();
        for (var row : sessionFactory.getDaoFactory().getPointAttributeDao().getAll(pointRow.getParentId())) {
            if (!Objects.equals(AttributeCode.DELTA_LINK, row.getCode())) {
                continue;
            }
            var value = row.getValue();
            // Other DELTA_LINK attributes on the parent, such as ones without the list prefix, are
            // skipped.
            if (Objects.isNull(value) || !value.startsWith(LIST_CURSOR_KEY_PREFIX)) {
                continue;
            }
            // The split happens at the first '|', so a '|' inside the link itself stays in the
            // value. A value with no '|' gives -1 and is dropped.
            var delimiterIndex = value.indexOf("|");
            if (delimiterIndex <= 0) {
                continue;
            }
            storedCursors.put(value.substring(0, delimiterIndex), value.substring(delimiterIndex + 1));
        }
        sessionFactory.info("Loaded {} SharePoint list item delta cursors from the previous recovery point", storedCursors.size());
        return new SharePointListItemDeltaCursors(sessionFactory, pointRow, true, storedCursors);
    }

    /**
     * Calls the list-item delta endpoint, records the current run's candidate cursor for this list,
     * and answers whether the list produced no item changes. Every failure path is non-fatal — all
     * failures result in "list has changed" so the caller falls back to full enumeration.
     *
     * <ul>
     *     <li>feature off / non-document library / list marked incomplete → {@code false}, cursor untouched</li>
     *     <li>list row changed or old backup parent → {@code false}, a fresh cursor is captured as candidate</li>
     *     <li>no stored cursor for this list → {@code false}, a fresh cursor is captured as candidate</li>
     *     <li>delta returned a new cursor and no items → {@code true}, candidate recorded</li>
     *     <li>delta returned any items → {@code false}, candidate recorded</li>
     *     <li>delta token gone or no new cursor returned → {@code false}, a fresh cursor is captured as candidate</li>
     *     <li>call failed otherwise → {@code false}, stored cursor kept as candidate, the previous cursor is re-tried next run</li>
     * </ul>
     */
    public boolean isUnchanged(String siteId, String listId, boolean documentLibrary,
            boolean listRowChanged, boolean oldBackupParent) {
        if (!enabled || !documentLibrary || incompleteListIds.contains(listId)) {
            return false;
        }
        // Lists already flagged as changed go straight to a full enumeration. A fresh latest link
        // is still taken so the next run has a starting point.
        if (listRowChanged || oldBackupParent) {
            // The list is enumerated in full, so its delta cursor starts here
            captureLatest(siteId, listId);
            return false;
        }
        var stored = storedCursors.get(LIST_CURSOR_KEY_PREFIX + listId);
        if (StringUtils.isEmpty(stored)) {
            // No stored cursor - mint one now so the next run has it
            captureLatest(siteId, listId);
            return false;
        }
        IteratorGate<ListItem> gate;
        try {
            // Any Throwable is caught, including failures while binding the gate, so no error here
            // stops the list's backup.
            gate = bind(GateCriteria.create(stored));
            gate.next(this::onSkip);
        } catch (Throwable throwable) {
            // Only a RESOURCE_GONE code resets the chain. Other errors keep the stored cursor as
            // the candidate, so commit saves it again for this list.
            if (Objects.equals(ExceptionCode.RESOURCE_GONE, CommonException.build(throwable).getCode())) {
                // The stored delta token is no longer valid, so the cursor chain has to restart
                sessionFactory.info("Delta token for list \"{}\" is gone, re-enumerating the whole list", listId);
                captureLatest(siteId, listId);
            } else {
                sessionFactory.warn("Cannot read the delta of list \"{}\" ({}). The list will be enumerated in full and its delta cursor left untouched.",
                        listId, String.valueOf(throwable));
                candidates.put(listId, stored);
            }
            return false;
        }
        var newCursor = gate.getDeltaLink();
        var changedItems = gate.getValue();
        // A response without a new link cannot be used to move forward, so it counts as changed
        // and a latest link replaces it.
        if (StringUtils.isEmpty(newCursor)) {
            // Cannot advance and cannot reliably tell what changed - play it safe, refresh cursor
            captureLatest(siteId, listId);
            return false;
        }
        // The candidate is recorded before the item check, so a list with changes still moves its
        // cursor forward when it is committed.
        candidates.put(listId, newCursor);
        return Objects.isNull(changedItems) || changedItems.isEmpty();
    }

    /**
     * Marks this run's enumeration of {@code listId} as incomplete. Its cursor must not be committed,
     * and the list also blocks the SharePoint Person/Group lookup identity migration.
     */
    public void markIncomplete(String listId) {
        markIncomplete(listId, true);
    }

    /**
     * Marks this run's enumeration of {@code listId} as incomplete for the delta cursor only. The
     * cursor must not be committed, but the list does not block the lookup identity migration.
     */
    public void markCursorIncomplete(String listId) {
        markIncomplete(listId, false);
    }

    /**
     * Identity migration is blocked even when delta cursors are off. The list id goes into
     * incompleteListIds only when the cursors are enabled, and only there can it stop a commit. An
     * empty id does neither.
     */
    private void markIncomplete(String listId, boolean blocksIdentityMigration) {
        if (StringUtils.isEmpty(listId)) {
            return;
        }
        if (blocksIdentityMigration) {
            sessionFactory.markPersonLookupIdentityIncomplete(listId);
        }
        if (enabled) {
            incompleteListIds.add(listId);
        }
    }

    /**
     * Persists the candidate cursor for a list not marked incomplete under the current recovery point.
     */
    public void commit(String listId) {
        // A list marked incomplete keeps its candidate in the map, but the candidate is never
        // saved.
        if (!enabled || incompleteListIds.contains(listId)) {
            return;
        }
        // remove makes commit one-shot: a second commit for the same list finds no candidate and
        // saves nothing.
        var candidate = candidates.remove(listId);
        if (StringUtils.isEmpty(candidate)) {
            return;
        }
        // The saved value, "SPLI:<listId>|<link>", is exactly the shape that load parses on the
        // next run.
        sessionFactory.getDaoFactory().getPointAttributeDao().save(
                RepositoryUtil.createStringPointAttribute(sessionFactory, pointRow,
                        AttributeCode.DELTA_LINK, String.join("|", LIST_CURSOR_KEY_PREFIX + listId, candidate)));
    }

    /**
     * Any failure is only logged and records no candidate. The list then has no cursor saved under
     * this point, so the next run finds none.
     */
    private void captureLatest(String siteId, String listId) {
        try {
            var gate = bind(Office365Util.createCriteriaV1(deltaPath(siteId, listId)).setParam(TOKEN_PARAMETER, TOKEN_LATEST));
            gate.next(this::onSkip);
            var newCursor = gate.getDeltaLink();
            if (StringUtils.notEmpty(newCursor)) {
                candidates.put(listId, newCursor);
            }
        } catch (Throwable throwable) {
            sessionFactory.warn("Cannot obtain a delta cursor for list \"{}\" ({}). The next run will enumerate it in full.",
                    listId, String.valueOf(throwable));
        }
    }

    private String deltaPath(String siteId, String listId) {
        // For example, site "s" and list "l" give "sites/s/lists/l/items/delta".
        return String.join("/", "sites", siteId, "lists", listId, "items", DELTA_PATH);
    }

    private void onSkip(SkipItem skipItem) {
        sessionFactory.info("Delta request \"{}\" failed ({}), the list is enumerated in full instead",
                skipItem.getUrl(), skipItem.getStatusCode());
    }

    private IteratorGate<ListItem> bind(GateCriteria criteria) {
        // In both callers a failure here is caught as a Throwable.
        return sessionFactory.getGateFactory().getGraphListItemGate().bind(criteria);
    }
}
