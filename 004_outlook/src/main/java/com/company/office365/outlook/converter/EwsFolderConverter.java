/*
 * Converts an EWS folder into a FolderRow, and only in that direction; the reverse conversion
 * always throws. The row gets the folder's id as its external id and its display name; the caller
 * sets the type from the folder class, the parent, user, point, status and checksum.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import microsoft.exchange.webservices.data.core.service.folder.Folder;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class EwsFolderConverter extends AbstractConverter<Folder, FolderRow> {

    @Override
    protected Converter<FolderRow, Folder> row2dto() {
        return source -> {
            throw CommonException.unsupported();
        };
    }

    @Override
    protected Converter<Folder, FolderRow> dto2row() {
        return folder -> {
            FolderRow row = new FolderRow();
            row.setExternalId(CommonUtils.readValue(() -> folder.getId().getUniqueId(), null));
            row.setDisplayName(StringUtils.correctValue(CommonUtils.readValue(folder::getDisplayName, null), "", OutlookUtil.MAX_FOLDER_NAME_LENGTH));
            row.setReadOnly(false);
            return row;
        };
    }
}
