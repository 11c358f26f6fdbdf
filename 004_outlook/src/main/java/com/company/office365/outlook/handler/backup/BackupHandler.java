/*
 * Backs up one Office 365 mailbox user by first deciding which content types can be backed up and
 * then running child handlers per type. hasPermissions writes one Boolean per numeric type flag
 * into the session cache, clears flags whose Graph or EWS access checks fail, and collects
 * warnings. getBackupSize, backup and logBackupDetails read those same cached flags, so
 * hasPermissions must run before them. backup syncs the EWS folder hierarchy, stores the new sync
 * state as a point attribute, and sends each enabled type to an EWS, delta or full handler; for
 * disabled types it marks stored folders as deleted.
 */
package com.company.office365.outlook.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GrantType;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.EwsIdType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.OneNote;
import com.company.office365.outlook.handler.ConvertEventToImmutableId;
import com.company.office365.outlook.handler.ConvertMessageChecksumWithoutSize;
import com.company.office365.outlook.handler.ConvertRepoV1ToV2;
import com.company.office365.outlook.handler.ConvertToImmutableId;
import com.company.office365.outlook.handler.DeleteBackupV2Handler;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.office365.outlook.handler.backup.msgraph.MGContactBackupHandler;
import com.company.office365.outlook.handler.backup.msgraph.MGMessageBackupHandler;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.ArrayUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.FolderChange;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The generic arguments fix the session factory to an Outlook one and the backup item to a
 * UserRow, so every override below receives that factory and, where it takes one, a UserRow.
 */
public class BackupHandler extends AbstractBackupHandler<Void, OutlookSessionFactory<?, ?>, UserRow> {

    public BackupHandler() {
        super(new DeleteBackupV2Handler<>());
    }

