/*
 * Converts SharePoint site users in both directions between the stored row and the gate model
 * user, as a Spring component. The user id maps to the row's external id. Every other field, from
 * email and login name to the guest-user flags and expiration, is copied with no conversion.
 */
package com.company.office365.sharepoint.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class SharePointSiteUserConverter extends AbstractConverter<SharePointSiteUser,SharePointSiteUserRow> {

    @Override
    protected Converter<SharePointSiteUserRow, SharePointSiteUser> row2dto() {
        return new Converter<>() {

            @Override
            public SharePointSiteUser convert(final SharePointSiteUserRow row) {
                final SharePointSiteUser sharePointSiteUser = new SharePointSiteUser();

                sharePointSiteUser.setId(row.getExternalId());

                return sharePointSiteUser
                        .setEmail(row.getEmail())
                        .setHiddenInUI(row.isIsHiddenInUI())
                        .setSiteAdmin(row.isIsSiteAdmin())
                        .setLoginName(row.getLoginName())
                        .setPrincipalType(row.getPrincipalType())
                        .setTitle(row.getTitle())
                        .setUserId(row.isUserId())
                        .setNameId(row.getNameId())
                        .setNameIdIssuer(row.getNameIdIssuer())
                        .setEmailAuthenticationGuestUser(row.isIsEmailAuthenticationGuestUser())
                        .setShareByEmailGuestUser(row.isIsShareByEmailGuestUser())
                        .setExpiration(row.getExpiration())
                        .setUserPrincipalName(row.getUserPrincipalName())
                        .setParentId(row.getParentId());
            }
        };
    }

    @Override
    protected Converter<SharePointSiteUser, SharePointSiteUserRow> dto2row() {
        return new Converter<>() {

            @Override
            public SharePointSiteUserRow convert(final SharePointSiteUser source) {
                final SharePointSiteUserRow row = new SharePointSiteUserRow();

                row.setEmail(source.getEmail());
                row.setExternalId(source.getId());
                row.setIsHiddenInUI(source.isHiddenInUI());
                row.setIsSiteAdmin(source.isSiteAdmin());
                row.setLoginName(source.getLoginName());
                row.setPrincipalType(source.getPrincipalType());
                row.setTitle(source.getTitle());
                row.setUserId(source.hasUserId());
                row.setNameId(source.getNameId());
                row.setNameIdIssuer(source.getNameIdIssuer());
                row.setIsEmailAuthenticationGuestUser(source.isEmailAuthenticationGuestUser());
                row.setIsShareByEmailGuestUser(source.isShareByEmailGuestUser());
                row.setExpiration(source.getExpiration());
                row.setUserPrincipalName(source.getUserPrincipalName());
                row.setParentId(source.getParentId());

                return row;
            }
        };
    }
}
