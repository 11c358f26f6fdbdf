/*
 * Recovers a backed-up SharePoint site user as a user on the live site. A recovery call loads the
 * saved user record by external id, turns its principal name, login name or email into one user
 * principal name, and then tries several principal names against the site before falling back to
 * adding the user to the site. `init` must run first, because every lookup reads the site web URL
 * and saved site id stored there. All SharePoint calls go through the session factory's gate
 * factory, and the saved record comes from the session's DAO factory.
 */
package com.company.office365.sharepoint.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.model.item.PasswordProfile;
import com.company.office365.outlook.gate.model.item.User;
import com.company.office365.sharepoint.dao.SharePointSiteUserDao;
import com.company.office365.sharepoint.dao.model.SharePointSiteUserRow;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.model.item.SharePointSiteUser;
import com.company.office365.sharepoint.pojo.user.SPLogonName;
import com.company.office365.sharepoint.pojo.user.SPUser;
import com.company.office365.sharepoint.util.JsonMapper;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.office365.util.Office365Util;
import com.company.product.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
public class SharePointSiteUsersRecoveryHandler extends AbstractSharePointRecoveryHandler {

    /**
     * Login-name prefix: it is put before a user principal name to build the login name for site
     * lookups, and it is removed again when a name is resolved from saved data.
     */
    private static final String MEMBERSHIP_LOGIN_PREFIX = "i:0#.f|membership|";

    private String siteWebUrl;
    private String savedSiteId;

    /**
     * Call this before any recovery method. Only the leaf item id of the saved site id is kept,
     * and `getSavedSiteUser` uses it as the parent id of the saved record.
     */
    public void init(SharePointSessionFactory<?, ?> sessionFactory,
                     String siteWebUrl,
                     String savedSiteId) {
        init(sessionFactory);
        this.siteWebUrl = siteWebUrl;
        this.savedSiteId = SharePointUtils.getLeafPathItemId(savedSiteId);
    }

    private String getSiteWebUrl() {
        return siteWebUrl;
    }

    private String getSavedSiteId() {
        return savedSiteId;
    }

    /**
     * Returns null when no saved record is found for the id, or when none of its principal name,
     * login name or email resolves to a usable name.
     */
    public SPUser recoverUser(String userEid) {
        SharePointSiteUser siteUser = getSavedSiteUser(userEid);
        if (Objects.isNull(siteUser)) return null;
        String sourceUserPrincipalName = resolveUserPrincipalName(siteUser.getUserPrincipalName(), siteUser.getLoginName(),
                siteUser.getEmail());
        return recoverByUserPrincipalName(sourceUserPrincipalName);
    }

    public SPUser recoverUser(String userEid, String loginName, String email) {
        SPUser recoveredUser = recoverUser(userEid);
        if (Objects.nonNull(recoveredUser)) {
            return recoveredUser;
        }
        String userPrincipalName = resolveUserPrincipalName(null, loginName, email);
        return recoverByUserPrincipalName(userPrincipalName);
    }

    private SPUser recoverByUserPrincipalName(String sourceUserPrincipalName) {
        if (StringUtils.isEmpty(sourceUserPrincipalName)) return null;
        SPUser spUserByUPN = getSPUserByUPN(sourceUserPrincipalName);
        if (Objects.nonNull(spUserByUPN)) {
            return spUserByUPN;
        }
        // The full site user list is fetched only after the direct lookup misses.
        String oData = getSessionFactory().getGateFactory().getSharePointApiGate()
                .getSiteUsers(siteWebUrl);
        List<SPUser> spUserList = JsonMapper.toSPUserList(oData);
        if (Objects.nonNull(spUserList) && !spUserList.isEmpty()) {
            // Each domain is the text after the last '@' of a login name. Login names without '@'
            // are skipped, and repeated domains are tried only once.
            List<String> domains = spUserList.stream()
                    .filter(el -> StringUtils.notEmpty(el.getLoginName()) && el.getLoginName().contains("@"))
                    .map(el -> el.getLoginName().substring(el.getLoginName().lastIndexOf("@") + 1))
                    .distinct()
                    .toList();
            String nickName = getNickName(sourceUserPrincipalName);
            for (String domain : domains) {
                spUserByUPN = getSPUserByUPN(nickName + "@" + domain);
                if (Objects.nonNull(spUserByUPN)) {
                    return spUserByUPN;
                }
            }
        }
        // This is null when the site URL cannot be parsed or the nickname is null. In that case
        // `spUserByUPN` keeps the null from the earlier lookups.
        String generatedUserPrincipalName = generateUserPrincipalName(sourceUserPrincipalName);
        if (StringUtils.notEmpty(generatedUserPrincipalName)) {
            spUserByUPN = getSPUserByUPN(generatedUserPrincipalName);
        }
        // The source name, not the generated one, is what gets added to the site.
        return Objects.nonNull(spUserByUPN) ? spUserByUPN : addUserToSite(sourceUserPrincipalName);
    }

