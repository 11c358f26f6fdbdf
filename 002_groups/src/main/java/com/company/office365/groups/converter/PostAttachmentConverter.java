/*
 * Maps Outlook Attachment items to and from PostAttachmentRow records, and supports both
 * directions with nearly the same field set. Reading a row rebuilds an Attachment with id, name,
 * type, media type, inline flag, size and modified time. The content id is written but never read
 * back. Text fields are bounded before storage by StringUtils.correctValue.
 */
package com.company.office365.groups.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.groups.dao.model.PostAttachmentRow;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class PostAttachmentConverter extends AbstractConverter<Attachment<?>, PostAttachmentRow> {
    @Override
    protected Converter<PostAttachmentRow, Attachment<?>> row2dto() {
        return new Converter<PostAttachmentRow, Attachment<?>>() {
            @Override
            public Attachment<?> convert(PostAttachmentRow row) {
                final Attachment<?> dto = new Attachment<>();
                dto.setLastModifiedDateTime(row.getModified());
                // The stored content type goes back into media type unchanged, although dto2row
                // stored it through OutlookUtil.toStorableContentType.
                dto.setMediaType(row.getContentType());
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
    protected Converter<Attachment<?>, PostAttachmentRow> dto2row() {
        return new Converter<Attachment<?>, PostAttachmentRow>() {
            @Override
            public PostAttachmentRow convert(Attachment<?> dto) {
                final PostAttachmentRow row = new PostAttachmentRow();
                // Name is capped at MAX_ATTACHMENT_NAME_LENGTH and content id at MAX_CONTENT_ID_LENGTH,
                // each with an empty-string default passed to StringUtils.correctValue.
                row.setName(StringUtils.correctValue(dto.getName(), "", OutlookUtil.MAX_ATTACHMENT_NAME_LENGTH));
                row.setContentType(OutlookUtil.toStorableContentType(dto.getMediaType()));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                // Type goes through CommonUtils.valueOrEmpty, while id, inline flag and size are
                // copied directly.
                row.setType(CommonUtils.valueOrEmpty(dto.getType()));
                row.setContentId(StringUtils.correctValue(dto.getContentId(), "", OutlookUtil.MAX_CONTENT_ID_LENGTH));
                row.setExternalId(dto.getId());
                row.setInline(dto.isInline());
                row.setSize(dto.getSize());
                return row;
            }
        };
    }
}
