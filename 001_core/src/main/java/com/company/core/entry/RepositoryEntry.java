/*
 * Entry of the repository itself (EntryType REPOSITORY). Its commands go to the repository
 * provider: INIT_ENDPOINT defines the repository (opens it, or with the create flag and
 * SAAS_REPOSITORY options creates it), READ_OBJECT and LIST_REPOSITORY log its place and free space
 * and answer its backups and points in Status.repository, DELETE_REPOSITORY deletes it and
 * DETACH_ENDPOINT shuts it down. Opening an existing SaaS repository queues its path for the point
 * metadata backfill. The other commands are AbstractEntry's own.
 */
package com.company.core.entry;

import com.company.core.ApplicationContextProvider;
import com.company.core.PointMetadataMigration;
import com.company.core.RepositoryProvider;
import com.company.core.dao.DaoFactory;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.handler.Handler;
import com.company.core.util.RepositoryUtil;
import com.company.util.resources.SharedResourcesProducer;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.File;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
@EntryService(EntryType.REPOSITORY)
public class RepositoryEntry extends AbstractEntry<SessionFactory<?, ?>> {

    @Override
    protected SessionFactory<?, ?> createSessionFactory(Request request, SharedResourcesProducer<Status> resources) {
        SessionFactory<DaoFactory<?>, GateFactory> sessionFactory = new SessionFactory<>(request, resources);
        sessionFactory.setDaoFactory(getBean(DaoFactory.class));
        return sessionFactory;
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getInitRepositoryHandler() {
        return handler(sessionFactory -> {
            String path = RepositoryUtil.getRepositoryPath(sessionFactory);
            // a SaaS repository is one with a config file
            boolean existingSaaS = new File(provider().getConfigFileName(path)).exists();
            provider().define(sessionFactory);
            if (existingSaaS) {
                ApplicationContextProvider.getBean(PointMetadataMigration.class).scan(path);
            }
        });
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getReadRepositoryHandler() {
        return handler(sessionFactory -> {
            sessionFactory.info("Repository: {}", provider().repositoryInfo(sessionFactory));
            sessionFactory.getStatus().setRepository(provider().getDetails(sessionFactory));
        });
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getListRepositoryHandler() {
        return getReadRepositoryHandler();
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getDeleteRepositoryHandler() {
        return handler(sessionFactory -> provider().delete(sessionFactory));
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getDetachRepositoryHandler() {
        return handler(sessionFactory -> provider().shutdown(sessionFactory));
    }

    private static RepositoryProvider provider() {
        return ApplicationContextProvider.getBean(RepositoryProvider.class);
    }

    private static Handler<?, SessionFactory<?, ?>> handler(Consumer<SessionFactory<?, ?>> action) {
        return new AbstractVoidHandler<>() {
            @Override
            protected void voidHandle() {
                action.accept(getSessionFactory());
            }
        };
    }
}
