/*
 * Resolves Spring MVC requests in two levels: one root mapping without a parent, and one mapping
 * per app whose parent is the root. While handlers are scanned, each registration builds an
 * EmapHandlerMethod in a thread-local, and the overridden factory hands that same object to the
 * base class. The root files /sys/ and /code/ patterns of a few fixed shapes under shared ids. An
 * app mapping rewrites its patterns into its own /sys/<app>/ area and pushes methods marked
 * EmapAppGlobalMapping up to the root's global map. Lookups try the global map, then the special
 * ids, then the normal Spring mappings, then the parent.
 */
package org.springframework.emap;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.mvc.EmapFilter;
import com.solrifen.emap.pedestal.app.EmapAppGlobalMapping;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerAdapter;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.WebUtils;

import self.micromagic.util.StringTool;

/**
 * <p>Title: eMap handler映射器</p>
 * <p>Description: 用于解析MVC请求, 请求对呀的处理方法</p>
 */
public class EmapHandlerMapping extends RequestMappingHandlerMapping
		implements InitializingBean {
	private static final Logger LOG = EmapTool.createSlf4jLogger();

	/**
	 * Holds the handler being registered on this thread. It is set in initCurrentHandlerMethod and
	 * read by createHandlerMethod, so it only has meaning inside registerHandlerMethod.
	 */
	private static ThreadLocal<EmapHandlerMethod> currentMethod =
			new ThreadLocal<EmapHandlerMethod>();

	/**
	 * Shared by all mappings; it supplies the reflective patterns field used to rewrite an app's
	 * mapping patterns.
	 */
	private static PatternsFieldContainer patternsField =
			new PatternsFieldContainer();

	private IEmapApp app;
	private HandlerAdapter handlerAdapter;
	private HandlerExceptionResolver exceptionResolver;
	/**
	 * Root only: maps an exact request path to an app's global handler. The map is never changed
	 * in place; the synchronized methods swap in a new map, so readers take one local reference
	 * without locking.
	 */
	private Map<String, EmapHandlerMethod> appGlobalMap;
	/**
	 * Root only: maps a special pattern id to its handler. It is set to null after the scan when
	 * it is empty, including after a repeated id has cleared it.
	 */
	private Map<String, EmapHandlerMethod> specialMap;
	private EmapHandlerMapping parent;
	private boolean specialPattern;
	/**
	 * True only after this app's global methods were pushed to the parent;
	 * removeGlobalHandlerMethod depends on it.
	 */
	private boolean hasGlobalMaping;

	/**
	 * Collects global methods during one scan; it is non-null only inside initHandlerMethods.
	 */
	private Map<String, EmapHandlerMethod> tmpGlobalMap;

	/**
	 * App mappings capture their app, adapter and resolver before super.afterPropertiesSet,
	 * because that call scans the handlers and each EmapHandlerMethod is built from these fields.
	 * setParent must already have been called. The root leaves these fields null.
	 */
	public void afterPropertiesSet() {
		if (this.parent != null) {
			this.app = AppManager.currentApp();
			ApplicationContext tmpContext = this.getApplicationContext();
			this.handlerAdapter =
					tmpContext.getBean(HandlerAdapter.class);
			this.exceptionResolver =
					tmpContext.getBean(HandlerExceptionResolver.class);
		}
		super.afterPropertiesSet();
	}

	public void setParent(EmapHandlerMapping parent) {
		this.parent = parent;
	}

	/**
	 * 根据请求路径, 获取对应的全局处理的应用
	 */
	public IEmapApp getGlobalHandlerApp(String path) {
		Map<String, EmapHandlerMethod> tmp = this.appGlobalMap;
		EmapHandlerMethod globalHandler = null;
		if (tmp != null) {
			globalHandler = tmp.get(path);
		}
		return globalHandler == null ? null : globalHandler.getApp();
	}

	/**
	 * 获取是否有特殊的请求映射
	 */
	public boolean hasSpecialPattern() {
		return this.specialPattern;
	}

	@Override
	protected HandlerMethod getHandlerInternal(HttpServletRequest request)
			throws Exception {
		// Read once, because the root can replace the map while apps register or remove global
		// methods.
		Map<String, EmapHandlerMethod> tmp = this.appGlobalMap;
		if (tmp != null || this.specialMap != null) {
			String lookupPath = getRequestUri(request);
			EmapHandlerMethod handler;
			// A global entry needs an exact path match and must still pass the mapping's other
			// conditions; if it fails, the special ids are tried.
			if (tmp != null && (handler = tmp.get(lookupPath)) != null) {
				initLookupPath(request);
				RequestMappingInfo mapping =
						getMatchingMapping(handler.getRequestMappingInfo(), request);
				if (mapping != null) {
					// The first pattern of the matched mapping is used to set the request's path
					// attributes.
					handleMatch(handler.getRequestMappingInfo(),
							getMappingPathPatterns(mapping).iterator().next(), request);
					// Returns the stored object itself, since its bean was resolved at
					// registration.
					return handler.createWithResolvedBean();
				}
			}
			if (this.specialMap != null) {
				// Any path that yields the same id as a registered special pattern reaches that
				// one handler. No other request conditions are checked.
				String id = getSpecialPatternId(lookupPath);
				if (id != null && (handler = this.specialMap.get(id)) != null) {
					handleMatch(handler.getRequestMappingInfo(), lookupPath, request);
					return handler.createWithResolvedBean();
				}
			}
		}
		HandlerMethod handler = super.getHandlerInternal(request);
		if (handler == null && this.parent != null) {
			// An app mapping falls back to the root, which repeats its own global and special
			// lookups.
			handler = this.parent.getHandlerInternal(request);
		}
		return handler;
	}

	public static String getRequestUri(HttpServletRequest request) {
		// Inside an include, the included URI is used in place of the outer request's URI.
		String path = (String) request.getAttribute(
				WebUtils.INCLUDE_REQUEST_URI_ATTRIBUTE);
		path = (path == null ? request.getRequestURI() : path);

		String context = request.getContextPath();
		// Example: the URI /ctx/sys/demo/list;jsessionid=1 with context path /ctx becomes
		// /sys/demo/list after both strips.
		if (!StringTool.isEmpty(context) && path.startsWith(context)) {
			path = path.substring(context.length());
		}

		int index = path.indexOf(';');
		if (index != -1) {
			path = path.substring(0, index);
		}

		return path;
	}

	protected void initHandlerMethods() {
		// Reset for each scan. super.initHandlerMethods calls registerHandlerMethod for each
		// handler method, and those calls may fill this map.
		this.tmpGlobalMap = new HashMap<String, EmapHandlerMethod>();
		this.hasGlobalMaping = false;

		super.initHandlerMethods();

		// Only app mappings collect global methods. The same map object may become the root's
		// appGlobalMap, so the field is cleared rather than reused.
		if (!this.tmpGlobalMap.isEmpty() && this.parent != null) {
			this.parent.registerAppGlobalHandlerMethod(this.tmpGlobalMap);
			this.hasGlobalMaping = true;
		}
		this.tmpGlobalMap = null;

		if (this.specialMap != null && this.specialMap.isEmpty()) {
			this.specialMap = null;
		}
	}

	@Override
	protected void registerHandlerMethod(Object handler, Method method,
			RequestMappingInfo mapping) {
		// Saves any outer value and restores it afterwards. When there was none, the thread-local
		// is removed so nothing stays on the thread.
		EmapHandlerMethod old =
				currentMethod.get();
		try {
			initCurrentHandlerMethod(handler, method, mapping);
			registerHandlerMethod0(handler, method, mapping);
		} finally {
			if (old == null) {
				currentMethod.remove();
			} else {
				currentMethod.set(old);
			}
		}
	}

	private void initCurrentHandlerMethod(Object handler, Method method,
			RequestMappingInfo mapping) {
		EmapHandlerMethod handlerMethod;
		if (handler instanceof String) {
			// A bean name is resolved here so the handler method holds the bean instance.
			Object bean = this.getApplicationContext().getBean((String) handler);
			handlerMethod = new EmapHandlerMethod(this.app,
					mapping, this.handlerAdapter, this.exceptionResolver, bean,
					method);
		} else {
			handlerMethod = new EmapHandlerMethod(this.app,
					mapping, this.handlerAdapter, this.exceptionResolver, handler,
					method);
		}
		currentMethod.set(handlerMethod);
	}

	private void registerHandlerMethod0(Object handler, Method method,
			RequestMappingInfo mapping) {
		// Root registrations: each /sys/ or /code/ pattern that has a special id maps that id to
		// the handler.
		if (this.parent == null) {
			Set<String> patterns = getMappingPathPatterns(mapping);
			for (String pattern : patterns) {
				String id = getSpecialPatternId(pattern);
				if (id != null) {
					if (this.specialMap == null) {
						this.specialMap = new HashMap<String, EmapHandlerMethod>();
						this.specialPattern = true;
					}
					EmapHandlerMethod m = this.createHandlerMethod(handler, method);
					// A repeated id is logged, and all special entries collected so far are
					// cleared.
					if (this.specialMap.put(id, m) != null) {
						LOG.error("Ambiguous special pattern id [" + id + "].");
						this.specialMap.clear();
						break;
					}
				}
			}
		} else {
			this.checkMappingPattern(handler, method, mapping);
		}
		// Both branches end with the normal Spring registration, which builds its handler through
		// createHandlerMethod.
		super.registerHandlerMethod(handler, method, mapping);
	}

	/**
	 * Overrides the base factory so the base registration stores the EmapHandlerMethod prepared
	 * for the current call. Outside registerHandlerMethod it returns null.
	 */
	protected EmapHandlerMethod createHandlerMethod(Object handler, Method method) {
		return currentMethod.get();
	}

	private void checkMappingPattern(Object handler, Method method,
			RequestMappingInfo mapping) {
		IEmapApp tmpApp = AppManager.currentApp();
		String appName = tmpApp.getName();
		// For app demo the prefix is /sys/demo/; patterns under it are kept as written.
		String prefix = "/sys/".concat(appName.concat("/"));
		PatternsRequestCondition patternsCondition = mapping.getPatternsCondition();
		Set<String> patterns = patternsCondition.getPatterns();
		Set<String> newPatterns = null;
		for (String pattern : patterns) {
			String newPattern = pattern;
			// Relative patterns are left alone but mark the mapping as special.
			if (!pattern.startsWith("/")) {
				this.specialPattern = true;
				continue;
			}

			if (!pattern.startsWith(prefix)) {
				// 处理为全局的映射
				boolean globalFlag = checkAndStoreGlobalMapping(
						handler, method, mapping, patterns, pattern, tmpApp);
				// Returning here leaves this mapping's patterns unrewritten; the method already
				// sits in tmpGlobalMap.
				if (globalFlag) {
					// 返回, 全局映射不需要保存到普通app的map中.
					return;
				}

				// 处理请求路径
				if (newPatterns == null) {
					// newPatterns 将成为新的patterns.
					newPatterns = new HashSet<String>(patterns);
				}
				newPatterns.remove(pattern);
				// Patterns outside the prefix are replaced by what PageInfoTool.checkAppPath
				// returns for this app. The set is copied once, so the set being iterated is not
				// changed.
				newPattern = PageInfoTool.checkAppPath(pattern, appName);
				if (pattern.startsWith("/sys/")) {
					LOG.warn("Error map pattern [" + pattern + "] in app [" +
							appName + "], change to [" + newPattern + "].");
				}
				newPatterns.add(newPattern);
			}

			// Checked on the rewritten pattern, so a pattern moved under /sys/<app>/ can still get
			// a special id.
			if (this.getSpecialPatternId(newPattern) != null
					|| newPattern.indexOf("/**") != -1) {
				this.specialPattern = true;
			}
		}
		if (newPatterns != null) {
			try {
				// The rewritten set is written into the condition by reflection. On failure the
				// error is logged and the old patterns stay.
				this.patternsField.get().set(patternsCondition, newPatterns);
			} catch (Exception ex) {
				String msg = "Error in change app [" + appName + "]'s patterns " +
						mapping + ".";
				LOG.error(msg, ex);
			}
		}
		// An app mapping checks its own mappings before the parent's, so an equal root mapping is
		// shadowed for this app; this is only logged.
		HandlerMethod oldHandler = this.parent.getHandlerMethods().get(mapping);
		if (oldHandler != null) {
			LOG.error("Ambiguous mapping found. The app [ROOT]'s mapped \"" +
					mapping + "\" onto " + oldHandler + " ignored.");
		}
	}

	private boolean checkAndStoreGlobalMapping(Object handler, Method method,
			RequestMappingInfo mapping, Set<String> patterns, String pattern,
			IEmapApp app) {
		// Only methods annotated with EmapAppGlobalMapping are global. Breaking any rule below
		// throws IllegalStateException and aborts the registration.
		boolean result = (method.getAnnotation(EmapAppGlobalMapping.class) != null);
		if (result) {
			if (patterns.size() != 1) {
				makeGlobalMappingError(mapping, app, "set more than one pattern");
			} else if (this.checkRegular(pattern)) {
				makeGlobalMappingError(mapping, app, "use regular expression");
			} else if (pattern.startsWith("/code/")) {
				makeGlobalMappingError(mapping, app, "start with \"/code/\"");
			} else if (pattern.startsWith("/sys/")) {
				makeGlobalMappingError(mapping, app, "start with \"/sys/\"");
			} else {
				this.storeGlobalHandlerMethod(handler, method, mapping, app);
			}
		}
		return result;
	}

	private static void makeGlobalMappingError(RequestMappingInfo mapping,
			IEmapApp app, String message) {
		throw new IllegalStateException("The global map \"" + mapping +
				"\" in app [" + app.getName() + "] can't " + message + ".");
	}

	/**
	 * 获取特殊的请求映射的id, 如果为null表示此请求映射不是特殊的.
	 */
	public static String getSpecialPatternId(String pattern) {
		// The id depends only on the prefix and on how many parts StringTool.separateString
		// yields: 4 or 5 for /sys/, and 2 or 3 for /code/. Any other count gives null.
		if (pattern.startsWith("/sys/")) {
			String[] arr = StringTool.separateString(pattern, "/", true);
			return (arr.length == 4 ? "sys_4" : (arr.length == 5 ? "sys_5" : null));
		} else if (pattern.startsWith("/code/")) {
			String[] arr = StringTool.separateString(pattern, "/", true);
			return (arr.length == 2 ? "code_2" : (arr.length == 3 ? "code_3" : null));
		}
		return null;
	}

	/**
	 * Treats ?, * or { as a wildcard or template, which a global exact-path key cannot hold.
	 */
	private boolean checkRegular(String pattern) {
		return (pattern.indexOf('?') != -1)
				|| (pattern.indexOf('*') != -1)
				|| (pattern.indexOf('{') != -1);
	}

	/**
	 * Must run while AppManager.currentApp() is the app whose global methods are being removed.
	 */
	public void removeGlobalHandlerMethod() {
		if (this.parent != null && this.hasGlobalMaping) {
			this.parent.removeAppGlobalHandlerMethod(AppManager.currentApp());
		}
	}

	private synchronized void removeAppGlobalHandlerMethod(IEmapApp app) {
		if (this.appGlobalMap == null) {
			return;
		}
		Map<String, EmapHandlerMethod> tmp = null;
		// Copy-on-write: entries are removed from a copy made on the first match, so readers keep
		// a stable map. Apps are compared by identity.
		for (Map.Entry<String, EmapHandlerMethod> e : this.appGlobalMap.entrySet()) {
			if (e.getValue().getApp() == app) {
				if (tmp == null) {
					tmp = new HashMap<String, EmapHandlerMethod>(this.appGlobalMap);
				}
				tmp.remove(e.getKey());
			}
		}
		if (tmp != null) {
			// An emptied map becomes null, which lets getHandlerInternal skip the global check.
			this.appGlobalMap = (tmp.isEmpty() ? null : tmp);
		}
	}

	private synchronized void registerAppGlobalHandlerMethod(
			Map<String, EmapHandlerMethod> methods) {
		for (Map.Entry<String, EmapHandlerMethod> e : methods.entrySet()) {
			RequestMappingInfo mapping = e.getValue().getRequestMappingInfo();
			HandlerMethod newHandlerMethod = e.getValue();
			HandlerMethod oldHandlerMethod = this.getHandlerMethods().get(mapping);
			// All entries are checked before anything changes. A clash with a root mapping or with
			// another app's global path throws and leaves the map unchanged.
			if (oldHandlerMethod != null && !oldHandlerMethod.equals(newHandlerMethod)) {
				throw new IllegalStateException("Ambiguous mapping found. Cannot map '" +
						newHandlerMethod.getBean() + "' bean method \n" + newHandlerMethod +
						"\nto " + mapping + ": There is already '" + oldHandlerMethod.getBean() +
						"' bean method\n" + oldHandlerMethod + " mapped.");
			}
			EmapHandlerMethod old;
			if (this.appGlobalMap != null
					&& (old = this.appGlobalMap.get(e.getKey())) != null) {
				throw new IllegalStateException("Can't map '" + e.getKey() + "' to global " +
						"in app [" + e.getValue().getApp().getName() + "]" +
						"'s method " + e.getValue() + ", " +
						"the app [" + old.getApp().getName() + "]" +
						"'s method " + old + " has already mapped.");
			}
		}
		// The first app's map is adopted as it is. Later maps are merged into a new map, and the
		// checks above keep the keys disjoint.
		if (this.appGlobalMap == null) {
			this.appGlobalMap = methods;
		} else {
			Map<String, EmapHandlerMethod> tmp =
					new HashMap<String, EmapHandlerMethod>(methods);
			tmp.putAll(this.appGlobalMap);
			this.appGlobalMap = tmp;
		}
	}

	private void storeGlobalHandlerMethod(Object handler, Method method,
			RequestMappingInfo mapping, IEmapApp app) {
		EmapHandlerMethod handlerMethod = this.createHandlerMethod(handler, method);
		if (logger.isInfoEnabled()) {
			logger.info("Store global \"" + mapping + "\" onto " + handlerMethod);
		}
		Set<String> patterns = getMappingPathPatterns(mapping);
		for (String pattern : patterns) {
			// Keys take the form EmapFilter.parseGlobalPattern gives, and getHandlerInternal looks
			// them up by exact request path. A second method of the same app on one key throws.
			pattern = EmapFilter.parseGlobalPattern(pattern);
			EmapHandlerMethod old = this.tmpGlobalMap.put(pattern, handlerMethod);
			if (old != null) {
				throw new IllegalStateException("Can't map '" + pattern + "' to " +
						"global in app [" + app.getName() + "]'s method " + handlerMethod + ", " +
						"the method " + old + " has already mapped.");
			}
		}
	}

}
