/*
 * Backs up the items of one SharePoint list or document library into a backup point, on top of an
 * incremental list handler base that decides which rows are new or changed. After each row is
 * saved, the item's field values go to a field child handler, with lookup and person fields merged
 * into JSON lookup values. Images held in fields are downloaded into blob storage, and for plain
 * lists attachments and comments are handed to child handlers. Per-thread state set by init (site
 * URL, list row, field set, column definitions) is read by every later step, so init must run on
 * the processing thread first. Person-lookup identities are cached across threads by site and user
 * id, and unchanged items can have their person fields backfilled when the session requires it.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractBackupHandler;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemFieldRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.data.SharePointListItemFieldDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointDataGate;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.gate.SharePointListItemGate;
import com.company.office365.sharepoint.gate.model.item.SharePointColumnDefinition;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.handler.backup.data.SharePointListItemAttachmentDescription;
import com.company.office365.sharepoint.pojo.img.SPImageFieldValue;
import com.company.office365.sharepoint.pojo.list.field.SPListField;
import com.company.office365.sharepoint.pojo.lookup.SPFieldLookup;
import com.company.office365.sharepoint.pojo.user.SPUser;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.microsoft.graph.models.extensions.ListItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring container create a new handler each time one is requested, so
 * the child handlers injected below belong to this instance alone.
 */
@Component
@Scope("prototype")
public class SharePointListItemBackupHandler extends AbstractSharePointListDataBackupHandler<ListItem, SharePointListItem, SharePointListItemRow> {
    /**
     * Row column indexes fed to the checksum that decides whether an item changed; the same array
     * is used both for the base checksum and when attachment and comment descriptors are appended.
     */
    private static final int[] SHARE_POINT_LIST_ITEM_CHECKSUM_INDEXES = new int[]{
            SharePointListItemRow.EXTERNAL_ID_INDEX, SharePointListItemRow.EXTERNAL_SITE_ID_INDEX,
            SharePointListItemRow.EXTERNAL_LIST_ID_INDEX, SharePointListItemRow.NAME_INDEX,
            SharePointListItemRow.DESCRIPTION_INDEX, SharePointListItemRow.WEB_URL_INDEX,
            SharePointListItemRow.CREATED_INDEX, SharePointListItemRow.MODIFIED_INDEX,
            SharePointListItemRow.CONTENT_TYPE_INDEX, SharePointListItemRow.SIZE_INDEX,
            SharePointListItemRow.ATTACHMENTS_INDEX};

    /**
     * Per-thread context filled by init and read through get() by every helper; on a thread that
     * never ran init these values are null.
     */
    private final ThreadLocal<String> siteWebUrl = new ThreadLocal<>();
    private final ThreadLocal<SharePointListRow> sharePointListRow = new ThreadLocal<>();
    /**
     * Defaults to false, so a thread without init treats the source as a plain list and goes on to
     * attachments and comments.
     */
    private final ThreadLocal<Boolean> documentLibrary = ThreadLocal.withInitial(() -> false);
    private final ThreadLocal<List<SPListField>> fieldSet = new ThreadLocal<>();
    private final ThreadLocal<List<SharePointColumnDefinition>> columnDefinitions = new ThreadLocal<>();
    /**
     * Cache keyed by "siteWebUrl|lookupId". Empty results are cached as well, so a user that was
     * not found, or whose request failed with a SharePoint Online service exception, is never
     * requested again for that site.
     */
    private final ConcurrentMap<String, Optional<SPUser>> sourceSiteUsers = new ConcurrentHashMap<>();
    /**
     * Cache keys whose empty result came from a service exception rather than a missing user;
     * every later read of such a key marks person identities incomplete again.
     */
    private final Set<String> transientSourceSiteUserFailures = ConcurrentHashMap.newKeySet();

    private SharePointListItemFieldBackupHandler sharePointListItemFieldBackupHandler;
    private SharePointListItemAttachmentBackupHandler sharePointListItemAttachmentBackupHandler;
    private SharePointListItemCommentBackupHandler sharePointListItemCommentBackupHandler;

    /**
     * A file name containing this marker selects the attachment-path branch in saveImageToBlob.
     */
    private final String RESERVED_IMAGE_PART = "Reserved_Image";

    @Autowired
    public void setSharePointListItemFieldBackupHandler(SharePointListItemFieldBackupHandler sharePointListItemFieldBackupHandler) {
        this.sharePointListItemFieldBackupHandler = sharePointListItemFieldBackupHandler;
    }

    @Autowired
    public void setSharePointListItemAttachmentBackupHandler(SharePointListItemAttachmentBackupHandler sharePointListItemAttachmentBackupHandler) {
        this.sharePointListItemAttachmentBackupHandler = sharePointListItemAttachmentBackupHandler;
    }

    @Autowired
    public void setSharePointListItemCommentBackupHandler(SharePointListItemCommentBackupHandler sharePointListItemCommentBackupHandler) {
        this.sharePointListItemCommentBackupHandler = sharePointListItemCommentBackupHandler;
    }

    private boolean isDocumentLibrary() {
        return documentLibrary.get();
    }

