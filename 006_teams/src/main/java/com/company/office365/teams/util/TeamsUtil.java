/*
 * Static helpers shared by the Teams backup and recovery code. They turn stored channel, message
 * and tab rows into protocol builders and slash-joined path vids. They query the Teams and drive
 * gates for members, channels, apps and folders, and read chat-message packs and team blobs
 * through the DAO factory. Every method casts the session factory's DAO or gate factory to the
 * Teams variant, so callers must pass a factory holding those types. Installed and supported app
 * lists are cached on that factory under fixed keys, member lookups store a user-id mapping there,
 * and several gate calls retry with ten-second sleeps before giving up.
 */
package com.company.office365.teams.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.Version;
import com.company.core.gate.IteratorGate;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.Folder;
import com.company.office365.onedrive.gate.model.item.UploadItemRequest;
import com.company.office365.onedrive.handler.recovery.RecoveryDriveItemHandler;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.teams.dao.model.ChannelMetadataRow;
import com.company.office365.teams.dao.model.ChannelRow;
import com.company.office365.teams.dao.model.ChatMessageRow;
import com.company.office365.teams.dao.model.TabRow;
import com.company.office365.teams.dao.model.TeamRow;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.model.Channel;
import com.company.office365.teams.gate.model.ChannelMembershipType;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageAttachment;
import com.company.office365.teams.gate.model.ChatMessageHolder;
import com.company.office365.teams.gate.model.ChatMessageType;
import com.company.office365.teams.gate.model.InstalledApp;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.gate.model.MessageIdentity;
import com.company.office365.teams.gate.model.Tab;
import com.company.office365.util.Office365Util;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.HtmlUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Declared abstract and holding only static members, so it is used without instances.
 */
public abstract class TeamsUtil {

    /**
     * Keys for lists cached on the session factory. Neither key includes a team id, so once
     * filled, a cached list is shared by every team handled through the same factory.
     */
    public static final String CACHED_VALUE_KEY_INSTALLED_APPS = "cachedValueInstalledApps";
    public static final String CACHED_VALUE_KEY_SUPPORTED_APPS = "cachedValueSupportedApps";

    /**
     * Prefix for synthetic ids. The two folder ids below are built from it and end in an
     * underscore.
     */
    public static final String FAKE_PREFIX = "fake_";
    public static final String FAKE_TEAM_MESSAGES_FOLDER_ID = FAKE_PREFIX + "team_messages_folder_id_";
    public static final String FAKE_TEAM_TABS_FOLDER_ID = FAKE_PREFIX + "team_tabs_folder_id_";

    /**
     * Member type sent in the body when a user is added or updated. The bind pattern takes a user
     * id through String.format, so id abc gives users('abc').
     */
    public static final String URL_PARAMS_ADD_TEAM_MEMBER = "#microsoft.graph.aadUserConversationMember";
    public static final String URL_PATTERN_BIND_TEAM_MEMBER = "users('%s')";
    public static final String URL_PATTERN_BIND_TEAM_APP = "appCatalogs/teamsApps";
    public static final String DELETED_MESSAGE_BODY_TEXT = "This message has been deleted.";
    /**
     * Placeholder body returned by getBodyAsText when a message has neither content nor summary
     * but does have attachments.
     */
    private static final String HAS_ATTACHMENT_MESSAGE_BODY_TEXT = "Attachment/s";
    /**
     * Fragments searched for in exception messages by the is...Exception helpers below. Only the
     * duplicate-name check lower-cases the message first, so the others must match case exactly.
     */
    private static final String ERROR_MESSAGE_CHANNEL_NAME_EXIST = "channel name already exist";
    private static final String ERROR_CHANNEL_ALREADY_HAS = "The channel already has";
    private static final String ERROR_MESSAGE_EXCEED_CHANNEL_COUNT = "This team has exceeded the Max allowed channels";
    private static final String ERROR_ITEM_NOT_FOUND_EXIST = "NotFound";
    private static final String ERROR_BAD_GATEWAY = "BadGateway";
    private static final String ERROR_BAD_REQUEST = "BadRequest";

    /**
     * Build versions compared by canExistChatMessagePack. Every point needs a version above the
     * first, and incremental points also need one above the second.
     */
    private static final String MINIMAL_BUILD_VERSION_CHAT_MESSAGE_PACK_EXIST = "11.0.0.83905";
    private static final String MINIMAL_BUILD_VERSION_CHAT_MESSAGE_PACK_INCREMENTAL = "11.0.1.895557";

    public static final String FORWARDED_MESSAGE_REFERENCE_TYPE = "forwardedMessageReference";
    public static final String PAYMENT_MODEL_PARAMETER = "model";
    public static final String PAYMENT_MODEL_VALUE_B = "B";

    public static final int MAX_TEAM_LENGTH = 255;
    public static final int MAX_TEAM_CHANNEL_LENGTH = 50;
    public static final int MAX_TEAM_CHANNEL_TAB_LENGTH = 127;
    public static final int MAX_TEAM_DESCRIPTION_LENGTH = 1024;
    public static final int MAX_TEAM_TAG_LENGTH = 40;

    /**
     * Role lists sent when adding a member: owners get the single "owner" role and everyone else
     * an empty list. addUserAsTeamMember compares whether the current roles hold the owner role.
     */
    public static final List<String> MEMBER_OWNER_ROLES = Collections.singletonList("owner");
    public static final List<String> MEMBER_EMPTY_ROLES = Collections.emptyList();

    /**
     * Rename this conflict behavior value
     */
    private static final String CONFLICT_BEHAVIOR_RENAME = "rename";
    /**
     * Suffix of the fallback source channel folder name, used when the original
     * name is taken by a non-folder item
     */
    private static final String SOURCE_CHANNEL_FOLDER_FALLBACK_SUFFIX = "_NEW";

    /**
     * File content backup supported applications for team tabs
     */
    private static final Map<String, List<String>> MAP_FILE_CONTENT_TEAM_APPS = new HashMap<>();
    static {
        // Tab apps whose content is files. isTabWithFileContent tests against only these names.
        MAP_FILE_CONTENT_TEAM_APPS.put("Word", Collections.singletonList("Word"));
        MAP_FILE_CONTENT_TEAM_APPS.put("Excel", Collections.singletonList("Excel"));
        MAP_FILE_CONTENT_TEAM_APPS.put("PowerPoint", Collections.singletonList("PowerPoint"));
        MAP_FILE_CONTENT_TEAM_APPS.put("PDF", Collections.singletonList("PDF"));
    }

