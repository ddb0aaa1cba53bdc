/*
 * Builds one JNDI InitialContext, caches it, and looks up objects in it. The context is created on
 * first use with a factory chosen by server type, and entries in a jndi.properties resource on the
 * classpath are then laid over that choice. Lookup failures, including a null result, surface as
 * IllegalArgumentException.
 */
package com.solrifen.emap.dao.ds;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.core.ServerDetector;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.slf4j.Logger;

import self.micromagic.util.Utility;

/**
 * 初始化环境上下文的辅助类.
 * 
 * 
 */
public class InitialContextUtil {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	private static final String EC_JNDI = "#E2140600031";

	/**
	 * Set after the first successful construction and reused by every later lookup.
	 */
	private static InitialContext initialContext;


	private InitialContextUtil() {
	}

	
	@SuppressWarnings("unchecked")
	public static <T> T lookup(String name) {
		T result = null;
		InitialContext context = null;
		try {
			context = getContext();
			// The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller,
			// not here.
			result = (T) context.lookup(name);
			if (result == null) {
				throw new IllegalArgumentException(EC_JNDI
						+ " Not found object [" + name + "] in JNDI.");
			}
			return result;
		} catch (NamingException ex) {
			throw new IllegalArgumentException(ex);
		}
	}

	public static InitialContext getContext() throws NamingException {
		InitialContext context = initialContext;
		if (context == null) {
			Hashtable<String, Object> param = new Hashtable<String, Object>();
			initParam(param);
			context = new InitialContext(param);
			initialContext = context;
		}
		return context;
	}

	private static void initParam(Map<String, Object> param) {
		findInitalFactory(param);
		// 加载内部的jndi参数
		URL res = InitialContextUtil.class.getResource("/jndi.properties");
		if (res != null) {
			Properties p = new Properties();
			try {
				Utility.loadProperties(p, res.openStream());
				for (Map.Entry<?, ?> e : p.entrySet()) {
					param.put((String) e.getKey(), e.getValue());
				}
			} catch (IOException ex) {
				LOG.error(EC_JNDI + " Init jndi params error.", ex);
			}
		}
	}

	private static void findInitalFactory(Map<String, Object> param) {
		try {
			if (ServerDetector.isWebLogic()) {
				String className = "weblogic.jndi.WLInitialContextFactory";
				// Class.forName checks that the vendor factory is on the classpath. If it is not,
				// the exception is logged and the factory parameter stays unset.
				Class.forName(className);
				param.put(Context.INITIAL_CONTEXT_FACTORY, className);
				LOG.info("Use weblogic initial context factory.");
			} else if (ServerDetector.isWebSphere()) {
				String className = "com.ibm.websphere.naming.WsnInitialContextFactory";
				Class.forName(className);
				param.put(Context.INITIAL_CONTEXT_FACTORY, className);
				LOG.info("Use websphere initial context factory.");
			} else {
				param.put(Context.INITIAL_CONTEXT_FACTORY,
						EnvContextFactory.class.getName());
				LOG.info("Use default initial context factory.");
			}
		} catch (Exception ex) {
			LOG.error(EC_JNDI + " Init jndi factory error.", ex);
		}
	}

}
