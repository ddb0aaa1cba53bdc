/*
 * Binds a target object to a service description file on the classpath next to the target's
 * package. Calls go through an action that the container creates, which returns the requested
 * result type. The class also keeps a static cache of app-info maps keyed by resource URI. Entries
 * are added under a lock, and each map must declare a service map.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.pedestal.core.AppConfigReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

public class WebServiceAgent {

	private static Map<String, Map<String, Object>> configCache = new HashMap<String, Map<String, Object>>();

	private final WebServiceContainer container;

	private final Class<?> resultType;

	@SuppressWarnings("rawtypes")
	public WebServiceAgent(Object target, String webServiceName, Class<?> type) {
		this.resultType = type;
		Class tmpType = target.getClass();
		String tmpName = tmpType.getName();
		int index = tmpName.lastIndexOf('.');
		if (index != -1) {
			tmpName = tmpName.substring(0, index);
		}
		// Example: target class a.b.Foo and the name "svc" give "cp:/a/b/res/svc.eda". A class in
		// the default package keeps its bare name, so Foo gives "cp:/Foo/res/svc.eda".
		StringAppender buf = StringTool.createStringAppender(32);
		buf.append("cp:/").append(tmpName.replace('.', '/'));
		buf.append("/res/").append(webServiceName).append(".eda");
		ConfigResource res = ContainerManager.createClassPathResource(
				buf.toString(), target.getClass().getClassLoader());
		this.container = new WebServiceContainer(res, target);
	}

	/**
	 * A new action is created for every invocation.
	 */
	public <T> T invoke(Map<String, Object> params) {
		IEmapAction<T> action = this.container.createAction(this.resultType);
		return action.execute(params);
	}

	static Map<String, Object> getCerConfig(ConfigResource res)
			throws IOException, DocumentException {
		String uri = res.getURI();
		if (uri == null) {
			throw new EternaException("Not found app info file [" + res + "].");
		}

		Map<String, Object> result = configCache.get(uri);
		if (result != null) {
			return result;
		}
		// The lookup is repeated inside the lock, so an entry that a concurrent caller has just
		// stored is reused instead of being read again.
		synchronized (configCache) {
			return getCerConfig0(res, uri);
		}
	}

	private static Map<String, Object> getCerConfig0(ConfigResource res,
			String uri) throws IOException, DocumentException {
		Map<String, Object> result = configCache.get(uri);
		if (result != null) {
			return result;
		}
		result = AppConfigReader.readAppInfo(res);
		if (!result.containsKey("appInfo.serviceMap")) {
			throw new EternaException("Not found any API in [" + res + "].");
		}
		configCache.put(uri, result);
		return result;
	}
}
