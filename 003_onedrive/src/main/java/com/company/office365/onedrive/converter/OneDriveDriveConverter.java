/*
 * Maps between stored drive rows and drive DTOs as a Spring component, handing the two converters
 * built by row2dto and dto2row to the AbstractConverter superclass. The mapping is not symmetric:
 * loading restores only name, id, dates and type, while saving also records quota sizes and passes
 * both dates through DatetimeUtils.getDateTimeZone.
 */
package com.company.office365.onedrive.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.onedrive.gate.model.item.Quota;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OneDriveDriveConverter extends AbstractConverter<Drive, DriveRow> {

    @Override
    protected Converter<DriveRow, Drive> row2dto() {
        return new Converter<>() {

            @Override
            public Drive convert(DriveRow row) {
                Drive dto = new Drive();
                dto.setName(row.getName());
                dto.setId(row.getExternalId());
                dto.setCreatedDateTime(row.getCreated());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setDriveType(row.getType());
                return dto;
            }

        };
    }

    @Override
    protected Converter<Drive, DriveRow> dto2row() {
        return new Converter<>() {

            @Override
            public DriveRow convert(Drive dto) {
                DriveRow row = new DriveRow();
                row.setName(StringUtils.correctValue(dto.getName(), "", OneDriveUtil.MAX_DRIVE_NAME_LENGTH));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setExternalId(dto.getId());
                row.setType(dto.getDriveType());
                // A missing quota is replaced by a fresh Quota so the reads below need no null
                // check; any null total or used value is stored as 0.
                Quota quota = dto.getQuota();
                if (Objects.isNull(quota)) {
                    quota = new Quota();
                }
                row.setTotalSize(CommonUtils.valueOrDefault(quota.getTotal(), 0L));
                row.setUsedSize(CommonUtils.valueOrDefault(quota.getUsed(), 0L));
                return row;
            }

        };
    }

}