    /**
     * Supported applications for team tabs
     */
    private static final Map<String, List<String>> MAP_SUPPORTED_TEAM_APPS = new HashMap<>();
    static {
        // The supported set starts with every file-content app, so any file-content tab also
        // counts as supported.
        MAP_SUPPORTED_TEAM_APPS.putAll(MAP_FILE_CONTENT_TEAM_APPS);
        MAP_SUPPORTED_TEAM_APPS.put("Website", Collections.singletonList("Website"));
        MAP_SUPPORTED_TEAM_APPS.put("Visio", Collections.singletonList("Visio"));
        MAP_SUPPORTED_TEAM_APPS.put("Document Library", Collections.singletonList("Document Library"));
        MAP_SUPPORTED_TEAM_APPS.put("SharePoint", Collections.singletonList("SharePoint"));
        MAP_SUPPORTED_TEAM_APPS.put("SharePoint Pages", Collections.singletonList("SharePoint Pages"));
        MAP_SUPPORTED_TEAM_APPS.put("Lists", Collections.singletonList("Lists"));
    }

    public static JavaProtocol.BaseItem.Builder channelRowToProtobufBuilder(ChannelRow row) {
        return JavaProtocol.BaseItem.newBuilder()
                .setId(row.toVid())
                .setName(row.getDisplayName());
    }

    public static JavaProtocol.Office365Info.ChatMessageItem.Builder chatMessageRowToProtobufBuilder(ChatMessageRow row) {
        // Subject falls back to the body text when empty, so messages without a subject still show
        // a line of text.
        String subject = StringUtils.isEmpty(row.getSubject()) ? row.getBodyText() : row.getSubject();

        // Times are sent in whole seconds by integer division, so a value of 1500 ms becomes 1.
        return JavaProtocol.Office365Info.ChatMessageItem.newBuilder()
                .setId(row.toVid())
                .setAuthor(row.getAuthorName())
                .setSubject(subject)
                .setCreated(row.getCreated().getTime() / Constants.MILLIS_IN_SECOND)
                .setModified(row.getModified().getTime() / Constants.MILLIS_IN_SECOND);
    }

    /**
     * Get path for chat message
     * @return full path vid
     */
    public static String getFullChatMessagePathVid(TeamsSessionFactory<?, ?> sessionFactory,
                                                   PointRow pointRow,
                                                   TeamRow teamRow,
                                                   ChannelRow channelRow,
                                                   FolderRow fakePostsRow,
                                                   ChatMessageRow chatMessageRow) {
        List<ChatMessageRow> chatMessageRows = getFullChatMessagePathRows(sessionFactory,
                pointRow,
                chatMessageRow);

        // The leading empty element makes the joined result start with a slash. For m3 replying to
        // m2, which replies to m1, the result is "/team/channel/posts/m1/m2/m3", with the
        // ancestors placed between the posts folder and the message itself.
        List<String> paths = new ArrayList<>();
        paths.add("");
        paths.add(teamRow.toVid());
        paths.add(channelRow.toVid());
        paths.add(fakePostsRow.toVid());
        paths.addAll(chatMessageRows.stream().map(Row::toVid).collect(Collectors.toList()));
        paths.add(chatMessageRow.toVid());

        return String.join("/", paths);
    }

    /**
     * Walks up the reply chain by looking each parent up by its external id within the given
     * point, then reverses the list so the oldest ancestor comes first. A message that replies to
     * nothing yields an empty list.
     */
    private static List<ChatMessageRow> getFullChatMessagePathRows(TeamsSessionFactory<?, ?> sessionFactory,
                                                                   PointRow pointRow,
                                                                   ChatMessageRow chatMessageRow) {
        List<ChatMessageRow> chatMessageRows = new ArrayList<>();
        // The loop stops only when a row has an empty reply-to id. Each fetched parent becomes the
        // next row examined.
        while (!StringUtils.isEmpty(chatMessageRow.getReplyToExternalId())) {
            chatMessageRow = sessionFactory.getDaoFactory().getChatMessageDao()
                    .getByExternalChatMessageId(pointRow, chatMessageRow.getReplyToExternalId());
            chatMessageRows.add(chatMessageRow);
        }
        // Rows were collected from child to root, so reversing gives root to child: [m2, m1]
        // becomes [m1, m2].
        Collections.reverse(chatMessageRows);
        return chatMessageRows;
    }

    /**
     * Tab type is the supported-app key whose name is a prefix of the stored type, or the stored
     * type itself when no key matches.
     */
    public static JavaProtocol.Office365Info.ChannelTabItem.Builder tabRowToProtobufBuilder(TabRow row) {
        return JavaProtocol.Office365Info.ChannelTabItem.newBuilder()
                .setId(row.toVid())
                .setName(row.getDisplayName())
                .setType(getTabType(row.getType()))
                .setUrl(row.getWebUrl());
    }

    /**
     * Returns the first key whose name the app display name starts with, otherwise the name
     * unchanged: "Word Online" maps to "Word" and "Planner" stays "Planner". HashMap iteration
     * order is unspecified, so a name starting with "SharePoint Pages" also starts with
     * "SharePoint" and may map to either key.
     */
    private static String getTabType(String appDisplayName) {
        for (Map.Entry<String, List<String>> entry : MAP_SUPPORTED_TEAM_APPS.entrySet()) {
            for (String supportedAppName : entry.getValue()) {
                if (appDisplayName.startsWith(supportedAppName)) {
                    return entry.getKey();
                }
            }
        }

        return appDisplayName;
    }

    /**
     * Get path for team drive item
     * @param driveItemRow optional parameter (can be null)
     * @return full path vid
     */
    public static String getFullTeamDriveItemPathVid(TeamsSessionFactory<?, ?> sessionFactory,
                                                     TeamRow teamRow,
                                                     ChannelRow channelRow,
                                                     DriveRow driveRow,
                                                     DriveItemRow driveItemRow) {
        // For a primary channel the result looks like "/team/channel/drive/folder/item", and for
        // another channel like "/team/channel/folder/item". With a null drive item it ends at the
        // channel or the drive.
        List<String> paths = new ArrayList<>();
        paths.add("");
        paths.add(teamRow.toVid());
        paths.add(channelRow.toVid());
        // Primary channel owns drive, secondary has folder on teams page
        if (channelRow.getIsPrimaryChannel()) {
            // driveRow is read only here, so callers building paths for non-primary channels do
            // not depend on it.
            paths.add(driveRow.toVid());
        }

        if (driveItemRow != null) {
            // Ancestor rows come from OneDriveUtil and are placed before the item itself.
            List<DriveItemRow> driveItemRows = OneDriveUtil.getFullDriveItemPathRows(sessionFactory, driveItemRow);
            paths.addAll(driveItemRows.stream().map(Row::toVid).collect(Collectors.toList()));
            paths.add(driveItemRow.toVid());
        }

        return String.join("/", paths);
    }

