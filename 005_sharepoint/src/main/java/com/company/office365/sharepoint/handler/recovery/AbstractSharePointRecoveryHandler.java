/*
 * Recovers backed-up SharePoint items into a live tenant by resolving, for each object path, the
 * source site recorded in the savepoint and the target site, either the original one or a chosen
 * one. It then finds or creates a matching target list. init must run first: it reads the recovery
 * type, overwrite behaviour, target and source savepoint from the session, and doHandle then feeds
 * each path through recoverSharePointItem, which subclasses supply. An existing list is reused
 * only if its live columns agree with the saved ones. Otherwise a renamed list is created, and
 * creation is retried after a pause when a parallel recovery takes the same name.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.gate.CacheableGate;
import com.company.core.handler.AbstractHandler;
import com.company.core.handler.GateCacher;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.model.SharePointListColumnRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.error.handler.SharePointErrorHandlingProvider;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.handler.SharePointHandler;
import com.company.office365.sharepoint.handler.recovery.data.ItemObtainingResult;
import com.company.office365.sharepoint.handler.recovery.data.ListCreatingResult;
import com.company.office365.sharepoint.handler.recovery.data.ListObtainingResult;
import com.company.office365.sharepoint.handler.recovery.data.SiteAndListObtainingResult;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.properties.SharePointPropertyHolder;
import com.company.office365.sharepoint.util.SPFieldUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.microsoft.graph.models.extensions.Site;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.convert.ConversionService;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

public abstract class AbstractSharePointRecoveryHandler extends AbstractHandler<String, SharePointSessionFactory<?, ?>>
        implements SharePointHandler<String>, SharePointErrorHandlingProvider {

    /**
     * Message patterns below are filled with String.format; the argument order in each call must
     * match the %s and %d placeholders.
     */
    private static final String MSG_INVALID_SITE_ID =
            "Invalid site id \"%s\"!";
    private static final String MSG_INVALID_LIST_ID =
            "Invalid list id \"%s\"!";
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_ITEMS_BECAUSE_SITE_DOES_NOT_EXIST =
            "It is impossible to recover item(s) because the target site with site id \"%s\" does not exist";
    private static final String MSG_START_TO_RECOVER_DATA_FROM_SITE =
            "Start to recover data from the site with site id: \"%s\", name: \"%s\", display name: \"%s\", WEB URL: \"%s\"";
    private static final String MSG_START_TO_RECOVER_DATA_TO_SITE =
            "Start to recover data to the site with site id: \"%s\", name: \"%s\", display name: \"%s\", WEB URL: \"%s\"";
    private static final String MSG_OBTAINING_DATA_FOR_LIST =
            "Obtaining data for the list with site id: \"%s\", site name: \"%s\", site display name: \"%s\", site WEB URL: \"%s\", list name (display name): \"%s\"";
    private static final String MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_LIST_BECAUSE_OF_INVALID_LIST_TEMPLATE =
            "%s: It is impossible to recover list with display name: \"%s\" to the site with site id: \"%s\" because of the invalid list template: \"%s\"";
    private static final String MSG_TRY_TO_RECOVER_LIST_USING_DEFAULT_LIST_TEMPLATE =
            "Let's try to recover list with display name: \"%s\" using default list template: \"%s\"";
    private static final String MSG_LIST_WITH_THE_SAME_NAME_ALREADY_EXISTS =
            "List with display name: \"%s\" has not been created on the site with site id: \"%s\" because a list with the same name already exists, most likely another recovery has just created it (attempt %d of %d): %s. Let's look for the list again";
    /**
     * Upper bound on list creation attempts inside obtainTargetExternalList;
     * handleListCreationError rethrows once the attempt number reaches this value.
     */
    static final int LIST_CREATION_MAX_ATTEMPT_NUMBER = 3;
    private static final long LIST_CREATION_REPEAT_DELAY_IN_MILLISECONDS = 1000L;


    /**
     * Holds gates registered through addToCacheableGateSet for the current doHandle run; their
     * cache is cleared in doHandle's finally block even when recovery fails.
     */
    private final GateCacher gateCacher = new GateCacher();

    private RecoveryType recoveryType;
    protected OverwriteBehaviour overwriteBehaviour;
    protected PointRow pointRow;
    private String recoveryTarget;
    /**
     * Paths of the items to recover; when left null by the one-argument init, doHandle performs a
     * single recovery with a null path.
     */
    private Set<String> objectPaths;

    /**
     * Decides, in areSkippedLookupColumns, whether a lookup column's source list exists on the
     * target site.
     */
    private final SPLookupColumnRule lookupColumnRule = new SPLookupColumnRule();

    @Autowired
    protected SharePointPropertyHolder sharePointPropertyHolder;

    private ErrorHandler errorHandler;

    public final ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Injected by Spring before init runs; init passes the session factory on to it, so init would
     * fail if no handler had been set.
     */
    @Autowired
    @Qualifier("sharePointErrorHandlerImpl")
    protected void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /**
     * Returns the error descriptions of failed items, one per line, with duplicates removed;
     * successes contribute nothing. With a path set where every item succeeds, or an empty set,
     * the result is an empty string. In single mode a success yields null.
     */
    @Override
    protected String doHandle() {
        try {
            String result = nonNull(objectPaths)
                    ? objectPaths.stream()
                    .map(this::doItemRecovery)
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.joining("\n"))
                    : doItemRecovery(null);

            return result;
        } finally {
            gateCacher.clearGateCache();
        }
    }

    @Override
    public void init(SharePointSessionFactory<?, ?> sessionFactory) {
        // super.init must come first, because the following reads all go through
        // getSessionFactory.
        super.init(sessionFactory);
        // Enum.valueOf throws IllegalArgumentException if the session carries a name that is not a
        // RecoveryType constant; the same holds for OverwriteBehaviour on the next line.
        recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
        recoveryTarget = ProtobufUtil.getRecoveryTarget(getSessionFactory());
        // The source savepoint scopes every later DAO lookup of saved sites and columns.
        pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        errorHandler.setSessionFactory(sessionFactory);
    }

    /**
     * Sets the paths after the base init, so a caller gets per-path recovery only through this
     * overload.
     */
    public void init(SharePointSessionFactory<?, ?> sessionFactory, Set<String> objectPaths) {
        init(sessionFactory);
        this.objectPaths = objectPaths;
    }

    protected boolean isRecoveryToOriginalLocation() {
        return recoveryType == RecoveryType.ORIGINAL;
    }

    protected boolean isBehaviourOverwrite() {
        return overwriteBehaviour == OverwriteBehaviour.OVERWRITE;
    }

    protected boolean isBehaviourRename() {
        return overwriteBehaviour == OverwriteBehaviour.RENAME;
    }

    protected boolean isBehaviourSkip() {
        return overwriteBehaviour == OverwriteBehaviour.SKIP;
    }

    /**
     * Recovers one path and turns any failure into a description instead of letting it propagate,
     * so one bad item does not stop the others in doHandle. Returns null on success. The
     * description falls back from the localized message to the plain message to toString.
     */
    private String doItemRecovery(String objectPath) {
        getSessionFactory().isAborted();
        String errorDescription = null;
        try {
            recoverSharePointItem(objectPath);
        } catch (Throwable t) {
            // Logged through the session before the message is derived, so the stack trace is kept
            // even when the returned description is terse.
            getSessionFactory().error(t.getMessage(), t);
            // Forms error message
            errorDescription = t.getLocalizedMessage();
            if (StringUtils.isEmpty(errorDescription)) {
                errorDescription = t.getMessage();
            }
            if (StringUtils.isEmpty(errorDescription)) {
                errorDescription = t.toString();
            }
        }
        return errorDescription;
    }

    /**
     * Hook with an empty body: a handler that does not override it recovers nothing and every path
     * counts as successful.
     */
    protected void recoverSharePointItem(String objectPath) {
    }

    /**
     * Runs a child handler and converts its non-empty error description back into an exception, so
     * a child failure fails the parent's current item. doItemRecovery then reports it again.
     */
    protected void executeHandle(AbstractSharePointRecoveryHandler handler) {
            String errorDescription = handleChild(handler);
            if (StringUtils.notEmpty(errorDescription)) {
                throw new RuntimeException(errorDescription);
            }
    }

    protected void addToCacheableGateSet(CacheableGate cacheableGate) {
        gateCacher.addToCacheableGateSet(cacheableGate);
    }

    /**
     * obtainTargetExternalSite always passes false as the created flag, so the list step here
     * searches the target site for an existing list before creating one.
     */
    public SiteAndListObtainingResult obtainTargetExternalSiteAndList(String sitePath, String listId, Site targetSite) {
        ItemObtainingResult siteObtainingResult = obtainTargetExternalSite(sitePath, null, targetSite);
        ListObtainingResult listObtainingResult = obtainTargetExternalList(siteObtainingResult, listId, !siteObtainingResult.isCreated());
        return new SiteAndListObtainingResult(siteObtainingResult, listObtainingResult);
    }

    /**
     * The source site row comes either from the savepoint by external id or, when none is given,
     * from the leaf item id of sitePath, which also supplies the external id. An explicit
     * targetSite takes precedence. Otherwise the target is the source site for original-location
     * recovery, or the recovery target for a custom location.
     */
    protected final ItemObtainingResult obtainTargetExternalSite(String sitePath, String sourceExternalSiteId, Site targetSite) {
        SharePointSiteRow sharePointSiteRow;
        if (nonNull(sourceExternalSiteId)) {
            sharePointSiteRow = getSharePointSiteRowByExternalSiteId(sourceExternalSiteId);
        } else {
            sharePointSiteRow = getSharePointSiteRow(SharePointUtils.getLeafPathItemId(sitePath));
            sourceExternalSiteId = sharePointSiteRow.getExternalId();
        }

        logStartToRecoverFromSite(sourceExternalSiteId, sharePointSiteRow.getName(),
                sharePointSiteRow.getDisplayName(), sharePointSiteRow.getWebUrl());

        Site site = nonNull(targetSite)
                ? targetSite
                : getTargetSite(isRecoveryToOriginalLocation() ? sourceExternalSiteId : getCustomExternalSiteId());
        String siteId = site.getId();
        String siteName = site.name;
        String siteDisplayName = site.displayName;
        String siteWebUrl = site.webUrl;

        logStartToRecoverFromToSite(MSG_START_TO_RECOVER_DATA_TO_SITE,
                siteId, siteName, siteDisplayName, siteWebUrl);
        // The returned result pairs the source external id with the live target site's id, name
        // and URL; created is false because an existing site is only looked up.
        return new ItemObtainingResult(sourceExternalSiteId, siteId, siteName,
                siteDisplayName, siteWebUrl, false);
    }

    /**
     * Fetches the live site through the gate; a null result is handed to throwError with a message
     * naming the requested id.
     */
    protected Site getTargetSite(String externalSiteId) {
        Site site = getSessionFactory().getGateFactory()
                .getSharePointSiteGate()
                .getSite(externalSiteId);
        if (isNull(site)) {
            throwError(String.format(MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_ITEMS_BECAUSE_SITE_DOES_NOT_EXIST,
                    externalSiteId));
        }
        return site;
    }

    /**
     * Looks up the saved site by the leaf item id of the given path; a missing row is reported
     * through throwError.
     */
    protected SharePointSiteRow getSharePointSiteRow(String siteId) {
        SharePointSiteRow sharePointSiteRow = getSessionFactory().getDaoFactory()
                .getSharePointSiteDao()
                .get(SharePointUtils.getLeafPathItemId(siteId));
        if (isNull(sharePointSiteRow)) {
            throwError(String.format(MSG_INVALID_SITE_ID, siteId));
        }
        return sharePointSiteRow;
    }

    /**
     * Unlike getSharePointSiteRow, this lookup is scoped to the current savepoint and keyed by the
     * external (tenant) site id.
     */
    protected SharePointSiteRow getSharePointSiteRowByExternalSiteId(String externalSiteId) {
        SharePointSiteRow sharePointSiteRow = getSessionFactory().getDaoFactory()
                .getSharePointSiteDao()
                .getSharePointSiteRow(pointRow, externalSiteId);
        if (isNull(sharePointSiteRow)) {
            throwError(String.format(MSG_INVALID_SITE_ID, externalSiteId));
        }
        return sharePointSiteRow;
    }

    private void logStartToRecoverFromToSite(String messagePattern,
                                             String siteId, String name, String displayName, String webUrl) {
        getSessionFactory().info(String.format(messagePattern,
                siteId, name, displayName, webUrl));
    }

    private void logStartToRecoverFromSite(String siteId, String name, String displayName, String webUrl) {
        logStartToRecoverFromToSite(MSG_START_TO_RECOVER_DATA_FROM_SITE,
                siteId, name, displayName, webUrl);
    }

    /**
     * Target site id for recovery to a custom location; it is the raw recovery target read in
     * init.
     */
    protected String getCustomExternalSiteId() {
        return recoveryTarget;
    }

    /**
     * Loops until it has a target list id. When listExistenceChecking is set, it first searches
     * the target site for a list with the saved display name. A found list whose columns do not
     * agree with the saved ones is ignored, and a list with a renamed display name is created
     * instead. If creation fails with a name clash, the next pass searches again, because another
     * recovery may have just created it.
     */
    private ListObtainingResult obtainTargetExternalList(ItemObtainingResult siteObtainingResult,
                                                         String listId,
                                                         boolean listExistenceChecking) {
        SharePointListRow sharePointListRow = getSharePointListRow(listId);

        boolean created = false;
        String externalSiteId = siteObtainingResult.getActualItemId();
        String listDisplayName = sharePointListRow.getDisplayName();
        boolean lookForList = listExistenceChecking;
        // Example: creation clashes on attempt 1 and 2, each followed by a pause and a new search;
        // a clash on attempt 3 is rethrown by handleListCreationError, so at most three creations
        // are tried.
        int attemptNumber = 1;
        while (true) {
            // Restores the saved display name on every pass, because a previous pass may have
            // replaced it with a renamed one.
            sharePointListRow.setDisplayName(listDisplayName);
            String externalListId = lookForList
                    ? getExternalListId(siteObtainingResult, sharePointListRow)
                    : null;
            if (nonNull(externalListId)
                    && isIncompatibleListColumnStructure(externalSiteId, siteObtainingResult.getWebUrl(),
                            externalListId, sharePointListRow)) {
                externalListId = null;
                // The renamed display name is written into the row, so both the created list and
                // the returned result carry it.
                sharePointListRow.setDisplayName(Office365Util.rename(listDisplayName));
            }
            if (!nonNull(externalListId)) {
                try {
                    ListCreatingResult listCreatingResult = createListBySample(externalSiteId, sharePointListRow, false);
                    // Only lists created here are counted as processed; a reused existing list is
                    // not counted.
                    getSessionFactory().getDetailedLists().getProcessedCount().incrementAndGet();
                    externalListId = listCreatingResult.getList().getId();
                    created = true;
                } catch (RuntimeException e) {
                    handleListCreationError(e, attemptNumber, sharePointListRow.getDisplayName(), externalSiteId);
                    // Any RuntimeException that handleListCreationError does not rethrow leads to
                    // a fresh search by name on the next pass, even if the first pass skipped
                    // searching.
                    lookForList = true;
                    attemptNumber++;
                    continue;
                }
            }
            return new ListObtainingResult(sharePointListRow.getExternalId(), externalListId, sharePointListRow.getName(),
                    sharePointListRow.getDisplayName(), sharePointListRow.getWebUrl(), created, null);
        }
    }

    /**
     * Compares the live target list's columns with the columns saved for the source list. It
     * returns true, meaning incompatible, when saved columns have no live counterpart, except
     * missing lookup columns tolerated by areSkippedLookupColumns. It also returns true when a
     * live column has no saved counterpart of the same type. Only writable columns are considered,
     * and system fields are kept because isDocumentLibrary is false here.
     */
    boolean isIncompatibleListColumnStructure(String siteId, String siteWebUrl, String listId, SharePointListRow sharePointListRow) {
        // Saved columns with these internal names, compared in lower case, never count as missing
        // on the target.
        Set<String> dropByInternalName = new HashSet<>(Arrays.asList("taxcatchall", "taxcatchalllabel"));

        List<SharePointColumnDefinition> sharePointColumnDefinitions =
                getRecoverableSharePointColumnDefinitions(false, siteId, listId);
         // Filter complex parts of columns
        List<SPListField> spListFields =
                SPFieldUtils.getOriginalFieldsExcludingDuplicatedComplexFieldParts(getSessionFactory(),
                siteWebUrl, listId, sharePointListRow.getName(), sharePointListRow.getDisplayName());
        // Keeps only live columns that SPFieldUtils also reports for the list, matched by id or by
        // internal name against the column name, so the duplicated parts of complex fields drop
        // out.
        sharePointColumnDefinitions.removeIf(columnDefinition ->
                spListFields.stream()
                        .noneMatch(field ->
                                Objects.equals(field.getId(), columnDefinition.getId()) ||
                                        Objects.equals(field.getInternalName(), columnDefinition.getName())
                        )
        );

        List<SharePointColumnDefinition> sharePointColumnRowDefinitions =
                getRecoverableSharePointColumnRowDefinitions(false, sharePointListRow.getExternalId());
        // Saved columns with no live column of equal id or display name; for example, a saved
        // column "Region" absent from the target list lands here.
        List<SharePointColumnDefinition> removedFields = sharePointColumnRowDefinitions.stream()
                .filter(item -> {
                    String name = item.getName();
                    return name == null || !dropByInternalName.contains(name.toLowerCase(Locale.ROOT));
                })
                .filter(columnRowDefinition ->
                        sharePointColumnDefinitions.stream()
                                .noneMatch(columnDefinition ->
                                        Objects.equals(columnRowDefinition.getId(), columnDefinition.getId()) ||
                                                Objects.equals(columnRowDefinition.getDisplayName(), columnDefinition.getDisplayName())
                                )
                ).collect(Collectors.toList());
        if (!removedFields.isEmpty() && !areSkippedLookupColumns(removedFields, siteId, siteWebUrl, sharePointListRow)) {
            return true;
        }
        // Drops the missing saved columns, so the type comparison below only sees saved columns
        // that have a live match.
        sharePointColumnRowDefinitions.removeIf(columnRowDefinition ->
                sharePointColumnDefinitions.stream()
                        .noneMatch(columnDefinition ->
                                Objects.equals(columnRowDefinition.getId(), columnDefinition.getId()) ||
                                        Objects.equals(columnRowDefinition.getDisplayName(), columnDefinition.getDisplayName())
                        )
        );


        // A live column is matched to a saved one first by id, then by name, then by display name,
        // and each match also needs equal types. Example: live "Status" as Choice and saved
        // "Status" as Text match by name and display name but never by type, so the list is
        // incompatible.
        return sharePointColumnDefinitions.stream().anyMatch(columnDefinition -> {
            SharePointColumnDefinition columnRowDefinitionById = sharePointColumnRowDefinitions.stream()
                    .filter(n -> Objects.equals(n.getId(), columnDefinition.getId()))
                    .findFirst()
                    .orElse(null);

            boolean found = nonNull(columnRowDefinitionById) && SharePointUtils.sharePointColumnDefinitionTypeEquals(columnDefinition, columnRowDefinitionById);
            if (!found) {
                SharePointColumnDefinition columnRowDefinitionByName = sharePointColumnRowDefinitions.stream()
                        .filter(n -> Objects.equals(n.getName(), columnDefinition.getName()))
                        .findFirst()
                        .orElse(null);
                // Two rating columns that match by name count as a match even when their types
                // differ.
                if (SharePointUtils.RATING_COLUMNS.contains(columnDefinition.getName())
                        && nonNull(columnRowDefinitionByName)
                        && SharePointUtils.RATING_COLUMNS.contains(columnRowDefinitionByName.getName())) {
                    found = true;
                } else {
                    found = nonNull(columnRowDefinitionByName)
                            && SharePointUtils.sharePointColumnDefinitionTypeEquals(columnDefinition, columnRowDefinitionByName);
                }
            }

            if (!found) {
                SharePointColumnDefinition columnRowDefinitionByDisplayName = sharePointColumnRowDefinitions.stream()
                        .filter(n -> Objects.equals(n.getDisplayName(), columnDefinition.getDisplayName()))
                        .findFirst()
                        .orElse(null);
                found = nonNull(columnRowDefinitionByDisplayName)
                        && SharePointUtils.sharePointColumnDefinitionTypeEquals(columnDefinition, columnRowDefinitionByDisplayName);
            }

            return !found;
        });
    }

    /**
     * Returns true only when every missing column is a lookup column, or a dependent lookup
     * resolved to its primary field, and none of those fields' source lists is found on the target
     * site. One missing column that is not a saved lookup makes the result false, and the list
     * then counts as incompatible.
     */
    private boolean areSkippedLookupColumns(List<SharePointColumnDefinition> missingColumns, String siteId, String siteWebUrl, SharePointListRow sharePointListRow) {
        Map<String, SPLookupColumnRule.LookupField> lookupFields = SPLookupColumnRule.getLookupFields(
                SPFieldUtils.getSavedFields(getSessionFactory(), pointRow, sharePointListRow),
                getSessionFactory().getDaoFactory().getSharePointListColumnDao().getListColumns(pointRow, sharePointListRow.getExternalId()));

        List<SPLookupColumnRule.LookupField>  missingLookupFields = new ArrayList<>();
        for (SharePointColumnDefinition missingColumn : missingColumns) {
            // A missing column without a name cannot be looked up, so it is treated as not a
            // lookup.
            SPLookupColumnRule.LookupField lookupField = nonNull(missingColumn.getName())
                    ? lookupFields.get(missingColumn.getName())
                    : null;
            if (nonNull(lookupField) && lookupField.isDependent()) {
                lookupField = SPLookupColumnRule.getPrimaryField(lookupFields.values(), lookupField);
            }
            if (isNull(lookupField)) {
                return false;
            }
            missingLookupFields.add(lookupField);
        }

        return missingLookupFields.stream()
                .noneMatch(lookupField -> lookupColumnRule.isOriginalListOnTargetSite(getSessionFactory(), lookupField,
                        sharePointListRow.getExternalSiteId(), siteId, siteWebUrl));
    }

    /**
     * Reads the saved list row by its id; a missing row is reported through throwError. The row is
     * mutated later, because obtainTargetExternalList rewrites its display name.
     */
    private SharePointListRow getSharePointListRow(String listId) {
        SharePointListRow sharePointListRow = getSessionFactory().getDaoFactory()
                .getSharePointListDao()
                .get(listId);
        if (isNull(sharePointListRow)) {
            throwError(String.format(MSG_INVALID_LIST_ID, listId));
        }
        return sharePointListRow;
    }

    /**
     * Searches the actual target site for a list by display name and returns its id, or null when
     * no list of that name exists.
     */
    private String getExternalListId(ItemObtainingResult siteObtainingResult, SharePointListRow sharePointListRow) {
        String listDisplayName = sharePointListRow.getDisplayName();
        logObtainingDataForList(siteObtainingResult, listDisplayName);
        SharePointList sharePointList = getSessionFactory().getGateFactory()
                .getSharePointListGate()
                .getSharePointListByDisplayName(siteObtainingResult.getActualItemId(), listDisplayName);
        return nonNull(sharePointList) ? sharePointList.getId() : null;
    }

    /**
     * Creates the list from the saved row and wraps it; only document libraries bump the drive
     * counter here, while obtainTargetExternalList counts non-library lists itself.
     */
    protected ListCreatingResult createListBySample(String siteId, SharePointListRow sharePointListRow, boolean isDocumentLibrary) {
        com.microsoft.graph.models.extensions.List list = createList(siteId, sharePointListRow, isDocumentLibrary);
        if (isDocumentLibrary) {
            getSessionFactory().getDetailedDrives().getProcessedCount().incrementAndGet();
        }
        return new ListCreatingResult(list, null);
    }

    /**
     * Converts the saved row into a new list definition through the application conversion
     * service; requireNonNull fails fast if no conversion result is produced. Any creation failure
     * is routed to tryToCreateList.
     */
    private com.microsoft.graph.models.extensions.List createList(String siteId, SharePointListRow sharePointListRow, boolean isDocumentLibrary) {
        com.microsoft.graph.models.extensions.List listToBeCreated = Objects.requireNonNull(
                ApplicationContextProvider.getConversionService().convert(sharePointListRow, SharePointList.class))
                .newList();
        com.microsoft.graph.models.extensions.List list;
        try {
            list = createListBySharePointListGate(siteId, listToBeCreated);
        } catch (Throwable t) {
            list = tryToCreateList(t, siteId, listToBeCreated, isDocumentLibrary);
        }
        return list;
    }

    private com.microsoft.graph.models.extensions.List createListBySharePointListGate(String siteId, com.microsoft.graph.models.extensions.List list) {
        return getSessionFactory().getGateFactory()
                .getSharePointListGate()
                .createList(siteId, list);
    }

    /**
     * Only a CommonException carrying INVALID_LIST_TEMPLATE leads to the default-template
     * fallback; every other failure goes straight to throwError.
     */
    private com.microsoft.graph.models.extensions.List tryToCreateList(Throwable throwable, String siteId, com.microsoft.graph.models.extensions.List listToBeCreated, boolean isDocumentLibrary) {
        com.microsoft.graph.models.extensions.List list = null;
        CommonException typifiedThrowable = ThrowableUtils.getTypifiedThrowable(throwable, CommonException.class);
        if (nonNull(typifiedThrowable) && Objects.equals(typifiedThrowable.getCode(), ExceptionCode.INVALID_LIST_TEMPLATE)) {
            list = tryToCreateListUsingDefaultListTemplate(throwable, siteId, listToBeCreated, isDocumentLibrary);
        } else {
            throwError(throwable);
        }
        return list;
    }

    /**
     * Retries creation once with the configured default template for libraries or other lists. The
     * template is overwritten on the definition itself, and a failure of that retry is not caught
     * here. When no default is configured, the original failure is handed to throwError.
     */
    private com.microsoft.graph.models.extensions.List tryToCreateListUsingDefaultListTemplate(Throwable throwable, String siteId, com.microsoft.graph.models.extensions.List listToBeCreated, boolean isDocumentLibrary) {
        com.microsoft.graph.models.extensions.List list = null;
        String defaultListTemplate = isDocumentLibrary
                ? sharePointPropertyHolder.getDefaultDocumentLibraryListTemplate()
                : sharePointPropertyHolder.getDefaultNotDocumentLibraryListTemplate();
        if (StringUtils.notEmpty(defaultListTemplate)) {
            getSessionFactory().warn(String.format(MSG_IT_IS_IMPOSSIBLE_TO_RECOVER_LIST_BECAUSE_OF_INVALID_LIST_TEMPLATE,
                    throwable.getLocalizedMessage(), listToBeCreated.displayName, siteId, listToBeCreated.list.template));
            getSessionFactory().info(String.format(MSG_TRY_TO_RECOVER_LIST_USING_DEFAULT_LIST_TEMPLATE,
                    listToBeCreated.displayName, defaultListTemplate));
            listToBeCreated.list.template = defaultListTemplate;
            list = createListBySharePointListGate(siteId, listToBeCreated);
        } else {
            throwError(throwable);
        }
        return list;
    }

    /**
     * Swallows the error, after logging it and pausing, only while attempts remain and the failure
     * is a name clash; otherwise it rethrows so obtainTargetExternalList stops.
     */
    protected void handleListCreationError(RuntimeException error, int attemptNumber, String listDisplayName, String siteId) {
        if (attemptNumber < LIST_CREATION_MAX_ATTEMPT_NUMBER && isNameAlreadyExistsError(error)) {
            getSessionFactory().warn(String.format(MSG_LIST_WITH_THE_SAME_NAME_ALREADY_EXISTS,
                    listDisplayName, siteId, attemptNumber, LIST_CREATION_MAX_ATTEMPT_NUMBER, error.getLocalizedMessage()));
            sleepBeforeListCreationRepeat();
            getSessionFactory().isAborted();
        } else {
            throw error;
        }
    }

    /**
     * Recognises a name clash by the text "nameAlreadyExists" in the message of any
     * CommonException that ThrowableUtils finds for the throwable; null messages are ignored.
     */
    static boolean isNameAlreadyExistsError(Throwable throwable) {
        return ThrowableUtils.getTypifiedThrowableList(throwable, CommonException.class).stream()
                .map(Throwable::getMessage)
                .anyMatch(message -> nonNull(message) && message.contains("nameAlreadyExists"));
    }

    /**
     * Waits about one second against a System.nanoTime deadline, sleeping again whenever a sleep
     * ends early. Example: with 400000 ns left, toMillis gives 0, so Math.max asks for 1 ms
     * instead of 0 and the loop still reaches the deadline.
     */
    void sleepBeforeListCreationRepeat() {
        for (long pauseEnd = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(LIST_CREATION_REPEAT_DELAY_IN_MILLISECONDS),
             nanosLeft;
             (nanosLeft = pauseEnd - System.nanoTime()) > 0L; ) {
            ThreadUtils.sleep(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(nanosLeft)));
        }
    }

    /**
     * Saved columns of the source list in the current savepoint, filtered with the same rule as
     * the live columns and converted to the live column type so both sides compare alike.
     */
    private List<SharePointColumnDefinition> getRecoverableSharePointColumnRowDefinitions(boolean isDocumentLibrary, String externalListId) {
        ConversionService conversionService = ApplicationContextProvider.getConversionService();
        List<SharePointListColumnRow> listColumnRows = getSessionFactory().getDaoFactory()
                .getSharePointListColumnDao()
                .getListColumns(pointRow, externalListId);
        List<SharePointListColumnRow> recoverableListColumnRows = listColumnRows.stream()
                .filter(row -> isRecoverableColumn(isDocumentLibrary, row.getName(), row.getDisplayName(), row.isReadOnly()))
                .collect(Collectors.toList());
        return recoverableListColumnRows.stream()
                .map(columnRow -> conversionService.convert(columnRow, SharePointColumnDefinition.class))
                .collect(Collectors.toList());
    }

    /**
     * Live column definitions of the target list, fetched through the gate and filtered to
     * recoverable columns.
     */
    private List<SharePointColumnDefinition> getRecoverableSharePointColumnDefinitions(boolean isDocumentLibrary, String siteId, String listId) {
        return getSessionFactory().getGateFactory()
                .getSharePointListColumnGate()
                .getColumnDefinitions(siteId, listId)
                .stream()
                .filter(columnDefinition ->
                        isRecoverableColumn(isDocumentLibrary, columnDefinition.getName(), columnDefinition.getDisplayName(), columnDefinition.isReadOnly())
                )
                .collect(Collectors.toList());
    }

    /**
     * Read-only columns are never recoverable; system fields are excluded only for document
     * libraries, so with isDocumentLibrary false only the read-only check applies.
     */
    private boolean isRecoverableColumn(boolean isDocumentLibrary, String name, String displayName, boolean isReadOnly) {
        return !isReadOnly && (!isDocumentLibrary || !SharePointUtils.isSystemField(name, displayName));
    }

    protected void logObtainingDataForList(ItemObtainingResult siteObtainingResult, String listName) {
        getSessionFactory().info(String.format(MSG_OBTAINING_DATA_FOR_LIST,
                siteObtainingResult.getActualItemId(),
                siteObtainingResult.getName(),
                siteObtainingResult.getDisplayName(),
                siteObtainingResult.getWebUrl(),
                listName));
    }



}
