/*
 * Prototype-scoped factory that hands out the OneDrive DAOs through the inherited getInstance.
 */
package com.company.office365.onedrive.dao;

import com.company.office365.onedrive.dao.impl.DriveDaoImpl;
import com.company.office365.onedrive.dao.impl.DriveItemDaoImpl;
import com.company.office365.outlook.dao.OutlookDaoFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class OneDriveDaoFactory extends OutlookDaoFactory {

    private static final String DRIVE_ITEM_DAO_BEAN_NAME = "driveItemDaoImpl";

    public DriveDao getDriveDao() {
        return getInstance(DriveDaoImpl.class);
    }

    /**
     * The drive item DAO is resolved by bean name and class, whereas the drive DAO is resolved by
     * class alone.
     */
    public DriveItemDao getDriveItemDao() {
        return getInstance(DRIVE_ITEM_DAO_BEAN_NAME, DriveItemDaoImpl.class);
    }

}
