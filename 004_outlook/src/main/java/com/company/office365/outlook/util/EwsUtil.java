/*
 * Helpers that sit between the Outlook backup code and Exchange Web Services: they convert ids,
 * bodies and importance between the product's models and EWS types, and build an impersonating
 * ExchangeService that carries an OAuth bearer header. They also look up the In-Place Archive name
 * through Autodiscover, load attachment content with retries, and classify EWS failures.
 * getEwsService reads the session factory's cache and user row, then fills in the anchor header,
 * impersonation id, URL and tracing. The error predicates share one pattern: unwrap the exception
 * with ThrowableUtils.getReason, then test the EWS error code, the message text or the transport
 * exception type. isRepeatableError and analyzeError may throw or sleep rather than only answer. A
 * server back-off pause is coordinated across workers through the session's wait flag.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.EwsConfig;
import com.company.office365.outlook.data.EwsIdType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.handler.ObtainUserHandler;
import com.company.office365.outlook.service.EwsAutodiscoverService;
import com.company.office365.outlook.service.EwsHttpErrorException;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import microsoft.exchange.webservices.data.autodiscover.AlternateMailbox;
import microsoft.exchange.webservices.data.autodiscover.AlternateMailboxCollection;
import microsoft.exchange.webservices.data.autodiscover.AutodiscoverService;
import microsoft.exchange.webservices.data.autodiscover.enumeration.AutodiscoverErrorCode;
import microsoft.exchange.webservices.data.autodiscover.enumeration.UserSettingName;
import microsoft.exchange.webservices.data.autodiscover.response.GetUserSettingsResponse;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.http.HttpErrorException;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException;
import microsoft.exchange.webservices.data.core.exception.service.remote.CreateAttachmentException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpHeaders;
import org.apache.http.NoHttpResponseException;
import org.joda.time.DateTime;

import static com.company.core.ApplicationContextProvider.getRequiredProperty;
import static com.company.core.data.GrantType.CLIENT_CREDENTIALS;
import static com.company.core.handler.Handler.handle;
import static com.company.product.exception.CommonException.build;
import static com.company.product.exception.CommonException.ignore;
import static com.company.product.exception.CommonException.newBuilder;
import static com.company.product.exception.CommonException.unsupported;
import static com.company.product.util.CommonUtils.valueOrDefault;
import static com.company.product.util.CommonUtils.valueOrEmpty;
import static com.company.product.util.Constants.EWS_MAXIMUM_DELAY_IN_MILLISECOND;
import static com.company.product.util.Constants.MILLIS_IN_SECOND;
import static com.company.product.util.Constants.MILLIS_IN_TEN_SECONDS;
import static com.company.product.util.StringUtils.getDetails;
import static com.company.product.util.ThreadUtils.sleep;

/**
 * Holds no mutable state of its own; anything shared between calls, such as cached exceptions,
 * user rows, tokens and the retry wait flag, lives in the session factory passed in.
 */
public class EwsUtil {

    private static final boolean DISABLE_EWS_CBT = false;

    /**
     * EWS item class values of meeting messages: the cancellation, the request, and the response
     * variants.
     */
    public static final String EVENT_MESSAGE_CANCELED_EWS_TYPE = "IPM.Schedule.Meeting.Canceled";
    public static final String EVENT_MESSAGE_REQUEST_EWS_TYPE = "IPM.Schedule.Meeting.Request";
    public static final String EVENT_MESSAGE_RESPONSE_EWS_TYPE = "IPM.Schedule.Meeting.Response";
    public static final String EVENT_MESSAGE_RESPONSE_NEG_EWS_TYPE = "IPM.Schedule.Meeting.Resp.Neg";
    public static final String EVENT_MESSAGE_RESPONSE_POS_EWS_TYPE = "IPM.Schedule.Meeting.Resp.Pos";
    public static final String EVENT_MESSAGE_RESPONSE_TENT_EWS_TYPE = "IPM.Schedule.Meeting.Resp.Tent";

    /**
     * Item and folder class values as EWS reports them; the "IPF." values are folder classes and
     * the "IPM." values are item classes.
     */
    public static final String IPM_ABCH_PERSON = "IPM.AbchPerson";
    public static final String CALENDAR_FOLDER_CLASS_TYPE = "IPF.Appointment";
    public static final String CONTACT_FOLDER_CLASS_TYPE = "IPF.Contact";
    public static final String EMAIL_FOLDER_CLASS_TYPE = "IPF.Note";
    public static final String EMAIL_MESSAGE_ITEM_CLASS_TYPE = "IPM.Note";
    public static final String POST_ITEM_CLASS_TYPE = "IPM.Post";
    public static final String STICKY_NOTE_CLASS_TYPE = "IPM.StickyNote";

    /**
     * Shares its value with EMAIL_FOLDER_CLASS_TYPE, so a check against either constant matches
     * the same folders.
     */
    public static final String SKIP_FOLDER_CLASS_TYPE = "IPF.Note";
    /**
     * Compared with ServiceError.name() in isInvalidIdMalformedError.
     */
    public static final String INVALID_ID_MALFORMED_ERROR = "ErrorInvalidIdMalformed";
    /**
     * Message fragments matched with contains() against exception text, so they must keep the
     * server's exact wording: MS_INTERNAL_SERVER_ERROR_MSG feeds isAmbiguousServerFailure,
     * PUBLIC_FOLDER_NO_ACCESS_ERROR_MSG feeds isPublicFolderNoAccessError,
     * CANNOT_RESTORE_ATTACHMENT_ERROR_MSG feeds isCannotRestoreAttachmentError and
     * EXCEEDS_MAX_SUPPORTED_SIZE_ERROR_MSG feeds isItemExceedsMaxSize.
     */
    public static final String MS_INTERNAL_SERVER_ERROR_MSG = "An internal server error occurred. The operation failed.";
    public static final String PUBLIC_FOLDER_NO_ACCESS_ERROR_MSG = "There are no public folder servers available";
    public static final String CANNOT_RESTORE_ATTACHMENT_ERROR_MSG = "At least one attachment couldn't be created";
    public static final String EXCEEDS_MAX_SUPPORTED_SIZE_ERROR_MSG = "exceeds the maximum supported size";
    public static final String COUNT_RETRIED_MISMATCH_ERROR_MSG =
        "The count of retried attachments is not equal to the count of original results";
    public static final String OBJECT_CANNOT_BE_DELETED_ERROR_MSG = "Object cannot be deleted";
    /**
     * Matched anywhere in the cause chain by needToSkipDiscoveryItem; ID_IS_MALFORMED_ERROR_MSG is
     * the text fallback in isInvalidIdMalformedError.
     */
    public static final String SPECIFIED_OBJECT_NOT_FOUND_ERROR_MSG = "The specified object was not found in the store";
    public static final String ID_IS_MALFORMED_ERROR_MSG = "Id is malformed";
    public static final String EXPECTED_FOLDER_ID_BUT_ITEM_ID_ERROR_MSG = "Expected a folder Id but received an item Id";
    public static final String OBJECT_CANNOT_BE_DELETED_WARNING =
        "Some items could not be recovered because Microsoft does not " +
        "allow removing existing items for the specific overwrite behaviour";

