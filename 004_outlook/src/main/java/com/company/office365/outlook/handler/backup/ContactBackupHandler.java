/*
 * Backs up the contacts of one mailbox, folder by folder, and moves each saved contact's photo
 * through a three-stage background pipeline. voidHandle starts one worker per stage, then runs
 * backupItems inside a transaction. backupItems pages through stored contact folders, reads each
 * folder's contacts from the remote service, skips unchanged ones on incremental points, saves
 * contact blobs and rows, and queues a photo request per saved contact. Photo requests go from
 * loaderQueue to the batch loader, then to contentQueue for the stream loader, then to
 * contentSaveQueue for the blob saver. Removed contacts and skipped folders are recorded in shared
 * maps and used once all stages finish.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.VoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.process.ProcessHolder;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.ProcessUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.BatchResponse;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Photo;
import com.company.office365.outlook.handler.backup.worker.ContentLoader;
import com.company.office365.outlook.handler.backup.worker.DataLoader;
import com.company.office365.outlook.handler.backup.worker.OidSaver;
import com.company.office365.outlook.util.ContactWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class ContactBackupHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    /**
     * Page size used when reading stored folder rows; backupItems advances its offset by this
     * value, so offsets run 0, 500, 1000 and so on.
     */
    protected final int folderLimit = 500;

    /**
     * Page size requested from the remote contact listing through the Prefer header.
     */
    protected final int contactLimit = 500;

    /**
     * First pipeline stage: photo-metadata requests registered by backupItems, each paired with
     * the contact row they belong to; bounded to 200 entries.
     */
    protected BlockingQueue<ProcessHolder<Pair<GateCriteria, ContactRow>, Photo>> loaderQueue = new LinkedBlockingQueue<>(200);

    /**
     * Second stage: raw photo content requests built by the photo loader's complete callback;
     * bounded to 200 entries.
     */
    protected BlockingQueue<ProcessHolder<Pair<GateCriteria, ContactRow>, InputStream>> contentQueue = new LinkedBlockingQueue<>(200);

    /**
     * Third stage: loaded photo streams waiting to be written as blobs; bounded to 100 entries.
     */
    protected BlockingQueue<ProcessHolder<ContactRow, InputStream>> contentSaveQueue = new LinkedBlockingQueue<>(100);

    protected PointRow pointRow;

    protected FolderType folderType;
    /**
     * Contacts found missing from the source, keyed by external id; insertion order is kept so
     * notifications follow discovery order.
     */
    protected final Map<String, ContactRow> removedContacts = new LinkedHashMap<>();
    /**
     * Maps a contact external id to the folder ids in which its removal is not yet certain; an
     * entry is dropped once its set becomes empty.
     */
    protected final Map<String, Set<String>> uncertainContactFolderIds = new HashMap<>();
    /**
     * Folder ids where at least one contact was skipped as corrupted; contacts in these folders
     * are never marked deleted, and a non-empty set is passed to the removal-withholding check.
     */
    protected final Set<String> unsafeContactFolderIds = new HashSet<>();

    /**
     * Column indexes handed to OutlookUtil.showDifference when comparing previous and new contact
     * rows on incremental points.
     */
    static public final int[] CONTACT_CHECKSUM_INDEXES =
            new int[]{ContactRow.EXTERNAL_ID_INDEX, ContactRow.MODIFIED_INDEX, ContactRow.CHANGE_KEY_INDEX,
                    ContactRow.EMAIL_ADDRESS_INDEX, ContactRow.FOLDER_ID_INDEX};

    /**
     * folderType selects which stored folder ids form the filter for previous backups in
     * backupItems.
     */
    public ContactBackupHandler(PointRow pointRow, FolderType folderType) {
        this.pointRow = pointRow;
        this.folderType = folderType;
    }

    /**
     * Workers are started before the backup so the bounded queues drain while backupItems fills
     * them. If the backup throws, all three queues are cleared so workers do not process leftover
     * requests, and the error is rethrown wrapped. waitComplete runs in both cases.
     * notifyRemovedContent runs only after a successful backup, because the rethrown error skips
     * it.
     */
    @Override
    protected void voidHandle() {
        getSessionFactory().getDetailedContacts().started();
        getSessionFactory().getDetailedContactAttachments().started();
        AtomicBoolean finished = new AtomicBoolean(false);
        List<Future<?>> photoFutures = createPhotoFutures(finished);
        AtomicBoolean photoFinished = new AtomicBoolean(false);
        List<Future<?>> contentFutures = createContentLoaderFutures(photoFinished);
        final AtomicBoolean oidFinished = new AtomicBoolean(false);
        List<Future<?>> oidFutures = createOidFutures(oidFinished);
        try {
            TransactionalProvider.wrap(
                    () -> backupItems(null), getSessionFactory());
        } catch (Throwable th) {
            loaderQueue.clear();
            contentQueue.clear();
            ProcessHolder.closeResults(contentSaveQueue, getSessionFactory());
            throw CommonException.build(th);
        } finally {
            waitComplete(finished, photoFutures, photoFinished, contentFutures, oidFinished, oidFutures);
        }
        notifyRemovedContent();
    }

    /**
     * Removal notifications apply only to stream repositories; for any other repository the
     * recorded removals and uncertain entries are discarded. Otherwise it waits for pending row
     * saves of this session, lets OutlookUtil.withholdRemovals decide whether the recorded
     * removals must be dropped (for example when a folder was marked unsafe), then notifies each
     * candidate drained from the DAO, the recorded removals and the uncertain external ids.
     */
    protected void notifyRemovedContent() {
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            removedContacts.clear();
            uncertainContactFolderIds.clear();
            return;
        }
        ApplicationContextProvider.getBean(RowSaverProcess.class).await(getSessionFactory());
        if (OutlookUtil.withholdRemovals(getSessionFactory(), !unsafeContactFolderIds.isEmpty(),
                removedContacts.size(), "contacts")) {
            removedContacts.clear();
        }
        for (ContactRow contactRow : OutlookUtil.drainRemovableCandidates(
                getSessionFactory(), pointRow, getSessionFactory().getDaoFactory().getContactDao(),
                new ContactRow(), ContactRow.EXTERNAL_ID_INDEX, ContactRow.FOLDER_ID_INDEX,
                ContactRow.POINT_ID_INDEX, ContactRow.STATUS_INDEX,
                removedContacts, uncertainContactFolderIds.keySet())) {
            OutlookUtil.notifyRemovedContact(getSessionFactory(), pointRow, contactRow);
        }
    }

    /**
     * Stores only id, external id and folder id, so the full row received from the DAO is not held
     * in the map. A second removal with the same external id replaces the earlier entry.
     */
    protected void recordRemovedContact(ContactRow contactRow) {
        ContactRow candidate = new ContactRow();
        candidate.setId(contactRow.getId());
        candidate.setExternalId(contactRow.getExternalId());
        candidate.setFolderId(contactRow.getFolderId());
        removedContacts.put(candidate.getExternalId(), candidate);
    }

    /**
     * A confirmed removal is both recorded and taken out of the uncertain set for that folder.
     */
    protected void recordConfirmedRemovedContact(ContactRow contactRow) {
        recordRemovedContact(contactRow);
        clearUncertainContact(contactRow.getFolderId(), contactRow.getExternalId());
    }

    /**
     * One external id can be uncertain in several folders at once, hence a set of folder ids per
     * key.
     */
    protected void markUncertainContact(String folderId, String externalId) {
        uncertainContactFolderIds.computeIfAbsent(externalId, key -> new HashSet<>()).add(folderId);
    }

    /**
     * Unknown external ids are ignored. Removing the last folder id removes the whole key, so
     * uncertainContactFolderIds.keySet() only holds contacts that are still uncertain somewhere.
     */
    protected void clearUncertainContact(String folderId, String externalId) {
        Set<String> folderIds = uncertainContactFolderIds.get(externalId);
        if (folderIds != null) {
            folderIds.remove(folderId);
            if (folderIds.isEmpty()) {
                uncertainContactFolderIds.remove(externalId);
            }
        }
    }

    /**
     * Shuts the pipeline down stage by stage: each flag tells a stage that its input will get no
     * more items, and the next flag is set only after the previous stage's futures complete.
     * Nested finally blocks make sure every downstream flag is set and waited on even when an
     * upstream wait throws. The contact counters are finished after the content loaders end, the
     * attachment counters after the savers end.
     */
    protected void waitComplete(AtomicBoolean finished, List<Future<?>> photoFutures, AtomicBoolean photoFinished, List<Future<?>> contentFutures, AtomicBoolean oidFinished, List<Future<?>> oidFutures) {
        finished.set(true);
        try {
            getSessionFactory().info("Waiting finished photo loader...");
            ThreadUtils.waitCompleteFutures(photoFutures);
        } finally {
            photoFinished.set(true);
            try {
                getSessionFactory().info("Waiting finished photo content loader...");
                ThreadUtils.waitCompleteFutures(contentFutures);
                getSessionFactory().getDetailedContacts().finished();
            } finally {
                oidFinished.set(true);
                getSessionFactory().info("Waiting finished photo content saver...");
                ThreadUtils.waitCompleteFutures(oidFutures);
                getSessionFactory().getDetailedContactAttachments().finished();
            }
        }
    }

    /**
     * Starts one batch loader worker (the loop runs once, so its name ends in _0) that reads photo
     * metadata requests from loaderQueue until finished is set and the queue drains.
     */
    protected List<Future<?>> createPhotoFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            Future<?> future = SessionUtil.async(new DataLoader<Photo, ContactRow, OutlookSessionFactory<?, ?>>(Office365Util.createCriteriaV1Batch(),
                    getSessionFactory(),
                    loaderQueue,
                    finished
            ) {

                // A 404 means the contact has no photo: a zero-length photo blob is saved for the
                // contact and the response counts as handled. Any other status counts the photo as
                // discovered and is not ignored.
                @Override
                protected boolean ignoreResponse(final HttpStatus response, final ProcessHolder<Pair<GateCriteria, ContactRow>, Photo> holder) {
                    if (Objects.equals(response, HttpStatus.NOT_FOUND)) {
                        ContactRow contactRow = holder.getHolder().getRight();
                        getSessionFactory().getDaoFactory().getFileDao().save("".getBytes(), pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                        return true;
                    }
                    getSessionFactory().getDetailedContactAttachments().getDiscoveredCount().incrementAndGet();
                    return false;
                }

                @Override
                protected ParameterizedTypeReference<BatchResponse<Photo>> getBatchResponseType() {
                    return new ParameterizedTypeReference<BatchResponse<Photo>>() {
                    };
                }

                // Turns the metadata request into a content request: everything up to and
                // including the first slash of the path is dropped and "$value" appended. For
                // example "a/b/photo" becomes "b/photo/$value"; a path without a slash is kept
                // whole because indexOf returns -1.
                @Override
                protected void complete(ProcessHolder<Pair<GateCriteria, ContactRow>, Photo> holder) {
                    String path = holder.getHolder().getLeft().getPath();
                    ProcessUtil.register(Office365Util.createCriteriaV1(String.join("/", path.substring(path.indexOf("/") + 1), "$value")), holder.getHolder().getRight(), contentQueue);
                }
            }, DataLoader.class.getSimpleName() + "Photo_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * Starts one content loader that moves photo streams from contentQueue to contentSaveQueue
     * until finished is set.
     */
    protected List<Future<?>> createContentLoaderFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            Future<?> future = SessionUtil.async(new ContentLoader<>(getSessionFactory(),
                    contentQueue,
                    contentSaveQueue,
                    finished), ContentLoader.class.getSimpleName() + "Photo_" + i);
            futures.add(future);
        }
        return futures;
    }

    /**
     * Starts one saver that writes each loaded photo stream as the contact's photo blob until
     * finished is set.
     */
    protected List<Future<?>> createOidFutures(AtomicBoolean finished) {
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            Future<?> referenceFuture = SessionUtil.async(new OidSaver<InputStream, ContactRow>(getSessionFactory(),
                            contentSaveQueue,
                            finished) {

                        @Override
                        protected void save(ProcessHolder<ContactRow, InputStream> holder) {
                            ContactRow contactRow = holder.getHolder();
                            ContactBackupHandler.this.getSessionFactory().log("save content", contactRow);
                            try (InputStream is = holder.getResult()) {
                                long start = DatetimeUtils.nowMillis();
                                ContactBackupHandler.this.getSessionFactory().getDaoFactory().getFileDao().save(is, pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                                ContactBackupHandler.this.getSessionFactory().log(String.format("save content [%s]", ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start)), contactRow);
                                ContactBackupHandler.this.getSessionFactory().getDetailedContactAttachments().getProcessedCount().incrementAndGet();
                                ContactBackupHandler.this.getSessionFactory().getDetailedContactAttachments().getSavedCount().incrementAndGet();
                            } catch (IOException ex) {
                                throw CommonException.build(ex);
                            }
                        }
                    },
                    OidSaver.class.getSimpleName() + "ContactPht_" + i
            );
            futures.add(referenceFuture);
        }
        return futures;
    }

    /**
     * Passing null processes every contact folder; a folder row limits the run to that one folder.
     * The contact filter holds the folder ids of folderType and is passed to the preparation of
     * previous backup data before any folder is read.
     */
    protected void backupItems(FolderRow folderRowForProcess) {
        ContactRow contactFilter = new ContactRow();
        // TODO [test] do i need to provide exclude folder types?
        contactFilter.setColumnValue(ContactRow.FOLDER_ID_INDEX, OutlookUtil.getFolderIds(getSessionFactory(), pointRow, folderType));
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, contactFilter, getSessionFactory().getDaoFactory().getContactDao(), null);
        List<FolderRow> folderRows;
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(folderLimit);
        // Folder pages are read until an empty page comes back, so one extra query always follows
        // the last non-empty page.
        do {
            folderRows = getSessionFactory().getDaoFactory().getFolderDao().getRecursiveFull(pointRow, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());

            for (FolderRow folderRow : folderRows) {
                // Skips deleted folders, folders that are not contact folders and, in
                // single-folder mode, every other folder.
                if (Objects.equals(folderRow.getStatus(), Status.DELETE) || !Objects.equals(folderRow.getType(), FolderType.CONTACT) ||
                        (Objects.nonNull(folderRowForProcess) && !Objects.equals(folderRow.getId(), folderRowForProcess.getId()))) {
                    continue;
                }
                getSessionFactory().info("Process folder \"{}\" => \"{}\"", folderRow.getDisplayName(), folderRow.getExternalId());

                // The user row is read from the session cache; its external id builds every remote
                // path for this folder.
                UserRow userRow = getSessionFactory().peekCachedValue(UserRow.class);
                GateCriteria folderCriteria = Office365Util.createCriteriaV1(String.join("/", "users", userRow.getExternalId(), "contactFolders", folderRow.getExternalId()));
                Folder folder = getSessionFactory().getGateFactory().getFolderGate().get(folderCriteria);
                // A folder gone from the source is only logged and skipped; none of its contacts
                // are read.
                if (Objects.isNull(folder)) {
                    getSessionFactory().warn("Folder \"{}\" no longer exists", folderRow.getDisplayName());
                    continue;
                }

                // The listing uses the beta endpoint with a Prefer header sized to contactLimit,
                // while photo and folder requests use version 1 criteria.
                GateCriteria criteria = Office365Util.createCriteriaBeta(String.join("/", "users", userRow.getExternalId(), "contactFolders", folderRow.getExternalId(), "contacts"))
                        .setHeader("Prefer", OutlookUtil.getPreferHeaders(contactLimit));
                // Built once per folder so each corrupted item reported during paging is
                // attributed to this folder and marks it unsafe.
                Consumer<SkipItem> callbackCorruptedContact = getConsumerForCorruptedContact(folderRow, Office365Util.getPathValue(criteria));
                IteratorGate<Contact> iteratorGate = getSessionFactory().getGateFactory().getContactGate().bind(criteria);
                while (iteratorGate.hasNext()) {
                    List<Contact> contacts = iteratorGate.next(callbackCorruptedContact);
                    contacts = contacts.stream()
                            .filter(OutlookUtil::allowBackupContact)
                            .collect(Collectors.toList());
                    // A page with no contacts allowed for backup is skipped; paging goes on with
                    // the next page.
                    if (contacts.isEmpty()) {
                        continue;
                    }

                    List<ContactWrapper> contactWrappers = convertContacts(folderRow, contacts);

                    // Incremental points compare each page against the last savepoint. Previous
                    // rows that are deleted or stored under another folder are discarded first, so
                    // a contact moved between folders is saved again.
                    if (pointRow.getType() == BackupType.INCREMENTAL) {
                        List<String> externalIds = contactWrappers.stream().map(AbstractWrapper::getItem).map(ContactRow::getExternalId).collect(Collectors.toList());
                        List<ContactRow> existsContacts = getSessionFactory().getDaoFactory().getContactDao().getTempLastSavepoint(externalIds);
                        getSessionFactory().info("Found \"{}\" contacts!", existsContacts.size());
                        existsContacts.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE) || !Objects.equals(n.getFolderId(), folderRow.getId()));
                        getSessionFactory().info("Filtered result \"{}\" contacts!", existsContacts.size());
                        // Stream repositories report unchanged contacts (matched on column index
                        // 9) to the pipe as not changed for both the contact and its photo, and
                        // drop them; SaaS repositories only drop them; any other repository type
                        // fails the backup. The page count below counts them processed.
                        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                            Iterator<ContactWrapper> iterator = contactWrappers.iterator();
                            while (iterator.hasNext()) {
                                ContactWrapper wrapper = iterator.next();
                                if (RowUtils.contains(existsContacts, wrapper.getItem(), ContactRow.CHECKSUM_INDEX)) {
                                    getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_CONTACT);
                                    getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getItem(), pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
                                    iterator.remove();
                                }
                            }
                        } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                            contactWrappers.removeIf(n -> RowUtils.contains(existsContacts, n.getItem(), ContactRow.CHECKSUM_INDEX));
                        } else {
                            throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
                        }
                        getSessionFactory().info("Different checksum \"{}\" contacts!", contactWrappers.size());
                        OutlookUtil.showDifference(getSessionFactory(), getSessionFactory().getDaoFactory().getContactDao(),
                                existsContacts, contactWrappers, CONTACT_CHECKSUM_INDEXES, ContactRow.EXTERNAL_ID_INDEX);
                        //TODO use deleting/adding for stream repo
                        contactWrappers.forEach(n -> {
                            if (RowUtils.contains(existsContacts, n.getItem(), ContactRow.EXTERNAL_ID_INDEX)) {
                                n.getItem().setStatus(Status.MODIFY);
                            }
                        });
                        // Every matched previous row of this folder, unchanged ones included, is
                        // removed from the temporary last-savepoint rows.
                        getSessionFactory().getDaoFactory().getContactDao().deleteTempLastSavepoint(existsContacts.stream().map(ContactRow::getId).collect(Collectors.toList()));
                    }

                    // The blob is written first so its returned size can be stored, then the blob
                    // reference is cleared before the rows are saved in one batch.
                    for (ContactWrapper contactWrapper : contactWrappers) {
                        contactWrapper.setSize(getSessionFactory().getDaoFactory().getFileDao().save(contactWrapper.getBlob(), pointRow, contactWrapper.getItem(), BlobPrefix.OFFICE365_CONTACT));
                        contactWrapper.setBlob(null);
                        getSessionFactory().log("store blob", contactWrapper.getItem());
                    }
                    getSessionFactory().info("Received: \"{}\" save \"{}\" contacts!", contacts.size(), contactWrappers.size());
                    getSessionFactory().getDaoFactory().getContactDao().save(contactWrappers.stream()
                            .map(AbstractWrapper::getItem)
                            .collect(Collectors.toList()));
                    // Processed counts every contact received after filtering; saved counts only
                    // those actually written.
                    getSessionFactory().getDetailedContacts().getProcessedCount().addAndGet(contacts.size());
                    getSessionFactory().getDetailedContacts().getSavedCount().addAndGet(contactWrappers.size());

                    // Photo requests are queued only after their contact rows are saved, so each
                    // pipeline stage works on rows that are already stored.
                    for (ContactWrapper contactWrapper : contactWrappers) {
                        ContactRow contactRow = contactWrapper.getItem();
                        getSessionFactory().log("try to get photo for", contactRow);
                        String path = String.join("/", "users", userRow.getExternalId(), "contactFolders",
                                folderRow.getExternalId(), "contacts", contactRow.getExternalId(), "photo");
                        ProcessUtil.register(Office365Util.createCriteriaV1(path), contactRow, loaderQueue);
                    }
                    // Sums the saved blob sizes of this page into the session's processed size.
                    long processedSize = contactWrappers.stream().mapToLong(AbstractWrapper::getSize).sum();
                    getSessionFactory().info("Processed contacts size: \"{}\", count: \"{}\", total: \"{}\"", ConverterUtils.formatSize(processedSize), contactWrappers.size(), getSessionFactory().getDetailedContacts().getSavedCount().get());
                    getSessionFactory().getProcessedSize().addAndGet(processedSize);
                }
            }

        } while (!folderRows.isEmpty());
        // Only in single-folder incremental runs, rows of every other folder are deleted from the
        // contacts table.
        if (Objects.nonNull(folderRowForProcess) && Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            //TODO need add access filters for folder type
            getSessionFactory().getDaoFactory().getSystemDao().update("DELETE FROM \"_OutlookContacts\" WHERE \"FolderId\" != :FolderId;",
                    new MapSqlParameterSource().addValue("FolderId", folderRowForProcess.getId()));
        }
        // Remaining previous rows are written as deleted, except those in folders where a contact
        // was skipped as corrupted; each row written as deleted is also recorded for
        // notifyRemovedContent.
        OutlookUtil.filterAndWriteRemainingAsDeleted(getSessionFactory(), pointRow, getSessionFactory().getDaoFactory().getContactDao(),
                ContactRow.ID_INDEX, contactRow -> {
                    if (unsafeContactFolderIds.contains(contactRow.getFolderId())) {
                        return false;
                    }
                    recordRemovedContact(contactRow);
                    OutlookUtil.markContactDeleted(getSessionFactory(), pointRow, contactRow);
                    return true;
                }, "contacts");
    }

    /**
     * Handles one corrupted or unreadable contact reported while paging a folder. The folder is
     * marked unsafe first so none of its contacts are later written as deleted. A 404 switches the
     * warning code and the reason text. When the failing URL carries both $top and $skip, the same
     * page is fetched again with only id and displayName, and one warning is added per contact on
     * it; for example $top=10 and $skip=20 requests ten contacts starting at position 20. If that
     * page is empty, or the URL lacks either parameter, a single warning names the folder path and
     * URL instead.
     */
    protected Consumer<SkipItem> getConsumerForCorruptedContact(final FolderRow folderRow, final String basePath) {
        return skipItem -> {
            unsafeContactFolderIds.add(folderRow.getId());
            String url = skipItem.getUrl();
            NotificationService.ID errorId = NotificationService.ID.error272;
            String path = OutlookUtil.getFullFolderPath(getSessionFactory(), folderRow);
            String skipReason = String.format("Skip without retrieving contact details: \"%s\"", StringUtils.getDetails(path, url));
            if (Objects.equals(skipItem.getStatusCode(), HttpStatus.NOT_FOUND)) {
                errorId = NotificationService.ID.error327;
                skipReason = String.format("Skip contact in folder: \"%s\" because 404 NOT_FOUND", path);
                getSessionFactory().warn(skipReason);
            }
            getSessionFactory().warn("Skip contact in folder: \"{}\"", path);
            String topValue = Office365Util.getUrlParamValue(url, "$top");
            String skipValue = Office365Util.getUrlParamValue(url, "$skip");
            if (!Objects.isNull(topValue) && !Objects.isNull(skipValue)) {
                GateCriteria detectCriteria = Office365Util.createCriteriaV1(basePath, Integer.parseInt(topValue))
                        .setParam("$skip", Integer.valueOf(skipValue))
                        .setParam("$select", "id,displayName");
                IteratorGate<Contact> bind = getSessionFactory().getGateFactory().getContactGate().bind(detectCriteria);

                if (bind.hasNext()) {
                    List<Contact> contacts = bind.next();
                    for (Contact contact : contacts) {
                        getSessionFactory().addWarning(errorId, new ExtendedInfo()
                                .setLocation(String.join("/", path, contact.getDisplayName()))
                                .setInternalId(detectCriteria.getUri())
                                .setDateTime(DateTime.now())
                                .setSourceObject(contact.getDisplayName())
                                .setSystemErrorCode(errorId.name()));
                        String contactInfo = StringUtils.wrapRoundBrackets(detectCriteria.getUri());
                        if (Objects.nonNull(contact)) {
                            contactInfo = StringUtils.getDetails(contact.getDisplayName(), contact.getId());
                        }
                        getSessionFactory().warn("Skip contact: \"{}\"", String.join("/", path, contactInfo));
                    }
                } else {
                    getSessionFactory().addWarning(errorId, new ExtendedInfo()
                            .setLocation(path)
                            .setInternalId(url)
                            .setDateTime(DateTime.now())
                            .setSourceObject("")
                            .setSystemErrorCode(errorId.name()));
                    getSessionFactory().warn("Skip without retrieving contact: \"{}\"", StringUtils.getDetails(path, url));
                }
            } else {
                getSessionFactory().addWarning(errorId, new ExtendedInfo()
                        .setLocation(path)
                        .setInternalId(url)
                        .setDateTime(DateTime.now())
                        .setSourceObject("")
                        .setSystemErrorCode(errorId.name())
                        .setErrorDescription(skipReason));
                getSessionFactory().warn(skipReason);
            }
        };
    }

    /**
     * Wraps each contact with the point and the stored folder id, keeping the input order; the
     * wrapper holds the row and the blob that backupItems later saves.
     */
    private List<ContactWrapper> convertContacts(FolderRow folderRow, List<Contact> contacts) {
        List<ContactWrapper> wrappers = new ArrayList<>();
        for (Contact contact : contacts) {
            getSessionFactory().isAborted();
            ContactWrapper wrapper = ContactWrapper.wrap(getSessionFactory(), pointRow, folderRow.getId(), contact);
            wrappers.add(wrapper);
        }
        return wrappers;
    }

}
