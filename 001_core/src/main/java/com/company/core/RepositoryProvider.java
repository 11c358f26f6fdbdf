/*
 * A repository the DAOs read and write: SaaS (a folder whose config file names a PostgreSQL
 * database) or stream (an SQLite metadata.db per session, shipped to the Transporter). define binds
 * the session's repository to the calling thread, so the no-argument getConnection returns a
 * connection of that repository.
 */
package com.company.core;

import com.company.core.data.RepositoryInfo;
import com.company.core.data.SessionFactory;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public interface RepositoryProvider {

    /**
     * Name of the SaaS config file inside the repository folder.
     */
    String CONFIG_FILE_NAME = "repository.properties";

    void define(SessionFactory<?, ?> sessionFactory);

    RepositoryInfo repositoryInfo(SessionFactory<?, ?> sessionFactory);

    boolean delete(SessionFactory<?, ?> sessionFactory);

    /**
     * Releases what is held for the session's repository, or for all repositories when the session
     * is null; returns whether that succeeded.
     */
    boolean shutdown(SessionFactory<?, ?> sessionFactory);

    PrimaryProtocol.Status.RepositoryContent.Builder getDetails(SessionFactory<?, ?> sessionFactory);

    boolean isStream(SessionFactory<?, ?> sessionFactory);

    boolean isSaaS(SessionFactory<?, ?> sessionFactory);

    /**
     * Throws when the repository has too little free space to go on.
     */
    void hasFreeSpace(SessionFactory<?, ?> sessionFactory);

    Connection getConnection(String path);

    DataSource getDataSource(String path);

    Connection getConnection() throws SQLException;

    default String getConfigFileName(String path) {
        return new File(path, CONFIG_FILE_NAME).getPath();
    }
}
