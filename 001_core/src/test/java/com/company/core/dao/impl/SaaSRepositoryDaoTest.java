package com.company.core.dao.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.BlobCleanup;
import com.company.core.SmartRepositoryProviderImpl;
import com.company.core.dao.DaoFactory;
import com.company.core.dao.FileDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.data.BlobPrefix;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Ids and blobs of a SaaS repository folder whose rows live in the local PostgreSQL.
 */
class SaaSRepositoryDaoTest {
    @TempDir
    Path folder;

    private Path repository;

    private AnnotationConfigApplicationContext context;
    private SessionFactory<DaoFactory, ?> session;

    @BeforeEach
    void setUp() {
        repository = folder.resolve("repository");
        context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "saas.jdbc.url", String.format("jdbc:postgresql://%s:%s/postgres",
                        System.getenv().getOrDefault("PGHOST", "127.0.0.1"), System.getenv().getOrDefault("PGPORT", "5432")),
                "saas.jdbc.user", System.getenv().getOrDefault("PGUSER", "postgres"),
                "saas.jdbc.password", System.getenv().getOrDefault("PGPASSWORD", "postgres"))));
        context.register(ApplicationContextProvider.class, SmartRepositoryProviderImpl.class, DaoFactory.class,
                IdDaoImpl.class, SystemDaoImpl.class, FileDaoImpl.class, PointDaoImpl.class, ObjectDaoImpl.class,
                PointAttributeDaoImpl.class, BlobCleanup.class);
        context.refresh();

        // A BACKUP into a new SaaS repository: the source repository asks for its creation.
        Request request = Request.newBuilder()
                .setId("saas-dao-test")
                .setSource(Request.Endpoint.newBuilder().setRepository(Request.Repository.newBuilder()
                        .setFlags(1)
                        .setOptions(RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.name())))
                .setTarget(Request.Endpoint.newBuilder().setRepository(Request.Repository.newBuilder()
                        .setPath(repository.toString())))
                .setJava(JavaProtocol.JavaRequest.newBuilder()
                        .setAction(Command.BACKUP.getCode())
                        .setEntryType(EntryType.USER_MAILBOX.getId()))
                .build();
        session = new SessionFactory<>(request, null);
        session.setLogger(LoggerFactory.getLogger(SaaSRepositoryDaoTest.class));
        session.setDaoFactory(context.getBean(DaoFactory.class));
        SessionUtil.setSession(session);
    }

    @AfterEach
    void tearDown() {
        // Drops the repository's schema.
        context.getBean(SmartRepositoryProviderImpl.class).delete(session);
        SessionUtil.clearSession();
        context.close();
    }

    @Test
    void idsContinueAboveStoredMaximumAndBlobsReadBack() {
        IdDaoImpl idDao = context.getBean(IdDaoImpl.class);

        PointRow point = new PointRow();
        String first = idDao.get(point, session);
        String second = idDao.get(point, session);
        assertTrue(first.matches("[0-9A-Z]{10}PT"), first);
        assertTrue(second.compareTo(first) > 0, first + " < " + second);

        // A stored point, then a restart of the counters: new ids start above the stored one.
        point.setId(second);
        point.setName("point");
        point.setDirectorId(second);
        point.setCreated(new Timestamp(System.currentTimeMillis()));
        point.setStatus(RepositoryUtil.POINT_STATUS_COMPLETED);
        point.setStrategy(BackupStrategy.FULL);
        point.setObjectId("OBJECT-" + second);
        point.setType(BackupType.FULL);
        point.setVersion("11.2.1.101300");
        session.getDaoFactory().getPointDao().save(point);
        IdDaoImpl.resetIdentifierCache();
        assertTrue(idDao.get(new PointRow(), session).compareTo(second) > 0);

        // A blob of the point is a file under the repository folder and reads back unchanged.
        byte[] content = "mail body".getBytes(StandardCharsets.UTF_8);
        FileDao fileDao = session.getDaoFactory().getFileDao();
        assertEquals(content.length, fileDao.save(content, point, point, BlobPrefix.OFFICE365_MAIL));
        File file = fileDao.getTargetFile(point, point, BlobPrefix.OFFICE365_MAIL);
        assertTrue(file.getPath().startsWith(repository.toString()), file.getPath());
        assertArrayEquals(content, fileDao.readFull(point, point, true, BlobPrefix.OFFICE365_MAIL));
    }
}
