/*
 * JNDI factory that ignores the given environment and returns the java:comp/env subcontext of a
 * default InitialContext, so names resolve relative to the component environment.
 */
package com.solrifen.emap.dao.ds;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * 默认的初始化环境上下文的工厂类.
 * 
 */
public class EnvContextFactory implements InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment)
			throws NamingException {
		Context context = new InitialContext();
		return (Context) context.lookup("java:comp/env");
	}

}