    /**
     * Fetches the drive of the group behind the team through the groups/{id}/drive path.
     */
    public static Drive getTeamDrive(TeamsSessionFactory<?, ?> sessionFactory, String teamExternalId) {
        return sessionFactory.getGateFactory().getDriveGate().get(Office365Util.createCriteriaV1(
            String.join("/", "groups", teamExternalId, "drive")));

    }

    /**
     * Get teams sub-folder for channels
     */
    public static DriveItem getChannelsFolder(TeamsSessionFactory<?, ?> sessionFactory, String teamEid, String channelEid) {
        // attempts is compared before it is incremented, so failures with counts 0 through 20 each
        // sleep 10 seconds. That is 21 sleeps, about 210 seconds, and the 22nd failure breaks out
        // and returns null instead of throwing. Any Throwable is caught.
        int attempts = 0;
        while (true) {
            try {
                // Reads the files folder that the channel's filesFolder endpoint reports. The
                // first success returns at once; an answer without an id (not found) is a failure.
                DriveItem folder = sessionFactory.getGateFactory().getDriveItemGate().get(Office365Util
                    .createCriteriaV1(String.join("/", "teams", teamEid, "channels", channelEid, "filesFolder")));
                if (StringUtils.isEmpty(folder.getId())) {
                    throw CommonException.build("No files folder of channel \"%s\"", channelEid);
                }
                return folder;
            } catch (Throwable ex) {
                if (attempts++ <= 20) {
                    sessionFactory.info("Sleep for 10 seconds before retrying get channel folders...");
                    ThreadUtils.sleep(10L, TimeUnit.SECONDS);
                } else {
                    break;
                }
            }
        }

        return null;
    }

    /**
     * Pages through the stored children of the source channel's root folder and gives each to a
     * RecoveryDriveItemHandler aimed at the target drive and parent item. All handlers share the
     * given recovery queue.
     */
    public static void restoreChannelDriveItems(TeamsSessionFactory<?, ?> sessionFactory,
                                                PointRow pointRow,
                                                String sourceChannelRootDriveItemId,
                                                String targetDrivePath,
                                                String targetDriveItemEid,
                                                BlockingQueue<RecoveryDriveItemHandler> recoveryQueue) {
        // Restore children of folder that is used as channel root
        List<DriveItemRow> channelDriveItems;
        DaoCriteria.Builder criteria = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(100);

        // The offset advances by the limit before the page is processed, and the loop ends after
        // the first empty page. So 250 children need queries at offsets 0, 100, 200 and 300, and
        // the last one returns nothing.
        do {
            channelDriveItems = sessionFactory.getDaoFactory().getDriveItemDao().getChildrenDriveItemRows(pointRow, sourceChannelRootDriveItemId, criteria);
            criteria.setOffset(criteria.getOffset().longValue() + criteria.getLimit().longValue());

            for (DriveItemRow driveItemRow : channelDriveItems) {
                // Every child gets its own handler with the same target path, the same parent eid,
                // the flag set to true and the shared queue.
                RecoveryDriveItemHandler handler = new RecoveryDriveItemHandler(driveItemRow, targetDrivePath, targetDriveItemEid, true, recoveryQueue);
                Handler.handle(handler, sessionFactory);
            }
        } while (!channelDriveItems.isEmpty());
    }

    /**
     * Returns body as text; if empty - summary, or a marker when only attachments exist
     */
    public static String getBodyAsText(ChatMessage chatMessage) {
        // Standard message has body, system messages has summary
        String text = CommonUtils.valueOrDefault(chatMessage.getBody().getContent(),
                chatMessage.getSummary());

        // Still empty? Replace by summary if it is not empty
        if (StringUtils.isEmpty(text)) {
            // This second fallback turns a missing summary into an empty string, so the later text
            // steps never receive null.
            text = CommonUtils.valueOrDefault(chatMessage.getSummary(), "");
        }

        // If still empty and has attachments that means only attachments exist
        if (StringUtils.isEmpty(text) && chatMessage.getAttachments().size() > 0) {
            // Reached only when body and summary are both empty, so a message with attachments
            // alone shows this marker instead of a blank line.
            text = HAS_ATTACHMENT_MESSAGE_BODY_TEXT;
        }

        // Cleaning runs in this order: tags, line breaks, &nbsp; entities, then correctValuePgSQL.
        // The final step therefore sees single-line text.
        text = HtmlUtils.clearTags(text);
        // Each CR or LF becomes one space, so "a\r\nb" turns into "a  b" with two spaces.
        text = text.replaceAll("[\\r\\n]", " ");
        text = text.replaceAll("&nbsp;", " ");
        text = HtmlUtils.correctValuePgSQL(text);
        return text;
    }

    public static boolean isSystemEvent(ChatMessage chatMessage) {
        // A message counts as a system event only when it has no sender and its type is the
        // UNKNOWN_FUTURE_VALUE constant. getChatMessageAuthorName reports such messages as "App
        // event".
        return chatMessage.getFrom() == null && ChatMessageType.UNKNOWN_FUTURE_VALUE
                .equals(chatMessage.getMessageType());
    }

    public static boolean isMeetingEvent(ChatMessage chatMessage) {
        List<ChatMessageAttachment> attachments = chatMessage.getAttachments();
        // A null attachment list is treated as empty, so such messages are never meeting events.
        if (Objects.isNull(attachments)) {
            attachments = Collections.emptyList();
        }
        // The content type must equal "meetingReference" exactly.
        return attachments.stream()
                .anyMatch(attachment -> Objects.equals("meetingReference", attachment.getContentType()));
    }

    /**
     * A message that is not deleted is always kept. A deleted one is kept only when at least one
     * reply is not deleted, so a deleted message with a null or empty reply list is skipped.
     */
    public static boolean isNeedToBackupChatMessage(ChatMessage chatMessage) {
        // Original message is not deleted
        if (!hasChatMessageDeletedStatus(chatMessage)) {
            return true;
        } else if (chatMessage.getReplies() == null) {
            return false;
        }

        // Original message is not present but reply exists
        return chatMessage.getReplies().stream().anyMatch(reply -> !TeamsUtil.hasChatMessageDeletedStatus(reply));
    }

