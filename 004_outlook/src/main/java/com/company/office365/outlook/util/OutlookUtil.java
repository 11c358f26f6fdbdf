/*
 * Static helpers for mailbox backup and recovery. One group turns stored message, contact and
 * calendar rows, optionally enriched with live Graph objects, into protocol builders, and builds
 * Graph query fragments for extended properties. Another group finds or creates destination
 * folders through the session's gates. A third group works over the point chain of an incremental
 * backup: it carries rows not seen in the run forward with DELETE status, elects the newest row
 * per item and folder to decide which removed items can be reported, and tells the stream
 * repository about blobs no longer referenced. Most methods take the session factory, which
 * supplies the DAOs, gates, logging and a per-session value cache used for point chains and
 * resolved folders.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.OutsidePropertyProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.OneNoteType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.DetailedInfo;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.gate.IteratorGate;
import com.company.core.util.AbstractWrapper;
import com.company.core.util.LoggerUtils;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.model.AbstractAttachmentRow;
import com.company.office365.outlook.dao.model.AttendeeRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.ContactRow;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.OneNoteRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.AttendeeType;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Address;
import com.company.office365.outlook.gate.model.item.BaseResponse;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Calendar;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.EventType;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.MessageHeader;
import com.company.office365.outlook.gate.model.item.Phone;
import com.company.office365.outlook.gate.model.item.WebSite;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.HtmlUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class OutlookUtil {


    /**
     * Prefixed to a point id to form the session cache key under which pointChain stores that
     * point's ancestor ids, so each point gets its own entry.
     */
    private static final String POINT_CHAIN_CACHE_KEY_PREFIX = "OutlookUtil.pointChain:";

    public static final boolean ONE_NOTE_ENABLED = false;

    public static final String MS_GRAPH_ATTRIBUTE = "MS_GRAPH_API";

    public static final String SOURCE_MAILBOX_NAME_CACHE_KEY = "SOURCE_MAILBOX_NAME_CACHE_KEY";
    public static final String SOURCE_MAILBOX_MAIL_CACHE_KEY = "SOURCE_MAILBOX_MAIL_CACHE_KEY";
    public static final String TARGET_MAILBOX_MAIL_CACHE_KEY = "TARGET_MAILBOX_MAIL_CACHE_KEY";
    public static final String TARGET_MAILBOX_NAME_CACHE_KEY = "TARGET_MAILBOX_NAME_CACHE_KEY";
    public static final String ERROR_ATTACHMENT_SIZE = "ErrorAttachmentSizeShouldNotBeLessThanMinimumSize";
    public static final String INVALID_GROUP = "ErrorInvalidGroup";
    public static final String ERROR_FOLDER_EXISTS = "ErrorFolderExists";
    public static final String MAILBOX_NOT_ENABLED_REST_API = "MailboxNotEnabledForRESTAPI";
    public static final String SYSTEM_TIME_TAG = "SystemTime";
    public static final String SINGLE_VALUE_EXTENDED_PROPERTIES = "singleValueExtendedProperties";

    /**
     * Every synthetic folder id below starts with this prefix. getFolderType matches with
     * startsWith against the full synthetic ids, not against the bare prefix.
     */
    public static final String FAKE_PREFIX = "fake_";
    /**
     * Id of the synthetic root that wrapFakeFolder puts above all folders, and the single id
     * getFolderIds returns when no folder qualifies. getFolderType has no entry for it, so passing
     * it there throws.
     */
    public static final String FAKE_FOLDER_ID = FAKE_PREFIX + "root_folder_id";
    public static final String FAKE_MAIL_FOLDER_ID = FAKE_PREFIX + "mail_folder_id";
    public static final String FAKE_CONTACT_FOLDER_ID = FAKE_PREFIX + "contact_folder_id";
    public static final String FAKE_CALENDAR_FOLDER_ID = FAKE_PREFIX + "calendar_folder_id";
    public static final String FAKE_IN_PLACE_FOLDER_ID = FAKE_PREFIX + "in-place_folder_id";
    public static final String FAKE_IN_PLACE_HOLD_FOLDER_ID = FAKE_PREFIX + "in-place-hold_folder_id";
    public static final String FAKE_PUBLIC_FOLDER_ID = FAKE_PREFIX + "public_folder_id";
    public static final String FAKE_LITIGATION_HOLD_FOLDER_ID = FAKE_PREFIX + "litigation-hold_folder_id";
    public static final String FAKE_ONE_NOTES_FOLDER_ID = FAKE_PREFIX + "one_notes_folder_id";


    public static final String BASE_MAIL_FOLDER_NAME = "Mail";
    public static final String BASE_PLAN_FOLDER_NAME = "Planner";
    public static final String BASE_CONTACT_FOLDER_NAME = "Contacts";
    public static final String BASE_CALENDAR_FOLDER_NAME = "Calendar";
    public static final String BASE_ONE_NOTE_FOLDER_NAME = "OneNote";
    public static final String BASE_PUBLIC_FOLDER_NAME = "Public Folders";
    public static final String BASE_IN_PLACE_FOLDER_NAME = "In-Place Archive";
    public static final String BASE_IN_PLACE_HOLD_FOLDER_NAME = "In-Place Hold";
    public static final String BASE_LITIGATION_HOLD_FOLDER_NAME = "Litigation Hold";


    public static final String MS_GRAPH_MESSAGE_TYPE = "#microsoft.graph.message";
    public static final String EVENT_MESSAGE_TYPE = "#microsoft.graph.eventMessage";
    public static final String EVENT_MESSAGE_REQUEST_TYPE = "#microsoft.graph.eventMessageRequest";

    public static final String TARGET_RECOVERY_KEY_USER = "target_recovery_user";

    public static final String OUTBOX_FOLDER_NAME = "outbox";

    public static final String VALUE_PATH = "$value";
    public static final String DELETED_ITEMS_FOLDER = "Deleted Items";
    public static final String DISCOVERY_HOLDS_FOLDER = "DiscoveryHolds";
    public static final String DELETIONS_FOLDER = "Deletions";
    public static final String PURGES_FOLDER = "Purges";
    public static final String SUBSTRATE_HOLDS_FOLDER = "SubstrateHolds";
    public static final String VERSIONS_FOLDER = "Versions";
    public static final String CUSTOM_ROOT_LEGACY_ITEMS_FOLDER_NAME = "Recovered Legacy Items";
    public static final String CUSTOM_ROOT_PUBLIC_FOLDER_NAME = "Public Folder Content";
    public static final String CUSTOM_ROOT_IN_PLACE_FOLDER_NAME = "Archive Mailbox Content";
    public static final String CUSTOM_ROOT_IN_PLACE_HOLD_FOLDER_NAME = "In-Place Hold Content";
    public static final String CUSTOM_ROOT_LITIGATION_HOLD_FOLDER_NAME = "Litigation Hold Content";
    public static final String CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME = "Contact Groups";
    public static final String CUSTOM_ROOT_GROUP_MAILBOX_FOLDER_NAME = "Group Mailboxes";
    /**
     * Well-known Graph folder names used as the parent path segment for the mail, archive and hold
     * root listings and for the contact-group recovery chain.
     */
    public static final String WELL_KNOWN_ROOT_FOLDER_MAIL = "MsgFolderRoot";
    public static final String WELL_KNOWN_ROOT_FOLDER_IN_PLACE = "ArchiveMsgFolderRoot";
    public static final String WELL_KNOWN_ROOT_FOLDER_HOLD_TYPE = "RecoverableItemsRoot";
    public static final String INCLUDE_HIDDEN_FOLDERS_PARAM = "includeHiddenFolders";

    /**
     * Lowercase names that findWellKnownMailFolder will request. Any other well-known name makes
     * it return null, and the caller then falls back to the display name.
     */
    static final Set<String> GRAPH_WELL_KNOWN_MAIL_FOLDERS = Set.of(
            "archive",
            "conversationhistory",
            "deleteditems",
            "drafts",
            "inbox",
            "junkemail",
            "sentitems"
    );


    public static final String EXCHANGE_S_ENTERPRISE = "EXCHANGE_S_ENTERPRISE";
    public static final String EXCHANGE_S_ARCHIVE_ADDON = "EXCHANGE_S_ARCHIVE_ADDON";
    public static final String EXCHANGE_S_STANDARD = "EXCHANGE_S_STANDARD";
    public static final String EXCHANGE_S_DESKLESS = "EXCHANGE_S_DESKLESS";
    public static final String EXCHANGE_S_ENTERPRISE_GOV = "EXCHANGE_S_ENTERPRISE_GOV";
    public static final String EXCHANGE_S_STANDARD_GOV = "EXCHANGE_S_STANDARD_GOV";
    public static final String EXCHANGE_S_DESKLESS_GOV = "EXCHANGE_S_DESKLESS_GOV";

    /**
     * 1024 * 1024 * 4 = 4,194,304 bytes; the upload chunk size on the next line has the same
     * value.
     */
    public static final int MAX_SIZE_SMALL_ATTACHMENT = 1024 * 1024 * 4;
    public static final int ATTACHMENT_UPLOAD_CHUNK_SIZE = 1024 * 1024 * 4;
    /**
     * Of these length limits, the code here reads only MAX_CONTENT_TYPE_LENGTH (in
     * toStorableContentType) and the two OneNote limits (in getMaxOneNoteNameLength). The
     * converters, the EWS backup handlers and the recovery handlers read the other ones, except
     * MAX_CONTACT_GENERATION_LENGTH, which nothing reads.
     */
    public static final int MAX_CALENDAR_ORGANIZER_LENGTH = 255;
    public static final int MAX_CALENDAR_LOCATION_LENGTH = 255;
    public static final int MAX_CALENDAR_SUBJECT_LENGTH = 255;
    public static final int MAX_CONTACT_NAME_LENGTH = 255;
    public static final int MAX_CONTACT_GENERATION_LENGTH = 64;
    public static final int MAX_MESSAGE_SUBJECT_LENGTH = 255;
    public static final int MAX_FOLDER_NAME_LENGTH = 255;
    public static final int MAX_IMMUTABLE_ID_LENGTH = 255;
    public static final int MAX_RECIPIENT_ADDRESS_LENGTH = 255;
    public static final int MAX_RECIPIENT_NAME_LENGTH = 255;
    public static final int MAX_EMAIL_ADDRESS_LENGTH = 255;
    public static final int MAX_ATTACHMENT_NAME_LENGTH = 255;
    public static final int MAX_CONTENT_ID_LENGTH = 1024;
    public static final int MAX_CONTENT_TYPE_LENGTH = 255;
    public static final int MAX_ONE_NOTE_NOTEBOOK_NAME_LENGTH = 128;
    public static final int MAX_ONE_NOTE_OTHER_NAME_LENGTH = 50;

    public static final String FILE_ATTACHMENT = "#microsoft.graph.fileAttachment";
    public static final String ITEM_ATTACHMENT = "#microsoft.graph.itemAttachment";
    public static final String REFERENCE_ATTACHMENT = "#microsoft.graph.referenceAttachment";


    /**
     * Extended property tags. pidTag and pidTagHex turn them into the "Type value" ids used inside
     * singleValueExtendedProperties filters and compared against returned property ids.
     */
    public static final long PID_TAG_ITEM_SIZE = 0x00000E08L;
    public static final long PID_TAG_CONTENT_COUNT = 0x00003602L;
    public static final int PID_TAG_MESSAGE_FLAGS = 0x0000E07;
    public static final int PID_TAG_CLIENT_SUBMIT_TIME = 0x0000039;
    public static final int PID_TAG_MESSAGE_DELIVERY_TIME = 0x0000E06;
    public static final int PID_TAG_MESSAGE_CLASS = 0x001A;

    public static final int PID_TAG_CAR_TELEPHONE_NUMBER = 0x00003A1E;
    public static final int PID_TAG_COMPANY_MAIN_TELEPHONE_NUMBER = 0x00003A57;
    public static final int PID_TAG_CALLBACK_TELEPHONE_NUMBER = 0x00003A02;
    public static final int PID_TAG_TELEX_NUMBER = 0x00003A2C;
    public static final int PID_TAG_TELECOMMUNICATIONS_DEVICE_FOR_DEAF_TELEPHONE_NUMBER = 0x00003A4B;

    /**
     * getOriginalExternalIdPropertyId pairs this property set id with PID_ORIGINAL_EXTERNAL_ID,
     * not with PID_NAME_MEETING_DO_NOT_FORWARD_NAME.
     */
    public static final String PID_NAME_MEETING_DO_NOT_FORWARD_ID = "{00020329-0000-0000-C000-000000000046}";
    public static final String PID_NAME_MEETING_DO_NOT_FORWARD_NAME = "DoNotForward";
    public static final String PID_ORIGINAL_EXTERNAL_ID = "OriginalExternalId";

    public static final String PS_PUBLIC_STRINGS_ID = "{00020329-0000-0000-C000-000000000046}";

    public static final int PID_TAG_SEARCH_KEY = 0x300B;
    public static final int PID_TAG_EXTENDED_FOLDER_FLAGS = 0x36DA;

    public static final int PID_LID_NOTE_COLOR = 0x8B00;
    public static final String PID_LID_NOTE_COLOR_ID = "0006200e-0000-0000-c000-000000000046";
    public static final int PID_TAG_HAS_RULES = 0x663A;
    public static final int PR_FLAG_STATUS = 0x1090;

    public static final String STICKY_NOTE_LABEL = "Notes";
    public static final String STICKY_NOTE_ID = "notes";

    public static final String CUSTOM_TIMEZONE = "tzone://Microsoft/Custom";
    public static final String UTC_TIMEZONE = "tzone://Microsoft/Utc";
    public static final String UTC_LABEL = "UTC";

    /**
     * applyTimeZone returns the timestamp unchanged for any zone in this list, so binding or
     * unbinding with one of these zones never moves the instant.
     */
    private static final List<MSTimeZone> SKIP_BIND_TIME_ZONES = Stream.of(
            MSTimeZone.BV_UTC,
            MSTimeZone.BF_GREENWICH_STANDARD_TIME,
            MSTimeZone.CI_GREENWICH_STANDARD_TIME,
            MSTimeZone.FO_GMT_STANDARD_TIME,
            MSTimeZone.GM_GREENWICH_STANDARD_TIME,
            MSTimeZone.GH_GREENWICH_STANDARD_TIME,
            MSTimeZone.GG_GMT_STANDARD_TIME,
            MSTimeZone.GN_GREENWICH_STANDARD_TIME,
            MSTimeZone.GW_GREENWICH_STANDARD_TIME,
            MSTimeZone.IS_GREENWICH_STANDARD_TIME,
            MSTimeZone.IE_GMT_STANDARD_TIME,
            MSTimeZone.JE_GMT_STANDARD_TIME,
            MSTimeZone.LR_GREENWICH_STANDARD_TIME,
            MSTimeZone.ML_GREENWICH_STANDARD_TIME,
            MSTimeZone.IM_GMT_STANDARD_TIME,
            MSTimeZone.MR_GREENWICH_STANDARD_TIME,
            MSTimeZone.MA_MOROCCO_STANDARD_TIME,
            MSTimeZone.PT_GMT_STANDARD_TIME,
            MSTimeZone.SH_GREENWICH_STANDARD_TIME,
            MSTimeZone.ST_GREENWICH_STANDARD_TIME,
            MSTimeZone.SN_GREENWICH_STANDARD_TIME,
            MSTimeZone.SL_GREENWICH_STANDARD_TIME,
            MSTimeZone.TG_GREENWICH_STANDARD_TIME,
            MSTimeZone.GB_GMT_STANDARD_TIME
    ).collect(Collectors.toList());

    private OutlookUtil() {
    }

    /**
     * Keeps only type and subtype and drops every parameter, so text/html;charset=UTF-8 becomes
     * text/html. A null input yields MediaType.ALL. If the stripped value prints longer than
     * MAX_CONTENT_TYPE_LENGTH (255 characters), application/octet-stream is returned instead, so
     * the result never exceeds that limit.
     */
    public static MediaType toStorableContentType(MediaType mediaType) {
        if (Objects.isNull(mediaType)) {
            return MediaType.ALL;
        }
        var stripped = new MediaType(mediaType.getType(), mediaType.getSubtype());
        return stripped.toString().length() <= MAX_CONTENT_TYPE_LENGTH ? stripped : MediaType.APPLICATION_OCTET_STREAM;
    }

    /**
     * Builds a contact from the stored row alone; same as passing a null Contact to the
     * two-argument form.
     */
    public static OlrProtocol.ExchangeContact.Builder contactToProtobuf(ContactRow contactRow) {
        return contactToProtobuf(contactRow, null);
    }

    /**
     * First fills the fields that the stored row can supply. When a fetched Contact is given, adds
     * phones, addresses, dates, names, web sites and notes from it, and replaces the row email.
     * Text values pass through valueOrEmpty because protobuf setters reject null.
     */
    public static OlrProtocol.ExchangeContact.Builder contactToProtobuf(ContactRow contactRow, Contact contact) {
        var builder = OlrProtocol.ExchangeContact.newBuilder()
                .setBusinessPhone(CommonUtils.valueOrEmpty(contactRow.getBusinessPhone()))
                .setCellPhone(Stream.of(CommonUtils.valueOrEmpty(contactRow.getCellPhone()),
                        CommonUtils.valueOrEmpty(contactRow.getCarPhone()))
                        .filter(StringUtils::notEmpty).collect(Collectors.joining(" ")))
                .setEmail(CommonUtils.valueOrEmpty(contactRow.getEmailAddress()))
                .setName(CommonUtils.valueOrEmpty(contactRow.getDisplayName()))
                .setId(contactRow.toVid());
        // Everything inside this block needs the fetched contact. Without it the builder carries
        // only the row fields set above.
        if (Objects.nonNull(contact)) {
            // The phone list comes from the contact's phones, the row's car phone and four
            // extended properties; see collectPhones for how empty numbers are removed.
            List<Phone> phones = collectPhones(contactRow, contact);
            builder.addAllPhones(phones.stream()
                    .map(n -> OlrProtocol.ExchangeContactProperty.newBuilder()
                            .setValue(n.getNumber()).setType(n.getType()).build()).collect(Collectors.toList()));

            // A null postal address list counts as empty, so no address entries are added. Each
            // address becomes one space-joined string through collectAddress.
            List<Address> addresses = CommonUtils.valueOrDefault(contact.getPostalAddresses(), Collections::emptyList);
            builder.addAllAddresses(addresses.stream()
                    .map(n -> OlrProtocol.ExchangeContactProperty.newBuilder()
                            .setValue(collectAddress(n)).setType(n.getType()).build()).collect(Collectors.toList()));

            if (Objects.nonNull(contact.getBirthday())) {
                // Dates are converted from epoch milliseconds to whole seconds by integer
                // division, so 1,500,999 ms becomes 1,500 s and the sub-second part is dropped.
                builder.setBirthday(contact.getBirthday().getTime() / Constants.MILLIS_IN_SECOND);
            }

            if (Objects.nonNull(contact.getWeddingAnniversary())) {
                builder.setAnniversary(contact.getWeddingAnniversary().getTime() / Constants.MILLIS_IN_SECOND);
            }

            // When the contact has an email address list, all addresses are joined with spaces and
            // replace the row email. The single emailAddress field is used only if the list is
            // null or empty. If that field is also null, the row value set above stays.
            if (!CollectionUtils.isEmpty(contact.getEmailAddresses())) {
                builder.setEmail(contact.getEmailAddresses().stream()
                        .map(EmailAddress::getAddress)
                        .collect(Collectors.joining(" ")));
            } else if (Objects.nonNull(contact.getEmailAddress())) {
                builder.setEmail(CommonUtils.valueOrEmpty(contact.getEmailAddress().getAddress()));
            }

            builder.setManager(CommonUtils.valueOrEmpty(contact.getManager()));
            builder.setAssistant(CommonUtils.valueOrEmpty(contact.getAssistantName()));
            builder.setFirstName(CommonUtils.valueOrEmpty(contact.getGivenName()));
            builder.setLastName(CommonUtils.valueOrEmpty(contact.getSurname()));
            builder.setMiddleName(CommonUtils.valueOrEmpty(contact.getMiddleName()));
            builder.setTitle(CommonUtils.valueOrEmpty(contact.getTitle()));
            builder.setSuffix(CommonUtils.valueOrEmpty(contact.getGeneration()));
            // Yomi given name and surname are joined like the phones: empty parts are dropped and
            // the rest are separated by one space.
            builder.setYomiName(Stream.of(CommonUtils.valueOrEmpty(contact.getYomiGivenName()),
                            CommonUtils.valueOrEmpty(contact.getYomiSurname()))
                    .filter(StringUtils::notEmpty)
                    .collect(Collectors.joining(" ")));
            builder.setYomiCompany(CommonUtils.valueOrEmpty(contact.getYomiCompanyName()));
            builder.setNickname(CommonUtils.valueOrEmpty(contact.getNickName()));
            builder.setSignificantOther(CommonUtils.valueOrEmpty(contact.getSpouseName()));

            builder.setCompany(CommonUtils.valueOrEmpty(contact.getCompanyName()));
            builder.setPosition(CommonUtils.valueOrEmpty(contact.getJobTitle()));

            List<WebSite> websites = CommonUtils.valueOrDefault(contact.getWebsites(), Collections::emptyList);
            builder.addAllWebSites(websites.stream()
                    .map(n -> OlrProtocol.ExchangeContactProperty.newBuilder()
                            .setValue(n.getAddress()).setType(n.getType()).build()).collect(Collectors.toList()));

            // IM addresses are joined with spaces. A null list gives an empty string rather than
            // leaving the field unset.
            builder.setIm(String.join(" ", CommonUtils.valueOrDefault(contact.getImAddresses(), Collections::emptyList)));
            builder.setNotes(CommonUtils.valueOrEmpty(contact.getPersonalNotes()));

            // Unlike the fields above, a null description leaves the field untouched instead of
            // writing an empty string.
            if (Objects.nonNull(contact.getDescription())) {
                builder.setDesc(contact.getDescription());
            }
        }

        return builder;
    }

    /**
     * Works on a copy of the contact's phones, so the contact's own list is not changed. Appends
     * the row's car phone with type "mobile", then scans the extended properties for four phone
     * tags matched by their pidTagHex id (telex, for example, is "String 0x3a2c"). Entries with
     * empty numbers are removed only after all additions, so a missing car phone or property value
     * adds nothing.
     */
    private static List<Phone> collectPhones(ContactRow contactRow, Contact contact) {
        List<Phone> phones = new ArrayList<>(CommonUtils.valueOrDefault(contact.getPhones(), Collections::emptyList));
        phones.add(createPhone("mobile", contactRow.getCarPhone()));

        List<ExtendedProperty> properties = CommonUtils.valueOrDefault(contact.getSingleValueExtendedProperties(),
                Collections::emptyList);
        for (ExtendedProperty property : properties) {
            if (Objects.equals(pidTagHex(PID_TAG_TELEX_NUMBER, String.class), property.getId())) {
                phones.add(createPhone("telex", property.getValue()));
            }
            if (Objects.equals(pidTagHex(PID_TAG_TELECOMMUNICATIONS_DEVICE_FOR_DEAF_TELEPHONE_NUMBER, String.class), property.getId())) {
                phones.add(createPhone("tty", property.getValue()));
            }
            if (Objects.equals(pidTagHex(PID_TAG_CALLBACK_TELEPHONE_NUMBER, String.class), property.getId())) {
                phones.add(createPhone("callback", property.getValue()));
            }
            if (Objects.equals(pidTagHex(PID_TAG_COMPANY_MAIN_TELEPHONE_NUMBER, String.class), property.getId())) {
                phones.add(createPhone("organizationMain", property.getValue()));
            }
        }

        phones.removeIf(n -> StringUtils.isEmpty(n.getNumber()));
        return phones;
    }

    private static Phone createPhone(String type, String value) {
        Phone phone = new Phone();
        phone.setNumber(value);
        phone.setType(type);
        return phone;
    }

    /**
     * Joins the numbers of all phones whose type equals the given type, separated by spaces. No
     * match gives an empty string. A null type matches only phones whose type is null.
     */
    public static String getPhones(List<Phone> phones, String type) {
        return phones.stream()
                .filter(n -> Objects.equals(n.getType(), type))
                .map(Phone::getNumber)
                .collect(Collectors.joining(" "));
    }

    /**
     * Joins street, city, state, postal code and country in that order with single spaces,
     * skipping empty parts. A null address, or one whose parts are all empty, gives an empty
     * string.
     */
    private static String collectAddress(Address address) {
        List<String> strings = new ArrayList<>();
        if (Objects.nonNull(address)) {
            strings.add(address.getStreet());
            strings.add(address.getCity());
            strings.add(address.getState());
            strings.add(address.getPostalCode());
            strings.add(address.getCountryOrRegion());
        }
        strings.removeIf(StringUtils::isEmpty);
        return String.join(" ", strings);
    }

    /**
     * Builds the schedule item from the row, then refines it from the fetched Calendar when one is
     * given. The row's created, start, end and size must be set, since they are read without null
     * checks. Attendees come from a shared list filtered by this calendar row's id, so one list
     * can serve many rows; resource attendees are left out.
     */
    public static OlrProtocol.ExchangeScheduleItem.Builder calendarToProtobuf(CalendarRow calendarRow, Calendar calendar,
                                                                              List<AttendeeRow> attendeeRows, FolderRow folderRow) {
        OlrProtocol.ExchangeScheduleItem.Builder builder = OlrProtocol.ExchangeScheduleItem.newBuilder()
                .setScheduled(calendarRow.getCreated().getTime() / Constants.MILLIS_IN_SECOND)
                .setStarDate(calendarRow.getStart().getTime() / Constants.MILLIS_IN_SECOND)
                .setEndDate(calendarRow.getEnd().getTime() / Constants.MILLIS_IN_SECOND)
                .setFlags(getCalendarFlags(calendarRow, folderRow))
                .setSize(calendarRow.getSize().intValue())
                .setOrganizer(calendarRow.getOrganizer())
                .setLocation(calendarRow.getLocation())
                .setSubject(calendarRow.getSubject())
                .setId(calendarRow.toVid());

        // The calendar's body, location, categories, reminder and original time zones override or
        // extend the row values set above.
        if (Objects.nonNull(calendar)) {
            Body body = calendar.getBody();
            if (Objects.nonNull(body)) {
                builder.setHtml(body.getContent());
            }
            // The calendar must carry a location object. Its display name replaces the row
            // location, and a null name becomes empty.
            builder.setLocation(CommonUtils.valueOrEmpty(calendar.getLocation().getDisplayName()));
            builder.addAllCategory(CommonUtils.valueOrDefault(calendar.getCategories(), Collections::emptyList));
            // Reminder minutes are copied only when the row marks a reminder; a null minute value
            // is written as 0.
            if (calendarRow.isReminder()) {
                builder.setRemindMe(CommonUtils.valueOrDefault(calendar.getReminderMinutesBeforeStart(), 0));
            }
            builder.setCalendar(CommonUtils.valueOrEmpty(folderRow.getDisplayName()));
            // Start and end are recomputed from the row timestamps by removing each original
            // zone's UTC offset. A start stored as 10:00 with original zone UTC+02:00 is written
            // as 08:00. Zones in SKIP_BIND_TIME_ZONES leave the time as is.
            MSTimeZone startTimeZone = MSTimeZone.getUtcByTimezone(calendar.getOriginalStartTimeZone());
            MSTimeZone endTimeZone = MSTimeZone.getUtcByTimezone(calendar.getOriginalEndTimeZone());
            builder.setStarDate(unbindTimeZone(startTimeZone, calendarRow.getStart()).getTime() / Constants.MILLIS_IN_SECOND)
                    .setEndDate(unbindTimeZone(endTimeZone, calendarRow.getEnd()).getTime() / Constants.MILLIS_IN_SECOND);
        } else {
            // Without a fetched calendar, the row's category string is added as a single category,
            // even when it is empty.
            builder.addCategory(CommonUtils.valueOrEmpty(calendarRow.getCategories()));
        }

        // Attendees are matched by calendar id, so rows that belong to other calendars in the same
        // list are skipped.
        builder.addAllAttendees(attendeeRows.stream()
                .filter(n -> Objects.equals(calendarRow.getId(), n.getCalendarId()))
                .filter(n -> !Objects.equals(n.getType(), AttendeeType.RESOURCE))
                .map(AttendeeRow::getName).collect(Collectors.toList()));
        return builder;
    }

    /**
     * Builds a message from the stored row and recipients only; same as passing a null Message.
     */
    public static OlrProtocol.ExchangeMessage.Builder messageToProtobuf(MessageRow messageRow, List<RecipientRow> recipientRows) {
        return messageToProtobuf(messageRow, null, recipientRows);
    }

    /**
     * Creates a new builder with the row's id and delegates to the four-argument form.
     */
    public static OlrProtocol.ExchangeMessage.Builder messageToProtobuf(MessageRow messageRow, Message message,
                                                                        List<RecipientRow> recipientRows) {
        OlrProtocol.ExchangeMessage.Builder builder = OlrProtocol.ExchangeMessage.newBuilder()
                .setId(messageRow.toVid());
        return messageToProtobuf(messageRow, message, recipientRows, builder);
    }

    /**
     * Fills a builder supplied by the caller, so fields already on it are kept unless set here.
     * Received time, size, subject, flags and id always come from the row; body, unique body and
     * headers come from the fetched message when there is one. Recipients come from either the
     * message or the rows; see getRecipient.
     */
    public static OlrProtocol.ExchangeMessage.Builder messageToProtobuf(MessageRow messageRow, Message message,
                                                                        List<RecipientRow> recipientRows,
                                                                        OlrProtocol.ExchangeMessage.Builder builder) {
        builder.setReceived(messageRow.getReceived().getTime() / Constants.MILLIS_IN_SECOND)
                .setSize(messageRow.getSize().intValue())
                .setSubject(messageRow.getSubject())
                .setFlags(getMessageFlags(messageRow))
                .setId(messageRow.toVid());

        if (Objects.nonNull(message)) {
            Body body = message.getBody();
            if (Objects.nonNull(body)) {
                // TEXT bodies go to the text field. Every other content type, including a null
                // one, is stored as html.
                if (body.getContentType() == BodyType.TEXT) {
                    builder.setText(body.getContent());
                } else {
                    builder.setHtml(body.getContent());
                }
            }
            Body uniqueBody = message.getUniqueBody();
            if (Objects.nonNull(uniqueBody)) {
                builder.setTextAlternative(uniqueBody.getContent());
            }

            List<MessageHeader> internetMessageHeaders = message.getInternetMessageHeaders();
            if (Objects.nonNull(internetMessageHeaders)) {
                // Headers are stored through the list's toString form, so the text depends on how
                // MessageHeader prints itself.
                builder.setHeader(internetMessageHeaders.toString());
            }
        }

        // Only recipient rows whose message id equals this row's id are used, so the caller can
        // pass one list covering many messages.
        List<RecipientRow> messageRecipientRows = recipientRows.stream()
                .filter(n -> Objects.equals(messageRow.getId(), n.getMessageId())).collect(Collectors.toList());

        // FROM, BCC, TO and CC each set a display string and add entries to the recipients list.
        // SENDER, further down, only adds entries.
        List<OlrProtocol.ExchangeRecipient> fromRecipient = getRecipient(messageRecipientRows, message, RecipientType.FROM);
        builder.setFrom(getRecipientName(fromRecipient));
        builder.addAllRecipients(fromRecipient);

        List<OlrProtocol.ExchangeRecipient> bccRecipient = getRecipient(messageRecipientRows, message, RecipientType.BCC);
        builder.setBcc(getRecipientName(bccRecipient));
        builder.addAllRecipients(bccRecipient);

        List<OlrProtocol.ExchangeRecipient> toRecipient = getRecipient(messageRecipientRows, message, RecipientType.TO);
        builder.setTo(getRecipientName(toRecipient));
        builder.addAllRecipients(toRecipient);

        List<OlrProtocol.ExchangeRecipient> ccRecipient = getRecipient(messageRecipientRows, message, RecipientType.CC);
        builder.setCc(getRecipientName(ccRecipient));
        builder.addAllRecipients(ccRecipient);

        builder.addAllRecipients(getRecipient(messageRecipientRows, message, RecipientType.SENDER));

        // The header is replaced by a single line of the form "CC:" followed by the CC names
        // joined with semicolons, for example "CC:name1;name2".
        String ccRecipients = getRecipientName(ccRecipient, ";");
        if (StringUtils.notEmpty(ccRecipients)) {
            builder.setHeader(String.join("\n", String.join(":", RecipientType.CC.name(), ccRecipients)));
        }

        return builder;
    }

    /**
     * Contacts from the fetched message take precedence. If the message supplies any contact of
     * this type, the stored rows are ignored for that type; otherwise rows of the type are used.
     * Each message contact must carry an email address object.
     */
    private static List<OlrProtocol.ExchangeRecipient> getRecipient(List<RecipientRow> messageRecipients, Message message,
                                                                    RecipientType type) {
        List<Contact> contacts = getContacts(message, type);

        if (!CollectionUtils.isEmpty(contacts)) {
            return contacts.stream()
                    .map(n -> {
                        EmailAddress emailAddress = n.getEmailAddress();
                        return createRecipient(emailAddress.getName(), emailAddress.getAddress(), type);
                    })
                    .collect(Collectors.toList());
        }

        return messageRecipients.stream()
                .filter(n -> Objects.equals(n.getType(), type))
                .map(n -> createRecipient(n.getName(), n.getAddress(), type))
                .collect(Collectors.toList());

    }

    /**
     * Returns null when there is no message, or when FROM or SENDER is absent; the break leaves
     * the switch and reaches the final return. The CC, TO and BCC lists are returned as the
     * message holds them and may be null. getRecipient treats null and empty alike.
     */
    private static List<Contact> getContacts(Message message, RecipientType type) {
        if (Objects.nonNull(message)) {
            switch (type) {
                case CC:
                    return message.getCcRecipients();
                case TO:
                    return message.getToRecipients();
                case BCC:
                    return message.getBccRecipients();
                case FROM:
                    Contact from = message.getFrom();
                    if (Objects.nonNull(from)) {
                        return Collections.singletonList(from);
                    }
                    break;
                case SENDER:
                    Contact sender = message.getSender();
                    if (Objects.nonNull(sender)) {
                        return Collections.singletonList(sender);
                    }
                    break;
                default:
                    throw CommonException.build("Unknown contact type \"%s\"", type);
            }
        }
        return null;
    }

    /**
     * Name and address are set only when non-empty, so hasName in getRecipientName can tell a
     * missing name from a present one and fall back to the address.
     */
    public static OlrProtocol.ExchangeRecipient createRecipient(String name, String address, RecipientType type) {
        OlrProtocol.RecipientType recipientType = getRecipientType(type);
        OlrProtocol.ExchangeRecipient.Builder builder = OlrProtocol.ExchangeRecipient.newBuilder()
                .setType(recipientType);
        if (StringUtils.notEmpty(name)) {
            builder.setName(name);
        }
        if (StringUtils.notEmpty(address)) {
            builder.setAddress(address);
        }
        return builder.build();
    }

    /**
     * Maps by enum constant name. A name with no OlrProtocol counterpart, or a null type, makes
     * the lookup fail, and the method then returns null.
     */
    private static OlrProtocol.RecipientType getRecipientType(RecipientType type) {
        try {
            return OlrProtocol.RecipientType.valueOf(type.name());
        } catch (Exception ignore) {
            return null;
        }
    }

    private static String getRecipientName(List<OlrProtocol.ExchangeRecipient> recipients) {
        return getRecipientName(recipients, " ");
    }

    /**
     * Uses each recipient's name, or its address when no name was set, joined by the separator. An
     * empty result is replaced by "Unknown" wrapped through StringUtils.wrapSquareBrackets, so the
     * method never returns an empty string.
     */
    private static String getRecipientName(List<OlrProtocol.ExchangeRecipient> recipients, String separator) {
        String name = recipients.stream()
                .map(n -> {
                    if (n.hasName()) {
                        return n.getName();
                    }
                    return n.getAddress();
                }).collect(Collectors.joining(separator));
        if (StringUtils.isEmpty(name)) {
            return StringUtils.wrapSquareBrackets("Unknown");
        }
        return name;
    }

    /**
     * Starts from zero and ORs 0x00200 for a reminder, 0x00010 for an attachment and 0x00001 for a
     * read-only folder, then adds the importance bits. A reminder in a read-only folder with HIGH
     * importance gives 0x00200 | 0x00001 | 0x20000 = 0x20201.
     */
    private static int getCalendarFlags(CalendarRow calendarRow, FolderRow folderRow) {
        int flags = 0;

        if (calendarRow.isReminder()) {
            flags |= 0x00200;
        }

        if (calendarRow.hasAttachment()) {
            flags |= 0x00010;
        }

        if (folderRow.isReadOnly()) {
            flags |= 0x00001;
        }
        return getImportanceFlag(flags, calendarRow.getImportance());
    }

    /**
     * ORs 0x00001 when read, 0x00004 when not a draft, 0x00010 with attachments and 0x00100 when
     * flagged, then adds the importance bits. A read, sent, flagged message whose importance is
     * neither LOW nor HIGH gives 0x1 | 0x4 | 0x100 | 0x10000 = 0x10105.
     */
    private static int getMessageFlags(MessageRow messageRow) {
        int flags = 0;

        if (messageRow.isRead()) {
            flags |= 0x00001;
        }

        if (!messageRow.isDraft()) {
            flags |= 0x00004;
        }

        if (messageRow.hasAttachment()) {
            flags |= 0x00010;
        }

        if (messageRow.isFlagged()) {
            flags |= 0x00100;
        }
        return getImportanceFlag(flags, messageRow.getImportance());
    }

    /**
     * LOW adds no bit, HIGH adds 0x20000, any other value adds 0x10000, and null leaves the flags
     * unchanged. Existing bits are never cleared.
     */
    public static int getImportanceFlag(int flags, Importance importance) {
        if (Objects.nonNull(importance)) {
            switch (importance) {
                case LOW:
                    flags |= 0x00000;
                    break;
                case HIGH:
                    flags |= 0x20000;
                    break;
                default:
                    flags |= 0x10000;
            }
        }
        return flags;
    }

    /**
     * Reads the current top-level folders before clearing them, then re-adds them as subfolders of
     * one synthetic root with FAKE_FOLDER_ID and an empty label. A second call nests the first
     * synthetic root inside a new one.
     */
    public static void wrapFakeFolder(OlrProtocol.ExchangeMailbox.Builder mailboxRequestBuilder) {
        List<OlrProtocol.ExchangeFolder> foldersList = mailboxRequestBuilder.getFoldersList();
        mailboxRequestBuilder.clearFolders();
        mailboxRequestBuilder.addFolders(OlrProtocol.ExchangeFolder.newBuilder()
                .addAllSubfolders(foldersList)
                .setLabel("")
                .setId(FAKE_FOLDER_ID)
        );
    }

    /**
     * Gives "Long 0x…"; the int overload below gives "Integer 0x…", because the class passed in
     * supplies the type word.
     */
    public static String pidTagHex(long id) {
        return pidTagHex(id, Long.class);
    }

    public static String pidTagHex(int id) {
        return pidTagHex(id, Integer.class);
    }

    /**
     * Long.toHexString prints lowercase digits without leading zeros. So PID_TAG_TELEX_NUMBER with
     * String.class yields "String 0x3a2c", the form collectPhones compares against.
     */
    public static String pidTagHex(long id, Class clazz) {
        return pidTag("0x" + Long.toHexString(id), clazz);
    }

    /**
     * Prints the id with %s, so numeric tags appear in decimal, not hex. The boxed class name
     * becomes the type word: Long for long constants, Integer for int constants.
     */
    public static String pidTag(Object id) {
        return pidTag(id, id.getClass());
    }

    public static String pidTag(Object id, Class clazz) {
        return pidTag(id, clazz.getSimpleName());
    }

    /**
     * Final formatter for every pidTag form: the type word, one space, then the id as printed by
     * %s.
     */
    public static String pidTag(Object id, String name) {
        return String.format("%s %s", name, id);
    }

    /**
     * Builds named-property ids of the form "<type> <set id> Name <name>".
     */
    public static String pidTagName(Object id, String type, String name) {
        return String.format("%s %s Name %s", type, id, name);
    }

    /**
     * Combines the PID_NAME_MEETING_DO_NOT_FORWARD_ID set id, the type word String and the name
     * OriginalExternalId into one named-property id.
     */
    public static String getOriginalExternalIdPropertyId() {
        return pidTagName(PID_NAME_MEETING_DO_NOT_FORWARD_ID, "String", PID_ORIGINAL_EXTERNAL_ID);
    }

    /**
     * An $expand fragment that asks only for the original-external-id property, of the form
     * singleValueExtendedProperties($filter=id eq '<property id>').
     */
    public static String getExpandOriginalExternalId() {
        return String.format("%s($filter=id eq '%s')", SINGLE_VALUE_EXTENDED_PROPERTIES, getOriginalExternalIdPropertyId());
    }

    /**
     * True only when an entry's id matches ignoring case and its value equals expectedValue
     * exactly, case included. A null list or a null expected value gives false without scanning.
     */
    public static boolean hasOriginalExternalId(List<ExtendedProperty> properties, String expectedValue) {
        if (Objects.isNull(properties) || Objects.isNull(expectedValue)) {
            return false;
        }

        for (ExtendedProperty property : properties) {
            if (getOriginalExternalIdPropertyId().equalsIgnoreCase(property.getId())
                    && expectedValue.equals(property.getValue())) {
                return true;
            }
        }
        return false;
    }

    public static boolean allowBackupMessage(Message message) {
        return Objects.nonNull(message);
    }

    public static boolean allowBackupContact(Contact contact) {
        return Objects.nonNull(contact);
    }

    /**
     * Single events and series masters pass. Occurrences and exceptions of a recurring series are
     * refused, as is a null calendar.
     */
    public static boolean allowBackupCalendar(Calendar calendar) {
        return Objects.nonNull(calendar)
                && !Objects.equals(calendar.getEventType(), EventType.OCCURRENCE)
                && !Objects.equals(calendar.getEventType(), EventType.EXCEPTION);
    }

    /**
     * Reads the ignore-mailbox-folder list from the session properties on every call. Refuses a
     * folder whose id or display name is listed, one whose canEdit is false (null counts as
     * editable), and one whose display name is "outbox" in any letter case.
     */
    public static boolean allowBackupFolder(Folder folder) {
        List<String> ignoreFolders = OutsidePropertyProvider.getList(SessionUtil.getSession(), "ignore-mailbox-folder");
        return Objects.nonNull(folder)
                && !ignoreFolders.contains(folder.getId())
                && !ignoreFolders.contains(folder.getDisplayName())
                && CommonUtils.valueOrDefault(folder.getCanEdit(), Boolean.TRUE)
                && !Objects.equals(CommonUtils.valueOrEmpty(folder.getDisplayName()).toLowerCase(), OUTBOX_FOLDER_NAME);
    }

    /**
     * Yields singleValueExtendedProperties($filter=Id eq 'Long <decimal tag>'), because pidTag
     * prints the boxed long in decimal.
     */
    public static String getExpandItemSize() {
        return String.format("%s($filter=Id eq '%s')",
                SINGLE_VALUE_EXTENDED_PROPERTIES, pidTag(PID_TAG_ITEM_SIZE));
    }

    public static String getExpandItemCount() {
        return String.format("%s($filter=Id eq '%s')",
                SINGLE_VALUE_EXTENDED_PROPERTIES, pidTag(PID_TAG_CONTENT_COUNT));
    }

    /**
     * The properties are joined with the closing and opening parts between them. Passing "a" and
     * "b" gives singleValueExtendedProperties($filter=(Id eq 'a') OR (Id eq 'b')).
     */
    public static String getExpandSingleCanonicalProperty(String... properties) {
        return String.format("%s($filter=(Id eq '%s'))", SINGLE_VALUE_EXTENDED_PROPERTIES,
                String.join("') OR (Id eq '", properties));
    }

    /**
     * HTML bodies lose their tags first; then the text goes through correctValuePgSQL, is encoded
     * as UTF-8 and is cut into pieces of at most 2048 bytes, never inside a character. A 5000-byte
     * ASCII text gives pieces of 2048, 2048 and 904 bytes. A null body gives an empty list.
     */
    public static List<String> splittingBody(SessionFactory<?, ?> sessionFactory, Body body) {
        List<String> bodies = new ArrayList<>();
        if (Objects.nonNull(body)) {
            String text = CommonUtils.valueOrDefault(body.getContent(), "");

            if (body.getContentType() == BodyType.HTML) {
                text = HtmlUtils.clearTags(text);
            }
            text = HtmlUtils.correctValuePgSQL(text);
            try {
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);

                // split the body into chunks of at most 2048 bytes, ending on character boundaries
                for (int start = 0, end; start < bytes.length; start = end) {
                    end = Math.min(bytes.length, start + 2048);
                    while (end < bytes.length && (bytes[end] & 0xC0) == 0x80) {
                        end--;
                    }
                    byte[] bodyPart = Arrays.copyOfRange(bytes, start, end);
                    bodies.add(new String(bodyPart, StandardCharsets.UTF_8));
                }
            } catch (RuntimeException ex) {
                sessionFactory.error(String.format("Failed to split message body content: \"%s\"", LoggerUtils.objectToBase64(text)), ex);
                throw ex;
            }
        }
        return bodies;
    }


    /**
     * Walks parent ids upward through the folder DAO until a folder has no parent, adds the
     * owner's display name, then reverses the list. Folder "Q1" under "Reports" under "Inbox" of
     * user "User A" gives "User A/Inbox/Reports/Q1". A null row gives an empty string. The owner
     * is looked up from the starting folder before the loop reassigns folderRow.
     */
    public static <S extends OutlookSessionFactory<?, ?>> String getFullFolderPath(S sessionFactory, FolderRow folderRow) {
        if (Objects.isNull(folderRow)) {
            return "";
        }
        UserRow userRow = sessionFactory.getDaoFactory().getUserDao().get(folderRow.getUserId());
        List<String> paths = new ArrayList<>();
        while (true) {
            paths.add(folderRow.getDisplayName());
            if (StringUtils.isEmpty(folderRow.getParentId())) {
                break;
            }
            folderRow = sessionFactory.getDaoFactory().getFolderDao().get(folderRow.getParentId());
        }

        paths.add(userRow.getDisplayName());

        Collections.reverse(paths);
        return String.join("/", paths);
    }

    /**
     * True only for a CommonException coded RETRY_REACHED. In that case it also records warning
     * error327 with the details and logs them, so each true result adds one warning to the
     * session.
     */
    public static boolean isRetryReached(Throwable th, OutlookSessionFactory<?, ?> sessionFactory, String details) {
        if (th instanceof CommonException) {
            CommonException ex = (CommonException) th;
            if (ExceptionCode.RETRY_REACHED.equals(ex.getCode())) {
                sessionFactory.addWarning(NotificationService.ID.error327, details);
                sessionFactory.warn("retry reached {}", details);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns zero and positive offsets unchanged. Any negative value throws BAD_UPLOAD_REQUEST
     * with that value in the message.
     */
    public static long confirmChunkUploaded(long nextOffset) {
        if (nextOffset < 0) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.BAD_UPLOAD_REQUEST)
                    .setMessage("Attachment chunk upload did not confirm the next offset (got %s)", nextOffset)
                    .build();
        }
        return nextOffset;
    }

    /**
     * True for any CommonException coded FORBIDDEN, whatever its message. Any other throwable,
     * including null, gives false.
     */
    public static boolean isTooManyOneNotesException(Throwable th) {
        if (th instanceof CommonException) {
            CommonException ex = (CommonException) th;
            if (Objects.equals(ExceptionCode.FORBIDDEN, ex.getCode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the table in order with startsWith, so an id made of a synthetic id plus a suffix
     * still maps: FAKE_MAIL_FOLDER_ID + "_2" gives MAIL. FAKE_FOLDER_ID, the OneNote id and every
     * real folder id throw unsupported.
     */
    public static FolderType getFolderType(String id) {
        Object[][] objects = new Object[][]{
                new Object[]{FAKE_MAIL_FOLDER_ID, FolderType.MAIL},
                new Object[]{FAKE_CONTACT_FOLDER_ID, FolderType.CONTACT},
                new Object[]{FAKE_CALENDAR_FOLDER_ID, FolderType.CALENDAR},
                new Object[]{FAKE_IN_PLACE_FOLDER_ID, FolderType.IN_PLACE},
                new Object[]{FAKE_PUBLIC_FOLDER_ID, FolderType.PUBLIC_FOLDER},
                new Object[]{FAKE_IN_PLACE_HOLD_FOLDER_ID, FolderType.IN_PLACE_HOLD},
                new Object[]{FAKE_LITIGATION_HOLD_FOLDER_ID, FolderType.LITIGATION_HOLD},
        };
        for (Object[] object : objects) {
            if (id.startsWith((String) object[0])) {
                return (FolderType) object[1];
            }
        }
        throw CommonException.unsupported(id);
    }

    /**
     * Name becomes empty when null, flags come from getOneNoteFlags, and the id is the row's vid.
     */
    public static JavaProtocol.BaseItem.Builder oneNoteRowToProtobufBuilder(OneNoteRow row) {
        return JavaProtocol.BaseItem.newBuilder()
                .setName(CommonUtils.valueOrEmpty(row.getDisplayName()))
                .setFlags(getOneNoteFlags(row))
                .setId(row.toVid());
    }

    /**
     * Notebooks set bit 12 (4096), sections bit 13 (8192) and pages bit 14 (16384). A null type or
     * any other value gives 0.
     */
    private static int getOneNoteFlags(OneNoteRow row) {
        OneNoteType type = row.getType();
        if (Objects.nonNull(type)) {
            switch (type) {
                case NOTEBOOKS:
                    return (1 << 12);
                case SECTIONS:
                    return (1 << 13);
                case PAGES:
                    return (1 << 14);
            }
        }

        return 0;
    }

    /**
     * Notebooks allow 128 characters; every other type, null included, allows 50.
     */
    public static int getMaxOneNoteNameLength(OneNoteType type) {
        return OneNoteType.NOTEBOOKS.equals(type)
                ? MAX_ONE_NOTE_NOTEBOOK_NAME_LENGTH
                : MAX_ONE_NOTE_OTHER_NAME_LENGTH;
    }

    /**
     * Returns the session counters for the given OneNote level; any type other than the three
     * levels throws unsupported.
     */
    public static DetailedInfo getOneNoteDetailedInfo(OutlookSessionFactory<?, ?> sessionFactory, OneNoteType type) {
        switch (type) {
            case NOTEBOOKS:
                return sessionFactory.getDetailedNotebooks();
            case SECTIONS:
                return sessionFactory.getDetailedSections();
            case PAGES:
                return sessionFactory.getDetailedPages();
            default:
                throw CommonException.unsupported(type);
        }
    }

    /**
     * Graph path segment for each OneNote level; other types throw unsupported.
     */
    public static String getOneNotePath(OneNoteType type) {
        switch (type) {
            case NOTEBOOKS:
                return "notebooks";
            case SECTIONS:
                return "sections";
            case PAGES:
                return "pages";
            default:
                throw CommonException.unsupported(type);
        }
    }


    /**
     * Notebooks hold sections and sections hold pages. Pages return null to mark that they have no
     * child level.
     */
    public static OneNoteType getChildOneNoteType(OneNoteType type) {
        switch (type) {
            case NOTEBOOKS:
                return OneNoteType.SECTIONS;
            case SECTIONS:
                return OneNoteType.PAGES;
            case PAGES:
                return null;
            default:
                throw CommonException.unsupported(type);
        }
    }

    /**
     * Reads the delta link stored for the container on the parent point; see getAttributeValue.
     */
    public static String getDeltaLink(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String containerId) {
        return getAttributeValue(sessionFactory, pointRow, containerId, AttributeCode.DELTA_LINK);
    }

    /**
     * Reads the last-modified marker stored for the container on the parent point; see
     * getAttributeValue.
     */
    public static String getLastModified(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String containerId) {
        return getAttributeValue(sessionFactory, pointRow, containerId, AttributeCode.DELTA_BY_LAST_MODIFIED);
    }

    /**
     * Reads attributes of the parent point, not of pointRow itself, and returns "" when there is
     * no parent or no match. Rows are fetched in pages of 100, and the first value that starts
     * with containerId and "|" wins: for containerId "c1", a stored "c1|token" returns "token"
     * and "c10|token" does not match. Paging
     * stops at the first empty page, so a missing value costs one query per page plus one.
     */
    public static String getAttributeValue(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                           String containerId, AttributeCode attributeCode) {
        if (StringUtils.notEmpty(pointRow.getParentId())) {
            PointAttributeRow pointAttributeFilter = new PointAttributeRow();
            pointAttributeFilter.setPointId(pointRow.getParentId());
            pointAttributeFilter.setCode(attributeCode);

            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(100);
            List<PointAttributeRow> pointAttributeRows;
            do {
                pointAttributeRows = sessionFactory.getDaoFactory().getPointAttributeDao().getRows(
                        pointAttributeFilter, daoCriteriaBuilder
                );
                // The offset advances by the limit before the page is scanned, so the next loop
                // round reads the following page.
                daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue()
                        + daoCriteriaBuilder.getLimit().longValue());

                // the value is stored as "<containerId>|<value>"
                for (PointAttributeRow pointAttributeRow : pointAttributeRows) {
                    String value = pointAttributeRow.getValue();
                    if (value.startsWith(containerId + "|")) {
                        return value.substring(value.indexOf("|") + 1);
                    }
                }

            } while (!pointAttributeRows.isEmpty());

        }
        return "";
    }


    /**
     * True unless some BACKUP_INFO attribute of this point contains MS_GRAPH_API. A point with no
     * attributes counts as EWS-created.
     */
    public static boolean isBackupCreatedWithEwsApi(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        List<PointAttributeRow> pointAttributeRows = sessionFactory.getDaoFactory().getPointAttributeDao().getAll(pointRow.getId());
        for (PointAttributeRow pointAttributeRow : pointAttributeRows) {
            if (AttributeCode.BACKUP_INFO.equals(pointAttributeRow.getCode())
                    && pointAttributeRow.getValue().contains(MS_GRAPH_ATTRIBUTE)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the backup's additional parameters contain MS_GRAPH_API anywhere in the string;
     * empty or null parameters give false.
     */
    public static boolean needToBackupWithMsGraphApiOnly(SessionFactory<?, ?> sessionFactory) {
        String additionalParameters = ProtobufUtil.getBackupAdditionalParams(sessionFactory);
        return StringUtils.notEmpty(additionalParameters)
                && additionalParameters.contains(MS_GRAPH_ATTRIBUTE);
    }

    /**
     * Same test as the backup variant, applied to the recovery's additional parameters.
     */
    public static boolean needToRestoreWithMsGraphApiOnly(SessionFactory<?, ?> sessionFactory) {
        String additionalParameters = ProtobufUtil.getRecoveryAdditionalParams(sessionFactory);
        return StringUtils.notEmpty(additionalParameters)
                && additionalParameters.contains(MS_GRAPH_ATTRIBUTE);
    }

    /**
     * True when the last point was made with EWS and this run needs Graph only, or when the last
     * point was made with Graph and this run does not need Graph only. The other two combinations
     * give false.
     */
    public static boolean apiModeChanged(SessionFactory<?, ?> sessionFactory,
                                         PointRow lastPointRow) {
        return isBackupCreatedWithEwsApi(sessionFactory, lastPointRow)
                == needToBackupWithMsGraphApiOnly(sessionFactory);
    }

    /**
     * With limit 50 the result is IdType="ImmutableId" and odata.maxpagesize=50, as two separate
     * header values.
     */
    public static String[] getPreferHeaders(int limit) {
        return new String[]{
                "IdType=\"ImmutableId\"",
                "odata.maxpagesize=" + limit
        };
    }

    /**
     * In-place gives 1 << 6 = 64, in-place hold 1 << 8 = 256, litigation hold 1 << 10 = 1024 and
     * public folder 1 << 14 = 16384. Every other type throws unsupported.
     */
    public static int getItemTypeId(FolderType folderType) {
        switch (folderType) {
            case IN_PLACE:
                return (1 << 6);
            case IN_PLACE_HOLD:
                return (1 << 8);
            case PUBLIC_FOLDER:
                return (1 << 14);
            case LITIGATION_HOLD:
                return (1 << 10);
            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Does nothing outside debug mode. Otherwise it unwraps the received rows and hands them to
     * showDifferenceRows.
     */
    public static <R extends Row> void showDifference(SessionFactory<?, ?> sessionFactory, Dao<R> dao, List<R> existsRows,
                                                      List<? extends AbstractWrapper<R>> wrappers, int[] checkSumIndexes, int externalIdIndex) {
        if (!sessionFactory.isDebug()) {
            return;
        }
        List<R> receivedRows = wrappers.stream().map(AbstractWrapper::getItem).collect(Collectors.toList());
        showDifferenceRows(sessionFactory, dao, existsRows, receivedRows, checkSumIndexes, externalIdIndex);
    }

    /**
     * For each received row, finds the first existing row with the same value in the external id
     * column. That row is reloaded from the DAO by its primary key columns, and differences on the
     * checksum columns are logged against it. Received rows with no match are logged as new. Each
     * received row scans the whole existing list.
     */
    public static <R extends Row> void showDifferenceRows(SessionFactory<?, ?> sessionFactory, Dao<R> dao, List<R> existsRows,
                                                      List<R> receivedRows, int[] checkSumIndexes, int externalIdIndex) {
        if (!sessionFactory.isDebug()) {
            return;
        }
        for (R receivedRow : receivedRows) {
            boolean isNew = true;
            for (R existsRow : existsRows) {
                if (Objects.equals(existsRow.getColumnValue(externalIdIndex),
                        receivedRow.getColumnValue(externalIdIndex))) {
                    isNew = false;
                    existsRow = dao.get(existsRow, DaoCriteria.newBuilder()
                            .setFilterColumns(RowUtils.buildColumns(existsRow, existsRow.getPrimaryIndexes()))
                            .build());
                    sessionFactory.log("Detect difference \"{}\"", receivedRow);
                    RowUtils.logDifference(sessionFactory.getLogger(), existsRow, receivedRow, checkSumIndexes);
                    break;
                }
            }
            if (isNew) {
                sessionFactory.log("Received new \"{}\"", receivedRow);
            }
        }
    }

    public static List<String> getFolderIds(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                            FolderType folderType) {
        // Only incremental points get folder ids; full or other points return an immutable empty
        // list.
        if (!Objects.equals(BackupType.INCREMENTAL, pointRow.getType())) {
            return Collections.emptyList();
        }

        FolderRow folderFilter = new FolderRow();
        // The point id column gets the ids of all ancestor points and the type column the type ids,
        // so the query spans the whole chain for the requested type plus contact groups.
        folderFilter.setColumnValue(FolderRow.POINT_ID_INDEX, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        FolderType filterFolderType = folderType;
        // A CONTACT_GROUP request filters as CONTACT so that the parent folders of the groups are
        // loaded too. The CONTACT folders are removed again further down.
        if (Objects.equals(FolderType.CONTACT_GROUP, folderType)) {
            filterFolderType = FolderType.CONTACT;
        }
        folderFilter.setColumnValue(FolderRow.TYPE_INDEX, Stream.of(filterFolderType, FolderType.CONTACT_GROUP)
                .map(FolderType::getId).collect(Collectors.toList()));

        // keep the row with the greatest id per external id
        List<FolderRow> folderRows = sessionFactory.getDaoFactory().getFolderDao().getRows(folderFilter).stream()
                .collect(Collectors.groupingBy(FolderRow::getExternalId, Collectors.mapping(Function.identity(), Collectors.toList())))
                .values().stream().map(rows -> rows.stream().max(Comparator.comparing(FolderRow::getId)).get())
                .collect(Collectors.toList());


        // Contact groups are taken out and re-added only when their parent is a kept folder of the
        // filter type. A group whose parent was not kept, or is of another type, is left out.
        List<FolderRow> contactGroupRows = folderRows.stream()
                .filter(n -> Objects.equals(FolderType.CONTACT_GROUP, n.getType()))
                .collect(Collectors.toList());
        folderRows.removeAll(contactGroupRows);
        for (FolderRow contactGroupRow : contactGroupRows) {
            boolean addToList = false;
            for (FolderRow folderRow : folderRows) {
                if (Objects.equals(folderRow.getId(), contactGroupRow.getParentId())
                        && Objects.equals(folderRow.getType(), filterFolderType)) {
                    addToList = true;
                    break;
                }
            }
            if (addToList) {
                folderRows.add(contactGroupRow);
            }

        }

        // For a contact-group request only the groups remain; their CONTACT parents were needed
        // only for the parent check above.
        if (Objects.equals(FolderType.CONTACT_GROUP, folderType)) {
            folderRows.removeIf(n -> Objects.equals(FolderType.CONTACT, n.getType()));
        }

        // Folders whose newest row has DELETE status are left out, so deleted folders give no ids.
        List<String> folderIds = folderRows.stream()
                .filter(n -> !Objects.equals(Status.DELETE, n.getStatus()))
                .map(FolderRow::getId)
                .collect(Collectors.toList());
        // An empty result is replaced by the single FAKE_FOLDER_ID, so an incremental point never
        // yields an empty list here.
        if (folderIds.isEmpty()) {
            folderIds.add(FAKE_FOLDER_ID);
        }
        return folderIds;
    }

    /**
     * The callback runs before markMessageDeleted, so it sees the row's previous id and point.
     * markMessageDeleted then gives the row a new id, the current point and DELETE status before
     * writeRemainingAsDeleted saves it.
     */
    public static void writeRemainingMessagesAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                  Consumer<MessageRow> removalCandidate) {
        writeRemainingAsDeleted(sessionFactory, pointRow, sessionFactory.getDaoFactory().getMessageDao(), MessageRow.ID_INDEX,
                messageRow -> {
                    removalCandidate.accept(messageRow);
                    markMessageDeleted(sessionFactory, pointRow, messageRow);
                }, "messages");
    }

    /**
     * The default callback tells the stream repository about the message's attachments and its
     * body blob.
     */
    public static void writeRemainingMessagesAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        OutlookUtil.writeRemainingMessagesAsDeleted(sessionFactory, pointRow,
                messageRow -> OutlookUtil.notifyRemovedMessage(sessionFactory, pointRow, messageRow));
    }

    /**
     * Assigns a new id first, then the current point and DELETE status. Anything that needs the
     * old id must read it before this call, as the removal callbacks above do.
     */
    public static void markMessageDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, MessageRow messageRow) {
        messageRow.generateId(sessionFactory);
        messageRow.setPointId(pointRow.getId());
        messageRow.setStatus(Status.DELETE);
    }

    /**
     * Reads messageRow.getId() for the attachment lookup, so it must run while the row still has
     * its old id, before markMessageDeleted.
     */
    public static void notifyRemovedMessage(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, MessageRow messageRow) {
        OutlookUtil.notifyRemovedMailAttachments(sessionFactory, pointRow, Collections.singletonList(messageRow.getId()));
        OutlookUtil.notifyRemovedBlob(sessionFactory, pointRow, messageRow, BlobPrefix.OFFICE365_MAIL);
    }

    /**
     * Same flow as for messages: the callback sees the old row, then markContactDeleted rewrites
     * it for the current point.
     */
    public static void writeRemainingContactsAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                  Consumer<ContactRow> removalCandidate) {
        writeRemainingAsDeleted(sessionFactory, pointRow, sessionFactory.getDaoFactory().getContactDao(), ContactRow.ID_INDEX,
                contactRow -> {
                    removalCandidate.accept(contactRow);
                    markContactDeleted(sessionFactory, pointRow, contactRow);
                }, "contacts");
    }

    public static void markContactDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, ContactRow contactRow) {
        contactRow.generateId(sessionFactory);
        contactRow.setPointId(pointRow.getId());
        contactRow.setStatus(Status.DELETE);
    }

    /**
     * Reports both the contact blob and the contact photo blob, whether or not a photo was stored.
     */
    public static void notifyRemovedContact(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, ContactRow contactRow) {
        OutlookUtil.notifyRemovedBlob(sessionFactory, pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT);
        OutlookUtil.notifyRemovedBlob(sessionFactory, pointRow, contactRow, BlobPrefix.OFFICE365_CONTACT_PHOTO);
    }

    /**
     * Same flow as for messages, using the calendar DAO and markCalendarDeleted.
     */
    public static void writeRemainingCalendarsAsDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                  Consumer<CalendarRow> removalCandidate) {
        writeRemainingAsDeleted(sessionFactory, pointRow, sessionFactory.getDaoFactory().getCalendarDao(), CalendarRow.ID_INDEX,
                calendarRow -> {
                    removalCandidate.accept(calendarRow);
                    markCalendarDeleted(sessionFactory, pointRow, calendarRow);
                }, "calendars");
    }

    public static void markCalendarDeleted(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, CalendarRow calendarRow) {
        calendarRow.generateId(sessionFactory);
        calendarRow.setPointId(pointRow.getId());
        calendarRow.setStatus(Status.DELETE);
    }

    /**
     * Attachments are looked up by the calendar's current id before the event blob is reported, so
     * this too must run before markCalendarDeleted.
     */
    public static void notifyRemovedCalendar(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, CalendarRow calendarRow) {
        OutlookUtil.notifyRemovedCalendarAttachments(sessionFactory, pointRow, Collections.singletonList(calendarRow.getId()));
        OutlookUtil.notifyRemovedBlob(sessionFactory, pointRow, calendarRow, BlobPrefix.OFFICE365_EVENT);
    }

    /**
     * Does nothing unless the repository is a stream repository. Otherwise it resolves the file
     * for the row, point and prefix through the file DAO and reports it to the pipe provider as
     * removed.
     */
    public static void notifyRemovedBlob(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow, Row row,
                                         BlobPrefix prefix) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            sessionFactory.getPipeProvider()
                    .fileRemoved(sessionFactory.getDaoFactory().getFileDao().getFile(row, pointRow, prefix));
        }
    }

    /**
     * Attachments are looked up 100 message ids at a time. Each attachment external id is reported
     * at most once per call, even when several messages or pages share it.
     */
    public static void notifyRemovedMailAttachments(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                    Collection<String> messageIds) {
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            return;
        }
        Set<String> removedAttachmentIds = new HashSet<>();
        forEachAttachmentPage(messageIds,
                itemIds -> sessionFactory.getDaoFactory().getMailAttachmentDao().getRows(itemIds),
                attachmentRow -> {
                    if (removedAttachmentIds.add(attachmentRow.getExternalId())) {
                        OutlookUtil.notifyRemovedBlob(sessionFactory, pointRow, attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                    }
                });
    }

    /**
     * Same as the mail variant, but uses the calendar attachment DAO and the event attachment blob
     * prefix.
     */
    public static void notifyRemovedCalendarAttachments(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                        Collection<String> calendarIds) {
        if (!ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            return;
        }
        Set<String> removedAttachmentIds = new HashSet<>();
        forEachAttachmentPage(calendarIds,
                itemIds -> sessionFactory.getDaoFactory().getCalendarAttachmentDao().getRows(itemIds),
                attachmentRow -> {
                    if (removedAttachmentIds.add(attachmentRow.getExternalId())) {
                        OutlookUtil.notifyRemovedBlob(sessionFactory, pointRow, attachmentRow, BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                    }
                });
    }

    /**
     * Keys are the ids of items being replaced and values the ids replacing them; see
     * notifyDroppedAttachments.
     */
    public static void notifyDroppedMailAttachments(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                    Map<String, String> supersededItemIds) {
        notifyDroppedAttachments(sessionFactory, pointRow, supersededItemIds,
                itemIds -> sessionFactory.getDaoFactory().getMailAttachmentDao().getRows(itemIds),
                BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
    }

    public static void notifyDroppedCalendarAttachments(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                        Map<String, String> supersededItemIds) {
        notifyDroppedAttachments(sessionFactory, pointRow, supersededItemIds,
                itemIds -> sessionFactory.getDaoFactory().getCalendarAttachmentDao().getRows(itemIds),
                BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
    }

    /**
     * Notifies removal of the attachments found on the items of the map keys that are not present
     * (by external id) on the items of the map values.
     */
    private static void notifyDroppedAttachments(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                                 Map<String, String> supersededItemIds,
                                                 Function<Collection<String>, List<? extends AbstractAttachmentRow>> lookup,
                                                 BlobPrefix prefix) {
        // An empty map, or a repository that is not a stream repository, returns before any DAO
        // access.
        if (supersededItemIds.isEmpty() || !ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            return;
        }
        // Attachments of the replaced items are collected by external id, then every external id
        // still present on a replacing item is removed, and only the rest are reported. If old
        // items carry a, b and c and new items carry b, then a and c are reported. A repeated
        // external id keeps the last row seen, and insertion order sets the report order.
        Map<String, AbstractAttachmentRow> droppedByExternalId = new LinkedHashMap<>();
        forEachAttachmentPage(supersededItemIds.keySet(), lookup,
                n -> droppedByExternalId.put(n.getExternalId(), n));
        forEachAttachmentPage(supersededItemIds.values(), lookup,
                n -> droppedByExternalId.remove(n.getExternalId()));
        for (AbstractAttachmentRow attachmentRow : droppedByExternalId.values()) {
            OutlookUtil.notifyRemovedBlob(sessionFactory, pointRow, attachmentRow, prefix);
        }
    }

    public static void forEachAttachmentPage(Collection<String> itemIds,
                                             Function<Collection<String>, List<? extends AbstractAttachmentRow>> lookup,
                                             Consumer<AbstractAttachmentRow> action) {
        // Copies the ids into a list so key sets and value views can be cut with subList. 250 ids
        // give lookups of 100, 100 and 50; an empty collection makes no lookup.
        List<String> ids = new ArrayList<>(itemIds);
        for (int fromIndex = 0; fromIndex < ids.size(); fromIndex += 100) {
            lookup.apply(ids.subList(fromIndex, Math.min(fromIndex + 100, ids.size())))
                    .forEach(action);
        }
    }

    /**
     * Returns the candidates whose external id is not held and clears the candidate map.
     */
    private static <R> List<R> drainRemovableCandidates(Map<String, R> candidatesByExternalId,
                                                        Collection<String> heldExternalIds) {
        // Sized to the candidate count, the most it can hold, since each candidate is added at
        // most once.
        var removable = new ArrayList<R>(candidatesByExternalId.size());
        for (var candidate : candidatesByExternalId.entrySet()) {
            if (heldExternalIds.contains(candidate.getKey())) {
                continue; // held - keep
            }
            removable.add(candidate.getValue());
        }
        // The map is emptied even of held candidates, so after this call the caller's map no
        // longer tracks any of them.
        candidatesByExternalId.clear();
        return removable;
    }

    /**
     * Ancestor chain of the point, cached per session; falls back to the point itself.
     */
    @SuppressWarnings("unchecked")
    public static List<String> pointChain(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        String key = POINT_CHAIN_CACHE_KEY_PREFIX + pointRow.getId();
        Object cached = sessionFactory.peekCachedValue(key);
        // An empty cached list counts as a miss and is recomputed. The cast relies on this method
        // being the only writer under this key.
        if (cached instanceof List && !((List<?>) cached).isEmpty()) {
            return (List<String>) cached;
        }
        List<String> resolved = sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
        if (CollectionUtils.isEmpty(resolved)) {
            // Falls back to the point itself, so callers always get at least one point id for
            // their column filters.
            resolved = Collections.singletonList(pointRow.getId());
        }
        sessionFactory.putCachedValue(key, resolved);
        return resolved;
    }

    /**
     * Returns the ids among the given folders whose latest row within the point chain
     * (matched by user external id, type and external id) has the DELETE status.
     */
    private static Set<String> deletedFolderIds(OutlookSessionFactory<?, ?> sessionFactory,
                                                List<String> pointIds, Map<String, Integer> pointOrder,
                                                Collection<String> folderIds) {
        if (folderIds.isEmpty()) {
            return Collections.emptySet();
        }
        // First loads the given folders by id to learn their users, external ids and types.
        FolderRow historicalFilter = new FolderRow();
        historicalFilter.setColumnValue(FolderRow.ID_INDEX, folderIds);
        List<FolderRow> historicalFolders = sessionFactory.getDaoFactory().getFolderDao()
                .getRows(historicalFilter, DaoCriteria.newBuilder());
        if (historicalFolders.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> historicalUserIds = historicalFolders.stream()
                .map(FolderRow::getUserId).collect(Collectors.toSet());
        // Maps the folders' internal user ids to user external ids; a folder's identity across
        // points is tied to the mailbox's external id, not to its internal user id.
        UserRow historicalUserFilter = new UserRow();
        historicalUserFilter.setColumnValue(UserRow.ID_INDEX, historicalUserIds);
        Set<String> userExternalIds = sessionFactory.getDaoFactory().getUserDao().getRows(historicalUserFilter)
                .stream().map(UserRow::getExternalId).collect(Collectors.toSet());
        if (userExternalIds.isEmpty()) {
            return Collections.emptySet();
        }
        // all users sharing the external ids across the chain's points: folder
        // identity is the `(userExternalId, type, externalId)` key
        UserRow userHeadFilter = new UserRow();
        // The external id column gets the user external ids and the point id column the chain's
        // point ids. If an internal id appears twice, the first external id is kept.
        userHeadFilter.setColumnValue(UserRow.EXTERNAL_ID_INDEX, userExternalIds);
        userHeadFilter.setColumnValue(UserRow.POINT_ID_INDEX, pointIds);
        Map<String, String> externalUserIdsByInternalId = sessionFactory.getDaoFactory().getUserDao()
                .getRows(userHeadFilter).stream()
                .collect(Collectors.toMap(UserRow::getId, UserRow::getExternalId, (first, ignored) -> first));
        if (externalUserIdsByInternalId.isEmpty()) {
            return Collections.emptySet();
        }
        // Fetches every folder row in the chain for those users, external ids, types and points;
        // the composite key below sorts them per folder.
        FolderRow headFilter = new FolderRow();
        headFilter.setColumnValue(FolderRow.USER_ID_INDEX, externalUserIdsByInternalId.keySet());
        headFilter.setColumnValue(FolderRow.EXTERNAL_ID_INDEX, historicalFolders.stream()
                .map(FolderRow::getExternalId).collect(Collectors.toSet()));
        Set<Character> folderTypes = historicalFolders.stream()
                .map(FolderRow::getType).map(FolderType::getId).collect(Collectors.toSet());
        headFilter.setColumnValue(FolderRow.TYPE_INDEX, folderTypes);
        headFilter.setColumnValue(FolderRow.POINT_ID_INDEX, pointIds);

        // Keeps, per key, the row that isNewer ranks highest: the one from the earliest point in
        // the chain, with the larger id winning between rows of the same point.
        Map<String, FolderRow> latestFolders = new HashMap<>();
        sessionFactory.getDaoFactory().getFolderDao().getRows(headFilter, DaoCriteria.newBuilder())
                .forEach(folder -> {
                    String key = folderKey(folder, externalUserIdsByInternalId);
                    FolderRow latest = latestFolders.get(key);
                    if (isNewer(folder, latest, FolderRow.POINT_ID_INDEX, pointOrder)) {
                        latestFolders.put(key, folder);
                    }
                });
        // A folder with no row under its key falls back to itself, so its own status decides
        // whether it counts as deleted.
        return historicalFolders.stream()
                .filter(folder -> Objects.equals(Status.DELETE,
                        latestFolders.getOrDefault(folderKey(folder, externalUserIdsByInternalId), folder).getStatus()))
                .map(FolderRow::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Gives keys such as "u-ext|MAIL|f-ext". A user with no mapped external id uses its internal
     * id in the first part, so its folders never share a key with mapped users.
     */
    private static String folderKey(FolderRow folder, Map<String, String> externalUserIdsByInternalId) {
        return String.join("|", externalUserIdsByInternalId.getOrDefault(folder.getUserId(), folder.getUserId()),
                String.valueOf(folder.getType()), String.valueOf(folder.getExternalId()));
    }

    /**
     * A row is newer when its point comes earlier in the chain; on the same point the greater id wins.
     */
    private static boolean isNewer(Row row, Row latest, int pointIdIndex, Map<String, Integer> pointOrder) {
        // Any row beats a missing one. Points not in the chain rank as Integer.MAX_VALUE, so a row
        // on a known point always wins over one on an unknown point, and two unknown points tie.
        // Ids are compared as strings, so "9" beats "10".
        if (Objects.isNull(latest)) {
            return true;
        }
        int rowPointOrder = pointOrder.getOrDefault(row.getColumnValue(pointIdIndex), Integer.MAX_VALUE);
        int latestPointOrder = pointOrder.getOrDefault(latest.getColumnValue(pointIdIndex), Integer.MAX_VALUE);
        return rowPointOrder < latestPointOrder
                || rowPointOrder == latestPointOrder
                && String.valueOf((Object) row.getColumnValue(0))
                .compareTo(String.valueOf((Object) latest.getColumnValue(0))) > 0;
    }

    /**
     * Groups by the external id and folder id columns and takes the maximum of column 0. The query
     * then returns one id per item-and-folder pair, and the empty order list adds no sorting.
     */
    public static DaoCriteria.Builder removalHeadElectionCriteria(Class<? extends Row> rowClass, int externalIdIndex,
                                                                  int folderIdIndex) {
        return DaoCriteria.newBuilder()
                .setGroupColumns(RowUtils.buildColumns(rowClass, new int[]{externalIdIndex, folderIdIndex}))
                .setMaxColumns(RowUtils.buildColumns(rowClass, new int[]{0}))
                .setOrderColumns(RowUtils.buildColumns(rowClass, new int[0]));
    }

    /**
     * Returns listingIncomplete unchanged. The warning is logged only when the listing was
     * incomplete and at least one candidate is being held back.
     */
    public static boolean withholdRemovals(OutlookSessionFactory<?, ?> sessionFactory, boolean listingIncomplete,
                                           int candidates, String type) {
        if (listingIncomplete && candidates > 0) {
            sessionFactory.warn("Folder listing was incomplete in this run; {} removed {} are not reported",
                    candidates, type);
        }
        return listingIncomplete;
    }

    /**
     * Returns the candidates that have no live row (not deleted and not in a deleted folder)
     * within the point chain, except the uncertain ones, and clears the candidate map.
     */
    public static <R extends Row> List<R> drainRemovableCandidates(OutlookSessionFactory<?, ?> sessionFactory,
                                                                   PointRow pointRow, IncrementalBackupDao<R> dao, R filter,
                                                                   int externalIdIndex, int folderIdIndex,
                                                                   int pointIdIndex, int statusIndex,
                                                                   Map<String, R> candidatesByExternalId,
                                                                   Collection<String> uncertainExternalIds) {
        // Uncertain ids start in the live set, so they are never returned as removable, whatever
        // the database holds for them.
        Set<String> liveExternalIds = new HashSet<>(uncertainExternalIds);
        List<String> pointIds = pointChain(sessionFactory, pointRow);
        List<String> externalIds = new ArrayList<>(candidatesByExternalId.keySet());
        // Candidates go in batches of 100 external ids. The caller's filter object is reused, so
        // afterwards it keeps the last batch's values in the external id and point columns.
        for (int fromIndex = 0; fromIndex < externalIds.size(); fromIndex += 100) {
            filter.setColumnValue(externalIdIndex,
                    externalIds.subList(fromIndex, Math.min(fromIndex + 100, externalIds.size())));
            filter.setColumnValue(pointIdIndex, pointIds);
            // The first query elects head ids per external id and folder. An empty result means no
            // candidate in this batch has a row in the chain, so all of them stay removable.
            List<String> headIds = sessionFactory.getDaoFactory().getSystemDao()
                    .queryList(RowUtils.createSelect(filter,
                                    removalHeadElectionCriteria(filter.getClass(), externalIdIndex, folderIdIndex)),
                            RowUtils.mapSqlParameters(filter), String.class);
            if (headIds.isEmpty()) {
                continue;
            }
            // The head rows are loaded by id through a fresh filter instance, so the batch
            // filter's column values do not narrow this second query.
            R headFilter = (R) filter.newInstance();
            headFilter.setColumnValue(0, headIds);
            // Only id, external id, folder id, point id and status are loaded; these are the only
            // columns read below.
            List<R> headRows = dao.getRows(headFilter, DaoCriteria.newBuilder()
                    .setOutColumns(RowUtils.buildColumns(filter.getClass(),
                            new int[]{0, externalIdIndex, folderIdIndex, pointIdIndex, statusIndex})));
            // The position in the chain is the rank isNewer uses. putIfAbsent keeps the first
            // position if a point id appears twice.
            Map<String, Integer> pointOrder = new HashMap<>();
            for (int index = 0; index < pointIds.size(); index++) {
                pointOrder.putIfAbsent(pointIds.get(index), index);
            }
            // Per external id, keeps the newest head row in each folder, so an item that has lived
            // in two folders has two entries.
            Map<String, Map<String, R>> latestRowsByExternalAndFolder = new HashMap<>();
            headRows.forEach(row -> {
                String externalId = row.getColumnValue(externalIdIndex);
                String folderId = row.getColumnValue(folderIdIndex);
                Map<String, R> latestRowsByFolder = latestRowsByExternalAndFolder.computeIfAbsent(externalId,
                        ignored -> new HashMap<>());
                if (isNewer(row, latestRowsByFolder.get(folderId), pointIdIndex, pointOrder)) {
                    latestRowsByFolder.put(folderId, row);
                }
            });
            // Folders count as deleted when their own newest row in the chain has DELETE status;
            // see deletedFolderIds.
            Set<String> deletedFolderIds = deletedFolderIds(sessionFactory, pointIds, pointOrder,
                    headRows.stream().map(row -> (String) row.getColumnValue(folderIdIndex))
                            .collect(Collectors.toSet()));
            // An item is live if, in any folder, its newest row is not DELETE and that folder is
            // not deleted. An item whose newest row is DELETE in folder A but not in folder B
            // (which still exists) is live. An item live only in a deleted folder is removable.
            latestRowsByExternalAndFolder.forEach((externalId, latestRowsByFolder) -> {
                if (latestRowsByFolder.values().stream()
                        .anyMatch(row -> !deletedFolderIds.contains(row.getColumnValue(folderIdIndex))
                                && !Objects.equals(Status.DELETE, row.getColumnValue(statusIndex)))) {
                    liveExternalIds.add(externalId);
                }
            });
        }
        return drainRemovableCandidates(candidatesByExternalId, liveExternalIds);
    }

    /**
     * Only incremental points are processed. Each round takes a batch from getDeleted, removes
     * those ids through deleteTempLastSavepoint, lets the consumer change each row and saves the
     * batch with saveTotal. The loop ends on the first empty batch and then logs totals and times.
     * It ends only if rows handled in one round do not come back from the next getDeleted.
     */
    public static <R extends Row> void writeRemainingAsDeleted(OutlookSessionFactory<?, ?> sessionFactory,
                                                               PointRow pointRow, IncrementalBackupDao<R> dao,
                                                               int idIndex, Consumer<R> consumer, String type) {
        if (!Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            return;
        }
        int selectedCount = 0;
        long selectElapsed = 0L;
        int deletedCount = 0;
        long deletedElapsed = 0L;
        int savedCount = 0;
        long savedElapsed = 0L;
        while (true) {
            long start = DatetimeUtils.nowMillis();
            List<R> rows = dao.getDeleted();
            selectElapsed += DatetimeUtils.nowMillis() - start;
            sessionFactory.elapsed(start, "Selected %s %s", rows.size(), type);
            selectedCount += rows.size();
            if (rows.isEmpty()) {
                sessionFactory.info("Total selected {} {}, time: {}",
                        selectedCount, type, ConverterUtils.formatTime(selectElapsed));
                sessionFactory.info("Total deleted {} {}, time: {}",
                        deletedCount, type, ConverterUtils.formatTime(deletedElapsed));
                sessionFactory.info("Total saved {} {}, time: {}",
                        savedCount, type, ConverterUtils.formatTime(savedElapsed));
                return;
            }
            start = DatetimeUtils.nowMillis();
            // Ids are read through idIndex before the consumer runs, so a consumer that assigns
            // new ids does not change which rows are deleted here.
            int count = dao.deleteTempLastSavepoint(rows.stream().map(n -> (String) n.getColumnValue(idIndex))
                    .collect(Collectors.toList()));
            sessionFactory.elapsed(start, "Deleted %s %s", count, type);
            deletedElapsed += DatetimeUtils.nowMillis() - start;
            deletedCount += count;
            // The consumer may change ids, point and status; whatever it leaves on the row is what
            // saveTotal writes.
            for (R row : rows) {
                consumer.accept(row);
            }
            start = DatetimeUtils.nowMillis();
            count = dao.saveTotal(rows);
            sessionFactory.elapsed(start, "Saved %s %s", count, type);
            savedElapsed += DatetimeUtils.nowMillis() - start;
            savedCount += count;
        }
    }

    /**
     * Same loop as writeRemainingAsDeleted, but the predicate both updates each row and decides
     * whether to keep it. Rejected rows are deleted from the last savepoint but not saved again.
     * The predicate runs on every row of the batch before the save.
     */
    public static <R extends Row> void filterAndWriteRemainingAsDeleted(OutlookSessionFactory<?, ?> sessionFactory,
                                                                        PointRow pointRow, IncrementalBackupDao<R> dao,
                                                                        int idIndex, Predicate<R> deleteAndKeep,
                                                                        String type) {
        if (!Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            return;
        }
        int selectedCount = 0;
        long selectElapsed = 0L;
        int deletedCount = 0;
        long deletedElapsed = 0L;
        int savedCount = 0;
        long savedElapsed = 0L;
        while (true) {
            long start = DatetimeUtils.nowMillis();
            List<R> rows = dao.getDeleted();
            selectElapsed += DatetimeUtils.nowMillis() - start;
            sessionFactory.elapsed(start, "Selected %s %s", rows.size(), type);
            selectedCount += rows.size();
            if (rows.isEmpty()) {
                sessionFactory.info("Total selected {} {}, time: {}",
                        selectedCount, type, ConverterUtils.formatTime(selectElapsed));
                sessionFactory.info("Total deleted {} {}, time: {}",
                        deletedCount, type, ConverterUtils.formatTime(deletedElapsed));
                sessionFactory.info("Total saved {} {}, time: {}",
                        savedCount, type, ConverterUtils.formatTime(savedElapsed));
                return;
            }
            start = DatetimeUtils.nowMillis();
            int deleted = dao.deleteTempLastSavepoint(rows.stream().map(n -> (String) n.getColumnValue(idIndex))
                    .collect(Collectors.toList()));
            sessionFactory.elapsed(start, "Deleted %s %s", deleted, type);
            deletedElapsed += DatetimeUtils.nowMillis() - start;
            deletedCount += deleted;
            // Filtering happens after the delete, so a rejected row is removed with nothing
            // written in its place.
            List<R> rowsToPersist = rows.stream().filter(deleteAndKeep).collect(Collectors.toList());
            start = DatetimeUtils.nowMillis();
            int saved = dao.saveTotal(rowsToPersist);
            sessionFactory.elapsed(start, "Saved %s %s", saved, type);
            savedElapsed += DatetimeUtils.nowMillis() - start;
            savedCount += saved;
        }
    }

    /**
     * Builds one $expand fragment for six tags joined by " or ", each wrapped as (Id eq '…'). The
     * ids come from pidTag, so the tag numbers print in decimal.
     */
    public static String expandAdditionalContactInfo() {
        List<String> ids = new ArrayList<>();
        ids.add(pidTag(PID_TAG_ITEM_SIZE));
        ids.add(pidTag(PID_TAG_TELEX_NUMBER, String.class));
        ids.add(pidTag(PID_TAG_CAR_TELEPHONE_NUMBER, String.class));
        ids.add(pidTag(PID_TAG_CALLBACK_TELEPHONE_NUMBER, String.class));
        ids.add(pidTag(PID_TAG_COMPANY_MAIN_TELEPHONE_NUMBER, String.class));
        ids.add(pidTag(PID_TAG_TELECOMMUNICATIONS_DEVICE_FOR_DEAF_TELEPHONE_NUMBER, String.class));
        return String.format("%s($filter=%s)", SINGLE_VALUE_EXTENDED_PROPERTIES,
                ids.stream().map(n -> String.format("(Id eq '%s')", n)).collect(Collectors.joining(" or ")));
    }

    /**
     * Uses the fixed missing-permissions reason. A null user prints "unknown" as the mailbox name.
     */
    public static String generateErrorDescription(UserRow userRow) {
        String reason = "Some objects could not be recovered because required API permissions are missing.";
        return generateErrorDescription(userRow, reason);
    }

    private static String generateErrorDescription(UserRow userRow, String reason) {
        String mailboxName = userRow != null ? userRow.getMail() : "unknown";
        return String.format("Cannot recover to \"%s\" mailbox. %s", mailboxName, reason);
    }

    /**
     * Contact groups share the Contacts base name with contact folders. Any type not listed,
     * public folders excepted, throws unsupported.
     */
    public static String getFolderName(FolderType type) {
        switch (type) {
            case IN_PLACE:
                return BASE_IN_PLACE_FOLDER_NAME;
            case IN_PLACE_HOLD:
                return BASE_IN_PLACE_HOLD_FOLDER_NAME;
            case PUBLIC_FOLDER:
                return BASE_PUBLIC_FOLDER_NAME;
            case LITIGATION_HOLD:
                return BASE_LITIGATION_HOLD_FOLDER_NAME;
            case MAIL:
                return BASE_MAIL_FOLDER_NAME;
            case CONTACT:
            case CONTACT_GROUP:
                return BASE_CONTACT_FOLDER_NAME;
            case CALENDAR:
                return BASE_CALENDAR_FOLDER_NAME;
            default:
                throw CommonException.unsupported(type);
        }
    }

    /**
     * Adds a positive offset and subtracts a negative one, so 08:00 with UTC+02:00 becomes 10:00;
     * unbindTimeZone does the reverse.
     */
    public static Timestamp bindTimeZone(MSTimeZone timeZone, Timestamp timestamp) {
        return applyTimeZone(timeZone, timestamp, "+", "-");
    }

    public static Timestamp unbindTimeZone(MSTimeZone timeZone, Timestamp timestamp) {
        return applyTimeZone(timeZone, timestamp, "-", "+");
    }

    /**
     * Shifts the timestamp by the zone offset taken from its "UTC+hh:mm" / "UTC-hh:mm" label.
     */
    private static Timestamp applyTimeZone(MSTimeZone timeZone, Timestamp timestamp, String addOperation,
                                           String minusOperation) {
        // The zone must not be null, since its label is read without a check. The sign is read at
        // index 3, hours between index 4 and the colon, and minutes after it, so "UTC+05:30" gives
        // +, 5 and 30. Hours and minutes move in the same direction: binding "UTC-03:30" subtracts
        // 3 h, then 30 min. A fourth character that is neither sign leaves the timestamp
        // unchanged.
        if (!SKIP_BIND_TIME_ZONES.contains(timeZone)) {
            DateTime dateTime = new DateTime(timestamp.getTime());
            char operation = timeZone.getUtc().charAt(3);
            int colonIndex = timeZone.getUtc().indexOf(":");
            if (addOperation.charAt(0) == operation) {
                dateTime = dateTime.plusHours(Integer.parseInt(timeZone.getUtc().substring(4, colonIndex)));
                dateTime = dateTime.plusMinutes(Integer.parseInt(timeZone.getUtc().substring(colonIndex + 1)));
                return new Timestamp(dateTime.toDate().getTime());
            }
            if (minusOperation.charAt(0) == operation) {
                dateTime = dateTime.minusHours(Integer.parseInt(timeZone.getUtc().substring(4, colonIndex)));
                dateTime = dateTime.minusMinutes(Integer.parseInt(timeZone.getUtc().substring(colonIndex + 1)));
                return new Timestamp(dateTime.toDate().getTime());
            }
        }
        return timestamp;
    }

    /**
     * Folder-level counters for each folder type; contact groups and other types throw
     * unsupported.
     */
    public static DetailedInfo getDetailedInfo(OutlookSessionFactory<?, ?> sessionFactory, FolderType folderType) {
        switch (folderType) {
            case IN_PLACE:
                return sessionFactory.getDetailedInPlaceFolders();
            case IN_PLACE_HOLD:
                return sessionFactory.getDetailedInPlaceHoldFolders();
            case PUBLIC_FOLDER:
                return sessionFactory.getDetailedPublicFolderFolders();
            case LITIGATION_HOLD:
                return sessionFactory.getDetailedLitigationHoldFolders();
            case MAIL:
                return sessionFactory.getDetailedMailFolders();
            case CONTACT:
                return sessionFactory.getDetailedContactFolders();
            case CALENDAR:
                return sessionFactory.getDetailedCalendarFolders();
            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Item-level counters, matching the folder-level ones above type by type.
     */
    public static DetailedInfo getDetailedItemInfo(OutlookSessionFactory<?, ?> sessionFactory, FolderType folderType) {
        switch (folderType) {
            case IN_PLACE:
                return sessionFactory.getDetailedInPlaceItems();
            case IN_PLACE_HOLD:
                return sessionFactory.getDetailedInPlaceHoldItems();
            case PUBLIC_FOLDER:
                return sessionFactory.getDetailedPublicFolderItems();
            case LITIGATION_HOLD:
                return sessionFactory.getDetailedLitigationHoldItems();
            case MAIL:
                return sessionFactory.getDetailedMessages();
            case CONTACT:
                return sessionFactory.getDetailedContacts();
            case CALENDAR:
                return sessionFactory.getDetailedCalendars();
            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Prepares blobs for the messages, then for all of their attachments, found through a message
     * id filter on the messages' ids, in a single query.
     */
    public static void preloadMessageRelatedBlobsForStreamRepo(OutlookSessionFactory<?, ?> sessionFactory,
                                                               PointRow pointRow, List<MessageRow> messageRows) {
        RepositoryUtil.prepareBlobsForRows(sessionFactory, messageRows, pointRow, BlobPrefix.OFFICE365_MAIL);
        List<String> messageRowIds = messageRows.stream().map(row -> (String) row.getColumnValue(MessageRow.ID_INDEX))
                .collect(Collectors.toList());
        MailAttachmentRow attachmentFilter = new MailAttachmentRow();
        attachmentFilter.setColumnValue(MailAttachmentRow.MESSAGE_ID_INDEX, messageRowIds);
        List<MailAttachmentRow> attachmentRows = sessionFactory.getDaoFactory().getMailAttachmentDao()
                .getRows(attachmentFilter);
        RepositoryUtil.prepareBlobsForRows(sessionFactory, attachmentRows, pointRow,
                BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
    }

    /**
     * Null, empty, plain note and sticky note classes count as mail. Contact and appointment
     * classes map to their types. Every other class, including the listed ones, returns null.
     * Matching is exact and case-sensitive.
     */
    public static FolderType getFolderTypeByFolderClass(String folderClass) {
        switch (CommonUtils.valueOrEmpty(folderClass)) {
            case "":
            case "IPF.Note":
            case "IPF.StickyNote":
                return FolderType.MAIL;
            case "IPF.Contact":
                return FolderType.CONTACT;
            case "IPF.Appointment":
            case "IPF.Appointment.Birthday":
                return FolderType.CALENDAR;
            case "IPF":
            case "IPF.Task":
            case "IPF.Files":
            case "IPF.Journal":
            case "IPF.Configuration":
            case "IPF.Contact.Company":
            case "IPF.Contact.MeContact":
            case "IPF.SkypeTeams.Message":
            case "IPF.Contact.GalContacts":
            case "IPF.Contact.RecipientCache":
            case "IPF.Contact.MOC.QuickContacts":
            case "IPF.Contact.MOC.ImContactList":
            case "IPF.StoreItem.EventCheckPoints":
            case "IPF.Contact.OrganizationalContacts":
            case "IPF.Contact.PeopleCentricConversationBuddies":
                return null;
            default:
                return null;
        }
    }

    /**
     * The cache key is the constant folder name and ignores both arguments, so once a folder is
     * cached every later call in the session gets it. Under MsgFolderRoot the chain is "Recovered
     * Legacy Items/Contact Groups". With a group mailbox name it is "Recovered Legacy Items/Group
     * Mailboxes/<name>/Contact Groups".
     */
    public static Folder getOrCreateCustomMailFolderForContactGroups(OutlookSessionFactory<?, ?> sessionFactory,
                                                                     String targetMailboxId, String groupMailboxName) {
        Folder customFolder = sessionFactory.peekCachedValue(CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME);
        if (customFolder == null) {
            List<String> folderChain = groupMailboxName == null
                    ? Arrays.asList(CUSTOM_ROOT_LEGACY_ITEMS_FOLDER_NAME, CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME)
                    : Arrays.asList(CUSTOM_ROOT_LEGACY_ITEMS_FOLDER_NAME, CUSTOM_ROOT_GROUP_MAILBOX_FOLDER_NAME,
                    groupMailboxName, CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME);
            customFolder = getOrCreateTargetMailFolder(sessionFactory, targetMailboxId,
                    sessionFactory.getDetailedMailFolders(), WELL_KNOWN_ROOT_FOLDER_MAIL, folderChain);
            sessionFactory.putCachedValue(CUSTOM_ROOT_CONTACT_GROUPS_FOLDER_NAME, customFolder);
        }
        return customFolder;
    }

    /**
     * Each name is found or created under the previous folder's id, starting from
     * rootParentFolderId, and the last folder is returned. An empty chain returns null.
     */
    public static Folder getOrCreateTargetMailFolder(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId,
                                                     DetailedInfo detailedInfo, String rootParentFolderId,
                                                     List<String> folderNameChain) {
        Folder folder = null;
        String parentId = rootParentFolderId;
        for (String folderName : folderNameChain) {
            folder = getOrCreateMailFolder(sessionFactory, targetMailboxId, detailedInfo, parentId, folderName);
            parentId = folder.getId();
        }
        return folder;
    }

    /**
     * The stub uses the well-known name "notes" as both id and well-known name;
     * isStickyNotesFolder checks the latter.
     */
    public static Folder createStickyNotesStubFolder() {
        Folder stubStickyNotesFolder = new Folder();
        stubStickyNotesFolder.setId(STICKY_NOTE_ID);
        stubStickyNotesFolder.setWellKnownName(STICKY_NOTE_ID);
        stubStickyNotesFolder.setDisplayName(STICKY_NOTE_LABEL);
        return stubStickyNotesFolder;
    }

    /**
     * Resolves the real id of the sticky notes folder from the parent of its first message.
     */
    public static Folder getStickyNotesFolder(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId) {
        // Requests one message with only id and parentFolderId. An empty folder, or a page without
        // a parent id, leaves the stub's id "notes" in place.
        String fullPath = String.join("/", "users", targetMailboxId, "mailFolders", STICKY_NOTE_ID, "messages");
        GateCriteria criteria = Office365Util.createCriteriaV1(fullPath)
                .setParam("$top", "1")
                .setParam("$select", "id,parentFolderId");
        IteratorGate<Message> gate = sessionFactory.getGateFactory().getMessageGate().bind(criteria);
        String realId = null;
        if (gate.hasNext()) {
            List<Message> page = gate.next();
            realId = Objects.isNull(page) ? null
                    : page.stream()
                    .filter(Objects::nonNull)
                    .map(Message::getParentFolderId)
                    .filter(id -> !StringUtils.isEmpty(id))
                    .findFirst()
                    .orElse(null);
        }
        Folder folder = createStickyNotesStubFolder();
        if (Objects.isNull(realId)) {
            sessionFactory.info("Destination well-known folder \"{}\" is empty, id=\"{}\".",
                    STICKY_NOTE_ID, folder.getId());
            return folder;
        }
        folder.setId(realId);
        sessionFactory.info("Destination well-known folder \"{}\" => \"{}\", id=\"{}\".",
                STICKY_NOTE_ID, folder.getDisplayName(), folder.getId());
        return folder;
    }

    public static boolean isStickyNotesFolder(Folder folder) {
        return Objects.nonNull(folder) && Objects.equals(STICKY_NOTE_ID, folder.getWellKnownName());
    }

    /**
     * Looks for a direct child with this name in any letter case, hidden folders included, before
     * creating one. If creation fails with ErrorFolderExists, the listing is repeated and the
     * folder found is returned; if none is found, or the error differs, the exception is rethrown.
     * The processed counter grows only when this call created the folder.
     */
    private static Folder getOrCreateMailFolder(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId,
                                                DetailedInfo detailedInfo, String parentFolderId, String folderName) {
        String fullPath = String.join("/", "users", targetMailboxId, "mailFolders", parentFolderId, "childFolders");
        Folder folder = findChildMailFolderByNameIgnoreCase(sessionFactory, fullPath, folderName);
        if (Objects.nonNull(folder)) {
            sessionFactory.info("Destination folder \"{}\" exists, id=\"{}\", parentId=\"{}\".",
                    folder.getDisplayName(), folder.getId(), folder.getParentId());
            return folder;
        }
        Map<String, String> body = new HashMap<>();
        body.put("displayName", folderName);
        GateCriteria criteria = Office365Util.createCriteriaV1(fullPath);
        criteria = criteria.setBody(body, BodyFormat.OBJECT);
        sessionFactory.info("Destination folder \"{}\" does not exist; creating.", folderName);
        try {
            folder = sessionFactory.getGateFactory().getFolderGate().create(criteria);
        } catch (CommonException e) {
            // the folder may have been created concurrently
            if (!StringUtils.isEmpty(e.getMessage()) && e.getMessage().contains(ERROR_FOLDER_EXISTS)) {
                sessionFactory.info("Destination folder \"{}\" already exists (created concurrently); reusing existing folder.",
                        folderName);
                folder = findChildMailFolderByNameIgnoreCase(sessionFactory, fullPath, folderName);
                if (Objects.isNull(folder)) {
                    throw e;
                }
                return folder;
            }
            throw e;
        }
        sessionFactory.info("Successfully created folder \"{}\" (id={}) under parentId={}.",
                folderName, folder.getId(), parentFolderId);
        detailedInfo.getProcessedCount().incrementAndGet();
        return folder;
    }

    /**
     * Lists the child folders through the beta endpoint with hidden folders included; matching is
     * done by findListedFolderByNameIgnoreCase.
     */
    private static Folder findChildMailFolderByNameIgnoreCase(OutlookSessionFactory<?, ?> sessionFactory,
                                                              String fullPath, String folderName) {
        GateCriteria criteria = Office365Util.createCriteriaBeta(fullPath, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());
        return findListedFolderByNameIgnoreCase(sessionFactory, criteria, folderName);
    }

    /**
     * Reads every page first, then removes folders whose parent is also in the listing, then picks
     * the first name match in listing order, ignoring case. The log shows how many nested folders
     * were dropped.
     */
    public static Folder findListedFolderByNameIgnoreCase(OutlookSessionFactory<?, ?> sessionFactory,
                                                          GateCriteria criteria, String folderName) {
        List<Folder> listing = new ArrayList<>();
        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            listing.addAll(iteratorGate.next());
        }
        List<Folder> folders = withoutNestedFolders(listing);
        if (folders.size() < listing.size()) {
            sessionFactory.info("Ignored {} nested folder(s) returned by listing \"{}\".",
                    listing.size() - folders.size(), criteria.getUri());
        }
        return selectFolderByNameIgnoreCase(folders, folderName);
    }

    /**
     * First match wins. Folders with a null display name never match, and a null folderName
     * throws.
     */
    static Folder selectFolderByNameIgnoreCase(List<Folder> folders, String folderName) {
        for (Folder folder : folders) {
            if (folderName.equalsIgnoreCase(folder.getDisplayName())) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Drops the folders whose parent is also present in the list.
     */
    public static List<Folder> withoutNestedFolders(List<Folder> folders) {
        // Folders with no parent id are always kept. If the listing holds A, and B whose parent is
        // A, then B is dropped and A stays.
        Set<String> folderIds = folders.stream()
                .map(BaseResponse::getId)
                .filter(StringUtils::notEmpty)
                .collect(Collectors.toSet());
        return folders.stream()
                .filter(folder -> StringUtils.isEmpty(folder.getParentId()) || !folderIds.contains(folder.getParentId()))
                .collect(Collectors.toList());
    }

    /**
     * Returns null for an empty name, a name outside GRAPH_WELL_KNOWN_MAIL_FOLDERS, a failed
     * request, or a folder without an id; the last two are logged as warnings. The name is
     * lowercased with Locale.ROOT, so "Inbox" and "INBOX" both request the "inbox" path.
     */
    public static Folder findWellKnownMailFolder(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId,
                                                 String wellKnownName) {
        if (StringUtils.isEmpty(wellKnownName)) {
            return null;
        }
        String graphName = wellKnownName.toLowerCase(Locale.ROOT);
        if (!GRAPH_WELL_KNOWN_MAIL_FOLDERS.contains(graphName)) {
            return null;
        }
        String fullPath = String.join("/", "users", targetMailboxId, "mailFolders", graphName);
        Folder folder;
        try {
            folder = sessionFactory.getGateFactory().getFolderGate().get(Office365Util.createCriteriaV1(fullPath));
        } catch (CommonException e) {
            sessionFactory.warn("Cannot resolve well-known folder \"{}\", falling back to the display name: {}",
                    graphName, e.getMessage());
            return null;
        }
        if (!Objects.isNull(folder) && !StringUtils.isEmpty(folder.getId())) {
            sessionFactory.info("Destination well-known folder \"{}\" => \"{}\", id=\"{}\".",
                    graphName, folder.getDisplayName(), folder.getId());
            return folder;
        }
        sessionFactory.warn("Cannot resolve well-known folder \"{}\", falling back to the display name.", graphName);
        return null;
    }

    /**
     * Hold folder types use their base name. Any other folder uses its own display name. An
     * IN_PLACE_HOLD folder from mailbox "box" gives "Recovered from In-Place Hold - box".
     */
    public static String getSpecificLegacyFolder(String sourceMailboxName, FolderRow folderRow) {
        if (isSpecificHoldFolders(folderRow.getType())) {
            return String.format("Recovered from %s - %s", getFolderName(folderRow.getType()), sourceMailboxName);
        }
        return String.format("Recovered from %s - %s", folderRow.getDisplayName(), sourceMailboxName);
    }

    private static boolean isSpecificHoldFolders(FolderType folderType) {
        return FolderType.IN_PLACE_HOLD.equals(folderType) || FolderType.LITIGATION_HOLD.equals(folderType);
    }

    /**
     * Cached under endpoint followed directly by folderName. A folder found by name, ignoring
     * case, is cached and returned. Otherwise one is created, counted in detailedInfo and cached,
     * so later calls in the session skip both the listing and the creation.
     */
    public static Folder getOrCreateLegacyRootFolder(OutlookSessionFactory<?, ?> sessionFactory, String targetMailboxId,
                                                     DetailedInfo detailedInfo, String endpoint, String folderName) {
        String folderKey = endpoint + folderName;
        Folder targetFolder = sessionFactory.peekCachedValue(folderKey);
        if (targetFolder != null) {
            return targetFolder;
        }
        String fullPath = String.join("/", "users", targetMailboxId, endpoint);
        GateCriteria criteria = Office365Util.createCriteriaBeta(fullPath, 999);
        Folder existing = findListedFolderByNameIgnoreCase(sessionFactory, criteria, folderName);
        if (Objects.nonNull(existing)) {
            sessionFactory.putCachedValue(folderKey, existing);
            return existing;
        }
        Map<String, String> body = new HashMap<>();
        // calendars are named by "name", other folders by "displayName"
        if ("calendars".equals(endpoint)) {
            body.put("name", folderName);
        } else {
            body.put("displayName", folderName);
        }
        criteria = Office365Util.createCriteriaV1(fullPath);
        criteria = criteria.setBody(body, BodyFormat.OBJECT);
        sessionFactory.info("Destination folder \"{}\" does not exist; creating.", folderName);
        Folder folder = sessionFactory.getGateFactory().getFolderGate().create(criteria);
        sessionFactory.info("Successfully created folder \"{}\" (id={}) under endpoint={}.",
                folderName, folder.getId(), endpoint);
        detailedInfo.getProcessedCount().incrementAndGet();
        sessionFactory.putCachedValue(folderKey, folder);
        return folder;
    }

    /**
     * Lists one kind of top-level folder for the user. Public folders and any type not listed are
     * logged and throw unsupported.
     */
    public static List<Folder> getRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String userExternalID,
                                              FolderType folderType) {
        String basePath = String.join("/", "users", userExternalID);
        switch (folderType) {
            case IN_PLACE:
                return getInPlaceRootFolders(sessionFactory, basePath);
            case IN_PLACE_HOLD:
                return getInPlaceHoldRootFolders(sessionFactory, basePath);
            case LITIGATION_HOLD:
                return getLitigationHoldRootFolders(sessionFactory, basePath);
            case MAIL:
                return getMailRootFolders(sessionFactory, basePath);
            case CONTACT:
                return getContactRootFolders(sessionFactory, basePath);
            case CALENDAR:
                return getCalendarRootFolders(sessionFactory, basePath);
            default:
                sessionFactory.info("Unsupported folder type: {}", folderType);
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Lists the children of MsgFolderRoot, hidden ones included, and skips, with a warning, those
     * allowBackupFolder refuses. The sticky notes stub is always appended, so the result is never
     * empty.
     */
    private static List<Folder> getMailRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "mailFolders", WELL_KNOWN_ROOT_FOLDER_MAIL, "childFolders");
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());
        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (!allowBackupFolder(folder)) {
                    sessionFactory.warn("Skipping backup items for readonly folder: \"{}\"=>\"{}\"...",
                            folder.getDisplayName(), folder.getId());
                    continue;
                }
                result.add(folder);
            }
        }
        result.add(createStickyNotesStubFolder());
        return result;
    }

    /**
     * Contact folders are listed without the hidden-folder parameter; refused folders are skipped
     * with a warning.
     */
    private static List<Folder> getContactRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "contactFolders");
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999);
        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (!allowBackupFolder(folder)) {
                    sessionFactory.warn("Skipping backup items for readonly folder: \"{}\"=>\"{}\"...",
                            folder.getDisplayName(), folder.getId());
                    continue;
                }
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * Lists the archive root's children, hidden ones included. Refused folders are dropped without
     * a warning, unlike the mail, contact and calendar listings.
     */
    private static List<Folder> getInPlaceRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "mailFolders", WELL_KNOWN_ROOT_FOLDER_IN_PLACE, "childFolders");
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());
        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (allowBackupFolder(folder)) {
                    result.add(folder);
                }
            }
        }
        return result;
    }

    /**
     * Calendars are listed from the calendars endpoint; refused ones are skipped with a warning.
     */
    private static List<Folder> getCalendarRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "calendars");
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999);
        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (!allowBackupFolder(folder)) {
                    sessionFactory.warn("Skipping backup items for readonly folder: \"{}\"=>\"{}\"...",
                            folder.getDisplayName(), folder.getId());
                    continue;
                }
                result.add(folder);
            }
        }
        return result;
    }

    /**
     * Keeps only children named exactly "DiscoveryHolds". The break ends the scan of the current
     * page only, so a later page can add another match.
     */
    private static List<Folder> getInPlaceHoldRootFolders(OutlookSessionFactory<?, ?> sessionFactory, String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "mailFolders", WELL_KNOWN_ROOT_FOLDER_HOLD_TYPE, "childFolders");
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());
        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (Objects.equals(folder.getDisplayName(), DISCOVERY_HOLDS_FOLDER)) {
                    result.add(folder);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Same search as the in-place hold listing under RecoverableItemsRoot, but for the folder
     * named "Purges".
     */
    private static List<Folder> getLitigationHoldRootFolders(OutlookSessionFactory<?, ?> sessionFactory,
                                                             String basePath) {
        List<Folder> result = new ArrayList<>();
        String path = String.join("/", basePath, "mailFolders", WELL_KNOWN_ROOT_FOLDER_HOLD_TYPE, "childFolders");
        GateCriteria criteria = Office365Util.createCriteriaBeta(path, 999)
                .setParam(INCLUDE_HIDDEN_FOLDERS_PARAM, Boolean.TRUE.toString());
        IteratorGate<Folder> iteratorGate = sessionFactory.getGateFactory().getFolderGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Folder> folders = iteratorGate.next();
            for (Folder folder : folders) {
                if (Objects.equals(folder.getDisplayName(), PURGES_FOLDER)) {
                    result.add(folder);
                    break;
                }
            }
        }
        return result;
    }
}
