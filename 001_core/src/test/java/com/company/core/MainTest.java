/*
 * Drives Main.run end to end: each test builds protobuf Requests against a repository folder in a
 * fresh per-test directory, prints them as JSON lines, feeds them in as one stream and parses the
 * printed Status lines back through JobRepository.printed. Some tests build a Spring context from
 * CoreConfiguration and call RepositoryEntry directly, to check status polling and reopening.
 * seedPoint writes rows straight into the repository's database, so it needs a repository that an
 * earlier create request has made. After each test the repository is deleted through Main whenever
 * its folder still exists.
 */
package com.company.core;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.core.entry.RepositoryEntry;
import com.company.core.test.JobRepository;
import com.company.core.util.RepositoryUtil;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.util.resources.SharedResourcesProducer;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.JsonFormat;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.core.SqlCommandType;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start on a SaaS repository in the local PostgreSQL: JSON lines in, one JSON Status a line out.
 */
class MainTest {
    /**
     * Shared by every test of the class and handed once to JobRepository.settings; folder below is
     * a new directory for each test.
     */
    @TempDir
    static Path temp;
    @TempDir
    Path folder;

    /**
     * The exit code Main.run returned and the statuses it printed, in output order.
     */
    private record Run(int code, List<Status> statuses) {
    }

    @BeforeAll
    static void settings() {
        JobRepository.settings(temp);
    }

    @AfterEach
    void deleteRepository() throws Exception {
        // Tests that never created a repository, or that deleted it themselves, leave no folder,
        // so nothing is sent then; otherwise cleanup goes through Main as a DELETE_REPOSITORY
        // request with id "delete".
        if (Files.exists(repository())) {
            run(request("delete", Command.DELETE_REPOSITORY));
        }
    }

    private Path repository() {
        return folder.resolve("repository");
    }

    private Request.Builder request(String id, Command command) {
        // Every request names repository id "repository" at this test's folder path, with entry
        // type REPOSITORY and the command's code as the Java action; callers add command-specific
        // fields to the returned builder.
        return Request.newBuilder()
                .setId(id)
                .setSource(Request.Endpoint.newBuilder().setRepository(Request.Repository.newBuilder()
                        .setId("repository").setPath(repository().toString())))
                .setJava(JavaProtocol.JavaRequest.newBuilder()
                        .setEntryType(EntryType.REPOSITORY.getId()).setAction(command.getCode()));
    }

    private Request.Builder create(String id) {
        // INIT_ENDPOINT with flags 1 and the SaaS storage type as options;
        // repositoryCommandsCreateListDetachAndDelete checks that this request leaves a config
        // file in the folder.
        Request.Builder request = request(id, Command.INIT_ENDPOINT);
        request.getSourceBuilder().getRepositoryBuilder()
                .setFlags(1).setOptions(RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.name());
        return request;
    }

    private static Run run(Request.Builder... requests) throws Exception {
        String[] lines = new String[requests.length];
        for (int i = 0; i < requests.length; i++) {
            // Compact printing keeps each request on one line, since the requests are joined with
            // "\n" below.
            lines[i] = JsonFormat.printer().omittingInsignificantWhitespace().print(requests[i]);
        }
        return run(lines);
    }

