/*
 * Restores SharePoint lists on a target site from saved rows, either whole lists or only selected
 * items of a list. init must run before handling, because it supplies the session factory and the
 * path sets. doHandle first processes every whole-list path, then the item paths grouped by their
 * parent list. For each list, the header step maps the saved list to its target through patch
 * nodes, fetches the target site and list, runs the field child handler and, for lists created in
 * this run, the view child handler. The item child handler runs only if that succeeds, and it
 * reads the saved and skipped field sets left by the field handler, so the two steps must run in
 * that order for the same list.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.data.patcher.PatchNode;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.company.office365.sharepoint.util.SharePointUtils.removeLeafPathItem;
import static com.company.product.util.StringUtils.notEmpty;
import static com.company.product.util.StringUtils.wrap;
import static java.util.Objects.nonNull;

/**
 * Prototype scope gives each lookup its own instance, so the per-run path sets that init stores in
 * fields are not shared between runs.
 */
@Component
@Scope("prototype")
public class SPListDataRecoveryHandler extends AbstractSharePointRecoveryHandler {

    /**
     * Formatted with the saved external site id when no patch node maps that id.
     */
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_DETECT_SITE_NODE = "It is impossible to detect site node for list with site id \"%s\"";

    /**
     * Wrapped around a list id to build the REST list location in getListLocation.
     */
    private static final String GUID_PREFIX = "(guid'";
    private static final String GUID_SUFFIX = "')";

    private SPListFieldRecoveryHandler spListFieldRecoveryHandler;
    private SPListItemRecoveryHandler spListItemRecoveryHandler;
    private SharePointListViewRecoveryHandler sharePointListViewRecoveryHandler;

    /**
     * Paths of whole lists to recover; may be null, in which case no list is recovered in full.
     */
    private Set<String> listPaths;
    /**
     * Paths of single list items; may be null. Items are grouped by their parent list path before
     * recovery.
     */
    private Set<String> listItemPaths;
    /**
     * Target list ids of lists created during this run. Unlike the two path sets it is read
     * without a null check, so it must be non-null whenever a list node is found.
     */
    private Set<String> createdListIds;

    @Autowired
    public void setSpListFieldRecoveryHandler(final SPListFieldRecoveryHandler spListFieldRecoveryHandler) {
        this.spListFieldRecoveryHandler = spListFieldRecoveryHandler;
    }

    public SPListFieldRecoveryHandler getSpListFieldRecoveryHandler() {
        return spListFieldRecoveryHandler;
    }

    @Autowired
    public void setSpListItemRecoveryHandler(final SPListItemRecoveryHandler spListItemRecoveryHandler) {
        this.spListItemRecoveryHandler = spListItemRecoveryHandler;
    }

    public SPListItemRecoveryHandler getSpListItemRecoveryHandler() {
        return spListItemRecoveryHandler;
    }

    @Autowired
    public void setSharePointListViewRecoveryHandler(
            final SharePointListViewRecoveryHandler sharePointListViewRecoveryHandler) {
        this.sharePointListViewRecoveryHandler = sharePointListViewRecoveryHandler;
    }

    /**
     * Must be called before the handler runs; the sets are stored by reference as given.
     */
    public void init(final SharePointSessionFactory<?, ?> sessionFactory, final Set<String> listPaths,
            final Set<String> listItemPaths, final Set<String> createdListIds) {
        super.init(sessionFactory);

        this.listPaths = listPaths;
        this.listItemPaths = listItemPaths;
        this.createdListIds = createdListIds;
    }

    /**
     * Whole lists are recovered before separately chosen items. Child failures are raised through
     * throwError, so the returned value is always null.
     */
    @Override
    protected String doHandle() {
        recoverLists();
        recoverSeparateListItems();

        return null;
    }

    private void recoverLists() {
        if (nonNull(listPaths)) {
            listPaths.forEach(this::recoverList);
        }
    }

    /**
     * Joins the web URL with _api, Web and a Lists segment whose list id is wrapped in GUID_PREFIX
     * and GUID_SUFFIX.
     */
    static String getListLocation(final String siteWebUrl, final String listId) {
        return String.join("/", siteWebUrl, "_api", "Web", "Lists" + wrap(GUID_PREFIX, listId, GUID_SUFFIX));
    }

    /**
     * Falls back to the internal name when the display name is empty.
     */
    static String getListName(final SharePointListRow sourceList) {
        return notEmpty(sourceList.getDisplayName()) ? sourceList.getDisplayName() : sourceList.getName();
    }

    private void recoverList(final String listPath) {
        if (recoverListHeader(listPath)) {
            recoverListItems(listPath);
        }
    }

