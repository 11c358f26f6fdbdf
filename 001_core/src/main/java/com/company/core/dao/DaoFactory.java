/*
 * Hands out DAO beans after preparing their data source for the current session. Each getter
 * fetches the bean from the Spring context, casts the bean's data source to RepositoryProvider and
 * calls define on it with the thread's session. This selects the provider that matches that
 * session before the DAO runs any query.
 */
package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.impl.FileDaoImpl;
import com.company.core.dao.impl.ObjectDaoImpl;
import com.company.core.dao.impl.PointAttributeDaoImpl;
import com.company.core.dao.impl.PointDaoImpl;
import com.company.core.dao.impl.SystemDaoImpl;
import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.product.row.Row;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DaoFactory<S extends SessionFactory<?, ?>> {
	public ObjectDao getObjectDao() {
		return getInstance(ObjectDaoImpl.class);
	}

	public PointDao getPointDao() {
		return getInstance(PointDaoImpl.class);
	}

	public PointAttributeDao getPointAttributeDao() {
		return getInstance(PointAttributeDaoImpl.class);
	}

	public FileDao getFileDao() {
		return getInstance(FileDaoImpl.class);
	}

	public SystemDao getSystemDao() {
		return getInstance(SystemDaoImpl.class);
	}

	// END DAO INSTANCES

	// GENERIC CALLS

	protected <R, I extends AbstractDao<? extends Row>> R getInstance(Class<I> clazz) {
		I instance = ApplicationContextProvider.getBean(clazz);
		((RepositoryProvider) instance.getDataSource()).define(SessionUtil.getSession());
		// The unchecked cast returns the bean as whatever DAO interface the caller expects; a
		// mismatch fails only where the caller uses the result.
		return (R) instance;
	}

	protected <R, I extends AbstractDao<? extends Row>> R getInstance(String beanName, Class<I> clazz) {
		I instance = ApplicationContextProvider.getBean(beanName, clazz);
		((RepositoryProvider) instance.getDataSource()).define(SessionUtil.getSession());
		return (R) instance;
	}
}
