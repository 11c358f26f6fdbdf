/*
 * Backs up the channel messages of one team into a backup point. The channel rows of the point are
 * loaded first, with one message holder per channel, and that step decides whether the run is a
 * full scan or an incremental one. Messages are then pulled page by page from the team's
 * getAllMessages endpoint, filtered by last-modified time when a watermark is known, and saved in
 * byte-bounded batches as row plus blob. Each message is also recorded in its channel's holder,
 * and every holder is written as a pack blob at the end. The newest modification time seen is
 * stored as the watermark for the next run.
 */
package com.company.office365.teams.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.GateCriteria;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.BackupUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.RowWrapper;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.teams.dao.ChatMessageDao;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.office365.teams.util.ChatMessageHostedContentInliner;
import com.company.office365.teams.util.PublicImageDownloader;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.data.ExtendedInfo;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Fields are filled in one order: channelData and chatMessageHolderMap by prepareChannelData, then
 * holders, deferred replies and the newest timestamp while pages are processed, then everything is
 * read back at the end of backupItems, so an instance serves a single run.
 */
public class BulkBackupChatMessageHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {

    /**
     * Row column positions fed to the checksum; checksum uses them and the difference log in
     * getFilteredMessages uses them too, so changing them changes which edits count as
     * modifications.
     */
    public static final int[] CHAT_MESSAGE_CHECKSUM_INDEXES = new int[]{ChatMessageRow.EXTERNAL_ID_INDEX, ChatMessageRow.BODY_TEXT_INDEX, ChatMessageRow.CREATED_INDEX, ChatMessageRow.MODIFIED_INDEX, ChatMessageRow.DELETED_INDEX};
    /**
     * Whole-second UTC pattern with a literal Z; any fractional seconds of a formatted instant are
     * dropped.
     */
    private static final DateTimeFormatter UTC_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    /**
     * Used both as the page size requested from the endpoint and as the DAO page size when listing
     * rows of parent points.
     */
    private static final int COUNT_DOWNLOADED_CHAT_MESSAGES = 1000;
    private static final String HOSTED_CONTENT_MAX_SIZE_PROPERTY = "teamsHostedContentMaxSize";
    /**
     * Fallback for the per-image byte limit when the environment property is not set.
     */
    private static final long HOSTED_CONTENT_MAX_SIZE_DEFAULT = 10485760L;
    private static final String SAVE_BATCH_MAX_BYTES_PROPERTY = "teamsChatMessageSaveBatchBytes";
    /**
     * Fallback for the accumulated blob bytes that trigger a batch save when the environment
     * property is not set.
     */
    private static final long SAVE_BATCH_MAX_BYTES_DEFAULT = 67108864L;
    /**
     * Header sent with every hosted-content request, always with the value below.
     */
    private static final String CONSISTENCY_LEVEL_HEADER = "ConsistencyLevel";
    private static final String CONSISTENCY_LEVEL_EVENTUAL = "eventual";

    private final PointRow pointRow;

    private final TeamRow teamRow;

    /**
     * Keyed by channel external id; a message is kept only when its channel identity id is a key
     * here, so deleted channels drop their messages.
     */
    private final Map<String, ChannelRow> channelData = new HashMap<>();
    /**
     * Same keys as channelData; a null value means no pack was found for the channel, but after
     * prepareChannelData returns every value is non-null on both the full and incremental paths.
     */
    private final Map<String, ChatMessageHolder> chatMessageHolderMap = new HashMap<>();

    /**
     * Replies whose parent was not yet in the holder when they arrived; they are added to their
     * holders after all pages are downloaded, when the parent may have come in a later page.
     */
    private final List<ChatMessage> notHolderedReplies = new ArrayList<>();

    /**
     * Lower bound of the download filter, and later the value persisted as the watermark; null
     * means no filter and a full scan.
     */
    private String lastModifiedDateTime;

    /**
     * Largest lastModifiedDateTime among all downloaded messages, including ones skipped as events
     * or unknown channels.
     */
    private Timestamp newestLastModifiedDateTime = null;

    /** Running totals of hosted content handling, reported in one line per run. */
    private long hostedContentInlined;
    private long hostedContentFailed;

    public BulkBackupChatMessageHandler(PointRow pointRow, TeamRow teamRow) {
        this.pointRow = pointRow;
        this.teamRow = teamRow;
    }

