/*
 * Serves O365_TEAMS requests. For each request it builds a TeamsSessionFactory and gives it the
 * TeamsDaoFactory bean and a TeamsGateFactory bound to that same session. It then supplies new
 * handler instances for deleting, backing up and recovering a team, and those handlers reach Graph
 * and storage through the factories set here.
 */
package com.company.office365.teams.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.teams.dao.TeamsDaoFactory;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.TeamsGateFactory;
import com.company.office365.teams.handler.DeleteBackupHandler;
import com.company.office365.teams.handler.backup.BackupHandler;
import com.company.office365.teams.handler.recovery.RecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import org.springframework.stereotype.Component;

/**
 * Requests for a team.
 */
@Component
@EntryService(JavaProtocolExtender.EntryType.O365_TEAMS)
public class TeamsEntry extends AbstractEntry<TeamsSessionFactory<?, ?>> {

    @Override
    protected TeamsSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request,
                                                             SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        TeamsSessionFactory<TeamsDaoFactory, TeamsGateFactory> sessionFactory = new TeamsSessionFactory<>(request, resources);
        sessionFactory.setDaoFactory(getBean(TeamsDaoFactory.class));
        // The gate factory takes the session factory it belongs to, so the session is built first;
        // TeamsGateFactory.getMemberGate later casts it back to TeamsSessionFactory.
        sessionFactory.setGateFactory(new TeamsGateFactory(sessionFactory));
        return sessionFactory;
    }

    @Override
    protected Handler<?, TeamsSessionFactory<?, ?>> getDeleteBackupHandler() {
        return new DeleteBackupHandler<>();
    }

    @Override
    protected Handler<?, TeamsSessionFactory<?, ?>> getBackupHandler() {
        return new BackupHandler();
    }

    @Override
    protected Handler<?, TeamsSessionFactory<?, ?>> getRecoveryHandler() {
        return new RecoveryHandler();
    }
}
