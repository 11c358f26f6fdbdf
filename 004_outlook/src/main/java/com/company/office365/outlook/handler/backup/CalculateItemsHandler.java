/*
 * Estimates a user's mailbox before backup by walking OneNote notebooks and sections, mail,
 * contact and calendar folders through paged REST gates, then EWS folder trees for optional areas.
 * Each area runs only when a cached flag on the session factory is set. Every walk adds to
 * DetailedInfo discovered-count counters held by the session factory, and whatever sizes the walks
 * return are summed into the Long that doHandle returns. Folder trees are descended recursively,
 * through childFolders paths or EWS child folders. One EWS service is opened in doHandle, shared
 * by every EWS walk and closed in a finally block.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.OneNote;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.ConverterUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

/**
 * Runs once per user row. The AbstractHandler base supplies getSessionFactory(), whose cached
 * flags choose which areas are counted and whose counters receive the discovered counts.
 */
public class CalculateItemsHandler extends AbstractHandler<Long, OutlookSessionFactory<?, ?>> {
    /**
     * Mailbox owner. Its external id builds every REST path under users/{id}, and it is handed to
     * EwsUtil to open the EWS service.
     */
    private UserRow userRow;

    public CalculateItemsHandler(UserRow userRow) {
        this.userRow = userRow;
    }