    public static boolean hasChatMessageDeletedStatus(ChatMessage chatMessage) {
        // Deletion is judged only by a non-null deletedDateTime.
        return chatMessage.getDeletedDateTime() != null;
    }

    public static String generateMemberBindUrl(String userId) {
        // The user id is inserted as is, so user id abc yields the v1 URI for users('abc').
        GateCriteria userPath = Office365Util.createCriteriaV1(String.format(URL_PATTERN_BIND_TEAM_MEMBER,
            userId));

        return userPath.getUri();
    }

    public static String generateV1TeamAppBindUrl(String tabAppId) {
        // Joins the app catalog path and the tab app id before building the v1 URI.
        GateCriteria appPath = Office365Util.createCriteriaV1(String.join("/", URL_PATTERN_BIND_TEAM_APP, tabAppId));

        return appPath.getUri();
    }

    /**
     * Add user to the team or update its roles if needed.
     * Caches team member user id by user eid
     */
    public static void addUserAsTeamMember(TeamsSessionFactory<?, ?> sessionFactory, String externalTeamId, UserRow userRow) {
        sessionFactory.isAborted();

        // One Member body is built first and reused by either the create call or the update call.
        Member member = new Member();
        member.setType(URL_PARAMS_ADD_TEAM_MEMBER);
        // Only OWNER users get the owner role; every other user type gets an empty role list.
        member.setRoles(UserType.OWNER.equals(userRow.getType()) ? MEMBER_OWNER_ROLES : MEMBER_EMPTY_ROLES);

        // The search pages through current members before deciding whether to create or update.
        Member teamMember = findTeamMember(sessionFactory, externalTeamId, userRow);
        // This user is not a member of this team - try to add it
        if (teamMember == null) {
            // The bind URL is set only for creation. The update request carries only type and
            // roles.
            member.setUserBind(TeamsUtil.generateMemberBindUrl(userRow.getExternalId()));

            GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "teams", externalTeamId, "members"))
                    .setBody(member, BodyFormat.OBJECT);