    /**
     * Returns true only when both the site node and the list node exist. A missing site node is
     * logged as a warning and a missing list node is skipped silently; in both cases the list's
     * items are not recovered.
     */
    private boolean recoverListHeader(final String listPath) {
        boolean result = false;

        final SharePointListRow sourceList = getListRow(listPath);
        final String externalSiteId = sourceList.getExternalSiteId();
        final PatchNode siteNode = getSiteNode(externalSiteId);

        if (nonNull(siteNode)) {
            // The list node is looked up in the site node's own patch data, keyed by the saved
            // external list id.
            final PatchNode listNode = siteNode.getPatchData().getNodeByOriginalEid(sourceList.getExternalId());

            if (nonNull(listNode)) {
                final Site site = getExternalSite(siteNode.getPatchedEid());
                final String externalListId = listNode.getPatchedEid();
                final SPList targetList = getExternalList(site.webUrl, externalListId);
                // Field recovery runs before the view step because the view handler receives the
                // recovered fields.
                final List<SPListField> spListFields = recoverFields(sourceList, siteNode, listNode, site, targetList);

                // Views are recovered only for lists created on the target during this run, not
                // for lists that already existed there.
                if (createdListIds.contains(externalListId)) {
                    recoverListView(site, targetList, spListFields);
                }

                result = true;
            }
        } else {
            getSessionFactory()
                    .warn(String.format(MSG_IT_IS_IMPOSSIBLE_TO_DETECT_SITE_NODE, externalSiteId));
        }

        return result;
    }

    private SharePointListRow getListRow(final String objectPath) {
        return getSessionFactory().getDaoFactory()
                .getSharePointListDao()
                .get(SharePointUtils.getLeafPathItemId(objectPath));
    }

    private PatchNode getSiteNode(final String originalSiteEid) {
        return getSessionFactory().getPatchData()
                .getNodeByOriginalEid(originalSiteEid);
    }

    private Site getExternalSite(final String siteEid) {
        return getSessionFactory().getGateFactory()
                .getSharePointSiteGate()
                .getSite(siteEid);
    }

    private SPList getExternalList(final String siteWebUrl, final String listEid) {
        return JsonMapper.toSPList(
                getSessionFactory().getGateFactory()
                        .getSharePointApiGate()
                        .getList(siteWebUrl, listEid));
    }

    private List<SPListField> recoverFields(final SharePointListRow sourceList, final PatchNode siteNode,
            final PatchNode listNode, final Site site, final SPList targetList) {
        spListFieldRecoveryHandler.init(site.webUrl, sourceList, targetList, siteNode, listNode);
        // A non-empty error message from the child stops this list through throwError.
        final String errorMessage = handleChild(spListFieldRecoveryHandler);

        if (notEmpty(errorMessage)) {
            throwError(errorMessage);
        }

        return spListFieldRecoveryHandler.getSpListFields();
    }

    private void recoverListItems(final String listPath) {
        recoverListItems(listPath, null);
    }

    /**
     * Called only after recoverListHeader returned true, which guarantees that the site and list
     * nodes looked up again here are non-null.
     */
    private void recoverListItems(final String listPath, final Set<String> listItemPaths) {
        final SharePointListRow sourceList = getListRow(listPath);
        final PatchNode siteNode = getSiteNode(sourceList.getExternalSiteId());
        final PatchNode listNode = siteNode.getPatchData().getNodeByOriginalEid(sourceList.getExternalId());
        final Site site = getExternalSite(siteNode.getPatchedEid());

        // The saved field set and skipped lookup field names come from the field handler's state
        // left by the header step of the same list. The negation of listNode.isCreated() and the
        // list node's patch data are handed over, and listItemPaths is null when called for a
        // whole list.
        spListItemRecoveryHandler.init(getSessionFactory(),
                spListFieldRecoveryHandler.getSavedFieldSet(), removeLeafPathItem(listPath), site.getId(),
                site.webUrl, sourceList, getExternalList(site.webUrl, listNode.getPatchedEid()),
                !listNode.isCreated(), listNode.getPatchData(), listItemPaths);
        spListItemRecoveryHandler.setSkippedFieldNames(spListFieldRecoveryHandler.getSkippedLookupFieldNames());

        final String errorMessage = handleChild(spListItemRecoveryHandler);

        if (notEmpty(errorMessage)) {
            throwError(errorMessage);
        }
    }

    private void recoverSeparateListItems() {
        if (nonNull(listItemPaths)) {
            collectListItemListHeaders(listItemPaths)
                    .forEach(listPath -> recoverSeparateListItemList(listPath, listItemPaths));
        }
    }

    /**
     * A set removes duplicates, so several item paths sharing one parent produce a single list
     * path and the header is recovered once per list.
     */
    private Set<String> collectListItemListHeaders(final Set<String> listItemPaths) {
        return listItemPaths.stream()
                .map(SharePointUtils::removeLeafPathItem)
                .collect(Collectors.toSet());
    }

    private void recoverSeparateListItemList(final String listPath, final Set<String> listItemPaths) {
        // Items are recovered only when the list itself could be located on the target site
        if (recoverListHeader(listPath)) {
            // Only items whose parent path equals this list path are passed on; with items under
            // two lists, each list's call receives just its own items.
            recoverListItems(listPath,
                    listItemPaths.stream()
                            .filter(listItemPath -> listPath.equals(SharePointUtils.removeLeafPathItem(listItemPath)))
                            .collect(Collectors.toSet()));
        }
    }

    /**
     * Initialises the view child handler with the target list and the recovered fields, then
     * throws any error it reports.
     */
    private void recoverListView(final Site site, final SPList spList, final List<SPListField> spListFields) {
        sharePointListViewRecoveryHandler.init(getSessionFactory(), site.webUrl,
                spList, spListFields);

        final String errorMessage = handleChild(sharePointListViewRecoveryHandler);

        if (notEmpty(errorMessage)) {
            throwError(errorMessage);
        }
    }

}
