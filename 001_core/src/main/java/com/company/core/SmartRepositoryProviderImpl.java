/*
 * Routes every repository call to one of two providers, an embedded one and a PostgreSQL one, and
 * also acts as the Spring data source that DAOs are built on. The choice is made per call from a
 * path: the PostgreSQL provider is picked when a config file exists for the path or the caller
 * asks for SQL, and the embedded one otherwise. Each choice is stored in a thread-local. The
 * no-argument getConnection therefore works only after a path- or session-based call has run on
 * the same thread, and it returns a connection from whichever provider that call chose.
 */
package com.company.core;

import com.company.core.data.RepositoryInfo;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.util.Constants;
import com.company.product.util.FileUtils;
import com.company.product.util.TempPathUtils;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.stereotype.Component;

@Component
public class SmartRepositoryProviderImpl extends AbstractDataSource implements RepositoryProvider {
	private final RepositoryProvider stream = new EmbeddedRepositoryProviderImpl();
	private final RepositoryProvider saas = new PostgreSqlRepositoryProviderImpl();

	private final ThreadLocal<RepositoryProvider> selectedProvider = new ThreadLocal<>();

	@Override
	public void define(SessionFactory<?, ?> sessionFactory) {
		getProvider(sessionFactory).define(sessionFactory);
	}

	@Override
	public RepositoryInfo repositoryInfo(SessionFactory<?, ?> sessionFactory) {
		return getProvider(sessionFactory).repositoryInfo(sessionFactory);
	}

	@Override
	public boolean delete(SessionFactory<?, ?> sessionFactory) {
		return getProvider(sessionFactory).delete(sessionFactory);
	}

	@Override
	public boolean shutdown(SessionFactory<?, ?> sessionFactory) {
		// A null session means everything is shut down: both providers, then the shared temporary
		// directory, then any owned temporary folders that still hold content.
		if (Objects.nonNull(sessionFactory)) {
			return getProvider(sessionFactory).shutdown(sessionFactory);
		}

		ApplicationContextProvider.getDefaultLogger().info("Shutdown all datasource!");
		// Both providers are always shut down, whatever the embedded one reports; the temporary
		// cleanup below runs either way and does not change the result.
		boolean result = stream.shutdown(null) & saas.shutdown(null);

		File tmp = new File(Constants.TMP_DIR);
		if (tmp.exists()) {
			ApplicationContextProvider.getDefaultLogger()
					.info("Deleting temporary directory: {}", tmp.getAbsolutePath());
			FileUtils.remove(tmp);
		}
		// clean up owned temporary folders that still have content
		for (File folder : TempPathUtils.getOwnedFolders()) {
			if (TempPathUtils.hasContent(folder)) {
				ApplicationContextProvider.getDefaultLogger()
						.info("Cleaning temporary directory: {}", folder.getAbsolutePath());
				TempPathUtils.cleanOwnedFolder(folder);
			}
		}
		return result;
	}

	@Override
	public PrimaryProtocol.Status.RepositoryContent.Builder getDetails(SessionFactory<?, ?> sessionFactory) {
		return getProvider(sessionFactory).getDetails(sessionFactory);
	}

	@Override
	public boolean isStream(SessionFactory<?, ?> sessionFactory) {
		return getProvider(sessionFactory).isStream(sessionFactory);
	}

	@Override
	public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
		return getProvider(sessionFactory).isSaaS(sessionFactory);
	}

	@Override
	public void hasFreeSpace(SessionFactory<?, ?> sessionFactory) {
		getProvider(sessionFactory).hasFreeSpace(sessionFactory);
	}

	@Override
	public Connection getConnection(String path) {
		return getProvider(path, false).getConnection(path);
	}

	@Override
	public DataSource getDataSource(String path) {
		return getProvider(path, false).getDataSource(path);
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Uses the provider that getProvider last stored for this thread, since no path is known
		// here.
		return selectedProvider.get().getConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return getConnection();
	}

	private RepositoryProvider getProvider(SessionFactory<?, ?> sessionFactory) {
		// sql is true only when the flags mark a repository being created and its options equal
		// the SAAS_REPOSITORY name, so such a repository goes to PostgreSQL even when no config
		// file exists yet.
		int flags = ProtobufUtil.getSourceRepositoryFlags(sessionFactory);
		return getProvider(
				RepositoryUtil.getRepositoryPath(sessionFactory),
				BackupProtocolUtils.isCreateRepository(flags)
						&& Objects.equals(
								RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.name(),
								ProtobufUtil.getSourceRepository(sessionFactory).getOptions()));
	}

	private RepositoryProvider getProvider(String path, boolean sql) {
		File file = new File(getConfigFileName(path));
		// Example: with no config file and sql false, the embedded provider is picked; with an
		// existing config file or sql true, PostgreSQL is picked.
		if (!file.exists() && !sql) {
			selectedProvider.set(stream);
		} else {
			selectedProvider.set(saas);
		}
		return selectedProvider.get();
	}
}
