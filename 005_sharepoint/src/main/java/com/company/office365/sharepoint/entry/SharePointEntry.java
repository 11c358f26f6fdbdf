/*
 * Entry of the SharePoint site entry types: BACKUP, RECOVER and DELETE_OBJECT of a site
 * collection.
 */
package com.company.office365.sharepoint.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.sharepoint.dao.SharePointDaoFactory;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.SharePointGateFactory;
import com.company.office365.sharepoint.handler.backup.BackupHandler;
import com.company.office365.sharepoint.handler.delete.SharePointDeleteBackupHandler;
import com.company.office365.sharepoint.handler.recovery.RecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import org.springframework.stereotype.Component;

/**
 * One entry bean serves group, personal and non-personal site types alike; it builds a session
 * factory for each request and supplies the handler for each operation.
 */
@Component
@EntryService({JavaProtocolExtender.EntryType.SHARE_POINT_GROUP_SITE, JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL_SITE,
        JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL_SITE})
public class SharePointEntry extends AbstractEntry<SharePointSessionFactory<?, ?>> {

    // Order matters: the gate factory takes the session factory in its constructor, so the session
    // factory is made first, is then given its DAO factory from the Spring context, and only then
    // gets its gate factory.
    @Override
    protected SharePointSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request,
                                                                  SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        SharePointSessionFactory<SharePointDaoFactory, SharePointGateFactory> sessionFactory = new SharePointSessionFactory<>(request, resources);
        sessionFactory.setDaoFactory(getBean(SharePointDaoFactory.class));
        sessionFactory.setGateFactory(new SharePointGateFactory(sessionFactory));
        return sessionFactory;
    }

    @Override
    protected Handler<?, SharePointSessionFactory<?, ?>> getDeleteBackupHandler() {
        return getBean(SharePointDeleteBackupHandler.class);
    }

    // Unlike the delete and recovery handlers, which come from the Spring context, the backup
    // handler is made with new on each call.
    @Override
    protected Handler<?, SharePointSessionFactory<?, ?>> getBackupHandler() {
        return new BackupHandler();
    }

    @Override
    protected Handler<?, SharePointSessionFactory<?, ?>> getRecoveryHandler() {
        return getBean(RecoveryHandler.class);
    }
}