    /**
     * Builds the prefixed login name for a saved user without calling SharePoint. It returns null
     * when the record is missing or no name resolves.
     */
    public String getPrefixedLoginName(String userEid) {
        SharePointSiteUser siteUser = getSavedSiteUser(userEid);
        if (Objects.isNull(siteUser)) return null;
        String userPrincipalName = resolveUserPrincipalName(
                siteUser.getUserPrincipalName(),
                siteUser.getLoginName(),
                siteUser.getEmail());
        return StringUtils.notEmpty(userPrincipalName)
                ? MEMBERSHIP_LOGIN_PREFIX + userPrincipalName
                : null;
    }

    /**
     * Priority: a non-empty principal name, with the prefix removed, is returned even if it has no
     * '@'. A login name is used only if it contains '@' after the prefix is removed. The email is
     * returned unchanged. Null is returned when all three are empty.
     */
    private static String resolveUserPrincipalName(String userPrincipalName, String loginName, String email) {
        if (StringUtils.notEmpty(userPrincipalName)) {
            return stripMembershipLoginPrefix(userPrincipalName);
        }
        if (StringUtils.notEmpty(loginName)) {
            String normalizedLoginName = stripMembershipLoginPrefix(loginName);
            if (normalizedLoginName.contains("@")) {
                return normalizedLoginName;
            }
        }
        return StringUtils.notEmpty(email) ? email : null;
    }

    /**
     * Removes only the exact leading prefix; other login name forms come back unchanged. The
     * argument must not be null.
     */
    private static String stripMembershipLoginPrefix(String loginName) {
        return loginName.startsWith(MEMBERSHIP_LOGIN_PREFIX)
                ? loginName.substring(MEMBERSHIP_LOGIN_PREFIX.length())
                : loginName;
    }

    private SPUser createSPUser(SharePointSiteUser siteUser, String userPrincipalName) {
        User msGraphUser = null;
        try {
            msGraphUser = getMsGraphUser(userPrincipalName);
        } catch (Throwable t) {
            getSessionFactory().debug(t.getMessage());
            getSessionFactory().warn("User '" + userPrincipalName + "' not found.");
        }
        if (Objects.isNull(msGraphUser)) {
            msGraphUser = createMsGraphUser(siteUser, userPrincipalName);
        }
        return addUserToSite(msGraphUser.getUserPrincipalName());
    }

    private User createMsGraphUser(SharePointSiteUser siteUser, String userPrincipalName) {
        User user = new User();
        user.setAccountEnabled(true);
        user.setDisplayName(siteUser.getTitle());
        user.setMailNickname(getNickName(userPrincipalName));
        user.setUserPrincipalName(userPrincipalName);
        PasswordProfile passwordProfile = new PasswordProfile();
        passwordProfile.setForceChangePasswordNextSignIn(true);
        passwordProfile.setPassword("<initial-password>");
        user.setPasswordProfile(passwordProfile);
        GateCriteria criteria = Office365Util.createCriteriaV1("users").setBody(user, BodyFormat.OBJECT);
        return getSessionFactory().getGateFactory().getUserGate().create(criteria);
    }