    @Override
    protected void preProcessItems(String[] dataIds) {
        // The base preprocessing runs first, and then the item gate receives the column
        // definitions that init stored for this thread.
        super.preProcessItems(dataIds);
        initItemGateColumnNames();
    }

    private void initItemGateColumnNames() {
        ((SharePointListItemGate) getItemGate()).setColumnDefinitions(columnDefinitions.get());
    }

    @Override
    protected SharePointDataGate<ListItem, SharePointListItem> getSharePointListDataGate() {
        SharePointListItemGate sharePointListItemGate = getSessionFactory().getGateFactory().getSharePointListItemGate();
        // The select and expand fields depend on the document-library flag, so init must have set
        // it on this thread before the gate is requested.
        sharePointListItemGate.setUpSelectAndExpandFields(isDocumentLibrary());
        return sharePointListItemGate;
    }

    @Override
    protected IncrementalBackupDao<SharePointListItemRow> getIncrementalBackupDao() {
        return getSessionFactory().getDaoFactory().getSharePointListItemDao();
    }

    @Override
    protected int[] getCheckSumIndexes() {
        return SHARE_POINT_LIST_ITEM_CHECKSUM_INDEXES;
    }

    @Override
    protected Class<SharePointListItemRow> getRowClass() {
        return SharePointListItemRow.class;
    }

    @Override
    protected void markDeleted() {
        // Processes the DAO's deleted rows batch by batch. The loop ends only when getDeleted
        // returns an empty list, so it relies on each batch no longer being reported once its
        // temporary savepoint data is removed and the rows are saved.
        while (true) {
            List<SharePointListItemRow> rows = getIncrementalBackupDao().getDeleted();
            if (rows.isEmpty()) {
                return;
            }
            getIncrementalBackupDao().deleteTempLastSavepoint(rows.stream().map(SharePointListItemRow::getId).collect(Collectors.toList()));
            for (SharePointListItemRow row : rows) {
                // Each deleted row gets a new id and this point's id, so it is stored as a DELETE
                // entry of the current point.
                row.generateId(getSessionFactory());
                row.setPointId(pointRow.getId());
                row.setStatus(Status.DELETE);
            }
            getIncrementalBackupDao().saveTotal(rows);
        }
    }

    public void init(
            AbstractBackupHandler<?, ?, ?> parentBackupHandler,
            SharePointSessionFactory<?, ?> sessionFactory,
            PointRow pointRow,
            SharePointListRow sharePointListRow,
            String siteWebUrl,
            boolean documentLibrary,
            List<SPListField> fieldSet,
            BlockingQueue<SharePointListItemAttachmentDescription> attachmentDescriptionQueue,
            List<SharePointColumnDefinition> columnDefinitions
    ) {
        // The base handler is keyed by the list's site and list external ids, both taken from the
        // list row.
        super.init(parentBackupHandler, sessionFactory, pointRow, sharePointListRow.getExternalSiteId(), sharePointListRow.getExternalId());
        this.siteWebUrl.set(siteWebUrl);
        this.documentLibrary.set(documentLibrary);
        this.fieldSet.set(fieldSet);
        this.sharePointListRow.set(sharePointListRow);
        this.columnDefinitions.set(columnDefinitions);
        addMasterExternalId("ExternalListId", sharePointListRow.getExternalId());
        // The attachment handler shares the queue of attachment descriptions. Both child handlers
        // are initialized again per row in saveListItemAdditionalData with that row's ids.
        sharePointListItemAttachmentBackupHandler.init(this, sessionFactory, pointRow, attachmentDescriptionQueue);
        sharePointListItemCommentBackupHandler.init(this, sessionFactory, pointRow);
    }

    @Override
    protected void afterRowSaveAction(PointRow pointRow, SharePointListItem item, SharePointListItemRow row) {
        // Order per saved row: base action, then field values, then attachments and comments
        // (plain lists only), then images found in any field value.
        super.afterRowSaveAction(pointRow, item, row);

        saveListItemFields(pointRow, item, row);

        saveListItemAdditionalData(pointRow, row);
        item.getFields().values().stream().filter(this::checkImage).forEach(imageField -> saveImageToBlob(imageField, pointRow, item.getId()));
    }

    private Map<String, SharePointListItemFieldDescriptor> updateItemParentID(SharePointListItem item) {
        // Renames ParentID to ParentIDId and strips the surrounding double quotes from its value,
        // so a quoted 12 becomes 12. The item's own map and descriptor are changed in place, so
        // later reads of item.getFields() see the new key.
        Map<String, SharePointListItemFieldDescriptor> fields = item.getFields();
        SharePointListItemFieldDescriptor parentIdFieldDescriptor = fields.get("ParentID");
        if (Objects.nonNull(parentIdFieldDescriptor)) {
            fields.remove("ParentID");
            parentIdFieldDescriptor.setName("ParentIDId");
            parentIdFieldDescriptor.setValue(StringUtils.removeDoubleQuotePrefixAndSuffix(parentIdFieldDescriptor.getValue()));
            fields.put("ParentIDId", parentIdFieldDescriptor);
        }
        return fields;
    }

