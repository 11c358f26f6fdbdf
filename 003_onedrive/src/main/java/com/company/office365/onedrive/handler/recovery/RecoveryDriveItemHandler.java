/*
 * Restores one backed-up OneDrive drive item, and for a folder its whole subtree, into a target
 * drive through Microsoft Graph. doHandle first reads the overwrite behaviour. A folder is created
 * or reused, and one child handler is spawned per active child row. A file is either offered to
 * the shared recovery queue, so the upload happens later in executeConcurrentProcess, or uploaded
 * at once. A file upload reads the stored blob, resolves name clashes, sends empty content in one
 * PUT and other content through a chunked upload session, then reads the item back to get its id.
 * After creation, a best-effort SharePoint call restores the original editor, and a callback
 * cached in the session receives the row and the new item.
 */
package com.company.office365.onedrive.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RestUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.core.worker.data.Chunk;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.Folder;
import com.company.office365.onedrive.gate.model.item.UploadItemRequest;
import com.company.office365.onedrive.gate.model.item.UploadRequest;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.FileUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralvidex.nbr.controller.data.ExtendedInfo;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import static com.company.product.util.StringUtils.isEmpty;
import static com.company.product.util.StringUtils.notEmpty;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * The handler result is the id of the restored item in the target drive, or null when the item was
 * skipped or could not be read back. overwriteBehaviour is assigned only in doHandle, so
 * recoverFile and executeConcurrentProcess must run after doHandle on the same instance.
 */
