/*
 * Rebuilds one channel's saved chat messages from a recovery point into a single HTML file,
 * uploads it to the target team's channel folder, shares it and pins the link as a website tab in
 * the target channel. voidHandle resolves the savepoint and its point id list and creates the temp
 * file. recoveryMessageAsHTMLFile then writes a header and takes messages from one of three
 * sources: the packed holder blob, paged database rows, or the selected root ids. It writes a
 * footer, uploads the file, looks up the uploaded item, creates a link and adds the tab. pointRow,
 * allPointIds and file are set in voidHandle before any other method reads them, and every HTML
 * fragment is appended to that one file.
 */
package com.company.office365.teams.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.core.worker.data.Chunk;
import com.company.office365.onedrive.gate.model.item.CreateSharingLinkRequest;
import com.company.office365.onedrive.gate.model.item.CreateSharingLinkResponse;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.UploadItemRequest;
import com.company.office365.onedrive.gate.model.item.UploadRequest;
import com.company.office365.outlook.gate.model.item.ODataType;
import com.company.office365.outlook.gate.model.item.UploadSessionResponse;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.TeamsGateFactory;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.teams.gate.model.TeamsTabConfiguration;
import com.company.office365.teams.util.ChatMessageInHtmlBuilder;
import com.company.office365.teams.util.TeamsUtil;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.http.HttpMethod;

/**
 * The session factory supplies the DAOs, gates, logging and processed counters used throughout;
 * the constructor that is called decides whether all messages or only selected ones are restored.
 */
public class RecoveryChatMessageHandler extends AbstractVoidHandler<TeamsSessionFactory<?, ?>> {
    /**
     * Used both for the temp file suffix and for the uploaded file name, so the stored file keeps
     * the same extension.
     */
    public static final String HTML_TEMPLATE_SUFFIX = ".html";

    private final String targetTeamEid;
    private final String targetChannelEid;
    private final ChannelRow sourceChannelRow;
    private final TeamRow sourceTeamRow;
    /**
     * Null until voidHandle runs; the read and query methods depend on these three fields.
     */
    private PointRow pointRow;
    private List<String> allPointIds;
    private File file;
    /**
     * True only with the first constructor; the second supplies messageIds and switches to the
     * selected-messages path.
     */
    private boolean restoreAll = true;
    private Set<String> messageIds = new HashSet<>();
    /**
     * Top-level messages are sorted newest first, while replies under each message are sorted
     * oldest first.
     */
    private final Comparator<ChatMessage> chatMessageComparator =
            Comparator.comparing(ChatMessage::getCreatedDateTime, Comparator.reverseOrder());
    private final Comparator<ChatMessage> repliesComparator =
            Comparator.comparing(ChatMessage::getCreatedDateTime, Comparator.naturalOrder());

    public RecoveryChatMessageHandler(
            TeamRow sourceTeamRow,
            ChannelRow sourceChannelRow,
            String targetTeamEid,
            String targetChannelEid
    ) {
        this.targetTeamEid = targetTeamEid;
        this.targetChannelEid = targetChannelEid;
        this.sourceTeamRow = sourceTeamRow;
        this.sourceChannelRow = sourceChannelRow;
    }

    /**
     * Each id in messageIds is looked up as a chat message row id and restored with its replies.
     */
    public RecoveryChatMessageHandler(TeamRow sourceTeamRow,
                                      ChannelRow sourceChannelRow,
                                      Set<String> messageIds,
                                      String targetTeamEid,
                                      String targetChannelEid) {
        this.targetTeamEid = targetTeamEid;
        this.targetChannelEid = targetChannelEid;
        this.messageIds = messageIds;
        this.sourceTeamRow = sourceTeamRow;
        this.sourceChannelRow = sourceChannelRow;
        this.restoreAll = false;
    }

