/*
 * SaaS repositories: a folder holding blob files and a config file (a properties file) with the
 * JDBC url, user and password of the PostgreSQL database that keeps the rows. Creating a
 * repository (INIT_ENDPOINT with options SAAS_REPOSITORY) gives it a schema of its own in the
 * database named by the saas.jdbc.* settings and writes the config file, whose url selects that
 * schema. The tables of every module (each ships a schema.sql resource) are created when a
 * repository's data source is first opened in this process.
 */
package com.company.core;

import com.company.core.data.RepositoryInfo;
import com.company.core.data.SessionFactory;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.FileUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Keeps one PostgreSQL data source per repository path, built from the config file in that folder.
 * define must run first for a new repository, because getDataSource reads the config file and
 * fails while it is missing.
 */
public class PostgreSqlRepositoryProviderImpl implements RepositoryProvider {
    static final String URL_KEY = "url";
    static final String USER_KEY = "user";
    static final String PASSWORD_KEY = "password";
    /**
     * The schema name is stored on its own so that delete can drop it without parsing it back out
     * of the url.
     */
    static final String SCHEMA_KEY = "schema";

    /**
     * Repositories stop taking backups when their disk has less free space than this.
     */
    static final long MIN_FREE_SPACE = 100L * 1024 * 1024;

    /**
     * Keyed by the path string exactly as given, so two spellings of one folder get two data
     * sources, and the tables are created for each of them.
     */
    private final ConcurrentMap<String, DataSource> dataSources = new ConcurrentHashMap<>();
    /**
     * Set by define and cleared by shutdown; the no-argument getConnection reads it so that work
     * on this thread reaches the repository defined on it.
     */
    private final ThreadLocal<String> definedPath = new ThreadLocal<>();

    @Override
    public void define(SessionFactory<?, ?> sessionFactory) {
        String path = RepositoryUtil.getRepositoryPath(sessionFactory);
        File config = new File(getConfigFileName(path));
        // Only a missing config file leads to a new schema. An existing file is reused as it
        // stands, so defining a repository again keeps its rows.
        if (!config.exists()) {
            writeConfig(config);
            sessionFactory.info("SaaS repository created: {}", path);
        }
        // Opens the data source now, so the schema.sql scripts run once per path in this process
        // before any DAO connects.
        getDataSource(path);
        definedPath.set(path);
    }

