/*
 * Turns a message's RFC 822 export from Graph into the application's Message model plus an ordered
 * attachment list. downloadMimeRfc822 fetches the bytes while holding a per-mailbox throttle and
 * retries HTTP 500 once; other failed answers become an exception, a logged skip or a warning.
 * parseDownloadedMime then runs parseMime and drops items with no identifying content. parseMime
 * first rewrites bad transfer encodings across the part tree, then reads headers, body and
 * attachments through recursive walks capped at MAX_MIME_NESTING_DEPTH, with lenient fallbacks for
 * broken addresses and charsets. Where the listing message carries a read state, change key,
 * categories or flag, those win over the MIME headers.
 */
package com.company.office365.outlook.util;

import com.company.core.data.GateCriteria;
import com.company.core.data.MeasureType;
import com.company.core.util.GraphMailboxThrottle;
import com.company.core.util.RestUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Body;
import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Flag;
import com.company.office365.outlook.gate.model.item.FlagStatus;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.office365.outlook.gate.model.item.MessageHeader;
import com.company.office365.outlook.gate.model.item.ReferenceAttachmentPermission;
import com.company.office365.outlook.gate.model.item.ReferenceAttachmentProvider;
import com.company.office365.outlook.gate.model.item.extendedproperty.ExtendedProperty;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Downloads Message MIME ({@code GET /messages/{id}/$value}) and parses it back into a {@link Message} plus ordered
 * attachments. One item per MIME request.
 */
public class MimeMessageParseHelper {

	// -----------------
	// --- CONSTANTS ---
	// -----------------

	/**
	 * Prefix for synthetic ordinal part ids (not real attachment ids). Combined with the message id, for example
	 * {@code mimeValue:<messageId>:0}.
	 */
	private static final String MIME_ATT_ID_PREFIX = "mimeValue:";

	/**
	 * Shared {@link Session} with no extra properties, used only to construct and parse {@link MimeMessage}.
	 */
	private static final Session DUMMY_MAIL_SESSION = Session.getInstance(new Properties());

	/**
	 * Cap on multipart nesting depth, guarding the recursive walks against degenerate MIME.
	 */
	private static final int MAX_MIME_NESTING_DEPTH = 100;

	/**
	 * Header that normalizeTransferEncodings overwrites with the alias value when a part declares
	 * a token found in TRANSFER_ENCODING_ALIASES.
	 */
	private static final String CONTENT_TRANSFER_ENCODING_HEADER = "Content-Transfer-Encoding";
	/** Non-standard transfer encoding tokens mapped to their RFC 2045 equivalent. */
	private static final Map<String, String> TRANSFER_ENCODING_ALIASES = Map.of("8bits", "8bit");
	/**
	 * Charset names mapped to a usable charset; resolveFallbackCharset consults it only after
	 * every candidate name fails, and looks it up with the name lower-cased, so the keys must stay
	 * lower-case.
	 */
	private static final Map<String, Charset> CHARSET_ALIASES = Map.of("x-ia5", StandardCharsets.US_ASCII);
	/**
	 * Searched case-insensitively inside a damaged charset value; the text before it becomes one
	 * more candidate name, e.g. "utf-8http-equiv" yields the candidate "utf-8".
	 */
	private static final String HTTP_EQUIV_ATTRIBUTE = "http-equiv";

