/*
 * Converts SharePoint lists in both directions between the stored row and the gate model list, as
 * a Spring component. The id and drive id map to the row's external id fields, and the created and
 * modified timestamps map to the list's date-time fields. The Graph ListInfo is held as JSON text
 * in the row.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointListRow;
import com.company.office365.sharepoint.gate.model.item.SharePointList;
import com.company.office365.sharepoint.util.JsonUtils;
import com.company.product.util.StringUtils;
import com.microsoft.graph.models.extensions.ListInfo;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointListConverter extends AbstractConverter<SharePointList,SharePointListRow> {

    @Override
    protected Converter<SharePointListRow, SharePointList> row2dto() {
        return new Converter<>() {
            @Override
            public SharePointList convert(final SharePointListRow row) {
                SharePointList list = new SharePointList();

                list.setId(row.getExternalId());
                list.setName(row.getName());
                list.setDisplayName(row.getDisplayName());
                list.setDescription(row.getDescription());
                list.setWebUrl(row.getWebUrl());
                list.setCreatedDateTime(row.getCreated());
                list.setLastModifiedDateTime(row.getModified());
                list.setSystem(row.isSystem());
                list.setDriveId(row.getExternalDriveId());
                list.setListInfo(JsonUtils.fromJsonIgnoringErrors(row.getListInfo(), ListInfo.class));
                list.setSize(row.getSize());

                return list;
            }
        };
    }

    @Override
    protected Converter<SharePointList, SharePointListRow> dto2row() {
        return new Converter<>() {
            @Override
            public SharePointListRow convert(final SharePointList dto) {
                SharePointListRow list = new SharePointListRow();

                list.setExternalId(dto.getId());
                list.setName(StringUtils.correctValue(dto.getName(), "", 255));
                list.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", 255));
                list.setDescription(StringUtils.correctValue(dto.getDescription(), "", 255));
                list.setWebUrl(StringUtils.correctValue(dto.getWebUrl(), "", 255));
                list.setCreated(dto.getCreatedDateTime());
                list.setModified(dto.getLastModifiedDateTime());
                list.setSystem(dto.isSystem());
                list.setExternalDriveId(dto.getDriveId());
                // ListInfo is written with JsonUtils.toJson into the same field that row2dto
                // parses, so both sides must keep using the ListInfo class.
                list.setListInfo(JsonUtils.toJson(dto.getListInfo()));
                list.setSize(dto.getSize());

                return list;
            }
        };
    }
}
