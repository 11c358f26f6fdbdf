/*
 * Converts list content types in both directions between the stored row and the gate model content
 * type, as a Spring component. Ids, name, description, group and the hidden, read-only and sealed
 * flags are copied directly. The inherited-from reference, the content type order and the column
 * links are held as JSON text in the row. Column links are stored as one JSON array and rebuilt
 * into a list when read.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.onedrive.gate.model.item.ItemReference;
import com.company.office365.sharepoint.dao.model.SharePointListContentTypeRow;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentType;
import com.company.office365.sharepoint.gate.model.item.SharePointListContentTypeColumnLink;
import com.company.office365.sharepoint.util.JsonUtils;
import com.microsoft.graph.models.extensions.ContentTypeOrder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointListContentTypeConverter
        extends AbstractConverter<SharePointListContentType,SharePointListContentTypeRow> {

    @Override
    protected Converter<SharePointListContentTypeRow, SharePointListContentType> row2dto() {
        return new Converter<>() {
            @Override
            public SharePointListContentType convert(final SharePointListContentTypeRow row) {
                SharePointListContentType dto = new SharePointListContentType();

                dto.setId(row.getExternalId());
                dto.setParentId(row.getExternalParentId());
                dto.setName(row.getName());
                dto.setDescription(row.getDescription());
                dto.setGroup(row.getGroup());
                dto.setHidden(row.isHidden());
                dto.setReadOnly(row.isReadOnly());
                dto.setSealed(row.isSealed());
                dto.setInheritedFrom(JsonUtils.fromJson(row.getInheritedFrom(), ItemReference.class));
                dto.setContentTypeOrder(JsonUtils.fromJson(row.getOrder(), ContentTypeOrder.class));

                // The links are parsed as an array type so that the JSON array written by dto2row
                // maps back to link objects. A null result skips the setter instead of setting an
                // empty list.
                SharePointListContentTypeColumnLink[] columnLinks = JsonUtils
                        .fromJson(row.getColumnLinks(), SharePointListContentTypeColumnLink[].class);

                if (Objects.nonNull(columnLinks)) {
                    // Arrays.asList wraps the parsed array in a fixed-size list. Adding or
                    // removing links on the returned content type throws
                    // UnsupportedOperationException.
                    dto.setColumnLinks(Arrays.asList(columnLinks));
                }

                return dto;
            }
        };
    }

    @Override
    protected Converter<SharePointListContentType, SharePointListContentTypeRow> dto2row() {
        return new Converter<>() {
            @Override
            public SharePointListContentTypeRow convert(final SharePointListContentType dto) {
                SharePointListContentTypeRow row = new SharePointListContentTypeRow();

                row.setExternalId(dto.getId());
                row.setExternalParentId(dto.getParentId());
                row.setName(dto.getName());
                row.setDescription(dto.getDescription());
                row.setGroup(dto.getGroup());
                row.setHidden(dto.isHidden());
                row.setReadOnly(dto.isReadOnly());
                row.setSealed(dto.isSealed());
                row.setInheritedFrom(JsonUtils.toJson(dto.getInheritedFrom()));
                row.setOrder(JsonUtils.toJson(dto.getContentTypeOrder()));

                final List<SharePointListContentTypeColumnLink> columnLinks = dto.getColumnLinks();

                // A null link list skips the setter, so the row keeps whatever a new row holds
                // there. toArray turns the list into a plain array, so the JSON is an array that
                // row2dto can read back as SharePointListContentTypeColumnLink[].
                if (Objects.nonNull(columnLinks)) {
                    row.setColumnLinks(JsonUtils.toJson(columnLinks.toArray()));
                }

                return row;
            }
        };
    }
}
