/*
 * Converts mail folders between the API Folder model and the stored FolderRow, copying the display
 * name, well-known name and id in both directions. Writing also stores a read-only flag derived
 * from the folder's edit permission, and that flag is not read back.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.gate.model.item.Folder;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OutlookFolderConverter extends AbstractConverter<Folder, FolderRow> {

    @Override
    protected Converter<FolderRow, Folder> row2dto() {
        return new Converter<FolderRow, Folder>() {
            @Override
            public Folder convert(FolderRow row) {
                Folder dto = new Folder();
                dto.setWellKnownName(row.getWellKnownName());
                dto.setDisplayName(row.getDisplayName());
                dto.setId(row.getExternalId());
                return dto;
            }
        };
    }

    @Override
    protected Converter<Folder, FolderRow> dto2row() {
        return new Converter<Folder, FolderRow>() {
            @Override
            public FolderRow convert(Folder dto) {
                FolderRow row = new FolderRow();
                row.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", OutlookUtil.MAX_FOLDER_NAME_LENGTH));
                // Read-only is the inverse of canEdit, and a missing canEdit counts as TRUE. A
                // folder is therefore marked read-only only when canEdit is explicitly false.
                row.setReadOnly(!CommonUtils.valueOrDefault(dto.getCanEdit(), Boolean.TRUE));
                row.setWellKnownName(dto.getWellKnownName());
                row.setExternalId(dto.getId());
                return row;
            }
        };
    }
}
