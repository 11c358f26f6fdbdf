/*
 * Models a site user as keyed entries in the inherited SPContainer store, exposed mostly through
 * getters that cast get(key) to the expected type. newEntity builds a minimal instance from a
 * SharePointSiteUser: it tags the instance with SPMetadata of type "SP.User" and copies only the
 * email and title. Only UserId and __metadata have setters that Jackson binds. The other keys stay
 * unset unless data is stored under them some other way.
 */
package com.company.office365.sharepoint.pojo.user;

import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;
import com.company.office365.sharepoint.pojo.SPContainer;
import com.company.office365.sharepoint.pojo.SPMetadata;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class SPUser
        extends SPContainer
        implements Serializable {

    @JsonIgnore
    private static final long serialVersionUID = 351356986401408126L;

    @JsonIgnore
    public static final String KEY_IS_HIDDEN_UI = "IsHiddenInUI";

    @JsonIgnore
    public static final String KEY_LOGIN_NAME = "LoginName";

    @JsonIgnore
    public static final String KEY_EMAIL = "Email";

    /**
     * This is a second login-name key, separate from KEY_LOGIN_NAME. getUserInfoLoginName reads
     * "Name" while getLoginName reads "LoginName", so the two can return different values for one
     * user.
     */
    @JsonIgnore
    public static final String KEY_USER_INFO_LOGIN_NAME = "Name";

    /**
     * Differs from KEY_EMAIL only by the capital M. String keys compare case-sensitively, so
     * getEmail and getUserInfoEmail read separate entries.
     */
    @JsonIgnore
    public static final String KEY_USER_INFO_EMAIL = "EMail";

    @JsonIgnore
    public static final String KEY_IS_EMAIL_AUTH_GUEST_USER = "IsEmailAuthenticationGuestUser";

    @JsonIgnore
    public static final String KEY_IS_SHARE_BY_EMAIL_GUEST_USER = "IsShareByEmailGuestUser";

    @JsonIgnore
    public static final String KEY_EXPIRATION = "Expiration";

    @JsonIgnore
    public static final String KEY_TITLE = "Title";

    @JsonIgnore
    public static final String KEY_IS_SITE_ADMIN = "IsSiteAdmin";

    @JsonIgnore
    public static final String KEY_USER_ID = "UserId";

    @JsonIgnore
    public static final String KEY_USER_PRINCIPAL_NAME = "UserPrincipalName";

    @JsonIgnore
    public static final String KEY_ID = "Id";

    /**
     * newEntity and setMetadata both write the SPMetadata object under this key, but no getter
     * here reads it.
     */
    @JsonIgnore
    public static final String KEY_METADATA = "__metadata";

    @JsonIgnore
    public static final String KEY_PRINCIPAL_TYPE = "PrincipalType";

    /**
     * Builds a new user with exactly three entries: metadata typed "SP.User", plus the Email and
     * Title values as siteUser returns them. Title is stored under "Title" and email under
     * "Email", not "EMail", so getUserInfoEmail stays unset. A null siteUser throws
     * NullPointerException at the first getter call.
     */
    @JsonIgnore
    public static SPUser newEntity(SharePointSiteUser siteUser) {
        SPMetadata metadata = new SPMetadata();
        metadata.setType("SP.User");

        SPUser entity = new SPUser();
        entity.setAdditionalProperty(KEY_METADATA, metadata);
        entity.setAdditionalProperty(KEY_EMAIL, siteUser.getEmail());
        entity.setAdditionalProperty(KEY_TITLE, siteUser.getTitle());
        return entity;
    }

    /*
     * Gets a value that specifies whether the user is hidden in the UI.
     */
    @JsonIgnore
    public Boolean getIsHiddenInUI() {
        return (Boolean) get(KEY_IS_HIDDEN_UI);
    }

    /**
     * Gets the user logon name.
     */
    @JsonIgnore
    public String getLoginName() {
        return (String) get(KEY_LOGIN_NAME);
    }

    /**
     * Gets the e-mail address of the user.
     */
    @JsonIgnore
    public String getEmail() {
        return (String) get(KEY_EMAIL);
    }

    @JsonIgnore
    public String getUserInfoLoginName() {
        return (String) get(KEY_USER_INFO_LOGIN_NAME);
    }

    /**
     * Gets the corresponding user information e-mail of the user.
     */
    @JsonIgnore
    public String getUserInfoEmail() {
        return (String) get(KEY_USER_INFO_EMAIL);
    }

    @JsonIgnore
    public Boolean getIsEmailAuthenticationGuestUser() {
        return (Boolean) get(KEY_IS_EMAIL_AUTH_GUEST_USER);
    }

    @JsonIgnore
    public Boolean getIsShareByEmailGuestUser() {
        return (Boolean) get(KEY_IS_SHARE_BY_EMAIL_GUEST_USER);
    }

    @JsonIgnore
    public String getExpiration() {
        return (String) get(KEY_EXPIRATION);
    }

    @JsonIgnore
    public String getTitle() {
        return (String) get(KEY_TITLE);
    }

    @JsonIgnore
    public Boolean getIsSiteAdmin() {
        return (Boolean) get(KEY_IS_SITE_ADMIN);
    }

    @JsonIgnore
    public SPUserId getUserId() {
        return (SPUserId) get(KEY_USER_ID);
    }

    /**
     * The JSON property "UserId" binds here and stores the nested SPUserId under the same key that
     * getUserId reads.
     */
    @JsonProperty(KEY_USER_ID)
    public void setUserId(SPUserId value) {
        setAdditionalProperty(KEY_USER_ID, value);
    }

    /**
     * Gets the user principal name (UPN).
     */
    @JsonIgnore
    public String getUserPrincipalName() {
        return (String) get(KEY_USER_PRINCIPAL_NAME);
    }

    /**
     * Gets the ID of this user.
     */
    @JsonIgnore
    public Integer getId() {
        // The cast is to Integer only, so a numeric id stored as another Number type fails here.
        return (Integer) get(KEY_ID);
    }

    @JsonProperty(KEY_METADATA)
    public void setMetadata(SPMetadata value) {
        setAdditionalProperty(KEY_METADATA, value);
    }

    @JsonIgnore
    public Integer getPrincipalType() {
        return (Integer) get(KEY_PRINCIPAL_TYPE);
    }

    /**
     * Prints only id, title and UPN. A user made by newEntity shows id: null and UPN : 'null'
     * because those keys are never set there.
     */
    @Override
    public String toString() {
        return "SPUser{" +
                "id: " + getId() +
                ", title: '" + getTitle() + '\'' +
                ", UPN : '" + getUserPrincipalName() + '\'' +
                '}';
    }
}
