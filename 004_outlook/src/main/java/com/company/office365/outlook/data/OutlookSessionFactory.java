/*
 * Session state of a mailbox request: the core session plus one progress counter (discovered,
 * processed, saved) for each kind of mailbox object - users, folders, items and attachments of
 * mail, contacts, calendars, the in-place archive, in-place hold, public folders and litigation
 * hold, and the OneNote notebooks, sections, pages and resources. All of them belong to the
 * mailbox backup step, which getStepInfos reports as one merged entry. The OneDrive and Groups
 * session factories build on this one.
 */
package com.company.office365.outlook.data;

import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.util.Collections;
import java.util.List;

/**
 * D and G let subclasses narrow the DAO and gate factory types. The counters below are final
 * fields created with the instance, so they exist before any handler runs and live exactly as long
 * as this session.
 */
public class OutlookSessionFactory<D extends OutlookDaoFactory, G extends OutlookGateFactory> extends SessionFactory<D, G> {

    /**
     * All 26 counters and the merged entry in getStepInfos are built with this one step, so the
     * merge folds inputs of the same step into an entry of that step.
     */
    private static final JobConstants.EXECUTION_LOGICAL_STEP STEP =
            JobConstants.EXECUTION_LOGICAL_STEP.EXCHANGE_BACKUP_ITEM_METADATA_AND_CONTENT;

    /**
     * Counts the mailbox users themselves; it is the only counter not tied to a folder, item or
     * attachment kind.
     */
    private final DetailedInfo detailedUsers = new DetailedInfo(STEP);
    /**
     * Mail keeps the triple used by most kinds below: the folders, the messages inside them, and
     * the attachments of those messages.
     */
    private final DetailedInfo detailedMailFolders = new DetailedInfo(STEP);
    private final DetailedInfo detailedMessages = new DetailedInfo(STEP);
    private final DetailedInfo detailedMessageAttachments = new DetailedInfo(STEP);
    /**
     * Contact counters are kept apart from mail so each kind is counted on its own until
     * getStepInfos merges them.
     */
    private final DetailedInfo detailedContactFolders = new DetailedInfo(STEP);
    private final DetailedInfo detailedContacts = new DetailedInfo(STEP);
    private final DetailedInfo detailedContactAttachments = new DetailedInfo(STEP);
    /**
     * Calendar folders, their events and event attachments, in the same folder, item, attachment
     * order.
     */
    private final DetailedInfo detailedCalendarFolders = new DetailedInfo(STEP);
    private final DetailedInfo detailedCalendars = new DetailedInfo(STEP);
    private final DetailedInfo detailedCalendarAttachments = new DetailedInfo(STEP);
    /**
     * In-place archive counters; these and the three hold and public folder groups count items
     * generically rather than as messages, contacts or events.
     */
    private final DetailedInfo detailedInPlaceFolders = new DetailedInfo(STEP);
    private final DetailedInfo detailedInPlaceItems = new DetailedInfo(STEP);
    private final DetailedInfo detailedInPlaceAttachments = new DetailedInfo(STEP);
    /**
     * In-place hold folders, items and attachments.
     */
    private final DetailedInfo detailedInPlaceHoldFolders = new DetailedInfo(STEP);
    private final DetailedInfo detailedInPlaceHoldItems = new DetailedInfo(STEP);
    private final DetailedInfo detailedInPlaceHoldAttachments = new DetailedInfo(STEP);
    /**
     * Public folder folders, items and attachments.
     */
    private final DetailedInfo detailedPublicFolderFolders = new DetailedInfo(STEP);
    private final DetailedInfo detailedPublicFolderItems = new DetailedInfo(STEP);
    private final DetailedInfo detailedPublicFolderAttachments = new DetailedInfo(STEP);
    /**
     * Litigation hold folders, items and attachments.
     */
    private final DetailedInfo detailedLitigationHoldFolders = new DetailedInfo(STEP);
    private final DetailedInfo detailedLitigationHoldItems = new DetailedInfo(STEP);
    private final DetailedInfo detailedLitigationHoldAttachments = new DetailedInfo(STEP);
    /**
     * OneNote is the one kind without the folder, item, attachment triple; it has four counters of
     * its own instead.
     */
    private final DetailedInfo detailedNotebooks = new DetailedInfo(STEP);
    private final DetailedInfo detailedSections = new DetailedInfo(STEP);
    private final DetailedInfo detailedPages = new DetailedInfo(STEP);
    private final DetailedInfo detailedResources = new DetailedInfo(STEP);

