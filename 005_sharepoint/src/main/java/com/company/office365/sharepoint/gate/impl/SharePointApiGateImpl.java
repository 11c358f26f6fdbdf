/*
 * Builds SharePoint REST URLs under the site's _api/Web root and passes them to request helpers
 * inherited from the token-holder base gate, with one method per operation on lists, list items,
 * fields, folders, files, users, groups and role assignments. The methods differ mainly in their
 * path and in how they react to failure. Some rethrow, some turn a 404 into an empty string, and
 * some log and return an empty string, false or null. Lists and fields are addressed by guid,
 * folders and files by server-relative path, and only some URLs have their spaces replaced by %20
 * before sending.
 */
package com.company.office365.sharepoint.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.util.SessionUtil;
import com.company.office365.sharepoint.gate.SharePointApiGate;
import com.company.office365.sharepoint.util.SharePointUtils;
import com.company.product.libs.office365.services.sharepointOnline.exception.SharePointOnlineServiceException;
import com.company.product.libs.office365.services.sharepointOnline.service.SharePointOnlineUtils;
import com.company.product.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.function.Consumer;

import org.apache.http.client.methods.HttpGet;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Gate/adapter for SharePoint REST API
 */
@Scope("prototype")
@Component
public class SharePointApiGateImpl extends BaseSharePointApiAuthorizationTokenHolderGate
        implements SharePointApiGate {

    /**
     * Only the list, list item and item filter URLs get spaces replaced with this after getUri();
     * field, folder, file and user URLs are passed on unchanged.
     */
    private final String ESCAPED_SPACE = "%20";

    /**
     * Placed before a list or field id, with END_SUFFIX after it; BEGIN_SUFFIX plays the same role
     * for paths, group ids and login names.
     */
    private final String GUID_PREFIX = "(guid'";
    private final String BEGIN_SUFFIX = "('";
    private final String END_SUFFIX = "')";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getListFields(final String siteWebUrl, final String listId,
            final String listName, final String listDisplayName) {

        // If wrap joins its three arguments, list id abc yields
        // siteWebUrl/_api/Web/Lists(guid'abc')/Fields; the id is inserted without escaping.
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "Lists"
                        + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX), "Fields"))
                .getUri();
        getSessionFactory().debug(
                "Getting list fields (URL = \"{}\", list id = \"{}\", list display "
                        + " name = \"{}\")...",
                requestUrl, listId, listDisplayName);

        // Stays empty when the request fails with a tolerated forbidden error, so that case
        // returns an empty string rather than throwing.
        String result = "";
        try {
            result = getMaskedByRuntimeException(siteWebUrl, requestUrl, true);
        } catch (Throwable t) {
            String errorMessage = String.format(
                    "Cannot get list fields (URL = \"%s\", list id = \"%s\", list "
                            + "display name = \"%s\"), cause: %s",
                    requestUrl, listId, listDisplayName, t.getMessage());
            // Only a forbidden response on a list that SharePointUtils treats as a service list is
            // tolerated, and only as a warning; every other failure goes to throwError.
            if (SharePointUtils.isSharePointOnlineServiceExceptionForbidden(t)
                    && SharePointUtils.isServiceList(sharePointPropertyHolder, listName,
                            listDisplayName)) {
                getSessionFactory().warn(errorMessage);
            } else {
                throwError(errorMessage, t);
            }
        }
        // Runs on the tolerated path as well, where it logs the empty result.
        getSessionFactory().debug(
                "List fields (URL = \"{}\", list id = \"{}\", list display name "
                        + "= \"{}\") has been got:\n{}",
                requestUrl, listId, listDisplayName, result);

        return result;
    }

    @Override
    public String postListField(String siteWebUrl, String listId, String jsonData) {
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "Lists"
                        + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX), "Fields"))
                .getUri();
        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);
    }

    @Override
    public String postListItems(String siteWebUrl, String listId, String jsonData) {
        // Same list address as the Fields URL but ending in Items; any space in siteWebUrl or
        // listId becomes %20.
        String requestUrl = GateCriteria.create(
                String.join("/", siteWebUrl, "_api", "Web", "Lists"
                        + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX), "Items"))
                .getUri().replace(" ", ESCAPED_SPACE);
        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);
    }

    @Override
    public String mergeListItem(String siteWebUrl, String listId, String itemId, String jsonData) {
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "Lists"
                        + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                        "Items" + StringUtils.wrapRoundBrackets(itemId)))
                .getUri().replace(" ", ESCAPED_SPACE);
        // Same helper as postListItems, but on the single item's Items(itemId) URL and with an
        // extra true flag.
        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData,
                true);
    }

    @Override
    public String getListItem(String siteWebUrl, String listId, String itemId) {
        // Shares its URL with getListItemOrEmptyIfNotFound through getListItemRequestUrl; here
        // every failure, 404 included, goes through getMaskingException.
        return getMaskingException(siteWebUrl,
                getListItemRequestUrl(siteWebUrl, listId, itemId),
                "Get list item operation", true);
    }

    /**
     * Calls get directly so the checked SharePointOnlineServiceException can be inspected. A 404
     * is logged at debug level and returns an empty string. Any other failure is logged by
     * processLogException and rethrown wrapped in RuntimeException.
     */
    @Override
    public String getListItemOrEmptyIfNotFound(String siteWebUrl, String listId,
            String itemId) {
        String requestUrl = getListItemRequestUrl(siteWebUrl, listId, itemId);
        try {
            return get(siteWebUrl, requestUrl, true);
        } catch (SharePointOnlineServiceException exception) {
            if (SharePointUtils.isSharePointOnlineServiceExceptionNotFoundStatusCode(exception)) {
                getSessionFactory().debug(
                        "Get list item operation returned 404 (URL = \"{}\"): {}",
                        requestUrl, exception.getMessage());

                return "";
            } else {
                processLogException(requestUrl, "Get list item operation", exception);
                
                throw new RuntimeException(exception);
            }
        }
    }

    /**
     * Item address Lists(guid'listId')/Items with itemId passed through wrapRoundBrackets, and
     * spaces escaped.
     */
    private String getListItemRequestUrl(String siteWebUrl, String listId, String itemId) {
        return GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "Lists"
                        + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                        "Items" + StringUtils.wrapRoundBrackets(itemId)))
                .getUri().replace(" ", ESCAPED_SPACE);
    }

    @Override
    public String getListItemByGUID(String siteWebUrl, String listId, String uuidKey) {
        // The filter text contains spaces, so the replace call turns Items?$filter=GUID eq guid'k'
        // into Items?$filter=GUID%20eq%20guid'k'; uuidKey itself is inserted unescaped.
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "Lists"
                        + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                        "Items?$filter=GUID eq guid'" + uuidKey + "'"))
                .getUri().replace(" ", ESCAPED_SPACE);
        return getMaskingException(siteWebUrl, requestUrl,
                "Get list item operation by UUID", true);
    }

    @Override
    public String getList(String siteWebUrl, String listId) {
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "Lists"
                        + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX)))
                .getUri().replace(" ", ESCAPED_SPACE);
        return getMaskedByRuntimeException(siteWebUrl, requestUrl, true);
    }

    @Override
    public String getFolderItems(String siteWebUrl, String path) {
        // getFolderItems and createFolder build the same Folders URL under
        // GetFolderByServerRelativeUrl; only GET versus POST decides read or create. path is not
        // space-escaped here.
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web",
                        "GetFolderByServerRelativeUrl"
                                + StringUtils.wrap(BEGIN_SUFFIX, path, END_SUFFIX),
                        "Folders"))
                .getUri();
        return getMaskingException(siteWebUrl, requestUrl, "Get folder items operation",
                true);
    }

    @Override
    public String createFolder(String siteWebUrl, String path, String jsonData) {
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web",
                        "GetFolderByServerRelativeUrl"
                                + StringUtils.wrap(BEGIN_SUFFIX, path, END_SUFFIX),
                        "Folders"))
                .getUri();
        return postJsonMaskingException(siteWebUrl, requestUrl, jsonData,
                "Create folder operation");
    }

    @Override
    public String addFile(String siteWebUrl, String path, String fileName, File file) {
        // fileName goes through StringUtils.encode before it is placed in add(url='...'), and
        // overwrite=true asks the service to replace a file that has the same name.
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web",
                        "GetFolderByServerRelativeUrl"
                                + StringUtils.wrap(BEGIN_SUFFIX, path, END_SUFFIX),
                        "Files",
                        "add(url='" + StringUtils.encode(fileName) + "',overwrite=true)"))
                .getUri();
        // A SharePointOnlineServiceException is logged and turned into an empty string, so callers
        // see an upload failure only as an empty result.
        try {
            return uploadResource(siteWebUrl, requestUrl, file, false);
        } catch (SharePointOnlineServiceException exception) {
            processLogException(requestUrl, "Add file operation", exception);
            
            return "";
        }
    }

    @Override
    public boolean getFile(String siteWebUrl, String relativePath,
            Consumer<InputStream> callback) {
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web",
                        "GetFileByServerRelativeUrl"
                                + StringUtils.wrap(BEGIN_SUFFIX, relativePath, END_SUFFIX),
                        "$value"))
                .getUri();

        try {
            // Without a client secret, the file is fetched by a hand-built HttpGet that carries an
            // OAuth2 token for the base site; with one, the inherited downloadResource is used on
            // the URL built above.
            if (StringUtils.isEmpty(SessionUtil.getClientSecret(getSessionFactory()))) {
                // Except for paths containing Reserved_Image, a path under /sites/ or /teams/ is
                // re-rooted at the base site plus its first two segments. For /sites/team/Docs/a.txt
                // the split gives paths[1] sites and paths[2] team, so the API root becomes
                // base/sites/team/_api. Other paths, such as those of the root site, keep the URL
                // built on siteWebUrl.
                String paths[] = relativePath.split("/");
                if (!relativePath.contains("Reserved_Image") && paths.length > 3
                        && ("sites".equalsIgnoreCase(paths[1]) || "teams".equalsIgnoreCase(paths[1]))) {
                    requestUrl = GateCriteria.create(String.join("/",
                            String.join("/", SharePointUtils.getBaseSiteUrl(siteWebUrl), paths[1], paths[2]),
                            "_api", "Web",
                            "GetFileByServerRelativeUrl"
                                    + StringUtils.wrap(BEGIN_SUFFIX, relativePath, END_SUFFIX),
                            "$value")).getUri();
                }
                // The token is always requested for the base site URL, even on the Reserved_Image
                // path, where the request URL keeps siteWebUrl.
                String token = getSessionFactory().getGateFactory().getOAuth2Gate().authorizationToken(false, SharePointUtils.getBaseSiteUrl(siteWebUrl), null);
                
                HttpGet getRequest = new HttpGet(SharePointOnlineUtils.encodeUrlWithoutQuestionMarkSubstitution(requestUrl, true));
                getRequest.setConfig(SharePointOnlineUtils.createLongRequestConfig());
                // Headers are set by hand because this request bypasses the base gate's helpers;
                // the token string is sent as the whole Authorization value.
                getRequest.addHeader("Accept", "application/json;odata=verbose");
                getRequest.addHeader("Authorization", token);
                
                sharePointOnlineHelper.execQuery(getRequest, callback);
            } else {
                downloadResource(siteWebUrl, requestUrl, callback);                
            }
        } catch (SharePointOnlineServiceException e) {
            // Only SharePointOnlineServiceException yields false; other exceptions from the token
            // gate, the helper or the callback propagate to the caller.
            processLogException(requestUrl, "Get file operation", e);
            
            return false;
        }
        
        return true;
    }

    @Override
    public boolean updateListField(String siteWebUrl, String listId, String fieldId,
            String jsonData) {
        
        // Both list and field are addressed by guid, as Lists(guid'list')/Fields(guid'field'). The
        // method returns false after logging on SharePointOnlineServiceException and true
        // otherwise; the response body is discarded.
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web",
                        "Lists" + StringUtils.wrap(GUID_PREFIX, listId, END_SUFFIX),
                        "Fields" + StringUtils.wrap(GUID_PREFIX, fieldId, END_SUFFIX)))
                .getUri();

        try {
            postJson(siteWebUrl, requestUrl, jsonData, true);
        } catch (SharePointOnlineServiceException e) {
            processLogException(requestUrl, "Update list field operation", e);
            
            return false;
        }
        
        return true;
    }

    @Override
    public String getSiteUsers(String siteWebUrl) {
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "siteusers"))
                .getUri();
        return getMaskingException(siteWebUrl, requestUrl, "Get site users operation",
                true);
    }

    @Override
    public String getSiteGroups(String siteWebUrl) {
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "SiteGroups"))
                .getUri();
        return getMaskingException(siteWebUrl, requestUrl, "Get site groups operation",
                true);
    }

    @Override
    public String getRolesAssignmentsForSite(String siteWebUrl) {
        // The OData $expand returns each assignment together with its Member and
        // RoleDefinitionBindings in one response.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "roleassignments?$expand=Member,RoleDefinitionBindings")).getUri();
        return getMaskingException(siteWebUrl, requestUrl,
                "Get site roles assignments operation", true);
    }

    @Override
    public String getSiteUsersByGroupId(String siteWebUrl, String groupId) {
        // Addresses the group through GetById('groupId') and reads its Users collection.
        String requestUrl = GateCriteria.create(
                String.join("/", siteWebUrl, "_api", "Web", "SiteGroups",
                        "GetById" + StringUtils.wrap(BEGIN_SUFFIX, groupId, END_SUFFIX), "Users"))
                .getUri();
        return getMaskingException(siteWebUrl, requestUrl,
                "Get users by group id operation", true);
    }

    @Override
    public String getSitePermissionsByGroupId(String siteWebUrl, String groupId) {
        // Looks up the role assignment whose principal id is groupId and reads its role definition
        // bindings.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "RoleAssignments", "GetByPrincipalId" + StringUtils.wrap(BEGIN_SUFFIX, groupId, END_SUFFIX),
                "RoleDefinitionBindings")).getUri();
        return getMaskingException(siteWebUrl, requestUrl,
                "Get users by group id operation", true);
    }

    @Override
    public String getSiteUserByLoginName(String siteWebUrl, String loginName) {
        // Login names containing the prefix i:0#.f|membership| are URL-encoded here, and
        // alwaysEncode is then passed as false to getMaskingException. For example,
        // i:0#.f|membership|u becomes i%3A0%23.f%7Cmembership%7Cu. Other login names are inserted
        // raw, with alwaysEncode left true.
        boolean alwaysEncode = true; 
        if (loginName.contains("i:0#.f|membership|")) {
            try {
                loginName = URLEncoder.encode(loginName, "UTF-8");
                // URL is already encoded
                alwaysEncode = false;
            } catch (Exception e) {
                // just do nothing, URL just requires encoding
            }
        }        
        
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "siteusers",
                        "getbyloginname" + StringUtils.wrap(BEGIN_SUFFIX, loginName, END_SUFFIX)))
                .getUri();
        return getMaskingException(siteWebUrl, requestUrl,
                "Get user by logon operation", alwaysEncode);
    }

    @Override
    public String ensureUser(String siteWebUrl, String jsonData) {
        // POSTs jsonData to ensureuser; failures are handled by postJsonMaskingException under the
        // given operation label.
        String requestUrl = GateCriteria
                .create(String.join("/", siteWebUrl, "_api", "Web", "ensureuser"))
                .getUri();
        return postJsonMaskingException(siteWebUrl, requestUrl, jsonData,
                "Create site ensure user operation");
    }

    @Override
    public String postSitePermissions(String siteWebUrl, String jsonData) {
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "RoleAssignments", "addroleassignment")).getUri();
        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);
    }

    @Override
    public void breakInheritanceSitePermissions(String siteWebUrl) {
        // The parameters are written into the path, so an empty body is posted and the response is
        // dropped.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "breakroleinheritance(copyRoleAssignments=true, clearSubscopes=false)"))
                .getUri();
        postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, "");
    }

    @Override
    public String postSiteUserToGroups(String siteWebUrl, String groupId,
            String jsonData) {
        // Uses the SiteGroups('groupId')/Users form, unlike the GetById form used by
        // getSiteUsersByGroupId.
        String requestUrl = GateCriteria.create(
                String.join("/", siteWebUrl, "_api", "Web", "SiteGroups"
                        + StringUtils.wrap(BEGIN_SUFFIX, groupId, END_SUFFIX), "Users"))
                .getUri();
        return postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);
    }

    @Override
    public String getUserFromSiteUserInfoListByLoginName(String siteWebUrl,
            String loginName) {
        // Same prefix test and encoding as getSiteUserByLoginName.
        boolean alwaysEncode = true; 
        if (loginName.contains("i:0#.f|membership|")) {
            try {
                loginName = URLEncoder.encode(loginName, "UTF-8");
                // URL is already encoded
                alwaysEncode = false;
            } catch (Exception e) {
                // just do nothing, URL just requires encoding
            }
        }
        // The filter already carries %20 for its spaces because this URL gets no replace call;
        // loginName goes inside the quotes either raw or encoded as above.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "siteuserinfolist", "Items?$filter=Name%20eq%20'" + loginName + "'")).getUri();
        return getMaskingException(siteWebUrl, requestUrl,
                "Get user by logon operation from siteuserinfolist", alwaysEncode);
    }
    
    @Override
    public String getUserFromSiteUserInfoListById(String siteWebUrl, String userId) {
        // Selects only Name and EMail of item userId. A 404 yields an empty string, and other
        // failures are logged and rethrown wrapped, as in getListItemOrEmptyIfNotFound.
        String requestUrl = GateCriteria.create(String.join("/", siteWebUrl, "_api", "Web",
                "siteuserinfolist", "Items" + StringUtils.wrapRoundBrackets(userId) + "?$select=Name,EMail")).getUri();
        try {
            return get(siteWebUrl, requestUrl, true);
        } catch (SharePointOnlineServiceException exception) {
            if (SharePointUtils.isSharePointOnlineServiceExceptionNotFoundStatusCode(exception)) {
                getSessionFactory().debug(
                        "Get user by id operation from siteuserinfolist returned 404 (URL = \"{}\"): {}",
                        requestUrl, exception.getMessage());

                return "";
            } else {
                processLogException(requestUrl, "Get user by id operation from siteuserinfolist", exception);
                
                throw new RuntimeException(exception);
            }
        }
        
    }

    @Override
    public String postUserToSite(final String siteWebUrl,
            final String jsonData) {
        String result = null;
        try {
            // URL building is inside the try as well, so any Exception it throws also ends in a
            // null result.
            String requestUrl = GateCriteria.create(String.join("/", siteWebUrl,
                    "_api", "Web", "siteusers")).getUri();
            result = postJsonMaskedByRuntimeException(siteWebUrl, requestUrl, jsonData);
        } catch (Exception e) {
            // failures are ignored, null is returned
        }
        return result;
    }

}
