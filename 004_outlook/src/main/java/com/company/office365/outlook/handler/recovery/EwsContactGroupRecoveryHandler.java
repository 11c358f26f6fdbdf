/*
 * Restores a backed-up contact group (a CONTACT_GROUP folder row whose member contacts are the
 * contact rows under it) into the recovered parent folder of the target mailbox through EWS.
 * handle finds or creates the group, by its display name and the overwrite behaviour, and returns
 * it; when the group ends the recovered path, handle only binds the session and the queued
 * executeConcurrentProcess restores the group with all of its members. restoreContactGroupMembers
 * adds given contact rows to a restored group as one-off members.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import java.util.List;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ContactGroupSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

/**
 * Handles one CONTACT_GROUP row in two ways: as a plain handler through doHandle, and as a
 * ConcurrentHandler through executeConcurrentProcess. Both paths share the skipped flag, which
 * restoreContactGroup sets and executeConcurrentProcess reads afterwards on the same instance.
 */
public class EwsContactGroupRecoveryHandler extends AbstractHandler<ContactGroup, OutlookSessionFactory<?, ?>>
        implements ConcurrentHandler {

    /**
     * Used with the display name in findContactGroup, so that only distribution-list items match;
     * a plain contact with the same name in the folder is not taken as the existing group.
     */
    private static final String CONTACT_GROUP_ITEM_CLASS = "IPM.DistList";

    private final UserRow userRow;
    /**
     * Member contact rows are matched across all of these points, not only one; the list goes
     * straight into the contact filter as a column value.
     */
    private final List<String> allPointIds;
    /**
     * Recovered folder in the target mailbox. Its service carries every EWS call and its id is the
     * parent of the saved group; null makes restoreContactGroup throw.
     */
    private final Folder targetParentFolder;
    /**
     * Its type selects the item statistics counter that each saved group increments, and its
     * display name appears in the success log.
     */
    private final FolderRow sourceParentFolderRow;
    /**
     * The CONTACT_GROUP row itself: its display name names the group, and its id is the folder id
     * of the member contact rows.
     */
    private final FolderRow folderRow;
    /**
     * True when the group ends the recovered path; doHandle then makes no EWS call and leaves the
     * restore to executeConcurrentProcess.
     */
    private final boolean lastItem;
    /**
     * Set when SKIP keeps a group already in the target; its members are then left as they are.
     */
    private boolean skipped;

    public EwsContactGroupRecoveryHandler(String targetMailbox, UserRow userRow, List<String> allPointIds,
                                          Folder targetParentFolder, FolderRow sourceParentFolderRow,
                                          FolderRow folderRow, boolean lastItem) {
        this.userRow = userRow;
        this.allPointIds = allPointIds;
        this.targetParentFolder = targetParentFolder;
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.folderRow = folderRow;
        this.lastItem = lastItem;
    }

    @Override
    protected ContactGroup doHandle() {
        // A null result marks the last-item case; any other call finds or creates the group at
        // once and returns it.
        return lastItem ? null : restoreContactGroup();
    }

    @Override
    public void executeConcurrentProcess() {
        // For a last item doHandle skipped this, so the group is found or created here; it is
        // either returned or an exception is thrown, never null.
        ContactGroup contactGroup = restoreContactGroup();
        // Returns before the DAO query, so a kept group costs no contact read.
        if (skipped) {
            return;
        }
        // Members are the contact rows stored under the group row's own id, filtered by a status
        // condition built from Status.DELETE and by allPointIds.
        ContactRow contactFilter = new ContactRow();
        contactFilter.setFolderId(folderRow.getId());
        contactFilter.setColumnValue(ContactRow.STATUS_INDEX, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(ContactRow.POINT_ID_INDEX, allPointIds);
        List<ContactRow> contactRows = getSessionFactory().getDaoFactory().getContactDao()
                .getRecursive(contactFilter, DaoCriteria.newBuilder());
        restoreContactGroupMembers(getSessionFactory(), userRow, folderRow, contactGroup, contactRows);
    }

    /**
     * Adds every contact row with an e-mail address to the group as a one-off member and saves the
     * group once.
     */
    public static void restoreContactGroupMembers(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow,
                                                  FolderRow folderRow, ContactGroup contactGroup,
                                                  List<ContactRow> contactRows) {
        // A null group, such as the null doHandle returns for a last item, fails here with the
        // group's name instead of a NullPointerException in the loop.
        if (Objects.isNull(contactGroup)) {
            throw CommonException.build("Contact group \"%s\" is not recovered", folderRow.getDisplayName());
        }
        try {
            // Counts members added. For rows A with a@x, B with no address and C with c@x, count
            // ends at 2 and one skip is logged.
            int count = 0;
            for (ContactRow contactRow : contactRows) {
                if (StringUtils.isEmpty(contactRow.getEmailAddress())) {
                    sessionFactory.info("Skip member \"{}\" of contact group \"{}\" without e-mail address",
                            contactRow.getDisplayName(), folderRow.getDisplayName());
                    continue;
                }
                contactGroup.getMembers().addOneOff(contactRow.getDisplayName(), contactRow.getEmailAddress());
                count++;
            }
            // No EWS call is made when nothing was added, for example with an empty contactRows
            // list; the summary below is still logged with 0.
            if (count > 0) {
                // The header is added on the group's own service right before the single update,
                // so all members go to the server in one request.
                EwsUtil.addHeaderToken(sessionFactory, contactGroup.getService());
                // AutoResolve lets the update go through even if the server copy changed after the
                // group was saved or bound.
                contactGroup.update(ConflictResolutionMode.AutoResolve);
            }
            sessionFactory.info("Recovered {} members of contact group \"{}\" in mailbox \"{}\"", count,
                    folderRow.getDisplayName(), userRow.getMail());
        } catch (Exception e) {
            throw CommonException.build(e, "Failed to recover members of contact group \"%s\": %s",
                    folderRow.getDisplayName(), e.getMessage());
        }
    }

    /**
     * Finds a group of the same name in the target parent and applies the overwrite behaviour:
     * SKIP keeps and returns it, OVERWRITE removes it before a new
     * group is created, RENAME creates the new group under a renamed name. Repeatable EWS errors
     * are retried up to 21 times.
     */
    private ContactGroup restoreContactGroup() {
        // Checked once before the loop, since the folder does not change between attempts; this
        // failure is not retried.
        if (Objects.isNull(targetParentFolder)) {
            throw CommonException.build("Parent folder of contact group \"%s\" is not recovered", folderRow.getDisplayName());
        }
        // Read once per call. valueOf throws for a setting that names no OverwriteBehaviour, and
        // because that happens outside the try, it is not retried either.
        OverwriteBehaviour overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));
        ExchangeService exchangeService = targetParentFolder.getService();
        int attempt = 0;
        while (true) {
            // Runs at the start of every pass, including each pass after a retry sleep.
            getSessionFactory().isAborted();
            try {
                // Added on every attempt rather than once before the loop, so each retried request
                // goes out with a header added just before it.
                EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                FolderId parentFolderId = targetParentFolder.getId();
                // Reset from the row on each attempt, so a name changed by RENAME in a failed
                // earlier attempt does not carry over into the next.
                String displayName = folderRow.getDisplayName();
                // Searched anew on every attempt, so after an OVERWRITE delete whose save then
                // failed, the retry finds no group and simply creates one.
                Item existing = findContactGroup(exchangeService, parentFolderId, displayName);
                if (Objects.nonNull(existing)) {
                    getSessionFactory().info("Destination contact group \"{}\" exists!", displayName);
                    switch (overwriteBehaviour) {
                        case SKIP:
                            getSessionFactory().info("Skip contact group \"{}\"!", displayName);
                            skipped = true;
                            // The match comes back as the base Item type; binding by its id yields
                            // it as a ContactGroup. No processed count is added for a kept group.
                            return ContactGroup.bind(exchangeService, existing.getId());
                        case OVERWRITE:
                            // HardDelete removes the old group permanently rather than moving it
                            // to Deleted Items; the new group then takes the original name.
                            existing.delete(DeleteMode.HardDelete);
                            break;
                        case RENAME:
                            // The old group stays, and the new one is saved beside it under the
                            // name rename returns, with 255 passed as its limit.
                            displayName = Office365Util.rename(displayName, 255);
                            break;
                        // Any other behaviour goes on to create a new group under the same name
                        // next to the existing one.
                        default:
                            break;
                    }
                }
                // The new group carries only its display name; members are added later by
                // restoreContactGroupMembers.
                ContactGroup contactGroup = new ContactGroup(exchangeService);
                contactGroup.setDisplayName(displayName);
                contactGroup.save(parentFolderId);
                // The counter of the source parent's folder type grows only when a group is saved.
                OutlookUtil.getDetailedItemInfo(getSessionFactory(), sourceParentFolderRow.getType()).getProcessedCount().incrementAndGet();
                getSessionFactory().info("Successfully saved contact group \"{}\" to folder \"{}\"", displayName,
                        sourceParentFolderRow.getDisplayName());
                return contactGroup;
            } catch (Exception e) {
                // attempt is compared before it is incremented. Failures 1 to 21 see 0 to 20 and
                // are retried if repeatable; the 22nd sees 21 and throws.
                if (attempt++ <= 20 && EwsUtil.isRepeatableError(e)) {
                    // attempt is already incremented here, so the first retry asks EwsUtil for the
                    // wait of attempt 1.
                    long timeout = EwsUtil.getEwsTimeoutByAttempt(attempt);
                    getSessionFactory().info("Retry attempt to recover contact group \"{}\". Attempt {}, Waiting {} ms, error: {}",
                            folderRow.getDisplayName(), attempt, timeout, e.getMessage());
                    ThreadUtils.sleep(timeout);
                    continue;
                }
                // Reached by non-repeatable errors and by repeatable ones once the retries are
                // used up; the original exception is kept as the cause.
                throw CommonException.build(e, "Failed to recover contact group \"%s\": %s", folderRow.getDisplayName(), e.getMessage());
            }
        }
    }

    /**
     * Returns the first matching item, or null when the folder has no match; a null result from
     * findItems or a null item list is turned into an empty one before reading.
     */
    private static Item findContactGroup(ExchangeService exchangeService, FolderId parentFolderId, String displayName)
            throws Exception {
        // Both conditions must hold, and ItemView(1) asks the server for at most one match.
        SearchFilter filter = new SearchFilter.SearchFilterCollection(LogicalOperator.And,
                new SearchFilter.IsEqualTo(ItemSchema.ItemClass, CONTACT_GROUP_ITEM_CLASS),
                new SearchFilter.IsEqualTo(ContactGroupSchema.DisplayName, displayName));
        FindItemsResults<Item> results = CommonUtils.valueOrDefault(
                exchangeService.findItems(parentFolderId, filter, new ItemView(1)), FindItemsResults<Item>::new);
        return CommonUtils.valueOrEmpty(results.getItems()).stream().findFirst().orElse(null);
    }
}
