/*
 * Stores a wrapped message in the database: the message row, its MIME blob, its body and recipient
 * rows, and then each attachment with its content. For each folder type it picks the matching
 * detailed statistics holder, and it updates that holder's discovered, processed and saved
 * counters for attachments. A caller-supplied function can point an attachment at an already
 * stored file instead of saving its content again. The method returns the number of bytes saved.
 */
package com.company.office365.outlook.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.data.DetailedInfo;
import com.company.core.process.RowSaverProcess;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.util.ByteUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;

import org.apache.commons.lang3.tuple.Pair;

public class MessageProcessHelper {

    private MessageProcessHelper() {
    }

    /**
     * Contact and contact-group folders share one counter holder; any folder type without a case
     * throws.
     */
    public static DetailedInfo getDetailedInfoItems(final OutlookSessionFactory<?, ?> sessionFactory, final FolderType folderType) {
        switch (folderType) {
            case MAIL:
                return sessionFactory.getDetailedMessages();
            case CALENDAR:
                return sessionFactory.getDetailedCalendars();
            case CONTACT:
            case CONTACT_GROUP:
                return sessionFactory.getDetailedContacts();
            case IN_PLACE:
                return sessionFactory.getDetailedInPlaceItems();
            case IN_PLACE_HOLD:
                return sessionFactory.getDetailedInPlaceHoldItems();
            case PUBLIC_FOLDER:
                return sessionFactory.getDetailedPublicFolderItems();
            case LITIGATION_HOLD:
                return sessionFactory.getDetailedLitigationHoldItems();
            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Uses the same mapping as getDetailedInfoItems, but returns the attachment counters.
     */
    public static DetailedInfo getDetailedInfoAttachments(final OutlookSessionFactory<?, ?> sessionFactory, final FolderType folderType) {
        switch (folderType) {
            case MAIL:
                return sessionFactory.getDetailedMessageAttachments();
            case CALENDAR:
                return sessionFactory.getDetailedCalendarAttachments();
            case CONTACT:
            case CONTACT_GROUP:
                return sessionFactory.getDetailedContactAttachments();
            case IN_PLACE:
                return sessionFactory.getDetailedInPlaceAttachments();
            case IN_PLACE_HOLD:
                return sessionFactory.getDetailedInPlaceHoldAttachments();
            case PUBLIC_FOLDER:
                return sessionFactory.getDetailedPublicFolderAttachments();
            case LITIGATION_HOLD:
                return sessionFactory.getDetailedLitigationHoldAttachments();
            default:
                throw CommonException.unsupported(folderType);
        }
    }

    /**
     * Save message data to DB
     *
     * @param sessionFactory migration Session
     * @param pointRow       point
     * @param folderType     folderType of message
     * @param messageWrapper saved data
     * @param attachments    list of {@link Attachment}
     * @return the number of saved bytes
     */
    public static long persistMessageData(final OutlookSessionFactory<?, ?> sessionFactory, final PointRow pointRow, final FolderType folderType,
                                          final MessageWrapper messageWrapper, final List<Attachment<?>> attachments) {
        // The function always returns null, so every attachment's content is saved as a new file.
        return MessageProcessHelper.persistMessageData(sessionFactory, pointRow, folderType, messageWrapper, attachments, (attachmentRow, content) -> null);
    }

    /**
     * Save message data to DB
     *
     * @param sessionFactory  migration Session
     * @param pointRow        point
     * @param folderType      folderType of message
     * @param messageWrapper  saved data
     * @param attachments     list of {@link Attachment}
     * @param reusableFileId  returns an existing file id to reuse for the attachment content, or {@code null} to save the content
     * @return the number of saved bytes
     */
    public static long persistMessageData(final OutlookSessionFactory<?, ?> sessionFactory, final PointRow pointRow, final FolderType folderType,
                                          final MessageWrapper messageWrapper, final List<Attachment<?>> attachments,
                                          final BiFunction<MailAttachmentRow, byte[], String> reusableFileId) {
        sessionFactory.log("store blob (MIME)", messageWrapper.getItem());

        // The message row is saved first; every attachment row below takes its message id from
        // this row.
        sessionFactory.getDaoFactory().getMessageDao().save(messageWrapper.getItem());
        // The running total starts as the byte count that the file DAO reports for the blob, and
        // that count is also stored on the wrapper.
        long processedSize = sessionFactory.getDaoFactory().getFileDao().save(messageWrapper.getBlob(), pointRow, messageWrapper.getItem(), BlobPrefix.OFFICE365_MAIL);
        messageWrapper.setSize(processedSize);
        // The body and recipient lists must be non-null here; wrap leaves both null when
        // minimalInfo is true.
        messageWrapper.getBodyRows().forEach(row -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(sessionFactory, row)));
        messageWrapper.getRecipientRows().forEach(row -> ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(sessionFactory, row)));

        // With no attachments, the counters are not touched and the result is just the blob size.
        if (!attachments.isEmpty()) {
            final DetailedInfo detailedInfo = getDetailedInfoAttachments(sessionFactory, folderType);
            // The whole batch is counted as discovered up front, while processed and saved go up
            // once per finished attachment. If one attachment fails, discovered stays higher than
            // the other two counters.
            detailedInfo.getDiscoveredCount().addAndGet(attachments.size());

            for (final Attachment<?> attachment : attachments) {
                // The row is converted before the metadata below is cleared, so it keeps the
                // attachment's name, size, id and modification time.
                final MailAttachmentRow attachmentRow = ApplicationContextProvider.getConversionService().convert(attachment, MailAttachmentRow.class);
                // The id must exist before the content is saved, because the content file is saved
                // under this row and the file id falls back to the row id.
                attachmentRow.generateId(sessionFactory);
                attachmentRow.setMessageId(messageWrapper.getItem().getId());

                final byte[] rawContent = attachment.getRawContent();
                // When there are no raw bytes, the attachment object itself is serialized as the
                // content, so its metadata is cleared first to keep it out of those bytes.
                if (Objects.isNull(rawContent)) {
                    attachment.setLastModifiedDateTime(null);
                    attachment.setName(null);
                    attachment.setSize(null);
                    attachment.setId(null);
                }

                String sharedFileId = null;
                try {
                    final byte[] content = Objects.nonNull(rawContent) ? rawContent : ByteUtils.bytes(attachment);
                    // A non-null result makes the row reference an existing file; nothing is saved
                    // and nothing is added to the total.
                    sharedFileId = reusableFileId.apply(attachmentRow, content);
                    if (Objects.isNull(sharedFileId)) {
                        try (final InputStream is = new ByteArrayInputStream(content)) {
                            processedSize += sessionFactory.getDaoFactory().getFileDao().save(is, pointRow, attachmentRow, BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                        }
                    }
                } catch (final IOException ex) {
                    throw CommonException.build(ex);
                } finally {
                    // The content is released whether or not the save succeeded, so the attachment
                    // does not keep it in memory.
                    attachment.setRawContent(null);
                    attachment.setContentBytes(null);
                }
                attachmentRow.setFileId(Objects.nonNull(sharedFileId) ? sharedFileId : attachmentRow.getId());

                ApplicationContextProvider.getBean(RowSaverProcess.class).handle(Pair.of(sessionFactory, attachmentRow));
                detailedInfo.getProcessedCount().incrementAndGet();
                detailedInfo.getSavedCount().incrementAndGet();
            }
        }
        // Example: a 2000-byte blob, one new 500-byte attachment and one reused attachment give
        // 2500.
        return processedSize;
    }
}
