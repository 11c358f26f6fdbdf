/*
 * Restores backed-up SharePoint list items into a target list. For every saved item row it reads
 * the saved field values and uses the existence check and the configured conflict behaviour to
 * create, overwrite, rename or skip the item. It then turns each value into the REST payload shape
 * its field type needs and posts or merges it through the API gate. Attachments and comments
 * follow through child handlers, and a final pass writes ParentIDId from the ids collected in the
 * patch data. init must run before recoverSharePointItem because it sets the list context and
 * clears the per-run caches.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.data.patcher.PatchData;
import com.company.core.error.handler.ErrorHandler;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointApiGate;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.company.office365.sharepoint.pojo.choice.SPMultiChoiceFieldValue;
import com.company.office365.sharepoint.pojo.error.SPErrorMessage;
import com.company.office365.sharepoint.pojo.fs.SPFSItem;
import com.company.office365.sharepoint.pojo.fs.SPFSItemList;
import com.company.office365.sharepoint.pojo.img.SPImageFieldValue;
import com.company.office365.sharepoint.pojo.list.SPList;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.list.item.SPListItem;
import com.company.office365.sharepoint.pojo.location.SPCoordinates;
import com.company.office365.sharepoint.pojo.location.SPFieldGeolocationValue;
import com.company.office365.sharepoint.pojo.location.SPLocationValue;
import com.company.office365.sharepoint.pojo.lookup.SPFieldLookup;
import com.company.office365.sharepoint.pojo.lookup.SPFieldLookupValue;
import com.company.office365.sharepoint.pojo.taxonomy.SPTaxonomyFieldValue;
import com.company.office365.sharepoint.pojo.taxonomy.SPTaxonomyFieldValueList;
import com.company.office365.sharepoint.pojo.url.SPFieldUrlValue;
import com.company.office365.sharepoint.pojo.user.SPUser;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection point its own instance, which matters because init stores
 * per-list state (target list, fields, patch data, caches) in instance fields.
 */