    public static final int MAX_RETRY_COUNT_BIND_ATTEMPTS = 5;

    /**
     * Header name that getEwsService sets to the user's principal name.
     */
    public static final String X_ANCHOR_MAILBOX = "X-AnchorMailbox";

    /**
     * Session cache key under which a previous EWS failure is stored; getEwsService reads it to
     * decide whether the principal name must be fetched again.
     */
    public static final String EWS_EXCEPTION = "EWS_EXCEPTION";

    /**
     * Error codes that isPublicFolderNoAccessError treats as no access, alongside the
     * PUBLIC_FOLDER_NO_ACCESS_ERROR_MSG text test.
     */
    public static final Set<ServiceError> NO_ACCESS_TO_FOLDER_ERROR_CODES = Stream.of(
        ServiceError.ErrorFolderNotFound,
        ServiceError.ErrorNoPublicFolderReplicaAvailable
    ).collect(Collectors.toSet());

    /**
     * Codes that isRepeatableError and analyzeError report as retryable when the response carries
     * an error code. ErrorAccessDenied and ErrorInvalidUserPrincipalName are included, so those
     * are retried too, unless their message text has already led to a thrown RESOURCE_NOT_FOUND.
     */
    private static final Set<ServiceError> REPEATABLE_ERRORS = Stream.of(
        ServiceError.ErrorServerBusy,
        ServiceError.ErrorAccessDenied,
        ServiceError.ErrorInternalServerError,
        ServiceError.ErrorInvalidUserPrincipalName,
        ServiceError.ErrorInternalServerTransientError,
        ServiceError.ErrorMailboxStoreUnavailable,
        ServiceError.ErrorNoRespondingCASInDestinationSite
    ).collect(Collectors.toSet());

    /**
     * @param id The id of Item.
     * @return Microsoft Exchange Web Service ItemId for Item.
     */
    public static ItemId convertToEwsId(String id) {
        // Any failure of the conversion or of the ItemId construction, including a null id,
        // surfaces as a CommonException built from the cause.
        try {
            return new ItemId(convertToEwsFormat(id));
        } catch (Exception ex) {
            throw CommonException.build(ex);
        }
    }

    public static String convertToEwsFormat(String msGraphId) {
        // If the ID is a REST ID.
        msGraphId = msGraphId.replace('-', '/');
        // Example: the REST id "AB-C_D" becomes "AB/C+D"; an id with neither '-' nor '_' passes
        // through unchanged.
        msGraphId = msGraphId.replace('_', '+');

        return msGraphId;
    }

    public static String convertToMsGraphFormat(String ewsId) {
        // Exact inverse of convertToEwsFormat: "AB/C+D" becomes "AB-C_D", which removes the '/'
        // and '+' characters that are unsafe in URL paths.
        ewsId = ewsId.replace('/', '-');
        ewsId = ewsId.replace('+', '_');

        return ewsId;
    }

    /**
     * @param targetMailboxStr is email string of mailbox which you target
     * @param wellKnownFolderName is name of folder, which you target
     * @return FolderId of the well-known folder in the target mailbox
     */
    public static FolderId getFolderIdLinkedToMailbox(String targetMailboxStr, WellKnownFolderName wellKnownFolderName) {
        // Binding the well-known name to an explicit Mailbox makes the FolderId point into that
        // mailbox; getWellKnownFolderWithIds builds one of these for each WellKnownFolderName.
        Mailbox targetMailbox = new Mailbox(targetMailboxStr);
        return new FolderId(wellKnownFolderName, targetMailbox);
    }

    public static EmailAddress getEmailAddress(Contact contact) {
        // A null contact yields null, so callers can pass an optional recipient straight through.
        if (Objects.isNull(contact)) {
            return null;
        }
        com.company.office365.outlook.gate.model.item.EmailAddress
            emailAddress = contact.getEmailAddress();
        return new EmailAddress(emailAddress.getName(), emailAddress.getAddress());
    }

    public static Importance convertImportance(
            com.company.office365.outlook.gate.model.item.Importance importance) {
        // Only LOW and HIGH are mapped explicitly; every other value, including NORMAL, becomes
        // Importance.Normal.
        switch (importance) {
            case LOW:
                return Importance.Low;
            case HIGH:
                return Importance.High;
            default:
                return Importance.Normal;
        }
    }

    public static MessageBody convertBody(Body messageBody) {
        MessageBody body = new MessageBody();
        // The content goes through cleanInvalidXmlChars first, because EWS sends the body inside
        // an XML SOAP request.
        body.setText(cleanInvalidXmlChars(messageBody.getContent()));
        BodyType bodyType;
        // HTML stays HTML; any other content type falls back to plain text.
        switch (messageBody.getContentType()) {
            case HTML:
                bodyType = BodyType.HTML;
                break;
            default:
                bodyType = BodyType.Text;
        }
        body.setBodyType(bodyType);

        return body;
    }

    private static String cleanInvalidXmlChars(String text) {

        // Removes every occurrence of this one character; replaceAll treats re as a regular
        // expression, which here matches just that literal character.
        String re = "\u0012";  // XML 1.0
        return text.replaceAll(re, "");
    }

