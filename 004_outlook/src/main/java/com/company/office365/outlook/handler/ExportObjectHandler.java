/*
 * Streams exported attachment contents back to the requester as progress blocks. For each export,
 * the prefix of the first object id selects a mail or calendar attachment row. The parent message
 * or event supplies the recovery point, and obtainAttachment pushes the bytes through the
 * session's response listener. Attachments under the size limit are decoded from their stored
 * Base64 content. Larger ones, and those whose stored item fails conversion, are read from the
 * stored blob instead.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.dao.model.CalendarRow;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.codec.binary.Base64;

public class ExportObjectHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    protected void voidHandle() {
        List<OlrProtocol.ExchangeExport> exports = ProtobufUtil.getExports(getSessionFactory());
        for (OlrProtocol.ExchangeExport export : exports) {
            // Only the first object id of each export is used; it is split into a type prefix and
            // a row id.
            String objectId = export.getObjects(0);
            String prefix = RowUtils.getVidPrefix(objectId);
            String id = RowUtils.getVidId(objectId);
            if (Objects.equals("OutlookAttachments", prefix)) {
                MailAttachmentRow mailAttachmentRow = getSessionFactory().getDaoFactory().getMailAttachmentDao().get(id);
                MessageRow messageRow = getSessionFactory().getDaoFactory().getMessageDao().get(mailAttachmentRow.getMessageId());
                // The parent message provides the recovery point, and the mail attachment blob
                // prefix selects where the content is stored.
                obtainAttachment(createAtt(mailAttachmentRow), messageRow.getPointId(), BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
            } else if (Objects.equals("OutlookCalendarAttachments", prefix)) {
                CalendarAttachmentRow calendarAttachmentRow = getSessionFactory().getDaoFactory().getCalendarAttachmentDao().get(id);
                CalendarRow calendarRow = getSessionFactory().getDaoFactory().getCalendarDao().get(calendarAttachmentRow.getCalendarId());
                obtainAttachment(createAtt(calendarAttachmentRow), calendarRow.getPointId(), BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
            } else {
                // An unknown prefix aborts the loop: exports already streamed stay sent, and later
                // ones are not processed.
                throw CommonException.unsupported(objectId);
            }
        }
    }

    private Att createAtt(MailAttachmentRow attachmentRow) {
        return createAtt(attachmentRow, attachmentRow.getId(), attachmentRow.getFileId(), attachmentRow.getSize());
    }

    private Att createAtt(CalendarAttachmentRow attachmentRow) {
        return createAtt(attachmentRow, attachmentRow.getId(), attachmentRow.getFileId(), attachmentRow.getSize());
    }

    /**
     * Adapts both attachment row types to Att, so obtainAttachment needs only one code path.
     */
    private Att createAtt(Row row, String id, String fileId, Long size) {
        return new Att() {
            @Override
            public Row getRow() {
                return row;
            }

            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getFileId() {
                return fileId;
            }

            @Override
            public Long getSize() {
                return size;
            }
        };
    }

    private void obtainAttachment(Att att, String pointId, BlobPrefix prefix) {
        PointRow pointFilter = new PointRow();
        pointFilter.setId(pointId);
        // The point is looked up by id alone through a filter row; without it, neither read path
        // can locate the stored data.
        PointRow pointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RecoveryPoint not received for download process \"%s\".", pointId);
        }

        // Each chunk is copied into a block on the current progress message and sent to the
        // listener, so the client receives bytes in the order the reads produce them.
        Consumer<byte[]> callback = bytes -> getSessionFactory().getResponseListener()
            .accept(getSessionFactory().progress().toBuilder().setBlock(ByteString.copyFrom(bytes)).build());

        // Attachments below 4 MiB are read from the stored item and decoded from Base64
        if (att.getSize() < OutlookUtil.MAX_SIZE_SMALL_ATTACHMENT) {
            try {
                // Reads the stored item as an Attachment, using the point's layout flag from
                // SessionUtil.isV3 and the blob prefix passed in.
                Attachment<?> attachment = getSessionFactory().getDaoFactory().getFileDao()
                    .read(att.getRow(), pointRow, Attachment.class, SessionUtil.isV3(getSessionFactory(), pointRow), prefix);
                // Reference and item attachments have no inline content to decode, so they are
                // rejected with the NOT_SUPPORTED id.
                if (Objects.equals(attachment.getType(), "#microsoft.graph.referenceAttachment") ||
                    Objects.equals(attachment.getType(), "#microsoft.graph.itemAttachment")) {
                    throw CommonException.newBuilder()
                        .setMessage("Can't download reference attachment \"%s|%s\"", att.getId(), att.getFileId())
                        .setId(PrimaryProtocolExtender.ErrorCode.NOT_SUPPORTED.getCode())
                        .build();
                }
                // The whole content is decoded in memory and then streamed through the same
                // callback. The return skips the blob read below.
                getSessionFactory().getDaoFactory().getFileDao().readTo(
                    new ByteArrayInputStream(Base64.decodeBase64(attachment.getContentBytes())), callback);
                return;
            } catch (CommonException ex) {
                // Only a CONVERT failure falls through to the blob read; every other
                // CommonException propagates.
                if (!Objects.equals(ExceptionCode.CONVERT, ex.getCode())) {
                    throw ex;
                }
            }
        }

        // Reached when the size is at or above the limit, or after a conversion failure; streams
        // the stored blob for the row.
        getSessionFactory().getDaoFactory().getFileDao().readTo(att.getRow(), pointRow, callback,
            SessionUtil.isV3(getSessionFactory(), pointRow), prefix);
    }

    /**
     * Common view of mail and calendar attachment rows: the row for storage reads, ids for error
     * messages, and the size for choosing the read path.
     */
    interface Att {

        Row getRow();

        String getId();

        String getFileId();

        Long getSize();
    }
}
