/*
 * Restores backed-up Outlook contacts into an Exchange mailbox over EWS, one contact per
 * concurrent task. restoreAllContacts pages through a source folder's contact rows that match the
 * status and point filters, prepares their blobs and queues one handler per row. Each handler's
 * executeConcurrentProcess loads the row's recovery point and calls restoreData. restoreData looks
 * for an existing copy in the target folder, applies the configured overwrite behaviour, builds an
 * EWS Contact from the stored contact object and saves it with retries, deleting the prepared
 * blobs at the end. The stored object is first normalised by prepareContactItem and then mapped
 * field by field onto the EWS Contact by doConvertContactToItem.
 */
package com.company.office365.outlook.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.Handler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Address;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Phone;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.outlook.util.EwsFolderIdResolver;
import com.company.office365.outlook.util.EwsUtil;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.itemrestore.data.OverwriteBehaviour;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey;
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ContactSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.joda.time.DateTime;

/**
 * One handler restores a single contact row. The first six fields are fixed by the constructor,
 * while overwriteBehaviour and pointRow are only filled by executeConcurrentProcess, so
 * restoreData and the helpers it calls must not run before it.
 */
public class EwsContactRecoveryHandler extends VoidHandler<OutlookSessionFactory<?, ?>>
        implements ConcurrentHandler {

    /**
     * Used only to resolve the mailbox's well-known Contacts folder when the direct save into
     * targetParentFolderId fails.
     */
    private final String targetMailbox;
    private final UserRow userRow;
    private final FolderRow sourceParentFolderRow;
    /**
     * Folder the contact is saved into. It is also the folder searched for an existing copy, and
     * the folder that a bound original's parent is compared against.
     */
    private final FolderId targetParentFolderId;
    private final ContactRow contactRow;
    private final ExchangeService exchangeService;
    /**
     * Cleared after the server rejects the contact picture, so later save attempts in restoreData
     * build the contact without a photo; it starts true for every handler.
     */
    private boolean restoreContactPhoto = true;
    private OverwriteBehaviour overwriteBehaviour;

    /**
     * Recovery point of contactRow, read by prepareContactItem and tryToSetContactPhoto to locate
     * the stored contact and photo files.
     */
    private PointRow pointRow;

    public EwsContactRecoveryHandler(
            String targetMailbox,
            UserRow userRow,
            FolderRow sourceParentFolderRow,
            FolderId targetParentFolderId,
            ContactRow contactRow,
            ExchangeService exchangeService
    ) {

        this.targetMailbox = targetMailbox;
        this.userRow = userRow;
        this.sourceParentFolderRow = sourceParentFolderRow;
        this.targetParentFolderId = targetParentFolderId;
        this.contactRow = contactRow;
        this.exchangeService = exchangeService;
    }

    /**
     * Reads the overwrite behaviour from the session and loads the point by the row's point id
     * before restoring. A missing point ends the task with a CommonException, and nothing is
     * written to the mailbox.
     */
    @Override
    public void executeConcurrentProcess() {

        overwriteBehaviour = OverwriteBehaviour.valueOf(ProtobufUtil.getRecoveryOverwriteBehavior(getSessionFactory()));

        // load point manually
        PointRow pointFilter = new PointRow();
        pointFilter.setId(contactRow.getPointId());
        pointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received \"%s\".", contactRow.getPointId());
        }

        // run restore
        restoreData();
    }

    /**
     * Queues one handler per matching contact row of the source folder instead of restoring here,
     * reading 500 rows at a time until an empty page comes back. For example, 1200 rows take four
     * queries at offsets 0, 500, 1000 and 1500; the last returns nothing, and the log reports
     * 1200.
     */
    public static void restoreAllContacts(final OutlookSessionFactory<?, ?> sessionFactory,
                                          final ExchangeService exchangeService,
                                          final String targetMailbox,
                                          final UserRow userRow,
                                          final PointRow pointRow,
                                          final List<String> allPointIds,
                                          final FolderRow sourceParentFolderRow,
                                          final FolderId targetParentFolderId,
                                          final BlockingQueue<ConcurrentHandler> queue) {

        // get contact rows page by page
        final ContactRow contactFilter = new ContactRow();
        contactFilter.setFolderId(sourceParentFolderRow.getId());
        // status and point id columns
        contactFilter.setColumnValue(ContactRow.STATUS_INDEX, Condition.create(Status.DELETE));
        contactFilter.setColumnValue(ContactRow.POINT_ID_INDEX, allPointIds);

        // The offset is advanced by the limit after every read, so each query starts where the
        // previous page ended.
        final DaoCriteria.Builder builder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(500);

        List<ContactRow> contactRows;
        int count = 0;
        do {
            contactRows = sessionFactory.getDaoFactory().getContactDao().getRecursive(contactFilter, builder);
            builder.setOffset(builder.getOffset().longValue() + builder.getLimit().longValue());
            // For stream repositories, the contact and photo blobs of the whole page are prepared
            // up front. Each handler deletes its own prepared blobs in the finally block of
            // restoreData.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
                RepositoryUtil.prepareBlobsForRows(sessionFactory, contactRows, pointRow,
                        BlobPrefix.OFFICE365_CONTACT);
                RepositoryUtil.prepareBlobsForRows(sessionFactory, contactRows, pointRow,
                        BlobPrefix.OFFICE365_CONTACT_PHOTO);
            }
            for (final ContactRow contactRow : contactRows) {
                final EwsContactRecoveryHandler handler = new EwsContactRecoveryHandler(
                        targetMailbox,
                        userRow,
                        sourceParentFolderRow,
                        targetParentFolderId,
                        contactRow,
                        exchangeService
                );
                // The handler goes through Handler.handle with the session factory before it is
                // offered to the queue, where it runs later through executeConcurrentProcess.
                Handler.handle(handler, sessionFactory);
                QueueUtils.offer(handler, queue);
            }
            count += contactRows.size();
        } while (!contactRows.isEmpty());

        sessionFactory.info("Run recovery for {} contacts", count);
    }

    /**
     * Loops until the contact is saved, skipped or a non-retriable failure is thrown. Each pass
     * binds or searches for an existing copy, applies the overwrite behaviour once, builds a fresh
     * Contact and saves it.
     */
    private void restoreData() {
        getSessionFactory().info("Contact original item: id=\"{}\", display name=\"{}\"",
                contactRow.getExternalId(), contactRow.getDisplayName());

        // Becomes true after the first behaviour check, so retries never delete or rename a second
        // time. A rename changes contactRow's display name, and repeating it would rename the
        // already renamed name.
        boolean needApplyBehavior = false;
        int attempts = 0;
        // Starts with a save straight into the target folder. Once that path fails for good, it
        // switches to saving in the mailbox Contacts folder and then moving the item.
        boolean useDirectSaveToTargetFolder = true;
        try {
            while (true) {
                getSessionFactory().isAborted();
                try {
                    EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);

                    //try to find original item yet
                    Item item = tryToGetOriginalItem(exchangeService);
                    //slower search by property, only when the item was not found by id
                    if (item == null) {
                        // Reached when the bind is skipped or finds nothing in the target folder.
                        // It matches on the OriginalExternalId marker plus the display name, so it
                        // finds copies written earlier by this code.
                        item = findEwsItemByOriginalExternalIdProperty(
                                exchangeService,
                                targetParentFolderId
                        );
                    }

                    // checkBehavior returns true when the existing copy must be left as it is,
                    // which ends the restore without saving.
                    if (!needApplyBehavior && checkBehavior(item)) {
                        return;
                    }
                    needApplyBehavior = true;
                    // A new Contact is built on every pass, so a retry after the photo was
                    // rejected picks up restoreContactPhoto=false.
                    Contact contact = prepareEwsItem(exchangeService);

                    // Save directly to the target folder first; if that fails,
                    // save to the Contacts root folder and move the item to the target folder.
                    if (useDirectSaveToTargetFolder) {
                        contact.save(targetParentFolderId);
                    } else {
                        // Resolves the Contacts well-known folder of targetMailbox as the staging
                        // folder for the fallback save.
                        final FolderId calendarsRootFolder =
                                EwsUtil.getFolderIdLinkedToMailbox(targetMailbox, WellKnownFolderName.Contacts);
                        contact.save(calendarsRootFolder);
                        getSessionFactory().info(
                                "Move to \"{}\"",
                                targetParentFolderId.getUniqueId()
                        );
                        // A failed move is logged and ignored, so the contact stays in the
                        // Contacts folder and the restore is still counted as successful.
                        try {
                            final Item itemContact =
                                    contact.move(targetParentFolderId);
                            // The moved item replaces the reference only when move returns one, so
                            // the success log then reports the id of the item in its final folder.
                            if (Objects.nonNull(itemContact)) {
                                contact = (Contact) itemContact;
                            }
                        } catch (Exception ex) {
                            getSessionFactory().warn(
                                    "Failed to move contact item to \"{}\": {}",
                                    targetParentFolderId.getUniqueId(), ex.getMessage()
                            );
                            CommonException.ignore(ex);
                        }
                    }
                    getSessionFactory().info(
                            "Successfully saved item \"{}\" to folder \"{}\"",
                            contact.getId().getUniqueId(), sourceParentFolderRow.getDisplayName()
                    );
                    // Counts the contact as processed under the source folder's type; skipped
                    // items in hold folders are counted the same way inside checkBehavior.
                    OutlookUtil.getDetailedItemInfo(
                                    getSessionFactory(), sourceParentFolderRow.getType())
                            .getProcessedCount().incrementAndGet();
                    return;
                } catch (Exception ex) {

                    // The latest exception is stored in the session cache under EWS_EXCEPTION
                    // before any retry decision is made.
                    getSessionFactory().putCachedValue("EWS_EXCEPTION", ex);
                    final boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                    // A rejected photo does not use up an attempt. A warning is recorded, photos
                    // are disabled for this handler, and the loop sleeps and retries without the
                    // picture.
                    if (EwsUtil.isCannotRestoreAttachmentError(ex)) {
                        getSessionFactory().info(
                                "Cannot restore contact with photo: \"{}\". Will skip photo. Error: {}",
                                contactRow.getDisplayName(), ex.getMessage()
                        );
                        getSessionFactory().addWarning(
                                NotificationService.ID.error390,
                                new ExtendedInfo()
                                        .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                        .setInternalId(contactRow.getExternalId())
                                        .setDateTime(DateTime.now())
                                        .setSourceObject(CommonUtils.valueOrDefault(contactRow.getDisplayName(), contactRow.getExternalId()))
                                        .setSystemErrorCode(NotificationService.ID.error390.name())
                                        .setErrorDescription(ex.getMessage())
                        );
                        this.restoreContactPhoto = false;
                    } else if (attempts++ > 20 || !isRepeatableError) {
                        if (useDirectSaveToTargetFolder) {
                            getSessionFactory().info("Failed direct save contact, \"{}\"", ex.getMessage());
                            useDirectSaveToTargetFolder = false;
                            // continue skips the sleep, so the fallback save is tried at once.
                            continue;
                        }
                        throw CommonException.build(ex, "Failed to recover contact");
                    }
                    // The wait grows with the attempt number through
                    // EwsUtil.getEwsTimeoutByAttempt; in the photo case it sleeps with the
                    // unchanged count.
                    ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                    getSessionFactory().info("Retry attempt to recover contact \"{}\". Attempt {}, error: {}",
                            contactRow.getDisplayName(), attempts, ex.getMessage()
                    );
                }
            }
        } finally {
            // Runs on success, skip and failure alike, removing the blobs that restoreAllContacts
            // prepared for this row.
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(),
                    Collections.singletonList(contactRow), BlobPrefix.OFFICE365_CONTACT);
            RepositoryUtil.deletedPreparedBlobs(getSessionFactory(),
                    Collections.singletonList(contactRow), BlobPrefix.OFFICE365_CONTACT_PHOTO);
        }
    }

    /**
     * Binds the stored external id in the mailbox and returns the item only when its parent folder
     * is the target folder. Otherwise, or when the item does not exist, it returns null so the
     * caller falls back to the property search.
     */
    private Item tryToGetOriginalItem(ExchangeService exchangeService) {
        final RecoveryType recoveryType = RecoveryType.valueOf(ProtobufUtil.getRecoveryType(getSessionFactory()));
        // search existing items only for original recovery or public folders
        if (!Objects.equals(recoveryType, RecoveryType.ORIGINAL)
                && !FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())) {
            getSessionFactory().debug(
                    "Skip attempt to find original contact, RecoveryType: \"{}\", FolderRow: \"{}\"",
                    recoveryType, sourceParentFolderRow);
            return null;
        }

        // Up to six retries follow repeatable failures, since attempts is checked before the
        // increment. A malformed id or a missing item does not count toward them.
        int attempts = 0;
        while (true) {
            try {
                EwsUtil.addHeaderToken(getSessionFactory(), exchangeService);
                final Item item = exchangeService.bindToItem(
                        EwsUtil.convertToEwsId(contactRow.getExternalId()),
                        PropertySet.getFirstClassProperties()
                );
                // isSameFolder also gets a flag telling whether the source is a public folder. An
                // item found in any other folder is treated as not present.
                final boolean isSameParentFolder = Objects.nonNull(item)
                        && EwsFolderIdResolver.of(getSessionFactory())
                        .isSameFolder(getSessionFactory(), exchangeService, item.getParentFolderId(), targetParentFolderId,
                                FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType()));

                return isSameParentFolder ? item : null;
            } catch (Exception ex) {
                getSessionFactory().info(
                        "Failed to bind contact item with external id \"{}\". Attempt {}, error: ({})=>{}",
                        contactRow.getExternalId(), attempts, ex.getClass(), ex.getMessage());

                final boolean isRepeatableError = EwsUtil.isRepeatableError(ex);
                if (ex instanceof ServiceResponseException
                        && EwsUtil.isInvalidIdMalformedError((ServiceResponseException) ex)
                ) {
                    // A malformed id is rewritten using the users/<user external id> base path. On
                    // success, contactRow keeps the new id, which is bound on the next pass and
                    // later written into the OriginalExternalId marker and the search filter.
                    final String basePath = String.join("/", "users", userRow.getExternalId());
                    final String externalId = EwsUtil.tryToConvertMalformedId(
                            (ServiceResponseException) ex, getSessionFactory(),
                            basePath, contactRow.getExternalId()
                    );
                    if (Objects.nonNull(externalId)) {
                        contactRow.setExternalId(externalId);
                    } else {
                        return null;
                    }
                } else if (ex instanceof ServiceResponseException
                        && Objects.equals(ServiceError.ErrorItemNotFound, ((ServiceResponseException) ex).getErrorCode())) {
                    // ErrorItemNotFound means the original is gone, so no retry is made.
                    return null;
                } else if (attempts++ > 5 || !isRepeatableError) {
                    throw CommonException.build(ex, "Failed to bind contact item");
                } else {
                    // Read timeouts wait a fixed ten seconds instead of the per-attempt delay.
                    if (ex instanceof ServiceRequestException
                            && ex.getMessage().contains("Read timed out")) {
                        // only for "Read timed out" errors
                        ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                        getSessionFactory().info("Retry bind contact item after read timed out.");
                    } else {
                        ThreadUtils.sleep(EwsUtil.getEwsTimeoutByAttempt(attempts));
                        getSessionFactory().info("Retry bind contact item");
                    }
                }
            }
        }
    }

    /**
     * True for public folders, litigation hold and in-place hold folders, and for a folder named
     * Purges that has no parent. The && binds tighter than ||, so the Purges case needs both of
     * its conditions.
     */
    private boolean isUnmodifiedPolicyFolder() {

        return FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())
                || FolderType.LITIGATION_HOLD.equals(sourceParentFolderRow.getType())
                || FolderType.IN_PLACE_HOLD.equals(sourceParentFolderRow.getType())
                || Objects.nonNull(sourceParentFolderRow.getParentId()) == false && "Purges".equals(sourceParentFolderRow.getDisplayName());
    }

    /**
     * Returns true when restoreData must stop without saving, and false when a new contact should
     * be created; a null item only logs. SKIP always stops. OVERWRITE stops for public and hold
     * folders and otherwise hard-deletes the existing copy. RENAME changes contactRow's display
     * name so the new copy gets another name. Other behaviours fall through to a plain save.
     */
    private boolean checkBehavior(final Item item) throws ServiceLocalException {
        if (Objects.nonNull(item)) {
            final String itemClass = item.getItemClass();
            getSessionFactory().info("Destination {} exists!", itemClass);
            switch (overwriteBehaviour) {
                case SKIP:
                    getSessionFactory().info("Skip {}!", itemClass);
                    return true;
                case OVERWRITE:
                    // Public folders are checked before isUnmodifiedPolicyFolder, so they are
                    // skipped without being added to the processed count, unlike the hold folders
                    // below.
                    if (FolderType.PUBLIC_FOLDER.equals(sourceParentFolderRow.getType())) {
                        getSessionFactory().info("Skip {}!", itemClass);
                        return true;
                    } else if (isUnmodifiedPolicyFolder()) {
                        // Items in folders that must not be modified are skipped.
                        getSessionFactory().info("Skip {}!",
                                itemClass);
                        OutlookUtil.getDetailedItemInfo(
                                        getSessionFactory(), sourceParentFolderRow.getType())
                                .getProcessedCount().incrementAndGet();
                        return true;
                    } else {
                        try {
                            getSessionFactory().info("Remove {}!",
                                    itemClass);
                            // The existing copy is removed with HardDelete before restoreData
                            // saves the new contact.
                            item.delete(DeleteMode.HardDelete);
                        } catch (Throwable th) {

                            // Any failure, including errors that are not exceptions, turns into a
                            // warning and a skip. A message containing Object cannot be deleted
                            // gets a fixed description; other failures keep their own message.
                            CommonException.ignore(th);
                            String errorDescription;
                            String errorLog;
                            if (Objects.toString(th.getMessage()).contains("Object cannot be deleted")) {
                                // The item may not be deleted inside this folder: add a warning and skip the item.
                                errorDescription = "Some items could not be recovered because Microsoft does not allow removing existing items for the specific overwrite behaviour";
                                errorLog = String.format("Skip \"%s\" contact because Microsoft does not allow removing inside the specific folder",
                                        contactRow.getDisplayName());
                            } else {
                                errorDescription = th.getMessage();
                                errorLog = String.format("Failed to remove existing contact \"%s\": %s",
                                        contactRow.getDisplayName(), th.getMessage());
                            }
                            getSessionFactory().warn(errorLog);
                            getSessionFactory().addWarning(
                                    NotificationService.ID.error390,
                                    new ExtendedInfo()
                                            .setLocation(OutlookUtil.getFullFolderPath(getSessionFactory(), sourceParentFolderRow))
                                            .setInternalId(contactRow.getExternalId())
                                            .setDateTime(DateTime.now())
                                            .setSourceObject(sourceParentFolderRow.getDisplayName())
                                            .setSystemErrorCode(NotificationService.ID.error390.name())
                                            .setErrorDescription(errorDescription));
                            return true;
                        }
                    }
                    break;
                case RENAME:
                    // Office365Util.rename receives MAX_CONTACT_NAME_LENGTH as its limit. The result replaces
                    // contactRow's display name, which prepareContactItem then copies onto the
                    // contact it builds.
                    final String newDisplayName = Office365Util.rename(
                            contactRow.getDisplayName(),
                            OutlookUtil.MAX_CONTACT_NAME_LENGTH
                    );
                    getSessionFactory().info(
                            "Rename {} \"{}\" => \"{}\"!",
                            itemClass, contactRow.getDisplayName(), newDisplayName
                    );
                    contactRow.setDisplayName(newDisplayName);
                    break;
                default:
                    break;
            }
        } else {
            getSessionFactory().info("Destination item NOT exists!");
        }
        return false;
    }

    /**
     * Builds an unsaved EWS Contact bound to the service from the normalised stored contact; the
     * photo is attached only while restoreContactPhoto is still true.
     */
    private Contact prepareEwsItem(final ExchangeService service) throws Exception {
        final com.company.office365.outlook.gate.model.item.Contact contactRestoreItem = prepareContactItem(contactRow);
        final Contact contact = new Contact(service);
        contact.setDisplayName(contactRestoreItem.getDisplayName());
        contact.setGeneration(contactRestoreItem.getGeneration());
        doConvertContactToItem(contactRestoreItem, contact);

        if (restoreContactPhoto) {
            tryToSetContactPhoto(contact);
        }
        return contact;
    }

    /**
     * Attaches the photo blob for this row and point when the file exists and is not empty. The
     * byte count is checked again after reading, before setContactPicture is called.
     */
    private void tryToSetContactPhoto(final Contact contact) throws Exception {
        final File file = getSessionFactory().getDaoFactory().getFileDao().getFile(contactRow, pointRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
        if (file.exists() && file.length() > 0) {
            getSessionFactory().info(
                    "Try to upload contact photo \"{}\"",
                    file.getAbsolutePath()
            );
            byte[] photoBytes = Files.readAllBytes(file.toPath());
            if (photoBytes.length > 0) {
                getSessionFactory().info(
                        "Upload contact photo, size {} bytes",
                        photoBytes.length
                );
                contact.setContactPicture(photoBytes);
            }
        }
    }

    /**
     * Reads the stored contact object for the row, re-fetched by id through the contact DAO, and
     * reshapes it for doConvertContactToItem. Server-side ids and dates are cleared, phone fields
     * are folded into one typed phone list, and the three address fields into a typed postal
     * address list.
     */
    private com.company.office365.outlook.gate.model.item.Contact prepareContactItem(final ContactRow itemRow) {

        //deserialize Microsoft Graph API contact object
        com.company.office365.outlook.gate.model.item.Contact contact
                = getSessionFactory().getDaoFactory().getFileDao().read(
                getSessionFactory().getDaoFactory().getContactDao().get(itemRow.getId()),
                pointRow,
                com.company.office365.outlook.gate.model.item.Contact.class,
                SessionUtil.isV3(getSessionFactory(), pointRow), BlobPrefix.OFFICE365_CONTACT);
        // When the row's display name differs, the extra text goes into generation; this is how a
        // name changed by RENAME reaches the contact. For a stored name Ann Lee with generation
        // Jr. and a row name Ann Lee (1), the trimmed row name minus Ann Lee is " (1)". That gives
        // generation Jr. (1) and display name Ann Lee (1).
        if (!Objects.equals(contact.getDisplayName(), itemRow.getDisplayName())) {
            // append the rest of the row display name to the generation
            contact.setGeneration(CommonUtils.valueOrEmpty(contact.getGeneration())
                    + itemRow.getDisplayName().trim().replace(contact.getDisplayName(), ""));
            contact.setDisplayName(itemRow.getDisplayName());
        }
        if (Objects.isNull(contact.getGivenName())) {
            contact.setGivenName("");
        }
        //extendedProperty
        List<ExtendedProperty> singleProperties = new ArrayList<>();
        if (Objects.isNull(contact.getSingleValueExtendedProperties()) == false) {
            for (ExtendedProperty property : contact.getSingleValueExtendedProperties()) {
                // Drops the property whose id equals OutlookUtil.pidTagHex(PID_TAG_ITEM_SIZE) and keeps all
                // others. An empty result is stored as null rather than as an empty list.
                if (Objects.equals(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), property.getId())) {
                    continue;
                }
                singleProperties.add(property);
            }
        }
        if (singleProperties.isEmpty()) {
            singleProperties = null;
        }
        // A missing email list becomes an empty one, so the removeIf below never meets null.
        if (Objects.isNull(contact.getEmailAddresses()) == true) {
            contact.setEmailAddresses(new ArrayList<>());
        }
        //drop email addresses without an address
        contact.getEmailAddresses().removeIf(n -> StringUtils.isEmpty(n.getAddress()));

        contact.setSingleValueExtendedProperties(singleProperties);
        //reset server-side props: lastModifiedDateTime, createdDateTime, parentFolderId, changeKey, id
        contact.setLastModifiedDateTime(null);
        contact.setCreatedDateTime(null);
        contact.setParentFolderId(null);
        contact.setChangeKey(null);
        contact.setId(null);

        // prepare phones
        final List<Phone> phones = new ArrayList<>();
        // The home and business lists and the single mobile number become Phone entries typed by
        // getPhoneType. The list replaces the contact's phones only when non-empty, and the three
        // source fields are cleared afterwards.
        processPhones(contact.getHomePhones(), phones, PhoneNumberKey.HomePhone);
        processPhones(contact.getBusinessPhones(), phones, PhoneNumberKey.BusinessPhone);
        processPhones(Stream.of(contact.getMobilePhone()).collect(Collectors.toList()), phones, PhoneNumberKey.MobilePhone);
        if (phones.isEmpty() == false) {
            contact.setPhones(phones);
        }
        contact.setHomePhones(null);
        contact.setBusinessPhones(null);
        contact.setMobilePhone(null);

        // prepare addresses
        Address business = null, home = null, other = null;

        // hasAddressContent returns true when the address has content. Each such
        // address is tagged with the type string that the postal address switch in
        // doConvertContactToItem matches.
        if (hasAddressContent(contact.getBusinessAddress())) {
            business = contact.getBusinessAddress();
            business.setType("business");
        }
        if (hasAddressContent(contact.getHomeAddress())) {
            home = contact.getHomeAddress();
            home.setType("home");
        }
        if (hasAddressContent(contact.getOtherAddress())) {
            other = contact.getOtherAddress();
            other.setType("other");
        }
        // Null entries are filtered out, so only addresses with content are kept, in business,
        // home, other order; postal addresses are set only when at least one remains.
        List<Address> addressList = Stream.of(
                        business, home, other).filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (addressList.isEmpty() == false) {
            contact.setPostalAddresses(addressList);
        }

        // Clearing the separate address fields after copying leaves the typed postal list as the
        // only carrier of these addresses.
        contact.setBusinessAddress(null);
        contact.setHomeAddress(null);
        contact.setOtherAddress(null);

        // business home page is not restored
        if (Objects.nonNull(contact.getBusinessHomePage())) {
            contact.setBusinessHomePage(null);
        }

        getSessionFactory().log("prepared", itemRow);
        return contact;
    }

    /**
     * Appends one typed Phone to target for each non-empty number in source. removeIf changes the
     * source list itself, and a null source adds nothing.
     */
    private void processPhones(final List<String> source, final List<Phone> target, final PhoneNumberKey key) {
        if (Objects.isNull(source)) {
            return; // out duty is 'target' filling
        }

        source.removeIf(StringUtils::isEmpty);
        for (int i = 0; i < source.size(); i++) {
            Phone phone = new Phone();
            phone.setType(i == 1 && key != PhoneNumberKey.MobilePhone ? getPhoneType(key) + "2" : getPhoneType(key));
            phone.setNumber(source.get(i));
            target.add(phone);
        }
    }

    /**
     * Maps a PhoneNumberKey to the type string that getPhoneKeyFromType turns back into a key. Any
     * key without a case, such as BusinessPhone2 or HomePhone2, becomes other, which maps back to
     * OtherTelephone.
     */
    private String getPhoneType(PhoneNumberKey key) {
        switch (key) {
            case Telex:
                return "telex";
            case Callback:
                return "callback";
            case MobilePhone:
                return "mobile";
            case TtyTddPhone:
                return "tty";
            case BusinessPhone:
                return "business";
            case CompanyMainPhone:
                return "organizationMain";
            case OtherFax:
                return "otherFax";
            case HomePhone:
                return "home";
            case AssistantPhone:
                return "assistant";
            case HomeFax:
                return "homeFax";
            case BusinessFax:
                return "businessFax";
            case Pager:
                return "pager";
            case RadioPhone:
                return "radio";
            case CarPhone:
                return "car";
            default: // all other keys
                return "other";
        }
    }

    /**
     * Serializes the address with the application ObjectMapper and returns true only when the JSON
     * text is longer than three characters. A null address or a serialization failure returns
     * false.
     */
    private Boolean hasAddressContent(Address entity) {
        try {
            // an address serialized to at most "{}" has no properties set
            if (Objects.isNull(entity)) {
                return false;
            } else {
                String res = ApplicationContextProvider.getObjectMapper().writeValueAsString(entity);
                return res.length() > 3;
            }
        } catch (JsonProcessingException ignored) {
            CommonException.ignore(ignored);
        }
        return false;
    }

    /**
     * Copies the normalised contact onto the EWS Contact. Plain fields go through setters; gender,
     * title, suffix and yomi names go through extended properties; notes, phones, emails,
     * addresses, categories and IM addresses go through the EWS collections.
     */
    private void doConvertContactToItem(
            final com.company.office365.outlook.gate.model.item.Contact contactRestoreItem, final Contact contact
    ) throws Exception {
        contact.setDisplayName(Objects.nonNull(contactRestoreItem.getDisplayName()) ?
                contactRestoreItem.getDisplayName() : contactRestoreItem.getGeneration());
        // Dates are copied into new Date objects from their millisecond values, and a null stays
        // null.
        contact.setBirthday(Objects.nonNull(contactRestoreItem.getBirthday()) ?
                new Date(contactRestoreItem.getBirthday().getTime()) : null);
        contact.setCompanyName(contactRestoreItem.getCompanyName());
        contact.setBusinessHomePage(contactRestoreItem.getBusinessHomePage());
        contact.setDepartment(contactRestoreItem.getDepartment());
        contact.setJobTitle(contactRestoreItem.getJobTitle());
        contact.setNickName(contactRestoreItem.getNickName());
        contact.setGivenName(contactRestoreItem.getGivenName());

        contact.setMiddleName(contactRestoreItem.getMiddleName());
        contact.setSpouseName(contactRestoreItem.getSpouseName());
        contact.setAssistantName(contactRestoreItem.getAssistantName());
        contact.setManager(contactRestoreItem.getManager());
        contact.setOfficeLocation(contactRestoreItem.getOfficeLocation());
        contact.setProfession(contactRestoreItem.getProfession());
        contact.setSurname(contactRestoreItem.getSurname());
        contact.setWeddingAnniversary(Objects.nonNull(contactRestoreItem.getWeddingAnniversary())
                ? new Date(contactRestoreItem.getWeddingAnniversary().getTime()) : null);
        contact.setFileAs(contactRestoreItem.getFileAs());

        // Gender is written as a short: 1 for Female, 2 for Male and 3 for any other non-empty
        // text. An empty gender writes nothing.
        if (StringUtils.isEmpty(contactRestoreItem.getGender()) == false) {
            final ExtendedPropertyDefinition extendedPropertyDefinition = new ExtendedPropertyDefinition(14925, MapiPropertyType.Short);
            final String gender = contactRestoreItem.getGender();
            switch (gender) {
                case "Female":
                    contact.setExtendedProperty(extendedPropertyDefinition, 1);
                    break;
                case "Male":
                    contact.setExtendedProperty(extendedPropertyDefinition, 2);
                    break;
                default:
                    contact.setExtendedProperty(extendedPropertyDefinition, 3);
            }
        }
        if (StringUtils.isEmpty(contactRestoreItem.getTitle()) == false) {
            final ExtendedPropertyDefinition extendedPropertyDefinition =
                    new ExtendedPropertyDefinition(14917, MapiPropertyType.String);
            contact.setExtendedProperty(extendedPropertyDefinition, contactRestoreItem.getTitle());
        }
        if (StringUtils.isEmpty(contactRestoreItem.getSuffix()) == false) {
            final ExtendedPropertyDefinition extendedPropertyDefinition =
                    new ExtendedPropertyDefinition(14853, MapiPropertyType.String);
            contact.setExtendedProperty(extendedPropertyDefinition, contactRestoreItem.getSuffix());
        }
        // The yomi names use this property set with numeric ids, while title and suffix use bare
        // tag ids.
        final UUID propertySetId = UUID.fromString("00062004-0000-0000-C000-000000000046");
        if (StringUtils.isEmpty(contactRestoreItem.getYomiGivenName()) == false) {
            final ExtendedPropertyDefinition extendedPropertyDefinitionSpecial =
                    new ExtendedPropertyDefinition(propertySetId, 32812, MapiPropertyType.String); //PidLidYomiFirstName
            contact.setExtendedProperty(extendedPropertyDefinitionSpecial, contactRestoreItem.getYomiGivenName());
        }
        if (StringUtils.isEmpty(contactRestoreItem.getYomiSurname()) == false) {
            final ExtendedPropertyDefinition extendedPropertyDefinitionSpecial =
                    new ExtendedPropertyDefinition(propertySetId, 32813, MapiPropertyType.String); //PidLidYomiLastName
            contact.setExtendedProperty(extendedPropertyDefinitionSpecial, contactRestoreItem.getYomiSurname());
        }

        // Every restored contact carries this string property.
        // findEwsItemByOriginalExternalIdProperty queries it together with the display name to
        // recognise copies from earlier runs.
        contact.setExtendedProperty(new ExtendedPropertyDefinition(                //mark the restored item with its original external id
                DefaultExtendedPropertySet.PublicStrings, OutlookUtil.PID_ORIGINAL_EXTERNAL_ID, MapiPropertyType.String),
                contactRow.getExternalId());

        if (StringUtils.isEmpty(contactRestoreItem.getPersonalNotes()) == false) {
            contact.setBody(new MessageBody(contactRestoreItem.getPersonalNotes().replaceAll("\n", "<br/>")));
        }

        List<Phone> phones = contactRestoreItem.getPhones();
        if (Objects.nonNull(phones)) {
            for (Phone phone : phones) {
                // A comma-separated number is split, and each piece is written under the key from
                // getPhoneKeyFromType. All pieces share one key, so each later write goes into the
                // same slot as the earlier one.
                List<String> pNumbers = Arrays.stream(phone.getNumber().split(","))
                        .collect(Collectors.toList());

                for (String pNumber : pNumbers) {
                    contact.getPhoneNumbers().setPhoneNumber(
                            getPhoneKeyFromType(phone.getType()), pNumber);
                }
            }
        }

        List<EmailAddress> emailAddresses = contactRestoreItem.getEmailAddresses();

        //Microsoft: contact can not contain more 3 email addresses
        if (Objects.nonNull(emailAddresses)) {
            LinkedList<EmailAddressKey> emailAddressKeyList = new LinkedList<>();
            emailAddressKeyList.add(EmailAddressKey.EmailAddress1);
            emailAddressKeyList.add(EmailAddressKey.EmailAddress2);
            emailAddressKeyList.add(EmailAddressKey.EmailAddress3);

            for (EmailAddress emailAddress : emailAddresses) {
                microsoft.exchange.webservices.data.property.complex.EmailAddress emailAddressItem =
                        new microsoft.exchange.webservices.data.property.complex.EmailAddress();
                emailAddressItem.setAddress(emailAddress.getAddress());
                emailAddressItem.setName(emailAddress.getAddress());

                // When the stored name equals the address, ignoring case, the next free key name
                // from EmailAddress1 to EmailAddress3 is used; two such entries get EmailAddress1
                // and EmailAddress2. Other names must already be EmailAddressKey names.
                if (emailAddress.getName().equalsIgnoreCase(emailAddress.getAddress())) {
                    emailAddress.setName(emailAddressKeyList.poll().name());
                }

                // A name that is not an EmailAddressKey makes valueOf throw; the error is logged
                // and only that address is dropped.
                try {
                    contact.getEmailAddresses().setEmailAddress(
                            EmailAddressKey.valueOf(emailAddress.getName()), emailAddressItem);
                } catch (Exception ex) {
                    CommonException.ignore(ex);
                    getSessionFactory().error(
                            String.format(
                                    "Cannot convert out-date data with EmailAddressKey: \"%s\"",
                                    emailAddress.getName()
                            ),
                            ex
                    );
                }
            }
        }

        // Each address field that is present fills the matching physical address slot with city,
        // street, state, postal code and country.
        Address homeAddress = contactRestoreItem.getHomeAddress();
        if (Objects.nonNull(homeAddress)) {
            PhysicalAddressEntry physicalAddress = new PhysicalAddressEntry();

            physicalAddress.setCity(homeAddress.getCity());
            physicalAddress.setStreet(homeAddress.getStreet());
            physicalAddress.setState(homeAddress.getState());
            physicalAddress.setPostalCode(homeAddress.getPostalCode());
            physicalAddress.setCountryOrRegion(homeAddress.getCountryOrRegion());
            contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Home, physicalAddress);
        }

        Address businessAddress = contactRestoreItem.getBusinessAddress();
        if (Objects.nonNull(businessAddress)) {
            PhysicalAddressEntry physicalAddress = new PhysicalAddressEntry();

            physicalAddress.setCity(businessAddress.getCity());
            physicalAddress.setStreet(businessAddress.getStreet());
            physicalAddress.setState(businessAddress.getState());
            physicalAddress.setPostalCode(businessAddress.getPostalCode());
            physicalAddress.setCountryOrRegion(businessAddress.getCountryOrRegion());
            contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Business, physicalAddress);
        }

        Address otherAddress = contactRestoreItem.getOtherAddress();
        if (Objects.nonNull(otherAddress)) {
            PhysicalAddressEntry physicalAddress = new PhysicalAddressEntry();

            physicalAddress.setCity(otherAddress.getCity());
            physicalAddress.setStreet(otherAddress.getStreet());
            physicalAddress.setState(otherAddress.getState());
            physicalAddress.setPostalCode(otherAddress.getPostalCode());
            physicalAddress.setCountryOrRegion(otherAddress.getCountryOrRegion());
            contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Other, physicalAddress);
        }

        List<Address> postalAddresses = contactRestoreItem.getPostalAddresses();

        if (Objects.nonNull(postalAddresses) && !postalAddresses.isEmpty()) {
            for (Address postalAddress : postalAddresses) {
                PhysicalAddressEntry physicalAddress = new PhysicalAddressEntry();

                physicalAddress.setCity(postalAddress.getCity());
                physicalAddress.setStreet(postalAddress.getStreet());
                physicalAddress.setState(postalAddress.getState());
                physicalAddress.setPostalCode(postalAddress.getPostalCode());
                physicalAddress.setCountryOrRegion(postalAddress.getCountryOrRegion());

                // Typed postal addresses fill the slot named by their type, overwriting a slot
                // filled above. Types other than home, business and other are dropped.
                switch (postalAddress.getType()) {
                    case "home":
                        contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Home, physicalAddress);
                        break;
                    case "business":
                        contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Business, physicalAddress);
                        break;
                    case "other":
                        contact.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.Other, physicalAddress);
                        break;
                    default:
                        break;
                }
            }
        }

        List<String> categories = contactRestoreItem.getCategories();
        if (Objects.nonNull(categories)) {
            StringList categoriesItems = new StringList();
            for (String category : categories) {
                categoriesItems.add(category);
            }

            // Categories are set only when the stored list has at least one entry.
            if (categoriesItems.getSize() > 0) {
                contact.setCategories(categoriesItems);
            }
        }

        List<String> imAddresses = contactRestoreItem.getImAddresses();
        if (Objects.nonNull(imAddresses)) {
            final List<ImAddressKey> keys = new ArrayList<>(
                    Arrays.asList(ImAddressKey.ImAddress1, ImAddressKey.ImAddress2, ImAddressKey.ImAddress3)
            );
            // The iterator hands out ImAddress1 to ImAddress3 in order, so only the first three IM
            // addresses are kept and the rest are ignored.
            final ListIterator<ImAddressKey> imAddressKeyListIterator = keys.listIterator();

            for (String imAddress : imAddresses) {

                if (imAddressKeyListIterator.hasNext()) {
                    contact.getImAddresses().setImAddressKey(imAddressKeyListIterator.next(), imAddress);
                }
            }
        }
    }

    /**
     * Reverses getPhoneType and also accepts business2 and home2. The type other and any unknown
     * type map to OtherTelephone.
     */
    private PhoneNumberKey getPhoneKeyFromType(final String typePhone) {
        switch (typePhone) {
            case "telex":
                return PhoneNumberKey.Telex;
            case "callback":
                return PhoneNumberKey.Callback;
            case "mobile":
                return PhoneNumberKey.MobilePhone;
            case "tty":
                return PhoneNumberKey.TtyTddPhone;
            case "business":
                return PhoneNumberKey.BusinessPhone;
            case "business2":
                return PhoneNumberKey.BusinessPhone2;
            case "organizationMain":
                return PhoneNumberKey.CompanyMainPhone;
            case "otherFax":
                return PhoneNumberKey.OtherFax;
            case "home":
                return PhoneNumberKey.HomePhone;
            case "home2":
                return PhoneNumberKey.HomePhone2;
            case "assistant":
                return PhoneNumberKey.AssistantPhone;
            case "homeFax":
                return PhoneNumberKey.HomeFax;
            case "businessFax":
                return PhoneNumberKey.BusinessFax;
            case "pager":
                return PhoneNumberKey.Pager;
            case "radio":
                return PhoneNumberKey.RadioPhone;
            case "car":
                return PhoneNumberKey.CarPhone;
            case "other":
            default:
                return PhoneNumberKey.OtherTelephone;
        }
    }

    /**
     * Looks in the given folder for one item whose OriginalExternalId property and display name
     * both match the row, asking EWS for a single result. A null result or a null item list yields
     * null.
     */
    private Item findEwsItemByOriginalExternalIdProperty(
            final ExchangeService service, final FolderId orgFolderId
    ) throws Exception {
        getSessionFactory().log("attempt to find original contact", contactRow);
        ExtendedPropertyDefinition externalIdProp =
                new ExtendedPropertyDefinition(
                        DefaultExtendedPropertySet.PublicStrings, OutlookUtil.PID_ORIGINAL_EXTERNAL_ID, MapiPropertyType.String);

        SearchFilter filterExternalId = new SearchFilter.IsEqualTo(externalIdProp, contactRow.getExternalId());
        SearchFilter filterDisplayName = new SearchFilter.IsEqualTo(ContactSchema.DisplayName, contactRow.getDisplayName());

        SearchFilter.SearchFilterCollection filters = new SearchFilter.SearchFilterCollection(
                LogicalOperator.And, filterExternalId, filterDisplayName
        );

        final FindItemsResults<Item> findResults = CommonUtils.valueOrDefault(
                service.findItems(
                        orgFolderId,
                        filters,
                        new ItemView(1)
                ), FindItemsResults::new);

        return CommonUtils.valueOrEmpty(findResults.getItems()).stream().findFirst().orElse(null);
    }
}