    @Override
    protected void voidHandle() {
        // started and finished bracket the whole run; finished sits in finally so it runs even
        // when the backup throws.
        getSessionFactory().info("Using the Teams export API to process channel messages!");
        getSessionFactory().getDetailedChatMessages().started();
        try {
            // Any throwable from the transactional run, including errors, is rethrown wrapped by
            // CommonException.build.
            TransactionalProvider.wrap(this::backupItems, getSessionFactory());
        } catch (Throwable th) {
            throw CommonException.build(th);
        } finally {
            getSessionFactory().getDetailedChatMessages().finished();
        }
    }

    private void backupItems() {
        getSessionFactory().isAborted();

        // The repository kind is asked for again later; here it only decides whether the thread's
        // transaction is marked active through Spring's synchronization manager.
        boolean isSaasRepo = ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory());

        if (isSaasRepo) {
            TransactionSynchronizationManager.setActualTransactionActive(true);
        }

        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, getSessionFactory().getDaoFactory().getChatMessageDao());
        lastModifiedDateTime = OutlookUtil.getLastModified(getSessionFactory(), pointRow, teamRow.getId());

        // Must run before downloading, because it fills the channel maps that decide which
        // messages are kept and sets the filter bound.
        boolean fullScan = prepareChannelData();

        downloadChatMessages();

        // Deferred replies are added without a parent check now; a reply whose channel has no
        // holder is dropped.
        for (ChatMessage chatMessage : notHolderedReplies) {
            ChatMessageHolder holder = chatMessageHolderMap.get(chatMessage.getChannelIdentity().getChannelId());
            if (holder != null) {
                holder.addChatMessage(chatMessage);
            }
        }

        // Each holder is paired with its ChannelRow through the shared external id key, then saved
        // as one pack blob.
        for (Map.Entry<String, ChatMessageHolder> entry : chatMessageHolderMap.entrySet()) {
            ChannelRow channelRow = channelData.get(entry.getKey());
            saveChatMessageHolder(channelRow, entry.getValue());
        }

        // The watermark becomes the newest message time seen, truncated to whole seconds; with no
        // messages downloaded it keeps the value from prepareChannelData, which is null after a
        // full scan.
        if (newestLastModifiedDateTime != null) {
            lastModifiedDateTime = UTC_DATE_TIME_FORMATTER.format(newestLastModifiedDateTime.toInstant());
        }

        // The summary line is logged only when at least one image was inlined or failed.
        if (hostedContentInlined + hostedContentFailed > 0L) {
            getSessionFactory().info("Images in chat messages: stored inline {}, not stored {}",
                    hostedContentInlined, hostedContentFailed);
        }

        // Stored as team id and timestamp joined by a pipe, so nothing is saved when the run ended
        // without any watermark.
        if (lastModifiedDateTime != null) {
            getSessionFactory().getDaoFactory().getPointAttributeDao().save(RepositoryUtil.createStringPointAttribute(getSessionFactory(), pointRow,
                    AttributeCode.DELTA_BY_LAST_MODIFIED, String.join("|", teamRow.getId(), lastModifiedDateTime)));
        }

        // Unchanged blobs of parent points are reported only on an incremental, non-full-scan run
        // to a stream repository of synthetic type; all four conditions must hold.
        if (!fullScan
                && Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)
                && ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())
                && BackupUtil.isSyntheticType(getSessionFactory())) {
            List<String> parentPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());
            notifyNotChangedChatMessageBlobs(parentPointIds);
        }
    }

    /**
     * Pages through chat message rows of the given parent points and reports each one, except rows
     * of this point or with DELETE status, as not changed, counting each as processed.
     */
    private void notifyNotChangedChatMessageBlobs(List<String> pointIds) {
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0)
                .setLimit(COUNT_DOWNLOADED_CHAT_MESSAGES);

        // Filter built on the status and point id columns, with the status condition and the list of
        // point ids; the same filter object is reused for every page.
        ChatMessageRow chatMessageRowFilter = new ChatMessageRow();
        chatMessageRowFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        chatMessageRowFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, pointIds);

        List<ChatMessageRow> chatMessageRows;
        // Paging stops at the first empty page; the offset grows by the limit each time, for
        // example 0, 1000, 2000.
        do {
            chatMessageRows = getSessionFactory().getDaoFactory().getChatMessageDao().getRecursive(chatMessageRowFilter, daoCriteriaBuilder);
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit());
            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                // Rows already owned by the current point were written in this run, so reporting
                // them again would duplicate them.
                if (Objects.equals(chatMessageRow.getPointId(), pointRow.getId()) || Objects.equals(chatMessageRow.getStatus(), Status.DELETE)) {
                    continue;
                }
                getSessionFactory().getPipeProvider().fileNotChanged(chatMessageRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
                getSessionFactory().getDetailedChatMessages().getProcessedCount().incrementAndGet();
            }
        } while (!chatMessageRows.isEmpty());
    }

    /**
     * Loads every channel row of the point, 100 per page, keeping non-deleted ones, and returns
     * whether the run must be a full scan. A FULL point is always a full scan; an incremental one
     * falls back to a full scan when any channel lacks its last full pack or when no watermark can
     * be read.
     */
    private boolean prepareChannelData() {
        boolean fullScan = Objects.equals(pointRow.getType(), BackupType.FULL);
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOffset(0).setLimit(100);
        List<ChannelRow> channelRows;
        do {
            // The offset is advanced before the rows are handled and paging ends on an empty page,
            // so a channel count of 250 takes pages at 0, 100, 200 and 300.
            channelRows = getSessionFactory().getDaoFactory().getChannelDao().getRecursiveFull(pointRow, daoCriteriaBuilder.build());
            getSessionFactory().debug("Received {} channel rows", channelRows.size());
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset() + daoCriteriaBuilder.getLimit());
            for (ChannelRow channelRow : channelRows) {
                if (Objects.equals(channelRow.getStatus(), Status.DELETE)) {
                    getSessionFactory().info("Skip deleted channel row: \"{}\"", channelRow);
                    continue;
                }
                getSessionFactory().debug("Will be processed channel \"{}\" => \"{}\"",
                        channelRow.getDisplayName(),
                        channelRow.getExternalId());
                channelData.put(channelRow.getExternalId(), channelRow);

                ChatMessageHolder chatMessageHolder = null;
                // Once fullScan turns true, later channels skip the pack lookup; their null
                // holders are replaced below anyway.
                if (!fullScan) {
                    chatMessageHolder = TeamsUtil.findLastFullMessagePack(getSessionFactory(), pointRow, channelRow);
                    if (chatMessageHolder == null) {
                        getSessionFactory().info("Last full pack of chat messages not found for channel \"{}\". Will do full scan.", channelRow.getExternalId());
                        // A single channel without a pack forces a full scan for every channel of
                        // the team, since a single filtered download serves all channels.
                        fullScan = true;
                    }
                }

                chatMessageHolderMap.put(channelRow.getExternalId(), chatMessageHolder);
            }
        } while (!channelRows.isEmpty());

        if (!fullScan) {
            // Overwrites the value read earlier in backupItems with a normalized one.
            lastModifiedDateTime = getLastModifiedDate();
            if (StringUtils.isEmpty(lastModifiedDateTime)) {
                getSessionFactory().info("Last modified date time not found. Will do full scan.");
                fullScan = true;
            } else {
                getSessionFactory().info("Last modified date time: {}", lastModifiedDateTime);
            }
        }

        if (fullScan) {
            // Each channel starts from an empty holder; put on existing keys does not change the
            // map's structure, so replacing values during forEach is allowed.
            chatMessageHolderMap.forEach((channelExternalId, holder) -> chatMessageHolderMap.put(channelExternalId, new ChatMessageHolder()));
            lastModifiedDateTime = null;
        }

        return fullScan;
    }

    /**
     * Reads the stored watermark and normalizes it to ISO instant form, or returns null when it is
     * missing or cannot be parsed. A value ending in Z is taken as UTC; a value without a zone is
     * read as seconds-precision local time in the system default zone and converted to UTC.
     */
    private String getLastModifiedDate() {
        String ts = OutlookUtil.getLastModified(getSessionFactory(), pointRow, teamRow.getId());
        if (StringUtils.isEmpty(ts)) {
            return null;
        }
        try {
            if (ts.endsWith("Z")) {
                Instant instant = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(ts));
                return DateTimeFormatter.ISO_INSTANT.format(instant);
            } else {
                LocalDateTime ldt = java.time.LocalDateTime.parse(ts, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
                Instant instant = ldt.atZone(ZoneId.systemDefault()).toInstant();
                return DateTimeFormatter.ISO_INSTANT.format(instant);
            }
        } catch (Exception ex) {
            // A parse failure is only logged; the null result makes prepareChannelData switch to a
            // full scan.
            getSessionFactory().warn("Failed to parse lastModified '{}': {}", ts, ex.getMessage());
            return null;
        }
    }

    /**
     * Streams every page of the team's channel messages through the chat message gate and hands
     * each non-empty page to processChatMessageItems.
     */
    private void downloadChatMessages() {
        long start = DatetimeUtils.nowMillis();

        GateCriteria gateCriteria = Office365Util.createCriteriaV1(String.join("/", "teams", teamRow.getExternalId(), "channels", "getAllMessages"))
                .setParam("$top", COUNT_DOWNLOADED_CHAT_MESSAGES)
                .setParam("model", "B");
        // Without a watermark no filter is sent and all messages are fetched.
        if (!StringUtils.isEmpty(lastModifiedDateTime)) {
            // The upper bound is one day ahead of now, so messages modified up to the moment of
            // the request fall inside the range.
            Instant tomorrow = Instant.now().plusMillis(Constants.MILLIS_IN_DAY);
            String maxLastModifiedDateTime = UTC_DATE_TIME_FORMATTER.format(tomorrow);

            String filter = String.format("lastModifiedDateTime gt %s and lastModifiedDateTime lt %s",
                    lastModifiedDateTime,
                    maxLastModifiedDateTime);

            // Single quotes are stripped from the whole filter string, so neither bound is sent
            // quoted.
            filter = filter.replace("'", "");
            gateCriteria.setParam("$filter", filter);
        }

        IteratorGate<ChatMessage> iteratorGate = getSessionFactory().getGateFactory().getChatMessageGate().bind(gateCriteria);
        while (iteratorGate.hasNext()) {
            List<ChatMessage> messages = iteratorGate.next();
            // An empty page is skipped without ending the loop; only hasNext decides when paging
            // stops.
            if (messages.isEmpty()) {
                continue;
            }
            processChatMessageItems(messages);
        }

        getSessionFactory().debugElapsed(start, "Bulk download chat messages");
    }

    /**
     * Converts one page of messages into rows and blobs and saves them in batches whose blob bytes
     * reach the configured limit. With a limit of 100 and blobs of 60, 50 and 30 bytes, the first
     * two are saved together once the total hits 110, and the third goes in the final save after
     * the loop.
     */
    private void processChatMessageItems(List<ChatMessage> messages) {
        List<RowWrapper<ChatMessageRow>> wrappers = new ArrayList<>();
        long maxBatchBytes = saveBatchMaxBytes();
        long batchBytes = 0L;
        long countChatMessages = 0;
        for (ChatMessage chatMessage : messages) {
            // Runs before the skip checks, so skipped messages still advance the watermark.
            updateNewestLastModifiedDateTime(chatMessage.getLastModifiedDateTime());
            if (TeamsUtil.isSystemEvent(chatMessage)
                    || TeamsUtil.isMeetingEvent(chatMessage)
                    || !TeamsUtil.isNeedToBackupChatMessage(chatMessage)
                    || !channelData.containsKey(chatMessage.getChannelIdentity().getChannelId())
            ) {
                continue;
            }

            // Inlining comes first so the converted row and blob can use the rewritten body; it
            // returns null when the body is left as it is.
            String storedBody = inlineHostedContent(chatMessage);
            // The holder keeps this same ChatMessage object with its original body;
            // cleanDataAndGetBytes restores every field it touches, which keeps the later pack
            // blob intact.
            addToChatMessageHolder(chatMessage);

            ChannelRow channel = channelData.get(chatMessage.getChannelIdentity().getChannelId());
            RowWrapper<ChatMessageRow> wrapper = convertChatMessage(channel.getId(), chatMessage, storedBody);
            wrappers.add(wrapper);
            batchBytes += wrapper.getBlob().length;
            // Only top-level messages are counted as discovered and processed; replies are saved
            // but not counted here.
            if (StringUtils.isEmpty(chatMessage.getReplyToId())) {
                countChatMessages++;
            }

            // The check runs after adding, so a batch can exceed the limit by up to one message,
            // and a single blob above the limit is saved alone.
            if (batchBytes >= maxBatchBytes) {
                saveChatMessageItems(wrappers);
                wrappers = new ArrayList<>();
                batchBytes = 0L;
            }
        }

        getSessionFactory().getDetailedChatMessages().getDiscoveredCount().addAndGet(countChatMessages);
        getSessionFactory().getDetailedChatMessages().getProcessedCount().addAndGet(countChatMessages);

        // The final save is skipped when the last flush left nothing.
        if (wrappers.isEmpty()) {
            return;
        }

        saveChatMessageItems(wrappers);
    }

    /**
     * Read on every call, so a change to the property takes effect with the next page.
     */
    private static long saveBatchMaxBytes() {
        return ApplicationContextProvider.getLongEnvironmentProperty(SAVE_BATCH_MAX_BYTES_PROPERTY,
                SAVE_BATCH_MAX_BYTES_DEFAULT);
    }

    /**
     * Builds the row from the message through the conversion service, fills in ids, the owning
     * channel and point and ACTIVE status, then computes the checksum over the finished row and
     * attaches the serialized blob.
     */
    private RowWrapper<ChatMessageRow> convertChatMessage(String channelId,
                                                          ChatMessage chatMessage,
                                                          String storedBody) {
        ChatMessageRow row = ApplicationContextProvider.getConversionService().convert(chatMessage, ChatMessageRow.class);
        TeamsUtil.correctAuthorName(getSessionFactory(), chatMessage, row);

        row.generateId(getSessionFactory());
        row.setReplyToExternalId(chatMessage.getReplyToId());
        row.setChannelId(channelId);
        row.setPointId(pointRow.getId());
        row.setStatus(Status.ACTIVE);

        // The checksum needs the row's columns already set, so it comes after the setters above.
        row.setChecksum(checksum(row, chatMessage.getBody() != null ? chatMessage.getBody().getContent() : null, storedBody));

        RowWrapper<ChatMessageRow> wrapper = new RowWrapper<>();
        wrapper.setRow(row);
        byte[] blob = cleanDataAndGetBytes(chatMessage, storedBody);
        wrapper.setBlob(blob);
        return wrapper;
    }

    /**
     * Checksum of the row columns; when the message body has hosted content, the stored
     * (or else the original) body is included as well.
     */
    static String checksum(ChatMessageRow row,
                           String originalBody,
                           String storedBody) {
        // Takes the row values at CHAT_MESSAGE_CHECKSUM_INDEXES; when the original body holds
        // hosted content, a checksum of the stored body is appended, or of the original body when
        // nothing was rewritten, so a different inlining result changes the row checksum.
        var values = RowUtils.convertRowToObjectList(row, BulkBackupChatMessageHandler.CHAT_MESSAGE_CHECKSUM_INDEXES);
        if (ChatMessageHostedContentInliner.hasHostedContent(originalBody)) {
            values.add(RowUtils.checksum(Collections.singletonList(storedBody != null ? storedBody : originalBody)));
        }
        return RowUtils.checksum(values);
    }

    /**
     * Clean data and get bytes of clean data.
     *
     * @param chatMessage chat message
     * @param storedBody body to serialize instead of the original one, or null to keep it
     * @return bytes of clean data
     */
    private byte[] cleanDataAndGetBytes(ChatMessage chatMessage, String storedBody) {
        // Saves the fields that are blanked or swapped so they can be put back after
        // serialization.
        String id = chatMessage.getId();
        List<ChatMessage> replies = chatMessage.getReplies();
        String body = chatMessage.getBody() != null ? chatMessage.getBody().getContent() : null;
        // The id and replies are left out of the blob.
        chatMessage.setId(null);
        chatMessage.setReplies(new ArrayList<>());
        if (storedBody != null) {
            // storedBody is only non-null when inlineHostedContent found a body, so getBody() is
            // non-null here.
            chatMessage.getBody().setContent(storedBody);
        }

        try {
            return ByteUtils.bytes(chatMessage);
        } finally {
            // Restored in finally so the message held by the holder stays whole even if
            // serialization throws.
            chatMessage.setId(id);
            chatMessage.setReplies(replies);
            if (storedBody != null) {
                chatMessage.getBody().setContent(body);
            }
        }
    }

    /**
     * Inlines the hosted images of the message body.
     * @return content to keep, or null when nothing changed
     */
    private String inlineHostedContent(ChatMessage chatMessage) {
        // Messages without a body or flagged deleted are never inlined.
        if (chatMessage.getBody() == null || TeamsUtil.hasChatMessageDeletedStatus(chatMessage)) {
            return null;
        }
        if (!ChatMessageHostedContentInliner.hasHostedContent(chatMessage.getBody().getContent())) {
            return null;
        }
        // Hosted images are fetched through the gate under the given API version and path; other
        // image URLs go through the public downloader. Both paths return an Outcome that the
        // inliner turns into inline content or a failure.
        ChatMessageHostedContentInliner.Result result = ChatMessageHostedContentInliner.inline(
                chatMessage.getBody().getContent(),
                ChatMessageHostedContentInliner.Downloader.of(
                        (apiVersion, graphPath) -> downloadHostedContent(chatMessage, apiVersion, graphPath),
                        url -> downloadExternalImage(chatMessage, url)));
        // Public images inlined count with hosted ones; the totals feed the summary line in
        // backupItems.
        hostedContentInlined += result.getInlined() + result.getInlinedExternal();
        hostedContentFailed += result.getFailed();
        result.getFailures().forEach(failure -> reportHostedContentFailure(chatMessage, failure));
        // Returning null when nothing changed makes callers keep the original body and checksum
        // the original body.
        return result.isChanged() ? result.getContent() : null;
    }

    /**
     * Logs a failed image and adds a warning notification with the team/channel location, the
     * message id, its author and text, and whether a public link was kept.
     */
    private void reportHostedContentFailure(ChatMessage chatMessage,
                                            ChatMessageHostedContentInliner.Failure failure) {
        // A missing channel identity leaves the channel part empty; a channel not in channelData
        // falls back to its raw id.
        String channelId = Objects.nonNull(chatMessage.getChannelIdentity())
                ? chatMessage.getChannelIdentity().getChannelId() : null;
        ChannelRow channelRow = Objects.nonNull(channelId) ? channelData.get(channelId) : null;
        // Identify the chat by team and channel display names.
        String location = String.join("/", CommonUtils.valueOrEmpty(teamRow.getDisplayName()),
                Objects.nonNull(channelRow) ? CommonUtils.valueOrEmpty(channelRow.getDisplayName()) : CommonUtils.valueOrEmpty(channelId));
        // The description differs only in whether the public URL was kept as a link in the body.
        String description = failure.isPublicUrlKept()
                ? "Image could not be downloaded and is kept as a link to "
                    + failure.getPublicUrl() + " (" + failure.getError() + ")"
                : "Image could not be downloaded (" + failure.getError() + ")";
        // Warning (not error): the chat message itself is still backed up.
        getSessionFactory().warn("Chat message \"{}\" in {}: {}; hosted content {}",
                chatMessage.getId(), location, description, failure.getGraphPath());
        getSessionFactory().addWarning(NotificationService.ID.error483, new ExtendedInfo()
                .setLocation(location)
                .setInternalId(chatMessage.getId())
                .setDateTime(DateTime.now())
                .setSourceObject(TeamsUtil.getChatMessageAuthorName(chatMessage) + ": "
                        + TeamsUtil.getBodyAsText(chatMessage))
                .setSystemErrorCode(NotificationService.ID.error483.name())
                .setErrorDescription(description));
    }

    /**
     * Builds the request for one hosted item, using the beta criteria only when the version is
     * exactly "beta" and v1 for anything else, with a one-minute read timeout, then downloads it
     * bounded by the size limit.
     */
    private ChatMessageHostedContentInliner.Outcome downloadHostedContent(ChatMessage chatMessage,
                                                                          String apiVersion,
                                                                          String graphPath) {
        GateCriteria criteria = (Objects.equals("beta", apiVersion)
                ? Office365Util.createCriteriaBeta(graphPath) : Office365Util.createCriteriaV1(graphPath))
                .setHeader("Accept", "*/*")
                .setHeader(CONSISTENCY_LEVEL_HEADER, CONSISTENCY_LEVEL_EVENTUAL)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE);
        return downloadImage(chatMessage, criteria, graphPath);
    }

    private ChatMessageHostedContentInliner.Outcome downloadExternalImage(ChatMessage chatMessage,
                                                                          String url) {
        // The same size limit applies to public images as to hosted ones; a failure is only logged
        // here and passed back to the inliner.
        ChatMessageHostedContentInliner.Outcome outcome =
                PublicImageDownloader.download(url, hostedContentMaxSize());
        if (!outcome.isOk()) {
            getSessionFactory().info("Cannot download public image of chat message \"{}\" ({}): {}",
                    chatMessage.getId(), url, outcome.getError());
        }
        return outcome;
    }

    /**
     * Read on every download, so each image sees the current property value.
     */
    private static long hostedContentMaxSize() {
        return ApplicationContextProvider.getLongEnvironmentProperty(HOSTED_CONTENT_MAX_SIZE_PROPERTY,
                HOSTED_CONTENT_MAX_SIZE_DEFAULT);
    }

    /**
     * Fetches one image as a stream and turns each failure into a failed Outcome instead of
     * throwing, so one bad image never stops the message from being saved. Gate exceptions, a null
     * response, a status other than 200, a null body, an oversized body and read errors each yield
     * a distinct error text.
     */
    private ChatMessageHostedContentInliner.Outcome downloadImage(ChatMessage chatMessage,
                                                                  GateCriteria criteria,
                                                                  String source) {
        // The body of the response is streamed and read into memory up to the size limit only.
        long maxSize = hostedContentMaxSize();
        ResponseEntity<InputStream> response;
        try {
            response = getSessionFactory().getGateFactory().getChatMessageGate()
                    .get(criteria, new ParameterizedTypeReference<InputStream>() {}, true);
        } catch (CommonException ex) {
            getSessionFactory().info("Cannot download image of chat message \"{}\" ({}): {}",
                    chatMessage.getId(), source, ex.getMessage());
            return ChatMessageHostedContentInliner.Outcome.failed(ex.getMessage());
        }
        // A null response returns before the stream is opened.
        if (Objects.isNull(response)) {
            return ChatMessageHostedContentInliner.Outcome.failed("no response");
        }
        // try-with-resources closes the body on every path; a null stream is allowed as a resource
        // and is simply not closed.
        try (InputStream is = response.getBody()) {
            if (!Objects.equals(response.getStatusCode(), HttpStatus.OK) || Objects.isNull(is)) {
                getSessionFactory().info("Cannot download image of chat message \"{}\" ({}): HTTP {}",
                        chatMessage.getId(), source, response.getStatusCode().value());
                return ChatMessageHostedContentInliner.Outcome.failed("HTTP " + response.getStatusCode().value());
            }
            // A null result means the body was larger than maxSize bytes.
            byte[] bytes = PublicImageDownloader.readBounded(is, maxSize);
            if (bytes == null) {
                getSessionFactory().info("Skip image of chat message \"{}\" ({}): larger than {} bytes",
                        chatMessage.getId(), source, maxSize);
                return ChatMessageHostedContentInliner.Outcome.failed(
                        "larger than " + maxSize + " bytes");
            }
            // The content type is passed on as text, or null when the response has none.
            MediaType contentType = response.getHeaders().getContentType();
            return ChatMessageHostedContentInliner.Outcome.ok(new ChatMessageHostedContentInliner.Content(
                    bytes, Objects.nonNull(contentType) ? contentType.toString() : null));
        } catch (IOException ex) {
            getSessionFactory().info("Cannot read image of chat message \"{}\" ({}): {}",
                    chatMessage.getId(), source, ex.getMessage());
            return ChatMessageHostedContentInliner.Outcome.failed(ex.getMessage());
        }
    }

    /**
     * Adds a message to its channel's holder, deferring a reply whose parent the holder does not
     * yet contain; messages of a channel with no holder are ignored.
     */
    private void addToChatMessageHolder(ChatMessage chatMessage) {
        ChatMessageHolder holder = chatMessageHolderMap.get(chatMessage.getChannelIdentity().getChannelId());
        if (holder == null) {
            return;
        }

        // A top-level message, or a reply whose parent is present, goes straight into the holder.
        if (chatMessage.getReplyToId() != null && !holder.existParentMessage(chatMessage.getReplyToId())) {
            notHolderedReplies.add(chatMessage);
        } else {
            holder.addChatMessage(chatMessage);
        }
    }

    /**
     * Saves one batch after filtering: each blob is written first, then all rows in one bulk
     * insert, then the saved count and both size totals grow by what was actually written.
     */
    private void saveChatMessageItems(List<RowWrapper<ChatMessageRow>> wrappers) {
        long start = DatetimeUtils.nowMillis();

        // On incremental runs this can drop rows or mark them modified; on full runs the list
        // comes back unchanged.
        wrappers = getFilteredMessages(wrappers);

        if (wrappers.isEmpty()) {
            return;
        }

        // Blobs are written one by one before the bulk row insert.
        for (RowWrapper<ChatMessageRow> wrapper : wrappers) {
            getSessionFactory().getDaoFactory().getFileDao().save(wrapper.getBlob(), pointRow, wrapper.getRow(),
                    BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
        }
        // Bulk insert all rows at once.
        getSessionFactory().getDaoFactory().getChatMessageDao()
                .saveTotal(wrappers.stream().map(RowWrapper::getRow).collect(Collectors.toList()));
        // Counts every saved row, replies included, unlike the discovered and processed counts.
        getSessionFactory().getDetailedChatMessages().getSavedCount().addAndGet(wrappers.size());
        // Sizes cover only rows that survived filtering, so skipped unchanged messages add no
        // bytes.
        long processedSize = wrappers.stream().mapToLong(n -> n.getBlob().length).sum();
        getSessionFactory().getTotalSize().addAndGet(processedSize);
        getSessionFactory().getProcessedSize().addAndGet(processedSize);

        getSessionFactory().elapsed(start, "Save \"%s\" chat messages!", wrappers.size());
    }

    /**
     * Incremental handling: skip rows whose checksum matches an existing DB row (no-op
     * on DB), and links for reused blobs in stream.
     */
    private List<RowWrapper<ChatMessageRow>> getFilteredMessages(List<RowWrapper<ChatMessageRow>> wrappers) {
        // Any other point type returns the list unchanged.
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            ChatMessageDao chatMessageDao = getSessionFactory().getDaoFactory().getChatMessageDao();

            // Existing rows are looked up by the external ids of this batch only.
            List<ChatMessageRow> existRows = chatMessageDao.getTempLastSavepoint(wrappers.stream()
                    .map(RowWrapper::getRow)
                    .map(ChatMessageRow::getExternalId)
                    .collect(Collectors.toList()));
            getSessionFactory().info("Found \"{}\" chat messages!", existRows.size());

            // Deleted existing rows take no part in matching, so a message matching only a deleted
            // row is saved as new.
            existRows.removeIf(n -> Objects.equals(n.getStatus(), Status.DELETE));
            getSessionFactory().info("Filtered result \"{}\" chat messages!", existRows.size());

            // Stream repositories drop rows that match an existing row by checksum within the
            // same channel, reporting them as not changed on synthetic backups; SaaS drops matches
            // by checksum without the channel check; any other repository type throws.
            if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
                Iterator<RowWrapper<ChatMessageRow>> iterator = wrappers.iterator();
                while (iterator.hasNext()) {
                    RowWrapper<ChatMessageRow> wrapper = iterator.next();
                    ChatMessageRow existedRow = RowUtils.search(existRows, wrapper.getRow(), new int[]{ChatMessageRow.CHECKSUM_INDEX});
                    // The channel check means a message moved to another channel is still saved.
                    if (existedRow != null && Objects.equals(existedRow.getChannelId(), wrapper.getRow().getChannelId())) {
                        if (BackupUtil.isSyntheticType(getSessionFactory())) {
                            getSessionFactory().getPipeProvider().fileNotChanged(wrapper.getRow(), pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
                        }
                        iterator.remove();
                    }
                }
            } else if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                wrappers.removeIf(n -> RowUtils.contains(existRows, n.getRow(), new int[]{ChatMessageRow.CHECKSUM_INDEX}));
            } else {
                throw CommonException.unsupported("type of repo. Expected SaaS or Stream.");
            }

            getSessionFactory().info("Different checksum \"{}\" chat messages!", wrappers.size());
            OutlookUtil.showDifference(getSessionFactory(), getSessionFactory().getDaoFactory().getChatMessageDao(), existRows, wrappers, CHAT_MESSAGE_CHECKSUM_INDEXES, ChatMessageRow.EXTERNAL_ID_INDEX);

            // Rows kept after filtering that match an existing row by external id are marked MODIFY
            // instead of ACTIVE.
            wrappers.forEach(n -> {
                if (RowUtils.contains(existRows, n.getRow(), new int[]{ChatMessageRow.EXTERNAL_ID_INDEX})) {
                    n.getRow().setStatus(Status.MODIFY);
                }
            });

            // Every non-deleted existing row found for this batch is removed from the temporary
            // savepoint, whether it matched or not.
            chatMessageDao.deleteTempLastSavepoint(existRows.stream().map(ChatMessageRow::getId).collect(Collectors.toList()));
        }
        return wrappers;
    }

    /**
     * Keeps the maximum timestamp seen; null timestamps are ignored, and equal ones leave the
     * current value.
     */
    private void updateNewestLastModifiedDateTime(Timestamp timestamp) {
        if (timestamp == null) {
            return;
        }

        if (newestLastModifiedDateTime == null || timestamp.compareTo(newestLastModifiedDateTime) > 0) {
            newestLastModifiedDateTime = timestamp;
        }
    }

    /**
     * Serialize the in-memory chat-message holder of the channel as a single pack blob.
     */
    private void saveChatMessageHolder(ChannelRow channelRow, ChatMessageHolder chatMessageHolder) {
        // A null holder is skipped; the pack blob is attached to the channel's metadata row for
        // this point.
        if (chatMessageHolder != null) {
            ChannelMetadataRow channelMetadataRow = getSessionFactory().getDaoFactory()
                    .getChannelMetadataDao().get(pointRow, channelRow);
            getSessionFactory().getDaoFactory().getFileDao().save(ByteUtils.bytes(chatMessageHolder), pointRow,
                    channelMetadataRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
        }
    }
}
