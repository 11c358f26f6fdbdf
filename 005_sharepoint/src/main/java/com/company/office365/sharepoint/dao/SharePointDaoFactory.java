/*
 * Hands out the SharePoint data-access objects, one getter per row kind, each passing its concrete
 * implementation class to the inherited getInstance. Because it extends OneDriveDaoFactory, the
 * OneDrive getters stay available next to the SharePoint ones, and getDriveItemDao here answers
 * with the SharePoint drive-item implementation. Callers see only the DAO interfaces, so swapping
 * an implementation means changing the class literal passed to getInstance.
 */
package com.company.office365.sharepoint.dao;

import com.company.office365.onedrive.dao.DriveItemDao;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.sharepoint.dao.impl.SharePointDriveItemDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListColumnDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListContentTypeDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemAttachmentDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemCommentDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemDriveItemDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointListItemFieldDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointSiteDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointSiteDriveDaoImpl;
import com.company.office365.sharepoint.dao.impl.SharePointSiteUserDaoImpl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new factory every time one is requested from the container,
 * so the container never hands the same factory instance to two requesters.
 */
@Component
@Scope("prototype")
public class SharePointDaoFactory  extends OneDriveDaoFactory {

    /**
     * Returns the OneDrive DriveItemDao type but passes SharePointDriveItemDaoImpl to getInstance,
     * so drive-item code written against that interface runs against SharePoint drives when it
     * gets its DAO from this factory.
     */
    public DriveItemDao getDriveItemDao() {
        return getInstance(SharePointDriveItemDaoImpl.class);
    }

    public SharePointSiteDao getSharePointSiteDao() {
        return getInstance(SharePointSiteDaoImpl.class);
    }

    public SharePointListDao getSharePointListDao() {
        return getInstance(SharePointListDaoImpl.class);
    }

    public SharePointListColumnDao getSharePointListColumnDao() {
        return getInstance(SharePointListColumnDaoImpl.class);
    }

    public SharePointListContentTypeDao getSharePointListContentTypeDao() {
        return getInstance(SharePointListContentTypeDaoImpl.class);
    }

    public SharePointListItemDao getSharePointListItemDao() {
        return getInstance(SharePointListItemDaoImpl.class);
    }

    public SharePointListItemFieldDao getSharePointListItemFieldDao() {
        return getInstance(SharePointListItemFieldDaoImpl.class);
    }

    public SharePointListItemDriveItemDao getSharePointListItemDriveItemDao() {
        return getInstance(SharePointListItemDriveItemDaoImpl.class);
    }

    public SharePointSiteDriveDao getSharePointSiteDriveDao() {
        return getInstance(SharePointSiteDriveDaoImpl.class);
    }

    public SharePointListItemAttachmentDao getSharePointListItemAttachmentDao() {
        return getInstance(SharePointListItemAttachmentDaoImpl.class);
    }

    public SharePointSiteUserDao getSharePointSiteUserDao() {
        return getInstance(SharePointSiteUserDaoImpl.class);
    }

    public SharePointListItemCommentDao getSharePointListItemCommentDao() {
        return getInstance(SharePointListItemCommentDaoImpl.class);
    }
}
