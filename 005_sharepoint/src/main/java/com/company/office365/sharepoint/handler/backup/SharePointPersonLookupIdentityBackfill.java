/*
 * Records and reads BACKUP_INFO markers that track whether the Person/Group lookup identity data
 * of a recovery point is complete. load reads the parent point's attributes and decides how much
 * of the current run must backfill. A full marker on the parent means nothing is needed. A partial
 * marker means only the lists named by pending markers are needed. No marker means every list is
 * needed. markCompleteIfEligible runs at the end of a backup and writes either the full marker or
 * the partial marker plus the pending markers, drawing on the session's list of incomplete lists.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.util.RepositoryUtil;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tracks recovery-point attributes for the SharePoint Person/Group lookup identity rollout.
 *
 * <p>The complete marker is written only when no list was marked incomplete and the session reports
 * the lookup identity complete. When some lists were incomplete, a partial marker and one pending
 * marker per incomplete list are written instead, so a later incremental run only has to backfill
 * those lists. A parent without any marker requires every list.</p>
 */
final class SharePointPersonLookupIdentityBackfill {

    /**
     * Package-visible so the other backup classes can compare against the same strings; the
     * partial and pending markers are built from it.
     */
    static final String POINT_MARKER = "SPFMT:PERSON_LOOKUP_IDENTITY_V1";
    static final String PARTIAL_MARKER = POINT_MARKER + ":PARTIAL";
    static final String PENDING_LIST_MARKER_PREFIX = POINT_MARKER + ":PENDING_LIST:";

    private SharePointPersonLookupIdentityBackfill() {
    }

    static boolean isRequired(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        return load(sessionFactory, pointRow).isRequired();
    }

    static State load(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        // Full and non-incremental points, and points without a parent id, never need a backfill.
        if (!isIncrementalWithParent(pointRow)) {
            return State.notRequired();
        }
        var attributes = sessionFactory.getDaoFactory().getPointAttributeDao().getAll(pointRow.getParentId());
        // The full marker is checked first, so a parent that holds both full and partial markers
        // counts as marked.
        if (attributes.stream().anyMatch(SharePointPersonLookupIdentityBackfill::isMarker)) {
            return State.parentMarked();
        }
        boolean partiallyComplete = attributes.stream().anyMatch(SharePointPersonLookupIdentityBackfill::isPartialMarker);
        if (!partiallyComplete) {
            return State.allListsRequired();
        }
        // Each pending list id is the text after the prefix. For example, "…:PENDING_LIST:abc"
        // gives "abc".
        Set<String> pendingListIds = attributes.stream()
                .filter(SharePointPersonLookupIdentityBackfill::isPendingListMarker)
                .map(PointAttributeRow::getValue)
                .map(value -> value.substring(PENDING_LIST_MARKER_PREFIX.length()))
                .collect(Collectors.toSet());
        // A partial marker with no pending list markers ends up not required, because pendingLists
        // sets required only for a non-empty set.
        return State.pendingLists(pendingListIds);
    }

    static boolean markCompleteIfEligible(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        var incompleteLists = sessionFactory.getIncompletePersonLookupIdentityListIds();
        // Incomplete lists take priority: the partial markers are written and false is returned
        // even if the session reports the identity as complete.
        if (!incompleteLists.isEmpty()) {
            markPartial(sessionFactory, pointRow, incompleteLists);
            return false;
        }
        // When there are no incomplete lists and the session does not report the identity
        // complete, nothing is written. A later run from this point then finds no marker and needs
        // every list.
        if (!sessionFactory.isPersonLookupIdentityComplete()) {
            return false;
        }
        markComplete(sessionFactory, pointRow);
        return true;
    }

    static void markComplete(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        saveMarker(sessionFactory, pointRow, POINT_MARKER);
    }

    private static void markPartial(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow,
            Set<String> incompleteListIds) {
        saveMarker(sessionFactory, pointRow, PARTIAL_MARKER);
        // Sorting the ids makes the pending markers save in the same order on every run.
        incompleteListIds.stream().sorted()
                .forEach(listId -> saveMarker(sessionFactory,
                        pointRow,
                        PENDING_LIST_MARKER_PREFIX + listId));
    }

    private static void saveMarker(SharePointSessionFactory<?, ?> sessionFactory, PointRow pointRow, String marker) {
        sessionFactory.getDaoFactory().getPointAttributeDao().save(
                RepositoryUtil.createStringPointAttribute(sessionFactory,
                        pointRow,
                        AttributeCode.BACKUP_INFO,
                        marker));
    }

    private static boolean isMarker(PointAttributeRow attribute) {
        return Objects.equals(AttributeCode.BACKUP_INFO, attribute.getCode())
                && Objects.equals(POINT_MARKER, attribute.getValue());
    }

    private static boolean isPartialMarker(PointAttributeRow attribute) {
        return Objects.equals(AttributeCode.BACKUP_INFO, attribute.getCode())
                && Objects.equals(PARTIAL_MARKER, attribute.getValue());
    }

    private static boolean isPendingListMarker(PointAttributeRow attribute) {
        return Objects.equals(AttributeCode.BACKUP_INFO, attribute.getCode())
                && Objects.nonNull(attribute.getValue())
                && attribute.getValue().startsWith(PENDING_LIST_MARKER_PREFIX);
    }

    private static boolean isIncrementalWithParent(PointRow pointRow) {
        return Objects.equals(BackupType.INCREMENTAL, pointRow.getType())
                && StringUtils.notEmpty(pointRow.getParentId());
    }

    static final class State {
        private final boolean parentMarked;
        private final boolean required;
        private final boolean allListsRequired;
        private final Set<String> pendingListIds;

        private State(boolean parentMarked, boolean required, boolean allListsRequired, Set<String> pendingListIds) {
            this.parentMarked = parentMarked;
            this.required = required;
            this.allListsRequired = allListsRequired;
            // The caller's set is copied and then wrapped, so getPendingListIds returns a view
            // that neither the caller nor later readers can change.
            this.pendingListIds = Collections.unmodifiableSet(new HashSet<>(pendingListIds));
        }

        static State notRequired() {
            return new State(false, false, false, Collections.emptySet());
        }

        static State parentMarked() {
            return new State(true, false, false, Collections.emptySet());
        }

        static State allListsRequired() {
            return new State(false, true, true, Collections.emptySet());
        }

        static State pendingLists(Set<String> pendingListIds) {
            return new State(false, !pendingListIds.isEmpty(), false, pendingListIds);
        }

        boolean isParentMarked() {
            return parentMarked;
        }

        boolean isRequired() {
            return required;
        }

        /**
         * For example, pendingLists({"a"}) answers true for "a" and false for "b".
         * allListsRequired answers true for any id, and notRequired and parentMarked answer false.
         */
        boolean isRequired(String listId) {
            return required && (allListsRequired || pendingListIds.contains(listId));
        }

        boolean isAllListsRequired() {
            return allListsRequired;
        }

        Set<String> getPendingListIds() {
            return pendingListIds;
        }
    }
}
