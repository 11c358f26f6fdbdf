/*
 * Checks MessageDaoImpl and its sibling row DAOs against a real PostgreSQL database. Before each
 * test a Spring context with the DAO beans is built, together with a SAAS backup request and an
 * OutlookSessionFactory set as the current session. After each test the repository is deleted, the
 * session cleared and the context closed. The test saves two messages under a full point, reads
 * and searches them by subject, recipient and body, then replays an incremental backup in which
 * only one message is found again.
 */
package com.company.office365.outlook.dao.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.BlobCleanup;
import com.company.core.SmartRepositoryProviderImpl;
import com.company.core.dao.RowIdGenerator;
import com.company.core.dao.impl.FileDaoImpl;
import com.company.core.dao.impl.IdDaoImpl;
import com.company.core.dao.impl.ObjectDaoImpl;
import com.company.core.dao.impl.PointAttributeDaoImpl;
import com.company.core.dao.impl.PointDaoImpl;
import com.company.core.dao.impl.SystemDaoImpl;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.office365.outlook.dao.MessageDao;
import com.company.office365.outlook.dao.OutlookDaoFactory;
import com.company.office365.outlook.dao.model.MailBodyRow;
import com.company.office365.outlook.dao.model.MessageRow;
import com.company.office365.outlook.dao.model.RecipientRow;
import com.company.office365.outlook.dao.model.data.RecipientType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.gate.model.item.Importance;
import com.company.office365.outlook.gate.model.item.InferenceClassification;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.util.RowUtils;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Message rows of a SaaS repository in the local PostgreSQL, through MessageDaoImpl and the
 * incremental-backup path that marks vanished messages deleted.
 */
class MessageDaoSaaSTest {
    /**
     * Only used for the target repository path in the request.
     */
    @TempDir
    Path folder;

    private AnnotationConfigApplicationContext context;
    private OutlookSessionFactory<OutlookDaoFactory, ?> session;