    /**
     * Returns false when no type is requested, or when an EWS-based type is requested without the
     * full_access_as_app role. Returns true once at least one flag survives the checks, and
     * otherwise throws NO_ITEMS_FOR_BACKUP. After the first loop, every check can only turn a
     * cached flag from true to false, never back, so each later check sees the results of the
     * earlier ones.
     */
    @Override
    protected boolean hasPermissions(OutlookSessionFactory<?, ?> sessionFactory) {
        // Collects the names of Graph-checked types (mail, calendar, contact) that lost their flag
        // through a missing permission. They are merged into one error316 warning at the end.
        Set<String> warnings = new HashSet<>();
        // Warnings keyed by notification id. A later put with the same id replaces the earlier
        // text, so each id carries one message.
        ConcurrentMap<NotificationService.ID, String> warningsIntoSession = new ConcurrentHashMap<>();
        // These flags are tested as bits of the request flags and also serve as the session cache
        // keys. The same order drives the final scans that look for any enabled type.
        int[] requiredFlags = new int[]{8, 16, 32, 128, 64, 256, 16384, 1024};
        int flags = ProtobufUtil.getRequestFlags(sessionFactory);
        boolean[] backupFlagItems = new boolean[requiredFlags.length];
        for (int i = 0; i < requiredFlags.length; i++) {
            int requiredFlag = requiredFlags[i];
            // A flag is selected when its bit is set. For example, request flags 24 give true for
            // 8 and 16 and false for every other entry.
            boolean bool = 0 != (flags & requiredFlag);
            if (requiredFlag == 128) {
                // OneNote backup is always disabled due to MS limitations.
                bool = false;
                sessionFactory.info("Backup OneNote disabled by MS limitations");
            }
            // Every required flag gets a cached Boolean here, so the (Boolean) unboxing of
            // peekCachedValue for these keys below and in the other methods finds a value rather
            // than null.
            sessionFactory.putCachedValue(requiredFlag, bool);
            backupFlagItems[i] = bool;
        }
        sessionFactory.info("Determine the type of items to backup");
        // Tests the request selection after the OneNote override, not the later cached values. A
        // request that sets only bit 128 therefore ends here with false.
        if (!ArrayUtils.search(backupFlagItems, true)) {
            sessionFactory.info("At least one of the types must be selected");
            return false;
        }

        // Graph application token with no resource. It is reused for the mail, calendar, contact
        // and OneNote permission checks below.
        String graphToken = sessionFactory.getGateFactory().getOAuth2Gate()
                .authorizationToken(false, null, GrantType.CLIENT_CREDENTIALS);

        sessionFactory.info("Check email message permission");
        // A missing Graph mail permission only drops this type and records its name for the
        // combined warning. It does not fail the permission check.
        if (((Boolean)sessionFactory.peekCachedValue(8))
                && !sessionFactory.getGateFactory().getOAuth2Gate()
                .hasPermissions(graphToken, new String[]{"Mail.Read", "Mail.ReadWrite"})) {
            sessionFactory.info("Canceled backup email messages...");
            sessionFactory.putCachedValue(8, false);
            warnings.add("mail");
        }

        // Activity details and disableInfos receive the flag only after its check, so they record
        // the final decision for mail. The same order is kept for every type below.
        sessionFactory.addActivityDetails("mail",
                sessionFactory.peekCachedValue(8));
        SessionUtil.disableInfos(((Boolean)sessionFactory.peekCachedValue(8)),
                sessionFactory.getDetailedMailFolders(),
                sessionFactory.getDetailedMessages(),
                sessionFactory.getDetailedMessageAttachments());

        // Second token, for the EWS resource. It is used only to test the full_access_as_app role.
        String psToken = sessionFactory.getGateFactory().getOAuth2Gate()
                .authorizationToken(false, EwsUtil.getPsResource(), GrantType.CLIENT_CREDENTIALS);
        sessionFactory.info("Check EWS permission");
        // Types reached through EWS. Flag 32 appears here and again in the Graph contact check
        // further down, so it needs both permissions.
        boolean ewsNeededBase = (Boolean) sessionFactory.peekCachedValue(32) ||
                (Boolean) sessionFactory.peekCachedValue(64) ||
                (Boolean) sessionFactory.peekCachedValue(256) ||
                (Boolean) sessionFactory.peekCachedValue(16384);
        boolean hasEwsFullAccess = sessionFactory.getGateFactory().getOAuth2Gate()
                .hasPermissions(psToken, new String[]{"full_access_as_app"});
        // Unlike the Graph checks, a missing EWS role for these types fails the whole permission
        // check with false instead of dropping only the type.
        if (ewsNeededBase && !hasEwsFullAccess) {
            sessionFactory.info("Not enough permission for backup info via EWS API");
            return false;
        }
        // Opened once and shared by all EWS probes below. The finally block closes it on every
        // exit path, including the final throw.
        ExchangeService service = null;
        try {
            // The same UserRow object later receives the archive name, when the archive probe
            // keeps flag 64 enabled.
            UserRow userRow = getBackupItem(sessionFactory);
            service = EwsUtil.getEwsService(sessionFactory, userRow);
            // Each accessibleFolder call may clear its flag and add its own warning id. It throws
            // only for EWS failures that are not repeatable or that keep failing past the retry
            // limit.
            accessibleFolder(sessionFactory, 16384, NotificationService.ID.error371,
                    FolderType.PUBLIC_FOLDER, "PublicFolders", service, warningsIntoSession);
            sessionFactory.addActivityDetails("public folders",
                    sessionFactory.peekCachedValue(16384));
            SessionUtil.disableInfos(((Boolean)sessionFactory.peekCachedValue(16384)),
                    this.getSessionFactory().getDetailedPublicFolderFolders(),
                    this.getSessionFactory().getDetailedPublicFolderItems(),
                    this.getSessionFactory().getDetailedPublicFolderAttachments());

            accessibleFolder(sessionFactory, 64, NotificationService.ID.error360,
                    FolderType.IN_PLACE, "In-Place Archive", service, warningsIntoSession);
            // The archive name is looked up only when the archive probe left the flag enabled.
            if ((Boolean) sessionFactory.peekCachedValue(64)) {
                userRow.setArchiveName(EwsUtil.getInPlaceArchiveName(sessionFactory, service, userRow));
            }
            sessionFactory.addActivityDetails("in-place archive",
                    sessionFactory.peekCachedValue(64));
            SessionUtil.disableInfos(((Boolean)sessionFactory.peekCachedValue(64)),
                    this.getSessionFactory().getDetailedInPlaceFolders(),
                    this.getSessionFactory().getDetailedInPlaceItems(),
                    this.getSessionFactory().getDetailedInPlaceAttachments());

            accessibleFolder(sessionFactory, 256, NotificationService.ID.error366,
                    FolderType.IN_PLACE_HOLD, "In-Place Hold", service, warningsIntoSession);
            sessionFactory.addActivityDetails("in-place hold",
                    sessionFactory.peekCachedValue(256));
            SessionUtil.disableInfos(((Boolean)sessionFactory.peekCachedValue(256)),
                    this.getSessionFactory().getDetailedInPlaceHoldFolders(),
                    this.getSessionFactory().getDetailedInPlaceHoldItems(),
                    this.getSessionFactory().getDetailedInPlaceHoldAttachments());
            // checkLitigationHold runs first, and the role test below applies only if it left flag
            // 1024 enabled. A license or folder failure therefore keeps its own warning instead of
            // the role warning.
            checkLitigationHold(sessionFactory, userRow, warningsIntoSession, service);
            if ((Boolean)sessionFactory.peekCachedValue(1024) && !hasEwsFullAccess) {
                sessionFactory.info("Canceled backup Litigation Hold... (no EWS Full Access)");
                sessionFactory.putCachedValue(1024, false);
                warningsIntoSession.put(NotificationService.ID.error369, "Litigation Hold is disabled");
            }
            sessionFactory.addActivityDetails("litigation hold",
                    sessionFactory.peekCachedValue(1024));
            SessionUtil.disableInfos(((Boolean)sessionFactory.peekCachedValue(1024)),
                    this.getSessionFactory().getDetailedLitigationHoldFolders(),
                    this.getSessionFactory().getDetailedLitigationHoldItems(),
                    this.getSessionFactory().getDetailedLitigationHoldAttachments());

            sessionFactory.info("Check calendar event permission");
            // Same pattern as mail: a missing Graph calendar permission drops only this type and
            // adds "calendar" to the combined warning.
            if ((Boolean)sessionFactory.peekCachedValue(16)
                    && !sessionFactory.getGateFactory().getOAuth2Gate()
                    .hasPermissions(graphToken, new String[]{"Calendars.Read", "Calendars.ReadWrite"})) {
                sessionFactory.info("Canceled backup calendar events...");
                sessionFactory.putCachedValue(16, false);
                warnings.add("calendar");
            }
            sessionFactory.addActivityDetails("calendar",
                    sessionFactory.peekCachedValue(16));
            SessionUtil.disableInfos(((Boolean)sessionFactory.peekCachedValue(16)),
                    this.getSessionFactory().getDetailedCalendarFolders(),
                    this.getSessionFactory().getDetailedCalendars(),
                    this.getSessionFactory().getDetailedCalendarAttachments());
            sessionFactory.info("Check contact permission");
            // Contacts may pass the EWS role check above and still be dropped here if the Graph
            // contact permission is missing.
            if ((Boolean)sessionFactory.peekCachedValue(32)
                    && !sessionFactory.getGateFactory().getOAuth2Gate()
                    .hasPermissions(graphToken, new String[]{"Contacts.Read", "Contacts.ReadWrite"})) {
                sessionFactory.info("Canceled backup contacts...");
                sessionFactory.putCachedValue(32, false);
                warnings.add("contact");
            }
            sessionFactory.addActivityDetails("contact",
                    sessionFactory.peekCachedValue(32));
            SessionUtil.disableInfos(((Boolean)sessionFactory.peekCachedValue(32)),
                    this.getSessionFactory().getDetailedContactFolders(),
                    this.getSessionFactory().getDetailedContacts(),
                    this.getSessionFactory().getDetailedContactAttachments());
            sessionFactory.info("Check one note permission");
            // Flag 128 is already false from the first loop, so this and the probe below act only
            // if the cached value is true at this point.
            if ((Boolean)sessionFactory.peekCachedValue(128)
                    && !sessionFactory.getGateFactory().getOAuth2Gate()
                    .hasPermissions(graphToken, new String[]{"Notes.Read.All", "Notes.ReadWrite.All"})) {
                warningsIntoSession.put(NotificationService.ID.error396, "Permissions are missing to back up OneNotes items");
                sessionFactory.putCachedValue(128, false);
            }
            if ((Boolean)sessionFactory.peekCachedValue(128)) {
                try {
                    // Access is probed by binding a OneNote iterator on the user's notebooks path
                    // and reading at most one entry. Any CommonException during the probe turns
                    // the type off.
                    IteratorGate<OneNote> iterator = sessionFactory.getGateFactory()
                            .getOneNoteGate()
                            .bind(Office365Util.createCriteriaV1(String.join("/",
                                    "users", userRow.getExternalId(), "onenote",
                                    OutlookUtil.getOneNotePath(OneNoteType.NOTEBOOKS)), 1));
                    if (iterator.hasNext()) {
                        iterator.next();
                    }
                } catch (CommonException ex) {
                    // An internal Graph error disables OneNote without a warning. Other errors are
                    // reported as error396 with the exception text.
                    if (!Objects.equals(ex.getCode(), ExceptionCode.MS_GRAPH_INTERNAL_ERROR)) {
                        warningsIntoSession.put(NotificationService.ID.error396, ex.getMessage());
                    }
                    sessionFactory.putCachedValue(128, false);
                }
            }
            sessionFactory.addActivityDetails("one-note", sessionFactory.peekCachedValue(128));
            SessionUtil.disableInfos(((Boolean)sessionFactory.peekCachedValue(128)),
                    this.getSessionFactory().getDetailedNotebooks(),
                    this.getSessionFactory().getDetailedSections(),
                    this.getSessionFactory().getDetailedPages(),
                    this.getSessionFactory().getDetailedResources());

            // Returns true at the first flag that is still enabled. Because of that return, the
            // warning merge runs at most once.
            for (int requiredFlag : requiredFlags) {
                if ((Boolean) sessionFactory.peekCachedValue(requiredFlag)) {
                    if (!warnings.isEmpty()) {
                        String warning = String.join(", ", warnings);
                        // Replaces the last ", " with " and ". For example, "mail, calendar,
                        // contact" becomes "mail, calendar and contact", and the +2 skips the
                        // comma and the space. A single name has no comma (index -1) and stays as
                        // it is. HashSet order decides which name comes last.
                        int lastCommaIndex = warning.lastIndexOf(",");
                        if (lastCommaIndex > 0) {
                            warning = String.join(" and ", warning.substring(0, lastCommaIndex),
                                    warning.substring(lastCommaIndex + 2));
                        }
                        if (StringUtils.notEmpty(warning)) {
                            warningsIntoSession.put(NotificationService.ID.error316, warning);
                        }
                    }
                    escapeWarningsIntoSession(sessionFactory, warningsIntoSession);
                    return true;
                }
            }
            if (warningsIntoSession.containsKey(NotificationService.ID.error369) &&
                    !ArrayUtils.search(backupFlagItems, true)) {

                escapeWarningsIntoSession(sessionFactory, warningsIntoSession);
                return true;
            }

            boolean anyEnabled = false;
            for (int requiredFlag : requiredFlags) {
                if ((Boolean) sessionFactory.peekCachedValue(requiredFlag)) {
                    anyEnabled = true;
                    break;
                }
            }

            /*if the LH is the only backup item, we don't need to backup it.*/
            if (!anyEnabled && warningsIntoSession.containsKey(NotificationService.ID.error369)) {
                escapeWarningsIntoSession(sessionFactory, warningsIntoSession);
                return true;
            }

            // Reached when every flag ended up disabled and no Litigation Hold warning was
            // recorded. The id carries NO_ITEMS_FOR_BACKUP to the caller.
            throw CommonException.newBuilder().setMessage("No types for backup. Messages, Calendars, Contacts, OneNotes, " +
                    "In-Place Archive, In-Place Hold and Litigation Hold can be automatically disabled from " +
                    "backup if permissions are not enough.")
                    .setId(PrimaryProtocolExtender.ErrorCode.NO_ITEMS_FOR_BACKUP.getCode()).build();
        } finally {
            if (service != null) {
                service.close();
            }
        }
    }