    private boolean checkImage(SharePointListItemFieldDescriptor field) {
        return SharePointUtils.isImageFieldValue(field.getValue());
    }

    private void saveImageToBlob(SharePointListItemFieldDescriptor imageField, PointRow pointRow, String itemEid) {

        // The callback is built before parsing and throws for repositories that are neither SaaS
        // nor Stream, so such repositories fail before any download.
        Consumer<InputStream> callback = configDownloadCallback(pointRow, imageField, itemEid);

        String value = parseValue(imageField.getValue());
        SPImageFieldValue imageFieldValue = JsonMapper.toSPImageFieldValue(value);
        // The value could not be mapped to an image value. Stream repositories still write an
        // empty stream through the callback; other repositories skip the image silently.
        if (Objects.isNull(imageFieldValue)) {
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                callback.accept(new ByteArrayInputStream("".getBytes()));
            }
            return;
        }
        boolean imageSaved = false;
        // A server-relative URL is fetched directly. Otherwise only reserved images are fetched,
        // from the item's attachment folder.
        if (StringUtils.notEmpty(imageFieldValue.getServerRelativeUrl())) {
            imageSaved = getSessionFactory().getGateFactory().getSharePointApiGate().getFile(
                    siteWebUrl.get(),
                    imageFieldValue.getServerRelativeUrl(),
                    callback
            );
        } else if (StringUtils.notEmpty(imageFieldValue.getFileName()) && imageFieldValue.getFileName().contains(RESERVED_IMAGE_PART)) {
            // Reserved images are stored as list item attachments; build the attachment path from the site URL depth
            String[] paths = siteWebUrl.get().split("/");
            // The last segment of the list's web URL names the list folder under Lists.
            String[] webUrlPaths = sharePointListRow.get().getWebUrl().split("/");
            if (paths.length == 5) {
                String relativeUrl = "/" + String.join("/", paths[3], paths[4], "Lists", webUrlPaths[webUrlPaths.length - 1], "Attachments", itemEid, imageFieldValue.getFileName());
                imageSaved = getSessionFactory().getGateFactory().getSharePointApiGate().getFile(
                        siteWebUrl.get(),
                        relativeUrl,
                        callback
                );
            }
            if (paths.length == 6) {
                String relativeUrl = "/" + String.join("/", paths[3], paths[4], paths[5], "Lists", webUrlPaths[webUrlPaths.length - 1], "Attachments", itemEid, imageFieldValue.getFileName());
                imageSaved = getSessionFactory().getGateFactory().getSharePointApiGate().getFile(
                        siteWebUrl.get(),
                        relativeUrl,
                        callback
                );
            }
            // Seven parts is the deepest site URL handled; other lengths leave imageSaved false
            // and fall through to the failure handling below.
            if (paths.length == 7) {
                String relativeUrl = "/" + String.join("/", paths[3], paths[4], paths[5], paths[6], "Lists", webUrlPaths[webUrlPaths.length - 1], "Attachments", itemEid, imageFieldValue.getFileName());
                imageSaved = getSessionFactory().getGateFactory().getSharePointApiGate().getFile(
                        siteWebUrl.get(),
                        relativeUrl,
                        callback
                );
            }
        }
        if (imageSaved) {
            return;
        }
        // When no fetch succeeded, Stream repositories get an empty image entry so the item's
        // image is still stored; other repositories only log a warning with the item id.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            callback.accept(new ByteArrayInputStream("".getBytes()));
        } else {
            getSessionFactory().warn("Cannot load image file for item #" + itemEid);
        }
    }

    private Consumer<InputStream> configDownloadCallback(PointRow pointRow, SharePointListItemFieldDescriptor imageField, String itemEid) {
        // SaaS stores the image under the list row, with a blob name formatted from the item id
        // and field name. Stream stores it under an image stub with the short image prefix. Both
        // add the saved size to the total and processed counters.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            return is -> {
                long fileSize = getSessionFactory()
                        .getDaoFactory()
                        .getFileDao()
                        .save(
                                is,
                                pointRow,
                                sharePointListRow.get(),
                                String.format(
                                        BlobPrefix.OFFICE365_LIST_ITEM_IMAGE.getPrefix(),
                                        itemEid,
                                        imageField.getName()
                                ),
                                false
                        );

                getSessionFactory().getTotalSize().addAndGet(fileSize);
                getSessionFactory().getProcessedSize().addAndGet(fileSize);

            };
        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            return is -> {
                long fileSize = getSessionFactory()
                        .getDaoFactory()
                        .getFileDao()
                        .save(
                                is,
                                pointRow,
                                SharePointUtils.getImageStub(getSessionFactory(), sharePointListRow.get(), itemEid, imageField.getName()),
                                BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT,
                                false
                        );

                getSessionFactory().getTotalSize().addAndGet(fileSize);
                getSessionFactory().getProcessedSize().addAndGet(fileSize);
            };
        } else {
            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
        }
    }

    private void saveListItemFields(PointRow pointRow, SharePointListItem item, SharePointListItemRow row) {
        // With no field set nothing is saved, and lookups are not rewritten either.
        List<SPListField> fieldSet = this.fieldSet.get();
        if (Objects.nonNull(fieldSet)) {
            // The field handler is one shared instance, so it is initialized again for every row
            // before it saves anything.
            sharePointListItemFieldBackupHandler.init(
                    this,
                    getSessionFactory(),
                    pointRow,
                    siteWebUrl.get(),
                    sharePointListRow.get().getDisplayName(),
                    row,
                    fieldSet
            );
            if (Objects.isNull(item)) {
                // With no item, the field handler runs as a child handler. Otherwise the already
                // loaded fields are normalized and saved directly.
                handleChild(sharePointListItemFieldBackupHandler);
            } else {
                Map<String, SharePointListItemFieldDescriptor> ItemFields = updateItemParentID(item);
                updateLookups(ItemFields);
                sharePointListItemFieldBackupHandler.saveListItemFields(ItemFields);
            }
        }
    }

    private void updateLookups(Map<String, SharePointListItemFieldDescriptor> itemFields) {
        updateLookups(itemFields, false);
    }

    /**
     * Only lookup and user fields are touched. A single-value field with both key and keyLookupId
     * entries is merged into one JsonObject descriptor under key, and the LookupId entry is
     * removed. For example, AssignedTo holding a quoted Owner and AssignedToLookupId holding a
     * quoted 7 become one lookup with id 7, value Owner, plus login and email when the site user
     * is found. When skipUserFieldsWithoutIdentity is true, user fields that still lack identity
     * are removed from the map instead.
     */
    private void updateLookups(Map<String, SharePointListItemFieldDescriptor> itemFields, boolean skipUserFieldsWithoutIdentity) {
        List<SPListField> fieldSet = this.fieldSet.get();
        for (SPListField field : fieldSet) {
            String type = field.getMetadata().getType();
            if (!"SP.FieldLookup".equals(type) && !"SP.FieldUser".equals(type)) {
                continue;
            }
            String key = field.getInternalName();
            SharePointListItemFieldDescriptor idDescriptor = itemFields.get(key + "LookupId");
            SharePointListItemFieldDescriptor valueDescriptor = itemFields.get(key);
            boolean userField = "SP.FieldUser".equals(type);

            boolean multiple = field.isAllowMultiplyValue();
            // For multi-value fields only user fields that have a value are rewritten, as a
            // JsonArray of enriched lookups. Multi-value plain lookups stay as they are.
            if (multiple) {
                if (userField && Objects.nonNull(valueDescriptor)) {
                    String lookupValue = enrichPersonLookups(valueDescriptor.getValue());
                    if (skipUserFieldsWithoutIdentity && !hasIdentityForAnyLookup(lookupValue)) {
                        itemFields.remove(key);
                        continue;
                    }
                    itemFields.put(
                            key,
                            new SharePointListItemFieldDescriptor(
                                    key,
                                    JsonArray.class.getName(),
                                    lookupValue
                            )
                    );
                }
                continue;
            }

            // A user field with only one of the two entries cannot be merged; the session is
            // marked incomplete and the field is left unchanged.
            if (userField && Objects.isNull(valueDescriptor) != Objects.isNull(idDescriptor)) {
                markPersonLookupIdentityIncomplete();
            }
            if (Objects.nonNull(idDescriptor) && Objects.nonNull(valueDescriptor)) {
                String lookupValue = createLookup(idDescriptor.getValue(), valueDescriptor.getValue(), userField);
                if (skipUserFieldsWithoutIdentity && userField && !hasIdentityForEveryLookup(lookupValue, false)) {
                    itemFields.remove(key);
                    itemFields.remove(key + "LookupId");
                    continue;
                }
                SharePointListItemFieldDescriptor lookupDescriptor = new SharePointListItemFieldDescriptor(
                        key,
                        JsonObject.class.getName(),
                        lookupValue
                );
                itemFields.put(key, lookupDescriptor);
                itemFields.remove(key + "LookupId");
            }
        }
    }

    /**
     * With multiple false the value is read as one lookup object. In the array case an unparsable
     * value gives false and an empty array gives true, because the loop never runs.
     */
    private boolean hasIdentityForEveryLookup(String lookupValue, boolean multiple) {
        if (!multiple) {
            return hasIdentity(JsonMapper.toSPLookup(lookupValue));
        }
        JsonArray lookups = JsonUtils.convertStringToJsonArray(lookupValue);
        if (Objects.isNull(lookups)) {
            return false;
        }
        for (int index = 0; index < lookups.size(); index++) {
            if (!hasIdentity(JsonMapper.toSPLookup(lookups.get(index).toString()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike the every-lookup check, an empty or unparsable array gives false here.
     */
    private boolean hasIdentityForAnyLookup(String lookupValue) {
        JsonArray lookups = JsonUtils.convertStringToJsonArray(lookupValue);
        if (Objects.isNull(lookups)) {
            return false;
        }
        for (int index = 0; index < lookups.size(); index++) {
            if (hasIdentity(JsonMapper.toSPLookup(lookups.get(index).toString()))) {
                return true;
            }
        }
        return false;
    }

    private boolean hasIdentity(SPFieldLookup lookup) {
        // A lookup counts as identified when its login name or its email is non-empty.
        return Objects.nonNull(lookup) && (StringUtils.notEmpty(lookup.getLoginName()) || StringUtils.notEmpty(lookup.getEmail()));
    }

    private String createLookup(String id, String value, boolean userField) {
        return JsonMapper.toString(createLookupData(id, value, userField));
    }

    /**
     * An unparsable value is returned unchanged. Otherwise each lookup that has an id but no
     * identity takes the site user's login and email, and the array is serialized again even if
     * nothing changed.
     */
    private String enrichPersonLookups(String value) {
        SPFieldLookup[] lookups = JsonMapper.toSPLookupArray(value);
        if (Objects.isNull(lookups)) {
            return value;
        }
        for (SPFieldLookup lookup : lookups) {
            if (!Objects.isNull(lookup) && !hasIdentity(lookup) && !Objects.isNull(lookup.getLookupId())) {
                getSourceSiteUser(lookup.getLookupId()).ifPresent(siteUser -> {
                    lookup.setLoginName(siteUser.getUserInfoLoginName());
                    lookup.setEmail(siteUser.getUserInfoEmail());
                });
            }
        }
        return JsonMapper.toString(lookups);
    }

    private SPFieldLookup createLookupData(String id, String value, boolean userField) {
        SPFieldLookup fieldLookup = new SPFieldLookup();
        // Integer.valueOf throws NumberFormatException when the unquoted id is not numeric;
        // nothing here catches it, so it propagates out of updateLookups.
        Integer lookupId = Integer.valueOf(StringUtils.removeDoubleQuotePrefixAndSuffix(id));
        fieldLookup.setLookupId(lookupId);
        fieldLookup.setLookupValue(StringUtils.removeDoubleQuotePrefixAndSuffix(value));
        if (userField) {
            Optional<SPUser> sourceSiteUser = getSourceSiteUser(lookupId);
            sourceSiteUser.ifPresent(siteUser -> {
                fieldLookup.setLoginName(siteUser.getUserInfoLoginName());
                fieldLookup.setEmail(siteUser.getUserInfoEmail());
            });
        }
        return fieldLookup;
    }

    private Optional<SPUser> getSourceSiteUser(Integer lookupId) {
        String currentSiteWebUrl = siteWebUrl.get();
        // The site URL is part of the key because the same lookup id refers to different users on
        // different sites.
        String cacheKey = currentSiteWebUrl + "|" + lookupId;
        // ConcurrentHashMap.computeIfAbsent runs the request at most once per key and records
        // nothing when the function throws, so a non-service RuntimeException propagates and the
        // user is requested again next time.
        Optional<SPUser> sourceSiteUser = sourceSiteUsers.computeIfAbsent(cacheKey, key -> {
            try {
                String oData = getSessionFactory()
                        .getGateFactory()
                        .getSharePointApiGate()
                        .getUserFromSiteUserInfoListById(currentSiteWebUrl, String.valueOf(lookupId));
                return Optional.ofNullable(JsonMapper.toSPSiteUser(oData));
            } catch (RuntimeException exception) {
                if (Objects.isNull(SharePointUtils.getSharePointOnlineServiceException(exception))) {
                    throw exception;
                }
                transientSourceSiteUserFailures.add(key);
                return Optional.empty();
            }
        });
        // This check runs on every call, not only on the failing one, so each item that uses the
        // user marks the list incomplete.
        if (transientSourceSiteUserFailures.contains(cacheKey)) {
            markPersonLookupIdentityIncomplete();
        }
        return sourceSiteUser;
    }

    private void saveListItemAdditionalData(PointRow pointRow, SharePointListItemRow row) {
        // Document libraries save neither attachments nor comments. Plain lists save attachments
        // only when the row's attachments flag is set, and comments always.
        if (!isDocumentLibrary()) {
            if (row.isAttachments()) {
                // The attachment handler is shared, so it is initialized with this row's site,
                // list, item and row ids right before it runs.
                sharePointListItemAttachmentBackupHandler.init(
                        this,
                        getSessionFactory(),
                        pointRow,
                        siteWebUrl.get(),
                        sharePointListRow.get().getDisplayName(),
                        row.getExternalSiteId(),
                        row.getExternalListId(),
                        row.getExternalId(),
                        row.getId()
                );
                handleChild(sharePointListItemAttachmentBackupHandler);
            }

            sharePointListItemCommentBackupHandler.init(
                    this,
                    getSessionFactory(),
                    pointRow,
                    siteWebUrl.get(),
                    sharePointListRow.get().getDisplayName(),
                    row.getExternalSiteId(),
                    row.getExternalListId(),
                    row.getExternalId(),
                    row.getId()
            );
            handleChild(sharePointListItemCommentBackupHandler);
        }
    }

    @Override
    protected void notifyDetailedInfoProcessedRow(List<SharePointListItemRow> existingRows) {
        // These overrides add batch sizes to the session's detailed list-item processed and saved
        // counters.
        getSessionFactory().getDetailedListItems().getProcessedCount().addAndGet(existingRows.size());
    }

    @Override
    protected void notifyDetailedInfoProcessed(List<AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow> existingRows) {
        getSessionFactory().getDetailedListItems().getProcessedCount().addAndGet(existingRows.size());
    }

    @Override
    protected void notifyDetailedInfoSaved(List<AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow> newItemAndRows) {
        getSessionFactory().getDetailedListItems().getSavedCount().addAndGet(newItemAndRows.size());
    }

    private String parseValue(String value) {
        return SharePointUtils.parseFieldValue(value);
    }

    @Override
    protected String calcChecksum(SharePointListItemRow row, int[] checkSumIndexes) {
        // Document libraries use the base checksum.
        // Attachment and comment descriptors enter the checksum only on the other path.
        if (isDocumentLibrary()) {
            return super.calcChecksum(row, checkSumIndexes);
        }
        return calcChecksumIncludingAttachmentsAndComments(row, checkSumIndexes);
    }

    protected int getMaxThreadCount() {
        // Thread and parallelism limits come from the SharePoint property holder.
        return sharePointPropertyHolder.getListItemBackupMaxThreadCount();
    }

    protected int getMinItemCountToBeParalleled() {
        return sharePointPropertyHolder.getMinListItemCountToBeParalleled();
    }

    private String calcChecksumIncludingAttachmentsAndComments(SharePointListItemRow row, int[] checkSumIndexes) {
        Set<SharePointListItemAttachmentDescriptor> listItemAttachmentDescriptors = row.isAttachments()
                ? getListItemAttachmentDescriptors(row.getExternalId()) : null;
        Set<SharePointListItemCommentDescriptor> listItemCommentDescriptors = getListItemCommentDescriptors(row.getExternalId());
        // When both descriptor sets are null or empty the result equals the base checksum, so rows
        // without stored descriptors keep their old checksum.
        boolean isAttachments = Objects.nonNull(listItemAttachmentDescriptors) && !listItemAttachmentDescriptors.isEmpty();
        boolean isComments = Objects.nonNull(listItemCommentDescriptors) && !listItemCommentDescriptors.isEmpty();
        String checksum;
        if (isAttachments || isComments) {
            // The row values at the checksum indexes come first, then attachment descriptors, then
            // comment descriptors, and the whole list is hashed together.
            List<Object> objects = RowUtils.convertRowToObjectList(row, checkSumIndexes);
            if (isAttachments) {
                objects.addAll(listItemAttachmentDescriptors);
            }
            if (isComments) {
                objects.addAll(listItemCommentDescriptors);
            }
            checksum = RowUtils.checksum(objects);
        } else {
            checksum = super.calcChecksum(row, checkSumIndexes);
        }
        return checksum;
    }

    private Set<SharePointListItemAttachmentDescriptor> getListItemAttachmentDescriptors(String externalListItemId) {
        // Descriptors are looked up by site URL, a list identity built from the list's display
        // name and external id, and the item's external id.
        return sharePointListItemAttachmentBackupHandler.getListItemAdditionalDataDescriptors(
                siteWebUrl.get(),
                SharePointUtils.getListIdentity(sharePointListRow.get().getDisplayName(), sharePointListRow.get().getExternalId()),
                externalListItemId
        );
    }

    private Set<SharePointListItemCommentDescriptor> getListItemCommentDescriptors(String externalListItemId) {
        return sharePointListItemCommentBackupHandler.getListItemAdditionalDataDescriptors(
                siteWebUrl.get(),
                SharePointUtils.getListIdentity(sharePointListRow.get().getDisplayName(), sharePointListRow.get().getExternalId()),
                externalListItemId
        );
    }

    @Override
    protected void prePostBackupItemsAction(List<AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow> itemAndRows) {
        // The person backfill runs before the unchanged items are handled here. Items that need
        // saving are skipped.
        super.prePostBackupItemsAction(itemAndRows);
        backfillPersonLookupFields(itemAndRows);
        for (AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow itemAndRow : itemAndRows) {
            if (itemAndRow.isNeedToSave()) {
                continue;
            }
            SharePointListItemRow listItemRow = itemAndRow.getRow();
            // For unchanged items in Stream repositories, each stored attachment and each image
            // field is reported to the pipe provider as not changed. Attachments are looked up by
            // the parent point id and this item row's id.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                SharePointListItemAttachmentRow attachmentFilter = new SharePointListItemAttachmentRow();
                attachmentFilter.setPointId(pointRow.getParentId());
                attachmentFilter.setListItemId(listItemRow.getId());
                List<SharePointListItemAttachmentRow> attachmentRows = getSessionFactory().getDaoFactory().getSharePointListItemAttachmentDao().getRows(attachmentFilter);
                for (SharePointListItemAttachmentRow attachmentRow : attachmentRows) {
                    getSessionFactory().getPipeProvider().fileNotChanged(attachmentRow, pointRow, BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);
                }
                itemAndRow.getItem().getFields().values().stream().filter(this::checkImage).forEach(imageField ->
                        getSessionFactory().getPipeProvider().fileNotChanged(SharePointUtils.getImageStub(getSessionFactory(), sharePointListRow.get(), itemAndRow.getItem().getId(), imageField.getName()), pointRow, BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT)
                );
            }
        }
    }

    private void backfillPersonLookupFields(
            List<AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow> itemAndRows
    ) {
        // This runs only when the session requires the backfill for this list. With no field set
        // the list is marked incomplete, since person fields cannot be recognized.
        if (!getSessionFactory().isPersonLookupIdentityBackfillRequired(sharePointListRow.get().getExternalId())) {
            return;
        }
        if (Objects.isNull(fieldSet.get())) {
            markPersonLookupIdentityIncomplete();
            return;
        }
        // Only unchanged items are backfilled; changed items already get their person fields saved
        // through afterRowSaveAction.
        List<AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow> unchangedItems =
                itemAndRows.stream()
                        .filter(itemAndRow -> !itemAndRow.isNeedToSave())
                        .collect(Collectors.toList());
        Map<String, Map<String, SharePointListItemFieldRow>> storedIdentityFields = getStoredPersonLookupIdentityFields(unchangedItems);
        unchangedItems.forEach(itemAndRow -> savePersonLookupFields(
                pointRow,
                itemAndRow.getItem(),
                itemAndRow.getRow(),
                storedIdentityFields.getOrDefault(itemAndRow.getRow().getId(), Collections.emptyMap())
        ));
    }

    private Map<String, Map<String, SharePointListItemFieldRow>> getStoredPersonLookupIdentityFields(
            List<AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow> itemAndRows
    ) {
        // Maps each user column id to its multi-value flag; the map both filters the stored rows
        // and tells hasIdentityForEveryLookup how to parse each value.
        Map<String, Boolean> multiplePersonFields = fieldSet.get().stream()
                .filter(field -> "SP.FieldUser".equals(field.getMetadata().getType()))
                .filter(field -> StringUtils.notEmpty(field.getId()))
                .collect(Collectors.toMap(SPListField::getId, SPListField::isAllowMultiplyValue));
        if (multiplePersonFields.isEmpty()) {
            return Collections.emptyMap();
        }

        Set<String> listItemIds = itemAndRows.stream()
                .map(AbstractListBackupHandler.ItemAndRow::getRow)
                .map(SharePointListItemRow::getId)
                .filter(StringUtils::notEmpty)
                .collect(Collectors.toSet());
        if (listItemIds.isEmpty()) {
            return Collections.emptyMap();
        }

        // When the session supplies point ids, the stored field rows are read from those points;
        // otherwise the plain query by point and item ids is used.
        List<String> pointIds = getSessionFactory().getPersonLookupIdentityPointIds();
        List<SharePointListItemFieldRow> fieldRows = Objects.nonNull(pointIds) && !pointIds.isEmpty()
                ? getSessionFactory().getDaoFactory().getSharePointListItemFieldDao().getListItemFields(pointRow, pointIds, listItemIds)
                : getSessionFactory().getDaoFactory().getSharePointListItemFieldDao().getListItemFields(pointRow, listItemIds);
        // Result: list item id, then column id, then the stored field row. Only user columns whose
        // stored value already identifies every lookup are kept, and on duplicate rows for one
        // item and column the first wins.
        return fieldRows.stream()
                .filter(fieldRow -> multiplePersonFields.containsKey(fieldRow.getExternalListColumnId()))
                .filter(fieldRow -> hasIdentityForEveryLookup(fieldRow.getValue(), multiplePersonFields.get(fieldRow.getExternalListColumnId())))
                .collect(Collectors.groupingBy(
                        SharePointListItemFieldRow::getListItemId,
                        Collectors.toMap(
                                SharePointListItemFieldRow::getExternalListColumnId,
                                fieldRow -> fieldRow,
                                (first, second) -> first
                        )
                ));
    }

    private void savePersonLookupFields(PointRow pointRow, SharePointListItem item, SharePointListItemRow row) {
        // With an empty stored map, every user field that has values is considered for saving.
        savePersonLookupFields(pointRow, item, row, Collections.emptyMap());
    }

    private void savePersonLookupFields(
            PointRow pointRow,
            SharePointListItem item,
            SharePointListItemRow row,
            Map<String, SharePointListItemFieldRow> storedIdentityFields
    ) {
        // Collects the user fields whose current lookup ids differ from an identified stored
        // value. A single-value field needs both its value and LookupId entries, or the list is
        // marked incomplete. updateLookups then drops fields that still lack identity, and
        // whatever remains is saved. personLookupFields is a new map, so the item's own fields
        // stay unchanged.
        List<SPListField> listFields = fieldSet.get();
        if (Objects.isNull(listFields)) {
            markPersonLookupIdentityIncomplete();
            return;
        }

        Map<String, SharePointListItemFieldDescriptor> itemFields = item.getFields();
        Map<String, SharePointListItemFieldDescriptor> personLookupFields = new HashMap<>();
        for (SPListField field : listFields) {
            if (!"SP.FieldUser".equals(field.getMetadata().getType())
                    || hasMatchingStoredIdentity(field, itemFields, storedIdentityFields.get(field.getId()))) {
                continue;
            }

            String key = field.getInternalName();
            String lookupIdKey = key + "LookupId";
            boolean hasValue = itemFields.containsKey(key);
            if (field.isAllowMultiplyValue()) {
                if (hasValue) {
                    personLookupFields.put(key, itemFields.get(key));
                }
                continue;
            }

            boolean hasLookupId = itemFields.containsKey(lookupIdKey);
            if (hasValue != hasLookupId) {
                markPersonLookupIdentityIncomplete();
                continue;
            }
            if (hasValue) {
                personLookupFields.put(key, itemFields.get(key));
                personLookupFields.put(lookupIdKey, itemFields.get(lookupIdKey));
            }
        }
        if (personLookupFields.isEmpty()) {
            return;
        }

        // This can empty the map, because user fields without identity are removed.
        updateLookups(personLookupFields, true);
        if (personLookupFields.isEmpty()) {
            return;
        }

        // The shared field handler is initialized again for this row before saving, as in
        // saveListItemFields.
        sharePointListItemFieldBackupHandler.init(
                this,
                getSessionFactory(),
                pointRow,
                siteWebUrl.get(),
                sharePointListRow.get().getDisplayName(),
                row,
                listFields
        );
        sharePointListItemFieldBackupHandler.saveListItemFields(personLookupFields);
    }

    private boolean hasMatchingStoredIdentity(
            SPListField field,
            Map<String, SharePointListItemFieldDescriptor> itemFields,
            SharePointListItemFieldRow storedField
    ) {
        // Without a stored identified value the field always counts as unmatched, so it is saved
        // again.
        if (Objects.isNull(storedField)) {
            return false;
        }

        String fieldName = field.getInternalName();
        // Single-value fields compare only the current numeric LookupId with the stored lookup id.
        // A missing or non-numeric id counts as unmatched.
        if (!field.isAllowMultiplyValue()) {
            SharePointListItemFieldDescriptor lookupId = itemFields.get(fieldName + "LookupId");
            if (Objects.isNull(lookupId)) {
                return false;
            }
            try {
                Integer currentLookupId = Integer.valueOf(StringUtils.removeDoubleQuotePrefixAndSuffix(lookupId.getValue()));
                SPFieldLookup storedLookup = JsonMapper.toSPLookup(storedField.getValue());
                return Objects.nonNull(storedLookup) && Objects.equals(currentLookupId, storedLookup.getLookupId());
            } catch (NumberFormatException exception) {
                return false;
            }
        }

        SharePointListItemFieldDescriptor currentField = itemFields.get(fieldName);
        if (Objects.isNull(currentField)) {
            return false;
        }
        SPFieldLookup[] currentLookups = JsonMapper.toSPLookupArray(currentField.getValue());
        SPFieldLookup[] storedLookups = JsonMapper.toSPLookupArray(storedField.getValue());
        // Multi-value fields match only with the same length and the same ids in the same order;
        // current ids [3, 5] against stored [5, 3] give false.
        if (Objects.isNull(currentLookups) || Objects.isNull(storedLookups) || currentLookups.length != storedLookups.length) {
            return false;
        }
        for (int index = 0; index < currentLookups.length; index++) {
            SPFieldLookup currentLookup = currentLookups[index];
            SPFieldLookup storedLookup = storedLookups[index];
            if (Objects.isNull(currentLookup)
                    || Objects.isNull(storedLookup)
                    || Objects.isNull(currentLookup.getLookupId())
                    || !Objects.equals(currentLookup.getLookupId(), storedLookup.getLookupId())) {
                return false;
            }
        }
        return true;
    }

    private void markPersonLookupIdentityIncomplete() {
        SharePointListRow listRow = sharePointListRow.get();
        // Without a list row or its external id, the whole session is marked incomplete instead of
        // this list.
        if (Objects.isNull(listRow) || !StringUtils.notEmpty(listRow.getExternalId())) {
            getSessionFactory().markPersonLookupIdentityIncomplete();
            return;
        }
        getSessionFactory().markPersonLookupIdentityIncomplete(listRow.getExternalId());
    }

    @Override
    protected void removeThreadLocalData() {
        // Once these are removed, the helpers read null until init runs again on this thread.
        super.removeThreadLocalData();
        siteWebUrl.remove();
        sharePointListRow.remove();
        fieldSet.remove();
        columnDefinitions.remove();
    }

    @Override
    protected long getItemAndRowSize(AbstractListBackupHandler<SharePointListItem, SharePointListItemRow, SharePointSessionFactory<?, ?>>.ItemAndRow itemAndRow) {
        // The item's size for the base handler's accounting is the stored row's size.
        return itemAndRow.getRow().getSize();
    }

    @Override
    protected void setRowFields(SharePointListItemRow row) {
        super.setRowFields(row);

        // Every row saved by this handler is tied to the current backup point.
        row.setPointId(pointRow.getId());
    }
}