    /**
     * Only the core session is set up here. OutlookEntry sets the DAO factory and then the gate
     * factory after construction, so neither is available inside this constructor.
     */
    public OutlookSessionFactory(Request request, SharedResourcesProducer<Status> resources) {
        super(request, resources);
    }

    /**
     * Each getter hands out the field itself, so every caller updates the very counter that
     * getStepInfos later merges.
     */
    public DetailedInfo getDetailedUsers() {
        return detailedUsers;
    }

    public DetailedInfo getDetailedMailFolders() {
        return detailedMailFolders;
    }

    public DetailedInfo getDetailedMessages() {
        return detailedMessages;
    }

    public DetailedInfo getDetailedMessageAttachments() {
        return detailedMessageAttachments;
    }

    public DetailedInfo getDetailedContactFolders() {
        return detailedContactFolders;
    }

    public DetailedInfo getDetailedContacts() {
        return detailedContacts;
    }

    public DetailedInfo getDetailedContactAttachments() {
        return detailedContactAttachments;
    }

    public DetailedInfo getDetailedCalendarFolders() {
        return detailedCalendarFolders;
    }

    public DetailedInfo getDetailedCalendars() {
        return detailedCalendars;
    }

    public DetailedInfo getDetailedCalendarAttachments() {
        return detailedCalendarAttachments;
    }

    public DetailedInfo getDetailedInPlaceFolders() {
        return detailedInPlaceFolders;
    }

    public DetailedInfo getDetailedInPlaceItems() {
        return detailedInPlaceItems;
    }

    public DetailedInfo getDetailedInPlaceAttachments() {
        return detailedInPlaceAttachments;
    }

    public DetailedInfo getDetailedInPlaceHoldFolders() {
        return detailedInPlaceHoldFolders;
    }

    public DetailedInfo getDetailedInPlaceHoldItems() {
        return detailedInPlaceHoldItems;
    }

    public DetailedInfo getDetailedInPlaceHoldAttachments() {
        return detailedInPlaceHoldAttachments;
    }

    public DetailedInfo getDetailedPublicFolderFolders() {
        return detailedPublicFolderFolders;
    }

    public DetailedInfo getDetailedPublicFolderItems() {
        return detailedPublicFolderItems;
    }

    public DetailedInfo getDetailedPublicFolderAttachments() {
        return detailedPublicFolderAttachments;
    }

    public DetailedInfo getDetailedLitigationHoldFolders() {
        return detailedLitigationHoldFolders;
    }

    public DetailedInfo getDetailedLitigationHoldItems() {
        return detailedLitigationHoldItems;
    }

    public DetailedInfo getDetailedLitigationHoldAttachments() {
        return detailedLitigationHoldAttachments;
    }

    public DetailedInfo getDetailedNotebooks() {
        return detailedNotebooks;
    }

    public DetailedInfo getDetailedSections() {
        return detailedSections;
    }

    public DetailedInfo getDetailedPages() {
        return detailedPages;
    }

    public DetailedInfo getDetailedResources() {
        return detailedResources;
    }

    /**
     * Reports all 26 counters as one entry under STEP rather than one entry each; a counter
     * missing from this list would still be updated by callers but never reported.
     */
    @Override
    protected List<DetailedInfo> getStepInfos() {
        // singletonList gives a fixed one-element list, so the caller cannot add further step
        // entries to it.
        return Collections.singletonList(SessionUtil.mergeInfos(STEP,
                detailedUsers,
                detailedMailFolders,
                detailedMessages,
                detailedMessageAttachments,
                detailedContactFolders,
                detailedContacts,
                detailedContactAttachments,
                detailedCalendarFolders,
                detailedCalendars,
                detailedCalendarAttachments,
                detailedInPlaceFolders,
                detailedInPlaceItems,
                detailedInPlaceAttachments,
                detailedInPlaceHoldFolders,
                detailedInPlaceHoldItems,
                detailedInPlaceHoldAttachments,
                detailedPublicFolderFolders,
                detailedPublicFolderItems,
                detailedPublicFolderAttachments,
                detailedLitigationHoldFolders,
                detailedLitigationHoldItems,
                detailedLitigationHoldAttachments,
                detailedNotebooks,
                detailedSections,
                detailedPages,
                detailedResources));
    }
}