    /**
     * Leaves flag 1024 enabled only when the user is licensed and a DiscoveryHolds folder under
     * the recoverable items root both exists and answers an item search. Each negative outcome
     * disables the flag, records a warning and returns. The caller supplies the open
     * ExchangeService and closes it; this method never does.
     */
    public static void checkLitigationHold(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow, ConcurrentMap<NotificationService.ID, String> warningsIntoSession, ExchangeService service) {

        String name = "Litigation Hold";
        /*Stop checking for LH if its checkbox is disabled.*/
        if (!Boolean.TRUE.equals(sessionFactory.peekCachedValue(1024))) {
            return;
        }

        /* if it does not meet the requirements for license. it does not have to check access at EWS.*/
        if (LitigationHoldLicenseChecker.check(
                sessionFactory, userRow) == LitigationHoldLicenseChecker.Result.UNLICENSED) {

            // A license failure records error355, while a missing or unreadable DiscoveryHolds
            // folder records error369.
            sessionFactory.info("{} is disabled! No license \"Exchange Online (Plan 2)\".", name);
            sessionFactory.info("Canceled backup {}...", name);
            sessionFactory.putCachedValue(1024, false);
            warningsIntoSession
                    .put(NotificationService.ID.error355, String.format("%s is disabled", name));
            return;
        }

        // Counts failed attempts for the retry rule in the outer catch.
        int attempts = 0;
        while (true) {
            sessionFactory.isAborted();
            try {
                // Only the first 100 subfolders of RecoverableItemsRoot are searched for the
                // DiscoveryHolds display name. The match is exact and case-sensitive.
                FindFoldersResults results = service.findFolders(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.RecoverableItemsRoot),
                        new FolderView(100));
                Folder discoveryHolds = null;
                for (Folder f: results.getFolders()) {
                    if ("DiscoveryHolds".equals(f.getDisplayName())) {
                        discoveryHolds = f;
                        break;
                    }
                }
                if (discoveryHolds == null) {
                    sessionFactory.info("{} is disabled!", name);
                    sessionFactory.info("Canceled backup {}...", name);
                    sessionFactory.putCachedValue(1024, false);
                    warningsIntoSession
                            .put(NotificationService.ID.error369, String.format("%s is disabled", name));
                    return;
                } else {
                    try {
                        discoveryHolds.load(PropertySet.FirstClassProperties);
                        // Loading the folder and asking for a single item proves read access.
                        // Success needs nothing more, so the method returns.
                        service.findItems(discoveryHolds.getId(), new ItemView(1));
                        sessionFactory.info("Litigation Hold (DiscoveryHolds) detected and accessible");
                        return;
                    } catch (ServiceResponseException ex) {
                        // No-access codes disable the type. Any other service error is rethrown
                        // into the outer catch and goes through the retry rule there.
                        if (EwsUtil.NO_ACCESS_TO_FOLDER_ERROR_CODES.contains(ex.getErrorCode())) {
                            sessionFactory.info("{} is disabled (no access)!", name);
                            sessionFactory.info("Canceled backup {}...", name);
                            sessionFactory.putCachedValue(1024, false);
                            warningsIntoSession
                                    .put(NotificationService.ID.error369, String.format("%s is disabled", name));
                            return;
                        } else {
                            throw ex;
                        }
                    }
                }
            } catch (Exception ex) {
                // The latest failure is stored in the session cache under EWS_EXCEPTION before the
                // method decides whether to retry.
                sessionFactory.putCachedValue("EWS_EXCEPTION", ex);
                // Runs before the retry test, so if it throws, no retry happens.
                EwsUtil.throwIfEwsDisabled(ex);
                boolean isRepeatableError = EwsUtil.isRepeatableError(ex);

                // Because of the post-increment, attempts 0 through 20 pass, allowing up to 21
                // retries (22 tries) for repeatable errors, and the logged number runs from 1 to
                // 21. A non-repeatable error fails on the first try.
                if (attempts++ <= 20 && isRepeatableError) {
                    sessionFactory.info("Retry attempt to check if {} is enabled. {}", name, attempts);
                    continue;
                }

                throw CommonException.build(ex, "Failed to check if %s is enabled.", name);
            }
        }
    }

    /**
     * When the type's flag is enabled, probes its well-known folder with a one-entry view. A
     * no-access error code or an unlicensed-mailbox message disables the flag, stores the warning
     * under errorId and leaves the loop. Repeatable errors retry under the same 21-retry rule as
     * checkLitigationHold, and anything else throws.
     */
    private static void accessibleFolder(OutlookSessionFactory<?, ?> sessionFactory, int type, NotificationService.ID errorId, FolderType folderType, String name, ExchangeService service, ConcurrentMap<NotificationService.ID, String> warningsIntoSession) {
        if ((Boolean) sessionFactory.peekCachedValue(type)) {
            sessionFactory.info("Check {} is enabled", name);
            int attempts = 0;
            while (true) {
                sessionFactory.isAborted();
                try {
                    service.findFolders(FolderId.getFolderIdFromWellKnownFolderName(
                            EwsUtil.getWellKnownNameByFolderType(folderType)), new FolderView(1, 0));
                    sessionFactory.info("{} is enabled!", name);
                    return;
                } catch (Exception ex) {
                    sessionFactory.putCachedValue("EWS_EXCEPTION", ex);
                    EwsUtil.throwIfEwsDisabled(ex);

                    boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                    sessionFactory.info("Failed check accessible folder, \"{}\"", ex.getMessage());
                    // The access test comes before the retry test, so access denials are never
                    // retried, even when isRepeatableError would accept them.
                    if ((ex instanceof ServiceResponseException) &&
                            (EwsUtil.NO_ACCESS_TO_FOLDER_ERROR_CODES.contains(((ServiceResponseException) ex).getErrorCode())
                            || EwsUtil.isMailboxWithoutLicense(ex.getMessage()))
                    ) {
                        sessionFactory.info("{} is disabled!", name);
                        sessionFactory.info("Canceled backup {}...", name);
                        sessionFactory.putCachedValue(type, false);
                        warningsIntoSession.put(errorId, String.format("%s is disabled", name));
                        // break ends the while loop and with it the method, since nothing follows
                        // the loop.
                        break;
                    }
                    if (attempts++ <= 20 && isRepeatableError) {
                        sessionFactory.info("Retry attempt to check if {} is enabled. {}", name, attempts);
                        continue;
                    }
                    throw CommonException.build(ex, "Failed to check if %s is enabled.", name);
                }
            }
        }
    }

    /**
     * Copies each collected warning into the session and marks it online. It is called just before
     * each true return of hasPermissions, so warnings are published only when that method
     * succeeds.
     */
    public static void escapeWarningsIntoSession(OutlookSessionFactory<?, ?> sessionFactory, ConcurrentMap<NotificationService.ID, String> warningsIntoSession) {
        for (Map.Entry<NotificationService.ID, String> entry : warningsIntoSession.entrySet()) {
            sessionFactory.addWarning(entry.getKey(), entry.getValue()).setOnline(true);
        }
    }

    /**
     * Only the first source mailbox (index 0) is used, and its GUID is resolved to a UserRow by an
     * ObtainUserHandler child. hasPermissions calls this as well, so the lookup also runs there.
     */
    @Override
    protected UserRow getBackupItem(OutlookSessionFactory<?, ?> sessionFactory) {
        String userGuid = ProtobufUtil.getSourceOffice365Mailbox(sessionFactory, 0);
        return this.handleChild(new ObtainUserHandler<>(userGuid));
    }
    @Override
    protected String getBackupName(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        return userRow.getDisplayName();
    }
    /**
     * Points are named by the user's external id, the same value written in front of the EWS sync
     * state in backup.
     */
    @Override
    protected String getPointName(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        return userRow.getExternalId();
    }
    /**
     * Runs the item calculation first and only then logs the discovered counts for each enabled
     * type, so the counts are read after the calculation handler has returned. Attachments,
     * OneNote pages and resources are not logged here.
     */
    @Override
    protected Long getBackupSize(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        Long totalSize = calcBackupSize(userRow);
        if ((Boolean) sessionFactory.peekCachedValue(8)) {
            sessionFactory.info("Discovered {} message folders.",
                    sessionFactory.getDetailedMailFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} messages.",
                    sessionFactory.getDetailedMessages().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(32)) {
            sessionFactory.info("Discovered {} contact folders.",
                    sessionFactory.getDetailedContactFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} contacts.",
                    sessionFactory.getDetailedContacts().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(16)) {
            sessionFactory.info("Discovered {} calendar folders.",
                    sessionFactory.getDetailedCalendarFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} calendars.",
                    sessionFactory.getDetailedCalendars().getDiscoveredCount().get());
        }
        if ((Boolean) sessionFactory.peekCachedValue(128)) {
            sessionFactory.info("Discovered {} notebooks.",
                    sessionFactory.getDetailedNotebooks().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} sections.",
                    sessionFactory.getDetailedSections().getDiscoveredCount().get());
        }

        if ((Boolean) sessionFactory.peekCachedValue(64)) {
            sessionFactory.info("Discovered {} In-Place archive folders.",
                    sessionFactory.getDetailedInPlaceFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} In-Place archive items.",
                    sessionFactory.getDetailedInPlaceItems().getDiscoveredCount().get());
        }

        if ((Boolean) sessionFactory.peekCachedValue(256)) {
            sessionFactory.info("Discovered {} In-Place hold folders.",
                    sessionFactory.getDetailedInPlaceHoldFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} In-Place hold items.",
                    sessionFactory.getDetailedInPlaceHoldItems().getDiscoveredCount().get());
        }

        if ((Boolean) sessionFactory.peekCachedValue(16384)) {
            sessionFactory.info("Discovered {} PublicFolders folders.",
                    sessionFactory.getDetailedPublicFolderFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} PublicFolders items.",
                    sessionFactory.getDetailedPublicFolderItems().getDiscoveredCount().get());
        }

        if ((Boolean) sessionFactory.peekCachedValue(1024)) {
            sessionFactory.info("Discovered {} Litigation hold folders.",
                    sessionFactory.getDetailedLitigationHoldFolders().getDiscoveredCount().get());
            sessionFactory.info("Discovered {} Litigation hold items.",
                    sessionFactory.getDetailedLitigationHoldItems().getDiscoveredCount().get());
        }
        return totalSize;
    }
    /**
     * Sets the CBT-stuck cache key to FALSE while CalculateItemsHandler runs and removes it in
     * finally, so the key does not outlive the calculation even when the handler throws.
     */
    private Long calcBackupSize(UserRow userRow) {
        try {
            getSessionFactory().putCachedValue(SessionUtil.getCbtStuckKey(), Boolean.FALSE);
            return this.handleChild(new CalculateItemsHandler(userRow));
        } finally {
            getSessionFactory().pullCachedValue(SessionUtil.getCbtStuckKey());
        }
    }
    /**
     * Runs four conversion child handlers on this point's object id and the user, in a fixed
     * order, before the actual backup. The ObjectRow only carries the id.
     */
    @Override
    protected void backupItems(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, UserRow userRow) {
        ObjectRow objectRow = new ObjectRow();
        objectRow.setId(pointRow.getObjectId());
        this.handleChild(new ConvertToImmutableId(objectRow.getId(), userRow));
        this.handleChild(new ConvertEventToImmutableId(objectRow.getId(), userRow));
        this.handleChild(new ConvertRepoV1ToV2<>(objectRow));
        this.handleChild(new ConvertMessageChecksumWithoutSize(objectRow.getId()));
        backup(userRow, pointRow);
    }

    /**
     * Backs up the user row first, then syncs the EWS folder hierarchy, then runs the per-type
     * handlers in a fixed order. A failure in the hierarchy sync throws before any type handler
     * runs.
     */
    private void backup(UserRow userRow, PointRow pointRow) {
        // Names of item kinds to fetch over EWS. "messages", "contacts" and "events" are checked
        // below and take precedence over the delta and full handlers.
        List<String> applyEwsApi = SessionUtil.applyEwsApi(getSessionFactory());
        // When CBT is on, the delta handlers are used for mail, contacts and calendar unless those
        // types are routed to EWS.
        boolean useDeltaApi = ProtobufUtil.isCbtEnabled(getSessionFactory());
        this.handleChild(new UserBackupHandler<>(pointRow, userRow));
        ExchangeService exchangeService = null;
        // Distinct folder types seen in the hierarchy changes. Only mail, contact and calendar
        // consult it, to decide whether FolderBackupHandler runs for them.
        List<FolderType> folderTypes = new ArrayList<>();
        try {
            exchangeService = EwsUtil.getEwsService(getSessionFactory(), userRow);
            try {
                String syncState = OutlookUtil.getAttributeValue(getSessionFactory(), pointRow, userRow.getExternalId(),
                        AttributeCode.SYNC_STATE);
                // An empty sync state makes EWS report the hierarchy from the start. A mail,
                // contact or calendar type enabled after earlier points that hold no matching
                // folders therefore gets all its folders reported again.
                if (StringUtils.notEmpty(syncState) && hasNewlyEnabledFolderType(pointRow, userRow)) {
                    syncState = "";
                }
                ChangeCollection<FolderChange> folderChanges =
                        exchangeService.syncFolderHierarchy(new PropertySet(BasePropertySet.IdOnly, FolderSchema.FolderClass), syncState);
                // Each changed folder maps to a FolderType by its folder class. Null results are
                // skipped and duplicates are kept out. A deleted folder carries only its id, so its
                // type is unknown and the folders of every type are backed up, which records the
                // deletion.
                for (FolderChange folderChange : folderChanges) {
                    if (folderChange.getFolder() == null) {
                        for (FolderType folderType : List.of(FolderType.MAIL, FolderType.CONTACT, FolderType.CALENDAR)) {
                            if (!folderTypes.contains(folderType)) {
                                folderTypes.add(folderType);
                            }
                        }
                        continue;
                    }
                    FolderType folderType = OutlookUtil.getFolderTypeByFolderClass(folderChange.getFolder().getFolderClass());
                    if (folderType != null && !folderTypes.contains(folderType)) {
                        folderTypes.add(folderType);
                    }
                }
                syncState = folderChanges.getSyncState();
                // The new state is saved as externalId|syncState through RowSaverProcess. On an
                // incremental sync, folderTypes holds only the types whose folders changed.
                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(
                        Pair.of(getSessionFactory(), RepositoryUtil.createStringPointAttribute(
                                getSessionFactory(), pointRow, AttributeCode.SYNC_STATE,
                                String.join("|", userRow.getExternalId(), syncState)
                                )));
            } catch (Exception err) {
                // Lets throwIfEwsDisabled act first. Any other error becomes a CommonException
                // that carries only the original message text.
                EwsUtil.throwIfEwsDisabled(err);
                throw CommonException.build("Cannot sync folder hierarchy. %s", err.getMessage());
            }
        } catch (Exception ex) {
            throw CommonException.cast(ex);
        } finally {
            // The EWS service is closed here, before the type handlers run; those handlers get
            // only the point row and the folder type.
            if (exchangeService != null) {
                exchangeService.close();
            }
        }
        // For each enabled type, folders run before items. Items go to EWS if the kind is listed
        // in applyEwsApi, else to the delta handler when CBT is on, else to the full handler. A
        // disabled type has its stored folders marked deleted instead.
        if ((Boolean) getSessionFactory().peekCachedValue(8)) {
            if (folderTypes.contains(FolderType.MAIL)) {
                this.handleChild(new FolderBackupHandler(pointRow, FolderType.MAIL));
            }
            if (applyEwsApi.contains("messages")) {
                this.handleChild(new EwsItemBackupHandler(pointRow, FolderType.MAIL, EwsIdType.REST));
            } else if (useDeltaApi) {
                this.handleChild(new MGMessageBackupHandler(pointRow, FolderType.MAIL));
            } else {
                this.handleChild(new MessageBackupHandler(pointRow, FolderType.MAIL));
            }
        } else {
            cleanupRootFolders(pointRow, FolderType.MAIL);
        }
        if ((Boolean) getSessionFactory().peekCachedValue(32)) {
            if (folderTypes.contains(FolderType.CONTACT)) {
                this.handleChild(new FolderBackupHandler(pointRow, FolderType.CONTACT));
            }
            if (applyEwsApi.contains("contacts")) {
                this.handleChild(new EwsItemBackupHandler(pointRow, FolderType.CONTACT, EwsIdType.REST));
            } else if (useDeltaApi) {
                this.handleChild(new MGContactBackupHandler(pointRow));
            } else {
                this.handleChild(new ContactBackupHandler(pointRow, FolderType.CONTACT));
            }
        } else {
            cleanupRootFolders(pointRow, FolderType.CONTACT);
        }
        if ((Boolean) getSessionFactory().peekCachedValue(16)) {
            if (folderTypes.contains(FolderType.CALENDAR)) {
                this.handleChild(new FolderBackupHandler(pointRow, FolderType.CALENDAR));
            }
            if (applyEwsApi.contains("events")) {
                this.handleChild(new EwsItemBackupHandler(pointRow, FolderType.CALENDAR, EwsIdType.REST));
            } else if (useDeltaApi) {
                this.handleChild(new CalendarDeltaBackupHandler(pointRow));
            } else {
                this.handleChild(new CalendarBackupHandler(pointRow, FolderType.CALENDAR));
            }
        } else {
            cleanupRootFolders(pointRow, FolderType.CALENDAR);
        }
        // Archive, hold, public folder and Litigation Hold types always run both the folder
        // handler and the EWS item handler, with no delta path and no folderTypes check.
        if  ((Boolean)getSessionFactory().peekCachedValue(64)) {
            this.handleChild(new FolderBackupHandler(pointRow, FolderType.IN_PLACE));
            this.handleChild(new EwsItemBackupHandler(pointRow, FolderType.IN_PLACE));
        } else {
            cleanupRootFolders(pointRow, FolderType.IN_PLACE);
        }
        if  ((Boolean)getSessionFactory().peekCachedValue(256)) {
            this.handleChild(new FolderBackupHandler(pointRow, FolderType.IN_PLACE_HOLD));
            this.handleChild(new EwsItemBackupHandler(pointRow, FolderType.IN_PLACE_HOLD));
        } else {
            cleanupRootFolders(pointRow, FolderType.IN_PLACE_HOLD);
        }
        if  ((Boolean)getSessionFactory().peekCachedValue(16384)) {
            this.handleChild(new FolderBackupHandler(pointRow, FolderType.PUBLIC_FOLDER));
            this.handleChild(new EwsItemBackupHandler(pointRow, FolderType.PUBLIC_FOLDER));
        } else {
            cleanupRootFolders(pointRow, FolderType.PUBLIC_FOLDER);
        }
        if  ((Boolean)getSessionFactory().peekCachedValue(1024)) {
            this.handleChild(new FolderBackupHandler(pointRow, FolderType.LITIGATION_HOLD));
            this.handleChild(new EwsItemBackupHandler(pointRow, FolderType.LITIGATION_HOLD));
        } else {
            cleanupRootFolders(pointRow, FolderType.LITIGATION_HOLD);
        }


        // OneNote runs only while flag 128 is still true in the cache. Unlike the other types, a
        // disabled OneNote gets no folder cleanup.
        if ((Boolean) getSessionFactory().peekCachedValue(128)) {
            this.handleChild(new BackupOneNoteHandler<>(pointRow, "users", UserRow.STATUS_INDEX, UserRow.ID_INDEX, UserRow.EXTERNAL_ID_INDEX,
                    this.getSessionFactory().getDaoFactory().getUserDao()));
        }
    }

    /**
     * True when mail, contact or calendar is enabled now but the parent points hold no matching
     * folder rows for this user. With no parent points there is nothing to compare, so it returns
     * false. The checks stop at the first match.
     */
    private boolean hasNewlyEnabledFolderType(final PointRow pointRow, final UserRow userRow) {
        List<String> parentPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        if (parentPointIds.isEmpty()) {
            return false;
        }
        return isFolderTypeEnabledButMissing(parentPointIds, userRow, 8, FolderType.MAIL)
                || isFolderTypeEnabledButMissing(parentPointIds, userRow, 32, FolderType.CONTACT)
                || isFolderTypeEnabledButMissing(parentPointIds, userRow, 16, FolderType.CALENDAR);
    }

    /**
     * A disabled or unset flag counts as not missing, since Boolean.TRUE.equals accepts null.
     * Otherwise the type counts as missing when the recursive count for the user, type, parent
     * point ids and DELETE status condition is zero.
     */
    private boolean isFolderTypeEnabledButMissing(final List<String> parentPointIds, final UserRow userRow,
                                           final int itemTypeFlag, final FolderType folderType) {
        if (!Boolean.TRUE.equals(getSessionFactory().peekCachedValue(itemTypeFlag))) {
            return false;
        }
        FolderRow folderFilter = new FolderRow();
        folderFilter.setColumnValue(FolderRow.STATUS_INDEX, Condition.create(Status.DELETE));
        folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, parentPointIds);
        folderFilter.setUserId(userRow.getId());
        folderFilter.setType(folderType);
        return getSessionFactory().getDaoFactory().getFolderDao().getRecursiveCount(folderFilter) == 0;
    }

    /**
     * Marks folder rows of a disabled type found through the parent points as deleted in the
     * current point. It does nothing when there are no parent points.
     */
    private void cleanupRootFolders(PointRow pointRow, FolderType folderType) {
        List<String> pointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        if (pointIds.isEmpty()) {
            return;
        }
        FolderRow folderFilter = new FolderRow();
        folderFilter.setColumnValue(FolderRow.PARENT_ID_INDEX, Row.NULL_VALUE);
        folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, pointIds);
        folderFilter.setType(folderType);
        // The first query only gathers folder ids. The second query loads the full rows for those
        // ids.
        List<String> folderIds =
                getSessionFactory().getDaoFactory().getSystemDao().queryList(
                        RowUtils.createSelect(folderFilter, DaoCriteria.newBuilder()
                                        .setMaxColumns(RowUtils.buildColumns(FolderRow.class, FolderRow.ID_INDEX)).
                                        setFilterColumns(RowUtils.buildColumns(FolderRow.class, FolderRow.POINT_ID_INDEX, FolderRow.PARENT_ID_INDEX, FolderRow.TYPE_INDEX))
                                        .setGroupColumns(RowUtils.buildColumns(FolderRow.class, FolderRow.EXTERNAL_ID_INDEX))
                                        .setOrderColumns(RowUtils.buildColumns(FolderRow.class)).build()),
                        RowUtils.mapSqlParameters(folderFilter), String.class);
        // The placeholder keeps the id filter from being an empty list when the first query
        // matched nothing.
        if (folderIds.isEmpty()) {
            folderIds.add("fake_root_folder_id");
        }
        folderFilter.setColumnValue(FolderRow.ID_INDEX, folderIds);
        List<FolderRow> folderRows = getSessionFactory().getDaoFactory().getFolderDao()
                .getRows(folderFilter, DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(
                        FolderRow.class, FolderRow.ID_INDEX)).build());
        // Rows already in DELETE status are skipped, so they are not written again.
        folderRows.removeIf(n-> Objects.equals(Status.DELETE, n.getStatus()));
        for (FolderRow folderRow : folderRows) {
            // Each remaining row gets a fresh id, the current point id and DELETE status, and the
            // single save below writes them all under those ids.
            folderRow.generateId(getSessionFactory());
            folderRow.setPointId(pointRow.getId());
            folderRow.setStatus(Status.DELETE);
        }
        getSessionFactory().getDaoFactory().getFolderDao().save(folderRows);
    }

    /**
     * Logs detail counters per type, gated by the same cached flags, so types disabled during
     * hasPermissions are left out.
     */
    @Override
    protected void logBackupDetails(OutlookSessionFactory<?, ?> sessionFactory, UserRow userRow) {
        if ((Boolean) sessionFactory.peekCachedValue(8)) {
            logDetails("Message folders", sessionFactory.getDetailedMailFolders());
            logDetails("Message items", sessionFactory.getDetailedMessages());
            logDetails("Message attachments", sessionFactory.getDetailedMessageAttachments());
        }

        if ((Boolean) sessionFactory.peekCachedValue(32)) {
            logDetails("Contact folders", sessionFactory.getDetailedContactFolders());
            logDetails("Contact items", sessionFactory.getDetailedContacts());
            logDetails("Contact attachments", sessionFactory.getDetailedContactAttachments());
        }

        if ((Boolean) sessionFactory.peekCachedValue(16)) {
            logDetails("Calendar folders", sessionFactory.getDetailedCalendarFolders());
            logDetails("Calendar items", sessionFactory.getDetailedCalendars());
            logDetails("Calendar attachments", sessionFactory.getDetailedCalendarAttachments());
        }

        if ((Boolean) sessionFactory.peekCachedValue(128)) {
            logDetails("Notebooks", sessionFactory.getDetailedNotebooks());
            logDetails("Sections", sessionFactory.getDetailedSections());
            logDetails("Pages", sessionFactory.getDetailedPages());
            logDetails("Resources", sessionFactory.getDetailedResources());
        }

        if ((Boolean) sessionFactory.peekCachedValue(64)) {
            logDetails("In-Place archive folders", sessionFactory.getDetailedInPlaceFolders());
            logDetails("In-Place archive items", sessionFactory.getDetailedInPlaceItems());
            logDetails("In-Place archive attachments", sessionFactory.getDetailedInPlaceAttachments());
        }

        if ((Boolean) sessionFactory.peekCachedValue(256)) {
            logDetails("In-Place hold folders", sessionFactory.getDetailedInPlaceHoldFolders());
            logDetails("In-Place hold items", sessionFactory.getDetailedInPlaceHoldItems());
            logDetails("In-Place hold attachments", sessionFactory.getDetailedInPlaceHoldAttachments());
        }

        if ((Boolean) sessionFactory.peekCachedValue(16384)) {
            logDetails("PublicFolder folders", sessionFactory.getDetailedPublicFolderFolders());
            logDetails("PublicFolder items", sessionFactory.getDetailedPublicFolderItems());
            logDetails("PublicFolder attachments", sessionFactory.getDetailedPublicFolderAttachments());
        }

        if ((Boolean) sessionFactory.peekCachedValue(1024)) {
            logDetails("Litigation hold folders", sessionFactory.getDetailedLitigationHoldFolders());
            logDetails("Litigation hold items", sessionFactory.getDetailedLitigationHoldItems());
            logDetails("Litigation hold attachments", sessionFactory.getDetailedLitigationHoldAttachments());
        }
    }

    /**
     * Point attributes are created by the shared CommonBackupHandler helper, using this handler's
     * session factory.
     */
    @Override
    protected void createPointAttributes(PointRow pointRow) {
        CommonBackupHandler.createPointAttributes(getSessionFactory(), pointRow);
    }

}