    private static void writeConfig(File config) {
        String url = ApplicationContextProvider.getProperty("saas.jdbc.url", String.class, "jdbc:postgresql://127.0.0.1:5432/postgres");
        String user = ApplicationContextProvider.getProperty("saas.jdbc.user", String.class, "postgres");
        String password = ApplicationContextProvider.getProperty("saas.jdbc.password", String.class, "postgres");
        // A UUID without its dashes is 32 hex characters, so the name has 43 characters, within
        // PostgreSQL's 63-byte identifier limit.
        String schema = "repository_" + UUID.randomUUID().toString().replace("-", "");
        // The schema is created through the server-level url before the config file is written. If
        // this fails, no config file is left, and the next define tries again.
        new JdbcTemplate(newDataSource(url, user, password)).execute("CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"");

        Properties properties = new Properties();
        properties.setProperty(URL_KEY, url + (url.contains("?") ? "&" : "?") + "currentSchema=" + schema);
        properties.setProperty(USER_KEY, user);
        properties.setProperty(PASSWORD_KEY, password);
        properties.setProperty(SCHEMA_KEY, schema);
        // On first define the repository folder may not exist yet.
        config.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(config)) {
            properties.store(writer, "SaaS repository database");
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    private static PGSimpleDataSource newDataSource(String url, String user, String password) {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(url);
        dataSource.setUser(user);
        dataSource.setPassword(password);
        return dataSource;
    }

    private Properties readConfig(String path) {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(getConfigFileName(path))) {
            properties.load(reader);
        } catch (IOException ex) {
            throw CommonException.build(ex, "Cannot read repository config of \"%s\"", path);
        }
        return properties;
    }

    @Override
    public RepositoryInfo repositoryInfo(SessionFactory<?, ?> sessionFactory) {
        File folder = new File(RepositoryUtil.getRepositoryPath(sessionFactory));
        return new RepositoryInfo(folder.getAbsolutePath(), folder.getTotalSpace(), folder.getUsableSpace());
    }

    /**
     * Drops the repository's schema and removes its folder with the blobs and the config file.
     */
    @Override
    public boolean delete(SessionFactory<?, ?> sessionFactory) {
        String path = RepositoryUtil.getRepositoryPath(sessionFactory);
        // The drop goes through the repository's own data source, which opens it (and runs the
        // scripts) if it was not cached. The schema name comes from the config, and CASCADE also
        // removes the tables.
        new JdbcTemplate(getDataSource(path)).execute("DROP SCHEMA IF EXISTS \"" + readConfig(path).getProperty(SCHEMA_KEY) + "\" CASCADE");
        // Removing the cached source lets a later define of the same path build a new one from the
        // new config file.
        dataSources.remove(path);
        FileUtils.remove(new File(path));
        return true;
    }

    @Override
    public boolean shutdown(SessionFactory<?, ?> sessionFactory) {
        definedPath.remove();
        // Ending one session keeps its cached data source for later sessions; only a null session
        // clears them all.
        if (Objects.isNull(sessionFactory)) {
            dataSources.clear();
        }
        return true;
    }

    @Override
    public PrimaryProtocol.Status.RepositoryContent.Builder getDetails(SessionFactory<?, ?> sessionFactory) {
        return RepositoryUtil.getRepositoryInfo(sessionFactory, null);
    }

    @Override
    public boolean isStream(SessionFactory<?, ?> sessionFactory) {
        return false;
    }

    @Override
    public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
        return true;
    }

    @Override
    public void hasFreeSpace(SessionFactory<?, ?> sessionFactory) {
        checkFreeSpace(new File(RepositoryUtil.getRepositoryPath(sessionFactory)));
    }

    static void checkFreeSpace(File folder) {
        // A folder that does not exist yet passes this check. For example, 50 MB usable against
        // the 104,857,600-byte minimum throws NO_BUFFER_SPACE_AVAILABLE.
        if (folder.exists() && folder.getUsableSpace() < MIN_FREE_SPACE) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.NO_BUFFER_SPACE_AVAILABLE.getCode())
                    .setMessage("Not enough free space in \"%s\"", folder.getAbsolutePath())
                    .build();
        }
    }

    @Override
    public Connection getConnection(String path) {
        try {
            return getDataSource(path).getConnection();
        } catch (SQLException ex) {
            throw CommonException.build(ex);
        }
    }

    @Override
    public DataSource getDataSource(String path) {
        // computeIfAbsent builds the source at most once per path. If readConfig or createTables
        // throws, no entry is stored, and the next call tries again.
        return dataSources.computeIfAbsent(path, key -> {
            Properties properties = readConfig(key);
            DataSource dataSource = newDataSource(properties.getProperty(URL_KEY), properties.getProperty(USER_KEY),
                    properties.getProperty(PASSWORD_KEY));
            createTables(dataSource);
            return dataSource;
        });
    }

    /**
     * Runs every schema.sql resource on the class path, one per module.
     */
    static void createTables(DataSource dataSource) {
        try {
            // classpath*: gathers the schema.sql of every jar. The scripts run on each newly
            // opened source, including repositories whose tables already exist, so they have to
            // succeed on an existing schema.
            new ResourceDatabasePopulator(new PathMatchingResourcePatternResolver().getResources("classpath*:schema.sql"))
                    .execute(dataSource);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * Uses the repository defined on this thread, or else the one of the thread's session.
     */
    @Override
    public Connection getConnection() {
        String path = definedPath.get();
        if (Objects.isNull(path)) {
            // Used when define was not called on this thread, for example by work running on a
            // pool thread of the session.
            path = RepositoryUtil.getRepositoryPath(SessionUtil.getSession());
        }
        return getConnection(path);
    }
}
