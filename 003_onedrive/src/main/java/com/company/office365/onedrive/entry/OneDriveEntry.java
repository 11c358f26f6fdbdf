/*
 * A Spring component registered as the entry service for user OneDrive requests.
 * createSessionFactory builds one session per request and wires it with the DAO factory bean and a
 * gate factory bound to that session. Each handler getter returns a new instance on every call:
 * delete backup, backup, open, search or recovery.
 */
package com.company.office365.onedrive.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.onedrive.dao.OneDriveDaoFactory;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.onedrive.handler.DeleteBackupHandler;
import com.company.office365.onedrive.handler.OpenHandler;
import com.company.office365.onedrive.handler.SearchHandler;
import com.company.office365.onedrive.handler.backup.BackupHandler;
import com.company.office365.onedrive.handler.recovery.RecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import org.springframework.stereotype.Component;

/**
 * Requests for a user's OneDrive.
 */
@Component
@EntryService(JavaProtocolExtender.EntryType.USER_ONE_DRIVE)
public class OneDriveEntry extends AbstractEntry<OneDriveSessionFactory<?, ?>> {

    @Override
    protected OneDriveSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request,
                                                                SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        // Typed with the concrete DAO and gate factories so the setters below accept them, then
        // returned under the wildcard type.
        OneDriveSessionFactory<OneDriveDaoFactory, OneDriveGateFactory> sessionFactory = new OneDriveSessionFactory<>(request, resources);
        sessionFactory.setDaoFactory(getBean(OneDriveDaoFactory.class));
        // The gate factory receives the session itself, so every gate it creates can read this
        // session's state.
        sessionFactory.setGateFactory(new OneDriveGateFactory(sessionFactory));
        return sessionFactory;
    }

    @Override
    protected Handler<?, OneDriveSessionFactory<?, ?>> getDeleteBackupHandler() {
        // The generic parameter is inferred as the session type, unlike the other handlers, which
        // have fixed types.
        return new DeleteBackupHandler<>();
    }

    @Override
    protected Handler<?, OneDriveSessionFactory<?, ?>> getBackupHandler() {
        return new BackupHandler();
    }

    @Override
    protected Handler<?, OneDriveSessionFactory<?, ?>> getOpenHandler() {
        return new OpenHandler();
    }

    @Override
    protected Handler<?, OneDriveSessionFactory<?, ?>> getSearchHandler() {
        return new SearchHandler();
    }

    @Override
    protected Handler<?, OneDriveSessionFactory<?, ?>> getRecoveryHandler() {
        return new RecoveryHandler();
    }
}
