/*
 * SaaS repositories: a folder holding blob files and a config file (a properties file) with the
 * JDBC url, user and password of the PostgreSQL database that keeps the rows. Creating a
 * repository (INIT_ENDPOINT with options SAAS_REPOSITORY) writes the config file from the
 * saas.jdbc.* settings. The tables of every module (each ships a schema.sql resource) are created
 * when a repository's data source is first opened in this process.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class PostgreSqlRepositoryProviderImpl implements RepositoryProvider {
    static final String URL_KEY = "url";
    static final String USER_KEY = "user";
    static final String PASSWORD_KEY = "password";

    /**
     * Repositories stop taking backups when their disk has less free space than this.
     */
    static final long MIN_FREE_SPACE = 100L * 1024 * 1024;

    private final ConcurrentMap<String, DataSource> dataSources = new ConcurrentHashMap<>();
    private final ThreadLocal<String> definedPath = new ThreadLocal<>();

    @Override
    public void define(SessionFactory<?, ?> sessionFactory) {
        String path = RepositoryUtil.getRepositoryPath(sessionFactory);
        File config = new File(getConfigFileName(path));
        if (!config.exists()) {
            writeConfig(config);
            sessionFactory.info("SaaS repository created: {}", path);
        }
        getDataSource(path);
        definedPath.set(path);
    }

    private static void writeConfig(File config) {
        Properties properties = new Properties();
        properties.setProperty(URL_KEY,
                ApplicationContextProvider.getProperty("saas.jdbc.url", String.class, "jdbc:postgresql://127.0.0.1:5432/postgres"));
        properties.setProperty(USER_KEY, ApplicationContextProvider.getProperty("saas.jdbc.user", String.class, "postgres"));
        properties.setProperty(PASSWORD_KEY, ApplicationContextProvider.getProperty("saas.jdbc.password", String.class, "postgres"));
        config.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(config)) {
            properties.store(writer, "SaaS repository database");
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    @Override
    public RepositoryInfo repositoryInfo(SessionFactory<?, ?> sessionFactory) {
        File folder = new File(RepositoryUtil.getRepositoryPath(sessionFactory));
        return new RepositoryInfo(folder.getAbsolutePath(), folder.getTotalSpace(), folder.getUsableSpace());
    }

    /**
     * Removes the repository folder with its blobs and config file.
     */
    @Override
    public boolean delete(SessionFactory<?, ?> sessionFactory) {
        String path = RepositoryUtil.getRepositoryPath(sessionFactory);
        dataSources.remove(path);
        FileUtils.remove(new File(path));
        return true;
    }

    @Override
    public boolean shutdown(SessionFactory<?, ?> sessionFactory) {
        definedPath.remove();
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
        return dataSources.computeIfAbsent(path, key -> {
            Properties properties = new Properties();
            try (Reader reader = new FileReader(getConfigFileName(key))) {
                properties.load(reader);
            } catch (IOException ex) {
                throw CommonException.build(ex, "Cannot read repository config of \"%s\"", key);
            }
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            dataSource.setUrl(properties.getProperty(URL_KEY));
            dataSource.setUser(properties.getProperty(USER_KEY));
            dataSource.setPassword(properties.getProperty(PASSWORD_KEY));
            createTables(dataSource);
            return dataSource;
        });
    }

    /**
     * Runs every schema.sql resource on the class path, one per module.
     */
    static void createTables(DataSource dataSource) {
        try {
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
            path = RepositoryUtil.getRepositoryPath(SessionUtil.getSession());
        }
        return getConnection(path);
    }
}