    @Override
    protected void voidHandle() {
        // One timestamp feeds both the file header and the tab name, so the two match.
        Timestamp now = DatetimeUtils.now();
        pointRow = RepositoryUtil.getSourceSavepoint(getSessionFactory());
        // The returned id list becomes a filter value in every database query for messages and
        // replies.
        allPointIds = getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(pointRow.getId());

        // The channel row id in the prefix keeps temp files of different channels apart.
        String tmpFilePrefix = "channel_messages_"
                + sourceChannelRow.getId()
                + "_";
        try {
            file = FileUtils.createTempFile(tmpFilePrefix, HTML_TEMPLATE_SUFFIX);

            recoveryMessageAsHTMLFile(now);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private void recoveryMessageAsHTMLFile(Timestamp now) {
        // Every addToHtml call appends, so the header must be written before any message.
        addToHtml(ChatMessageInHtmlBuilder.generateMessageFileHeader(sourceTeamRow.getDisplayName(), sourceChannelRow.getDisplayName(), now));

        boolean someChatMessagesWereRestored;
        if (restoreAll) {
            ChatMessageHolder holder = TeamsUtil.loadChatMessageHolder(getSessionFactory(), pointRow, sourceChannelRow);
            if (holder != null) {
                getSessionFactory().info("Will run recovery with read pack messages");
                someChatMessagesWereRestored = readAndAddAllMessagesFromBlob(holder);
            } else {
                getSessionFactory().info("Will run recovery with read a separate messages");
                getSessionFactory().info("");
                someChatMessagesWereRestored = readAndAddAllMessagesFromDB();
            }
        } else {
            someChatMessagesWereRestored = readAndAddSelectedMessages();
        }

        // Returning here skips the footer, upload and tab, so the target gets nothing; voidHandle
        // still deletes the temp file.
        if (!someChatMessagesWereRestored) {
            getSessionFactory().info("No chat messages were found to restore for channel: \"{}\"", sourceChannelRow.getDisplayName());
            return;
        }

        addToHtml(ChatMessageInHtmlBuilder.generateMessageFileFooter());

        // The tab and the uploaded file share one base name derived from the same timestamp.
        String tabMessagesName = ChatMessageInHtmlBuilder.generatePostTabName(now);
        String fileName = tabMessagesName + HTML_TEMPLATE_SUFFIX;
        CreateSharingLinkResponse uploadedFileLink = uploadFile(fileName);
        // uploadFile returns null when reading the temp file fails; in that case no tab is added.
        if (uploadedFileLink != null) {
            addHtmlFileAsMessageTab(uploadedFileLink, tabMessagesName);
        }
    }

    /**
     * Messages are sorted newest first before writing, and each one's replies are
     * merged from the database before filtering.
     */
    private boolean readAndAddSelectedMessages() {
        List<ChatMessage> messages = new ArrayList<>();
        for (String rootMessageId : messageIds) {
            ChatMessageRow chatMessageRow = getSessionFactory().getDaoFactory().getChatMessageDao().get(rootMessageId);
            ChatMessage chatMessage = getSavedChatMessage(chatMessageRow);
            updateWithReplies(chatMessageRow, chatMessage);
            messages.add(chatMessage);
        }
        sort(messages, chatMessageComparator);

        // processedDate holds the day of the last separator written; it stays null, and false is
        // returned, when every message is filtered out.
        Timestamp processedDate = null;
        for (ChatMessage chatMessage : messages) {
            // The same filter is used in all three paths: messages that need no backup, system
            // events and meeting events are skipped.
            if (!TeamsUtil.isNeedToBackupChatMessage(chatMessage)
                    || TeamsUtil.isSystemEvent(chatMessage)
                    || TeamsUtil.isMeetingEvent(chatMessage)) {
                continue;
            }
            processedDate = updateWorkDate(chatMessage, processedDate);
            addToHtml(ChatMessageInHtmlBuilder.generateMessage(chatMessage));
        }
        if (processedDate != null) {
            return true;
        }
        return false;
    }

    /**
     * The holder's own list is sorted in place, newest first, and each message's replies are
     * sorted oldest first before rendering.
     */
    private boolean readAndAddAllMessagesFromBlob(ChatMessageHolder holder) {

        List<ChatMessage> chatMessages = holder.chatMessages();
        sort(chatMessages, chatMessageComparator);

        StoredChatMessageBody storedBody = new StoredChatMessageBody(getSessionFactory(), pointRow, sourceChannelRow);
        Timestamp processedDate = null;
        for (ChatMessage chatMessage : chatMessages) {
            if (!TeamsUtil.isNeedToBackupChatMessage(chatMessage)
                    || TeamsUtil.isSystemEvent(chatMessage)
                    || TeamsUtil.isMeetingEvent(chatMessage)) {
                continue;
            }
            sort(chatMessage.getReplies(), repliesComparator);

            // The message is rendered while the Restore returned by apply is open, and it is
            // closed before the next message is handled.
            try (StoredChatMessageBody.Restore ignored = storedBody.apply(chatMessage)) {
                processedDate = updateWorkDate(chatMessage, processedDate);

                String generatedMessage = ChatMessageInHtmlBuilder.generateMessage(chatMessage);
                addToHtml(generatedMessage);
            }
        }
        if (processedDate != null) {
            return true;
        }
        return false;
    }

    /**
     * Sorts in place; a null list, such as a message with no replies, is left alone.
     */
    private void sort(List<ChatMessage> chatMessages, Comparator<ChatMessage> sortComparator) {
        if (chatMessages != null) {
            chatMessages.sort(sortComparator);
        }
    }

    /**
     * Pages through root message rows 100 at a time, using the status condition, the point id
     * list, the channel and a NULL reply-to external id as the filter.
     */
    private boolean readAndAddAllMessagesFromDB() {
        ChatMessageRow chatMessageFilter = new ChatMessageRow();

        chatMessageFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        chatMessageFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, allPointIds);
        chatMessageFilter.setChannelId(sourceChannelRow.getId());
        chatMessageFilter.setColumnValue(ChatMessageRow.REPLY_TO_EXTERNAL_ID_INDEX, Row.NULL_VALUE);

        DaoCriteria.Builder criteria = DaoCriteria.newBuilder().setOffset(0).setLimit(100);

        Timestamp processedDate = null;
        List<ChatMessageRow> chatMessageRows;
        do {
            chatMessageRows = getSessionFactory().getDaoFactory()
                    .getChatMessageDao().getRecursiveByCreated(chatMessageFilter, criteria);
            // The offset moves before the page is processed. For example, 250 matching rows take
            // queries at offsets 0, 100, 200 and 300, and the empty fourth page ends the loop.
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            // Blobs for the whole page are prepared before getSavedChatMessage reads each row.
            RepositoryUtil.prepareBlobsForRows(getSessionFactory(), chatMessageRows, pointRow,
                    BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);

            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                ChatMessage chatMessage = getSavedChatMessage(chatMessageRow);
                // Replies are merged before the filter runs, so messages that are later skipped
                // still cost reply queries.
                updateWithReplies(chatMessageRow, chatMessage);
                if (!TeamsUtil.isNeedToBackupChatMessage(chatMessage) || TeamsUtil.isSystemEvent(chatMessage) || TeamsUtil.isMeetingEvent(chatMessage)) {
                    continue;
                }
                processedDate = updateWorkDate(chatMessage, processedDate);
                String generatedMessage = ChatMessageInHtmlBuilder.generateMessage(chatMessage);
                addToHtml(generatedMessage);
            }
        } while (!chatMessageRows.isEmpty());
        if (processedDate != null) {
            return true;
        }
        return false;
    }