    private static Run run(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The joined lines arrive as UTF-8 input and out collects the printed statuses through an
        // autoflushing UTF-8 stream; across these tests the exit code is 1 whenever some status is
        // FAILED and 0 when all complete.
        int code = Main.run(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        return new Run(code, JobRepository.printed(out));
    }

    /**
     * An object "backup-1" with one completed point "point-1" (row id and director id alike),
     * written with the DAO layer's own statements.
     */
    private void seedPoint() {
        // Connects through the provider's data source for the repository path, so create must have
        // run first, as it does in every caller.
        NamedParameterJdbcTemplate template =
                new NamedParameterJdbcTemplate(new PostgreSqlRepositoryProviderImpl().getDataSource(repository().toString()));
        ObjectRow object = new ObjectRow();
        object.setId("object-1");
        object.setName("Mailbox A");
        object.setDirectorId("backup-1");
        object.setType(EntryType.USER_MAILBOX);
        // The object's director id "backup-1" is the backup id that prepare expects to find, and
        // the point below refers back to it through object id "object-1".
        AbstractDao.execute(List.of(object), SqlCommandType.INSERT, DaoCriteria.newBuilder().build(), template);
        PointRow point = new PointRow();
        point.setId("point-1");
        point.setName("point");
        point.setDirectorId("point-1");
        point.setCreated(new Timestamp(System.currentTimeMillis()));
        point.setStatus(RepositoryUtil.POINT_STATUS_COMPLETED);
        point.setStrategy(BackupStrategy.FULL);
        point.setObjectId("object-1");
        point.setType(BackupType.SAAS);
        AbstractDao.execute(List.of(point), SqlCommandType.INSERT, DaoCriteria.newBuilder().build(), template);
    }

    private static void assertState(Status.State state, Status status) {
        assertEquals(state, status.getState(), status.toString());
    }

    @Test
    void requestsRunAndAnswerCompletedOrFailed() throws Exception {
        Request.Builder update = request("update", Command.UPDATE_OBJECT_METADATA)
                .setBlock(ByteString.copyFromUtf8("{}"));
        // The block is valid JSON, but the point does not exist, so this third line fails with
        // GENERIC.
        update.getSourceBuilder().getBackupBuilder().addPoints("no-such-point");

        Run run = run(create("init"), request("read", Command.READ_OBJECT), update);

        // One failed line makes the exit code 1, yet the lines before it still complete; 10000 is
        // the progress of a completed request.
        assertEquals(1, run.code());
        assertEquals(List.of("init", "read", "update"), run.statuses().stream().map(Status::getId).toList());
        assertState(Status.State.COMPLETED, run.statuses().get(0));
        assertEquals(10000, run.statuses().get(0).getProgress());
        assertTrue(run.statuses().get(1).hasRepository());
        assertState(Status.State.FAILED, run.statuses().get(2));
        assertEquals(ErrorCode.GENERIC.getCode(), run.statuses().get(2).getError());

    }

    @Test
    void statusPollReportsProgressOfKnownAndUnknownRequests() throws Exception {
        run(create("init"));
        // A producer whose consumer drops every status it gets.
        SharedResourcesProducer<Status> resources = () -> status -> { };
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CoreConfiguration.class)) {
            RepositoryEntry entry = context.getBean(RepositoryEntry.class);
            Request read = request("read", Command.READ_OBJECT).build();

            // A request that was never processed polls as IN_PROGRESS under its own id rather than
            // failing.
            Status before = entry.getMessageProcessStatus(read, resources);
            assertState(Status.State.IN_PROGRESS, before);
            assertEquals("read", before.getId());

            assertState(Status.State.COMPLETED, entry.processMessage(read, resources));
            Status after = entry.getMessageProcessStatus(read, resources);
            assertState(Status.State.COMPLETED, after);
            assertEquals(10000, after.getProgress());
            // A completed status carries its command name as the hint version;
            // repeatedRequestIdAnswersTheStoredStatus uses this to tell which request produced a
            // stored status.
            assertEquals("READ_OBJECT", after.getVm().getHint().getVersion());
        }
    }

    @Test
    void repeatedRequestIdAnswersTheStoredStatus() throws Exception {
        // The second line has the same id but an unsupported command: it is not run again.
        Run run = run(create("same"), request("same", Command.DELETE_BASES));

        // Exit code 0 shows that the unsupported DELETE_BASES never ran.
        assertEquals(0, run.code());
        assertEquals(2, run.statuses().size());
        assertState(Status.State.COMPLETED, run.statuses().get(1));
        // INIT_ENDPOINT here means the second status is the one stored for the first request.
        assertEquals("INIT_ENDPOINT", run.statuses().get(1).getVm().getHint().getVersion());
    }

    @Test
    void unknownCommandFailsNotSupported() throws Exception {
        Run run = run(create("init"), request("pipe", Command.PIPE_NAME));

        assertEquals(1, run.code());
        assertState(Status.State.FAILED, run.statuses().get(1));
        assertEquals(ErrorCode.NOT_SUPPORTED.getCode(), run.statuses().get(1).getError());
    }

    @Test
    void linesThatCannotRunFailWithTheirErrorAndTheOthersRun() throws Exception {
        JsonFormat.Printer printer = JsonFormat.printer().omittingInsignificantWhitespace();
        Request.Builder unknownEntry = request("entry", Command.READ_OBJECT);
        unknownEntry.getJavaBuilder().setEntryType(77);
        // The second line is cut-off JSON and the third has an unknown field, so both fail with
        // PROTOCOL_ERROR; the cut-off line has no readable id, so its status takes its 1-based
        // line number, "2". Entry type 77 and DELETE_OBJECT fail with NOT_SUPPORTED, while "read"
        // still completes after the failed lines.
        Run run = run(printer.print(create("init")), "{\"id\":\"x\",", "{\"id\":\"field\",\"unknown\":1}",
                printer.print(request("read", Command.READ_OBJECT)), printer.print(unknownEntry),
                printer.print(request("delete", Command.DELETE_OBJECT)));

        assertEquals(1, run.code());
        assertEquals(List.of("init", "2", "field", "read", "entry", "delete"), run.statuses().stream().map(Status::getId).toList());
        assertState(Status.State.COMPLETED, run.statuses().get(0));
        assertState(Status.State.COMPLETED, run.statuses().get(3));
        assertEquals(List.of(ErrorCode.PROTOCOL_ERROR.getCode(), ErrorCode.PROTOCOL_ERROR.getCode(), ErrorCode.NOT_SUPPORTED.getCode(),
                ErrorCode.NOT_SUPPORTED.getCode()), List.of(run.statuses().get(1).getError(), run.statuses().get(2).getError(),
                run.statuses().get(4).getError(), run.statuses().get(5).getError()));
    }

    @Test
    void updateObjectMetadataWritesThePointMetadata() throws Exception {
        run(create("init"));
        seedPoint();
        Request.Builder update = request("update", Command.UPDATE_OBJECT_METADATA)
                .setBlock(ByteString.copyFromUtf8("{\"note\":\"kept\"}"));
        update.getSourceBuilder().getBackupBuilder().addPoints("point-1");

        // Update and read go in one run, so the read reports the metadata the update just stored,
        // unchanged.
        Run run = run(update, request("read", Command.READ_OBJECT));

        assertEquals(0, run.code());
        BackupProtocol.RecoveryPoint point = run.statuses().get(1).getRepository().getBackups(0).getPoints(0);
        assertEquals("point-1", point.getId());
        assertEquals("{\"note\":\"kept\"}", point.getHint().getMetadata().toStringUtf8());
    }

    @Test
    void prepareBackupChecksThatThePointExists() throws Exception {
        run(create("init"));
        seedPoint();

        // "present" names the seeded object and point; "other" has the object but not point-2,
        // giving BACKUP_OBJECT_RP_MISSING; "missing" names an unknown object and fails with
        // BACKUP_OBJECT_MISSING even though its point id exists.
        Run run = run(prepare("present", "backup-1", "point-1"), prepare("other", "backup-1", "point-2"),
                prepare("missing", "backup-2", "point-1"));

        assertEquals(1, run.code());
        assertState(Status.State.COMPLETED, run.statuses().get(0));
        assertState(Status.State.FAILED, run.statuses().get(1));
        assertEquals(ErrorCode.BACKUP_OBJECT_RP_MISSING.getCode(), run.statuses().get(1).getError());
        assertState(Status.State.FAILED, run.statuses().get(2));
        assertEquals(ErrorCode.BACKUP_OBJECT_MISSING.getCode(), run.statuses().get(2).getError());
    }

    private Request.Builder prepare(String id, String backupId, String pointId) {
        Request.Builder request = request(id, Command.PREPARE_BACKUP);
        request.getSourceBuilder().getBackupBuilder().setId(backupId)
                .setSavepoint(BackupProtocol.RecoveryPoint.newBuilder().setId(pointId));
        return request;
    }

    @Test
    void noOpCommandsComplete() throws Exception {
        // These five commands all complete on a fresh repository, so the run answers six COMPLETED
        // statuses with exit code 0.
        Run run = run(create("init"), request("consolidate", Command.CONSOLIDATE_REPOSITORY),
                request("release", Command.RELEASE_BACKUP), request("store", Command.STORE_OBJECT),
                request("download", Command.DOWNLOAD_OBJECT_FILE), request("upload", Command.UPLOAD_OBJECT_FILE));

        assertEquals(0, run.code());
        assertEquals(6, run.statuses().size());
        run.statuses().forEach(status -> assertState(Status.State.COMPLETED, status));
    }

    @Test
    void repositoryCommandsCreateListDetachAndDelete() throws Exception {
        Run run = run(create("init"), request("list", Command.LIST_REPOSITORY), request("detach", Command.DETACH_ENDPOINT));

        assertEquals(0, run.code());
        assertTrue(Files.isRegularFile(repository().resolve(RepositoryProvider.CONFIG_FILE_NAME)));
        assertTrue(run.statuses().get(1).hasRepository());

        // This delete removes the folder, so deleteRepository finds nothing to do after this test.
        run = run(request("delete", Command.DELETE_REPOSITORY));
        assertEquals(0, run.code());
        assertFalse(Files.exists(repository()));
    }

    @Test
    void openingAnExistingRepositoryFillsMissingPointMetadata() throws Exception {
        run(create("init"));
        seedPoint();
        SharedResourcesProducer<Status> resources = () -> status -> { };
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(CoreConfiguration.class)) {
            // Reopens the existing repository with a plain INIT_ENDPOINT, without the flags and
            // options that create sets.
            assertState(Status.State.COMPLETED, context.getBean(RepositoryEntry.class)
                    .processMessage(request("open", Command.INIT_ENDPOINT).build(), resources));

            JdbcTemplate template = new JdbcTemplate(new PostgreSqlRepositoryProviderImpl().getDataSource(repository().toString()));
            String metadata = null;
            // The metadata is filled after processMessage returns, so the test polls up to 50
            // times at 200 ms, about ten seconds, treating null as not yet filled; the row itself
            // exists from seedPoint, so the query always finds it.
            for (int i = 0; i < 50 && Objects.isNull(metadata); i++) {
                Thread.sleep(200);
                metadata = template.queryForObject("SELECT \"Metadata\" FROM \"Points\" WHERE \"PointId\" = ?", String.class, "point-1");
            }
            assertEquals("{}", metadata);
        }
    }
}
