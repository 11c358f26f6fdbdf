/*
 * Converts OneDrive drive items between stored rows and API DTOs, giving both directions to the
 * AbstractConverter superclass. Saving flattens nested API data into the row: the editor's email,
 * an ETag taken through OneDriveUtil, one chosen file hash and the container flag. Loading
 * restores only id, name, dates and size, so those flattened fields never reach a DTO rebuilt from
 * a row.
 */
package com.company.office365.onedrive.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.onedrive.dao.model.DriveItemRow;
import com.company.office365.onedrive.gate.model.item.DriveItem;
import com.company.office365.onedrive.gate.model.item.File;
import com.company.office365.onedrive.gate.model.item.Hashes;
import com.company.office365.onedrive.util.OneDriveUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

import java.util.Objects;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class OneDriveDriveItemConverter extends AbstractConverter<DriveItem, DriveItemRow> {

    @Override
    protected Converter<DriveItemRow, DriveItem> row2dto() {
        return new Converter<>() {

            @Override
            public DriveItem convert(DriveItemRow row) {
                DriveItem dto = new DriveItem();
                dto.setId(row.getExternalId());
                dto.setName(row.getName());
                dto.setCreatedDateTime(row.getCreated());
                dto.setLastModifiedDateTime(row.getModified());
                dto.setSize(row.getSize());
                return dto;
            }

        };
    }

    @Override
    protected Converter<DriveItem, DriveItemRow> dto2row() {
        return new Converter<>() {

            @Override
            public DriveItemRow convert(DriveItem dto) {
                DriveItemRow row = new DriveItemRow();
                // Item names are bounded at MAX_DRIVE_ITEM_NAME_LENGTH here, not the drive name limit.
                row.setName(StringUtils.correctValue(dto.getName(), "", OneDriveUtil.MAX_DRIVE_ITEM_NAME_LENGTH));
                row.setExternalId(dto.getId());
                row.setCreated(DatetimeUtils.getDateTimeZone(dto.getCreatedDateTime()));
                row.setModified(DatetimeUtils.getDateTimeZone(dto.getLastModifiedDateTime()));
                // A null size is stored as 0, so the row never holds a null size.
                row.setSize(CommonUtils.valueOrDefault(dto.getSize(), 0L));
                row.setContainer(dto.isContainer());
                row.setETag(OneDriveUtil.getEtagFromRawData(dto.geteTag()));
                // The editor email is written only when both lastModifiedBy and its user are
                // present; otherwise modifiedBy stays unset on the new row.
                if (Objects.nonNull(dto.getLastModifiedBy())) {
                    if (Objects.nonNull(dto.getLastModifiedBy().getUser())) {
                        row.setModifiedBy(dto.getLastModifiedBy().getUser().getEmail());
                    }
                }
                // Empty File and Hashes objects stand in for missing ones so the hash chain below
                // runs without further null checks.
                File file = dto.getFile();
                if (Objects.isNull(file)) file = new File();
                Hashes hashes = file.getHashes();
                if (Objects.isNull(hashes)) hashes = new Hashes();
                // Only one hash is kept, by precedence quickXorHash, then crc32Hash, then
                // sha1Hash; for example, with quickXor empty and both crc32 and sha1 present,
                // crc32 is stored. If all three are empty the hash stays unset.
                if (StringUtils.notEmpty(hashes.getQuickXorHash())) {
                    row.setHash(hashes.getQuickXorHash());
                } else if (StringUtils.notEmpty(hashes.getCrc32Hash())) {
                    row.setHash(hashes.getCrc32Hash());
                } else if (StringUtils.notEmpty(hashes.getSha1Hash())) {
                    row.setHash(hashes.getSha1Hash());
                }
                return row;
            }

        };
    }

}