    @BeforeEach
    void setUp() {
        context = new AnnotationConfigApplicationContext();
        // Connection settings come from the PGHOST, PGPORT, PGUSER and PGPASSWORD environment
        // variables, falling back to a local default server. addFirst lets them take precedence
        // over other property sources.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of(
                "saas.jdbc.url", String.format("jdbc:postgresql://%s:%s/postgres",
                        System.getenv().getOrDefault("PGHOST", "127.0.0.1"), System.getenv().getOrDefault("PGPORT", "5432")),
                "saas.jdbc.user", System.getenv().getOrDefault("PGUSER", "postgres"),
                "saas.jdbc.password", System.getenv().getOrDefault("PGPASSWORD", "postgres"))));
        // All beans must be registered before refresh(), since the context cannot take new classes
        // afterwards.
        context.register(ApplicationContextProvider.class, SmartRepositoryProviderImpl.class, OutlookDaoFactory.class,
                IdDaoImpl.class, RowIdGenerator.class, SystemDaoImpl.class, FileDaoImpl.class, PointDaoImpl.class,
                ObjectDaoImpl.class, PointAttributeDaoImpl.class, BlobCleanup.class, MessageDaoImpl.class,
                RecipientDaoImpl.class, MailBodyDaoImpl.class, MailAttachmentDaoImpl.class);
        context.refresh();

        // A backup request for a USER_MAILBOX with the SAAS_REPOSITORY option, which the session
        // uses to choose where rows are stored.
        Request request = Request.newBuilder()
                .setId("outlook-message-dao-test")
                .setSource(Request.Endpoint.newBuilder().setRepository(Request.Repository.newBuilder()
                        .setFlags(1)
                        .setOptions(RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.name())))
                .setTarget(Request.Endpoint.newBuilder().setRepository(Request.Repository.newBuilder()
                        .setPath(folder.resolve("repository").toString())))
                .setJava(JavaProtocol.JavaRequest.newBuilder()
                        .setAction(Command.BACKUP.getCode())
                        .setEntryType(EntryType.USER_MAILBOX.getId()))
                .build();
        session = new OutlookSessionFactory<>(request, null);
        session.setLogger(LoggerFactory.getLogger(MessageDaoSaaSTest.class));
        session.setDaoFactory(context.getBean(OutlookDaoFactory.class));
        // Sets this session as the current one for SessionUtil; tearDown clears it again.
        SessionUtil.setSession(session);
    }

    @AfterEach
    void tearDown() {
        // The repository is deleted while the session and the context are still available, before
        // the session is cleared and the context closed.
        context.getBean(SmartRepositoryProviderImpl.class).delete(session);
        SessionUtil.clearSession();
        context.close();
    }

    @Test
    void savedMessagesReadBackAreSearchedAndVanishedOnesMarkedDeleted() {
        OutlookDaoFactory daoFactory = session.getDaoFactory();
        MessageDao messageDao = daoFactory.getMessageDao();
        // The full point has no parent, and the incremental point later names it as its parent.
        PointRow full = savePoint(null, BackupType.FULL);

        // The two messages differ only in external id, subject and received time (2,000 ms against
        // 1,000 ms).
        MessageRow report = message(full, "folder-1", "external-1", "Quarterly Report", 2_000L);
        MessageRow lunch = message(full, "folder-1", "external-2", "Lunch plans", 1_000L);
        // The messages are saved before the recipient and body rows that refer to their ids.
        messageDao.save(List.of(report, lunch));
        RecipientRow recipient = new RecipientRow();
        recipient.generateId(session);
        recipient.setMessageId(report.getId());
        recipient.setType(RecipientType.TO);
        recipient.setName("Alice");
        recipient.setAddress("alice@example.com");
        daoFactory.getRecipientDao().save(recipient);
        MailBodyRow body = new MailBodyRow();
        body.generateId(session);
        body.setMessageId(lunch.getId());
        body.setPart(0);
        body.setBody("Meet at noon");
        daoFactory.getMailBodyDao().save(body);

        MessageRow stored = messageDao.get(report.getId());
        assertEquals("Quarterly Report", stored.getSubject());
        assertEquals(new Timestamp(2_000L), stored.getReceived());
        assertEquals(Importance.HIGH, stored.getImportance());
        assertEquals(Boolean.TRUE, stored.isRead());
        assertEquals(Status.ACTIVE, stored.getStatus());
        // Looking up recipients for both message ids returns only the report's recipient.
        assertEquals(List.of(report.getId()), daoFactory.getRecipientDao().getRows(List.of(report.getId(), lunch.getId())).stream()
                .map(RecipientRow::getMessageId).toList());

        // The pattern "report" is lowercase while the subject reads "Report", so this match
        // requires the subject search to ignore case.
        assertEquals(List.of(report.getId()), ids(messageDao.search(filter(full, "folder-1", "report"))));
        // An empty folder id with "p" matches both messages ("Report" and "plans"), and the
        // expected order puts the report first.
        assertEquals(List.of(report.getId(), lunch.getId()), ids(messageDao.search(filter(full, "", "p"))));
        RecipientRow address = new RecipientRow();
        address.setAddress("ALICE@");
        assertEquals(List.of(report.getId()), ids(messageDao.searchMessages(address, filter(full, "folder-1", null), 10)));
        MailBodyRow text = new MailBodyRow();
        text.setBody("noon");
        // A body filter of "noon" matches the lunch body "Meet at noon" in any folder.
        assertEquals(List.of(lunch.getId()), ids(messageDao.searchMessages(text, filter(full, "", null), 10)));

        // The next backup still finds the report but no longer the lunch message.
        PointRow incremental = savePoint(full.getId(), BackupType.INCREMENTAL);
        // The carry-forward steps run inside one TransactionalProvider.wrap call on this session,
        // in order: prepare the previous rows of folder-1, look up the external ids seen again,
        // drop them, and write what remains as deleted.
        TransactionalProvider.wrap(() -> {
            MessageRow folderFilter = new MessageRow();
            folderFilter.setColumnValue(MessageRow.FOLDER_ID_INDEX, List.of("folder-1"));
            RepositoryUtil.preparePreviousBackups(session, incremental, folderFilter, messageDao, null);
            // Only external-1 is asked for, as the one message this backup saw again, and the row
            // found is the report from the full point.
            List<MessageRow> previous = messageDao.getTempLastSavepoint(List.of("external-1"));
            assertEquals(List.of(report.getId()), ids(previous));
            // Removing the found rows leaves only the lunch message, which the next call writes as
            // deleted.
            messageDao.deleteTempLastSavepoint(ids(previous));
            OutlookUtil.writeRemainingMessagesAsDeleted(session, incremental);
        }, session);

        MessageRow deletedFilter = new MessageRow();
        deletedFilter.setPointId(incremental.getId());
        // Only rows stored under the incremental point come back: external-2 marked deleted, while
        // the report was not copied into this point.
        List<MessageRow> deleted = messageDao.getRows(deletedFilter);
        assertEquals(List.of("external-2"), deleted.stream().map(MessageRow::getExternalId).toList());
        assertEquals(Status.DELETE, deleted.getFirst().getStatus());
        // Searching the incremental point for "p" still finds the report through the full point
        // but no longer the lunch message.
        assertEquals(List.of(report.getId()), ids(messageDao.search(filter(incremental, "", "p"))));
        // The full point itself is unchanged, so the lunch message can still be found there.
        assertEquals(List.of(lunch.getId()), ids(messageDao.search(filter(full, "", "lunch"))));
        // Across both points only one message remains alive.
        assertEquals(1L, messageDao.getAliveCounts(List.of(incremental.getId(), full.getId())).getItemCount());
    }

    private PointRow savePoint(String parentId, BackupType type) {
        PointRow point = new PointRow();
        point.generateId(session);
        // The name and the director id are both set to the generated id, so every point gets its
        // own values.
        point.setName(point.getId());
        point.setDirectorId(point.getId());
        point.setCreated(new Timestamp(System.currentTimeMillis()));
        point.setParentId(parentId);
        point.setStatus(1);
        point.setStrategy(BackupStrategy.FULL);
        point.setObjectId("mailbox");
        point.setType(type);
        point.setVersion("11.2.1.101300");
        session.getDaoFactory().getPointDao().save(point);
        return point;
    }

    private MessageRow message(PointRow point, String folderId, String externalId, String subject, long received) {
        MessageRow row = new MessageRow();
        row.generateId(session);
        row.setExternalId(externalId);
        row.setSubject(subject);
        row.setFolderId(folderId);
        row.setReceived(new Timestamp(received));
        row.setImportance(Importance.HIGH);
        row.setInferenceClassification(InferenceClassification.FOCUSED);
        row.setRead(true);
        row.setSize(10L);
        row.setPointId(point.getId());
        row.setStatus(Status.ACTIVE);
        // The checksum is computed from the row's columns 1, 2 and 3 after all other setters have
        // run.
        row.setChecksum(RowUtils.checksum(row, new int[]{1, 2, 3}));
        return row;
    }

    private static MessageRow filter(PointRow point, String folderId, String subject) {
        MessageRow row = new MessageRow();
        row.setPointId(point.getId());
        row.setFolderId(folderId);
        row.setSubject(subject);
        return row;
    }

    private static List<String> ids(List<? extends MessageRow> rows) {
        // Keeps the input order, so assertions on these lists also check the order of the DAO
        // results.
        return rows.stream().map(MessageRow::getId).toList();
    }
}
