/*
 * Adds the drive and drive item gates to the Outlook gates. Each is obtained through getGate,
 * keyed by a class and given a function that builds the gate from the session.
 */
package com.company.office365.onedrive.gate;

import com.company.core.data.SessionFactory;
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

    public OneDriveGateFactory(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    public DriveItemGate getDriveItemGate() {
        // The builder casts the session to OneDriveSessionFactory. The factory must therefore be
        // created with such a session, or the first call fails with a ClassCastException.
        return getGate(DriveItemGate.class, sessionFactory -> new DriveItemGateImpl((OneDriveSessionFactory<?, ?>) sessionFactory));
    }

    public Office365Gate<Drive> getDriveGate() {
        // Keyed by the implementation class, whereas the drive item gate is keyed by its
        // interface.
        return getGate(DriveGateImpl.class, DriveGateImpl::new);
    }

}