    private User getMsGraphUser(String userPrincipalName) {
        // Builds the path "users/<principal name>" and reads that single user through the user
        // gate.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "users", userPrincipalName));
        return getSessionFactory().getGateFactory().getUserGate().get(criteria);
    }

    private String generateUserPrincipalName(String userPrincipalName) {
        String generatedUserPrincipalName = null;
        String nickName = getNickName(userPrincipalName);
        if (Objects.nonNull(nickName)) {
            URL siteUrl = getSiteUrl();
            if (Objects.nonNull(siteUrl)) {
                String originHost = siteUrl.getHost(); // e.g. <tenant>-my.sharepoint.com
                String newHost = stripUserTag(originHost).replace("sharepoint.com", "onmicrosoft.com");
                generatedUserPrincipalName = nickName + "@" + newHost;
            }
        }
        return generatedUserPrincipalName;
    }

    /**
     * Returns the host unchanged when it is null or empty, has no dot, or has no dash in its first
     * label. Otherwise the first label is cut at its first dash. Example: "a-b-my.x.com" becomes
     * "a.x.com".
     */
    public static String stripUserTag(String host) {
        if (host == null || host.isEmpty()) return host;

        int dot = host.indexOf('.');
        if (dot < 0) return host; // нет точки — нет TLD, странный случай

        String head = host.substring(0, dot);    // до первой точки
        String tail = host.substring(dot);       // начиная с первой точки (".sharepoint.com")

        int dash = head.indexOf('-');
        if (dash < 0) return host; // нет дефиса до первой точки — не трогаем

        // убираем блок между первым '-' и первой '.'
        return head.substring(0, dash) + tail;
    }

    /**
     * Logs the error and returns null for a malformed web URL, so generation of a principal name
     * is skipped.
     */
    private URL getSiteUrl() {
        try {
            return new URL(getSiteWebUrl());
        } catch (MalformedURLException e) {
            getSessionFactory().error(e.getMessage(), e);
            return null;
        }
    }

    private String getNickName(String userPrincipalName) {
        return Objects.nonNull(userPrincipalName) ? userPrincipalName.split("@")[0] : null;
    }

    /**
     * Callers treat a null result as "user not found" and move on to the next candidate.
     */
    private SPUser getSPUserByUPN(String userPrincipalName) {
        String logonName = MEMBERSHIP_LOGIN_PREFIX + userPrincipalName;
        String oData = getSessionFactory().getGateFactory().getSharePointApiGate()
                .getSiteUserByLoginName(getSiteWebUrl(), logonName);
        return JsonMapper.toSPSiteUser(oData);
    }

    /**
     * Sends the logon-name entity built from the principal name to the site's ensureUser call and
     * maps the reply to a site user.
     */
    private SPUser addUserToSite(String userPrincipalName) {
        String jsonData = JsonMapper.toString(SPLogonName.newEntity(userPrincipalName));
        String oData = getSessionFactory().getGateFactory().getSharePointApiGate()
                .ensureUser(getSiteWebUrl(), jsonData);
        return JsonMapper.toSPSiteUser(oData);
    }

    /**
     * The lookup key combines the saved site leaf id, the external user id and the id of the
     * inherited `pointRow`. The DAO result is then converted to the gate model through the shared
     * conversion service.
     */
    private SharePointSiteUser getSavedSiteUser(String userEid) {
        SharePointSiteUserRow userRow = SharePointSiteUserRow.me();
        userRow.setParentId(getSavedSiteId());
        userRow.setExternalId(userEid);
        userRow.setPointId(pointRow.getId());
        userRow = getSharePointSiteUserDao().get(userRow);
        return ApplicationContextProvider.getConversionService().convert(userRow, SharePointSiteUser.class);
    }

    private SharePointSiteUserDao getSharePointSiteUserDao() {
        return getSessionFactory().getDaoFactory().getSharePointSiteUserDao();
    }
}