    /**
     * Finds rows in the parent's channel whose reply-to external id equals the parent's external
     * id, with the same status and point filters, in pages of 100. Rows are appended to the
     * parent's replies unless a reply with the same id is already there. For example, existing
     * replies B and C plus database rows C and D add only D. getReplies() must not be null, and
     * appended replies are not re-sorted.
     */
    private void updateWithReplies(ChatMessageRow parentChatMessageRow, ChatMessage parentChatMessage) {
        ChatMessageRow chatMessageFilter = new ChatMessageRow();

        chatMessageFilter.setColumnValue(ChatMessageRow.STATUS_INDEX, Condition.create(Status.DELETE));
        chatMessageFilter.setColumnValue(ChatMessageRow.POINT_ID_INDEX, allPointIds);
        chatMessageFilter.setChannelId(parentChatMessageRow.getChannelId());
        chatMessageFilter.setReplyToExternalId(parentChatMessageRow.getExternalId());

        DaoCriteria.Builder criteria = DaoCriteria.newBuilder().setOffset(0).setLimit(100);

        List<ChatMessageRow> chatMessageRows;
        do {
            chatMessageRows = getSessionFactory().getDaoFactory()
                    .getChatMessageDao().getRecursive(chatMessageFilter, criteria);
            // Same paging rule as the root query: stop on the first empty page.
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());
            RepositoryUtil.prepareBlobsForRows(getSessionFactory(), chatMessageRows, pointRow,
                    BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);

            for (ChatMessageRow chatMessageRow : chatMessageRows) {
                Optional<ChatMessage> reply = parentChatMessage.getReplies().stream()
                        .filter(r -> Objects.equals(chatMessageRow.getExternalId(), r.getId()))
                        .findFirst();
                if (!reply.isPresent()) {
                    ChatMessage replyItem = getSavedChatMessage(chatMessageRow);
                    parentChatMessage.getReplies().add(replyItem);
                }
            }
        } while (!chatMessageRows.isEmpty());
    }

    /**
     * Writes a separator and adopts the message's time when no date is tracked yet, or when the
     * message is on another calendar day than the tracked one (messages come newest first, so
     * each day's messages follow their own separator).
     */
    private Timestamp updateWorkDate(ChatMessage chatMessage, Timestamp processedDate) {
        if (processedDate == null || !DateUtils.isSameDay(chatMessage.getCreatedDateTime(), processedDate)) {
            processedDate = chatMessage.getCreatedDateTime();
            addToHtml(ChatMessageInHtmlBuilder.generateDateSeparator(processedDate));
        }
        return processedDate;
    }

    /**
     * Reads the stored message body through the file DAO, choosing the format flag from
     * SessionUtil.isV3 for this point. The processed counter grows on every read, including
     * replies and messages the filter later skips.
     */
    private ChatMessage getSavedChatMessage(ChatMessageRow chatMessageRow) {
        getSessionFactory().debug("Print row recovery chat message: id: \"{}\" => \"{}\" => \"{} ({})\"",
                chatMessageRow.getId(),
                chatMessageRow.getExternalId(),
                chatMessageRow.getAuthorName(),
                chatMessageRow.getBodyText());
        ChatMessage chatMessage = getSessionFactory().getDaoFactory()
                .getFileDao().read(chatMessageRow, pointRow, ChatMessage.class, SessionUtil.isV3(getSessionFactory(), pointRow),
                        BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);

        clearMessageBody(chatMessage);
        getSessionFactory().getDetailedChatMessages().getProcessedCount().incrementAndGet();
        return chatMessage;
    }

    private void clearMessageBody(ChatMessage chatMessage) {
        if (chatMessage.getBody() == null || chatMessage.getBody().getContent() == null) {
            return;
        }
        // The non-greedy pattern removes each attachment element up to its nearest closing tag;
        // for example, a<attachment id=1></attachment>b becomes ab. Because "." does not match
        // line breaks by default, an element that spans lines stays in place.
        String clearedContent = chatMessage.getBody().getContent().replaceAll("<attachment.*?</attachment>", "");
        chatMessage.getBody().setContent(clearedContent);
    }

    /**
     * Builds a website tab whose website and content URLs are both the sharing link's web URL,
     * then posts it to the target channel's tabs collection.
     */
    private void addHtmlFileAsMessageTab(CreateSharingLinkResponse uploadedFileLink, String tabMessagesName) {
        TeamsTabConfiguration configuration = new TeamsTabConfiguration();
        configuration.setWebsiteUrl(uploadedFileLink.getLink().getWebUrl());
        configuration.setContentUrl(uploadedFileLink.getLink().getWebUrl());

        Tab newTab = new Tab();
        newTab.setDisplayName(tabMessagesName);
        newTab.setConfiguration(configuration);

        String teamAppId = "com.microsoft.teamspace.tab.web";
        newTab.setTeamAppBind(TeamsUtil.generateV1TeamAppBindUrl(teamAppId));

        getSessionFactory().debug("Try to create new tab with messages: \"{}\"", newTab.toString());

        String path = String.join("/", "teams", targetTeamEid, "channels", targetChannelEid, "tabs");
        // A one-minute read timeout applies to the tab request.
        GateCriteria criteria = Office365Util.createCriteriaV1(path)
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(newTab, BodyFormat.OBJECT);
        try {
            Tab createdTab = getSessionFactory().getGateFactory().getTabGate().create(criteria);
            getSessionFactory().getDetailedTabs().getProcessedCount().incrementAndGet();
            getSessionFactory().info("Added chat message tab: \"{}\", tab eid: {}", tabMessagesName, createdTab.getId());
            getSessionFactory().debug("Created tab: \"{}\"", createdTab.toString());
        } catch (CommonException ex) {
            // A bad request saying the channel is full is rethrown as RESOURCE_OVERLOADED with the
            // max-tabs error id. Bad gateway or not found is only logged, leaving the file
            // uploaded without a tab. Anything else is rethrown.
            if (TeamsUtil.isBadRequestException(ex) && TeamsUtil.isChannelAlreadyHas(ex)) {
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.TEAMS_CHANNEL_TABS_ALREADY_HAS_MAX.getCode())
                        .setCode(ExceptionCode.RESOURCE_OVERLOADED)
                        .setMessage(ex.getMessage())
                        .setDescription(null)
                        .build();
            } else if (TeamsUtil.isBadGatewayException(ex) || TeamsUtil.isItemNotFoundException(ex)) {
                getSessionFactory().info("Unable to restore tab to path: {}, tab: {}", path, newTab);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Opens an upload session with PUT on
     * drives/{drive}/items/{folder}:/{name}:/createUploadSession, streams the temp file through
     * readTo, then fetches the uploaded item and creates a sharing link for it.
     */
    private CreateSharingLinkResponse uploadFile(String fileName) {
        ODataType systemInfo = new ODataType();
        systemInfo.setType("microsoft.graph.fileSystemInfo");

        UploadItemRequest itemRequest = new UploadItemRequest();
        itemRequest.setName(fileName);
        itemRequest.setFileSystemInfo(systemInfo);

        UploadRequest uploadRequest = new UploadRequest();
        uploadRequest.setItem(itemRequest);

        String targetDriveEid = TeamsUtil.getTeamDrive(getSessionFactory(), targetTeamEid).getId();
        String targetParentFolderEid = TeamsUtil.getChannelsFolder(getSessionFactory(), targetTeamEid, targetChannelEid).getId();
        // For drive d1 and folder f1, this gives drives/d1/items/f1, and the session path becomes
        // drives/d1/items/f1:/name.html:/createUploadSession.
        String targetDrivePath = String.join("/", "drives", targetDriveEid, "items", targetParentFolderEid);

        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", targetDrivePath + ":", fileName + ":", "createUploadSession"))
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(uploadRequest, BodyFormat.OBJECT)
                .setHttpMethod(HttpMethod.PUT);

        long totalSize = file.length();
        int attempts = 0;
        int invalidResponseAttempts = 0;

        try {
            // Each pass opens a new upload session, a new Chunk and reads the file from its start;
            // a pass ends the loop on success or by giving up after repeated PARSE failures.
            while (true) {
                UploadSessionResponse uploadSession = getSessionFactory().getGateFactory().getDriveItemGate().createUploadSession(criteria);
                // The chunk size is capped at the file size, so a 5000-byte file gives one chunk
                // of 5000 bytes whatever the property holds.
                long chunkSize = Math.min(ApplicationContextProvider.getLongEnvironmentProperty("odRecoveryChunkSize", 67108864L), totalSize);
                Chunk chunk = new Chunk(totalSize, chunkSize);
                Consumer<byte[]> callback = configUploadCallback(fileName, chunk, uploadSession.getUploadUrl());

                try (InputStream is = Files.newInputStream(file.toPath())) {
                    getSessionFactory().getDaoFactory()
                            .getFileDao().readTo(is, callback);
                    break;
                } catch (CommonException ex) {
                    // PARSE is retried at once and counts toward its own limit; RESOURCE_MODIFIED
                    // sleeps and shares the retry limit used for ITEM_NOT_FOUND.
                    if (Stream.of(ExceptionCode.PARSE, ExceptionCode.RESOURCE_MODIFIED)
                            .anyMatch(code -> Objects.equals(code, ex.getCode()))) {
                        getSessionFactory().warn("Endless repetition: {}", ex.getMessage());
                        if (Objects.equals(ExceptionCode.RESOURCE_MODIFIED, ex.getCode())) {
                            if (attempts++ >= 20) {
                                throw ex;
                            }
                            ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                        }
                        // The post-increment compares the count before this failure, so the 102nd
                        // PARSE failure breaks out, and the code still goes on to look up the
                        // item.
                        if (Objects.equals(ExceptionCode.PARSE, ex.getCode()) && invalidResponseAttempts++ > 100) {
                            getSessionFactory().warn("Skip item because all attempts return an incorrect response \"{}\"", fileName);
                            break;
                        }
                    } else if (attempts++ < 20 && Objects.equals(ex.getCode(), ExceptionCode.ITEM_NOT_FOUND)){
                        getSessionFactory().info("Sleep for 10 seconds before retrying upload file. Attempt: {}. Error: {}", attempts, ex.getMessage());
                        ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                    } else {
                        throw ex;
                    }
                }
            }
        } catch (IOException e) {
            CommonException.ignore(e);
            return null;
        }

        DriveItem driveItem = getDriveItem(targetDrivePath, fileName);
        return createLinkForFile(targetDriveEid, driveItem.getId());
    }

    /**
     * Retries any failure after a ten-second sleep. Because the pre-increment value is compared,
     * the 22nd failure is wrapped and thrown after 21 sleeps.
     */
    private DriveItem getDriveItem(String targetDrivePath, String fileName) {
        String path = String.join("/", targetDrivePath + ":", fileName + ":");
        int attempts = 0;
        while (true) {
            try {
                return getSessionFactory().getGateFactory().getDriveItemGate().get(Office365Util.createCriteriaV1(path));
            } catch (Exception ex) {
                if (attempts++ > 20) {
                    throw CommonException.build(ex);
                }
                getSessionFactory().info("Sleep for 10 seconds before retrying get drive item. Attempt: {}. Error: {}", attempts, ex.getMessage());
                ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
            }
        }
    }

    /**
     * Requests a view link limited to the organization for the uploaded item; its web URL becomes
     * the tab's target.
     */
    private CreateSharingLinkResponse createLinkForFile(String targetDriveEid, String driveItemEid) {
        CreateSharingLinkRequest createSharingLinkRequest = new CreateSharingLinkRequest();
        createSharingLinkRequest.setType(CreateSharingLinkRequest.Type.VIEW);
        createSharingLinkRequest.setScope(CreateSharingLinkRequest.Scope.ORGANIZATION);

        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/",
                "drives", targetDriveEid, "items", driveItemEid, "createLink"))
                .setReadTimeout((int) Constants.MILLIS_IN_MINUTE)
                .setBody(createSharingLinkRequest, BodyFormat.OBJECT)
                .setHttpMethod(HttpMethod.POST);

        return getSessionFactory().getGateFactory().getDriveItemGate().createSharingLink(criteria);
    }

    /**
     * readTo calls this per buffer. An empty buffer or zero-size chunk is ignored. Each buffer is
     * sent at the chunk's current start with the file's total size, and the chunk advances only
     * when the upload counts as done.
     */
    private Consumer<byte[]> configUploadCallback(String fileName, Chunk chunk, String uploadUrl) {
        return data -> {
            if (data.length == 0 || chunk.getChunkSize() == 0) {
                return;
            }

            boolean uploaded;
            // At most five upload calls are made. The logged attempt number counts down from 5,
            // and after five Unauthorized results the chunk is not advanced and the callback
            // throws.
            int attempts = 5;
            do {
                uploaded = false;
                String nextExpectedRanges;
                nextExpectedRanges = getSessionFactory().getGateFactory().getDriveItemGate().upload(uploadUrl, chunk.getStart(), data, chunk.getTotalSize());
                // A null result, or any string other than Unauthorized, counts as uploaded.
                if (Objects.nonNull(nextExpectedRanges)) {
                    if ("Unauthorized".equals(nextExpectedRanges)) {
                        getSessionFactory().info("Cannot upload chunk for \"{}\". Range \"{}\". (HTTP {})", fileName, chunk.getAsRange(), "401");
                        getSessionFactory().info("Sleep for 10 seconds before retrying upload. Attempt: {}", attempts);
                        ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                        attempts--;
                    } else {
                        getSessionFactory().info("Processed file with chat messages: \"{}\". Range \"{}\". Chunk size: \"{}\"", fileName, chunk.getAsContentRange(), chunk.getChunkSize());
                        uploaded = true;
                    }
                } else {
                    uploaded = true;
                }
            } while (!uploaded && attempts > 0);

            if (!uploaded) {
                throw CommonException.build(new IllegalStateException("Cannot upload chunk for \"" + fileName + "\""));
            }
            chunk.next();
        };
    }

    /**
     * Opens the file in append mode for every fragment and closes it again. An IOException is
     * logged and rethrown, so a failed write stops processing.
     */
    private void addToHtml(String text) {
        try (FileWriter fw = new FileWriter(file, true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)) {
            out.print(text);
        } catch (IOException e) {
            getSessionFactory().error(e);
            throw CommonException.build(e);
        }
    }
}