public class RecoveryDriveItemHandler
        extends AbstractHandler<String, OneDriveSessionFactory<?, ?>>
        implements ConcurrentHandler {

    /**
     * The backup row being restored. RENAME changes its name in place, so the upload, the
     * read-back and the transfer callback all use the new name.
     */
    private final DriveItemRow driveItemRow;
    /**
     * Target drive path. The part after its first slash is used as the drive id when the editor is
     * updated.
     */
    private final String driveEid;
    /**
     * Id of the target parent item. The exact value "root" makes getBasePath address the drive
     * root instead of items/<id>.
     */
    private final String itemEid;
    /**
     * When true, a folder handler also loads and restores the folder's active children. Children
     * are always built with true, so the whole subtree is walked.
     */
    private final boolean lastItem;
    private final boolean asyncEnabled;
    /**
     * Receives file handlers when asyncEnabled is set. A handler offered here uploads nothing in
     * doHandle; the upload runs when executeConcurrentProcess is called.
     */
    private final BlockingQueue<RecoveryDriveItemHandler> recoveryQueue;
    private OverwriteBehaviour overwriteBehaviour;

    private static final Gson gson = SerializationUtils.getSharedGsonInstance();
    private static final String marker = "/_layouts/";
    private static final String SP_API_PATH = "_api";

    /**
     * Prefix of a session cache key. It is completed with the scheme and authority of a site to
     * mark a host that answered 401 to the editor update.
     */
    private static final String MODIFIED_BY_UNAUTHORIZED_KEY = "ONE_DRIVE_MODIFIED_BY_UNAUTHORIZED@";

    /**
     * These segments are joined after the site base URL to form the SharePoint REST path that ends
     * in ValidateUpdateListItem.
     */
    private static final String SP_WEB_PATH = "Web";
    private static final String SP_LIST_PATH = "Lists";
    private static final String GUID_PREFIX = "(guid'";
    private static final String END_SUFFIX = "')";
    private static final String SP_ITEM_PATH = "Items";
    private static final String APPLICATION_JSON_ODATA_VERBOSE = "application/json;odata=verbose";

    /**
     * Shorthand constructor with asynchronous file recovery enabled. Folder recovery uses it for
     * every child.
     */
    public RecoveryDriveItemHandler(DriveItemRow driveItemRow,
                                    String driveEid,
                                    String itemEid,
                                    boolean lastItem,
                                    BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
        this(driveItemRow, driveEid, itemEid, lastItem, recoveryQueue, true);
    }

    public RecoveryDriveItemHandler(DriveItemRow driveItemRow,
                                    String driveEid,
                                    String itemEid,
                                    boolean lastItem,
                                    BlockingQueue<RecoveryDriveItemHandler> recoveryQueue,
                                    boolean asyncEnabled) {
        this.driveItemRow = driveItemRow;
        this.driveEid = driveEid;
        this.itemEid = itemEid;
        this.lastItem = lastItem;
        this.recoveryQueue = recoveryQueue;
        this.asyncEnabled = asyncEnabled;
    }

    @Override
    protected String doHandle() {
        // Re-read on every doHandle call. Without this assignment the switch in doRecoverFile
        // would have no value to branch on.
        overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
        // Folders are always handled synchronously, because their new id must exist before
        // children can use it as their parent.
        if (driveItemRow.isContainer()) {
            getSessionFactory().info("Recovery \"{}\" drive item container", driveItemRow.getName());
            DriveItem driveItem = getDriveItem();

            return recoveryFolder(driveItem);
        }

        // OneNote files (.one and .onetoc2) are never uploaded. They return null and are not
        // counted.
        if (isOneNoteItem(driveItemRow)) {
            getSessionFactory().warn("Skip OneNote item: \"{}\"", driveItemRow.getName());
            return null;
        }

        // Returns null here. The item id is produced later by whoever runs the queued handler.
        if (asyncEnabled) {
            getSessionFactory().info("Send \"{}\" drive item to recovery queue", driveItemRow.getName());
            QueueUtils.offer(this, recoveryQueue);
            return null;
        }

        return recoverFile();
    }

    private boolean isOneNoteItem(DriveItemRow driveItemRow) {
        return driveItemRow.getName().endsWith(".one")
                || driveItemRow.getName().endsWith(".onetoc2");
    }

    /**
     * Looks the item up by name under the target parent. Transport failures are retried with
     * growing timeouts and 10 second sleeps. A missing result falls back to listing the parent's
     * children filtered by exact name, and null means the item does not exist.
     */
    private DriveItem getDriveItem() {
        DriveItem driveItem;
        String path = getSearchPath(driveItemRow.getName());

        for (int attempts = 0; ; ) {
            try {
                driveItem = getSessionFactory().getGateFactory().getDriveItemGate()
                        .get(Office365Util.createCriteriaV1(path)
                                .setConnectTimeout(RestUtil.getTimeoutByAttempt(attempts))
                                .setReadTimeout(RestUtil.getTimeoutByAttempt(attempts)));
            } catch (Exception ex) {
                // The counter is checked before it is incremented, so the 22nd consecutive failure
                // throws, after 21 retries.
                if (attempts++ > 20) {
                    throw CommonException.build(ex);
                }

                getSessionFactory().info("Sleep for 10 seconds before retrying get drive item. Attempt: {} ",
                        attempts);
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10L);
                continue;
            }

            // The path lookup found nothing usable, so the children listing is tried once. It
            // reuses the current attempt count for its timeouts.
            if (isNull(driveItem) || isEmpty(driveItem.getId())) {
                try {
                    path = String.join("/", getBasePath(), "children");
                    List<DriveItem> driveItems = getSessionFactory().getGateFactory()
                            .getDriveItemGate().list(
                            Office365Util.createCriteriaV1(path)
                                    .setConnectTimeout(RestUtil.getTimeoutByAttempt(attempts))
                                    .setReadTimeout(RestUtil.getTimeoutByAttempt(attempts))
                                    .setParam("filter", "name eq '" + driveItemRow.getName().replace("'", "''") + "'")
                    );

                    if (driveItems.isEmpty()) {
                        driveItem = null;
                    }
                    else {
                        driveItem = driveItems.get(0);
                    }
                } catch (Exception ex) {
                    // Any failure of the fallback listing is treated as "not found" rather than
                    // propagated.
                    driveItem = null;
                }
            }
            break;
        }
        return driveItem;
    }

    /**
     * For driveEid "drives/d1", itemEid "root" and name "a.txt", this yields
     * "drives/d1/root:/a.txt:".
     */
    private String getSearchPath(String driveItemName) {
        return String.join("/", getBasePath() + ":", driveItemName + ":");
    }

    /**
     * For itemEid "root" this gives "drives/d1/root"; any other id gives "drives/d1/items/<id>".
     */
    private String getBasePath() {
        return String.join("/", driveEid, itemEid.equals("root") ? itemEid : String.join("/", "items", itemEid));
    }

    /**
     * Creates the folder only when the lookup found none. An existing folder is reused whatever
     * overwriteBehaviour says, so its contents are merged rather than replaced.
     */
    private String recoveryFolder(DriveItem driveItem) {
        getSessionFactory().log("recovery container", driveItemRow);

        if (isNull(driveItem) || isEmpty(driveItem.getId())) {
            UploadItemRequest folderRequest = new UploadItemRequest();
            folderRequest.setName(driveItemRow.getName());
            folderRequest.setFolder(new Folder());

            // Unlike getBasePath, this always uses the items/<id> form, including when itemEid is
            // "root".
            String path = String.join("/", getDriveItemPath(), "children");

            GateCriteria criteria = Office365Util.createCriteriaV1(path)
                    .setBody(folderRequest, BodyFormat.OBJECT);

            try {
                driveItem = getSessionFactory().getGateFactory().getDriveItemGate()
                        .createFolder(criteria);
                updateModifiedBy(driveItem);
            } catch (CommonException ex) {
                // A conflict means the folder appeared between the lookup and the create. It is
                // read again, and only a null read-back is fatal.
                if (Objects.equals(ExceptionCode.CONFLICT, ex.getCode())) {
                    getSessionFactory().info("Conflict create resource \"{}\"", ex.getMessage());
                    driveItem = getDriveItem();

                    if (isNull(driveItem)) {
                        throw CommonException.build("The resource exists but cannot be obtained", ex);
                    }
                } else {
                    throw ex;
                }
            }
            // A folder is counted as processed only when this handler created it, or found it
            // after a conflict. A folder that already existed is not counted.
            getSessionFactory().getDetailedFolders().getProcessedCount().incrementAndGet();
        }

        // Children are loaded from the current source savepoint by this row's id.
        if (lastItem) {
            PointRow currentSP = RepositoryUtil.getSourceSavepoint(getSessionFactory());
            List<DriveItemRow> driveItemRows = getSessionFactory().getDaoFactory()
                    .getDriveItemDao()
                    .getActiveItemRows(currentSP, driveItemRow.getId());
            if (!driveItemRows.isEmpty()) {
                // Stream repositories get every needed blob prepared in one batch. Each non-empty
                // file contributes one name per chunk, so two files with 3 and 1 chunks give 4
                // names. Folders, rows without a chunk count and confirmed-empty files add none.
                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                    List<String> rowIds = new ArrayList<>();
                    for (DriveItemRow driveItemRow : driveItemRows) {
                        if (!driveItemRow.isContainer() && !isNull(driveItemRow.getChunkCount())
                                && !OneDriveUtil.isConfirmedEmptyFile(driveItemRow)) {
                            for (int i = 1; i <= driveItemRow.getChunkCount(); i++) {
                                rowIds.add(getSessionFactory().getDaoFactory().getFileDao()
                                        .getBlobFileName(OneDriveUtil.stubDriveItem(getSessionFactory(), driveItemRow, i)));
                            }
                        }
                    }
                    if (!rowIds.isEmpty()) {
                        getSessionFactory().getDaoFactory().getFileDao()
                                .prepareFiles(rowIds, currentSP, BlobPrefix.OFFICE365_DRIVE_ITEM);
                    }
                }
                for (DriveItemRow driveItemRow : driveItemRows) {
                    // Children are restored under the id of the folder just created or found, not
                    // under this handler's parent.
                    handleChild(new RecoveryDriveItemHandler(driveItemRow, driveEid, driveItem.getId(), true, recoveryQueue));
                }
            }
        }

        // An optional consumer that an outer process may cache in the session. It is told about
        // every restored folder and file.
        Consumer<Pair<DriveItemRow, DriveItem>> data = getSessionFactory()
                .peekCachedValue("transferCallBackFunction");
        if (nonNull(data)) {
            data.accept(Pair.of(driveItemRow, driveItem));
        }

        return driveItem.getId();
    }

    private String getDriveItemPath() {
        return getDriveItemPath(itemEid);
    }

    /**
     * A path-too-long failure is reported as ignorable, so such an item need not fail the run.
     */
    @Override
    public boolean isIgnorableException(CommonException exception) {
        return isPathIsTooLongException(exception);
    }

    private boolean isPathIsTooLongException(CommonException exception) {
        return exception.getCode() == ExceptionCode.PATH_IS_TOO_LONG;
    }

    public boolean asyncEnabled() {
        return asyncEnabled;
    }

    @Override
    public void executeConcurrentProcess() {
        recoverFile();
    }

    /**
     * A LOCKED failure is rethrown with the drive-item-locked error id, keeping the LOCKED code
     * and the original cause. All other failures pass through unchanged.
     */
    public String recoverFile() {
        try {
            return doRecoverFile();
        } catch (CommonException ex) {
            if (ex.getCode() == ExceptionCode.LOCKED) {
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.DRIVE_ITEM_LOCKED.getCode())
                        .setCode(ExceptionCode.LOCKED)
                        .setCause(ex)
                        .build();
            }

            throw ex;
        }
    }

    private String doRecoverFile() {
        getSessionFactory().isAborted();
        DriveItem driveItem = getDriveItem();

        getSessionFactory().log("recovery item", driveItemRow);

        // The overwrite policy matters only when an item with the same name already exists under
        // the target parent.
        if (nonNull(driveItem) && notEmpty(driveItem.getId())) {
            switch (overwriteBehaviour) {
                // Keeps the existing item and returns its id. Nothing is uploaded or counted, and
                // the callback is not invoked.
                case SKIP: {
                    getSessionFactory().info("Skip item!");
                    return driveItem.getId();
                }
                // Deletes the existing item by id, then falls through to a normal upload.
                case OVERWRITE: {
                    getSessionFactory().info("Remove item!");
                    GateCriteria criteria =
                            Office365Util.createCriteriaV1(getDriveItemPath(driveItem.getId()));

                    getSessionFactory().getGateFactory().getDriveItemGate().remove(criteria);
                }
                break;
                // Only the part before the last dot is renamed, then the extension is re-appended.
                // For "report.v2.pdf", the base "report.v2" is passed to Office365Util.rename and
                // ".pdf" is added back. A name without a dot gets no extension.
                case RENAME: {
                    String name = driveItemRow.getName();
                    if (name.contains(".")) {
                        name = name.substring(0, name.lastIndexOf("."));
                    }

                    String newName = Office365Util.rename(name, 511);
                    if (driveItemRow.getName().contains(".")) {
                        newName = newName + driveItemRow.getName().substring(driveItemRow.getName().lastIndexOf("."));
                    }

                    // Colons are replaced because the upload paths use ':' to delimit the item
                    // name.
                    newName = newName.replace(":", "-");
                    getSessionFactory().info("Rename item \"{}\" => \"{}\"!", driveItemRow.getName(), newName);
                    driveItemRow.setName(newName);
                }
                break;
            }
        }

        // The recovery point of this row is loaded by id, because the blob lookup needs the full
        // point row.
        PointRow pointFilter = new PointRow();
        pointFilter.setId(driveItemRow.getPointId());
        PointRow pointRow = getSessionFactory().getDaoFactory()
                .getPointDao().get(pointFilter);

        // Confirmed-empty files have no blob. A fresh temporary file stands in for them, and the
        // finally block deletes it.
        boolean useEmptyFile = nonNull(driveItemRow.getChunkCount()) && OneDriveUtil.isConfirmedEmptyFile(driveItemRow);
        File file = useEmptyFile ? FileUtils.createTempFile() : getBlobFile(pointRow);
        try {

            // A missing blob file is skipped with a warning and returns null. The finally block
            // still runs first.
            if (!file.exists()) {
                getSessionFactory().warn("Zero file content size \"{}\"", driveItemRow.getName());
                return null;
            }

            // Empty content is sent in a single PUT. Anything else goes through an upload session.
            if (0 == file.length()) {
                uploadCurrentItemFileZero(file);
            } else {
                uploadCurrentItem(file);
            }
        } finally {
            if (useEmptyFile) {
                try {
                    FileUtils.delete(file);
                } catch (CommonException ex) {
                    CommonException.ignore(ex);
                    getSessionFactory().warn("Cannot remove temporary file \"{}\"", file.getAbsolutePath());
                }
            }
        }

        // Blobs prepared for this row are released once the upload has finished.
        RepositoryUtil.deletedPreparedBlobs(getSessionFactory(), Collections.singletonList(driveItemRow),
                BlobPrefix.OFFICE365_DRIVE_ITEM);
        // Neither upload path returns the created item, so it is read back to obtain its id. A
        // null read-back returns null, and no count or editor update happens.
        driveItem = getDriveItem();

        if (isNull(driveItem)) {
            return null;
        }

        updateModifiedBy(driveItem);

        getSessionFactory().getDetailedFiles().getProcessedCount().incrementAndGet();

        Consumer<Pair<DriveItemRow, DriveItem>> data = getSessionFactory()
                .peekCachedValue("transferCallBackFunction");
        if (nonNull(data)) {
            data.accept(Pair.of(driveItemRow, driveItem));
        }

        return driveItem.getId();
    }

    /**
     * Best-effort copy of the backed-up editor onto the restored item through the SharePoint REST
     * API. Every missing precondition ends the method quietly with a debug message, and call
     * failures are only logged, so recovery never fails here.
     */
    private void updateModifiedBy(DriveItem driveItem) {
        // The update is attempted only when the session has a client certificate.
        if (SessionUtil.getClientCertificate(getSessionFactory()).length == 0) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to non certificate authorization");
            return;
        }

        if (isEmpty(driveItemRow.getModifiedBy())) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to undefined user");
            return;
        }

        // The download URL is preferred over the web URL as the source of the site address.
        String siteWebUrl = CommonUtils.valueOrDefault(driveItem.getDownloadUrl(), driveItem.getWebUrl());
        if (isEmpty(siteWebUrl)) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'SiteWebUrl', DriveItem: \"{}\"", driveItem);
            return;
        }

        String baseUrl = OneDriveUtil.extractBaseUrl(siteWebUrl).orElse(null);
        if (isEmpty(baseUrl)) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'BaseUrl', SiteWebUrl: \"{}\"", siteWebUrl);
            return;
        }

        // The scheme and authority form both the token resource for the call and the key for the
        // per-host refusal cache.
        URI uri = URI.create(siteWebUrl);
        String resource = uri.getScheme() + "://" + uri.getAuthority();
        String unauthorizedKey = MODIFIED_BY_UNAUTHORIZED_KEY + resource;
        if (nonNull(getSessionFactory().peekCachedValue(unauthorizedKey))) {
            getSessionFactory().debug("Skip update 'ModifiedBy' for \"{}\": \"{}\" refused it earlier in this recovery",
                    driveItemRow.getName(), resource);
            return;
        }

        // For driveEid "drives/d1" this gives "d1". A driveEid without a slash gives an empty id
        // and skips the update.
        String driveId = org.apache.commons.lang3.StringUtils.substringAfter(driveEid, "/");
        if (isEmpty(driveId)) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'ExternalDriveId', DriveEid: \"{}\"", driveEid);
            return;
        }

        // The SharePoint list id must already be cached in the session under the drive id;
        // otherwise the update is skipped.
        String listId = getSessionFactory().peekCachedValue(driveId);
        if (isEmpty(listId)) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'ListId'");
            return;
        }

        DriveItem listItem = OneDriveUtil.getDriveItemAsList(getSessionFactory(), driveId, driveItem);
        if (isNull(listItem) || isEmpty(listItem.getId())) {
            getSessionFactory().debug("Skip update 'ModifiedBy' due to empty 'DriveItem'");
            return;
        }

        // A single form value sets the Editor field to the backed-up user's login.
        // bNewDocumentUpdate is set to true.
        JsonObject userPart = new JsonObject();
        userPart.addProperty("FieldName", "Editor");
        userPart.addProperty("FieldValue", "[{'Key':'i:0#.f|membership|" + driveItemRow.getModifiedBy() + "'}]");

        JsonArray values = new JsonArray();
        values.add(userPart);

        JsonObject bodyBasePart = new JsonObject();
        bodyBasePart.add("formValues", values);
        bodyBasePart.addProperty("bNewDocumentUpdate", true);

        // Verbose OData JSON headers are used. Fail-fast on 401 lets the status branch below see
        // UNAUTHORIZED rather than having the call retried.
        GateCriteria criteria = GateCriteria.create(String.join("/",
                        baseUrl,
                        SP_API_PATH,
                        SP_WEB_PATH,
                        SP_LIST_PATH + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                        SP_ITEM_PATH + StringUtils.wrapRoundBrackets(listItem.getId()),
                        "ValidateUpdateListItem"
                ))
                .setHeader(HttpHeaders.ACCEPT_CHARSET, StandardCharsets.UTF_8.displayName())
                .setHeader(HttpHeaders.CONTENT_TYPE, APPLICATION_JSON_ODATA_VERBOSE)
                .setHeader(HttpHeaders.ACCEPT, APPLICATION_JSON_ODATA_VERBOSE)
                .setBody(gson.toJson(bodyBasePart), BodyFormat.JSON)
                .setResource(resource)
                .setFailFastOnUnauthorized(true);

        try {
            ResponseEntity<Object> responseEntity = getSessionFactory().getGateFactory()
                    .getSystemGate().post(criteria, Object.class);
            HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();
            if (Objects.equals(HttpStatus.OK, statusCode)) {
                getSessionFactory().info("Successfully updated 'ModifyBy' for \"{}\"", driveItemRow.getName());
            } else if (Objects.equals(HttpStatus.UNAUTHORIZED, statusCode)) {
                // Cache the rejection so the SharePoint update is not attempted again for every further file
                // of this recovery on the same resource.
                getSessionFactory().putCachedValue(unauthorizedKey, Boolean.TRUE);
                getSessionFactory().warn("Cannot update 'ModifyBy' for \"{}\": \"{}\" answered 401 with a refreshed token. " +
                        "The app likely lacks the SharePoint Online application permission \"Sites.FullControl.All\"; " +
                        "'Modified By' is not restored for the rest of this recovery.",
                        driveItemRow.getName(), resource);
            } else {
                getSessionFactory().warn("Cannot update 'ModifyBy' for \"{}\", status \"{}\"",
                        driveItemRow.getName(), statusCode);
            }
        } catch (Exception ex) {
            CommonException.ignore(ex);
            getSessionFactory().warn("Cannot update 'ModifyBy' for \"{}\": {}", driveItemRow.getName(), ex.getMessage());
        }
    }

    /**
     * Rows without a chunk count are fetched as one file by the file DAO. Chunked rows are first
     * prepared, and then their file is addressed directly under the stream blob path, the
     * corrected drive-item prefix and the blob file name.
     */
    private File getBlobFile(PointRow pointRow) {
        File file;
        if (isNull(driveItemRow.getChunkCount())) {
            file = getSessionFactory().getDaoFactory().getFileDao()
                    .getFile(driveItemRow, pointRow, BlobPrefix.OFFICE365_DRIVE_ITEM);
        } else {
            OneDriveUtil.prepareBlobsForRows(getSessionFactory(), Collections.singletonList(driveItemRow), pointRow);
            file = new File(String.join("/",
                    SaaS2StreamUtils.getBlobPath(getSessionFactory()),
                    StringUtils.getCorrectedBlobPrefix(BlobPrefix.OFFICE365_DRIVE_ITEM.getPrefix()),
                    getSessionFactory().getDaoFactory().getFileDao()
                            .getBlobFileName(driveItemRow)));
        }
        return file;
    }

    /**
     * Always uses the items/<id> form. doRecoverFile uses it to delete the existing item by its
     * id.
     */
    private String getDriveItemPath(String driveItemEid) {
        return String.join("/", driveEid, "items", driveItemEid);
    }

    /**
     * Uploads non-empty content through a Graph upload session. The DAO reads the file and passes
     * its bytes to a callback that sends each chunk to the session URL.
     */
    private void uploadCurrentItem(File file) {
        long totalSize = file.length();

        ODataType systemInfo = new ODataType();
        systemInfo.setType("microsoft.graph.fileSystemInfo");

        UploadItemRequest itemRequest = new UploadItemRequest();
        itemRequest.setName(driveItemRow.getName());
        itemRequest.setFileSystemInfo(systemInfo);

        UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.setItem(itemRequest);

        // The same criteria object is reused across attempts. Only its timeouts are reset on each
        // pass.
        GateCriteria criteria = Office365Util.createCriteriaV1(
                        String.join("/", getBasePath() + ":", driveItemRow.getName() + ":", "createUploadSession")
                )
                .setBody(uploadRequest, BodyFormat.OBJECT)
                .setHttpMethod(HttpMethod.PUT);

        // Each pass opens a new upload session and re-reads the file from the start with a new
        // Chunk. A retry therefore restarts the upload rather than resuming it.
        for (int attempts = 0, invalidResponseAttempts = 0; ; ) {

            UploadSessionResponse uploadSession = getSessionFactory().getGateFactory()
                    .getDriveItemGate()
                    .createUploadSession(criteria.setConnectTimeout(RestUtil.getTimeoutByAttempt(attempts))
                            .setReadTimeout(RestUtil.getTimeoutByAttempt(attempts)));

            // Default chunk size is 64 MiB
            long chunkSize = Math.min(ApplicationContextProvider.getLongEnvironmentProperty(
                            "odRecoveryChunkSize", 67108864L), driveItemRow.getSize());

            Chunk chunk = new Chunk(totalSize, chunkSize);

            Consumer<byte[]> callback = configUploadCallback(chunk, uploadSession.getUploadUrl());

            try {
                try (InputStream is = Files.newInputStream(file.toPath())) {
                    getSessionFactory().getDaoFactory().getFileDao().readTo(is, callback);
                } catch (Exception ex) {
                    throw CommonException.build(ex);
                }
            } catch (CommonException ex) {
                // RESOURCE_MODIFIED always restarts the loop, with no limit. PARSE restarts while
                // its counter, checked before incrementing, is at most 100. That allows 101
                // restarts, and the 102nd PARSE skips the item without failing.
                if (Stream.of(ExceptionCode.PARSE, ExceptionCode.RESOURCE_MODIFIED)
                        .anyMatch(code -> Objects.equals(code, ex.getCode()))) {
                    getSessionFactory().info("Endless repetition: {}", ex.getMessage());
                    if (!Objects.equals(ExceptionCode.PARSE, ex.getCode()) || invalidResponseAttempts++ <= 100) {
                        continue;
                    }
                    getSessionFactory().warn("Skip item because all attempts return an incorrect response \"{}\"",
                            driveItemRow.getName());
                    return;
                }
                // A Graph general exception is not retried. It becomes a notification warning
                // carrying the item id, path and message, and the item is skipped.
                if (!ex.getMessage().contains("generalException - General exception while processing")) {
                    // ITEM_NOT_FOUND is retried up to 20 times with 10 second sleeps. Any other
                    // code, or a 21st not-found, is rethrown.
                    if (attempts++ < 20 && Objects.equals(ex.getCode(), ExceptionCode.ITEM_NOT_FOUND)) {
                        getSessionFactory().info("Sleep for 10 seconds before retrying upload current item. Attempt: {} ",
                                attempts);
                        ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10L);
                        continue;
                    }
                    throw ex;
                }
                getSessionFactory().addWarning(NotificationService.ID.error390, new ExtendedInfo()
                        .setInternalId(driveItemRow.getExternalId())
                        .setLocation(String.join("/",
                                getBasePath() + ":", driveItemRow.getName() + ":", "createUploadSession"))
                        .setSourceObject(driveItemRow.getName())
                        .setSystemErrorCode(NotificationService.ID.error390.name())
                        .setErrorDescription(ex.getMessage())
                );
                getSessionFactory().warn("Skip item because all attempts return an incorrect response \"{}\"",
                        driveItemRow.getName());
                return;
            }
            break;
        }
    }

    /**
     * Sends the empty file as the body of a PUT to the item's content path. Any non-null response
     * is only logged as a zero-size warning, and the method returns nothing either way.
     */
    private void uploadCurrentItemFileZero(File file) {
        GateCriteria criteria =
                Office365Util.createCriteriaV1(
                                String.join("/", getBasePath() + ":", driveItemRow.getName() + ":", "content")
                        )
                        .setBody(file, BodyFormat.FILE)
                        .setHttpMethod(HttpMethod.PUT);

        UploadSessionResponse uploadSession = getSessionFactory().getGateFactory()
                .getDriveItemGate()
                .createUploadSession(criteria);

        if (nonNull(uploadSession)) {
            getSessionFactory().warn("Zero file content size \"{}\"", driveItemRow.getName());
            return;
        }
    }

    /**
     * The returned callback keeps shared state across calls: the Chunk tracks the current start
     * offset and total size for the session. Each call sends one block of data at that offset.
     */
    private Consumer<byte[]> configUploadCallback(Chunk chunk, String uploadUrl) {
        return data -> {

            // Empty data and a zero chunk size are ignored, and the offset does not move.
            if (data.length == 0 || chunk.getChunkSize() == 0) {
                return;
            }

            boolean uploaded = false;

            // Up to 5 tries per block. Only the "Unauthorized" answer consumes a try, and each
            // such answer sleeps 10 seconds before the next.
            int attempts = 5;
            do {
                String nextExpectedRanges = getSessionFactory().getGateFactory()
                        .getDriveItemGate()
                        .upload(uploadUrl, chunk.getStart(), data, chunk.getTotalSize());

                // A null answer and any answer other than "Unauthorized" both count as accepted.
                if (nonNull(nextExpectedRanges)) {
                    if ("Unauthorized".equals(nextExpectedRanges)) {
                        getSessionFactory().info("Cannot upload chunk for \"{}\". Range \"{}\". (HTTP {})",
                                driveItemRow.getName(), chunk.getAsRange(), "401");
                        getSessionFactory().info("Sleep for 10 seconds before retrying upload chunk. Attempt: {} ",
                                attempts);
                        ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10L);
                        attempts--;
                    } else {
                        getSessionFactory().info("Processed driveItem \"{}\". Range \"{}\". Chunk size: \"{}\"",
                                driveItemRow.getName(), chunk.getAsContentRange(), chunk.getChunkSize());
                        uploaded = true;
                    }
                } else {
                    uploaded = true;
                }
            } while (!uploaded && attempts != 0);

            // The chunk advances only after an accepted block. After 5 unauthorized answers the
            // callback throws without advancing.
            if (uploaded) {
                chunk.next();
            } else {
                throw CommonException.build(new IllegalStateException("Cannot upload chunk for \""
                        + driveItemRow.getName() + "\". Range \"" + chunk.getAsRange() + "\". (HTTP 401)"));
            }
        };
    }
}
