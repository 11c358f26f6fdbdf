/*
 * Registered as a Spring component for the group-mailbox entry type, it builds a session factory
 * for each request and returns fresh backup and recovery handlers. The session gets its DAO
 * factory from the bean context and a gate factory built around the session itself.
 */
package com.company.office365.groups.entry;

import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.handler.Handler;
import com.company.office365.groups.dao.GroupsDaoFactory;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.GroupsGateFactory;
import com.company.office365.groups.handler.backup.BackupHandler;
import com.company.office365.groups.handler.recovery.RecoveryHandler;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import org.springframework.stereotype.Component;

/**
 * Requests for a group mailbox.
 */
@Component
@EntryService(JavaProtocolExtender.EntryType.GROUP_MAILBOX)
public class GroupsEntry extends AbstractEntry<GroupsSessionFactory<?, ?>> {

    @Override
    protected GroupsSessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request,
                                                              SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        // The concrete DAO and gate factory types are fixed here, while the declared return type
        // stays wildcarded for the base class.
        GroupsSessionFactory<GroupsDaoFactory, GroupsGateFactory> sessionFactory = new GroupsSessionFactory<>(request, resources);
        sessionFactory.setDaoFactory(getBean(GroupsDaoFactory.class));
        // The gate factory is given this same session factory, so the two refer to each other, and
        // it is created after the DAO factory has been set.
        sessionFactory.setGateFactory(new GroupsGateFactory(sessionFactory));
        return sessionFactory;
    }

    @Override
    protected Handler<?, GroupsSessionFactory<?, ?>> getBackupHandler() {
        // A new handler is made on every call, so no handler state is shared between calls.
        return new BackupHandler();
    }

    @Override
    protected Handler<?, GroupsSessionFactory<?, ?>> getRecoveryHandler() {
        return new RecoveryHandler();
    }
}
