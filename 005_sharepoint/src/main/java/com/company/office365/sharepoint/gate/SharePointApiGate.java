/*
 * Declares the calls made against a SharePoint site's REST interface. These cover list fields and
 * items, folders and files, and site groups, users, role assignments and permissions. Nearly every
 * call takes a service root URL, and most return the response body as a String; a few return a
 * boolean instead. The gate also holds a flag saying the access token must be refreshed, which
 * error handling sets and the gate reads and clears.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.factory.SessionFactoryHolder;
import com.company.office365.sharepoint.data.SharePointSessionFactory;

import java.io.File;
import java.io.InputStream;
import java.util.function.Consumer;

public interface SharePointApiGate extends SessionFactoryHolder<SharePointSessionFactory<?, ?>> {
    String getListFields(String serviceRootUrl, String listId, String fieldNames, String parameters);

    String postListField(String serviceRootUrl, String listId, String itemData);

    boolean updateListField(String serviceRootUrl, String listId, String fieldId, String itemData);

    String postListItems(String serviceRootUrl, String listId, String itemData);

    String mergeListItem(String serviceRootUrl, String listId, String itemId, String itemData);

    String getListItem(String serviceRootUrl, String listId, String itemId);

    String getListItemOrEmptyIfNotFound(String serviceRootUrl, String listId, String itemId);

    String getListItemByGUID(String serviceRootUrl, String listId, String itemGUID);

    String getList(String serviceRootUrl, String listId);

    String getFolderItems(String serviceRootUrl, String folderPath);

    String createFolder(String serviceRootUrl, String folderPath, String folderName);

    String addFile(String serviceRootUrl, String listId, String folderRelativePath, File file);

    /**
     * The file content is handed to the consumer as a stream instead of being returned.
     */
    boolean getFile(String serviceRootUrl, String folderRelativePath, Consumer<InputStream> consumer);

    /**
     * The three flag methods work together: set marks a refresh as needed, is reports it, and
     * clear resets it once the refresh is done.
     */
    boolean isNeedToRefreshAccessToken();

    void setNeedToRefreshAccessToken();

    void clearNeedToRefreshAccessToken();

    String getSiteGroups(String serviceRootUrl);
    String getRolesAssignmentsForSite(String serviceRootUrl);
    String getSiteUsersByGroupId(String serviceRootUrl, String id);
    String getSitePermissionsByGroupId(String serviceRootUrl, String id);
    String getSiteUsers(String serviceRootUrl);
    String ensureUser(String serviceRootUrl, String permissionData);
    String getSiteUserByLoginName(String serviceRootUrl, String loginName);

    String postSitePermissions(String serviceRootUrl, String permissionData);

    void breakInheritanceSitePermissions(String contextInfoServiceRootUrl);

    /**
     * These calls take a context-info root URL rather than a plain service root URL.
     */
    String postSiteUserToGroups(String contextInfoServiceRootUrl, String groupId, String userBody);
    String getUserFromSiteUserInfoListByLoginName(String contextInfoServiceRootUrl, String loginName);
    String getUserFromSiteUserInfoListById(String contextInfoServiceRootUrl, String userId);
    String postUserToSite(String contextInfoServiceRootUrl, String userBody);
}