    /**
     * Builds an ExchangeService for one mailbox. It falls back to the cached UserRow when none is
     * passed, and refreshes the principal name if the last EWS failure said it was invalid. It
     * then sets the timeout, bearer token, anchor header, impersonation id, URL and tracing; the
     * bean lookup passes sessionFactory as a constructor argument.
     */
    public static ExchangeService getEwsService(OutlookSessionFactory<?, ?> sessionFactory,
                                                UserRow userRow) {
        // A cached EWS_EXCEPTION with ErrorInvalidUserPrincipalName means the PrincipalName may be wrong
        sessionFactory.isAborted();
        // A null userRow argument is replaced by the UserRow cached in the session; if neither
        // exists, the build fails with a CommonException.
        userRow = valueOrDefault(userRow, () -> sessionFactory.peekCachedValue(UserRow.class));
        if (Objects.isNull(userRow)) {
            throw build("Not found user data in session state");
        }
        // The stored throwable is reduced with ThrowableUtils.getReason before the type test. Only
        // ErrorInvalidUserPrincipalName triggers the refresh; any other cached failure is left
        // alone.
        Throwable th = sessionFactory.pullCachedValue(EWS_EXCEPTION);
        if (Objects.nonNull(th)) {
            th = ThrowableUtils.getReason(th);
            if (th instanceof ServiceResponseException && Objects
                .equals(ServiceError.ErrorInvalidUserPrincipalName,
                    ((ServiceResponseException) th).getErrorCode())) {
                // The entry cached under the external id is pulled before ObtainUserHandler runs
                // for the same id. Only the principal name of the returned row is copied onto the
                // caller's userRow, which the rest of this method then uses.
                sessionFactory.pullCachedValue(userRow.getExternalId());
                UserRow refreshedUserRow = handle(new ObtainUserHandler<>(userRow.getExternalId()),
                                     sessionFactory);
                userRow.setPrincipalName(refreshedUserRow.getPrincipalName());
            }
        }

        ExchangeService service = ApplicationContextProvider.getApplicationContext()
            .getBean(ExchangeService.class, sessionFactory);
        // Uses RestUtil's timeout for attempt 5, a fixed value that does not grow with retries.
        service.setTimeout(RestUtil.getTimeoutByAttempt(5));
        // forceRefresh is false, so the token may come from the OAuth gate's cache; a caller whose
        // token is rejected can call addHeaderToken with true on the same service to replace the
        // header.
        addHeaderToken(sessionFactory, service, false);
        // Injecting the user data to the header of EWS request so the request is routed to the user's mailbox
        service.getHttpHeaders().put(X_ANCHOR_MAILBOX, userRow.getPrincipalName());
        // The anchor header and the impersonation id carry the same principal name, so a name
        // refreshed by the block above reaches both and the request acts as that mailbox.
        service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, userRow.getPrincipalName()));
        // The endpoint comes from the required property outlook.ews.url.
        service.setUrl(URI.create(getRequiredProperty("outlook.ews.url")));

        // In debug mode every EWS request is traced to the session's debug log, in full when
        // profiling and shortened otherwise.
        if (sessionFactory.isDebug()) {
            service.setTraceListener((traceType, traceMessage) -> {
                if (sessionFactory.isProfiling()) {
                    sessionFactory.debug(traceMessage);
                } else {
                    // Keeps the text before the first '>' plus a window of up to 200 characters
                    // that ends 30 characters before the end. For length 1000 the window is 770 to
                    // 970, and for length 100 it is 0 to 70. For length 20 both indexes are 0, so
                    // only the first part and "..." are logged.
                    int length = traceMessage.length();
                    String firstPart = traceMessage.substring(0, traceMessage.indexOf(">"));
                    int startIndex = Math.max(length - 30 - 200, 0);
                    int endIndex = Math.max(length - 30, 0);
                    String secondPart = "";
                    if (startIndex < endIndex) {
                        secondPart = traceMessage.substring(startIndex, endIndex);
                    }
                    sessionFactory.debug(firstPart + "..." + secondPart);
                }
            });
            // set trace flags to match your needs
            service.setTraceFlags(EnumSet.of(TraceFlags.EwsRequest));
            // enable tracing
            service.setTraceEnabled(true);
        } else {
            // Outside debug mode tracing is switched off and any listener is dropped.
            service.setTraceFlags(EnumSet.of(TraceFlags.None));
            service.setTraceEnabled(false);
            service.setTraceListener(null);
        }

        return service;
    }

    /**
     * Convenience overload that never forces a token refresh.
     */
    public static void addHeaderToken(SessionFactory<?, ?> sessionFactory, ExchangeService service) {
        addHeaderToken(sessionFactory, service, false);
    }

    public static void addHeaderToken(SessionFactory<?, ?> sessionFactory, ExchangeService service,
                                      boolean forceRefresh) {
        // The header value is the whole string from the OAuth2 gate, stored as-is under
        // Authorization and replacing any earlier value in the header map.
        String authorizationValue = obtainToken(sessionFactory, forceRefresh);
        // Use the headers to inject the credentials into EWS
        service.getHttpHeaders().put(HttpHeaders.AUTHORIZATION, authorizationValue);
    }

    /**
     * Asks the OAuth2 gate for a client-credentials token for the resource named by
     * outlook.oauth.resource.ps; force is passed through so the gate can issue a new token instead
     * of a cached one.
     */
    public static String obtainToken(SessionFactory<?, ?> sessionFactory, boolean force) {
        return sessionFactory.getGateFactory().getOAuth2Gate()
            .authorizationToken(force, getPsResource(), CLIENT_CREDENTIALS);
    }

    /**
     * Returns the gate's cached client-credentials token for the same resource without requesting
     * a new one.
     */
    public static String cachedToken(SessionFactory<?, ?> sessionFactory){
        return sessionFactory.getGateFactory().getOAuth2Gate()
            .cachedAuthorizationToken(getPsResource(), CLIENT_CREDENTIALS);
    }

    public static String getPsResource() {
        return getRequiredProperty("outlook.oauth.resource.ps");
    }

    public static String getInPlaceArchiveName(OutlookSessionFactory<?, ?> sessionFactory,
            ExchangeService service, UserRow userRow) {
        // Autodiscover is queried with the user's mail, or with the principal name when no mail is
        // set.
        String smtpAddress = valueOrDefault(userRow.getMail(), userRow::getPrincipalName);
        // try-with-resources closes the EwsAutodiscoverService after the lookup; a failure while
        // creating it is logged at info and yields null, the same result as finding no archive.
        try (
            EwsAutodiscoverService autodiscover = new EwsAutodiscoverService(service,
                URI.create(getRequiredProperty("outlook.autodiscover.url")))
        ) {
            return getInPlaceArchiveName(sessionFactory, autodiscover, smtpAddress);
        } catch (Exception ex) {
            sessionFactory.info("Failed to prepare the Autodiscover call for \"{}\": {}",
                smtpAddress, ex.getMessage()
            );
            return null;
        }
    }

    /**
     * Package-private overload that takes any AutodiscoverService. Every failure path (an
     * Autodiscover error code, a missing AlternateMailboxes setting, no archive entry or an
     * exception) logs at info and returns null, so null means no In-Place Archive name.
     */
    static String getInPlaceArchiveName(OutlookSessionFactory<?, ?> sessionFactory,
            AutodiscoverService autodiscover, String smtpAddress) {
        try {
            GetUserSettingsResponse response = autodiscover.getUserSettings(smtpAddress, new UserSettingName[]{
                UserSettingName.AlternateMailboxes
            });
            if (!Objects.equals(response.getErrorCode(), AutodiscoverErrorCode.NoError)) {
                sessionFactory.info("Autodiscover returned {} for \"{}\": {}",
                    response.getErrorCode(), smtpAddress, response.getErrorMessage()
                );
                return null;
            }
            // tryGetSettingValue fills the OutParam, and returns false when the setting is absent
            // from the response.
            OutParam<AlternateMailboxCollection> alternateMailboxes = new OutParam<>();
            if (!response.tryGetSettingValue(
                    AlternateMailboxCollection.class,
                    UserSettingName.AlternateMailboxes,
                    alternateMailboxes)) {
                sessionFactory.info("Autodiscover returned no alternate mailboxes for \"{}\"", smtpAddress);
                return null;
            }
            // Picks the first alternate mailbox whose type equals "Archive", ignoring case, and
            // whose display name is not empty. Several matches yield the first in response order,
            // and none yields null.
            String archiveName = alternateMailboxes.getParam().getEntries().stream()
                .filter(n -> "Archive".equalsIgnoreCase(n.getType()))
                .map(AlternateMailbox::getDisplayName)
                .filter(StringUtils::notEmpty)
                .findFirst().orElse(null);
            sessionFactory.info("In-Place Archive name of \"{}\": \"{}\"", smtpAddress, archiveName);
            return archiveName;
        } catch (Exception ex) {
            sessionFactory.info("Failed to obtain the In-Place Archive name of \"{}\": {}",
                smtpAddress, ex.getMessage()
            );
            return null;
        }
    }

    /**
     * MAIL and CONTACT share MsgFolderRoot, and both hold types share RecoverableItemsRoot; a
     * FolderType that the switch does not list ends in the unsupported exception below, since
     * there is no default branch.
     */
    public static WellKnownFolderName getWellKnownNameByFolderType(FolderType folderType) {
        switch (folderType) {
            case MAIL:
            case CONTACT:
                return WellKnownFolderName.MsgFolderRoot;
            case CALENDAR:
                return WellKnownFolderName.Calendar;
            case IN_PLACE:
                return WellKnownFolderName.ArchiveMsgFolderRoot;
            case PUBLIC_FOLDER:
                return WellKnownFolderName.PublicFoldersRoot;
            case LITIGATION_HOLD:
            case IN_PLACE_HOLD:
                return WellKnownFolderName.RecoverableItemsRoot;
        }
        throw unsupported(folderType);
    }

    /**
     * True when the unwrapped reason is a ServiceResponseException whose code is in
     * NO_ACCESS_TO_FOLDER_ERROR_CODES or whose message mentions no public folder servers; any
     * other exception type gives false.
     */
    public static boolean isPublicFolderNoAccessError(Exception ex) {
        Throwable th = ThrowableUtils.getReason(ex);
        if (th instanceof ServiceResponseException) {
            ServiceError errorCode = ((ServiceResponseException) th).getErrorCode();

            return NO_ACCESS_TO_FOLDER_ERROR_CODES.contains(errorCode) ||
               valueOrEmpty(th.getMessage()).contains(PUBLIC_FOLDER_NO_ACCESS_ERROR_MSG);
        }
        return false;
    }

    /**
     * Matches only a CreateAttachmentException tested directly on ex, without unwrapping, whose
     * message contains CANNOT_RESTORE_ATTACHMENT_ERROR_MSG.
     */
    public static boolean isCannotRestoreAttachmentError(Exception ex) {
        return ex instanceof CreateAttachmentException &&
           ex.getMessage().contains(CANNOT_RESTORE_ATTACHMENT_ERROR_MSG);
    }

    /**
     * Tests only the top-level message of ex, not its causes.
     */
    public static boolean isItemExceedsMaxSize(Exception ex) {
        return ex.getMessage().contains(EXCEEDS_MAX_SUPPORTED_SIZE_ERROR_MSG);
    }

    /**
     * Decides whether an EWS call should be retried, in this order. A ServiceResponseException is
     * judged by its message, quota details, back-off hint and error code. A
     * ServiceRequestException with "Connection reset" is retryable, and so is a rejected stale
     * token. Any other 401 is not, and otherwise the listed transport and property exceptions are
     * retryable. Some cases throw instead of answering.
     */
    public static boolean isRepeatableError(Exception ex) {
        Throwable th = ThrowableUtils.getReason(ex);
        if (th instanceof ServiceResponseException) {
            ServiceResponseException responseException = (ServiceResponseException) th;
            ServiceError errorCode = responseException.getErrorCode();
            // The ErrorDetails map may be missing or empty, so guard it before logging the details.
            String details = (Objects.nonNull(responseException.getResponse().getErrorDetails())
                    && !responseException.getResponse().getErrorDetails().isEmpty())
                ? responseException.getResponse().getErrorDetails().toString()
                : "Unknown details";
            // The code and details are wrapped in a CommonException that is handed to ignore; the
            // decision below does not depend on it.
            String msg = String.format("ServiceError: %s; details: %s", errorCode, details);
            ignore(build(msg, ex));
            // A mailbox that no longer exists is thrown as RESOURCE_NOT_FOUND, so no retry loop
            // keeps spinning on it.
            if (th.getMessage().contains("SMTP address has no mailbox associated with it")) {
                msg = "SMTP address has no mailbox associated with it. The mailbox"
                         + " is not accessible (deleted or disabled)";
                throw newBuilder()
                    .setId(ErrorCode.RESOURCE_NOT_FOUND.getCode())
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .setMessage(msg).build();
            }
            // An invalid impersonation principal name is also thrown as RESOURCE_NOT_FOUND,
            // keeping the server's message.
            if (th.getMessage().contains("The impersonation principal name is invalid.")) {
                throw newBuilder()
                    .setId(ErrorCode.RESOURCE_NOT_FOUND.getCode())
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                   .setMessage(th.getMessage()).build();
            }
            // Quota exhaustion throws MS_API_QUOTA_EXCEEDED before any back-off sleep is taken.
            checkIsQuotaExceededErrorInServiceResponse(responseException.getResponse());
            // With no session factory, a BackOffMilliseconds hint makes this thread sleep for the
            // full hint right here.
            boolean tryAgainLater = checkIsBackOffMillisecondsErrorResponse(responseException.getResponse());
            // A response with no error code is retryable when a back-off hint was honoured or the
            // text says "Try again later". With a code, only REPEATABLE_ERRORS count, even after a
            // back-off pause: ErrorServerBusy gives true and ErrorItemNotFound gives false.
            if (Objects.isNull(errorCode)
                && (tryAgainLater || valueOrEmpty(th.getMessage()).contains("Try again later"))) {
                return true;
            }
            return REPEATABLE_ERRORS.contains(errorCode);
        }
        // A request-level failure is retried only for a connection reset; other
        // ServiceRequestException messages fall through to the checks below, and the final list
        // does not include this type.
        if (th instanceof ServiceRequestException && valueOrEmpty(th.getMessage()).contains("Connection reset")) {
            return true;
        }
        // A refusal of a stale token that was renewed is retryable.
        if (isRenewedTokenRefusal(ex)) {
            // This test must stay ahead of isUnauthorized, so that a renewed-token refusal is
            // retried even if its text also reports a 401.
            return true;
        }
        // Any other authentication failure is not retryable.
        if (isUnauthorized(ex)) {
            return false;
        }
        // The remaining transport exceptions, ServiceObjectPropertyException, and an
        // HttpErrorException not already caught as a 401 count as retryable; everything else does
        // not.
        return th instanceof ServiceObjectPropertyException
            || th instanceof NoHttpResponseException
            || th instanceof ConnectionClosedException
            || th instanceof SocketTimeoutException
            || th instanceof UnknownHostException
            || th instanceof SSLException
            || th instanceof HttpErrorException
            || th instanceof SocketException;
    }

    // True for transport-level failures (connection reset, unknown host, socket, timeout, TLS).
    // Narrower than isRepeatableError: it never matches service error codes or authorization failures.
    public static boolean isConnectivityError(Exception ex) {
        // Unlike isRepeatableError, this never treats HttpErrorException or
        // ServiceObjectPropertyException as a connectivity error, and it decides a
        // ServiceRequestException by its message alone.
        Throwable th = ThrowableUtils.getReason(ex);
        if (th instanceof ServiceRequestException) {
            return valueOrEmpty(th.getMessage()).contains("Connection reset");
        }
        return th instanceof UnknownHostException
            || th instanceof SocketException
            || th instanceof SocketTimeoutException
            || th instanceof NoHttpResponseException
            || th instanceof ConnectionClosedException
            || th instanceof SSLException;
    }

    /**
     * True only when the unwrapped reason carries ErrorInvalidSyncStateData.
     */
    public static boolean isInvalidSyncStateError(Exception ex) {
        Throwable th = ThrowableUtils.getReason(ex);
        return th instanceof ServiceResponseException &&
            ServiceError.ErrorInvalidSyncStateData.equals(((ServiceResponseException) th).getErrorCode());
    }

    /**
     * Walks getCause() starting at ex itself, so a ClassCastException at any depth, including the
     * top level, counts.
     */
    public static boolean containClassCastExceptionCause(Exception ex) {
        Throwable cause = ex;
        while (Objects.nonNull(cause)) {
            if (cause instanceof ClassCastException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Sleeps on the calling thread whenever a hint is present, with no coordination with other
     * workers.
     */
    public static boolean checkIsBackOffMillisecondsErrorResponse(ServiceResponse serviceResponse) {
        return checkIsBackOffMillisecondsErrorResponse(serviceResponse, null);
    }

    // Honours a server-provided EWS BackOffMilliseconds hint.
    //  - sessionFactory == null: sleep for the hint.
    //  - sessionFactory != null: one worker sleeps while holding the session-wide wait flag,
    //    the others park via checkWaitForRetry().
    public static boolean checkIsBackOffMillisecondsErrorResponse(ServiceResponse serviceResponse,
                                                                  SessionFactory<?, ?> sessionFactory) {
        // No response, no details map, a missing or empty BackOffMilliseconds entry, or a value of
        // zero or less all mean no hint, so the method returns false without sleeping. Example:
        // "30000" leads to a 30000 ms pause and true, while "0" leads to false.
        if (Objects.isNull(serviceResponse)) {
            return false;
        }

        Map<String, String> errorDetails = serviceResponse.getErrorDetails();
        if (Objects.isNull(errorDetails) || !errorDetails.containsKey("BackOffMilliseconds")) {
            return false;
        }

        String millis = errorDetails.get("BackOffMilliseconds");
        if (StringUtils.isEmpty(millis) || Long.parseLong(millis) <= 0) {
            return false;
        }
        long backOffMillis = Long.parseLong(millis);
        if (Objects.isNull(sessionFactory)) {
            ThreadUtils.sleep(backOffMillis);
            return true;
        }
        // Only the worker that sets the wait flag sleeps; the flag is cleared after the sleep.
        if (sessionFactory.isWaitForRetry().compareAndSet(false, true)) {
            try {
                sessionFactory.info("EWS BackOffMilliseconds={}; sleeping and holding "
                    + "session-wide wait flag so sibling workers park", backOffMillis);
                ThreadUtils.sleep(backOffMillis);
            } finally {
                sessionFactory.isWaitForRetry().compareAndSet(true, false);
            }
        } else {
            sessionFactory.info("EWS BackOffMilliseconds={}; another worker already holds the "
                + "wait flag, parking via checkWaitForRetry()", backOffMillis);
            // A worker that finds the flag already set does not sleep for its own hint; it defers
            // to checkWaitForRetry and still returns true, because the hint was seen.
            sessionFactory.checkWaitForRetry();
        }
        return true;
    }

    /**
     * The result of classifying a failure in {@link #analyzeError(Exception, SessionFactory)}: whether
     * the failed operation should be retried ({@code repeatable}), and whether
     * {@link #checkIsBackOffMillisecondsErrorResponse(ServiceResponse, SessionFactory)} has already
     * paused for an EWS {@code BackOffMilliseconds} hint ({@code alreadySleptForBackoff}).
     */
    public static final class RetryDecision {
        private final boolean repeatable;
        private final boolean alreadySleptForBackoff;

        /**
         * Both flags are fixed at construction. alreadySleptForBackoff is true only from the
         * ServiceResponseException branch of analyzeError, where it is also true for a worker that
         * parked through checkWaitForRetry instead of sleeping.
         */
        public RetryDecision(boolean repeatable, boolean alreadySleptForBackoff) {
            this.repeatable = repeatable;
            this.alreadySleptForBackoff = alreadySleptForBackoff;
        }
        public boolean isRepeatable() {
            return repeatable;
        }
        public boolean isAlreadySleptForBackoff() {
            return alreadySleptForBackoff;
        }
    }

    /**
     * Keeps the classification behaviour of {@link #isRepeatableError(Exception)} but also
     * reports whether the {@code BackOffMilliseconds} pause was taken (see {@link RetryDecision}).
     */
    public static RetryDecision analyzeError(Exception ex, SessionFactory<?, ?> sessionFactory) {
        // Follows isRepeatableError step for step, including the thrown RESOURCE_NOT_FOUND and
        // quota errors. The differences are that the back-off pause is coordinated through
        // sessionFactory, and the result also records whether a hint was honoured.
        Throwable th = ThrowableUtils.getReason(ex);
        if (th instanceof ServiceResponseException) {
            ServiceResponseException responseException = (ServiceResponseException) th;
            ServiceError errorCode = responseException.getErrorCode();
            // See isRepeatableError: the ErrorDetails map may be missing, so never deref it unguarded.
            String details = (Objects.nonNull(responseException.getResponse().getErrorDetails())
                    && !responseException.getResponse().getErrorDetails().isEmpty())
                ? responseException.getResponse().getErrorDetails().toString()
                : "Unknown details";
            String msg = String.format("ServiceError: %s; details: %s", errorCode, details);
            ignore(build(msg, ex));
            if (th.getMessage().contains("SMTP address has no mailbox associated with it")) {
                msg = "SMTP address has no mailbox associated with it. The mailbox"
                          + " is not accessible (deleted or disabled)";
                throw newBuilder()
                    .setId(ErrorCode.RESOURCE_NOT_FOUND.getCode())
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .setMessage(msg).build();
            }
            if (th.getMessage().contains("The impersonation principal name is invalid.")) {
                throw newBuilder()
                    .setId(ErrorCode.RESOURCE_NOT_FOUND.getCode())
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .setMessage(th.getMessage()).build();
            }
            // Quota is checked first, so an exhausted quota throws before any worker sleeps or
            // parks on the wait flag.
            checkIsQuotaExceededErrorInServiceResponse(responseException.getResponse());
            // Holds the calling retry loop up over the server-provided EWS BackOffMilliseconds.
            boolean tryAgainLater = checkIsBackOffMillisecondsErrorResponse(responseException.getResponse(),
                sessionFactory);
            // Example: a response with code ErrorItemNotFound and a BackOffMilliseconds of 5000
            // yields repeatable false with alreadySleptForBackoff true, while the same hint with
            // no code yields true and true.
            boolean repeatable;
            if (Objects.isNull(errorCode)
                && (tryAgainLater || valueOrEmpty(th.getMessage()).contains("Try again later"))) {
                repeatable = true;
            } else {
                repeatable = REPEATABLE_ERRORS.contains(errorCode);
            }
            return new RetryDecision(repeatable, tryAgainLater);
        }
        // The paths that are not EWS responses never sleep, so each returns alreadySleptForBackoff
        // false.
        if (th instanceof ServiceRequestException && valueOrEmpty(th.getMessage()).contains("Connection reset")) {
            return new RetryDecision(true, false);
        }
        // A refusal of a stale token that was renewed is retryable.
        if (isRenewedTokenRefusal(ex)) {
            return new RetryDecision(true, false);
        }
        // Any other authentication failure is not retryable.
        if (isUnauthorized(ex)) {
            return new RetryDecision(false, false);
        }
        // Same list of transport and property exceptions as isRepeatableError.
        boolean repeatable = th instanceof ServiceObjectPropertyException
            || th instanceof NoHttpResponseException
            || th instanceof ConnectionClosedException
            || th instanceof SocketTimeoutException
            || th instanceof UnknownHostException
            || th instanceof SSLException
            || th instanceof HttpErrorException
            || th instanceof SocketException;
        return new RetryDecision(repeatable, false);
    }

    /**
     * Decides from ItemClass alone: an item whose class cannot be read or is empty is kept, while
     * Teams messages, scheduling objects, social connector items and configuration items are
     * excluded.
     */
    public static boolean allowBackupItem(Item item) {
        String itemClass = null;
        try {
            itemClass = item.getItemClass();
        } catch (ServiceLocalException e) {
            itemClass = null;
        }
        if (StringUtils.isEmpty(itemClass)) {
            return true;
        }
        if ("IPM.SkypeTeams.Message".equals(itemClass)
            || "IPM.Microsoft.SchedulingObject".equals(itemClass)
            || "IPM.O365.SocialConnector".equals(itemClass)
            || itemClass.startsWith("IPM.Configuration.")
            || itemClass.contains("MicrosoftTeams")) {
            return false;
        }
        return true;
    }

    // Matches Microsoft's "An internal server error occurred. The operation failed." anywhere in the cause chain.
    public static boolean isAmbiguousServerFailure(Exception ex) {
        return chainContains(ex, MS_INTERNAL_SERVER_ERROR_MSG);
    }

    /**
     * Returns true at the first throwable in the chain whose message contains marker; a null
     * message counts as empty, and a null start gives false.
     */
    private static boolean chainContains(Throwable th, String marker) {
        // Identity-based visited set guards against cyclic cause chains.
        java.util.Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // visited.add returns false for a throwable already seen, which ends the walk on a cycle.
        for (Throwable current = th;
                Objects.nonNull(current) && visited.add(current);
                current = current.getCause()) {
            if (valueOrEmpty(current.getMessage()).contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an item should be skipped during discovery. That holds for a not-found-in-store
     * message anywhere in the chain, or a "(403)" anywhere in it. When the chain holds a
     * ServiceResponseException, an access-denied code, a cannot-open-attachment code or "Not
     * allowed to access" text also counts.
     */
    public static boolean needToSkipDiscoveryItem(Exception th) {
        // Look for the EWS error "The specified object was not found in the store" in the error cause chain.
        if (chainContains(th, SPECIFIED_OBJECT_NOT_FOUND_ERROR_MSG)) {
            return true;
        }
        // getCauseClass looks the ServiceResponseException up by class; when there is none, the
        // code tests are skipped and only the "(403)" text test remains.
        ServiceResponseException responseException =
            (ServiceResponseException) ThrowableUtils.getCauseClass(th, ServiceResponseException.class);
        if (Objects.nonNull(responseException)) {
            ServiceError errorCode = responseException.getErrorCode();
            if (ServiceError.ErrorAccessDenied.equals(errorCode)
                || ServiceError.ErrorCannotOpenFileAttachment.equals(errorCode)
                || chainContains(th, "Not allowed to access")) {
                return true;
            }
        }
        return chainContains(th, "(403)");
    }

    /**
     * Throws MS_API_QUOTA_EXCEEDED, with InnerErrorMessageText as its message, when
     * InnerErrorResponseCode equals the ErrorQuotaExceeded name; otherwise it returns normally.
     */
    public static void checkIsQuotaExceededErrorInServiceResponse(ServiceResponse serviceResponse) {
        if (Objects.isNull(serviceResponse)) {
            return;
        }

        // getErrorDetails() may be null.
        Map<String, String> errorDetails = serviceResponse.getErrorDetails();
        // With no details map the code is the empty string, and a missing key gives null; neither
        // equals the quota name, so no exception follows.
        String errorCode = Objects.nonNull(errorDetails)
            ? errorDetails.get("InnerErrorResponseCode") : "";
        String errorMessage = Objects.nonNull(errorDetails)
            ? errorDetails.get("InnerErrorMessageText") : "";

        if (ServiceError.ErrorQuotaExceeded.name().equals(errorCode)) {
            throw newBuilder()
                .setId(ErrorCode.MS_API_QUOTA_EXCEEDED.getCode())
                .setCode(ExceptionCode.MS_API_QUOTA_EXCEEDED)
                .setMessage(errorMessage).build();
        }
    }

    /**
     * Three ways to match: the code named ErrorInvalidIdMalformed, an ImmutableIds mention, or an
     * "Id is malformed" message.
     */
    public static boolean isInvalidIdMalformedError(ServiceResponseException ex) {
        return Objects.equals(INVALID_ID_MALFORMED_ERROR, ex.getErrorCode().name())
            || isImmutableIdMalformedError(ex)
            || ex.getMessage().contains(ID_IS_MALFORMED_ERROR_MSG);
    }

    /**
     * Only the message text is inspected; any message containing "ImmutableIds" counts.
     */
    public static boolean isImmutableIdMalformedError(ServiceResponseException ex) {
        return ex.getMessage().contains("ImmutableIds");
    }

    /**
     * Chooses the translation by error kind: an ImmutableIds complaint converts the id to a REST
     * id, and anything else converts a REST id to an EWS id. Both return null when the gate fails
     * or has no entry for the id.
     */
    public static String tryToConvertMalformedId(ServiceResponseException ex, OutlookSessionFactory<?, ?> sessionFactory,
                                                 String basePath, String malformedItemId) {
        return isImmutableIdMalformedError(ex)
            ? tryToConvertImmutableIdToRestId(sessionFactory, basePath, malformedItemId)
            : tryToConvertRestIdToEwsId(sessionFactory, basePath, malformedItemId);
    }

    public static String tryToConvertImmutableIdToRestId(OutlookSessionFactory<?, ?> sessionFactory,
                                                         String basePath, String immutableId) {
        try {
            // The gate takes a list, so the single id is wrapped and its translation looked up by
            // the same string; failures are passed to ignore and reported as null.
            Map<String, String> result = sessionFactory.getGateFactory()
                .getImmutableIdGate().getRestIds(basePath, Collections.singletonList(immutableId));
            return result.get(immutableId);
        } catch (Exception ex) {
            ignore(ex);
            return null;
        }
    }

    public static String tryToConvertRestIdToEwsId(OutlookSessionFactory<?, ?> sessionFactory,
                                                   String basePath, String restId) {
        try {
            // Same single-id lookup, through getEwsIds.
            Map<String, String> result = sessionFactory.getGateFactory()
                .getImmutableIdGate().getEwsIds(basePath, Collections.singletonList(restId));
            return result.get(restId);
        } catch (Exception ex) {
            ignore(ex);
            return null;
        }
    }

    /**
     * EWS ids are returned unchanged, and REST ids get the '-' and '_' form of
     * convertToMsGraphFormat; any other EwsIdType, including null, is unsupported.
     */
    public static String getTypedItemId(String id, EwsIdType idType) {
        if (Objects.equals(EwsIdType.EWS, idType)) {
            return id;
        } else if (Objects.equals(EwsIdType.REST, idType)) {
            return convertToMsGraphFormat(id);
        } else {
            throw unsupported(idType);
        }
    }

    public static Date getLastModifiedDate(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
                                           String id) {
        // An empty last-modified value becomes "0", so the result is the epoch, which makes
        // getEwsConfigs return only the forward search.
        String lastModifiedMillis = OutlookUtil.getLastModified(sessionFactory, pointRow, id);
        if (StringUtils.isEmpty(lastModifiedMillis)) {
            lastModifiedMillis = "0";
        }
        return new Date(Long.parseLong(lastModifiedMillis));
    }

    /**
    * Builds the Ews configs to discover items with a page size of 100:<br/>
    * items modified after {@code lastModifiedDate}, and, if {@code lastModifiedDate} is set,
    * items modified before it in reverse order.
    */
    public static List<EwsConfig> getEwsConfigs(Date lastModifiedDate) {
        List<EwsConfig> configs = new ArrayList<>();
        // Both filters are strict, and the third argument marks the backward config. With the
        // epoch date from getLastModifiedDate's fallback, the check below fails and only the
        // forward config is returned.
        configs.add(new EwsConfig(
            new SearchFilter.IsGreaterThan(ItemSchema.LastModifiedTime, lastModifiedDate), 100, false));

        if (lastModifiedDate.getTime() > 0) {
            configs.add(new EwsConfig(
                new SearchFilter.IsLessThan(ItemSchema.LastModifiedTime, lastModifiedDate), 100, true));
        }

        return configs;
    }

    public static long getEwsTimeoutByAttempt(int attempts) {
        // Doubles the delay with each attempt, starting from MILLIS_IN_TEN_SECONDS and capped at
        // EWS_MAXIMUM_DELAY_IN_MILLISECOND: attempts 0, 1 and 2 give one, two and four times
        // MILLIS_IN_TEN_SECONDS until the cap takes over.
        return Math.min(EWS_MAXIMUM_DELAY_IN_MILLISECOND, MILLIS_IN_TEN_SECONDS * (1L << attempts));
    }

    /**
     * ItemAttachment subclass constructed with its owner item; the setItem override only delegates
     * to ItemAttachment.setItem.
     */
    public static class ItemAttachmentProvider extends ItemAttachment {
        public ItemAttachmentProvider(Item owner) {
            super(owner);
        }
        @Override
        public void setItem(Item value) {
            super.setItem(value);
        }
    }

    /**
     * Loads an attachment's content through EWS and converts it to the product model, retrying
     * file attachments whose content is still empty. When it gives up, it adds warning error276
     * with the attachment's location and returns null, so callers must handle null.
     */
    public static Attachment<?> loadFullAttInfo(
            OutlookSessionFactory<?, ?> sessionFactory, ExchangeService exchangeService, String folderId,
            String itemSubject, microsoft.exchange.webservices.data.property
                    .complex.Attachment msAttachment, boolean contentLoaded) throws Exception {

        int attempts = 0;
        do {
            // contentLoaded true means no getAttachment call is made in this loop; the attachment
            // is only converted.
            if (!contentLoaded) {
                exchangeService.getAttachment(msAttachment, null, null);
            }
            Attachment<?> attachment = ApplicationContextProvider.getConversionService()
                .convert(msAttachment, Attachment.class);

            // A reference attachment leaves the loop at once and ends in the warning and a null
            // result.
            if (Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment")) {
                break;
            }

            if (Objects.equals(attachment.getType(), "#microsoft.graph.itemAttachment")) {
                // For an item attachment, the embedded item is fetched with its MIME content; a
                // missing item, MIME content or content bytes ends in the warning, and otherwise
                // the converted attachment is returned.
                if (!contentLoaded) {
                    exchangeService.getAttachment(msAttachment, null,
                        new PropertySet(ItemSchema.MimeContent));
                    Item attachedItem = ((ItemAttachment) msAttachment).getItem();
                    if (Objects.isNull(attachedItem)
                        || Objects.isNull(attachedItem.getMimeContent())
                        || Objects.isNull(attachedItem.getMimeContent().getContent())) {
                        break;
                    }
                }
                return attachment;
            }

            // Anything else is handled as a FileAttachment and returned once its content is
            // non-null.
            if (!Objects.isNull(((FileAttachment) msAttachment).getContent())) {
                return attachment;
            }
            // The checks with attempts 0 through 20 pass, each followed by a one-second sleep, and
            // the check at 21 breaks. A file attachment therefore gets at most 22 passes and 21
            // sleeps before it is skipped.
            if (attempts++ <= 20) {
                sleep(MILLIS_IN_SECOND);
            } else {
                break;
            }
        } while (true);

        String details;
        // The warning location is the attachment's full folder path, subject and name joined with
        // '/', or Inbox/subject/name when no folder id is given.
        if (folderId != null) {
            FolderRow folderRow = sessionFactory.getDaoFactory()
                .getFolderDao()
                .get(folderId);
            String fullFolderPath = OutlookUtil.getFullFolderPath(sessionFactory, folderRow);
            details = String.join("/", fullFolderPath, itemSubject, msAttachment.getName());
        } else {
            details = String.join("/", WellKnownFolderName.Inbox.name(), itemSubject, msAttachment.getName());
        }
        // getDetails combines that location with the attachment id for the error description, and
        // the same id becomes the internal id of the ExtendedInfo.
        String skipReason = String.format("Skip attachment details: \"%s\"",
            getDetails(details, msAttachment.getId()));
        sessionFactory.addWarning(NotificationService.ID.error276, new ExtendedInfo().setLocation(details)
            .setDateTime(DateTime.now())
            .setInternalId(msAttachment.getId())
            .setSourceObject(msAttachment.getName())
            .setSystemErrorCode(NotificationService.ID.error276.name())
            .setErrorDescription(skipReason));
        return null;
    }

    /**
     * The method binds the Well Known Folders (static folders) in the mailbox
     * and collects their Ids in a List.
     *
     * @param exchangeService is ExchangeService related to the mailbox.
     * @param mailbox         is the email of the mailbox.
     * @param <S>             is subclass of OutlookSessionFactory.
     * @return List of well known Folder Ids.
     */
    public static <S extends OutlookSessionFactory<?, ?>>
    List<FolderId> getWellKnownFolderWithIds(ExchangeService exchangeService, String mailbox) {
        // Binds every WellKnownFolderName in turn, loading only ids. A folder the mailbox lacks
        // fails its bind, which is passed to ignore, and the loop goes on with the next name.
        List<FolderId> folderIds = new ArrayList<>();
        for (WellKnownFolderName name : WellKnownFolderName.values()) {
            try {
                Folder folder = exchangeService.bindToFolder(
                    getFolderIdLinkedToMailbox(mailbox, name),
                    PropertySet.getIdOnly());
                // The id built from the well-known name receives the server's unique id, so the
                // stored FolderId carries both.
                FolderId folderId = FolderId.getFolderIdFromWellKnownFolderName(name);
                folderId.setUniqueId(folder.getId().getUniqueId());
                folderIds.add(folderId);
            } catch (Exception ex) {
                ignore(ex);
            }
        }

        return folderIds;
    }

    // True when the error message reports an HTTP 401 ("(401)" or "Unauthorized").
    public static boolean isUnauthorized(Exception ex) {
        // Tests only the top-level message; a null message counts as empty and gives false.
        String msg = valueOrEmpty(ex.getMessage());
        return msg.contains("(401)") || msg.contains("Unauthorized");
    }

    // True when the failure carries an EwsHttpErrorException reporting a rejected stale token.
    private static boolean isRenewedTokenRefusal(Exception ex) {
        // Finding no EwsHttpErrorException gives false.
        EwsHttpErrorException refused = EwsHttpErrorException.find(ex);
        return Objects.nonNull(refused) && refused.isStaleTokenRejected();
    }

    // Detects the fault of a mailbox that doesn't have a valid license.
    public static boolean isMailboxWithoutLicense(String msg) {
        // Both fragments must appear; a null message gives false.
        return msg != null && msg.contains("Mailbox '")
            && msg.contains("doesn't have a valid license");
    }

    // An HTTP 403 means EWS is disabled for the mailbox; an HTTP 401 counts too,
    // unless the token was renewed.
    public static boolean isEwsDisabled(Exception ex) {
        // Only an HttpErrorException as the unwrapped reason qualifies, and its message decides.
        // "(403)" gives true, and "(401)" with no EwsHttpErrorException gives true. "(401)" with
        // one whose token was renewed gives false, and any other status gives false.
        Throwable th = ThrowableUtils.getReason(ex);
        if (!(th instanceof HttpErrorException)) {
            return false;
        }
        String message = valueOrEmpty(th.getMessage());
        if (message.contains("(403)")) {
            return true;
        }
        if (!message.contains("(401)")) {
            return false;
        }
        // 401: not EWS-disabled only when the token was renewed.
        EwsHttpErrorException refused = EwsHttpErrorException.find(ex);
        return Objects.isNull(refused) || !refused.isTokenRenewed();
    }

    /**
     * Turns an EWS-disabled failure into a CommonException with MS_EWS_DISABLED that keeps ex as
     * its cause; for any other exception it returns normally and the caller goes on handling ex.
     */
    public static void throwIfEwsDisabled(Exception ex) {
        if (isEwsDisabled(ex)) {
            throw newBuilder()
                .setId(ErrorCode.MS_EWS_DISABLED.getCode())
                .setCode(ExceptionCode.MS_EWS_DISABLED)
                .setMessage("Exchange Web Services (EWS) is disabled for the mailbox")
                .setCause(ex)
                .build();
        }
    }
}
