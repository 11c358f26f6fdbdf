/*
 * Converts the link between a site and a drive in both directions, as a Spring component, copying
 * three ids with no conversion.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointSiteDriveRow;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteDrive;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointSiteDriveConverter extends AbstractConverter<SharePointSiteDrive,SharePointSiteDriveRow> {

    @Override
    protected Converter<SharePointSiteDriveRow, SharePointSiteDrive> row2dto() {
        return new Converter<>() {

            @Override
            public SharePointSiteDrive convert(final SharePointSiteDriveRow row) {

                SharePointSiteDrive sc = new SharePointSiteDrive();

                sc.setSiteId(row.getExternalSiteId());
                sc.setDriveId(row.getExternalDriveId());
                sc.setRowDriveId(row.getDriveId());

                return sc;
            }
        };
    }

    @Override
    protected Converter<SharePointSiteDrive, SharePointSiteDriveRow> dto2row() {
        return new Converter<>() {

            @Override
            public SharePointSiteDriveRow convert(final SharePointSiteDrive dto) {

                SharePointSiteDriveRow sc = new SharePointSiteDriveRow();

                sc.setExternalSiteId(dto.getSiteId());
                sc.setExternalDriveId(dto.getDriveId());
                sc.setDriveId(dto.getRowDriveId());

                return sc;
            }
        };
    }
}
