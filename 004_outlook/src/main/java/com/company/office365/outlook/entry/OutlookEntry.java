/*
 * Entry of the user and shared mailboxes. Each request gets an Outlook session with a fresh DAO
 * factory (prototype bean) and its own gate factory; backup, recovery, open, search, export and
 * delete go to the Outlook handlers.
 */
package com.company.office365.outlook.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.OutlookGateFactory;
import com.company.office365.outlook.handler.DeleteBackupV2Handler;
import com.company.office365.outlook.handler.ExportObjectHandler;
import com.company.office365.outlook.handler.OpenHandler;
import com.company.office365.outlook.handler.SearchHandler;
import com.company.office365.outlook.handler.backup.BackupHandler;
import com.company.office365.outlook.handler.recovery.RecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import org.springframework.stereotype.Component;

/**
 * Both entry types named in EntryService are served by this one class, so user mailboxes and other
 * mailboxes take the same session, DAO and handler path.
 */
@Component
@EntryService({EntryType.USER_MAILBOX, EntryType.OTHER_MAILBOX})
public class OutlookEntry extends AbstractEntry<OutlookSessionFactory<?, ?>> {

    @Override
    protected OutlookSessionFactory<?, ?> createSessionFactory(Request request, SharedResourcesProducer<Status> resources) {
        // Built with the concrete DAO and gate types, then returned under the wildcard type the
        // base class works with.
        OutlookSessionFactory<OutlookDaoFactory, OutlookGateFactory> sessionFactory =
                new OutlookSessionFactory<>(request, resources);
        // getBean is asked once per created session, so the DAO factory is not shared between
        // requests.
        sessionFactory.setDaoFactory(getBean(OutlookDaoFactory.class));
        // The gate factory takes the session itself and caches gates for it, so it must be built
        // after the session exists; its gates therefore never serve another request.
        sessionFactory.setGateFactory(new OutlookGateFactory(sessionFactory));
        return sessionFactory;
    }

    // Every handler getter returns a new instance on each call, so no handler state carries over
    // between calls.
    @Override
    protected Handler<?, OutlookSessionFactory<?, ?>> getBackupHandler() {
        return new BackupHandler();
    }

    @Override
    protected Handler<?, OutlookSessionFactory<?, ?>> getRecoveryHandler() {
        return new RecoveryHandler();
    }

    @Override
    protected Handler<?, OutlookSessionFactory<?, ?>> getOpenHandler() {
        return new OpenHandler();
    }

    @Override
    protected Handler<?, OutlookSessionFactory<?, ?>> getSearchHandler() {
        return new SearchHandler();
    }

    // The download request type is served by the export handler.
    @Override
    protected Handler<?, OutlookSessionFactory<?, ?>> getDownloadHandler() {
        return new ExportObjectHandler();
    }

    // The delete handler's type arguments are inferred from the declared return type.
    @Override
    protected Handler<?, OutlookSessionFactory<?, ?>> getDeleteBackupHandler() {
        return new DeleteBackupV2Handler<>();
    }
}
