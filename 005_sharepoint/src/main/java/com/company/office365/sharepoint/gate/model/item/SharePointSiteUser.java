/*
 * A user of a site as SharePoint REST siteusers gives it; parentId is the internal id of the site
 * row it was saved with.
 */
package com.company.office365.sharepoint.gate.model.item;

import com.company.office365.outlook.gate.model.item.BaseResponse;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SharePointSiteUser extends BaseResponse {

    private static final long serialVersionUID = 5913645520017043378L;

    private String email;
    private boolean hiddenInUI;
    private boolean siteAdmin;
    private String loginName;
    private Integer principalType;
    private String title;
    @Getter(lombok.AccessLevel.NONE)
    private boolean userId;
    private String nameId;
    private String nameIdIssuer;
    private boolean emailAuthenticationGuestUser;
    private boolean shareByEmailGuestUser;
    private String expiration;
    private String userPrincipalName;
    private String parentId;

    /**
     * Whether SharePoint knows the user's UserId (name id and issuer).
     */
    public boolean hasUserId() {
        return userId;
    }
}
