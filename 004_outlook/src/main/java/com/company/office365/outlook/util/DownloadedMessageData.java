/*
 * Holds one downloaded message for one target mailbox: the raw message, its wrapped rows and blob,
 * and any attachments. It also stores a byte weight, computed once in the constructor from the
 * wrapper and the attachments, and a sequence number that callers set after construction. The
 * public constructor marks attachments as downloaded, while withoutAttachments uses an empty list
 * and marks them as not downloaded.
 */
package com.company.office365.outlook.util;

import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.gate.model.item.Message;
import com.company.product.util.CommonUtils;

import java.util.Collections;
import java.util.List;

public class DownloadedMessageData {

    private final String targetMailboxId;
    private final Message rawMessage;
    private final MessageWrapper messageWrapper;
    private final List<Attachment<?>> attachments;
    /**
     * This is false only for instances built by withoutAttachments; the public constructor always
     * passes true.
     */
    private final boolean attachmentsDownloaded;
    /**
     * Fixed at construction, so later changes to the wrapper or to the attachment contents do not
     * update it.
     */
    private final long weight;

    /**
     * The only mutable field; it stays 0 until setSequence is called.
     */
    private long sequence;

    public DownloadedMessageData(String targetMailboxId, Message rawMessage, MessageWrapper messageWrapper, List<Attachment<?>> attachments) {
        this(targetMailboxId, rawMessage, messageWrapper, attachments, true);
    }

    private DownloadedMessageData(String targetMailboxId, Message rawMessage, MessageWrapper messageWrapper, List<Attachment<?>> attachments,
                                  boolean attachmentsDownloaded) {
        this.targetMailboxId = targetMailboxId;
        this.rawMessage = rawMessage;
        this.messageWrapper = messageWrapper;
        this.attachments = attachments;
        this.attachmentsDownloaded = attachmentsDownloaded;
        this.weight = computeWeight(messageWrapper, attachments);
    }

    public static DownloadedMessageData withoutAttachments(String targetMailboxId, Message rawMessage, MessageWrapper messageWrapper) {
        // The empty list makes the weight depend only on the wrapper.
        return new DownloadedMessageData(targetMailboxId, rawMessage, messageWrapper, Collections.emptyList(), false);
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public String getTargetMailboxId() {
        return this.targetMailboxId;
    }

    public Message getRawMessage() {
        return this.rawMessage;
    }

    public MessageWrapper getMessageWrapper() {
        return this.messageWrapper;
    }

    public List<Attachment<?>> getAttachments() {
        return this.attachments;
    }

    public boolean isAttachmentsDownloaded() {
        return this.attachmentsDownloaded;
    }

    public long getWeight() {
        return this.weight;
    }

    /**
     * Adds up the blob length, the character length of every body row and the size of every
     * attachment, and skips any null part. Example: a 1000-byte blob, body rows of 300 and 200
     * characters, and one attachment with no content string but a size of 5000 give 6500.
     */
    private static long computeWeight(final MessageWrapper messageWrapper, final List<Attachment<?>> attachments) {
        long bytes = 0L;
        if (messageWrapper != null) {
            final byte[] blob = messageWrapper.getBlob();
            if (blob != null) {
                bytes += blob.length;
            }
            for (final MailBodyRow bodyRow : CommonUtils.valueOrEmpty(messageWrapper.getBodyRows())) {
                if (bodyRow.getBody() != null) {
                    bytes += bodyRow.getBody().length();
                }
            }
        }
        for (final Attachment<?> attachment : CommonUtils.valueOrEmpty(attachments)) {
            final String contentBytes = attachment.getContentBytes();
            // An attachment's content string length is used when present; otherwise its reported
            // size is used, and a null size counts as 0.
            bytes += (contentBytes != null) ? contentBytes.length() : CommonUtils.<Long>valueOrDefault(attachment.getSize(), 0L);
        }
        return bytes;
    }
}
