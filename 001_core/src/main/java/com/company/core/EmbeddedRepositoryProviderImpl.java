/*
 * Stream repositories: the rows of a session live in one SQLite file, metadata.db, under the
 * session's temporary folder; it is seeded from and shipped to the Transporter by SaaS2StreamUtils.
 * The tables of every module (each ships a schema.sql resource) are created when the file is first
 * opened in this process.
 */
package com.company.core;

import com.company.core.data.RepositoryInfo;
import com.company.core.data.SessionFactory;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.FileUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class EmbeddedRepositoryProviderImpl implements RepositoryProvider {
    static final String METADATA_FILE_NAME = "metadata.db";
    private static final int BUSY_TIMEOUT_MILLIS = 60_000;

    private final ConcurrentMap<String, DataSource> dataSources = new ConcurrentHashMap<>();
    private final ThreadLocal<String> definedFile = new ThreadLocal<>();

    @Override
    public void define(SessionFactory<?, ?> sessionFactory) {
        File file = SaaS2StreamUtils.getMetadataFile(sessionFactory);
        // A missing or emptied file (a backup starts from an empty one) needs its tables again.
        if (file.length() == 0) {
            dataSources.remove(file.getAbsolutePath());
        }
        getFileDataSource(file);
        definedFile.set(file.getAbsolutePath());
    }

    @Override
    public RepositoryInfo repositoryInfo(SessionFactory<?, ?> sessionFactory) {
        File folder = SaaS2StreamUtils.getMetadataFile(sessionFactory).getParentFile();
        return new RepositoryInfo(folder.getAbsolutePath(), folder.getTotalSpace(), folder.getUsableSpace());
    }

    @Override
    public boolean delete(SessionFactory<?, ?> sessionFactory) {
        File file = SaaS2StreamUtils.getMetadataFile(sessionFactory);
        dataSources.remove(file.getAbsolutePath());
        FileUtils.delete(file);
        return true;
    }

    /**
     * Forgets the session's file (or every file), so it can be zipped, shipped and deleted.
     */
    @Override
    public boolean shutdown(SessionFactory<?, ?> sessionFactory) {
        definedFile.remove();
        if (Objects.isNull(sessionFactory)) {
            dataSources.clear();
        } else {
            dataSources.remove(SaaS2StreamUtils.getMetadataFile(sessionFactory).getAbsolutePath());
        }
        return true;
    }

    @Override
    public PrimaryProtocol.Status.RepositoryContent.Builder getDetails(SessionFactory<?, ?> sessionFactory) {
        return RepositoryUtil.getRepositoryInfo(sessionFactory, null);
    }

    @Override
    public boolean isStream(SessionFactory<?, ?> sessionFactory) {
        return true;
    }

    @Override
    public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
        return false;
    }

    /**
     * Checks the disk of the session's temporary folder, where metadata and blobs are staged.
     */
    @Override
    public void hasFreeSpace(SessionFactory<?, ?> sessionFactory) {
        PostgreSqlRepositoryProviderImpl.checkFreeSpace(SaaS2StreamUtils.initTempPath(sessionFactory));
    }

    @Override
    public Connection getConnection(String path) {
        try {
            return getDataSource(path).getConnection();
        } catch (SQLException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * The metadata.db inside the given folder.
     */
    @Override
    public DataSource getDataSource(String path) {
        return getFileDataSource(new File(path, METADATA_FILE_NAME));
    }

    private DataSource getFileDataSource(File file) {
        return dataSources.computeIfAbsent(file.getAbsolutePath(), key -> {
            file.getParentFile().mkdirs();
            SQLiteConfig config = new SQLiteConfig();
            config.setBusyTimeout(BUSY_TIMEOUT_MILLIS);
            SQLiteDataSource dataSource = new SQLiteDataSource(config);
            dataSource.setUrl("jdbc:sqlite:" + key);
            PostgreSqlRepositoryProviderImpl.createTables(dataSource);
            return dataSource;
        });
    }

    /**
     * Uses the file defined on this thread, or else the one of the thread's session.
     */
    @Override
    public Connection getConnection() {
        String path = definedFile.get();
        if (Objects.isNull(path)) {
            path = SaaS2StreamUtils.getMetadataFile(SessionUtil.getSession()).getAbsolutePath();
        }
        try {
            return getFileDataSource(new File(path)).getConnection();
        } catch (SQLException ex) {
            throw CommonException.build(ex);
        }
    }
}