@Component
@Scope("prototype")
public class SPListItemRecoveryHandler
        extends AbstractSharePointRecoveryHandler {

    private static final String MSG_CANNOT_OBTAIN_FOLDER_BY_RELATIVE_PATH =
            "Cannot obtain folder by relative path \"%s\"";
    /**
     * Uses a "{}" placeholder and goes straight to the session logger's warn, unlike the
     * neighbouring messages that are filled with String.format.
     */
    private static final String MSG_DOCUMENT_LIBRARY_ITEM_IS_GONE =
            "Column values of the file with list item id \"{}\" have not been recovered: the list item is gone (404) "
                    + "while its library is still there, most likely another recovery has replaced the file";
    private static final String MSG_CANNOT_RECOVER_IMAGE =
            "Cannot recover image of image column \"%s\" with list item id \"%s\"";

    /**
     * Package-private so other classes in this package can match the description used in the
     * image-column notification.
     */
    static final String MSG_IMAGE_COLUMN_PICTURE_NOT_RECOVERED =
            "The Image column picture was not recovered.";

    /**
     * Document library that receives recovered image-column pictures, in the folder
     * SiteAssets/Lists/<target list id>.
     */
    private static final String SITE_ASSETS_LIST_NAME = "SiteAssets";
    private static final String LISTS = "Lists";

    /**
     * Compared with SPListField.getTypeAsString so that fields of exactly this type are never
     * written by recoverItemField.
     */
    private final String TAXONOMY_FIELD_TYPE = "TaxonomyFieldType";

    /**
     * The child handlers are single injected instances, so every call to their init overwrites the
     * state left by the previous item.
     */
    @Autowired
    private SharePointListItemAttachmentRecoveryHandler sharePointListItemAttachmentRecoveryHandler;
    @Autowired
    private SharePointListItemCommentRecoveryHandler sharePointListItemCommentRecoveryHandler;
    @Autowired
    private SharePointSiteUsersRecoveryHandler spSiteUsersRecoveryHandler;

    /**
     * Taken from the session factory's gate factory in init; every create, merge, upload and
     * folder call goes through it.
     */
    private SharePointApiGate sharePointApiGate;

    /**
     * Lazily filled by getSourceSharePointColumnNames; both init overloads reset it.
     */
    private Set<String> sourceSharePointColumnNames;

    /**
     * Field definitions of the target list; recoverItemField looks them up by column id first and
     * by internal name second.
     */
    private Set<SPListField> fields;

    private String siteId;
    private String siteWebUrl;
    private SharePointListRow sourceList;
    private SPList targetList;

    /**
     * When true, each item is first looked up in the target list, and the result decides between
     * creation and the conflict behaviour.
     */
    private boolean listItemExistenceChecking;
    /**
     * Site id handed to the site users handler when a user value has to be resolved.
     */
    private String savedSiteId;

    /**
     * Collects source-to-target id mappings and parent ids; the parent ids are written back after
     * all items are saved.
     */
    private PatchData patchData;
    /**
     * Optional selection of item paths; null or empty means every saved item of the list is
     * recovered.
     */
    private Set<String> listItemPaths;

    /**
     * Three states: null means not yet queried, true or false is the cached answer of the
     * SiteAssets existence query.
     */
    private Boolean isSiteAssetsDocumentLibraryExisting;

    // Target user ids by source user id; an empty Optional marks a user that could not be resolved
    private final Map<Integer, Optional<Integer>> recoveredUserIds = new HashMap<>();

    // Source user identities (id, login name and email) whose resolution has already been attempted
    private final Set<String> attemptedUserIdentities = new HashSet<>();

    // Internal names of the fields whose values are not written
    private Set<String> skippedFieldNames = Collections.emptySet();

    /**
     * Overridden only to attach the Qualifier, so Spring injects the SharePoint API error handler
     * bean instead of another ErrorHandler.
     */
    @Override
    @Autowired
    @Qualifier("sharePointApiErrorHandlerImpl")
    protected void setErrorHandler(ErrorHandler errorHandler) {
        super.setErrorHandler(errorHandler);
    }

    /**
     * Reads the column rows of the source list through the column DAO on first use and reduces
     * them to names. A fresh HashSet is returned each time, so a caller that changes the result
     * leaves the cached set untouched.
     */
    private Set<String> getSourceSharePointColumnNames() {
        if (Objects.isNull(sourceSharePointColumnNames)) {
            sourceSharePointColumnNames =
                SharePointUtils.getSharePointListColumnRowNames(
                    getSessionFactory().getDaoFactory()
                        .getSharePointListColumnDao()
                        .getListColumns(pointRow, sourceList.getExternalId())
                );
        }
        return new HashSet<>(sourceSharePointColumnNames);
    }

    /**
     * Used when the caller holds a site path: savedSiteId becomes the id taken from the path's
     * leaf, and listItemPaths narrows the items to recover.
     */
    public void init(
            SharePointSessionFactory<?, ?> sessionFactory,
            Set<SPListField> fields,
            String sitePath,
            String siteId,
            String siteWebUrl,
            SharePointListRow sourceList,
            SPList targetList,
            boolean listItemExistenceChecking,
            PatchData sitePatchData,
            Set<String> listItemPaths
    ) {
        // Must come first, because the gate lookup below reads getSessionFactory, which this call
        // sets.
        super.init(sessionFactory);
        this.fields = fields;
        this.siteId = siteId;
        this.siteWebUrl = siteWebUrl;
        this.sourceList = sourceList;
        this.targetList = targetList;
        this.listItemExistenceChecking = listItemExistenceChecking;
        this.savedSiteId = SharePointUtils.getLeafPathItemId(sitePath);
        this.patchData = sitePatchData;
        this.listItemPaths = listItemPaths;
        this.sourceSharePointColumnNames = null;
        this.sharePointApiGate = getSessionFactory().getGateFactory()
                .getSharePointApiGate();
        // The site-assets flag, user caches and skipped names belong to the previous list or site,
        // so they are cleared before this run starts.
        clearSiteAssetsDocumentLibraryExistingSign();
        recoveredUserIds.clear();
        attemptedUserIdentities.clear();
        skippedFieldNames = Collections.emptySet();
    }

    /**
     * Variant that takes savedSiteId directly. It never assigns listItemPaths, so whatever
     * selection an earlier init stored stays in effect.
     */
    public void init(
            SharePointSessionFactory<?, ?> sessionFactory,
            Set<SPListField> fields,
            String savedSiteId,
            String siteId,
            String siteWebUrl,
            SharePointListRow sourceList,
            SPList targetList,
            boolean listItemExistenceChecking,
            PatchData sitePatchData
    ) {
        super.init(sessionFactory);
        this.fields = fields;
        this.siteId = siteId;
        this.siteWebUrl = siteWebUrl;
        this.sourceList = sourceList;
        this.targetList = targetList;
        this.listItemExistenceChecking = listItemExistenceChecking;
        // Stored as given, with no extraction from a path as the other overload does.
        this.savedSiteId = savedSiteId;
        this.sourceSharePointColumnNames = null;
        this.patchData = sitePatchData;
        this.sharePointApiGate = getSessionFactory().getGateFactory()
                .getSharePointApiGate();
        clearSiteAssetsDocumentLibraryExistingSign();
        recoveredUserIds.clear();
        attemptedUserIdentities.clear();
        skippedFieldNames = Collections.emptySet();
    }

    /**
     * Null becomes an empty set, so recoverItemField can call contains without a null check.
     */
    public void setSkippedFieldNames(Set<String> skippedFieldNames) {
        this.skippedFieldNames = Objects.nonNull(skippedFieldNames) ? skippedFieldNames : Collections.emptySet();
    }

    private void clearSiteAssetsDocumentLibraryExistingSign() {
        isSiteAssetsDocumentLibraryExisting = null;
    }

    /**
     * Loads every saved item row of the source list, optionally keeps only the selected ones, and
     * recovers them one by one. When the patch data has parents, it then sends one merge per
     * recorded item to set its ParentIDId.
     */
    @Override
    protected void recoverSharePointItem(String objectPath) {
        getSessionFactory().isAborted();
        getSessionFactory().info("Recovery items to list: \"{}\"", targetList.getTitle());
        List<SharePointListItemRow> listItemRows =
            getSessionFactory().getDaoFactory()
                .getSharePointListItemDao()
                .getListItems(pointRow, sourceList.getExternalId());
        if (Objects.nonNull(listItemPaths) && !listItemPaths.isEmpty()) {
            // Each path's leaf item is converted by RowUtils.getVidId into the same form as
            // SharePointListItemRow.getId, which the filter below compares against.
            Set<String> listItemIds =
                listItemPaths.stream().map(
                    listItemPath -> RowUtils.getVidId(SharePointUtils.getLeafPathItem(listItemPath))
                )
                .collect(Collectors.toSet());
            // For every row the whole id set is scanned with anyMatch, so the cost grows with rows
            // times selected paths.
            listItemRows = listItemRows.stream()
                .filter(
                    listItemRow -> {
                        String listItemRowId = listItemRow.getId();
                        return listItemIds.stream().anyMatch(listItemId -> Objects.equals(listItemId, listItemRowId));
                    }
                )
                .collect(Collectors.toList());
        }
        // A selection that matches no saved row ends here with a warning and no API calls.
        if (listItemRows.isEmpty()) {
            getSessionFactory().warn("Nothing to recovery.");
        } else {
            getSessionFactory().debug("Start to recover {} items.", listItemRows.size());
            // Sequential on purpose: each call may add entries to patchData and to the user caches
            // that later items reuse.
            listItemRows.forEach(this::beforeRecoverItem);
            // Runs only after the loop, so every item recorded in the patch map has already been
            // created or updated in the target list.
            if (patchData.hasParents()) {
                patchData.getPatchMap().forEach((this::patchParentEid));
            }
        }
    }

    /**
     * Decides the fate of one saved item. With the existence check it looks for the item in the
     * target list: Rename creates a renamed copy, Skip only records an identity mapping, Overwrite
     * merges into the found item, and a missing item is created. Attachments and comments are
     * recovered only when a target id came back and the behaviour was not Skip.
     */
    private void beforeRecoverItem(SharePointListItemRow itemRow) {
        getSessionFactory().isAborted();
        getSessionFactory()
                .debug("Prepare list item #{}: \"{}\"", itemRow.getExternalId(), itemRow.getId());
        List<SharePointListItemFieldRow> savedItems =
            getSessionFactory().getDaoFactory()
                .getSharePointListItemFieldDao()
                .getListItemFields(pointRow, itemRow.getId());
        getSessionFactory().debug("List item data count: {}", savedItems.size());

        // The GUID key is deterministic: the same external id, creation value and checksum always
        // give the same SHA-256 text, which nameUUIDFromBytes turns into the same name-based UUID.
        // A later run can therefore find an item it created before through that GUID even if the
        // item's numeric id changed.
        String fullStr = itemRow.getExternalId() + itemRow.getCreated() + itemRow.getChecksum();
        String sha256hex = DigestUtils.sha256Hex(fullStr);
        UUID uuid = UUID.nameUUIDFromBytes(sha256hex.getBytes());

        String externalItemId = null;
        String fixedExternalItemId = null;

        boolean isOriginalExists = false;
        boolean wasUuidKey = false; //for advance item search, it is necessary to find the original ID using UUID
        if (listItemExistenceChecking) {
            // Attempt to obtain the list item content.
            externalItemId = itemRow.getExternalId();

            // getOriginalItem tries the numeric id first and falls back to the GUID; the right
            // side of the pair tells which lookup was used.
            ImmutablePair<SPListItem, Boolean> pair = getOriginalItem(externalItemId, uuid.toString());
            SPListItem returnedItem = pair.getLeft();
            wasUuidKey = pair.getRight();

            isOriginalExists = Objects.nonNull(returnedItem);
            // A match found through the GUID comes back wrapped in a "results" list.
            // getOriginalItem returns such an item only when that list is non-empty, and the first
            // entry's Id is the real target id used when overwriting.
            if (isOriginalExists && wasUuidKey && returnedItem.getAdditionalProperties().get("results") instanceof ArrayList) {
                ArrayList<?> results = (ArrayList<?>)returnedItem.getAdditionalProperties().get("results");
                if (!results.isEmpty()) {
                    fixedExternalItemId = ((LinkedHashMap) results.get(0)).get("Id").toString();
                }
            }

            getSessionFactory()
                    .info(isOriginalExists ? "Original item found" : "Original item not found");
        }

        // Attachments and comments need an existence check only when the item already exists in
        // the target list.
        boolean listItemAttachmentExistenceChecking = listItemExistenceChecking && isOriginalExists;

        boolean recoverListItemAdditionalData = true;
        if (isOriginalExists) {
            // Rename creates a new item (isCreateNew true) whose Title passes through
            // Office365Util.rename, so existing attachments never need to be compared.
            if (isBehaviourRename()) {
                getSessionFactory().debug("Rename item");

                externalItemId = recoverItem(savedItems, itemRow.getExternalId(), itemRow.getExternalId(), true, true, uuid.toString(), false);

                // no need to check the attachment existence
                listItemAttachmentExistenceChecking = false;

            } else if (isBehaviourSkip()) {

                // Skip saves nothing and writes no attachments or comments. The item still maps to
                // its own id in patchData, so the parent pass can refer to it.
                recoverListItemAdditionalData = false;
                getSessionFactory().debug("Skip item");
                patchData.savePatchEid(itemRow.getExternalId(), itemRow.getExternalId());

            } else if (isBehaviourOverwrite()) {
                getSessionFactory().debug("Overwrite item");
                // If the match came through the GUID, the item's numeric id differs from the saved
                // one, so the id read from "results" is used for the merge. Field data is still
                // read with the saved id.
                String localFixedExternalItemId = wasUuidKey ? fixedExternalItemId : itemRow.getExternalId();
                externalItemId = recoverItem(savedItems, itemRow.getExternalId(), localFixedExternalItemId, false, false, uuid.toString(), false);
            }
        } else {

            // Reached when no original was found or no check was made: a new item is created and
            // tagged with the GUID key.
            externalItemId = recoverItem(savedItems, itemRow.getExternalId(), itemRow.getExternalId(), false, true, uuid.toString(), false);
        }

        // A null id means the save failed, was refused with 403 or found the library item gone, so
        // no child data is attempted.
        if (Objects.nonNull(externalItemId) && recoverListItemAdditionalData) {
            String listItemId = itemRow.getId();

            // The child handler's result is treated as an error message, and a non-empty one is
            // passed to throwError.
            String errorMessage =
                recoverItemAttachments(listItemId, itemRow.getExternalId(), externalItemId, listItemAttachmentExistenceChecking);
            if (StringUtils.notEmpty(errorMessage)) {
                throwError(errorMessage);
            }

            // Comments reuse the attachment existence flag, so they are compared against existing
            // data only when an original item was kept.
            errorMessage = recoverItemComments(listItemId, externalItemId, listItemAttachmentExistenceChecking);
            if (StringUtils.notEmpty(errorMessage)) {
                throwError(errorMessage);
            }
        }
    }

    /**
     * Writes the saved column values of a document library file onto an item that already exists
     * in the target library. It never creates an item: recoverItem is called with isCreateNew
     * false and isDocumentLibrary true.
     */
    public void recoverItemForDocumentLibrary(SharePointListItemRow itemRow, String targetItemId) {
        getSessionFactory().isAborted();

        // Fields that are not recovered
        List<String> unnecessaryFields =
                Arrays.asList("MediaServiceImageTags", "FileLeafRef", "TaxCatchAllId", "TaxCatchAll");

        // The list returned by the DAO is filtered into a new list below, so this method never
        // adds placeholders to it.
        List<SharePointListItemFieldRow> savedItems =
                getSessionFactory().getDaoFactory()
                        .getSharePointListItemFieldDao()
                        .getListItemFields(pointRow, itemRow.getId());
        getSessionFactory().debug("List item data count: {}", savedItems.size());

        // Remove items which contain unnecessary fields
        List<SharePointListItemFieldRow> filteredItems =
                savedItems.stream()
                        .filter(x -> x.getName() != null)
                        .filter(x -> unnecessaryFields.stream().noneMatch(y -> y.equalsIgnoreCase(x.getName())))
                        .collect(Collectors.toList());

        // Nothing to recover situation case
        if (filteredItems.isEmpty()) {
            // When every saved value belongs to an excluded field, no merge request is sent at
            // all.
            return;
        }

        // Derived the same way as in beforeRecoverItem. recoverItem writes the GUID only when
        // creating, so with isCreateNew false this key has no effect on the request.
        String fullStr = itemRow.getExternalId() + itemRow.getCreated() + itemRow.getChecksum();
        String sha256hex = DigestUtils.sha256Hex(fullStr);
        UUID uuid = UUID.nameUUIDFromBytes(sha256hex.getBytes());
        // The document-library flag turns off the null-filling of missing fields and the processed
        // counter, and turns on the 404 tolerance in recoverItem.
        recoverItem(filteredItems, itemRow.getExternalId(), targetItemId, false, false, uuid.toString(), true);
    }

    /**
     * Sends a merge that carries only ParentIDId. For example, itemEid "12" with parentEid "5"
     * sends {ParentIDId: 5} to item 12. Integer.valueOf throws NumberFormatException for a
     * non-numeric parent id. An empty parent id only logs a warning, and the merge is still sent
     * without the property.
     */
    private void patchParentEid(String itemEid, String parentEid) {
        getSessionFactory().isAborted();

        String listItemEntityTypeFullName = targetList.getListItemEntityTypeFullName();
        SPListItem emptyRecoveryObject = SPListItem.newEntity(listItemEntityTypeFullName);
        SPListItem recoveryObject = SPListItem.newEntity(listItemEntityTypeFullName);
        if (StringUtils.notEmpty(parentEid)) {
            recoveryObject.setAdditionalProperty("ParentIDId", Integer.valueOf(parentEid));
        } else {
            getSessionFactory().warn("ParentEid is null for itemEid=\"{}\"", itemEid);
        }
        updateListItem(itemEid, emptyRecoveryObject, recoveryObject);
    }

    /**
     * Points the attachment handler at the target item (listItemEid), the source item
     * (sourceListItemEid) and the saved row id. It then runs the handler through handleChild and
     * returns that result as an error message.
     */
    private String recoverItemAttachments(
            String listItemId,
            String sourceListItemEid,
            String listItemEid,
            boolean listItemAttachmentExistenceChecking
    ) {
        getSessionFactory().debug("Start to recover attachments");
        // The target list is addressed by an identity built by SharePointUtils.getListIdentity
        // from its title and id.
        String listTitleCustom = SharePointUtils.getListIdentity(targetList.getTitle(), targetList.getId());
        sharePointListItemAttachmentRecoveryHandler.init(
            getSessionFactory(),
            siteWebUrl,
            listItemEid,
            listTitleCustom,
            listItemId,
            listItemAttachmentExistenceChecking,
            sourceListItemEid,
            getListItemsLocation()
        );
        return handleChild(sharePointListItemAttachmentRecoveryHandler);
    }

    /**
     * Builds the list location from SPListDataRecoveryHandler with "Items" appended; it is used as
     * the location in notifications.
     */
    private String getListItemsLocation() {
        return String.join("/", SPListDataRecoveryHandler.getListLocation(siteWebUrl, targetList.getId()), "Items");
    }

    /**
     * Same pattern as recoverItemAttachments, but the comment handler receives no source item id
     * or location.
     */
    private String recoverItemComments(
            String listItemId,
            String listItemEid,
            boolean listItemCommentExistenceChecking
    ) {
        getSessionFactory().debug("Start to recover comments");
        sharePointListItemCommentRecoveryHandler.init(
            getSessionFactory(),
            siteWebUrl,
            listItemEid,
            SharePointUtils.getListIdentity(targetList.getTitle(), targetList.getId()),
            listItemId,
            listItemCommentExistenceChecking
        );
        return handleChild(sharePointListItemCommentRecoveryHandler);
    }

    /**
     * Builds a payload from the saved values and either creates or merges the target item. It
     * returns the target id, or null when the save is skipped or produces no id. An error other
     * than 403, or the tolerated library 404, propagates.
     */
    private String recoverItem(
            final List<SharePointListItemFieldRow> savedFieldValues,
            final String listItemEid,        //this id is used for get data from source sharepoint
            final String listItemEidForSaveListItem,    //this id is used for update or create list item in target sharepoint
            final boolean isRenameItem,
            final boolean isCreateNew,
            final String uuidKey,
            final boolean isDocumentLibrary) {

        // Both objects carry the same entity type. emptyRecoveryObject stays without field values
        // so that the partial-save fallbacks can start from it.
        String listItemEntityTypeFullName = targetList.getListItemEntityTypeFullName();

        SPListItem emptyRecoveryObject = SPListItem.newEntity(listItemEntityTypeFullName);
        SPListItem recoveryObject = SPListItem.newEntity(listItemEntityTypeFullName);

        // Runs only for an overwrite of a plain list item. Fields the live item has but the backup
        // lacks are added as null values, so the merge clears them. savedFieldValues must
        // therefore be mutable, because rows are appended to the caller's list.
        if (!isDocumentLibrary && !isRenameItem && !isCreateNew) {

            // Fields of the source list item that have no saved value are written as null
            Map<String, SharePointListItemFieldDescriptor> sourceListItemFields = getSourceListItemFields(listItemEidForSaveListItem);

            // An empty descriptor map leaves the saved values unchanged.
            if (!sourceListItemFields.isEmpty()) {

                sourceListItemFields.entrySet()
                        .stream()
                        .filter(e -> {
                            // Names are compared ignoring case, so "title" in the backup covers a
                            // live "Title" field.
                            return savedFieldValues.stream().noneMatch(listItemFieldRow ->
                                    e.getKey().equalsIgnoreCase(listItemFieldRow.getName()));
                        })
                        .forEach(e -> {
                            SharePointListItemFieldDescriptor sharePointListItemFieldDescriptor = e.getValue();

                            SharePointListItemFieldRow listItemFieldRow = new SharePointListItemFieldRow();
                            listItemFieldRow.setName(sharePointListItemFieldDescriptor.getName());
                            listItemFieldRow.setClassName(sharePointListItemFieldDescriptor.getClassName());
                            listItemFieldRow.setValue(null);
                            savedFieldValues.add(listItemFieldRow);
                        });
            }
        }

        // Every value, including the null placeholders above, is converted into recoveryObject.
        // Fields that are skipped or unknown simply add nothing.
        savedFieldValues.forEach(field -> recoverItemField(listItemEid, isRenameItem, recoveryObject, field));

        // The GUID is written only on creation, so a later getListItemByGUID lookup can find this
        // item again.
        if (isCreateNew && Objects.nonNull(uuidKey) && !uuidKey.isEmpty()) {
            recoveryObject.setAdditionalProperty("GUID", uuidKey);
        }

        String newItemEid;
        try {
            // saveListItem runs inside handleError. Whatever escapes is caught below and either
            // turned into a skip or rethrown.
            newItemEid = handleError(() -> saveListItem(isCreateNew, listItemEidForSaveListItem, emptyRecoveryObject, recoveryObject));
        } catch (Throwable t) {
            // A 403 affects only this item: null is returned, so the caller skips its attachments
            // and comments, and the next item proceeds.
            if (SharePointUtils.isSharePointOnlineServiceExceptionForbidden(t)) {
                // Access to this single item is denied: skip it and go on with the others
                getSessionFactory()
                        .warn("List item was not created due to access denied (403). listItemEid={}", listItemEidForSaveListItem);
                return null;
            }
            // A 404 is tolerated only for library files, and only when a follow-up check shows
            // that the list still exists and the item does not.
            if (isDocumentLibrary
                    && SharePointUtils.isSharePointOnlineServiceExceptionNotFoundStatusCode(t)
                    && isListItemGoneFromExistingList(listItemEidForSaveListItem)) {
                // The library item is gone while its library is still there: skip its column values
                getSessionFactory()
                        .warn(MSG_DOCUMENT_LIBRARY_ITEM_IS_GONE, listItemEidForSaveListItem);
                return null;
            }
            // Any other failure propagates unchanged to the caller.
            throw t;
        }
        // The source-to-target mapping is recorded so the parent pass can use it. Only plain list
        // items raise the processed counter.
        if (newItemEid != null) {
            patchData.savePatchEid(listItemEid, newItemEid);
            if (!isDocumentLibrary) {
                getSessionFactory().getDetailedLists().getProcessedCount().incrementAndGet();
            }
            return newItemEid;
        }
        return null;
    }

    /**
     * Returns true only when the list read returns data and the item read returns nothing. For
     * example, list data present and an empty item body gives true. If either read throws a
     * RuntimeException, the answer is false, and recoverItem then rethrows the original 404.
     */
    private boolean isListItemGoneFromExistingList(String itemEid) {
        String listId = targetList.getId();
        String listData;
        String listItemData = null;
        try {
            listData = sharePointApiGate.getList(siteWebUrl, listId);
            if (StringUtils.notEmpty(listData)) {
                listItemData = sharePointApiGate.getListItemOrEmptyIfNotFound(siteWebUrl, listId, itemEid);
            }
        } catch (RuntimeException e) {
            // The list or the item cannot be read: the original error is kept
            getSessionFactory().isAborted();
            getSessionFactory().warn(
                    "List \"{}\" or its list item \"{}\" can not be read after a 404 on the list item: {}",
                    listId,
                    itemEid,
                    e.getMessage()
            );
            return false;
        }
        return StringUtils.notEmpty(listData) && StringUtils.isEmpty(listItemData);
    }

    /**
     * Reads the live source item through the list item gate, limited to the source list's column
     * names. SharePointUtils.getListItemFields then maps the result against the target field
     * definitions into descriptors keyed by name.
     */
    private Map<String, SharePointListItemFieldDescriptor> getSourceListItemFields(String externalListItemId) {
        return SharePointUtils.getListItemFields(
            getSessionFactory().getGateFactory()
                .getSharePointListItemGate()
                .getListItem(
                    sourceList.getExternalSiteId(),
                    sourceList.getExternalId(),
                    externalListItemId,
                    getSourceSharePointColumnNames()
                ),
            fields,
            true
        );
    }

    /**
     * Converts one saved value and puts it into recoveryObject under the field's entity property
     * name. Read-only, taxonomy, attachment and meta-info fields are left out. A value without a
     * field definition is either recorded as a parent id or logged.
     */
    private void recoverItemField(
            String listItemEid,
            boolean isRenameItem,
            SPListItem recoveryObject,
            SharePointListItemFieldRow field) {

        String key = field.getName();
        // Lookup values are saved under "<Name>LookupId"; removing the suffix lets the name
        // fallback find the field, for example "ManagerLookupId" becomes "Manager".
        if (key.endsWith("LookupId")) {
            key = key.replace("LookupId", "");
        }
        // The column id match is tried first. The name match covers rows without a usable column
        // id.
        SPListField spListField = getListFieldById(field.getExternalListColumnId());
        if (Objects.isNull(spListField)) {
            spListField = getListFieldByName(key);
        }
        if (Objects.nonNull(spListField)) {
            String internalName = spListField.getInternalName();
            // Skipped fields stop here, before any conversion, so even a user value triggers no
            // user lookup.
            if (skippedFieldNames.contains(internalName)) {
                // Values of skipped fields are not written
                getSessionFactory()
                        .debug("Skip the value of the skipped lookup field \"{}\".", internalName);
                return;
            }
            // Skip hidden text fields of taxonomy fields and taxonomy fields themselves
            final SPListField finalSpListField = spListField;

            // Leaves out a hidden field that some field names as its text field, and any field
            // whose TypeAsString is exactly TaxonomyFieldType. Other fields with taxonomy metadata
            // still reach the taxonomy branch of saveFieldValue.
            boolean isNotTaxonomyFieldType = fields.stream().noneMatch(f -> finalSpListField.getId().equals(f.getTextField()) && finalSpListField.isHidden()) && !finalSpListField.getTypeAsString().equals(TAXONOMY_FIELD_TYPE);
            // Attachments are restored by the attachment handler, so their flag column is never
            // written here.
            if (!spListField.isReadOnlyField()
                && !internalName.equals("Attachments")
                && !internalName.equals("MetaInfo")
                && isNotTaxonomyFieldType) {
                String value = parseValue(field.getValue());
                // Under Rename only Title changes, so the copy can be told apart from the
                // original.
                if (internalName.equals("Title") && isRenameItem) {
                    value = Office365Util.rename(value);
                }
                // The entity property name, not the internal name, is the key the REST payload
                // uses.
                saveFieldValue(recoveryObject, spListField, spListField.getEntityPropertyName(), value, listItemEid);
            }
        } else {
            // ParentIDId has no field definition. Its value is kept in patchData for the pass that
            // recoverSharePointItem runs after all items.
            if ("ParentIDId".equals(key)) {
                patchData.saveParentEid(listItemEid, field.getValue());
            } else {
                getSessionFactory().warn("Cannot find \"{}\" field configuration", key);
            }
        }
    }

    /**
     * On creation the new id comes from the parsed response and is null if no item came back. On
     * update the given id is returned as is, because a merge yields no item body.
     */
    private String saveListItem(boolean isCreateNew, String listItemEid, SPListItem emptyRecoveryObject, SPListItem recoveryObject) {
        String newItemEid = null;
        if (isCreateNew) {
            SPListItem spListItem = createListItem(listItemEid, emptyRecoveryObject, recoveryObject);
            if (Objects.nonNull(spListItem)) {
                newItemEid = spListItem.getId().toString();
            }
        } else {
            updateListItem(listItemEid, emptyRecoveryObject, recoveryObject);
            newItemEid = listItemEid;
        }
        return newItemEid;
    }

    /**
     * Chooses the payload shape from the field's metadata type. Lookup and user values go under
     * "<key>Id", and other types under key itself. Unknown types pass the string through
     * unchanged.
     */
    private void saveFieldValue(SPListItem recoveryObject, SPListField field, String key, String value, String listItemEid) {
        final String type = field.getMetadata().getType();
        getSessionFactory()
                .debug("Save value \"{}\" for field \"{}\" with type \"{}\".", value, key, type);

        switch (type) {
            // When the taxonomy value cannot be parsed, the property is still set, with a null
            // value.
            case "SP.Taxonomy.TaxonomyField":
                SPTaxonomyFieldValueList taxonomyValue = toTaxonomyFieldValueData(key, value);
                recoveryObject.setAdditionalProperty(key, taxonomyValue);
                break;
            // User values are resolved into target site user ids through recoverUser and its
            // caches.
            case "SP.FieldUser":
                toPossibleMultiplyValueLookupData(recoveryObject, field, key, value, this::recoverUser);
                break;
            case "SP.FieldLookup":
                toPossibleMultiplyValueLookupData(recoveryObject, field, key, value, this::getLookupId);
                break;
            case "SP.FieldUrl":
                SPFieldUrlValue urlValue = toUrlData(key, value);
                // URL values that cannot be parsed are left out, so the target keeps its current
                // value.
                if (Objects.nonNull(urlValue)) {
                    recoveryObject.setAdditionalProperty(key, toUrlData(key, value));
                }
                break;
            case "SP.FieldLocation":
                // A location value is sent as a JSON string whose EntityType is forced to
                // CustomEntity, or as null when parsing fails.
                recoveryObject.setAdditionalProperty(key, toLocationValue(key, value));
                break;
            case "SP.FieldGeolocation":
                SPFieldGeolocationValue geolocationValue = toGeolocation(key, value);
                if (Objects.nonNull(geolocationValue)) {
                    recoveryObject.setAdditionalProperty(key, geolocationValue);
                }
                break;
            case "SP.FieldMultiLineText":
                // Multi-line text may hold a serialized image-column value; only a parsed value
                // with a file name is treated as an image.
                SPImageFieldValue imageFieldValue = JsonMapper.toSPImageFieldValue(value);
                if (Objects.nonNull(imageFieldValue) && Objects.nonNull(imageFieldValue.getFileName())) {
                    try {
                        // The picture is uploaded again and the value is replaced by JSON that
                        // describes the new copy. Any exception adds a notification and drops the
                        // value rather than failing the item.
                        value = toImageField(key, imageFieldValue, listItemEid, field.getInternalName());
                    } catch (Exception e) {
                        getSessionFactory()
                                .warn(String.format(MSG_CANNOT_RECOVER_IMAGE, key, listItemEid), e);
                        reportImageColumnPictureNotRecovered(listItemEid, imageFieldValue);
                        value = null;
                    }
                } else {
                    // remove additional slashes and quotes from text value
                    if (Objects.nonNull(value)) {
                        // Removes escaped entity quotes and unescapes quote characters left in
                        // saved text.
                        value = value.replace("\\\\&quot;", "").replace("\\\"", "\"");
                    }
                }
                // A null value is left out here, unlike the default branch, which writes null and
                // so clears the target field.
                if (Objects.nonNull(value)) {
                    recoveryObject.setAdditionalProperty(key, value);
                }
                break;
            // Always set, even when JsonMapper.toStringList returns no list.
            case "SP.FieldMultiChoice":
                SPMultiChoiceFieldValue multiChoiceFieldValue = toMultiChoiceFieldValue(value);
                recoveryObject.setAdditionalProperty(key, multiChoiceFieldValue);
                break;
            // Computed fields are derived by SharePoint and are never written.
            case "SP.FieldComputed":
                getSessionFactory().debug("Skip computed fields");
                break;
            default:
                recoveryObject.setAdditionalProperty(key, value);
        }
    }

    /**
     * Writes to "<key>Id": for example, field "Owner" becomes "OwnerId". A single-value field gets
     * one Integer, or null when toId cannot resolve it. A multi-value field gets an Edm.Int32
     * collection.
     */
    private void toPossibleMultiplyValueLookupData(SPListItem recoveryObject,
                                                   SPListField field,
                                                   String key,
                                                   String value,
                                                   BiFunction<String, String, Integer> toId) {
        final String keyId = key + "Id";

        if (field.isAllowMultiplyValue()) {
            recoveryObject.setAdditionalProperty(keyId, toEdmInt32Collection(key, value, toId));
        } else {
            recoveryObject.setAdditionalProperty(keyId, toId.apply(key, value));
        }
    }

    /**
     * Parses the saved value as a JSON array of lookup objects and maps each element through toId.
     * If the first parse fails, every comma-separated piece that contains a space gets its text
     * after the first "=" wrapped in quotes, and a fresh Gson instance parses again. A second
     * syntax error leaves the value unconverted and logged.
     */
    private SPFieldLookupValue toEdmInt32Collection(String key, String value, BiFunction<String, String, Integer> toId) {
        SPFieldLookupValue edmInt32Collection = null;
        JsonArray jsonElements;

        try {
            jsonElements = JsonUtils.convertStringToJsonArray(value);
        } catch (JsonSyntaxException ex) {
            //Some values contain spaces and are not quoted,
            //therefore they are wrapped in quotes to get valid JSON
            String s = value;
            String[] split = s.split(",(\\s|})");
            for (String string : split) {
                if (string.trim().contains(" ")) {
                    String val = string.substring(string.indexOf("=") + 1);
                    s = s.replace(val, "\"" + val + "\"");
                }
            }
            try {
                jsonElements = new Gson().fromJson(s, JsonArray.class);
            } catch (JsonSyntaxException e) {
                jsonElements = null;
            }
        }

        if (Objects.nonNull(jsonElements)) {
            // The Collection(Edm.Int32) metadata type is what the REST API expects for multi-value
            // lookup and user ids.
            edmInt32Collection = new SPFieldLookupValue();

            SPMetadata metadata = new SPMetadata();
            metadata.setType(String.format("Collection(%s)", "Edm.Int32"));
            edmInt32Collection.setMetadata(metadata);

            //Values that cannot be resolved to an id are not added
            List<Integer> result = StreamSupport.stream(jsonElements.spliterator(), false)
                    .map(jsonElement -> toId.apply(key, jsonElement.toString()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Elements that cannot be resolved are dropped, so a result of fewer ids, or none, is
            // still sent.
            edmInt32Collection.setResult(result);
        } else {
            // A null array yields null, which the caller writes as the property value.
            logCannotConvertValueToFieldData(key, value);
        }

        return edmInt32Collection;
    }

    private void logCannotConvertValueToFieldData(String key, String value) {
        getSessionFactory()
                .warn("Cannot convert value \"{}\" to data for field \"{}\"", value, key);
    }

    /**
     * Turns a saved user value into the id of the same user in the target site, or null. The
     * result for each source user id is cached as an Optional. A success is reused directly. A
     * failure is retried only for an identity (id, login name and email) not tried before, so a
     * failing user causes one round of API calls per distinct identity.
     */
    private Integer recoverUser(String key, String userData) {
        Integer recoveredUserId = null;
        SPFieldLookup userLookup = JsonMapper.toSPLookup(userData);
        Integer userEid = Objects.nonNull(userLookup) ? userLookup.getLookupId() : null;
        if (Objects.isNull(userLookup)) {
            logCannotConvertValueToFieldData(key, userData);
        }
        if (Objects.nonNull(userEid)) {
            Optional<Integer> cachedUserId = recoveredUserIds.get(userEid);
            // A failed resolution is retried only once for every new identity of the user
            boolean identityAvailable = StringUtils.notEmpty(userLookup.getLoginName())
                    || StringUtils.notEmpty(userLookup.getEmail());
            // The NUL separator keeps the parts apart: id 7 with login "a" and email "" joins to a
            // different key than id 7 with login "" and email "a".
            String unmappedIdentity = identityAvailable
                    ? String.join(
                    "\0",
                    String.valueOf(userEid),
                    Objects.toString(userLookup.getLoginName(), ""),
                    Objects.toString(userLookup.getEmail(), "")
            ) : null;
            // Example: user 7 failed earlier with login "x". The same value again returns null
            // from the cache, while a value for user 7 carrying a new email passes on and is tried
            // once more.
            if (Objects.nonNull(cachedUserId) && (cachedUserId.isPresent() || !identityAvailable
                    || attemptedUserIdentities.contains(unmappedIdentity))) {
                return cachedUserId.orElse(null);
            }
            // The identity is marked before the call, so a failure is not retried for the same
            // identity.
            if (identityAvailable) {
                attemptedUserIdentities.add(unmappedIdentity);
            }
            // The handler is re-initialised on every call with this site and the saved site id
            // before it restores the user.
            spSiteUsersRecoveryHandler.init(getSessionFactory(), siteWebUrl, savedSiteId);
            SPUser recoveredUser = spSiteUsersRecoveryHandler.recoverUser(
                    String.valueOf(userEid),
                    userLookup.getLoginName(),
                    userLookup.getEmail()
            );
            if (Objects.nonNull(recoveredUser)) {
                // The user is looked up again by login name, and the id from the site user
                // information list is preferred over the id returned by the restore.
                String loginName = recoveredUser.getLoginName();
                String oData = getSessionFactory().getGateFactory()
                        .getSharePointApiGate().getUserFromSiteUserInfoListByLoginName(
                        siteWebUrl,
                        loginName
                );
                List<SPUser> spUserList = JsonMapper.toSPUserList(oData);
                if (Objects.nonNull(spUserList) && !spUserList.isEmpty()) {
                    recoveredUserId = spUserList.getFirst().getId();
                } else {
                    recoveredUserId = recoveredUser.getId();
                }
            } else {
                // When the user cannot be restored, a login name known for the source id is tried
                // against the site user information list instead.
                String prefixedLoginName = spSiteUsersRecoveryHandler.getPrefixedLoginName(String.valueOf(userEid));
                if (prefixedLoginName != null && !prefixedLoginName.isEmpty()) {
                    String oData = getSessionFactory().getGateFactory()
                            .getSharePointApiGate().getUserFromSiteUserInfoListByLoginName(
                            siteWebUrl,
                            prefixedLoginName
                    );
                    List<SPUser> spUserList = JsonMapper.toSPUserList(oData);
                    if (Objects.nonNull(spUserList) && !spUserList.isEmpty()) {
                        recoveredUserId = spUserList.getFirst().getId();
                    }
                }
            }
            // A failure is cached as Optional.empty, so later values of this user follow the retry
            // rule above.
            recoveredUserIds.put(userEid, Optional.ofNullable(recoveredUserId));
        }
        if (Objects.isNull(recoveredUserId)) {
            logCannotConvertValueToFieldData(key, userData);
        }
        return recoveredUserId;
    }

    /**
     * Accepts a JSON list of taxonomy values or a single value, which becomes a one-element list.
     * Either way it is wrapped in a Collection(SP.Taxonomy.TaxonomyFieldValue) object. Returns
     * null and logs when neither form parses.
     */
    private SPTaxonomyFieldValueList toTaxonomyFieldValueData(String key, String value) {
        List<SPTaxonomyFieldValue> lookupList = JsonMapper.toSPTaxonomyFieldValueList(value);
        if (Objects.isNull(lookupList)) {
            SPTaxonomyFieldValue withoutLookupList = JsonMapper.toSPTaxonomyFieldValue(value);
            if (Objects.nonNull(withoutLookupList)) {
                lookupList = new ArrayList<>();
                lookupList.add(withoutLookupList);
            }
        }
        if (Objects.nonNull(lookupList)) {
            SPMetadata metadata = new SPMetadata();
            metadata.setType(String.format("Collection(%s)", "SP.Taxonomy.TaxonomyFieldValue"));

            SPTaxonomyFieldValueList lookupData = new SPTaxonomyFieldValueList();
            lookupData.setMetadata(metadata);
            // An empty parsed list still produces a collection with an empty result list, which
            // clears the field.
            if (lookupList.size() > 0) {
                lookupList.forEach(field -> lookupData.getResult().add(field));
            } else {
                lookupData.setResult(new ArrayList<>());
            }
            return lookupData;
        }
        logCannotConvertValueToFieldData(key, value);
        return null;
    }

    /**
     * Returns the parsed location serialized again with EntityType CustomEntity, or null after a
     * warning when the value cannot be parsed.
     */
    private String toLocationValue(final String key, final String value) {
        SPLocationValue fieldLocation = JsonMapper.toSPLocationValue(value);
        if (Objects.nonNull(fieldLocation)) {
            fieldLocation.setEntityType("CustomEntity");
            return JsonMapper.toString(fieldLocation);
        }

        logCannotConvertValueToFieldData(key, value);
        return null;
    }

    /**
     * Builds an SP.FieldGeolocationValue and copies latitude and longitude only when each is
     * present. When Coordinates is missing, a value with metadata and no coordinates is still
     * returned, and saveFieldValue sets it.
     */
    private SPFieldGeolocationValue toGeolocation(final String key, final String value) {
        SPFieldGeolocationValue geolocationValue = null;
        SPLocationValue fieldGeolocation = JsonMapper.toSPLocationValue(value);
        if (Objects.nonNull(fieldGeolocation)) {
            SPMetadata metadata = new SPMetadata();
            metadata.setType("SP.FieldGeolocationValue");

            geolocationValue = new SPFieldGeolocationValue();
            geolocationValue.setMetadata(metadata);

            if (fieldGeolocation.contains("Coordinates")) {
                SPCoordinates coordinates = fieldGeolocation.getCoordinates();

                if (coordinates.contains("Latitude")) {
                    geolocationValue.setLatitude(fieldGeolocation.getCoordinates().getLatitude());
                }

                if (coordinates.contains("Longitude")) {
                    geolocationValue.setLongitude(fieldGeolocation.getCoordinates().getLongitude());
                }
            } else {
                getSessionFactory()
                        .warn("Cannot obtain useful information from \"{}\" for {} field \"{}\"", value, "geolocation", key);
            }
        } else {
            logCannotConvertValueToFieldData(key, value);
        }

        return geolocationValue;
    }

    /**
     * The saved value is parsed as a list of strings and sent as a Collection(Edm.String) under
     * "results".
     */
    private SPMultiChoiceFieldValue toMultiChoiceFieldValue(String value) {
        SPMetadata metadata = new SPMetadata();
        metadata.setType(String.format("Collection(%s)", "Edm.String"));
        SPMultiChoiceFieldValue multiChoiceFieldValue = new SPMultiChoiceFieldValue();
        multiChoiceFieldValue.setResults(JsonMapper.toStringList(value));
        multiChoiceFieldValue.setMetadata(metadata);
        return multiChoiceFieldValue;
    }

    /**
     * Reads Description and Url from a JSON object. If the value is not valid JSON, it falls back
     * to a "{Description=..., Url=...}" form: the first and last characters are removed, the rest
     * is split on each ", " that precedes a Description= or Url= key, and each part is split on
     * its first "="; parts without "=" are dropped. It returns a value with
     * SP.FieldUrlValue metadata, or null after a warning.
     */
    private SPFieldUrlValue toUrlData(String key, String value) {
        SPFieldUrlValue fieldUrl = null;
        try {
            Gson gson = SerializationUtils.getSharedGsonInstance();
            JsonObject keyValuePairs = gson.fromJson(value, JsonObject.class);
            // JSON null or an empty object gives no value, and the method falls through to the
            // warning and null.
            if (Objects.nonNull(keyValuePairs) && !keyValuePairs.isEmpty()) {
                fieldUrl = new SPFieldUrlValue();
                fieldUrl.setDescription(keyValuePairs.get("Description").getAsString());
                fieldUrl.setUrl(keyValuePairs.get("Url").getAsString());
            }
        } catch (JsonSyntaxException ex) {
            String raw = value;
            raw = raw.substring(1, raw.length() - 1);

            Map<String, String> map = Arrays.stream(raw.split(", (?=(?:Description|Url)=)"))
                    .map(entry -> entry.split("=", 2))
                    .filter(e -> e.length == 2)
                    .collect(Collectors.toMap(e -> e[0], e -> e[1]));

            if (!map.isEmpty()) {
                fieldUrl = new SPFieldUrlValue();
                fieldUrl.setDescription(map.get("Description"));
                fieldUrl.setUrl(map.get("Url"));
            }
        }
        if (Objects.nonNull(fieldUrl)) {
            SPMetadata metadata = new SPMetadata();
            metadata.setType("SP.FieldUrlValue");
            fieldUrl.setMetadata(metadata);
            return fieldUrl;
        }
        logCannotConvertValueToFieldData(key, value);
        return null;
    }

    /**
     * Parses "{k=v, k2:v2}" text into a map. Input that is empty or not wrapped in braces gives an
     * empty map. Each pair is split on "=" if it contains one and on ":" otherwise, and pairs
     * without either separator are dropped. For example, "{a=1, b:2, c}" gives {a=1, b=2}, and a
     * repeated key keeps its last value.
     */
    protected Map<String, String> extractKeyValuePairs(String input) {
        Map<String, String> result = new HashMap<>();

        if (StringUtils.isEmpty(input) || !input.startsWith("{") || !input.endsWith("}")) {
            return result;
        }

        // Remove the curly braces
        input = input.substring(1, input.length() - 1);

        // Split by comma
        String[] pairs = input.split(",\\s*");

        for (String pair : pairs) {
            // Split by = or : depending on the format
            String[] keyValue = pair.split(pair.contains("=") ? "=" : ":", 2);
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String val = keyValue[1].trim();
                result.put(key, val);
            }
        }
        return result;
    }

    /**
     * Returns the lookup id as saved, with no translation to an id in the target list, or null
     * after a warning when the value does not parse.
     */
    private Integer getLookupId(String key, String value) {
        SPFieldLookup spFieldLookup = JsonMapper.toSPLookup(value);
        if (Objects.nonNull(spFieldLookup)) {
            return spFieldLookup.getLookupId();
        }
        logCannotConvertValueToFieldData(key, value);
        return null;
    }

    /**
     * Makes sure SiteAssets/Lists/<target list id> exists and uploads the backed-up picture under
     * a renamed name. It returns JSON that describes the uploaded copy. Returns null and adds a
     * notification when the folder cannot be ensured or the upload yields no item. Exceptions are
     * left to the caller, which reports them itself.
     */
    private String toImageField(String key,
                                SPImageFieldValue imageField,
                                String listItemEid,
                                String imageId) {
        String result = null;
        getSessionFactory().debug("Recover image for field \"{}\".", key);
        URL siteUrl = Objects.requireNonNull(getSiteUrl());
        if (ensureSiteAssetsDocumentLibraryFolderExists(siteUrl)) {
            // Removes an earlier "(recovered <date> <time>)" marker before renaming again, so
            // repeated recoveries do not stack markers.
            String newName = renameFile(imageField.getFileName().replaceAll("\\(recovered \\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2}\\)", ""));
            // Colons are replaced with hyphens so the uploaded file name contains none.
            newName = newName.replace(":", "-");
            SPFSItem uploadedItem = uploadItemToLibrary(siteUrl, getImageFile(listItemEid, imageId), newName);
            if (Objects.nonNull(uploadedItem)) {
                SPImageFieldValue newImage = new SPImageFieldValue();
                newImage.setFileName(uploadedItem.getName());
                newImage.setServerRelativeUrl(uploadedItem.getServerRelativeUrl());
                newImage.setId(uploadedItem.getUniqueId());
                newImage.setUniqueId(uploadedItem.getUniqueId());
                // Subtracting the site path from the web URL leaves only the scheme and host part,
                // which is what the server URL holds.
                newImage.setServerUrl(siteWebUrl.replace(siteUrl.getPath(), ""));
                newImage.setFieldName(key);
                result = JsonMapper.toString(newImage);
            }
        }
        if (Objects.isNull(result)) {
            String errorMessage = String.format("Cannot upload image to image column \"%s\" with list item id \"%s\"", key, listItemEid);
            getSessionFactory().warn(errorMessage);
            reportImageColumnPictureNotRecovered(listItemEid, imageField);
        }
        return result;
    }

    /**
     * Adds an error3904 warning that names the item, the list items location and the original
     * picture file name.
     */
    private void reportImageColumnPictureNotRecovered(String listItemEid, SPImageFieldValue imageField) {
        getSessionFactory().addWarning(
                NotificationService.ID.error3904,
                new ExtendedInfo()
                        .setInternalId(listItemEid)
                        .setLocation(getListItemsLocation())
                        .setSourceObject(imageField.getFileName())
                        .setSystemErrorCode(NotificationService.ID.error3904.name())
                        .setErrorDescription(MSG_IMAGE_COLUMN_PICTURE_NOT_RECOVERED)
        );
    }

    /**
     * Finds the saved picture in the repository. A SaaS repository keys it by a blob prefix
     * formatted with the item id and image id. A stream repository first resolves an image stub
     * and uses the short prefix. Any other repository type throws an unsupported-operation error.
     */
    private File getImageFile(String listItemEid, String imageId) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            return getSessionFactory().getDaoFactory()
                    .getFileDao()
                    .getFile(
                            sourceList,
                            pointRow,
                            String.format(BlobPrefix.OFFICE365_LIST_ITEM_IMAGE.getPrefix(), listItemEid, imageId)
                    );
        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            return getSessionFactory().getDaoFactory()
                    .getFileDao()
                    .getFile(
                            SharePointUtils.getImageStub(getSessionFactory(), sourceList, listItemEid, imageId),
                            pointRow,
                            BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT
                    );
        } else {
            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
        }
    }

    /**
     * Creates the SiteAssets library if it is missing, then requires it to list at least one item.
     * Next it ensures a Lists folder in it, and finally a folder named after the target list id
     * under Lists. Any failing step leaves the result false. An empty or unreadable library also
     * clears the cached flag, so the next picture queries again.
     */
    private boolean ensureSiteAssetsDocumentLibraryFolderExists(URL siteUrl) {
        if (!siteAssetsDocumentLibraryExists()) {
            getSessionFactory().getGateFactory()
                    .getSharePointListGate().createDocumentLibraryList(
                    siteId,
                    SITE_ASSETS_LIST_NAME,
                    SITE_ASSETS_LIST_NAME,
                    null
            );
            // Set right after creation, so later pictures of this run skip the existence query.
            isSiteAssetsDocumentLibraryExisting = true;
        }
        SPFSItemList siteAssetsDocumentLibraryChildItems = getNotEmptyChildItems(getSiteAssetsDocumentLibraryPath(siteUrl));
        boolean result = Objects.nonNull(siteAssetsDocumentLibraryChildItems);
        if (result) {
            String siteAssetsDocumentLibraryPath = getSiteAssetsDocumentLibraryPath(siteUrl);
            result = siteAssetsDocumentLibraryChildItems.containsItem(LISTS);
            if (!result) {
                result = Objects.nonNull(createFolder(siteAssetsDocumentLibraryPath, LISTS));
            }
            if (result) {
                // The library root is read again here, because the Lists folder may have just been
                // created.
                SPFSItemList childItems = getChildItems(siteAssetsDocumentLibraryPath);
                result = Objects.nonNull(childItems);
                if (result) {
                    String targetListId = targetList.getId();
                    if (!childItems.containsItem(targetListId)) {
                        result = Objects.nonNull(createFolder(siteAssetsDocumentLibraryPath + "/" + LISTS, targetListId));
                    }
                }
            }
        } else {
            clearSiteAssetsDocumentLibraryExistingSign();
        }
        return result;
    }

    /**
     * Queries the list gate only while the flag is null. init and a failed folder check reset it
     * to null.
     */
    private boolean siteAssetsDocumentLibraryExists() {
        if (Objects.isNull(isSiteAssetsDocumentLibraryExisting)) {
            isSiteAssetsDocumentLibraryExisting = getSessionFactory().getGateFactory()
                    .getSharePointListGate().isListExistingByName(siteId, SITE_ASSETS_LIST_NAME);
        }
        return isSiteAssetsDocumentLibraryExisting;
    }

    /**
     * For example, site path "/sites/a" gives "/sites/a/SiteAssets".
     */
    private String getSiteAssetsDocumentLibraryPath(URL siteUrl) {
        return siteUrl.getPath() + "/" + SITE_ASSETS_LIST_NAME;
    }

    /**
     * The web URL is encoded before parsing. A malformed URL is logged and yields null, which
     * requireNonNull in toImageField turns into an exception.
     */
    private URL getSiteUrl() {
        try {
            return new URL(SharePointUtils.encodeUrl(siteWebUrl));
        } catch (MalformedURLException e) {
            getSessionFactory().error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Uploads into "<site path>/SiteAssets/Lists/<target list id>", the folder that
     * ensureSiteAssetsDocumentLibraryFolderExists prepares, and parses the response into a file
     * item.
     */
    private SPFSItem uploadItemToLibrary(URL site, File file, String recoveredFileName) {
        String oData =
                sharePointApiGate.addFile(
                        siteWebUrl,
                        String.format("%s/%s/%s/%s", site.getPath(), SITE_ASSETS_LIST_NAME, LISTS, targetList.getId()),
                        recoveredFileName,
                        file
                );
        return JsonMapper.toSPFSItem(oData);
    }

    /**
     * A response that cannot be parsed as a folder listing gives null and a warning.
     */
    private SPFSItemList getChildItems(String path) {
        SPFSItemList fsItemList = JsonMapper.toSPFSItemList(sharePointApiGate.getFolderItems(siteWebUrl, path));
        if (Objects.isNull(fsItemList)) {
            getSessionFactory().warn(String.format(MSG_CANNOT_OBTAIN_FOLDER_BY_RELATIVE_PATH, path));
        }
        return fsItemList;
    }

    /**
     * A readable but empty folder counts as missing: null is returned, just as for an unreadable
     * one.
     */
    private SPFSItemList getNotEmptyChildItems(String path) {
        SPFSItemList childItems = getChildItems(path);
        if (Objects.nonNull(childItems)) {
            List<SPFSItem> results = childItems.getResults();
            if (Objects.isNull(results) || results.isEmpty()) {
                getSessionFactory().warn("Folder \"{}\" does not have any items", path);
                childItems = null;
            }
        }
        return childItems;
    }

    /**
     * Posts a folder entity built by SPFSItem.newFolder. Returns the parsed folder, or null with a
     * warning when the response is empty or cannot be parsed.
     */
    private SPFSItem createFolder(String relativePath, String folderName) {
        SPFSItem folder = null;
        String oData =
                sharePointApiGate.createFolder(
                        siteWebUrl,
                        relativePath,
                        JsonMapper.toString(SPFSItem.newFolder(folderName))
                );
        if (StringUtils.isEmpty(oData)) {
            getSessionFactory()
                    .warn("Folder \"{}\" cannot be created at \"{}\"", folderName, relativePath);
        } else {
            folder = JsonMapper.toSPFSItem(oData);
            if (Objects.isNull(folder)) {
                getSessionFactory()
                        .warn(String.format(MSG_CANNOT_OBTAIN_FOLDER_BY_RELATIVE_PATH, relativePath));
            }
        }
        return folder;
    }

    /**
     * Posts the full payload first. If that throws anything, the item is created through the
     * partial path, which decides whether to skip, save partially or fail.
     */
    private SPListItem createListItem(String itemEid, SPListItem emptyRecoveryObject, SPListItem recoveryObject) {
        getSessionFactory().debug("Start to create new item");
        try {
            return tryToCreateListItem(recoveryObject);
        } catch (Throwable t) {
            return tryToCreatePartiallySavedListItem(itemEid, emptyRecoveryObject, recoveryObject, t);
        }
    }

    /**
     * The payload is posted to the list's items, and the created item is parsed from the response
     * body.
     */
    private SPListItem tryToCreateListItem(SPListItem recoveryObject) {
        String jsonString = JsonMapper.toString(recoveryObject);
        String response = sharePointApiGate.postListItems(siteWebUrl, targetList.getId(), jsonString);
        return processPostResponse(response);
    }

    /**
     * Handles a failed creation. Bad request and internal server errors are logged: a
     * duplicate-value error for a field with unique values adds an error390 notification and skips
     * the item, and any other such error leads to an empty item filled field by field. Other
     * errors go to throwError.
     */
    private SPListItem tryToCreatePartiallySavedListItem(String itemEid,
                                                         SPListItem emptyRecoveryObject,
                                                         SPListItem recoveryObject,
                                                         Throwable throwable) {
        String errorMessage = getImpossibleToSaveListItemMessage("create", itemEid, recoveryObject, throwable);
        if (isEnablingToContinueWhenImpossibleToRecoverListItem(throwable)) {
            getSessionFactory().error(errorMessage, throwable);
            // The text is matched inside the formatted message, which contains the service's
            // localized message, so the match works only when that message has this wording.
            if (errorMessage.contains("The list item could not be added or updated because duplicate values were found in the following field(s) in the list:")) {
                String GUID_PREFIX = "(guid'";
                String END_SUFFIX = "')";
                // Title is used as the notification's source object when the payload has one;
                // otherwise the item id is used.
                String titleField = recoveryObject.contains("Title") ? (String) recoveryObject.get("Title") : itemEid;
                // The location has the form "<web URL>/_api/Web/Lists(guid'<list id>')/Items".
                String location = String.join("/",
                        siteWebUrl,
                        "_api",
                        "Web",
                        "Lists" + StringUtils.wrap(GUID_PREFIX, targetList.getId(), END_SUFFIX),
                        "Items");

                getSessionFactory().addWarning(
                        NotificationService.ID.error390,
                        new ExtendedInfo()
                                .setInternalId(itemEid)
                                .setLocation(location)
                                .setSourceObject(titleField)
                                .setSystemErrorCode(NotificationService.ID.error390.name())
                                .setErrorDescription("Skipped due to 'enforced unique value constraint'"));
                getSessionFactory()
                        .warn("Skip item because all attempts return an incorrect response \"{}\"", titleField);
                return null;
            } else {
                return createPartiallySavedListItem(emptyRecoveryObject, recoveryObject);
            }
        } else {
            throwError(errorMessage, throwable);
        }
        return null;
    }

    /**
     * All that is checked is whether the error is one that allows a partial save.
     */
    private boolean isEnablingToContinueWhenImpossibleToRecoverListItem(final Throwable throwable) {
        return isEnablingToPartiallySaveListItemSharePointApiThrowable(throwable);
    }

    /**
     * Only HTTP 400 and 500 responses are considered recoverable by saving fewer fields; other
     * statuses fail the item.
     */
    private boolean isEnablingToPartiallySaveListItemSharePointApiThrowable(Throwable throwable) {
        return // bad request or internal server error
                SharePointUtils.isSharePointOnlineServiceExceptionBadRequestError(throwable) ||
                        SharePointUtils.isSharePointOnlineServiceExceptionInternalErrorStatusCode(throwable);
    }

    /**
     * Formats the error as action, item id, payload Title and the throwable's localized message.
     */
    private String getImpossibleToSaveListItemMessage(final String actionDescription,
                                                      final String itemEid,
                                                      final SPListItem recoveryObject,
                                                      final Throwable throwable) {
        return String.format(
                "It is impossible to %s list item with list item id = \"%s\", title = \"%s\": %s",
                actionDescription,
                itemEid,
                recoveryObject.getTitle(),
                throwable.getLocalizedMessage()
        );
    }

    /**
     * Creates an item with no field values, then adds the values one at a time. Returns null, with
     * nothing patched, when even the empty item cannot be created.
     */
    private SPListItem createPartiallySavedListItem(SPListItem emptyRecoveryObject, SPListItem recoveryObject) {
        SPListItem spListItem = tryToCreateEmptyListItem(emptyRecoveryObject);
        if (Objects.nonNull(spListItem)) {
            patchPartiallySavedListItem(spListItem.getId().toString(), emptyRecoveryObject, recoveryObject);
        }
        return spListItem;
    }

    /**
     * An empty item refused with a 400 or 500 only logs a warning and gives null; any other error
     * goes to throwError.
     */
    private SPListItem tryToCreateEmptyListItem(SPListItem emptyRecoveryObject) {
        SPListItem spListItem = null;
        try {
            spListItem = tryToCreateListItem(emptyRecoveryObject);
        } catch (Throwable t) {
            if (isEnablingToContinueWhenImpossibleToRecoverListItem(t)) {
                getSessionFactory()
                        .warn("Unfortunately, it is impossible even to create empty list item");
            } else {
                throwError(t);
            }
        }
        return spListItem;
    }

    /**
     * Sends one merge per entry of fieldMap, each time with all values accepted so far plus the
     * new one. A field whose merge fails with 400 or 500 is removed again. For example, with A, B
     * and C where B fails, the merges send A, then A and B, then A and C. The accumulated values
     * are added to emptyRecoveryObject's own property map.
     */
    private void patchPartiallySavedListItem(String itemEid, SPListItem emptyRecoveryObject, SPListItem recoveryObject) {
        String listTitle = targetList.getTitle();
        getSessionFactory().info(
                "Partially saving list item with site WEB URL = \"{}\", list title = \"{}\", list item id = \"{}\"...",
                siteWebUrl,
                listTitle,
                itemEid
        );

        Map<String, Object> additionalProperties = emptyRecoveryObject.getAdditionalProperties();
        // The entries of fieldMap are the field values that are tried one at a time.
        Map<String, Object> fieldMap = CommonUtils.getMapByKeyDifference(
                additionalProperties,
                recoveryObject.getAdditionalProperties()
        );
        for (Map.Entry<String, Object> field : fieldMap.entrySet()) {
            String fieldName = field.getKey();
            Object fieldValue = field.getValue();
            additionalProperties.put(fieldName, fieldValue);
            try {
                tryToUpdateListItem(itemEid, emptyRecoveryObject);
            } catch (Throwable t) {
                if (isEnablingToPartiallySaveListItemSharePointApiThrowable(t)) {
                    getSessionFactory().error(
                            String.format(
                                    "It is impossible to save value \"%s\" for field \"%s\" of the list item with " +
                                            "site WEB URL = \"%s\", list title = \"%s\", list item id = \"%s\"!",
                                    fieldValue,
                                    fieldName,
                                    siteWebUrl,
                                    listTitle,
                                    itemEid
                            ),
                            t
                    );
                    // Removing the rejected value keeps it out of every later merge, so one bad
                    // field cannot block the rest.
                    additionalProperties.remove(fieldName);
                } else {
                    throwError(t);
                }
            }
        }
    }

    /**
     * Merges the full payload into an existing item. On any failure it falls back to the
     * field-by-field patch, provided the error is a 400 or 500.
     */
    private void updateListItem(String itemEid, SPListItem emptyRecoveryObject, SPListItem recoveryObject) {
        getSessionFactory().debug("Start to update item #{}", itemEid);
        try {
            tryToUpdateListItem(itemEid, recoveryObject);
        } catch (Throwable t) {
            tryToPatchPartiallySavedListItem(itemEid, emptyRecoveryObject, recoveryObject, t);
        }
    }

    /**
     * Unlike the creation path, no duplicate-value check is made here: every 400 or 500 leads to
     * the field-by-field patch.
     */
    private void tryToPatchPartiallySavedListItem(String itemEid,
                                                  SPListItem emptyRecoveryObject,
                                                  SPListItem recoveryObject,
                                                  Throwable throwable) {
        String errorMessage = getImpossibleToSaveListItemMessage("patch", itemEid, recoveryObject, throwable);
        if (isEnablingToContinueWhenImpossibleToRecoverListItem(throwable)) {
            getSessionFactory().error(errorMessage, throwable);
            patchPartiallySavedListItem(itemEid, emptyRecoveryObject, recoveryObject);
        } else {
            throwError(errorMessage, throwable);
        }
    }

    /**
     * A merge returns no body (HTTP 204), so processPostResponse is told not to expect one, and an
     * empty answer is not treated as failure.
     */
    private void tryToUpdateListItem(String itemEid, SPListItem recoveryObject) {
        processPostResponse(
                sharePointApiGate.mergeListItem(siteWebUrl, targetList.getId(), itemEid, JsonMapper.toString(recoveryObject)),
                false
        );
    }

    private SPListItem processPostResponse(String response) {
        return processPostResponse(response, true);
    }

    /**
     * An empty response is a warning when a created item was expected and only a debug line after
     * a merge. A body containing "\"error\":" is logged with its code and message and gives null
     * without throwing. Any other body is parsed as the list item.
     */
    private SPListItem processPostResponse(String response, boolean creationExpectsBody) {
        if (StringUtils.isEmpty(response)) {
            if (creationExpectsBody) {
                getSessionFactory().warn("List item was not created");
            } else {
                getSessionFactory().debug("List item updated (HTTP 204 - No Content)");
            }
        } else {
            if (response.contains("\"error\":")) {
                SPErrorMessage errorMessage = JsonMapper.toSPErrorMessage(response);
                getSessionFactory().warn(
                        "SP API Error #{}:\"{}\"",
                        Objects.requireNonNull(errorMessage).getCode(),
                        errorMessage.getMessage().getValue()
                );
            } else {
                return JsonMapper.toSPListItem(response);
            }
        }
        return null;
    }

    /**
     * Linear search that skips null entries and returns the first field whose id equals fieldId; a
     * null fieldId matches only a field with a null id.
     */
    private SPListField getListFieldById(String fieldId) {
        for (SPListField field : fields) {
            if (Objects.nonNull(field) && Objects.equals(field.getId(), fieldId)) {
                return field;
            }
        }
        return null;
    }

    /**
     * The internal name must match exactly, including case, unlike the case-insensitive match used
     * for null-filling in recoverItem.
     */
    private SPListField getListFieldByName(String fieldName) {
        for (SPListField field : fields) {
            if (Objects.nonNull(field) && field.getInternalName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Looks the item up by its numeric id and, only when that fails and a key is given, by its
     * GUID. The flag is true whenever the GUID lookup ran, even without a result. A GUID result
     * counts as found only when its "results" entry is a non-empty list; a missing property map,
     * an empty list or another type gives null.
     */
    private ImmutablePair<SPListItem, Boolean> getOriginalItem(String itemEid, String uuidKey) {
        String originalItemData = sharePointApiGate.getListItem(siteWebUrl, targetList.getId(), itemEid);

        SPListItem spListItem = JsonMapper.toSPListItem(originalItemData);

        boolean wasUuidKey = false;

        if (Objects.isNull(spListItem)) {
            getSessionFactory().warn("Original item \"{}\" not found.", itemEid);

            if (Objects.nonNull(uuidKey) && !uuidKey.isEmpty()) {
                originalItemData = sharePointApiGate.getListItemByGUID(siteWebUrl, targetList.getId(), uuidKey);
                spListItem = JsonMapper.toSPListItem(originalItemData);
                wasUuidKey = true;
                if (Objects.isNull(spListItem)) {
                    getSessionFactory().warn("Original item \"{}\" not found by UUID.", uuidKey);
                } else if (Objects.isNull(spListItem.getAdditionalProperties())) {
                    spListItem = null;
                    getSessionFactory().warn("Original item \"{}\" not found by UUID.", uuidKey);
                } else if (spListItem.getAdditionalProperties().get("results") instanceof ArrayList <?>) {
                    if (((ArrayList<?>)spListItem.getAdditionalProperties().get("results")).isEmpty()) {
                        spListItem = null;
                        getSessionFactory().warn("Original item \"{}\" not found by UUID.", uuidKey);
                    }
                } else {
                    spListItem = null;
                    getSessionFactory().warn("Original item \"{}\" not found by UUID.", uuidKey);
                }
            }
        }

        return new ImmutablePair<>(spListItem, wasUuidKey);
    }

    /**
     * Turns literal backslash-n sequences into line breaks. When the value starts with a quoted
     * JSON object, escaped quotes are unescaped. Finally one pair of surrounding double quotes is
     * removed. For example, a saved "{\"a\":1}" wrapped in quotes becomes {"a":1}.
     */
    private String parseValue(String value) {
        if (Objects.nonNull(value)) {
            if (value.contains("\\n")) {
                value = value.replace("\\n", "\n");
            }
            if (value.startsWith("\"{")) {
                value = value.replace("\\\"", "\"");
            }
            value = StringUtils.removeDoubleQuotePrefixAndSuffix(value);
        }
        return value;
    }

    /**
     * Renames the base name and keeps the extension after the last dot. For example, "photo.png"
     * becomes rename("photo") followed by ".png". A name with no dot, or whose only dot is at
     * position 0 like ".hidden", is renamed as a whole.
     */
    private String renameFile(String fileName) {
        if (fileName.lastIndexOf(".") == -1 || fileName.lastIndexOf(".") == 0) {
            fileName = Office365Util.rename(fileName);
        } else {
            final String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            final String name = fileName.substring(0, fileName.lastIndexOf("."));
            fileName = Office365Util.rename(name) + "." + ext;
        }
        return fileName;
    }
}