	/** Graph error code in the body of an HTTP 500 for a message that cannot be exported as MIME. */
	private static final String MIME_CONVERSION_FAILED = "ErrorMimeContentConversionFailed";
	/** Bounded read of the error response body for the {@link #MIME_CONVERSION_FAILED} check. */
	private static final int MAX_ERROR_BODY_BYTES = 64 * 1024;
	/**
	 * Max attempts for one MIME download on HTTP 500.
	 */
	static final int MIME_500_ATTEMPTS = 2;
	/** Fixed delay between MIME download attempts. */
	static final long MIME_500_RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);

	/**
	 * Only its first value is quoted in the SERVER_ERROR exception text; when it is absent the
	 * text shows null.
	 */
	private static final String REQUEST_ID_HEADER = "request-id";

	// -----------------
	// --- METHODS ---
	// -----------------

	private MimeMessageParseHelper() {
	}

	/**
	 * Parses MIME bytes that are already downloaded; no HTTP call. Returns {@code null} for a content-less item.
	 */
	public static Pair<Message, List<Attachment<?>>> parseDownloadedMime(
		OutlookSessionFactory<?, ?> sessionFactory,
		FolderRow parentFolderRow,
		Message rawMessage,
		boolean suppressNotFound,
		byte[] mimeBytes
	) {
		// Parse time is recorded even when the item is then dropped as content-less; a parse
		// failure throws out of parseMime before the measure is taken.
		long parseStart = DatetimeUtils.nowMillis();
		Pair<Message, List<Attachment<?>>> parsed = parseMime(sessionFactory, rawMessage, mimeBytes);
		sessionFactory.measure(MeasureType.MG_MESSAGE_PARSE_MIME).calcInteractionTime(parseStart);
		// An item is dropped only when the message has no identifying field and no attachment was
		// found, so a message holding nothing but attachments is kept.
		if (Objects.nonNull(parsed) && isContentlessMessage(parsed.getLeft()) && parsed.getRight().isEmpty()) {
			sessionFactory.info("Skip content-less MIME item (not a real message), message ID: {}, folder: \"{}\"",
				rawMessage.getId(), OutlookUtil.getFullFolderPath(sessionFactory, parentFolderRow));
			return null;
		}
		// The identity check runs only with suppressNotFound, the same flag that selects the
		// folder-scoped download path.
		if (suppressNotFound && Objects.nonNull(parsed)) {
			logMissingIdentityFieldsForHoldItem(sessionFactory, parentFolderRow, rawMessage, parsed.getLeft());
		}
		return parsed;
	}

	/**
	 * A hold item whose MIME carries no sender or no recipients is kept, but logged as a warning.
	 */
	private static void logMissingIdentityFieldsForHoldItem(OutlookSessionFactory<?, ?> sessionFactory,
		FolderRow parentFolderRow, Message rawMessage, Message parsedMessage) {
		// parseMime already copies Sender into From when From is empty, so both are blank only
		// when neither header gave a usable address.
		boolean noFrom = isBlankContact(parsedMessage.getFrom()) && isBlankContact(parsedMessage.getSender());
		// Bcc is not considered here, unlike in isContentlessMessage; a message with only Bcc
		// recipients is logged as having no recipients.
		boolean noRecipients = isEmpty(parsedMessage.getToRecipients()) && isEmpty(parsedMessage.getCcRecipients());
		if (noFrom || noRecipients) {
			sessionFactory.warn(
				"NJM-189489: hold item parsed from MIME with missing identity fields (noFrom={}, noRecipients={}), message ID: {}, folder: \"{}\"",
				noFrom, noRecipients, rawMessage.getId(), OutlookUtil.getFullFolderPath(sessionFactory, parentFolderRow));
		}
	}

	/** True when From/Sender is absent or has no address. */
	private static boolean isBlankContact(Contact contact) {
		return Objects.isNull(contact) || Objects.isNull(contact.getEmailAddress()) || StringUtils.isEmpty(contact.getEmailAddress().getAddress());
	}

	/**
	 * True when the message carries no sender, recipients, subject, body, dates or Internet message ID: a content-less
	 * container, not a real message.
	 */
	private static boolean isContentlessMessage(Message message) {
		if (Objects.isNull(message)) {
			return true;
		}
		// Only null counts as absent here, so a From contact with an empty address still counts as
		// a sender, unlike in isBlankContact, which also checks the address text.
		boolean noSender = Objects.isNull(message.getFrom()) && Objects.isNull(message.getSender());
		boolean noRecipients = isEmpty(message.getToRecipients()) && isEmpty(message.getCcRecipients()) && isEmpty(message.getBccRecipients());
		boolean noSubject = StringUtils.isEmpty(message.getSubject());
		boolean noBody = Objects.isNull(message.getBody()) || StringUtils.isEmpty(message.getBody().getContent());
		boolean noDates = Objects.isNull(message.getSentDateTime()) && Objects.isNull(message.getReceivedDateTime());
		boolean noMessageId = StringUtils.isEmpty(message.getInternetMessageId());
		// All six must be absent at once; any single field, for example just a subject, keeps the
		// item.
		return noSender && noRecipients && noSubject && noBody && noDates && noMessageId;
	}

	private static boolean isEmpty(List<?> list) {
		return Objects.isNull(list) || list.isEmpty();
	}

	/**
	 * Parses RFC 822 bytes without calling Graph.
	 */
	public static Pair<Message, List<Attachment<?>>> parseMimeBytes(OutlookSessionFactory<?, ?> sessionFactory, byte[] mimeBytes) {
		// A blank Message has no id, read state, change key, categories or flag, so the flag and
		// categories come from the X-Flag-Status and Keywords headers, and read state is defaulted
		// to false by applyDefaults.
		return parseMime(sessionFactory, new Message(), mimeBytes);
	}

	/**
	 * Thrown when Graph cannot export the message as MIME.
	 */
	public static final class MimeExportFailedException extends Exception {

		private static final long serialVersionUID = 6142857406338912305L;

		/**
		 * Lets callers tell a permanent export failure from repeated server errors without parsing
		 * the message text.
		 */
		public enum Reason {
			/** Graph reported a MIME conversion error; not retried. */
			MIME_CONVERSION_FAILED,
			/** HTTP 500 on every attempt. */
			SERVER_ERROR
		}

		private final Reason reason;

		/**
		 * Only downloadMimeRfc822 creates instances, and both of its throws pass a null cause.
		 */
		private MimeExportFailedException(Reason reason, String message, Throwable cause) {
			super(message, cause);
			this.reason = reason;
		}

		public Reason getReason() {
			return reason;
		}
	}

	/**
	 * Downloads the message as RFC 822 / MIME via Graph ({@code GET …/messages/{id}/$value}), with up to
	 * {@link #MIME_500_ATTEMPTS} attempts (fixed {@link #MIME_500_RETRY_DELAY_MILLIS} pause) on a 500; a known export
	 * conversion error ({@link #MIME_CONVERSION_FAILED}) stops the retries. With {@code suppressNotFound} the
	 * {@code mailFolders/.../messages/{id}/$value} path is used and a {@code 404} is only logged; other non-200 answers
	 * add a warning.
	 *
	 * @return the MIME bytes for {@link #parseDownloadedMime}; {@code null} when the message is skipped.
	 */
	public static byte[] downloadMimeRfc822(
		OutlookSessionFactory<?, ?> sessionFactory,
		String targetMailboxId,
		FolderRow parentFolderRow,
		Message rawMessage,
		boolean suppressNotFound
	) throws MimeExportFailedException {
		// With suppressNotFound the path goes through the parent folder's external id, so
		// parentFolderRow must be non-null then; otherwise the mailbox-wide messages path is used.
		String messagePath = suppressNotFound
			? String.join("/", "users", targetMailboxId, "mailFolders", parentFolderRow.getExternalId(), "messages", rawMessage.getId())
			: String.join("/", "users", targetMailboxId, "messages", rawMessage.getId());
		// $value = the message as MIME (RFC 822).
		GateCriteria criteria = Office365Util
			.createCriteriaV1(String.join("/", messagePath, "$value"))
			.setHeader("Accept", "*/*")
			.setConnectTimeout(RestUtil.getTimeoutByAttempt(2))
			.setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
			.setBypassTenantThrottle(true);
		// Mailbox-level throttle, held for the whole download.
		GraphMailboxThrottle.Key mailboxKey = GraphMailboxThrottle.keyFor(sessionFactory, targetMailboxId);
		// The start is taken before acquire and the measure is recorded in finally, so the
		// download time includes waiting for the mailbox throttle and any retry pause.
		long downloadStart = DatetimeUtils.nowMillis();
		// acquire is called outside the try, so release in finally runs only after a successful
		// acquire.
		GraphMailboxThrottle.acquire(sessionFactory, mailboxKey);
		try {
			// Every loop path assigns this before leaving, so it is non-null after the loop as
			// long as MIME_500_ATTEMPTS is at least 1.
			ResponseEntity<InputStream> response = null;
			// Trace with two attempts: 500, pause, 500, and the loop ends holding the second 500,
			// whose body isMimeConversionFailure has already closed; the check below then throws
			// SERVER_ERROR.
			for (int attempt = 1; attempt <= MIME_500_ATTEMPTS; attempt++) {
				ResponseEntity<InputStream> attemptResponse = sessionFactory
					.getGateFactory()
					.getMessageGate()
					.get(criteria, new ParameterizedTypeReference<InputStream>() {});
				// Any status other than 500, including 200, 404 or 429, ends the loop at once;
				// only 500 is retried.
				if (Objects.equals(attemptResponse.getStatusCode(), HttpStatus.INTERNAL_SERVER_ERROR) == false) {
					response = attemptResponse;
					break;
				}
				// Reading the body also closes it, so the stream of a failed attempt is released
				// before the next request is sent.
				boolean conversionFailed = isMimeConversionFailure(attemptResponse.getBody());
				response = attemptResponse;
				if (conversionFailed) {
					// A known export failure is not transient: stop the retries.
					throw new MimeExportFailedException(
						MimeExportFailedException.Reason.MIME_CONVERSION_FAILED,
						String.format("Graph cannot export message (ID=%s) as MIME: %s", rawMessage.getId(), MIME_CONVERSION_FAILED),
						null);
				}
				// No pause after the last attempt, because the SERVER_ERROR throw follows
				// directly.
				if (attempt < MIME_500_ATTEMPTS) {
					sessionFactory.info("MIME download 500 for message ID={}, attempt {}/{}", rawMessage.getId(), attempt, MIME_500_ATTEMPTS);
					sessionFactory.info("Sleep on: {}", ConverterUtils.formatTime(MIME_500_RETRY_DELAY_MILLIS));
					// The pause is measured separately from the download.
					long retryStart = DatetimeUtils.nowMillis();
					ThreadUtils.sleep(MIME_500_RETRY_DELAY_MILLIS);
					sessionFactory.measure(MeasureType.MG_MESSAGE_MIME_RETRY_500).calcInteractionTime(retryStart);
				}
			}
			// Reached with a 500 only when every attempt returned 500 without the
			// conversion-failure code.
			if (Objects.equals(response.getStatusCode(), HttpStatus.INTERNAL_SERVER_ERROR)) {
				throw new MimeExportFailedException(
					MimeExportFailedException.Reason.SERVER_ERROR,
					String.format(
						"Graph answered HTTP 500 to all %d MIME downloads of message (ID=%s), request-id: \"%s\"",
						MIME_500_ATTEMPTS,
						rawMessage.getId(),
						response.getHeaders().getFirst(REQUEST_ID_HEADER)),
					null);
			}

			// A 200 with a null body is not returned; it falls through to the warning path like
			// any other failed answer.
			if (Objects.equals(response.getStatusCode(), HttpStatus.OK) && Objects.isNull(response.getBody()) == false) {
				try (InputStream in = response.getBody()) {
					// The whole MIME is loaded into memory; the try-with-resources closes the
					// stream even when the read fails, and the IOException is rethrown wrapped.
					return in.readAllBytes();
				} catch (IOException ex) {
					throw CommonException.build(ex);
				}
			}

			// Every path that does not return bytes releases the body here before logging; a null
			// body is ignored.
			closeQuietly(response.getBody());
			// 429/503 on this endpoint count as MIME throttling.
			if (Objects.equals(response.getStatusCode(), HttpStatus.TOO_MANY_REQUESTS) || Objects.equals(response.getStatusCode(), HttpStatus.SERVICE_UNAVAILABLE)) {
				// A 429 or 503 records a MIME throttle measure, but the answer is still handled
				// below as a skip with a warning.
				sessionFactory.measure(MeasureType.MG_MESSAGE_MIME_THROTTLED).calcInteractionTime(DatetimeUtils.nowMillis());
			}

			// With suppressNotFound a 404 is an expected skip and is only logged.
			String skipReason = String.format("Skip message (ID=%s) with error: %s.", rawMessage.getId(), response);
			// The formatted reason holds the whole ResponseEntity, so status and headers show up
			// in both the log line and the warning.
			if (suppressNotFound && Objects.equals(response.getStatusCode(), HttpStatus.NOT_FOUND)) {
				sessionFactory.info(skipReason);
				return null;
			}
			// Every other failed answer adds a warning whose source object is the subject, or the
			// message id when the subject is null; null is still returned, so the caller skips
			// this message and keeps going.
			sessionFactory.addWarning(NotificationService.ID.error390,
				new ExtendedInfo().setLocation(OutlookUtil.getFullFolderPath(sessionFactory, parentFolderRow))
					.setInternalId(rawMessage.getId())
					.setDateTime(DateTime.now())
					.setSourceObject(CommonUtils.valueOrDefault(rawMessage.getSubject(), rawMessage.getId()))
					.setSystemErrorCode(NotificationService.ID.error390.name())
					.setErrorDescription(skipReason));
			sessionFactory.info(skipReason);
			return null;
		} finally {
			// Release and the download measure run on every exit, including both
			// MimeExportFailedException throws and the wrapped IOException.
			GraphMailboxThrottle.release(mailboxKey);
			sessionFactory.measure(MeasureType.MG_MESSAGE_DOWNLOAD_MIME).calcInteractionTime(downloadStart);
		}
	}

	/**
	 * Checks whether the error body contains the {@link #MIME_CONVERSION_FAILED} code. Reads at most
	 * {@link #MAX_ERROR_BODY_BYTES} and closes the stream.
	 */
	private static boolean isMimeConversionFailure(InputStream body) {
		// With no body there is no code to find, so the 500 is treated as transient and retried.
		if (Objects.isNull(body)) {
			return false;
		}
		try (InputStream in = body) {
			// Only the first MAX_ERROR_BODY_BYTES bytes are searched, so a code placed after that
			// limit is missed and the 500 is retried; malformed UTF-8 is replaced during decoding
			// rather than raising an error.
			String error = new String(in.readNBytes(MAX_ERROR_BODY_BYTES), StandardCharsets.UTF_8);
			return error.contains(MIME_CONVERSION_FAILED);
		} catch (IOException ex) {
			// Best-effort check: a broken error stream is not a reason to fail, the attempt retries normally.
			CommonException.ignore(ex);
			return false;
		}
	}

	/** Closes the stream, ignoring close errors. */
	private static void closeQuietly(InputStream is) {
		if (Objects.isNull(is)) {
			return;
		}
		try {
			is.close();
		} catch (IOException ex) {
			CommonException.ignore(ex);
		}
	}

	/**
	 * Builds the Message in a fixed order: encodings repaired, header fields read, then body,
	 * attachments, the size property and defaults. Every MessagingException or IOException becomes
	 * one CommonException naming the message id.
	 */
	private static Pair<Message, List<Attachment<?>>> parseMime(OutlookSessionFactory<?, ?> sessionFactory, Message rawMessage, byte[] mimeBytes) {
		try {
			// The transfer encodings must be repaired before the first getContent call, because
			// the library decodes part content using the Content-Transfer-Encoding header.
			MimeMessage mime = new MimeMessage(DUMMY_MAIL_SESSION, new ByteArrayInputStream(mimeBytes));
			// Repair invalid transfer encodings before the content is read.
			normalizeTransferEncodings(sessionFactory, rawMessage.getId(), mime, 0);

			// A new Message is built instead of changing rawMessage; only the id, read state,
			// change key, categories and flag are carried over from it.
			Message message = new Message();
			message.setId(rawMessage.getId());
			// Internet Message ID: the RFC 5322 Message-ID, unfolded.
			String internetMessageId = mime.getMessageID();
			if (StringUtils.notEmpty(internetMessageId)) {
				message.setInternetMessageId(MimeUtility.unfold(internetMessageId));
			}
			message.setSubject(mime.getSubject());
			// Messages rebuilt from MIME are always marked non-draft, whatever the source item
			// was.
			message.setDraft(false);
			message.setRead(rawMessage.getRead());
			message.setChangeKey(rawMessage.getChangeKey());

			// The sent date also fills the created and last-modified times; without a usable Date
			// header all three stay unset.
			java.util.Date sent = mime.getSentDate();
			if (Objects.nonNull(sent)) {
				message.setSentDateTime(new Timestamp(sent.getTime()));
				message.setCreatedDateTime(message.getSentDateTime());
				message.setLastModifiedDateTime(message.getSentDateTime());
			}
			// Received time is resolved in order: the library value, then the topmost Received
			// header, then the sent date. A message with only a Date header therefore gets equal
			// sent and received times.
			java.util.Date received = mime.getReceivedDate();
			if (Objects.isNull(received)) {
				received = parseTopReceivedHeaderDate(mime);
			}
			if (Objects.isNull(received)) {
				// No usable Received header: fall back to the sent date.
				received = sent;
			}
			if (Objects.nonNull(received)) {
				message.setReceivedDateTime(new Timestamp(received.getTime()));
			}

			// Sender is read first because it is the fallback for From: a message with only a
			// Sender header gets that address as both From and Sender.
			Address[] sender = safeGetAddressHeader(sessionFactory, mime, "Sender");
			Address[] from = safeGetAddressHeader(sessionFactory, mime, "From");
			if (from.length == 0) {
				from = sender;
			}
			// toContact converts only the first address, so a From header listing several
			// addresses keeps just the first one.
			if (from.length > 0) {
				message.setFrom(toContact(from));
			}
			if (sender.length > 0) {
				message.setSender(toContact(sender));
			}
			// Each list ends up non-null, possibly empty, because safeGetRecipients never returns
			// null and toContacts always returns a new list.
			message.setToRecipients(toContacts(safeGetRecipients(sessionFactory, mime, jakarta.mail.Message.RecipientType.TO)));
			message.setCcRecipients(toContacts(safeGetRecipients(sessionFactory, mime, jakarta.mail.Message.RecipientType.CC)));
			message.setBccRecipients(toContacts(safeGetRecipients(sessionFactory, mime, jakarta.mail.Message.RecipientType.BCC)));

			// Reply-To falls back to From, so a message without Reply-To stores a value from
			// From's first contact; only the contact's display name is stored, not an address
			// list.
			Address[] replyTo = resolveReplyTo(sessionFactory, mime, from);
			if (replyTo.length > 0) {
				Contact contact = toContact(replyTo);
				if (contact != null) {
					message.setInReplyTo(contact.getDisplayName());
				}
			}
			// Only the presence of these headers counts, never their values; the delivery receipt
			// is set when either of its two headers exists.
			message.setReadReceiptRequested(readHeaderBoolean(mime, "Disposition-Notification-To"));
			message.setDeliveryReceiptRequested(Objects.nonNull(mime.getHeader("Return-Receipt-To", null)) || Objects.nonNull(mime.getHeader("Disposition-Notification-Options", null)));

			// All headers are copied in file order, repeated names included.
			message.setInternetMessageHeaders(extractHeaders(mime));

			Importance importance = importanceFromMime(mime);
			// importanceFromMime ends with NORMAL, so in practice the value is never null here.
			message.setImportance(Objects.nonNull(importance) ? importance : Importance.NORMAL);

			String contentClass = mime.getHeader("Content-Class", null);
			// Calendar handling applies only when Content-Class is the calendar-message class, in
			// any case; a REQUEST method in any case gives the request type, any other or missing
			// method gives the plain event type. Other messages keep no type.
			if (StringUtils.notEmpty(contentClass) && contentClass.trim().equalsIgnoreCase("urn:content-classes:calendarmessage")) {
				String calendarMethod = extractCalendarMethod(mime);
				if ("REQUEST".equalsIgnoreCase(calendarMethod)) {
					message.setType("#microsoft.graph.eventMessageRequest");
				} else {
					message.setType("#microsoft.graph.eventMessage");
				}
			}

			// preserve the category list from Graph, otherwise read the Keywords header
			if (Objects.nonNull(rawMessage.getCategories())) {
				// An empty category list from Graph also blocks the Keywords fallback and leaves
				// categories unset; only a null list reads the header.
				if (rawMessage.getCategories().isEmpty() == false) {
					message.setCategories(rawMessage.getCategories());
				}
			} else {
				String keywords = mime.getHeader("Keywords", null);
				if (StringUtils.notEmpty(keywords)) {
					List<String> categories = new ArrayList<>();
					// Example: a Keywords value of "Red, , Blue" becomes [Red, Blue]; blank tokens
					// are dropped, and if none remain categories stay unset.
					for (String token : keywords.split(",")) {
						String trimmed = token.trim();
						if (StringUtils.notEmpty(trimmed)) {
							categories.add(trimmed);
						}
					}
					if (categories.isEmpty() == false) {
						message.setCategories(categories);
					}
				}
			}

			// A Graph flag with a status is kept as it is. Otherwise X-Flag-Status decides: "1"
			// gives complete, "2" flagged, and any other value or no header gives not flagged. The
			// written flag therefore always has a status.
			Flag flag = rawMessage.getFlag();
			if (Objects.isNull(flag) || Objects.isNull(flag.getFlagStatus())) {
				flag = new Flag();
				String xFlagStatus = mime.getHeader("X-Flag-Status", null);
				if (StringUtils.notEmpty(xFlagStatus)) {
					switch (xFlagStatus.trim()) {
						case "1":
							flag.setFlagStatus(FlagStatus.COMPLETE);
							break;
						case "2":
							flag.setFlagStatus(FlagStatus.FLAGGED);
							break;
						default:
							flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
							break;
					}
				} else {
					flag.setFlagStatus(FlagStatus.NOT_FLAGGED);
				}
			}
			message.setFlag(flag);

			message.setBody(extractMainBody(sessionFactory, rawMessage.getId(), mime));

			// Attachments are read after the body from the same parsed tree; parts with an inline
			// disposition and reference parts count too, so hasAttachments can be true for inline
			// images alone.
			List<Attachment<?>> graphAttachments = extractAttachments(sessionFactory, rawMessage.getId(), mime);
			message.setHasAttachments(graphAttachments.isEmpty() == false);

			// Message size (property tag 0x0E08) set to the MIME byte count.
			message.setSingleValueExtendedProperties(Collections.singletonList(
				new ExtendedProperty(OutlookUtil.pidTagHex(OutlookUtil.PID_TAG_ITEM_SIZE), Integer.valueOf(mimeBytes.length))));

			// Runs after every setter, so only fields still null get defaults.
			applyDefaults(message);
			return Pair.of(message, graphAttachments);
		} catch (MessagingException | IOException ex) {
			CommonException.ignore(ex);
			// Any parse failure, including one while attachments are read late in the method,
			// surfaces as one exception that carries the message id.
			throw CommonException.build(ex, "Failed to parse MIME for message \"%s\".", rawMessage.getId());
		}
	}

	/**
	 * Parses the date of the topmost {@code Received:} header (the part after its last {@code ;}). Returns {@code null}
	 * when the header is missing, has no date part or the date is malformed.
	 */
	private static java.util.Date parseTopReceivedHeaderDate(MimeMessage mime) throws MessagingException {
		// The library returns repeated headers in file order; index 0 is the topmost, which the
		// last relay prepends.
		String[] receivedHeaders = mime.getHeader("Received");
		if (Objects.isNull(receivedHeaders) || receivedHeaders.length == 0) {
			return null;
		}
		String topHeader = receivedHeaders[0];
		// The date sits after the final semicolon in a Received value such as "from a by b;
		// <date>", so the last semicolon is used in case the clauses before it also contain one.
		int separator = topHeader.lastIndexOf(';');
		// A missing semicolon, or one at the very end, leaves no date text to parse.
		if (separator < 0 || separator + 1 >= topHeader.length()) {
			return null;
		}
		// Unfolding joins a date that was folded onto a continuation line, so MailDateFormat sees
		// it as one line.
		String datePart = MimeUtility.unfold(topHeader.substring(separator + 1)).trim();
		if (StringUtils.isEmpty(datePart)) {
			return null;
		}
		try {
			return new MailDateFormat().parse(datePart);
		} catch (ParseException ex) {
			// a present-but-malformed Received date is not a blocker.
			CommonException.ignore(ex);
			return null;
		}
	}

	private static List<Attachment<?>> extractAttachments(
		OutlookSessionFactory<?, ?> sessionFactory, String messageEID, MimeMessage mime
	) throws MessagingException, IOException {
		List<Attachment<?>> graphAttachments = new ArrayList<>();
		// A one-element array lets every recursive call share and advance one counter, so ordinals
		// run 0, 1, 2 across all nesting levels in document order.
		int[] nextOrdinal = {0};
		// Only multipart messages can yield attachments; a single-part message, even one with a
		// file name, gives an empty list.
		if (mime.isMimeType("multipart/*")) {
			Object content = mime.getContent();
			if (content instanceof Multipart multipart) {
				collectAttachments(sessionFactory, messageEID, multipart, graphAttachments, nextOrdinal, 0);
			}
		}
		return graphAttachments;
	}

	/**
	 * Recursive attachment walk with an ordinal shared across nested multiparts. A part counts as an attachment when it
	 * has {@code attachment} disposition, a file name or a Content-ID.
	 */
	private static void collectAttachments(
		OutlookSessionFactory<?, ?> sessionFactory,
		String messageEID,
		Multipart multipart,
		List<Attachment<?>> result,
		int[] nextOrdinal,
		int depth
	) throws MessagingException, IOException {
		// Past the cap the remaining nested parts are skipped with a warning, and attachments
		// already collected are kept.
		if (depth > MAX_MIME_NESTING_DEPTH) {
			sessionFactory.warn("MIME multipart nesting for message ID: {} exceeds {} levels; skipping remaining nested parts",
				messageEID, MAX_MIME_NESTING_DEPTH);
			return;
		}
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			// Multipart containers are always descended into and never counted as attachments
			// themselves.
			if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart nested) {
				collectAttachments(sessionFactory, messageEID, nested, result, nextOrdinal, depth + 1);
				continue;
			}
			// text/x-ms-olk-attachref is a reference attachment part, not a text body and not a file attachment.
			if (part.isMimeType("text/x-ms-olk-attachref")) {
				// Reference parts draw from the same counter as file attachments; for file,
				// reference, file the ids end in :0, :1 and :2.
				int ordinal = nextOrdinal[0]++;
				String name = decodeFilename(part.getFileName());
				if (StringUtils.isEmpty(name)) {
					name = "reference-" + ordinal;
				}
				Attachment<?> attachment = new Attachment<>();
				// Ids are positional: message "AAA" with ordinal 1 gives "mimeValue:AAA:1", so the
				// same MIME always yields the same ids.
				attachment.setId(MIME_ATT_ID_PREFIX + messageEID + ':' + ordinal);
				attachment.setType("#microsoft.graph.referenceAttachment");
				attachment.setName(name);
				// A reference attachment is a link to the source, without content bytes.
				attachment.setSize(0L);
				extractAndUpdateWithReferenceSourceUrl(sessionFactory, messageEID, part, attachment);
				result.add(attachment);
				continue;
			}
			String disposition = part.getDisposition();
			String filename = decodeFilename(part.getFileName());
			String contentId = extractContentId(part.getHeader("Content-ID"));
			// Any one of three marks suffices: attachment disposition, a file name or a
			// Content-ID. A plain text part with none of them is skipped here and left to
			// extractMainBody.
			if ("attachment".equalsIgnoreCase(disposition) || !StringUtils.isEmpty(filename) || !StringUtils.isEmpty(contentId)) {
				int ordinal = nextOrdinal[0]++;
				if (StringUtils.isEmpty(filename)) {
					filename = "attachment-" + ordinal;
				}
				byte[] raw;
				// getInputStream undoes the transfer encoding, so raw holds the decoded bytes and
				// the size below is the decoded size.
				try (InputStream in = part.getInputStream()) {
					raw = in.readAllBytes();
				}
				// The full Content-Type value, parameters included, is stored; only a missing one
				// becomes application/octet-stream.
				String contentType = StringUtils.notEmpty(part.getContentType()) ? part.getContentType() : "application/octet-stream";
				// Inline only when the disposition says so; a part with a Content-ID but no
				// disposition is not marked inline.
				boolean inline = "inline".equalsIgnoreCase(disposition);
				// A message/rfc822 part becomes an item attachment.
				String attType = part.isMimeType("message/rfc822") ? "#microsoft.graph.itemAttachment" : "#microsoft.graph.fileAttachment";
				Attachment<?> attachment = new Attachment<>();
				attachment.setId(MIME_ATT_ID_PREFIX + messageEID + ':' + ordinal);
				attachment.setType(attType);
				attachment.setName(filename);
				attachment.setContentType(contentType);
				attachment.setInline(inline);
				attachment.setContentId(contentId);
				attachment.setSize((long) raw.length);
				// Below this size the content is stored as a Base64 string; at or above it the
				// decoded bytes are kept raw. The size field is set in both cases.
				if (raw.length < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
					attachment.setContentBytes(Base64.encodeBase64String(raw));
				} else {
					// Large content is kept as raw bytes instead of Base64.
					attachment.setRawContent(raw);
				}
				result.add(attachment);
			}
		}
	}

	/**
	 * Resolves the reference attachment source URL: Content-Location first, then the {@code olk:AttachmentUrl} attribute
	 * or a bare URL in the part body, otherwise an empty URL with OTHER/VIEW. Provider and permission come from the
	 * {@code olk:*} attributes of the body, falling back to the URL and VIEW.
	 */
	private static void extractAndUpdateWithReferenceSourceUrl(
		OutlookSessionFactory<?, ?> sessionFactory, String messageEID, BodyPart part, Attachment<?> attachment
	) throws MessagingException, IOException {
		String[] location = part.getHeader("Content-Location");
		// Content-Location wins over any URL in the body; only its first value is used, after
		// trimming.
		if ((location != null) && (location.length > 0) && StringUtils.notEmpty(location[0])) {
			String url = location[0].trim();
			attachment.setSourceUrl(url);
			// Provider / permission are read from the part body first and fall back to the URL / VIEW.
			String content = readPartAsString(sessionFactory, messageEID, part);
			// Here the body is read only for the olk:ProviderType and olk:Permission attributes;
			// when it is empty the URL and VIEW fallbacks apply.
			ReferenceAttachmentProvider xmlProvider = StringUtils.notEmpty(content) ? providerFromXml(content) : null;
			attachment.setProviderType(xmlProvider != null ? xmlProvider : providerFromUrl(url));
			ReferenceAttachmentPermission perm = StringUtils.notEmpty(content) ? permissionFromXml(content) : null;
			attachment.setPermission(perm != null ? perm : ReferenceAttachmentPermission.VIEW);
			return;
		}
		// Without Content-Location the body is read once and searched for the olk:AttachmentUrl
		// attribute, then checked as a bare URL.
		String content = readPartAsString(sessionFactory, messageEID, part);
		if (StringUtils.notEmpty(content)) {
			// Plain text search, not XML parsing: the first occurrence is used, the value ends at
			// the next double quote, and entities are not decoded.
			int urlStart = content.indexOf("olk:AttachmentUrl=\"");
			if (urlStart >= 0) {
				urlStart += "olk:AttachmentUrl=\"".length();
				int urlEnd = content.indexOf('"', urlStart);
				// An empty value or a missing closing quote falls through to the bare-URL check.
				if (urlEnd > urlStart) {
					// olk:AttachmentUrl is used only when Content-Location is absent.
					String url = content.substring(urlStart, urlEnd);
					attachment.setSourceUrl(url);
					ReferenceAttachmentProvider xmlProvider = providerFromXml(content);
					attachment.setProviderType(xmlProvider != null ? xmlProvider : providerFromUrl(url));
					ReferenceAttachmentPermission perm = permissionFromXml(content);
					attachment.setPermission(perm != null ? perm : ReferenceAttachmentPermission.VIEW);
					return;
				}
			}
			String trimmed = content.trim();
			// Only http and https bodies are taken as a bare URL; surrounding whitespace is
			// trimmed.
			if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
				attachment.setSourceUrl(trimmed);
				ReferenceAttachmentProvider xmlProvider = providerFromXml(content);
				attachment.setProviderType(xmlProvider != null ? xmlProvider : providerFromUrl(trimmed));
				ReferenceAttachmentPermission perm = permissionFromXml(content);
				attachment.setPermission(perm != null ? perm : ReferenceAttachmentPermission.VIEW);
				return;
			}
		}
		// No resolvable URL: empty source with OTHER/VIEW.
		attachment.setSourceUrl("");
		attachment.setProviderType(ReferenceAttachmentProvider.OTHER);
		attachment.setPermission(ReferenceAttachmentPermission.VIEW);
	}

	/** {@code olk:ProviderType} attribute → provider enum (null when absent — fallback to the URL heuristic). */
	private static ReferenceAttachmentProvider providerFromXml(String xmlContent) {
		// Substring search; an attribute of "dropbox" gives DROPBOX. An unknown value gives OTHER
		// rather than null, so the URL heuristic runs only when the attribute is missing or empty.
		int start = xmlContent.indexOf("olk:ProviderType=\"");
		if (start < 0) {
			return null;
		}
		start += "olk:ProviderType=\"".length();
		int end = xmlContent.indexOf('"', start);
		if (end <= start) {
			return null;
		}
		// Only the two listed spellings per provider match; any other casing falls to OTHER.
		return switch (xmlContent.substring(start, end)) {
			case "OneDriveBusiness", "oneDriveBusiness" -> ReferenceAttachmentProvider.ONE_DRIVE_BUSINESS;
			case "OneDriveConsumer", "oneDriveConsumer" -> ReferenceAttachmentProvider.ONE_DRIVE_CONSUMER;
			case "Dropbox", "dropbox" -> ReferenceAttachmentProvider.DROPBOX;
			default -> ReferenceAttachmentProvider.OTHER;
		};
	}

	/**
	 * {@code olk:Permission} attribute → permission enum (null when absent — fallback VIEW). Both the numeric and the
	 * named form are accepted.
	 */
	private static ReferenceAttachmentPermission permissionFromXml(String xmlContent) {
		int start = xmlContent.indexOf("olk:Permission=\"");
		if (start < 0) {
			return null;
		}
		start += "olk:Permission=\"".length();
		int end = xmlContent.indexOf('"', start);
		if (end <= start) {
			return null;
		}
		// The value is trimmed, so " 2 " gives EDIT; numbers and names are matched exactly, and
		// anything else, such as "3", gives OTHER.
		return switch (xmlContent.substring(start, end).trim()) {
			case "1", "view" -> ReferenceAttachmentPermission.VIEW;
			case "2", "edit" -> ReferenceAttachmentPermission.EDIT;
			case "4", "anonymousView" -> ReferenceAttachmentPermission.ANONYMOUS_VIEW;
			case "5", "anonymousEdit" -> ReferenceAttachmentPermission.ANONYMOUS_EDIT;
			case "6", "organizationView" -> ReferenceAttachmentPermission.ORGANIZATION_VIEW;
			case "7", "organizationEdit" -> ReferenceAttachmentPermission.ORGANIZATION_EDIT;
			default -> ReferenceAttachmentPermission.OTHER;
		};
	}

	/** Fallback: provider classification by source URL. */
	private static ReferenceAttachmentProvider providerFromUrl(String url) {
		if (StringUtils.isEmpty(url)) {
			return ReferenceAttachmentProvider.OTHER;
		}
		if (url.contains(".sharepoint.com")) {
			return ReferenceAttachmentProvider.ONE_DRIVE_BUSINESS;
		}
		if (url.contains("onedrive.live.com") || url.contains("1drv.ms") || url.contains("onedrive.com")) {
			return ReferenceAttachmentProvider.ONE_DRIVE_CONSUMER;
		}
		if (url.contains("dropbox.com")) {
			return ReferenceAttachmentProvider.DROPBOX;
		}
		return ReferenceAttachmentProvider.OTHER;
	}

	private static Body extractMainBody(
		OutlookSessionFactory<?, ?> sessionFactory, String messageId, MimeMessage mime
	) throws MessagingException, IOException {
		// A String comes back for a single-part text message; readContent has already handled an
		// unsupported charset.
		Object content = readContent(sessionFactory, messageId, mime);
		if (content instanceof String str) {
			Body body = new Body();
			// Only text/html counts as HTML; any other text type, for example text/calendar, is
			// stored as TEXT.
			body.setContentType(mime.isMimeType("text/html") ? BodyType.HTML : BodyType.TEXT);
			body.setContent(str);
			return body;
		}
		if (content instanceof Multipart multipart) {
			// HTML is preferred anywhere in the tree, even when a plain-text part comes earlier in
			// document order.
			BodyPart htmlPart = findBodyPart(multipart, "text/html", 0);
			if (Objects.nonNull(htmlPart)) {
				Body body = new Body();
				body.setContentType(BodyType.HTML);
				body.setContent(readPartAsString(sessionFactory, messageId, htmlPart));
				return body;
			}
			BodyPart textPart = findBodyPart(multipart, "text/plain", 0);
			if (Objects.nonNull(textPart)) {
				Body body = new Body();
				body.setContentType(BodyType.TEXT);
				body.setContent(readPartAsString(sessionFactory, messageId, textPart));
				return body;
			}
		}
		// A non-text single part, or a multipart with no body part, gives an empty TEXT body, so
		// the body is never null.
		Body fallback = new Body();
		fallback.setContentType(BodyType.TEXT);
		fallback.setContent("");
		return fallback;
	}

	/**
	 * Finds the first part of the given type that is not an attachment ({@link #isAttachmentPart}), descending into
	 * nested multiparts.
	 */
	private static BodyPart findBodyPart(Multipart multipart, String mimeType, int depth)
		throws MessagingException, IOException {
		// Past the cap the walk returns null, as if no part matched.
		if (depth > MAX_MIME_NESTING_DEPTH) {
			return null;
		}
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart p = multipart.getBodyPart(i);
			// Depth-first, first match in document order wins; a part that matches the type but
			// carries a file name or attachment disposition is passed over.
			if (p.isMimeType(mimeType) && (isAttachmentPart(p) == false)) {
				return p;
			}
			if (p.isMimeType("multipart/*") && p.getContent() instanceof Multipart nested) {
				BodyPart found = findBodyPart(nested, mimeType, depth + 1);
				if (Objects.nonNull(found)) {
					return found;
				}
			}
		}
		return null;
	}

	/** Criterion of "this part is an attachment, not a body": declared {@code attachment} disposition or file name. */
	private static boolean isAttachmentPart(BodyPart part) throws MessagingException {
		String disposition = part.getDisposition();
		String filename = decodeFilename(part.getFileName());
		// A Content-ID alone does not make a part an attachment here, unlike in
		// collectAttachments.
		return "attachment".equalsIgnoreCase(disposition) || StringUtils.notEmpty(filename);
	}

	private static String readPartAsString(
		OutlookSessionFactory<?, ?> sessionFactory, String messageId, BodyPart part
	) throws MessagingException, IOException {
		// Text types come back as a String; other content is decoded from the transfer-decoded
		// stream as UTF-8.
		Object content = readContent(sessionFactory, messageId, part);
		if (content instanceof String s) {
			return s;
		}
		try (InputStream in = part.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Replaces a non-standard transfer encoding token (e.g. {@code "8bits"}) with its RFC alias, in this part and in
	 * every nested part.
	 */
	private static void normalizeTransferEncodings(
		OutlookSessionFactory<?, ?> sessionFactory, String messageId, MimePart part, int depth
	) throws MessagingException, IOException {
		// getEncoding returns the Content-Transfer-Encoding value of this part, or null when the
		// header is absent.
		String encoding = part.getEncoding();
		if (StringUtils.notEmpty(encoding)) {
			// Lookup is trimmed and case-insensitive, so "8BITS " maps to "8bit"; tokens not in
			// the map are left untouched.
			String alias = TRANSFER_ENCODING_ALIASES.get(encoding.trim().toLowerCase(Locale.ROOT));
			if (Objects.nonNull(alias)) {
				part.setHeader(CONTENT_TRANSFER_ENCODING_HEADER, alias);
				sessionFactory.info("Invalid transfer encoding \"{}\" in message ID: {}, read as \"{}\"",
					encoding, messageId, alias);
			}
		}
		// The current part is always normalized; the cap only stops further descent.
		if (depth > MAX_MIME_NESTING_DEPTH) {
			return;
		}
		if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart multipart) {
			for (int i = 0; i < multipart.getCount(); i++) {
				// Only MimePart children can have their headers rewritten; any other BodyPart kind
				// is skipped.
				if (multipart.getBodyPart(i) instanceof MimePart child) {
					normalizeTransferEncodings(sessionFactory, messageId, child, depth + 1);
				}
			}
		}
	}

	/**
	 * Reads the part content; on an unsupported declared charset the raw bytes are decoded with a fallback charset
	 * ({@link #resolveFallbackCharset}) instead of failing the message.
	 */
	private static Object readContent(
		OutlookSessionFactory<?, ?> sessionFactory, String messageId, Part part
	) throws MessagingException, IOException {
		try {
			return part.getContent();
		} catch (UnsupportedEncodingException ex) {
			CommonException.ignore(ex);
			byte[] bytes;
			// The input stream holds transfer-decoded but not charset-decoded bytes, so they can
			// be decoded again with another charset.
			try (InputStream in = part.getInputStream()) {
				bytes = in.readAllBytes();
			}
			String declaredCharset = getDeclaredCharset(part);
			Charset charset = resolveFallbackCharset(declaredCharset, bytes);
			sessionFactory.info("Unsupported charset \"{}\" in message ID: {}, text decoded as {}",
				declaredCharset, messageId, charset.name());
			return new String(bytes, charset);
		}
	}

	/** The charset parameter of {@code Content-Type}; null when absent or when the header cannot be parsed. */
	private static String getDeclaredCharset(Part part) throws MessagingException {
		String contentType = part.getContentType();
		if (StringUtils.isEmpty(contentType)) {
			return null;
		}
		try {
			// For "text/plain; charset=x-ia5" this returns "x-ia5"; an unparsable header gives
			// null, which sends resolveFallbackCharset straight to the byte checks.
			return new ContentType(contentType).getParameter("charset");
		} catch (jakarta.mail.internet.ParseException ex) {
			CommonException.ignore(ex);
			return null;
		}
	}

	/**
	 * Fallback charset: a supported candidate of the declared name, a known alias, UTF-8 when the bytes are valid UTF-8,
	 * then windows-1252, then ISO-8859-1.
	 */
	private static Charset resolveFallbackCharset(String declaredCharset, byte[] bytes) {
		// Trace for "utf-8http-equiv": the candidates are the full value and "utf-8", and the
		// second is supported and returned. For "x-ia5" no candidate is supported, so the alias
		// map gives US-ASCII.
		if (StringUtils.notEmpty(declaredCharset)) {
			String name = declaredCharset.trim();
			for (String candidate : getCharsetNameCandidates(name)) {
				Charset charset = getSupportedCharset(candidate);
				if (Objects.nonNull(charset)) {
					return charset;
				}
			}
			Charset alias = CHARSET_ALIASES.get(name.toLowerCase(Locale.ROOT));
			if (Objects.nonNull(alias)) {
				return alias;
			}
		}
		// Byte sniffing runs only when no declared name resolves; pure ASCII bytes are valid UTF-8
		// and so decode as UTF-8.
		if (isValidUtf8(bytes)) {
			return StandardCharsets.UTF_8;
		}
		// Prefer windows-1252; ISO-8859-1 decodes any bytes as the last resort.
		Charset windows1252 = getSupportedCharset("windows-1252");
		// windows-1252 may be missing from a JVM, while ISO-8859-1 is always available and maps
		// every byte, so this fallback never fails.
		return Objects.nonNull(windows1252) ? windows1252 : StandardCharsets.ISO_8859_1;
	}

	/**
	 * Candidate charset names: the declared value, the value cut at the first delimiter ({@code ; , " '} or whitespace)
	 * and the value cut before {@code http-equiv}.
	 */
	private static List<String> getCharsetNameCandidates(String name) {
		List<String> candidates = new ArrayList<>();
		// The full value is tried first, so a valid name is never cut short.
		candidates.add(name);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Only the first delimiter counts: a value of gbk followed by a quote gives "gbk". A
			// value starting with a delimiter gives an empty candidate, which getSupportedCharset
			// turns into null.
			if (c == ';' || c == ',' || c == '"' || c == '\'' || Character.isWhitespace(c)) {
				candidates.add(name.substring(0, i));
				break;
			}
		}
		// Only the first case-insensitive occurrence is used; the cut can repeat an earlier
		// candidate, which is then just tried twice.
		for (int i = 0; i + HTTP_EQUIV_ATTRIBUTE.length() <= name.length(); i++) {
			if (name.regionMatches(true, i, HTTP_EQUIV_ATTRIBUTE, 0, HTTP_EQUIV_ATTRIBUTE.length())) {
				candidates.add(name.substring(0, i));
				break;
			}
		}
		return candidates;
	}

	private static Charset getSupportedCharset(String name) {
		try {
			// Charset.isSupported throws IllegalArgumentException for a syntactically illegal
			// name, such as an empty one; that case returns null like an unsupported name.
			return Charset.isSupported(name) ? Charset.forName(name) : null;
		} catch (IllegalArgumentException ex) {
			CommonException.ignore(ex);
			return null;
		}
	}

	/** True when the bytes decode as strict UTF-8. */
	private static boolean isValidUtf8(byte[] bytes) {
		try {
			// REPORT makes the decoder throw on the first invalid or unmappable sequence instead
			// of substituting it; the decoded text is discarded.
			StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(bytes));
			return true;
		} catch (CharacterCodingException ex) {
			CommonException.ignore(ex);
			return false;
		}
	}

	private static List<MessageHeader> extractHeaders(MimeMessage message) throws MessagingException {
		List<MessageHeader> headers = new ArrayList<>();
		// Headers come in file order with repeats, and values are copied as stored, without
		// decoding.
		Enumeration<Header> allHeaders = message.getAllHeaders();
		while (allHeaders.hasMoreElements()) {
			Header header = allHeaders.nextElement();
			MessageHeader graphHeader = new MessageHeader();
			graphHeader.setName(header.getName());
			graphHeader.setValue(header.getValue());
			headers.add(graphHeader);
		}
		return headers;
	}

	/**
	 * Importance from the X-Priority header, then from the Importance header.
	 */
	private static Importance importanceFromMime(jakarta.mail.Message mime) throws MessagingException {
		// X-Priority is judged only by its leading digit: "1 (Highest)" gives HIGH and "5" gives
		// LOW, while "3" or any other value falls through to the Importance header.
		String[] priorityHeaders = mime.getHeader("X-Priority");
		if ((priorityHeaders != null) && (priorityHeaders.length > 0)) {
			String v = priorityHeaders[0].trim();
			if (v.startsWith("1") || v.startsWith("2")) {
				return Importance.HIGH;
			}
			if (v.startsWith("4") || v.startsWith("5")) {
				return Importance.LOW;
			}
		}
		String[] importanceHeaders = mime.getHeader("Importance");
		if ((importanceHeaders != null) && (importanceHeaders.length > 0)) {
			// Substring match after lower-casing, so "High" gives HIGH; a value containing neither
			// word gives NORMAL.
			String v = importanceHeaders[0].toLowerCase();
			if (v.contains("high")) {
				return Importance.HIGH;
			}
			if (v.contains("low")) {
				return Importance.LOW;
			}
		}
		return Importance.NORMAL;
	}

	/**
	 * Fills null flags and recipient lists with defaults.
	 */
	private static void applyDefaults(Message message) {
		if (Objects.isNull(message.getDraft())) {
			message.setDraft(Boolean.FALSE);
		}
		if (Objects.isNull(message.getRead())) {
			message.setRead(Boolean.FALSE);
		}
		if (Objects.isNull(message.getReadReceiptRequested())) {
			message.setReadReceiptRequested(Boolean.FALSE);
		}
		if (Objects.isNull(message.getDeliveryReceiptRequested())) {
			message.setDeliveryReceiptRequested(Boolean.FALSE);
		}
		// parseMime already fills the recipient lists; these guards keep the non-null rule for any
		// path that left them unset.
		if (Objects.isNull(message.getToRecipients())) {
			message.setToRecipients(Collections.emptyList());
		}
		if (Objects.isNull(message.getCcRecipients())) {
			message.setCcRecipients(Collections.emptyList());
		}
		if (Objects.isNull(message.getBccRecipients())) {
			message.setBccRecipients(Collections.emptyList());
		}
	}

	/**
	 * {@code Disposition-Notification-To} / similar: the header is present = request included.
	 */
	private static boolean readHeaderBoolean(jakarta.mail.Message mime, String header) throws MessagingException {
		// A header that is present with an empty value still counts as a request.
		String[] values = mime.getHeader(header);
		return Objects.nonNull(values) && values.length > 0;
	}

	/**
	 * Reads recipients defensively: if strict parsing of the header fails, the raw header is split on top-level commas
	 * and each token is parsed leniently; broken tokens are skipped and the valid addresses are kept. Without a header to
	 * recover from, no recipients are returned.
	 */
	private static Address[] safeGetRecipients(
		OutlookSessionFactory<?, ?> sessionFactory, MimeMessage mime, jakarta.mail.Message.RecipientType type
	) throws MessagingException {
		try {
			// Strict parsing by the library; a malformed header raises AddressException, which
			// starts the recovery below.
			Address[] recipients = mime.getRecipients(type);
			return Objects.nonNull(recipients) ? recipients : new Address[0];
		} catch (AddressException ex) {
			CommonException.ignore(ex);
			// A repeated header yields several lines; they are joined with commas so they split
			// like one list.
			String[] headerLines = mime.getHeader(getRecipientHeaderName(type));
			if (Objects.isNull(headerLines) || (headerLines.length == 0)) {
				sessionFactory.info("Broken recipient for " + type + ", no header to recover from");
				return new Address[0];
			}
			List<Address> recovered = new ArrayList<>();
			// Example: a header holding a quoted name with a comma and an address, then "bad@@",
			// then "k@y" gives three tokens; the quoted comma stays in the first token, the broken
			// one is skipped and two addresses are kept.
			for (String token : splitTopLevelAddresses(String.join(",", headerLines))) {
				String trimmed = token.trim();
				if (StringUtils.isEmpty(trimmed)) {
					continue;
				}
				try {
					// Lenient parse with strict checking off; one token can still yield several
					// addresses.
					recovered.addAll(Arrays.asList(InternetAddress.parse(trimmed, false)));
				} catch (AddressException tokenEx) {
					CommonException.ignore(tokenEx);
					sessionFactory.info("Skip broken " + type + " recipient address: " + trimmed);
				}
			}
			return recovered.toArray(new Address[0]);
		}
	}

	private static Address[] resolveReplyTo(
		OutlookSessionFactory<?, ?> sessionFactory, MimeMessage mime, Address[] from
	) throws MessagingException {
		Address[] replyTo = safeGetAddressHeader(sessionFactory, mime, "Reply-To");
		// A missing, empty or unparsable Reply-To falls back to the From addresses.
		return replyTo.length > 0 ? replyTo : from;
	}

	/**
	 * Reads an address header defensively: strict {@link InternetAddress#parseHeader} first, then the lenient one; if
	 * both fail, the header is logged and no addresses are returned. Empty addresses are dropped.
	 */
	private static Address[] safeGetAddressHeader(
		OutlookSessionFactory<?, ?> sessionFactory, MimeMessage mime, String headerName
	) throws MessagingException {
		// Multiple header lines are joined with ','.
		String header = mime.getHeader(headerName, ",");
		// No header means no addresses; this is the normal case for an absent Sender or Reply-To.
		if (Objects.isNull(header)) {
			return new Address[0];
		}
		try {
			// The strict parse is tried first; on failure the same text is parsed again with
			// strict checking off, which accepts more loosely formed addresses.
			return withoutEmptyAddresses(InternetAddress.parseHeader(header, true));
		} catch (AddressException ex) {
			CommonException.ignore(ex);
			try {
				return withoutEmptyAddresses(InternetAddress.parseHeader(header, false));
			} catch (AddressException ex1) {
				CommonException.ignore(ex1);
				sessionFactory.info("Skip broken " + headerName + " address: " + header);
				return new Address[0];
			}
		}
	}

	/**
	 * Drops addresses whose address part is empty (e.g. from an empty token in the header).
	 */
	private static Address[] withoutEmptyAddresses(InternetAddress[] addresses) {
		// A header such as "a@x, ," can yield an entry whose address is empty; such entries are
		// dropped so they never become contacts.
		return Arrays.stream(addresses)
			.filter(address -> StringUtils.notEmpty(address.getAddress()))
			.toArray(Address[]::new);
	}

	/**
	 * Maps library recipient types to header names for the raw-header recovery; any other type
	 * falls back to its string form.
	 */
	private static String getRecipientHeaderName(jakarta.mail.Message.RecipientType type) {
		if (Objects.equals(type, jakarta.mail.Message.RecipientType.TO)) {
			return "To";
		}
		if (Objects.equals(type, jakarta.mail.Message.RecipientType.CC)) {
			return "Cc";
		}
		if (Objects.equals(type, jakarta.mail.Message.RecipientType.BCC)) {
			return "Bcc";
		}
		return type.toString();
	}

	/** Splits an address header on commas outside double quotes. */
	private static List<String> splitTopLevelAddresses(String header) {
		List<String> parts = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		for (char c : header.toCharArray()) {
			if (c == '"') {
				// The quote is kept in the token, so the lenient parser still sees the quoted
				// display name.
				inQuotes = !inQuotes;
				current.append(c);
			} else if ((c == ',') && (inQuotes == false)) {
				// Consecutive or leading commas produce empty tokens; callers skip tokens that are
				// blank after trimming.
				parts.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		// A trailing comma adds no empty final token.
		if (current.length() > 0) {
			parts.add(current.toString());
		}
		return parts;
	}

	/** One contact per address; a single From/Sender goes via {@link #toContact}. */
	private static List<Contact> toContacts(Address[] addresses) {
		// Always returns a mutable list, never null.
		if (Objects.isNull(addresses) || (addresses.length == 0)) {
			return new ArrayList<>();
		}
		List<Contact> list = new ArrayList<>(addresses.length);
		for (Address address : addresses) {
			// Each address is wrapped alone so that toContact's first-address rule picks exactly
			// that one; entries that are not InternetAddress are dropped.
			Contact c = toContact(new Address[]{address});
			if (Objects.nonNull(c)) {
				list.add(c);
			}
		}
		return list;
	}

	private static Contact toContact(Address[] addresses) {
		if (Objects.isNull(addresses) || (addresses.length == 0)) {
			return null;
		}
		// Only the first address is converted: for "a@x, b@y" the contact is a@x.
		if (addresses[0] instanceof InternetAddress ia) {
			EmailAddress email = new EmailAddress();
			email.setAddress(ia.getAddress());
			String personal = ia.getPersonal();
			if (StringUtils.notEmpty(personal)) {
				try {
					// RFC 2047 encoded words in the display name are decoded; if decoding throws,
					// the raw display name is kept.
					email.setName(MimeUtility.decodeText(personal));
				} catch (Exception ex) {
					CommonException.ignore(ex);
					email.setName(personal);
				}
			}
			Contact contact = new Contact();
			contact.setEmailAddress(email);
			return contact;
		}
		return null;
	}

	/**
	 * The {@code method} parameter (REQUEST/CANCEL/REPLY/...) of the message or of its first text/calendar part.
	 */
	private static String extractCalendarMethod(MimeMessage mime) throws MessagingException, IOException {
		// For a single-part calendar message, the method comes from the message's own
		// Content-Type.
		if (mime.isMimeType("text/calendar")) {
			return parseMethodParam(mime.getContentType());
		}
		if (mime.isMimeType("multipart/*")) {
			Object content = mime.getContent();
			if (content instanceof Multipart multipart) {
				return findCalendarMethodInMultipart(multipart, 0);
			}
		}
		return null;
	}

	private static String findCalendarMethodInMultipart(Multipart multipart, int depth)
		throws MessagingException, IOException {
		if (depth > MAX_MIME_NESTING_DEPTH) {
			return null;
		}
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			// The first text/calendar part in document order ends the search, even when it has no
			// method parameter and null comes back.
			if (part.isMimeType("text/calendar")) {
				return parseMethodParam(part.getContentType());
			}
			// A calendar part may sit in a nested multipart.
			if (part.isMimeType("multipart/*") && part.getContent() instanceof Multipart nested) {
				// A nested result is returned only when non-empty, so the search goes on past a
				// nested multipart with no calendar method.
				String method = findCalendarMethodInMultipart(nested, depth + 1);
				if (StringUtils.notEmpty(method)) {
					return method;
				}
			}
		}
		return null;
	}

	/** Token-parse of the {@code method} parameter (not a substring check). */
	private static String parseMethodParam(String contentType) {
		if (StringUtils.isEmpty(contentType)) {
			return null;
		}
		try {
			// Parses parameters as tokens: "text/calendar; method=REQUEST; charset=utf-8" gives
			// "REQUEST", and a quoted value comes back without its quotes.
			return new ContentType(contentType).getParameter("method");
		} catch (jakarta.mail.internet.ParseException ex) {
			CommonException.ignore(ex);
			return null;
		}
	}

	private static String extractContentId(String[] headers) {
		// Returns an empty string rather than null, so parts without a Content-ID get an empty
		// content id.
		if (headers == null) {
			return "";
		}
		for (String header : headers) {
			if (StringUtils.notEmpty(header)) {
				String v = header.trim();
				// Only the first non-empty header counts; "<img1@x>" becomes "img1@x", while a
				// value lacking either bracket is kept as trimmed.
				return (v.startsWith("<") && v.endsWith(">")) ? v.substring(1, v.length() - 1) : v;
			}
		}
		return "";
	}

	private static String decodeFilename(String raw) {
		// Null or empty gives an empty string, which callers test with isEmpty.
		if (StringUtils.isEmpty(raw)) {
			return "";
		}
		try {
			// Decodes RFC 2047 encoded words in file names; on a decoding error the raw name is
			// kept.
			return MimeUtility.decodeText(raw);
		} catch (Exception ex) {
			CommonException.ignore(ex);
			return raw;
		}
	}

}
