package com.company.core.test;

import com.company.core.Main;
import com.google.protobuf.util.JsonFormat;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocol;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A repository the job tests run their requests on as JSON lines through Main, and the reading of
 * its rows (a SaaS repository in the local PostgreSQL) and blobs.
 */
public class JobRepository {
    private final String id;
    private final Path path;

    public JobRepository(String id, Path path) {
        this.id = id;
        this.path = path;
    }

    /**
     * Points the back end's temp and log folders into the folder and its SaaS repositories at the local PostgreSQL.
     */
    public static void settings(Path temp) {
        System.setProperty("tempPath", temp.resolve("tmp").toString());
        System.setProperty("logPath", temp.resolve("logs").toString());
        System.setProperty("saas.jdbc.url", String.format("jdbc:postgresql://%s:%s/postgres",
                System.getenv().getOrDefault("PGHOST", "127.0.0.1"), System.getenv().getOrDefault("PGPORT", "5432")));
        System.setProperty("saas.jdbc.user", System.getenv().getOrDefault("PGUSER", "postgres"));
        System.setProperty("saas.jdbc.password", System.getenv().getOrDefault("PGPASSWORD", "postgres"));
    }

    /**
     * Every status Main printed for the lines, run in one Main run.
     */
    public static List<Status> statuses(String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        return printed(out);
    }

    /**
     * The statuses Main printed into out, one a line.
     */
    public static List<Status> printed(ByteArrayOutputStream out) throws Exception {
        List<Status> statuses = new ArrayList<>();
        for (String line : out.toString(StandardCharsets.UTF_8).split("\n")) {
            Status.Builder status = Status.newBuilder();
            JsonFormat.parser().merge(line, status);
            statuses.add(status.build());
        }
        return statuses;
    }

    /**
     * Every status Main printed for the requests, run in one Main run.
     */
    public static List<Status> statuses(Request.Builder... requests) throws Exception {
        String[] lines = new String[requests.length];
        for (int i = 0; i < requests.length; i++) {
            lines[i] = JsonFormat.printer().omittingInsignificantWhitespace().print(requests[i]);
        }
        return statuses(lines);
    }

    /**
     * The last status Main printed (the final status of the last line).
     */
    public static Status run(String... lines) throws Exception {
        return statuses(lines).getLast();
    }

    /**
     * The last status Main printed (the final status of the last request).
     */
    public static Status run(Request.Builder... requests) throws Exception {
        return statuses(requests).getLast();
    }

    public static void assertCompleted(Status status) {
        assertEquals(Status.State.COMPLETED, status.getState(), status.getId() + " error " + status.getError());
    }

    /**
     * Points the back end's settings into the folder (as settings does) and creates a SaaS repository of the id in its
     * "repository" folder.
     */
    public static JobRepository create(String id, Path temp) throws Exception {
        settings(temp);
        JobRepository repository = new JobRepository(id, temp.resolve("repository"));
        Request.Builder init = repository.request("init", EntryType.REPOSITORY, Command.INIT_ENDPOINT);
        init.getSourceBuilder().getRepositoryBuilder().setFlags(1).setOptions("SAAS_REPOSITORY");
        assertCompleted(run(init));
        return repository;
    }

    public void delete() throws Exception {
        run(request("drop", EntryType.REPOSITORY, Command.DELETE_REPOSITORY));
    }

    public Path path() {
        return path;
    }

    public Request.Repository.Builder repository() {
        return Request.Repository.newBuilder().setId(id).setPath(path.toString());
    }

    public Request.Builder request(String id, EntryType entryType, Command command) {
        return Request.newBuilder().setId(id)
                .setSource(Request.Endpoint.newBuilder().setRepository(repository()))
                .setJava(JavaProtocol.JavaRequest.newBuilder().setEntryType(entryType.getId()).setAction(command.getCode()));
    }

    /**
     * A point of a backup in the repository, with the stand-in tenant's app.
     */
    public Request.Endpoint.Builder point(String backup, String point) {
        Request.Endpoint.Builder source = Request.Endpoint.newBuilder().setRepository(repository()).setOffice365(StandInTenant.office365());
        source.getBackupBuilder().setId(backup).getSavepointBuilder().setId(point);
        return source;
    }

    /**
     * The join of the rows of the alias to the point, for the end of a query.
     */
    public static String inPoint(String alias, String point) {
        return " JOIN \"Points\" p ON p.\"PointId\" = " + alias + ".\"PointId\" WHERE p.\"DirectorId\" = '" + point + "'";
    }

    /**
     * A connection to the repository's own schema, as its repository.properties give it.
     */
    public Connection connect() throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(path.resolve("repository.properties").toFile())) {
            properties.load(in);
        }
        return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("user"), properties.getProperty("password"));
    }

    /**
     * The first column of each row of a query on the repository's own schema.
     */
    public List<String> column(String sql, Object... parameters) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    values.add(rows.getString(1));
                }
            }
        }
        return values;
    }

    /**
     * The first column of the first row, which the query must give.
     */
    public String value(String sql, Object... parameters) throws Exception {
        List<String> values = column(sql, parameters);
        assertFalse(values.isEmpty(), sql);
        return values.get(0);
    }

    public long count(String sql) throws Exception {
        return Long.parseLong(value(sql));
    }

    /**
     * The content of the one blob of a row (the blob folders are named by row id).
     */
    public byte[] blob(String rowId) throws Exception {
        try (Stream<Path> paths = Files.walk(path)) {
            return Files.readAllBytes(paths.filter(file -> file.getParent().getFileName().toString().equals(rowId)).findFirst()
                    .orElseThrow(() -> new AssertionError("no blob of " + rowId)));
        }
    }
}
