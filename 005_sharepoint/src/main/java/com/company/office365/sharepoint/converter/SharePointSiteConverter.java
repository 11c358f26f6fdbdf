/*
 * Converts SharePoint sites in both directions between the stored row and the gate model site, as
 * a Spring component. Fields are copied one to one, with two exceptions: four text fields pass
 * through StringUtils.correctValue on the way into the row, and the site's active flag is stored
 * in the row's recoverable field.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointSiteRow;
import com.company.office365.sharepoint.gate.model.item.SharePointSite;
import com.company.product.util.StringUtils;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointSiteConverter extends AbstractConverter<SharePointSite,SharePointSiteRow> {

    @Override
    protected Converter<SharePointSiteRow, SharePointSite> row2dto() {
        return new Converter<>() {
            @Override
            public SharePointSite convert(final SharePointSiteRow row) {
                SharePointSite site = new SharePointSite();

                site.setId(row.getExternalId());
                site.setParentId(row.getExternalParentId());
                site.setName(row.getName());
                site.setDisplayName(row.getDisplayName());
                site.setDescription(row.getDescription());
                site.setWebUrl(row.getWebUrl());
                site.setCreatedDateTime(row.getCreated());
                site.setLastModifiedDateTime(row.getModified());
                // The row's recoverable flag is read back as the site's active flag, mirroring
                // setRecoverable(isActive) in dto2row, so the two lines must change together.
                site.setActive(row.isRecoverable());
                site.setRoot(row.isRoot());
                site.setDriveId(row.getExternalDriveId());
                site.setSize(row.getSize());
                site.setOwnerInfo(row.getOwnerInfo());
                site.setLanguage(row.getLanguage());
                site.setWebTemplate(row.getWebTemplate());

                return site;
            }
        };
    }

    @Override
    protected Converter<SharePointSite, SharePointSiteRow> dto2row() {
        return new Converter<>() {

            @Override
            public SharePointSiteRow convert(final SharePointSite dto) {
                SharePointSiteRow site = new SharePointSiteRow();

                site.setExternalId(dto.getId());
                site.setExternalParentId(dto.getParentId());
                site.setName(StringUtils.correctValue(dto.getName(), "", 255));
                site.setDisplayName(StringUtils.correctValue(dto.getDisplayName(), "", 255));
                site.setDescription(StringUtils.correctValue(dto.getDescription(), "", 255));
                site.setWebUrl(StringUtils.correctValue(dto.getWebUrl(), "", 255));
                site.setCreated(dto.getCreatedDateTime());
                site.setModified(dto.getLastModifiedDateTime());
                site.setRecoverable(dto.isActive());
                site.setRoot(dto.isRoot());
                site.setExternalDriveId(dto.getDriveId());
                site.setSize(dto.getSize());
                site.setOwnerInfo(dto.getOwnerInfo());
                site.setLanguage(dto.getLanguage());
                site.setWebTemplate(dto.getWebTemplate());

                return site;
            }
        };
    }
}