    @Override
    protected Long doHandle() {
        getSessionFactory().info("Run calculate mailbox size!");
        long totalSize = 0;
        // Each area runs only when the session factory holds a true value under its numeric key.
        // The OneNote step can set key 128 to false itself when OutlookUtil classifies a failure
        // as too many OneNotes.
        if (getSessionFactory().peekCachedValue(128)) {
            long oneNoteSize = calculateOneNoteSize(String.join("/", "users", userRow.getExternalId()));
            getSessionFactory().info("Total one-notes size: \"{}\"", ConverterUtils.formatExtendedSize(oneNoteSize));
            totalSize += oneNoteSize;
        }
        if (getSessionFactory().peekCachedValue(8)) {
            // Passing true makes this top-level call also count the notes folder's child folders
            // and list its messages. That happens once per mailbox.
            long totalMailSize = calcMailFolderSize(String.join("/", "users", userRow.getExternalId(), "mailFolders"), true);
            getSessionFactory().info("Total mail size: {}", ConverterUtils.formatExtendedSize(totalMailSize));
            totalSize += totalMailSize;
        }
        if (getSessionFactory().peekCachedValue(32)) {
            // Passing true adds the item count of the fixed contacts folder before the folders
            // under contactFolders are listed.
            long totalContactSize = calcContactFolderSize(String.join("/", "users", userRow.getExternalId(), "contactFolders"), true);
            getSessionFactory().info("Total contact size: {}", ConverterUtils.formatExtendedSize(totalContactSize));
            totalSize += totalContactSize;
        }
        if (getSessionFactory().peekCachedValue(16)) {
            long totalCalendarSize = calcCalendarFolderSize(String.join("/", "users", userRow.getExternalId(), "calendars"));
            getSessionFactory().info("Total calendar size: {}", ConverterUtils.formatExtendedSize(totalCalendarSize));
            totalSize += totalCalendarSize;
        }

        //EWS
        ExchangeService service = null;
        // The service is opened even when no EWS flag is set, so the finally block must close it
        // in every case. If getEwsService fails, service stays null and close is skipped.
        try {
            service = EwsUtil.getEwsService(getSessionFactory(), userRow);
            if (getSessionFactory().peekCachedValue(64)) {
                // Starts at the well-known folder mapped from the folder type; the type passed last
                // decides which children of that folder count.
                long totalEwsFolderSize = calcEwsFolderSize(FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(FolderType.IN_PLACE)), getSessionFactory().getDetailedInPlaceFolders(), getSessionFactory().getDetailedInPlaceItems(), service, FolderType.IN_PLACE);
                getSessionFactory().info("Total In-Place size: {}", ConverterUtils.formatExtendedSize(totalEwsFolderSize));
                totalSize += totalEwsFolderSize;
            }
            if (getSessionFactory().peekCachedValue(256)) {
                long totalEwsFolderSize = calcEwsFolderSize(FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(FolderType.IN_PLACE_HOLD)), getSessionFactory().getDetailedInPlaceHoldFolders(), getSessionFactory().getDetailedInPlaceHoldItems(), service, FolderType.IN_PLACE_HOLD);
                getSessionFactory().info("Total In-Place hold size: {}", ConverterUtils.formatExtendedSize(totalEwsFolderSize));
                totalSize += totalEwsFolderSize;
            }
            if (getSessionFactory().peekCachedValue(16384)) {
                // calcEwsFolderSize has no extra filter for public folders, so every child with a
                // display name counts.
                long totalEwsFolderSize = calcEwsFolderSize(FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(FolderType.PUBLIC_FOLDER)), getSessionFactory().getDetailedPublicFolderFolders(), getSessionFactory().getDetailedPublicFolderItems(), service, FolderType.PUBLIC_FOLDER);
                getSessionFactory().info("Total PublicFolder size: {}", ConverterUtils.formatExtendedSize(totalEwsFolderSize));
                totalSize += totalEwsFolderSize;
            }
            if (getSessionFactory().peekCachedValue(1024)) {
                long totalEwsFolderSize = calcEwsFolderSize(FolderId.getFolderIdFromWellKnownFolderName(EwsUtil.getWellKnownNameByFolderType(FolderType.LITIGATION_HOLD)), getSessionFactory().getDetailedLitigationHoldFolders(), getSessionFactory().getDetailedLitigationHoldItems(), service, FolderType.LITIGATION_HOLD);
                getSessionFactory().info("Total Litigation hold size: {}", ConverterUtils.formatExtendedSize(totalEwsFolderSize));
                totalSize += totalEwsFolderSize;
            }
        } finally {
            if (service != null) {
                service.close();
            }
        }
        return totalSize;
    }

    /**
     * Lists mail folders at path, 1000 per page with item counts expanded. Each allowed folder
     * adds to the folder counter, and its PidTagContentCount adds to the message counter. Folders
     * with a positive child count are descended through childFolders. Example: a root page of 3
     * allowed folders, one with childCount 2, adds 3 to the folder counter, then 2 more on the
     * recursive call.
     */
    private long calcMailFolderSize(String path, boolean scanStickyNoteFolder) {
        long totalSize = 0;
        // Child paths are always built from this fixed base rather than from path. A folder at any
        // depth therefore resolves to mailFolders/{id}/childFolders, and the path never nests.
        String basePath = String.join("/", "users", userRow.getExternalId(), "mailFolders");

        GateCriteria criteria = Office365Util.createCriteriaV1(path, 1000)
                .setParam("$expand", OutlookUtil.getExpandItemCount());
        IteratorGate<Folder> iteratorGate = getSessionFactory().getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            getSessionFactory().isAborted();
            List<Folder> folders = iteratorGate.next();
            // Filtering runs before counting, so excluded folders are neither counted nor
            // descended.
            folders = folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList());
            getSessionFactory().getDetailedMailFolders().getDiscoveredCount().addAndGet(folders.size());
            for (Folder folder : folders) {
                // A null child count is treated as 0, so that folder is not descended.
                if (CommonUtils.valueOrDefault(folder.getChildCount(), 0L) > 0) {
                    totalSize += calcMailFolderSize(String.join("/", basePath, folder.getId(), "childFolders"), false);
                }
                getSessionFactory().getDetailedMessages().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
            }
        }
        // Only the top-level call passes true; recursive calls pass false. The notes messages are
        // the only mail listed one by one to read sizes; other mail folders add counts only.
        if (scanStickyNoteFolder) {
            totalSize += calcMailFolderSize(String.join("/", basePath, "notes", "childFolders"), false);
            totalSize += calcMessageSize(String.join("/", basePath, "notes", "messages"));
        }
        return totalSize;
    }

    /**
     * Pages through messages at path with item size expanded and only id and subject selected. It
     * counts the allowed messages and sums each one's size, read from its converted MessageRow.
     */
    private long calcMessageSize(String path) {
        long totalSize = 0;
        GateCriteria criteria = Office365Util.createCriteriaV1(path)
                .setParam("$expand", OutlookUtil.getExpandItemSize())
                .setParam("$select", "id,subject")
                .setHeader("Prefer", OutlookUtil.getPreferHeaders(999));
        // url only tracks the current page link for the debug log. The gate advances pages on its
        // own.
        String url = criteria.getUri();
        IteratorGate<Message> iteratorGate = getSessionFactory().getGateFactory().getMessageGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            getSessionFactory().isAborted();
            List<Message> messages = iteratorGate.next();
            messages = messages.stream().filter(OutlookUtil::allowBackupMessage).collect(Collectors.toList());
            getSessionFactory().getDetailedMessages().getDiscoveredCount().addAndGet(messages.size());
            getSessionFactory().debug("Received by url: \"{}\"", url);
            url = iteratorGate.getNextLink();
            totalSize += messages.stream().mapToLong(message -> {
                // Stores each message's extended properties in the session cache under the message
                // id. When a message has none, an empty list is stored instead of null.
                getSessionFactory().putCachedValue(
                        message.getId(),
                        CommonUtils.valueOrDefault(
                                message.getSingleValueExtendedProperties(),
                                Collections::emptyList
                        )
                );
                // Size is taken from the MessageRow built by the application conversion service,
                // so it follows that converter's rules.
                MessageRow messageRow = ApplicationContextProvider.getConversionService()
                        .convert(message, MessageRow.class);
                return messageRow.getSize();
            })
                    .sum();
        }
        return totalSize;
    }

    /**
     * Same paging and recursion pattern as the mail walk, but it feeds the contact folder and
     * contact counters. Child paths are likewise built from the fixed contactFolders base.
     */
    private long calcContactFolderSize(String path, boolean includeRootContacts) {
        long totalSize = 0;
        String basePath = String.join("/", "users", userRow.getExternalId(), "contactFolders");
        if (includeRootContacts) {
            // The contacts folder is fetched by its fixed name with item counts expanded, so its
            // items are counted even though it is read separately from the folder listing.
            Folder folder = getSessionFactory().getGateFactory().getFolderGate().get(Office365Util.createCriteriaV1(String.join("/", basePath, "contacts"))
                    .setParam("$expand", OutlookUtil.getExpandItemCount())
            );
            // A null result skips the root count without failing.
            if (folder != null) {
                getSessionFactory().getDetailedContacts().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
            }
        }
        GateCriteria criteria = Office365Util.createCriteriaV1(path, 1000)
                .setParam("$expand", OutlookUtil.getExpandItemCount());
        IteratorGate<Folder> iteratorGate = getSessionFactory().getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            folders = folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList());
            getSessionFactory().getDetailedContactFolders().getDiscoveredCount().addAndGet(folders.size());
            for (Folder folder : folders) {
                if (CommonUtils.valueOrDefault(folder.getChildCount(), 0L) > 0) {
                    totalSize += calcContactFolderSize(String.join("/", basePath, folder.getId(), "childFolders"), false);
                }
                getSessionFactory().getDetailedContacts().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
            }
        }
        return totalSize;
    }

    /**
     * Uses the beta criteria, unlike mail and contacts, and does not recurse. Only calendars
     * listed directly under path are seen.
     */
    private long calcCalendarFolderSize(String path) {
        long totalSize = 0;
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 1000)
                .setParam("$expand", OutlookUtil.getExpandItemCount());
        IteratorGate<Folder> iteratorGate = getSessionFactory().getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            folders = folders.stream().filter(OutlookUtil::allowBackupFolder).collect(Collectors.toList());
            getSessionFactory().getDetailedCalendarFolders().getDiscoveredCount().addAndGet(folders.size());

            for (Folder folder : folders) {
                // Only calendars whose canEdit is explicitly false are skipped for item counts; a
                // null canEdit counts as editable. Skipped calendars are still in the folder
                // counter, because the whole page was added above.
                if (!CommonUtils.valueOrDefault(folder.getCanEdit(), Boolean.TRUE)) {
                    continue;
                }
                getSessionFactory().getDetailedCalendars().getDiscoveredCount().addAndGet(folder.getPidTagContentCount());
            }
        }
        return totalSize;
    }

    /**
     * Sums notebook and section measurements. Each step runs only while flag 128 is still true, so
     * a too-many failure on notebooks also skips sections. Such a failure clears the flag for the
     * rest of the run, records warning error329 and leaves that step at 0. Any other
     * CommonException propagates.
     */
    private long calculateOneNoteSize(String path) {
        long notebooksSize = 0, sectionsSize = 0, pagesSize = 0;

        if (getSessionFactory().peekCachedValue(128)) {
            try {
                notebooksSize = calculateOneNote(path, OneNoteType.NOTEBOOKS);
            } catch (CommonException ex) {
                if (OutlookUtil.isTooManyOneNotesException(ex)) {
                    getSessionFactory().info("Skip calculate OneNote notebooks");
                    getSessionFactory().putCachedValue(128, false);
                    getSessionFactory().addWarning(NotificationService.ID.error329);
                } else {
                    throw ex;
                }
            }
        }
        if (getSessionFactory().peekCachedValue(128)) {
            try {
                sectionsSize = calculateOneNote(path, OneNoteType.SECTIONS);
            } catch (CommonException ex) {
                if (OutlookUtil.isTooManyOneNotesException(ex)) {
                    getSessionFactory().info("Skip calculate OneNote sections");
                    getSessionFactory().putCachedValue(128, false);
                    getSessionFactory().addWarning(NotificationService.ID.error329);
                } else {
                    throw ex;
                }
            }
        }
        return notebooksSize + sectionsSize + pagesSize;
    }

    /**
     * Pages through notebooks or sections 100 at a time under path/onenote plus the path
     * OutlookUtil gives for the type. Each page's count goes to the DetailedInfo chosen by type.
     * Each entry is measured as the length of the byte array ByteUtils.bytes returns for it.
     * Example: a page of two entries of 300 and 500 bytes adds 800.
     */
    private long calculateOneNote(String path, OneNoteType type) {
        GateCriteria oneNoteCriteria = Office365Util.createCriteriaV1(String.join("/", path, "onenote", OutlookUtil.getOneNotePath(type)), 100);
        long totalSize = 0;
        IteratorGate<OneNote> oneNoteIteratorGate = getSessionFactory().getGateFactory().getOneNoteGate().bind(oneNoteCriteria);
        while (oneNoteIteratorGate.hasNext()) {
            List<OneNote> oneNotes = oneNoteIteratorGate.next();
            OutlookUtil.getOneNoteDetailedInfo(getSessionFactory(), type).getDiscoveredCount().addAndGet(oneNotes.size());
            totalSize += oneNotes.stream()
                    .map(ByteUtils::bytes)
                    .mapToLong(n -> n.length)
                    .sum();
        }
        return totalSize;
    }

    /**
     * Lists the child folders of folderId with FindFolders, 100 per request. Each accepted folder
     * adds one to the folder counter and its total item count to the item counter, and folders
     * with children are descended. The outer loop retries the whole listing. The inner loop
     * repeats FindFolders until the server reports no more results.
     */
    private long calcEwsFolderSize(FolderId folderId, DetailedInfo detailedInfoFolders, DetailedInfo detailedInfoItems, ExchangeService service, FolderType folderType) {
        long totalSize = 0;

        // The offset is advanced by hand, by one per listed folder, accepted or not. It lives
        // outside the retry loop, so a retry resumes at the current offset instead of restarting
        // from 0.
        FolderView folderView = new FolderView(100, 0);
        int attempts = 0;
        while (true) {
            getSessionFactory().isAborted();
            try {
                // The timeout is set once per pass of the outer loop, from the current attempt
                // count.
                service.setTimeout(RestUtil.getTimeoutByAttempt(attempts));
                while (true) {
                    // The token header is applied before every FindFolders request, including
                    // requests for later pages.
                    EwsUtil.addHeaderToken(getSessionFactory(), service);
                    FindFoldersResults results = service.findFolders(folderId, folderView);
                    for (microsoft.exchange.webservices.data.core.service.folder.Folder msFolder : results.getFolders()) {
                        folderView.setOffset(folderView.getOffset() + 1);
                        // Folders without a display name are ignored. Under the In-Place root,
                        // only IPF.Note folders count; under In-Place hold, only DiscoveryHolds;
                        // under litigation hold, only Purges. Recursive calls pass no folder type,
                        // so only the display-name check applies there.
                        if (StringUtils.isEmpty(msFolder.getDisplayName())) {
                            continue;
                        }
                        if (Objects.equals(folderType, FolderType.IN_PLACE)
                                && !Objects.equals(msFolder.getFolderClass(), "IPF.Note")) {
                            continue;
                        }
                        if (Objects.equals(folderType, FolderType.IN_PLACE_HOLD)
                                && !Objects.equals(msFolder.getDisplayName(), "DiscoveryHolds")) {
                            continue;
                        }
                        if (Objects.equals(folderType, FolderType.LITIGATION_HOLD)
                                && !Objects.equals(msFolder.getDisplayName(), "Purges")) {
                            continue;
                        }
                        detailedInfoFolders.getDiscoveredCount().incrementAndGet();
                        if (msFolder.getChildFolderCount() > 0) {
                            // The recursive call shares the counters and the service but builds
                            // its own FolderView, starting at offset 0.
                            calcEwsFolderSize(msFolder.getId(), detailedInfoFolders, detailedInfoItems, service, null);
                        }
                        detailedInfoItems.getDiscoveredCount().addAndGet(msFolder.getTotalCount());
                    }
                    if (!results.isMoreAvailable()) {
                        return totalSize;
                    }
                }
            } catch (Exception ex) {
                // The latest EWS failure is stored in the session cache under EWS_EXCEPTION before
                // any rethrow, so it stays there even when this method throws.
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                EwsUtil.throwIfEwsDisabled(ex);
                boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                if (ex instanceof ServiceResponseException) {
                    ServiceError errorCode = ((ServiceResponseException) ex).getErrorCode();
                    switch (errorCode) {
                        // A missing folder ends the walk with an item-not-found error. The error
                        // names the folder's unique id, or its well-known name when there is no
                        // id. Other error codes are only logged and fall through to the retry
                        // rules below.
                        case ErrorFolderNotFound:
                            throw CommonException.newBuilder()
                                    .setMessage("%s. Folder \"%s\"", ex.getMessage(), CommonUtils.valueOrDefault(folderId.getUniqueId(), () -> folderId.getFolderName().name()))
                                    .setId(PrimaryProtocolExtender.ErrorCode.ITEM_NOT_FOUND.getCode())
                                    .build();
                        default:
                            getSessionFactory().warn("Received error code {}", errorCode);
                    }
                }
                // For unauthorized request or response errors, the token is refreshed and the 22nd
                // such failure throws. Other request or response errors are ignored and retried.
                // The 22nd one throws as well. Any other exception throws at once if
                // EwsUtil deems it not repeatable, or on its 22nd occurrence.
                if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                    if (EwsUtil.isUnauthorized(ex)) {
                        if (attempts++ > 20) {
                            throw CommonException.build(ex, "Failed to discover EWS folder");
                        }
                        CommonException.ignore(ex);
                        EwsUtil.addHeaderToken(getSessionFactory(), service, true);
                        getSessionFactory().info("Refreshing rejected EWS token to discover EWS folder. {}", ex.getMessage());
                    } else if (attempts++ > 20) {
                        throw CommonException.build(ex, "Failed to discover EWS folder");
                    } else {
                        CommonException.ignore(ex);
                        getSessionFactory().info("Endless repetition to discover EWS folder. {}", ex.getMessage());
                    }
                } else if (attempts++ > 20 || !isRepeatableError) {
                    throw CommonException.build(ex, "Failed to discover EWS folder");
                } else {
                    getSessionFactory().info("Retry attempt to discover EWS folder {}", attempts);
                    // Retries right away, with no sleep and no timeout change beyond the next
                    // pass's setTimeout.
                    continue;
                }
                // Reached only from the two request/response branches that did not throw. The
                // pause length comes from EwsUtil, based on the attempt count.
                ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
            }
        }
    }
}
