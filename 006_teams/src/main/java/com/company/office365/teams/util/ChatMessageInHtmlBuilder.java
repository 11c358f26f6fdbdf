/*
 * Builds the pieces of the HTML page a channel's messages are recovered into: the page header
 * with team and channel, one block per message with its replies, day separators and the footer.
 * Message bodies are Teams HTML and are written as they are (images already inlined at backup);
 * names, subjects and plain-text bodies are escaped. Times are shown in UTC.
 */
package com.company.office365.teams.util;

import com.company.office365.outlook.gate.model.item.BodyType;
import com.company.office365.teams.gate.model.ChatMessage;
import com.company.office365.teams.gate.model.ChatMessageAttachment;
import com.company.product.util.StringUtils;

import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;

/**
 * Stateless static helpers: a caller builds one page by writing the header first, then date
 * separators and message blocks in the order wanted, then the footer, which closes the html and
 * body elements the header opened. The CSS classes defined in the header are the ones the other
 * methods emit.
 */
public final class ChatMessageInHtmlBuilder {

    /**
     * Appends a literal UTC suffix, so 2026-12-01T09:30:00Z becomes "2026-12-01 09:30:00 UTC".
     * Locale.ROOT keeps the digits and separators unlocalized.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT)
            .withZone(ZoneOffset.UTC);
    /**
     * Full English day and month names, for example "Tuesday, December 1, 2026". Because the zone
     * is UTC, a message sent near midnight local time falls on its UTC day.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.ENGLISH)
            .withZone(ZoneOffset.UTC);
    /**
     * The tab name is also the file name, so it holds no character a drive item name refuses.
     */
    private static final DateTimeFormatter TAB_NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ROOT)
            .withZone(ZoneOffset.UTC);
    /**
     * Only attachments with exactly this content type are rendered, as links.
     */
    private static final String ATTACHMENT_TYPE_REFERENCE = "reference";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ChatMessageInHtmlBuilder() {
    }

    /**
     * Team and channel names are escaped once and used in both the title and the h1. created must
     * not be null, because toInstant is called on it.
     */
    public static String generateMessageFileHeader(String teamName, String channelName, Timestamp created) {
        String title = escape(teamName) + " / " + escape(channelName);
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>" + title + "</title>\n"
                + "<style>\n"
                + "body{font-family:Segoe UI,Arial,sans-serif;font-size:14px;margin:16px;}\n"
                + ".message{border:1px solid #ddd;border-radius:4px;margin:8px 0;padding:8px;}\n"
                + ".reply{border-left:3px solid #ddd;margin:8px 0 0 16px;padding:4px 8px;}\n"
                + ".author{font-weight:bold;}\n.time{color:#777;margin-left:8px;}\n"
                + ".subject{font-weight:bold;margin-top:4px;}\n.deleted{color:#777;font-style:italic;}\n"
                + ".date{color:#555;text-align:center;margin:16px 0;border-bottom:1px solid #ccc;}\n"
                + "</style>\n</head>\n<body>\n"
                + "<h1>" + title + "</h1>\n"
                + "<p>Messages recovered " + DATE_TIME.format(created.toInstant()) + "</p>\n";
    }

    public static String generateMessageFileFooter() {
        return "</body>\n</html>\n";
    }

    /**
     * For example, created 2026-12-01 09:30:05 UTC gives "Posts_2026-12-01_09-30-05".
     */
    public static String generatePostTabName(Timestamp created) {
        return "Posts_" + TAB_NAME.format(created.toInstant());
    }

    public static String generateDateSeparator(Timestamp date) {
        return "<div class=\"date\">" + DAY.format(date.toInstant()) + "</div>\n";
    }

    /**
     * The message with its replies (as they are ordered in the message).
     */
    public static String generateMessage(ChatMessage chatMessage) {
        // The outer div wraps the message and all its reply divs, so replies render indented
        // inside their parent.
        StringBuilder sb = new StringBuilder("<div class=\"message\">\n");
        appendContent(sb, chatMessage);
        // A null reply list just means no reply blocks are written.
        if (Objects.nonNull(chatMessage.getReplies())) {
            for (ChatMessage reply : chatMessage.getReplies()) {
                sb.append("<div class=\"reply\">\n");
                appendContent(sb, reply);
                sb.append("</div>\n");
            }
        }
        return sb.append("</div>\n").toString();
    }

    /**
     * Writes the author line, and the time when one is set. A deleted message then gets only the
     * placeholder line, with no subject, body or attachments.
     */
    private static void appendContent(StringBuilder sb, ChatMessage chatMessage) {
        sb.append("<div><span class=\"author\">").append(escape(TeamsUtil.getChatMessageAuthorName(chatMessage)))
                .append("</span>");
        if (Objects.nonNull(chatMessage.getCreatedDateTime())) {
            sb.append("<span class=\"time\">").append(DATE_TIME.format(chatMessage.getCreatedDateTime().toInstant()))
                    .append("</span>");
        }
        sb.append("</div>\n");
        if (TeamsUtil.hasChatMessageDeletedStatus(chatMessage)) {
            sb.append("<div class=\"deleted\">").append(TeamsUtil.DELETED_MESSAGE_BODY_TEXT).append("</div>\n");
            return;
        }
        if (StringUtils.notEmpty(chatMessage.getSubject())) {
            sb.append("<div class=\"subject\">").append(escape(chatMessage.getSubject())).append("</div>\n");
        }
        sb.append("<div class=\"body\">").append(body(chatMessage)).append("</div>\n");
        if (Objects.nonNull(chatMessage.getAttachments())) {
            for (ChatMessageAttachment attachment : chatMessage.getAttachments()) {
                // Files shared in the channel; other attachment kinds (cards, quotes) have no file.
                if (Objects.equals(ATTACHMENT_TYPE_REFERENCE, attachment.getContentType())
                        && StringUtils.notEmpty(attachment.getContentUrl())) {
                    // The href is attribute-escaped. The link text is the attachment name, or the
                    // URL itself when the name is empty.
                    sb.append("<div class=\"attachment\">&#128206; <a href=\"")
                            .append(PublicImageUrlPolicy.escapeAttribute(attachment.getContentUrl())).append("\">")
                            .append(escape(StringUtils.notEmpty(attachment.getName()) ? attachment.getName() : attachment.getContentUrl()))
                            .append("</a></div>\n");
                }
            }
        }
    }

    /**
     * Chooses between three cases. With no body or no content, the summary is escaped, giving ""
     * when the summary is null. A TEXT body is escaped and its newlines become <br>, so "a<b\nc"
     * becomes "a&lt;b<br>c". Any other type is written raw as HTML.
     */
    private static String body(ChatMessage chatMessage) {
        if (Objects.isNull(chatMessage.getBody()) || Objects.isNull(chatMessage.getBody().getContent())) {
            return escape(chatMessage.getSummary());
        }
        if (Objects.equals(BodyType.TEXT, chatMessage.getBody().getContentType())) {
            return escape(chatMessage.getBody().getContent()).replace("\n", "<br>");
        }
        return chatMessage.getBody().getContent();
    }

    /**
     * Attribute escaping covers & < > " and ', so it also suits element text. Null becomes "".
     */
    private static String escape(String text) {
        return Objects.isNull(text) ? "" : PublicImageUrlPolicy.escapeAttribute(text);
    }
}
