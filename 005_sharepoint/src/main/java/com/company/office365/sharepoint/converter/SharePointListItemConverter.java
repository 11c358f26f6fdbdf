/*
 * Converts SharePoint list items in both directions between the stored row and the gate model
 * item, as a Spring component. Most fields are copied directly, and the content type info is held
 * as JSON text. On the way into the row, the eTag is cut down to its first comma-separated part.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointListItemRow;
import com.company.office365.sharepoint.gate.model.item.SharePointListItem;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ContentTypeInfo;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointListItemConverter extends AbstractConverter<SharePointListItem, SharePointListItemRow> {
    @Override
    protected Converter<SharePointListItemRow, SharePointListItem> row2dto() {
        return new Converter<>() {
            @Override
            public SharePointListItem convert(SharePointListItemRow row) {
                SharePointListItem dto = new SharePointListItem();

                dto.setId(row.getExternalId());
                dto.setName(row.getName());
                dto.setDescription(row.getDescription());
                dto.setWebUrl(row.getWebUrl());
                dto.setCreatedByUserName(row.getCreatedByUserName());
                dto.setCreatedDateTime(row.getCreated());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setContentTypeInfo(JsonUtils.fromJson(row.getContentType(), ContentTypeInfo.class));
                dto.setSize(row.getSize());
                dto.setAttachments(row.isAttachments());
                dto.seteTag(row.getETag());

                return dto;
            }
        };
    }

    @Override
    protected Converter<SharePointListItem, SharePointListItemRow> dto2row() {
        return new Converter<>() {
            // Builds a row from an item. For an eTag such as "{ABC-1},7", removing the quotes and
            // braces gives ABC-1,7, and the split keeps ABC-1. A null eTag is passed through as
            // null, and an eTag made only of quotes and braces becomes an empty string.
            @Override
            public SharePointListItemRow convert(SharePointListItem dto) {
                SharePointListItemRow row = new SharePointListItemRow();

                row.setExternalId(dto.getId());
                // Name, description and web URL pass through StringUtils.correctValue with an
                // empty string and 255. The creator's user name, timestamps, size and attachments
                // flag are copied unchanged.
                row.setName(StringUtils.correctValue(dto.getName(), "", 255));
                row.setDescription(StringUtils.correctValue(dto.getDescription(), "", 255));
                row.setWebUrl(StringUtils.correctValue(dto.getWebUrl(), "", 255));
                row.setCreatedByUserName(dto.getCreatedByUserName());
                row.setCreated(dto.getCreatedDateTime());
                row.setModified(dto.getLastModifiedDateTime());
                row.setContentType(JsonUtils.toJson(dto.getContentTypeInfo()));
                row.setSize(dto.getSize());
                row.setAttachments(dto.isAttachments());
                // Keeps only the first part of the eTag, stripped of quotes and braces
                row.setETag(Objects.nonNull(dto.geteTag()) ? dto.geteTag().replaceAll("[\"{}]", "").split(",")[0] : dto.geteTag());

                return row;
            }
        };
    }
}
