/*
 * Stand-in for the MIME content Exchange Online gives for a message (Graph .../messages/{id}/$value
 * and item attachments' $value): an RFC 822 message built from the message's data (headers from its
 * sender, recipients, subject, importance and dates; its body; file and item attachments as parts),
 * or the MIME content a client sent through EWS ("_mime"). The same data always gives the same bytes,
 * so the size reported for a message stays stable.
 */
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

final class MimeBuilder {

    private static final String CRLF = "\r\n";

    private MimeBuilder() {
    }

    static byte[] build(TenantData.Snapshot tenant, JsonNode message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, tenant, message);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, TenantData.Snapshot tenant, JsonNode message) {
        if (message.hasNonNull("_mime")) {
            out.writeBytes(Base64.getDecoder().decode(message.get("_mime").asText()));
            return;
        }
        StringBuilder head = new StringBuilder();
        header(head, "From", addresses(List.of(message.path("from"))));
        header(head, "To", addresses(list(message.path("toRecipients"))));
        header(head, "Cc", addresses(list(message.path("ccRecipients"))));
        header(head, "Bcc", addresses(list(message.path("bccRecipients"))));
        header(head, "Subject", encodeWord(message.path("subject").asText("")));
        header(head, "Importance", message.path("importance").asText(""));
        String date = message.path("sentDateTime").asText(message.path("createdDateTime").asText(""));
        if (!date.isEmpty()) {
            header(head, "Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(OffsetDateTime.parse(date).withOffsetSameInstant(ZoneOffset.UTC)));
        }
        header(head, "Message-ID", message.path("internetMessageId").asText("<" + message.path("id").asText() + "@stand-in>"));
        header(head, "MIME-Version", "1.0");

        List<JsonNode> parts = new ArrayList<>();
        for (JsonNode attachment : message.path("attachments")) {
            if (!attachment.path("@odata.type").asText().endsWith("referenceAttachment")) {
                parts.add(attachment);
            }
        }
        JsonNode body = message.path("body");
        String bodyType = "html".equalsIgnoreCase(body.path("contentType").asText()) ? "text/html" : "text/plain";
        byte[] bodyBytes = body.path("content").asText("").getBytes(StandardCharsets.UTF_8);
        if (parts.isEmpty()) {
            head.append("Content-Type: ").append(bodyType).append("; charset=utf-8").append(CRLF);
            head.append("Content-Transfer-Encoding: base64").append(CRLF).append(CRLF);
            put(out, head);
            put(out, base64(bodyBytes));
            return;
        }
        String boundary = "part_" + Integer.toHexString(message.path("id").asText().hashCode());
        head.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append('"').append(CRLF).append(CRLF);
        head.append("--").append(boundary).append(CRLF)
                .append("Content-Type: ").append(bodyType).append("; charset=utf-8").append(CRLF)
                .append("Content-Transfer-Encoding: base64").append(CRLF).append(CRLF);
        put(out, head);
        put(out, base64(bodyBytes));
        for (JsonNode attachment : parts) {
            StringBuilder part = new StringBuilder("--").append(boundary).append(CRLF);
            String name = attachment.path("name").asText("attachment");
            if (attachment.path("@odata.type").asText().endsWith("itemAttachment")) {
                part.append("Content-Type: message/rfc822").append(CRLF)
                        .append("Content-Disposition: attachment; filename=\"").append(name).append('"').append(CRLF).append(CRLF);
                put(out, part);
                write(out, tenant, attachment.path("item"));
                put(out, CRLF);
            } else {
                String disposition = attachment.path("isInline").asBoolean() ? "inline" : "attachment";
                part.append("Content-Type: ").append(attachment.path("contentType").asText("application/octet-stream"))
                        .append("; name=\"").append(name).append('"').append(CRLF)
                        .append("Content-Disposition: ").append(disposition).append("; filename=\"").append(name).append('"').append(CRLF);
                if (attachment.hasNonNull("contentId")) {
                    part.append("Content-ID: <").append(attachment.get("contentId").asText()).append('>').append(CRLF);
                }
                part.append("Content-Transfer-Encoding: base64").append(CRLF).append(CRLF);
                put(out, part);
                put(out, base64(tenant.content(attachment)));
            }
        }
        put(out, "--" + boundary + "--" + CRLF);
    }

    private static List<JsonNode> list(JsonNode array) {
        List<JsonNode> list = new ArrayList<>();
        array.forEach(list::add);
        return list;
    }

    private static String addresses(List<JsonNode> recipients) {
        List<String> values = new ArrayList<>();
        for (JsonNode recipient : recipients) {
            JsonNode email = recipient.path("emailAddress");
            if (email.hasNonNull("address")) {
                String name = email.path("name").asText("");
                values.add(name.isEmpty() ? email.get("address").asText() : encodeWord(name) + " <" + email.get("address").asText() + ">");
            }
        }
        return String.join(", ", values);
    }

    private static void header(StringBuilder head, String name, String value) {
        if (!value.isEmpty()) {
            // Each header goes on one line however long it is, with no folding. RFC 5322 caps a
            // line at 998 characters and recommends 78, so a long recipient list here can give
            // lines that a conforming writer would fold.
            head.append(name).append(": ").append(value).append(CRLF);
        }
    }

    private static String encodeWord(String text) {
        boolean ascii = text.chars().allMatch(c -> c >= 32 && c < 127);
        // Non-ASCII text becomes one encoded-word of whatever length. RFC 2047 limits an
        // encoded-word to 75 characters and splits longer text over several.
        return ascii ? text : "=?utf-8?B?" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    private static String base64(byte[] bytes) {
        return Base64.getMimeEncoder(76, CRLF.getBytes(StandardCharsets.US_ASCII)).encodeToString(bytes) + CRLF;
    }

    private static void put(ByteArrayOutputStream out, CharSequence text) {
        out.writeBytes(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String contentTypeOf(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }
}
