package com.company.office365.onedrive.gate;

import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.impl.DriveGateImpl;
import com.company.office365.onedrive.gate.impl.DriveItemGateImpl;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.outlook.gate.OutlookGateFactory;

/**
 * Outlook gates plus the drive and drive item gates of one session.
 */
public class OneDriveGateFactory extends OutlookGateFactory {

    private volatile DriveItemGate driveItemGate;
    private volatile Office365Gate<Drive> driveGate;

    public OneDriveGateFactory(final OneDriveSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    public DriveItemGate getDriveItemGate() {
        if (driveItemGate == null) {
            driveItemGate = new DriveItemGateImpl((OneDriveSessionFactory<?, ?>) getSessionFactory());
        }
        return driveItemGate;
    }

    public Office365Gate<Drive> getDriveGate() {
        if (driveGate == null) {
            driveGate = new DriveGateImpl(getSessionFactory());
        }
        return driveGate;
    }

}