            teamMember = sessionFactory.getGateFactory().getMemberGate().create(criteria);
        } else {
            // Change user permissions
            List<String> currentRoles = teamMember.getRoles();

            // Only the owner role is compared. Promoting a member to owner or demoting an owner
            // triggers an update; any other role, such as guest, does not, and a null current
            // role list never updates.
            if (currentRoles != null
                    && currentRoles.containsAll(MEMBER_OWNER_ROLES) != UserType.OWNER.equals(userRow.getType())) {
                GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "teams", externalTeamId, "members",
                        teamMember.getId())).setBody(member, BodyFormat.OBJECT);

                sessionFactory.getGateFactory().getMemberGate().update(criteria);
            }
        }

        // On both paths, the team member's user id is cached under the user's external id for
        // later lookups through the session factory.
        sessionFactory.putCachedValue(userRow.getExternalId(), teamMember.getUserId());
    }

    /**
     * Returns the first member whose user id equals the row's external id or whose email equals
     * the row's mail. Pages are read until one matches, and null is returned if none does.
     */
    private static Member findTeamMember(TeamsSessionFactory<?, ?> sessionFactory, String externalTeamId, UserRow userRow) {
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "teams", externalTeamId, "members"));
        // bind gives a paged iterator whose next() returns one page of members.
        IteratorGate<Member> iteratorGate = sessionFactory.getGateFactory().getMemberGate().bind(criteria);
        while (iteratorGate.hasNext()) {
            List<Member> members = getMembers(sessionFactory, iteratorGate);
            for (Member member : members) {
                // Member fields pass through valueOrEmpty before they are compared with the row
                // values.
                if (Objects.equals(userRow.getExternalId(),
                        CommonUtils.valueOrEmpty(member.getUserId())) || Objects.equals(userRow.getMail(),
                        CommonUtils.valueOrEmpty(member.getEmail()))) {
                    return member;
                }
            }
        }

        return null;
    }

    /**
     * i is checked before the sleep, so 20 failures sleep 10 seconds each and the 21st
     * CommonException is rethrown. Other exception types are not retried.
     */
    private static List<Member> getMembers(TeamsSessionFactory<?, ?> sessionFactory, IteratorGate<Member> iteratorGate) {
        // Retry up to 20 times then rethrow the exception
        for (int i = 0; ; i++) {
            try {
                return iteratorGate.next();
            } catch (CommonException e) {
                if (i < 20) {
                    sessionFactory.info("Sleep for 10 seconds before retrying get members...");
                    ThreadUtils.sleep(Constants.MILLIS_IN_TEN_SECONDS);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Get last point chat message pack
     */
    public static ChatMessageHolder findLastFullMessagePack(TeamsSessionFactory<?, ?> sessionFactory,
                                                            PointRow pointRow,
                                                            ChannelRow channelRow) {
        // Only incremental points have a previous pack to build on, and it is read from the parent
        // point, found by id. Any other backup type returns null.
        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            PointRow pointFilter = new PointRow();
            pointFilter.setId(pointRow.getParentId());
            PointRow parentPointRow = sessionFactory.getDaoFactory().getPointDao().get(pointFilter);
            return loadChatMessageHolder(sessionFactory, parentPointRow, channelRow);
        }

        return null;
    }

    public static ChatMessageHolder loadChatMessageHolder(TeamsSessionFactory<?, ?> sessionFactory,
                                                          PointRow pointRow,
                                                          ChannelRow channelRow) {
        ChannelMetadataRow channelMetadataRow = sessionFactory.getDaoFactory().getChannelMetadataDao().get(pointRow, channelRow);
        // Without channel metadata for this point there is nothing to load.
        if (channelMetadataRow == null) {
            return null;
        }

        try {
            File file = sessionFactory.getDaoFactory().getFileDao()
                    .getFile(channelMetadataRow, pointRow, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
            // A missing pack file returns null without a warning. Read errors below are logged and
            // also yield null.
            if (!file.exists()) {
                return null;
            }

            // Reads the pack as a ChatMessageHolder, passing the true flag and the same
            // chat-message pack prefix that was used to locate the file.
            return sessionFactory.getDaoFactory().getFileDao().read(channelMetadataRow, pointRow,
                    ChatMessageHolder.class, true, BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
        } catch (CommonException ex) {
            // The exception is suppressed and only a warning naming the channel id is written, so
            // callers cannot tell a read failure from a missing pack.
            CommonException.ignore(ex);

            sessionFactory.warn("Not exist/cannot open ChatMessageHolder for channel \"{}\"", channelRow.getId());
        }

        return null;
    }

    public static boolean canExistChatMessagePack(PointRow pointRow) {
        // Full points pass when their version is greater than the first minimal build. Incremental
        // points must also be greater than the second, so a version above the first build but not
        // the second can hold a pack when full but not when incremental.
        return Version.parse(pointRow.getVersion()).greaterThen(MINIMAL_BUILD_VERSION_CHAT_MESSAGE_PACK_EXIST)
            && (!Objects.equals(pointRow.getType(), BackupType.INCREMENTAL) || (Version.parse(pointRow.getVersion())
            .greaterThen(MINIMAL_BUILD_VERSION_CHAT_MESSAGE_PACK_INCREMENTAL)));
    }

    public static String getChatMessageAuthorName(ChatMessage dto) {
        // System events get a fixed name before the sender is examined.
        if (isSystemEvent(dto)) {
            return "App event";
        }
        MessageIdentity identity = dto.getFrom();
        String messageAuthorName = null;
        // Later checks overwrite earlier ones: a conversation name wins over an application name,
        // which wins over a user name. With both a user and an application set, the result is
        // "Application: " plus the application's display name.
        if (Objects.nonNull(identity)) {
            if (identity.getUser() != null) {
                messageAuthorName = getUserNameFromMsUser(identity.getUser());
            }

            // If Team message was sent from application then set this application name as author name
            if (identity.getApplication() != null) {
                messageAuthorName = "Application: " + identity.getApplication().getDisplayName();
            }

            // For group chats e.g. when user add someone to the team conversation set conversation name
            if (identity.getConversation() != null) {
                messageAuthorName = "Conversation: " + identity.getConversation().getDisplayName();
            }
        }

        // This fallback applies when there was no sender or none of the three identities was set.
        return messageAuthorName != null ? messageAuthorName : "Unknown author";
    }

    /**
     * Tries display name, then user principal name, then mail, and takes the first non-empty one.
     */
    private static String getUserNameFromMsUser(User user) {
        if (!StringUtils.isEmpty(user.getDisplayName())) {
            // Team message was sent by user and has display name
            return user.getDisplayName();
        }

        if (!StringUtils.isEmpty(user.getUserPrincipalName())) {
            // Set principal name instead of display name if name is empty
            return user.getUserPrincipalName();
        }

        if (!StringUtils.isEmpty(user.getMail())) {
            // Fall back to mail
            return user.getMail();
        }

        // No name is available
        return "Unknown author";
    }

    /**
     * Tries display name, then email, then the raw user id. The user id is returned as is, even
     * when empty or null.
     */
    public static String getMemberDisplayName(Member member) {
        if (!StringUtils.isEmpty(member.getDisplayName())) {
            return member.getDisplayName();

        } else if (!StringUtils.isEmpty(member.getEmail())) {
            return member.getEmail();
        } else {
            return member.getUserId();
        }
    }

    /**
     * Keeps only channels whose membership type is STANDARD. Every other membership type, and a
     * null one, is dropped.
     */
    public static List<Channel> filterAllowedForBackupChannels(final List<Channel> channels) {
        return channels.stream()
            .filter(TeamsUtil::isPublicChannel)
            .collect(Collectors.toList());
    }

    private static boolean isPublicChannel(Channel channel) {
        return Objects.equals(ChannelMembershipType.STANDARD, channel.getMembershipType());
    }

    public static List<Tab> filterAllowedForBackupTabs(List<Tab> tabs, List<String> supportedAppIds) {
        // A null or empty supported-id list yields a new empty list, so no tabs pass. Otherwise
        // null tabs and tabs without an app are dropped before the app ids are matched.
        if (supportedAppIds != null && !supportedAppIds.isEmpty()) {
            return tabs.stream()
                .filter(Objects::nonNull)
                .filter(tab -> tab.getTeamsApp() != null)
                .filter(tab -> supportedAppIds.contains(tab.getTeamsApp().getId()))
                .collect(Collectors.toList());
        } else {
            return new ArrayList<>();
        }
    }

    public static List<InstalledApp> getInstalledTeamApps(TeamsSessionFactory<?, ?> sessionFactory, String externalTeamId) {
        // A cached list is returned whenever present, whatever externalTeamId is passed. On a
        // miss, the team's installed apps are queried with the app definition and the app
        // expanded, and the result is cached.
        List<InstalledApp> installedTeamApps = sessionFactory.peekCachedValue(CACHED_VALUE_KEY_INSTALLED_APPS);
        if (installedTeamApps == null) {
            installedTeamApps = sessionFactory.getGateFactory().getAppGate().list(Office365Util.createCriteriaV1(
                String.join("/", "teams", externalTeamId, "installedApps"))
                    .setParam("$expand", "teamsAppDefinition,teamsApp"));
            sessionFactory.putCachedValue(CACHED_VALUE_KEY_INSTALLED_APPS, installedTeamApps);
        }

        return installedTeamApps;
    }

    public static List<String> getSupportedAppIds(TeamsSessionFactory<?, ?> sessionFactory, String externalTeamId) {
        // Like the installed-app list, this cache ignores the team id. On a miss, installed apps
        // are filtered by display-name prefix against every supported app name and their app ids
        // are kept: an app named "Excel Online" contributes its id, while an unlisted app does
        // not.
        List<String> supportedAppIds = sessionFactory.peekCachedValue(CACHED_VALUE_KEY_SUPPORTED_APPS);
        if (supportedAppIds == null) {
            List<InstalledApp> installedApps = TeamsUtil.getInstalledTeamApps(sessionFactory, externalTeamId);
            supportedAppIds = installedApps.stream()
                .filter(installedApp -> {
                    for (Map.Entry<String, List<String>> entry : MAP_SUPPORTED_TEAM_APPS.entrySet()) {
                        for (String supportedAppName : entry.getValue()) {
                            // Reads getTeamsApp() on every installed app, which the $expand on the
                            // installed-app request asks the service to fill.
                            if (installedApp.getTeamsApp().getDisplayName().startsWith(supportedAppName)) {
                                return true;
                            }
                        }
                    }

                    return false;
                })
                .map(app -> app.getTeamsApp().getId())
                .collect(Collectors.toList());

            sessionFactory.putCachedValue(CACHED_VALUE_KEY_SUPPORTED_APPS, supportedAppIds);
        }

        return supportedAppIds;
    }

    /**
     * Check tab has file content that needs to be backed up (only supported
     * applications)
     */
    public static boolean isTabWithFileContent(Tab tab) {
        // The prefix test covers only the file-content apps, so a "Website" tab returns false even
        // though it is supported. The tab must have a non-null app.
        for (Map.Entry<String, List<String>> entry : MAP_FILE_CONTENT_TEAM_APPS.entrySet()) {
            for (String supportedAppName : entry.getValue()) {
                if (tab.getTeamsApp().getDisplayName().startsWith(supportedAppName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isNeedRestoreTeamSettings(TeamsSessionFactory<?, ?> sessionFactory) {
        // These recovery switches come from the additional-params string parsed by
        // getAdditionalParamValue.
        return getAdditionalParamValue(sessionFactory, "restoreTeamSettings");
    }

    public static boolean isNeedRestoreTeamMemberPermissions(TeamsSessionFactory<?, ?> sessionFactory) {
        return getAdditionalParamValue(sessionFactory, "restoreTeamMemberPermissions");
    }

    public static boolean isNeedRenameDeletedChannels(TeamsSessionFactory<?, ?> sessionFactory) {
        return getAdditionalParamValue(sessionFactory, "renameDeletedChannels");
    }

    /**
     * Params are name=value pairs separated by semicolons. The name is compared ignoring case, and
     * the value must parse as true, also ignoring case, so
     * "restoreTeamSettings=TRUE;renameDeletedChannels=no" enables only team settings. Pairs
     * without exactly one '=' are skipped and nothing is trimmed, so " restoreTeamSettings=true"
     * with a leading space does not match.
     */
    private static boolean getAdditionalParamValue(TeamsSessionFactory<?, ?> sessionFactory, String paramName) {
        boolean result = false;

        final String additionalParams = ProtobufUtil.getRecoveryAdditionalParams(sessionFactory);

        if (StringUtils.notEmpty(additionalParams)) {
            String[] params = additionalParams.split(";");

            for (String param : params) {
                String[] paramData = param.split("=");

                if (paramData.length == 2) {
                    if (paramName.equalsIgnoreCase(paramData[0]) && Boolean.parseBoolean(paramData[1])) {
                        return true;
                    }
                }
            }
        }

        return result;
    }

    public static boolean isDuplicateChannelNameException(CommonException exception) {
        String message = exception.getMessage();
        // The message is lower-cased before the search, and a null message counts as no match.
        return message != null && message.toLowerCase().contains(ERROR_MESSAGE_CHANNEL_NAME_EXIST);
    }

    public static boolean isExceedAllowedCountChannels(CommonException exception) {
        // This check and the ones below search the raw message with case-sensitive contains.
        return exception.getMessage().contains(ERROR_MESSAGE_EXCEED_CHANNEL_COUNT);
    }

    public static boolean isItemNotFoundException(CommonException exception) {
        return exception.getMessage().contains(ERROR_ITEM_NOT_FOUND_EXIST);
    }

    public static boolean isBadGatewayException(CommonException exception) {
        return exception.getMessage().contains(ERROR_BAD_GATEWAY);
    }

    public static boolean isBadRequestException(CommonException exception) {
        return exception.getMessage().contains(ERROR_BAD_REQUEST);
    }

    public static boolean isChannelAlreadyHas(CommonException exception) {
        return exception.getMessage().contains(ERROR_CHANNEL_ALREADY_HAS);
    }

    public static String getTargetTeamEid(TeamsSessionFactory<?, ?> sessionFactory) {
        // The recovery target is read as "teamEid/channelEid" and the team eid is the first
        // segment. Both "T1/C1" and "T1" give T1.
        String targetPath = ProtobufUtil.getRecoveryTarget(sessionFactory);
        String[] targetPaths = targetPath.split("/");
        return targetPaths[0];
    }

    public static String getTargetChannelEid(TeamsSessionFactory<?, ?> sessionFactory) {
        String targetPath = ProtobufUtil.getRecoveryTarget(sessionFactory);
        String[] targetPaths = targetPath.split("/");

        // Without a second segment the target names only a team, so "T1" gives null and "T1/C1"
        // gives C1.
        if (targetPaths.length > 1) {
            return targetPaths[1];
        }
        return null;
    }

    public static Channel getPrimaryChannel(TeamsSessionFactory<?, ?> sessionFactory, String externalTeamId) {
        // Fetches the channel that the team's primaryChannel endpoint returns.
        return sessionFactory.getGateFactory().getChannelGate()
                .get(Office365Util.createCriteriaV1(String.join("/", "teams", externalTeamId, "primaryChannel")));
    }

    /**
     * Find drive items for the primary channel: active root drive items of the
     * team drive without drive items of not primary channels.
     *
     * @return List of drive items linked to primary team channel
     */
    public static List<DriveItemRow> getPrimaryChannelDriveItems(TeamsSessionFactory<?, ?> sessionFactory,
            PointRow pointRow, String teamId, String teamDriveId) {
        // Row ids of folders belonging to other channels are collected first and removed from the
        // active root items of the team drive. What remains belongs to the primary channel.
        List<String> skippedDriveItemIds = getNotPrimaryChannelDriveItemIds(sessionFactory, pointRow, teamId);
        List<DriveItemRow> rootDriveItems = sessionFactory.getDaoFactory().getDriveItemDao()
                .getActiveRootItemRows(pointRow, teamDriveId);
        if (skippedDriveItemIds.size() > 0) {
            // Matching uses row ids, not external ids, because getNotPrimaryChannelDriveItemIds
            // collects DriveItemRow ids.
            rootDriveItems = rootDriveItems.stream().filter(driveItem -> !skippedDriveItemIds.contains(driveItem.getId()))
                    .collect(Collectors.toList());
        }

        return rootDriveItems;
    }

    /**
     * Get attachment path inside "Shared Documents" from content url
     *
     * @param contentUrl attachment content url
     *
     * @return path or null
     */
    public static String getAttachmentPath(String contentUrl) {
        // Decodes the URL and returns the text after "/Shared Documents/", so ".../sites/x/Shared
        // Documents/General/a.docx" gives "General/a.docx". If the marker appears more than once,
        // only the part up to its second occurrence is returned. With no marker, or a null decode
        // result, the result is null.
        String decodedContentUrl = StringUtils.decode(contentUrl);
        String result = null;
        if (decodedContentUrl != null) {
            String[] urlParts = decodedContentUrl.split("/Shared Documents/");
            if (urlParts.length > 1) {
                result = urlParts[1];
            }
        }
        return result;
    }

    public static boolean checkIfDriveItemIsChannelFolder(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow,
            String teamId, DriveItemRow driveItemRow) {
        // Only root-level containers can be channel folders, so files and nested folders return
        // false without a DAO query.
        if (!driveItemRow.isContainer() || driveItemRow.getParentId() != null) {
            return false;
        }

        List<ChannelRow> channelRows = getTeamChannelRows(sessionFactory, pointRow, teamId);
        for (ChannelRow channelRow : channelRows) {
            // A match compares the channel's stored external drive item id with the item's
            // external id.
            if (Objects.equals(channelRow.getExternalDriveItemId(), driveItemRow.getExternalId())) {
                return true;
            }
        }

        return false;
    }

    public static List<String> getNotPrimaryChannelDriveItemIds(TeamsSessionFactory<?, ?> sessionFactory,
            PointRow pointRow, String teamId) {
        // Primary channels and channels without a linked drive item are skipped. Every other
        // channel's folder is resolved to its row id within the point.
        List<ChannelRow> channelRows = getTeamChannelRows(sessionFactory, pointRow, teamId);

        List<String> otherChannelDriveItemIds = new ArrayList<>();
        for (ChannelRow channelRow : channelRows) {
            if (!channelRow.getIsPrimaryChannel() && channelRow.getExternalDriveItemId() != null) {
                DriveItemRow driveItemRow = sessionFactory.getDaoFactory().getDriveItemDao()
                        .getByExternalDriveItemId(pointRow, channelRow.getExternalDriveItemId());

                if (driveItemRow != null) {
                    otherChannelDriveItemIds.add(driveItemRow.getId());
                } else {
                    // A missing row is only logged, so that folder is not excluded from the
                    // primary channel's items.
                    sessionFactory.info("Can't find drive item for channel: {} eid: {} drive eid: {}", channelRow.getDisplayName(),
                            channelRow.getExternalId(), channelRow.getExternalDriveItemId());
                }
            }
        }
        return otherChannelDriveItemIds;
    }

    public static String getMsGraphErrorMessage(String message) {
        // Returns the text between "message=" and "innerError=": "code=X, message=Boom,
        // innerError=..." gives "Boom, " including the trailing comma and space. The result is
        // null if either marker is absent or the message is null.
        return org.apache.commons.lang3.StringUtils.substringBetween(message, "message=", "innerError=");
    }

    private static List<ChannelRow> getTeamChannelRows(TeamsSessionFactory<?, ?> sessionFactory, PointRow pointRow,
            String teamId) {
        // The filter combines all parent ids of the point, a condition built on Status.DELETE and
        // the team id. The recursive read returns the matching channel rows with default criteria.
        ChannelRow channelFilter = new ChannelRow();
        channelFilter.setColumnValue(ChannelRow.POINT_ID_INDEX, sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));
        channelFilter.setColumnValue(ChannelRow.STATUS_INDEX, Condition.create(Status.DELETE));
        channelFilter.setTeamId(teamId);

        return sessionFactory.getDaoFactory().getChannelDao().getRecursive(channelFilter,
                DaoCriteria.newBuilder());
    }

    /**
     * In recovery process channel folders can be not created yet, so this method
     * always return drive item with channel name including case of creation
     */
    public static DriveItem findOrCreateChannelFolder(TeamsSessionFactory<?, ?> sessionFactory,
                                                      String targetTeamEid,
                                                      String targetChannelId,
                                                      String channelDisplayName) {
        // The lookup first tries the channel's files folder and then a name search. A folder is
        // created in the team drive root only if both find nothing.
        DriveItem channelFolder = findChannelFolder(sessionFactory, targetTeamEid, targetChannelId, channelDisplayName);
        if (channelFolder == null) {
            // createDriveItem names the folder after the channel and sets no conflict behavior.
            channelFolder = createDriveItem(sessionFactory, targetTeamEid, channelDisplayName);
        }

        return channelFolder;
    }

    /**
     * If channel folder does not exist return null, otherwise it returns folder
     * found by channel id or name
     */
    public static DriveItem findChannelFolder(TeamsSessionFactory<?, ?> sessionFactory,
                                              String targetTeamEid,
                                              String targetChannelId,
                                              String channelDisplayName) {
        // Try to get from teams folder
        DriveItem channelFolder = getChannelsFolder(sessionFactory, targetTeamEid, targetChannelId);
        // getChannelsFolder returns null only after its retries, so this fallback can be reached
        // minutes after the first attempt.
        if (channelFolder == null) {
            // Try to find by name in team drive
            channelFolder = getDriveItemByName(sessionFactory, targetTeamEid, channelDisplayName);
        }
        return channelFolder;
    }

    private static DriveItem getDriveItemByName(TeamsSessionFactory<?, ?> sessionFactory,
                                                String teamEid,
                                                String driveItemName) {
        // Single quotes are doubled to keep the search query well-formed
        List<DriveItem> driveItems = sessionFactory.getGateFactory().getDriveItemGate().list(Office365Util  .createCriteriaV1(String.join("/", "groups", teamEid, "drive", "root", "search(q='" + driveItemName.replace("'", "''") + "')")));
        // The first search hit is returned as is, without comparing its name to driveItemName. An
        // empty result gives null.
        return driveItems.stream().findFirst().orElse(null);
    }

    /**
     * Find existing source channel folder or create it, return folder item
     */
    public static DriveItem findOrCreateSourceChannelFolder(TeamsSessionFactory<?, ?> sessionFactory,
                                                            String targetDrivePath,
                                                            String parentEid,
                                                            String folderName) {
        // Both candidate names live under the same parent: items/{parentEid} inside the target
        // drive path.
        String parentPath = String.join("/", targetDrivePath, "items", parentEid);
        String fallbackName = folderName + TeamsUtil.SOURCE_CHANNEL_FOLDER_FALLBACK_SUFFIX;

        // Find existing children items
        Map<String, DriveItem> existingItems = TeamsUtil.findChildrenByNames(sessionFactory, parentPath, folderName,
                fallbackName);

        // Names are tried in order. If "General" is absent, a folder "General" is created; if it
        // is a folder, it is reused; if it is a file, "General_NEW" is checked the same way.
        // Lookup keys are lower-cased because findChildrenByNames stores them so.
        for (String name : Arrays.asList(folderName, fallbackName)) {
            DriveItem existingItem = existingItems.get(name.toLowerCase(Locale.ROOT));
            if (Objects.isNull(existingItem)) {
                // Creation uses the rename conflict behavior, so the service picks another name
                // instead of failing if the name has been taken in the meantime.
                return TeamsUtil.createFolder(sessionFactory, parentPath, name, TeamsUtil.CONFLICT_BEHAVIOR_RENAME);
            } else if (Objects.nonNull(existingItem.getFolder())) {
                sessionFactory.info("Folder \"{}\" exists, recover channel's drive items to it", name);
                return existingItem;
            }

            sessionFactory.info("Not a folder item \"{}\" exists", name);
        }

        // If we reached here, then drive items both 'folderName' and 'fallbackName' were
        // occupied with non-folder items. Not likely, but let's create third folder.
        return TeamsUtil.createFolder(sessionFactory, parentPath, fallbackName, TeamsUtil.CONFLICT_BEHAVIOR_RENAME);
    }

    private static Map<String, DriveItem> findChildrenByNames(TeamsSessionFactory<?, ?> sessionFactory,
                                                              String parentPath,
                                                              String... names) {
        // Wanted names are lower-cased with Locale.ROOT, so matching ignores case independently of
        // the default locale.
        Set<String> lowerCaseNames = Stream.of(names).map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        Map<String, DriveItem> result = new HashMap<>();

        // Only the fields needed to tell folders from files are selected, and every page of
        // children is read.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", parentPath, "children"))
                .setParam("$select", "id,name,file,folder,package");
        IteratorGate<DriveItem> iteratorGate = sessionFactory.getGateFactory().getDriveItemGate().bind(criteria);

        while (iteratorGate.hasNext()) {
            List<DriveItem> items = iteratorGate.next();
            for (DriveItem driveItem : items) {
                if (Objects.isNull(driveItem.getName())) {
                    continue;
                }
                String lowerCaseName = driveItem.getName().toLowerCase(Locale.ROOT);
                if (lowerCaseNames.contains(lowerCaseName)) {
                    // If several children differ only by case, the last one read wins.
                    result.put(lowerCaseName, driveItem);
                }
            }
        }

        return result;
    }

    private static DriveItem createFolder(TeamsSessionFactory<?, ?> sessionFactory,
                                   String parentPath,
                                   String folderName,
                                   String conflictBehavior) {
        // The Folder facet makes the service create a folder rather than a file under
        // parentPath/children.
        UploadItemRequest folderRequest = new UploadItemRequest();
        folderRequest.setName(folderName);
        folderRequest.setFolder(new Folder());
        folderRequest.setConflictBehavior(conflictBehavior);
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", parentPath, "children"))
                .setBody(folderRequest, BodyFormat.OBJECT);
        return sessionFactory.getGateFactory().getDriveItemGate().createFolder(criteria);
    }

    private static DriveItem createDriveItem(TeamsSessionFactory<?, ?> sessionFactory,
                                   String teamEid,
                                   String driveItemName) {
        // Targets the root children of the team's group drive.
        String path = String.join("/", "groups", teamEid, "drive", "items", "root", "children");
        UploadItemRequest folderRequest = new UploadItemRequest();
        folderRequest.setName(driveItemName);
        folderRequest.setFolder(new Folder());
        GateCriteria criteria = Office365Util.createCriteriaV1(path).setBody(folderRequest, BodyFormat.OBJECT);

        return sessionFactory.getGateFactory().getDriveItemGate().createFolder(criteria);
    }

    /**
     * Find user by external id and replace author name
     */
    public static void correctAuthorName(TeamsSessionFactory<?, ?> sessionFactory,
                                         ChatMessage chatMessage,
                                         ChatMessageRow row) {
        // Only empty or unresolved "orgid:" author names are replaced
        if ((row.getAuthorName() == null || row.getAuthorName().startsWith("orgid:")) && chatMessage.getFrom() != null
                && chatMessage.getFrom().getUser() != null) {
            // The limit is 1 because only the first user row with the sender's id is used.
            DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder()
                .setOffset(0)
                .setLimit(1);

            UserRow userFilter = new UserRow();
            // Filters users by the sender's user id taken from the message.
            userFilter.setColumnValue(UserRow.EXTERNAL_ID_INDEX, chatMessage.getFrom().getUser().getId());
            List<UserRow> userRows = sessionFactory.getDaoFactory().getUserDao().getRows(userFilter, daoCriteriaBuilder.build());
            if (userRows != null && !userRows.isEmpty()) {
                // If no user row is found, the author name is left as it was.
                row.setAuthorName(userRows.get(0).getDisplayName());
            }
        }
    }

    public static <T> T readTeamObjectFromBlob(TeamsSessionFactory<?, ?> sessionFactory,
                                               TeamRow teamRow,
                                               PointRow pointRow,
                                               Class<T> clazz,
                                               BlobPrefix blobPrefix) {
        Row source;
        // In SaaS repositories the point's own folder is preferred, and the team folder is used
        // when the point file does not exist. Elsewhere the team row is always the source.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(sessionFactory)) {
            // for saas api backups file could be in point folder (new backups)
            // or in team folder (old backups hard upgrade to cloud)
            File file = sessionFactory.getDaoFactory().getFileDao()
                    .getFile(pointRow, pointRow, blobPrefix);
            source = pointRow;
            if (!file.exists()) {
                sessionFactory.getDaoFactory().getFileDao().getFile(teamRow, pointRow, blobPrefix);
                source = teamRow;
            }
        } else {
            source = teamRow;
            sessionFactory.getDaoFactory().getFileDao().getFile(source, pointRow, blobPrefix);
        }

        // The read uses the chosen source, the point, and that point's V3 flag from SessionUtil.
        return sessionFactory.getDaoFactory().getFileDao()
                .read(source, pointRow, clazz, SessionUtil.isV3(sessionFactory, pointRow), blobPrefix);
    }

    public static File getTeamBlobFile(TeamsSessionFactory<?, ?> sessionFactory,
                                               TeamRow sourceTeamRow,
                                               PointRow pointRow,
                                               BlobPrefix blobPrefix) {
        // Resolves the source row with getTeamBlobSource, then returns that row's file without
        // checking that it exists.
        return sessionFactory.getDaoFactory().getFileDao().getFile(getTeamBlobSource(sessionFactory, sourceTeamRow, pointRow, blobPrefix), pointRow, blobPrefix);
    }

    public static Row getTeamBlobSource(TeamsSessionFactory<?, ?> sessionFactory,
                                        TeamRow sourceTeamRow,
                                        PointRow pointRow,
                                        BlobPrefix blobPrefix) {
        // Stream repositories always use the team row. Other repositories use the point row when
        // its file exists, and the team row otherwise.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(sessionFactory)) {
            return sourceTeamRow;
        } else {
            // for saas api backups file could be in point folder (new backups)
            // or in team folder (old backups hard upgrade to cloud)
            File file = sessionFactory.getDaoFactory().getFileDao().getFile(pointRow, pointRow, blobPrefix);
            return (file.exists() ? pointRow : sourceTeamRow);
        }
    }
}
