/*
 * Estimates the size of one group and adds its discovered objects to counters held by the session
 * factory. For groups that are not distribution groups, it opens an EWS service and sums three
 * parts: the OneNote size, an estimate of 1024 bytes per item across each given mailbox folder
 * tree, and a plan size that is always zero. It then adds that total to the factory's total size.
 * For every group type, it then pages through owners and members through the user gate. The
 * service is kept in a field so the recursive folder walk uses the same connection that voidHandle
 * closes at the end.
 */
package com.company.office365.groups.handler;

import com.company.core.dao.model.data.OneNoteType;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RestUtil;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.data.GroupType;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.handler.backup.BackupHandler;
import com.company.office365.groups.util.GroupsUtil;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.outlook.gate.model.item.OneNote;
import com.company.office365.outlook.gate.model.item.User;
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

import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

/**
 * This class manage Group Mailboxes calculating process.
 */
public class CalculateItemsHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    private final GroupRow groupRow;
    private final List<FolderId> folderIds;
    private final UserRow userRow;
    private final int planLimit = 100;
    private final int taskLimit = 100;
    /**
     * Page size passed with the OneNote request criteria.
     */
    private final int oneNoteLimit = 100;
    /**
     * Assigned only for non-distribution groups; it stays null otherwise, which is why voidHandle
     * checks it before closing.
     */
    private ExchangeService service;

    /**
     * Create instance.
     *
     * @param groupRow  group row to discovers group mailbox
     * @param folderIds list of EWS folder to discovers
     * @param userRow   user row to pass header token to the EWS discovering
     */
    public CalculateItemsHandler(final GroupRow groupRow, final List<FolderId> folderIds, final UserRow userRow) {
        this.groupRow = groupRow;
        this.folderIds = folderIds;
        this.userRow = userRow;
    }

    @Override
    protected void voidHandle() {
        // The group is counted before any remote call, so it is counted even if a later step
        // throws.
        getSessionFactory().getDetailedGroups().getDiscoveredCount().incrementAndGet();
        try {
            if (!Objects.equals(GroupType.DISTRIBUTION, GroupsUtil.getGroupType(groupRow))) {
                service = EwsUtil.getEwsService(getSessionFactory(), userRow);
                // OneNote runs first; it may switch off the flag cached under
                // BackupHandler.ONE_NOTE_FLAG, and later groups on the same factory then see that flag.
                long oneNotesSize = calculateOneNoteSize();
                getSessionFactory().info("Total one-notes size: \"{}\"", ConverterUtils.formatExtendedSize(oneNotesSize));

                long postsSize = 0;
                // Each folder id is walked with its subfolders, for example two trees holding 3 and 5
                // items give 8192 bytes.
                for (FolderId folderId : folderIds) {
                    postsSize += calcEwsItemsSize(folderId);
                }
                getSessionFactory().info("Total posts size: \"{}\"", ConverterUtils.formatExtendedSize(postsSize));

                long plansSize = calculatePlanSize();
                getSessionFactory().info("Total plans size: \"{}\"", ConverterUtils.formatExtendedSize(plansSize));

                // plansSize is always zero, so the total is posts plus OneNotes.
                long totalGroupSize = postsSize + plansSize + oneNotesSize;
                getSessionFactory().getTotalSize().addAndGet(totalGroupSize);
            }
            // Members are counted for distribution groups too, since this runs outside the type check.
            discoveryMembers();
        } finally {
            if (service != null) {
                service.close();
            }
        }
    }

    /**
     * Discover group member owners and members.
     */
    private void discoveryMembers() {
        discoveryMember(UserType.OWNER);
        discoveryMember(UserType.MEMBER);
    }

    /**
     * Discover group member owners or members.
     *
     * @param userType type of users to discover
     */
    private void discoveryMember(UserType userType) {
        // The request path is "groups/<externalId>/<member path for the type>", and the grant type
        // also depends on the user type.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "groups", groupRow.getExternalId(), GroupsUtil.getMemberPathByType(userType))).setGrantType(Office365Util.getGrantType(userType));
        // Both callers pass OWNER or MEMBER, so a page size of 500 is always set.
        if (Objects.equals(UserType.MEMBER, userType) || Objects.equals(UserType.OWNER, userType)) {
            criteria.setParam("$top", 500);
        }
        IteratorGate<User> iteratorGate = getSessionFactory().getGateFactory().getUserGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<User> users = iteratorGate.next();

            // Only the page sizes are added to the member counter; the User objects are not kept.
            getSessionFactory().getDetailedMembers().getDiscoveredCount().addAndGet(users.size());
        }
    }

    /**
     * Calculate the estimated size of an EWS folder and its subfolders.
     *
     * @param folderId - folder to calculate
     * @return the total size of the folder
     */
    private long calcEwsItemsSize(final FolderId folderId) {
        long totalSize = 0L;
        // The view asks for pages of 100 child folders, starting at offset 0, and it is local to
        // this call, so each recursion level pages on its own.
        FolderView folderView = new FolderView(100, 0);
        folderView.setPropertySet(new PropertySet(FolderSchema.Id, FolderSchema.DisplayName, FolderSchema.TotalCount, FolderSchema.ChildFolderCount));
        int attempts = 0;
        boolean rootCounted = false;
        while (true) {
            getSessionFactory().isAborted();
            try {
                EwsUtil.addHeaderToken(getSessionFactory(), service);
                // Binding the root reads only its TotalCount, which is counted and estimated at
                // 1024 bytes per item, for example 40 items give 40960.
                if (!rootCounted) {
                    Folder folder = service.bindToFolder(folderId, new PropertySet(FolderSchema.TotalCount));
                    countDiscoveredFolder(folder.getTotalCount());
                    totalSize += folder.getTotalCount() * 1024;
                    rootCounted = true;
                }
                FindFoldersResults results;
                do {
                    EwsUtil.addHeaderToken(getSessionFactory(), service);
                    // findFolders returns the folder's direct children one page at a time,
                    // starting from the view's current offset.
                    results = service.findFolders(folderId, folderView);
                    for (Folder msFolder : results.getFolders()) {
                        if (StringUtils.isEmpty(msFolder.getDisplayName())) {
                            continue;
                        }
                        // A child with subfolders is passed to a recursive call, which binds it
                        // and adds its own item count there, so it is not added here a second
                        // time.
                        if (msFolder.getChildFolderCount() > 0) {
                            totalSize += calcEwsItemsSize(msFolder.getId());
                        } else {
                            countDiscoveredFolder(msFolder.getTotalCount());
                            totalSize += msFolder.getTotalCount() * 1024;
                        }
                        // The offset moves one position per listed child, so the next page, or a
                        // retry, resumes after the folders already handled.
                        folderView.setOffset(folderView.getOffset() + 1);
                    }
                } while (results.isMoreAvailable());
                return totalSize;
            } catch (Exception ex) {
                // The latest EWS failure is stored in the factory cache under "EWS_EXCEPTION",
                // whichever branch follows.
                getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                if (ex instanceof ServiceResponseException) {
                    ServiceResponseException srEx = (ServiceResponseException) ex;
                    ServiceError errorCode = srEx.getErrorCode();
                    switch (errorCode) {
                        // A missing folder ends the walk with ITEM_NOT_FOUND, naming the folder by
                        // its unique id or, when that is absent, by its well-known folder name.
                        case ErrorFolderNotFound:
                            throw CommonException.newBuilder()
                                    .setMessage("%s. Folder \"%s\"", ex.getMessage(), CommonUtils.valueOrDefault(folderId.getUniqueId(), () -> folderId.getFolderName().name()))
                                    .setId(PrimaryProtocolExtender.ErrorCode.ITEM_NOT_FOUND.getCode()).build();
                        default:
                            getSessionFactory().warn("Received error code {}", errorCode);
                            break;
                    }
                }
                // Request and response errors rethrow only on their 22nd failure; before that they
                // fall through to the sleep before the next attempt.
                if (ex instanceof ServiceResponseException || ex instanceof ServiceRequestException) {
                    if (EwsUtil.isUnauthorized(ex)) {
                        // With the post-increment, the throw happens when attempts already reads
                        // 21, that is on the 22nd consecutive unauthorized failure.
                        if (attempts++ > 20) {
                            throw CommonException.build(ex, "Failed to discover EWS folder");
                        }
                        CommonException.ignore(ex);
                        // The third argument forces a new token instead of reusing the current
                        // header.
                        EwsUtil.addHeaderToken(getSessionFactory(), service, true);
                        getSessionFactory().info("Refreshing rejected EWS token to discover EWS folder. {}", ex.getMessage());
                    } else {
                        // Other request or response failures are retried; the 22nd one throws as
                        // well.
                        if (attempts++ > 20) {
                            throw CommonException.build(ex, "Failed to discover EWS folder");
                        } else {
                            CommonException.ignore(ex);
                            getSessionFactory().info("Endless repetition to discover EWS folder. {}", ex.getMessage());
                        }
                    }
                } else if (attempts++ <= 20 && isRepeatableError) {
                    getSessionFactory().info("Retry attempt to discover EWS folder {}", attempts);
                    // retry immediately, without waiting
                    continue;
                } else {
                    throw CommonException.build(ex, "Failed to discover EWS folder");
                }
                // The wait grows with the attempt count, which has already been incremented in the
                // branch above.
                ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
            }
        }
    }

    /**
     * Each folder adds one to the folder counter and adds its item count to the message counter.
     */
    private void countDiscoveredFolder(int totalCount) {
        getSessionFactory().getDetailedMessages().getDiscoveredCount().addAndGet(totalCount);
        getSessionFactory().getDetailedMailFolders().getDiscoveredCount().incrementAndGet();
    }

    /**
     * Plan size calculation is not implemented.
     *
     * @return always zero
     */
    private long calculatePlanSize() {
        return 0L;
    }

    /**
     * The Boolean cached under BackupHandler.ONE_NOTE_FLAG gates each OneNote step. A
     * too-many-OneNotes error sets it to false and adds warning error329, and the step's size
     * stays zero. Any other CommonException is rethrown.
     */
    private long calculateOneNoteSize() {
        long notebooksSize = 0;
        if ((Boolean) getSessionFactory().peekCachedValue(BackupHandler.ONE_NOTE_FLAG)) {
            try {
                notebooksSize = calculateOneNote(OneNoteType.NOTEBOOKS);
            } catch (CommonException ex) {
                if (OutlookUtil.isTooManyOneNotesException(ex)) {
                    getSessionFactory().info("Skip calculate OneNote notebooks");
                    getSessionFactory().putCachedValue(BackupHandler.ONE_NOTE_FLAG, false);
                    getSessionFactory().addWarning(NotificationService.ID.error329);
                } else {
                    throw ex;
                }
            }
        }

        long sectionsSize = 0;
        // The flag is read again, so a too-many-OneNotes failure on notebooks also skips sections.
        if ((Boolean) getSessionFactory().peekCachedValue(BackupHandler.ONE_NOTE_FLAG)) {
            try {
                sectionsSize = calculateOneNote(OneNoteType.SECTIONS);
            } catch (CommonException ex) {
                if (OutlookUtil.isTooManyOneNotesException(ex)) {
                    getSessionFactory().info("Skip calculate OneNote sections");
                    getSessionFactory().putCachedValue(BackupHandler.ONE_NOTE_FLAG, false);
                    getSessionFactory().addWarning(NotificationService.ID.error329);
                } else {
                    throw ex;
                }
            }
        }

        // Pages are not requested, so only notebooks and sections make up the result.
        long pagesSize = 0;
        return notebooksSize + sectionsSize + pagesSize;
    }

    /**
     * Get OneNote with one of three types. {@link OutlookUtil#getOneNotePath}
     *
     * @param type {@link OneNoteType}
     * @return the total size of all OneNotes'
     */
    private long calculateOneNote(OneNoteType type) {
        // The request path is "groups/<externalId>/onenote/<type path>", with oneNoteLimit per
        // page and both timeouts taken from the attempt-2 step of the REST timeout schedule.
        GateCriteria oneNoteCriteria = Office365Util.createCriteriaV1(String.join("/", "groups", groupRow.getExternalId(), "onenote", OutlookUtil.getOneNotePath(type)), oneNoteLimit)
                .setConnectTimeout(RestUtil.getTimeoutByAttempt(2))
                .setReadTimeout(RestUtil.getTimeoutByAttempt(2));
        long totalSize = 0;
        long totalCount = 0;
        IteratorGate<OneNote> oneNoteIteratorGate = getSessionFactory().getGateFactory().getOneNoteGate().bind(oneNoteCriteria);
        while (oneNoteIteratorGate.hasNext()) {
            List<OneNote> oneNotes = oneNoteIteratorGate.next();
            // The counter that is updated is picked by type, so notebooks and sections are counted
            // separately.
            OutlookUtil.getOneNoteDetailedInfo(getSessionFactory(), type).getDiscoveredCount().addAndGet(oneNotes.size());
            totalCount += oneNotes.size();
            // Each entry's size is the length of the byte array that ByteUtils.bytes returns for
            // that OneNote object, summed over the page.
            totalSize += oneNotes.stream().map(n -> ByteUtils.bytes(n)).mapToLong(n -> n.length).sum();
        }
        getSessionFactory().info("Total {} size: \"{}\", count: {}", type, ConverterUtils.formatExtendedSize(totalSize), totalCount);
        return totalSize;
    }
}
