/*
 * Converts calendar attachments between the API Attachment model and CalendarAttachmentRow, the
 * same way OutlookMailAttachmentConverter does for mail attachments: the media type passes
 * through OutlookUtil.toStorableContentType on the way in and is copied back as stored on the way
 * out; the name and type get empty defaults and the content id is bounded by MAX_CONTENT_ID_LENGTH.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.CalendarAttachmentRow;
import com.company.office365.outlook.gate.model.item.Attachment;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookCalendarAttachmentConverter extends AbstractConverter<Attachment, CalendarAttachmentRow> {

    @Override
    protected Converter<CalendarAttachmentRow, Attachment> row2dto() {
        return row -> {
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
        };
    }

    @Override
    protected Converter<Attachment, CalendarAttachmentRow> dto2row() {
        return dto -> {
            CalendarAttachmentRow row = new CalendarAttachmentRow();
            row.setContentType(OutlookUtil.toStorableContentType(dto.getMediaType()));
            row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
            row.setName(StringUtils.correctValue(dto.getName(), "", OutlookUtil.MAX_ATTACHMENT_NAME_LENGTH));
            row.setType(CommonUtils.valueOrEmpty(dto.getType()));
            row.setContentId(StringUtils.correctValue(dto.getContentId(), "", OutlookUtil.MAX_CONTENT_ID_LENGTH));
            row.setExternalId(dto.getId());
            row.setInline(dto.isInline());
            row.setSize(dto.getSize());
            return row;
        };
    }
}
