/*
 * Converts mail attachments between the API Attachment model and MailAttachmentRow. On the way in,
 * the media type passes through OutlookUtil.toStorableContentType into the row's content type; on
 * the way out, the stored content type is copied back as it is. The name and type get empty
 * defaults, and the content id is bounded by MAX_CONTENT_ID_LENGTH (1024) instead of the
 * MAX_ATTACHMENT_NAME_LENGTH (255) used for the name.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.MailAttachmentRow;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookMailAttachmentConverter extends AbstractConverter<Attachment, MailAttachmentRow> {

    @Override
    protected Converter<MailAttachmentRow, Attachment> row2dto() {
        return new Converter<MailAttachmentRow, Attachment>() {
            @Override
            public Attachment convert(MailAttachmentRow row) {
                Attachment dto = new Attachment();
                dto.setLastModifiedDateTime(row.getModified());
                dto.setMediaType(row.getContentType());
                dto.setContentId(row.getContentId());
                dto.setId(row.getExternalId());
                dto.setInline(row.isInline());
                dto.setType(row.getType());
                dto.setName(row.getName());
                dto.setSize(row.getSize());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Attachment, MailAttachmentRow> dto2row() {
        return new Converter<Attachment, MailAttachmentRow>() {
            @Override
            public MailAttachmentRow convert(Attachment dto) {
                MailAttachmentRow row = new MailAttachmentRow();
                // Because row2dto returns the stored form, a round trip yields whatever
                // toStorableContentType produced, which need not equal the original media type.
                row.setContentType(OutlookUtil.toStorableContentType(dto.getMediaType()));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setName(StringUtils.correctValue(dto.getName(), "", OutlookUtil.MAX_ATTACHMENT_NAME_LENGTH));
                row.setType(CommonUtils.valueOrEmpty(dto.getType()));
                // The content id gets a larger bound than other text columns: MAX_CONTENT_ID_LENGTH.
                row.setContentId(StringUtils.correctValue(dto.getContentId(), "", OutlookUtil.MAX_CONTENT_ID_LENGTH));
                row.setExternalId(dto.getId());
                // The inline flag and the size are copied without defaults.
                row.setInline(dto.isInline());
                row.setSize(dto.getSize());
                return row;
            }
        };
    }
}
