/*
 * Servlet filter that boots the emap base environment and routes requests into it. init resolves
 * the context name and the workspace, base and runtime directories from configuration, then
 * startBase builds an IEmapBase and takes its encoding filter, emap filter and servlet. Each
 * request holds the read lock of baseLock, while destroy and reInit take the write lock to stop or
 * replace the base; reInit gives up waiting after 60 seconds. Top-level requests pass through the
 * encoding filter, then the emap filter, then either the emap servlet for .do paths or the
 * container's chain.
 */
package com.solrifen.emap.core;

import com.solrifen.emap.base.core.EmapBaseImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * emap的启动过滤器, 由servlet容器调用.
 * 初始化时创建基础环境(EmapBaseImpl), 请求依次经过字符集过滤器, emap过滤器,
 * 以.do结尾的请求最后交给emap的servlet处理, 其它请求交给容器继续处理.
 * 应映射到"/*", 并包含REQUEST, FORWARD, INCLUDE, ERROR, ASYNC这几种分派类型,
 * 这样转发或包含的.do请求也能交给emap的servlet.
 * <p>
 * 配置项依次从系统属性, 过滤器的init-param, context-param中读取:
 * emap.workspace     工作目录, 默认为web应用的实际路径
 * app.root           应用所在的根目录, 默认为工作目录
 * emap.base.dir      基础环境所在的目录, 默认为WEB-INF
 * emap.runtime.dir   运行时类库的目录, 默认为临时目录下的emap_runtime/[context名称]
 * emap.context.name  部署的context名称, 默认根据context path生成
 * servletName        emap的servlet名称, 默认为过滤器的名称(会读取/WEB-INF/[名称]-servlet.xml)
 * encoding           请求的字符集, 默认为emap配置的默认字符集
 */
public class EmapBootFilter
		implements Filter {

	private static final Logger LOG = LoggerFactory.getLogger(EmapBootFilter.class);

	public static final String WORKSPACE_FLAG = "emap.workspace";
	public static final String APP_ROOT_FLAG = "app.root";
	public static final String BASE_DIR_FLAG = "emap.base.dir";
	public static final String RUNTIME_DIR_FLAG = "emap.runtime.dir";
	public static final String CONTEXT_NAME_FLAG = "emap.context.name";
	public static final String SERVLET_NAME_FLAG = "servletName";
	public static final String ENCODING_FLAG = "encoding";

	/**
	 * 交给emap的servlet处理的请求的后缀.
	 */
	public static final String EMAP_EXT = ".do";

	private static final String INCLUDE_URI_ATTR = "javax.servlet.include.request_uri";

	/**
	 * 重新初始化时等待正在处理的请求结束的最长时间(秒).
	 */
	private static final int REINIT_WAIT_SECONDS = 60;

	/**
	 * 重新初始化时等待原servlet初始化完成的最长时间(秒).
	 */
	private static final int SERVLET_INIT_WAIT_SECONDS = 120;

	/**
	 * Read lock for each request, write lock while the base is stopped or replaced.
	 */
	private final ReentrantReadWriteLock baseLock = new ReentrantReadWriteLock();

	private FilterConfig filterConfig;
	private ServletConfig servletConfig;
	private File workspace;
	private String contextName;

	/**
	 * These three volatile fields are set by startBase and cleared by stopBase; doFilter reads
	 * each once and answers 503 if any is null.
	 */
	private volatile IEmapBase base;
	/**
	 * Set just before initEmapServlet; waitServletInit uses it to judge whether servlet
	 * initialisation has had time to start.
	 */
	private volatile long baseStartTime;
	/**
	 * Counts bases created; only the first is built in this class's own loader.
	 */
	private int baseCount;
	private volatile Filter encodingFilter;
	private volatile Filter emapFilter;

	public void init(FilterConfig config)
			throws ServletException {
		this.filterConfig = config;
		ServletContext context = config.getServletContext();
		// Order matters: findWorkspace uses contextName for its temp fallback, and
		// findBaseDirectory falls back to the workspace.
		this.contextName = this.findContextName(context);
		this.workspace = this.findWorkspace(context);
		BaseEnv.setWorkspace(this.workspace);
		BaseEnv.setBaseDirectory(this.findBaseDirectory(context));
		Tool.initRuntimeDirectory(this.findRuntimeDirectory());
		// An existing app.root system property wins; otherwise it is set from configuration or the
		// workspace path, for the whole JVM.
		if (System.getProperty(APP_ROOT_FLAG) == null) {
			String appRoot = this.getParam(APP_ROOT_FLAG);
			System.setProperty(APP_ROOT_FLAG,
					appRoot == null ? this.workspace.getAbsolutePath() : appRoot);
		}
		String servletName = this.getParam(SERVLET_NAME_FLAG);
		this.servletConfig = new BootServletConfig(
				servletName == null ? config.getFilterName() : servletName, config);
		if (LOG.isInfoEnabled()) {
			LOG.info("Start emap base, context [" + this.contextName + "], workspace ["
					+ this.workspace + "], app root [" + System.getProperty(APP_ROOT_FLAG)
					+ "], servlet [" + this.servletConfig.getServletName() + "].");
		}
		// Registered before startBase and cleared again at the end of destroy.
		Tool.setBooter(this);
		try {
			this.startBase();
		} catch (RuntimeException ex) {
			// The failure is recorded in BaseEnv's init messages before the container receives a
			// ServletException.
			BaseEnv.addInitMsg("Error in start emap base [" + ex + "].");
			throw new ServletException("Error in start emap base.", ex);
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Requests that are not HTTP bypass emap entirely.
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		Lock lock = this.baseLock.readLock();
		// Held until the whole chain returns, so destroy waits for every running request and
		// reInit waits up to its timeout.
		lock.lock();
		try {
			// Each field is read once, so the request works with one set even if the fields are
			// cleared meanwhile.
			IEmapBase tmpBase = this.base;
			Filter tmpEncoding = this.encodingFilter;
			final Filter tmpEmap = this.emapFilter;
			if (tmpBase == null || tmpEncoding == null || tmpEmap == null) {
				// Covers start-up, a failed start and the time after a stop.
				resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The emap base is starting.");
				return;
			}
			boolean emapPath = isEmapPath(req);
			// Only REQUEST dispatches run the two filters: GET /app/list.do goes through the
			// encoding filter, the emap filter and then the emap servlet, while GET /app/a.css
			// ends in the container's chain after both filters.
			if (req.getDispatcherType() == DispatcherType.REQUEST) {
				final FilterChain last = emapPath ? new ServletChain(tmpBase) : chain;
				tmpEncoding.doFilter(req, resp, new FilterChain() {
					public void doFilter(ServletRequest rq, ServletResponse rs)
							throws IOException, ServletException {
						tmpEmap.doFilter(rq, rs, last);
					}
				});
			} else if (emapPath) {
				// 转发或包含的.do请求, 已经过了emap过滤器, 直接交给emap的servlet
				new ServletChain(tmpBase).doFilter(req, resp);
			} else {
				// Forwards and includes of paths that are not .do continue down the container
				// chain without emap's filters.
				chain.doFilter(req, resp);
			}
		} finally {
			lock.unlock();
		}
	}

	public void destroy() {
		Lock lock = this.baseLock.writeLock();
		lock.lock();
		try {
			this.stopBase();
		} finally {
			lock.unlock();
			// Runs in finally after the unlock, so the booter is cleared even if stopBase throws.
			Tool.setBooter(null);
		}
	}

	/**
	 * 重新初始化基础环境.
	 * 等待正在处理的请求结束后, 销毁当前的基础环境, 再创建一个新的.
	 */
	synchronized void reInit()
			throws InterruptedException {
		// synchronized keeps two reinits from overlapping; the write lock waits up to 60 seconds
		// for requests holding the read lock.
		Lock lock = this.baseLock.writeLock();
		boolean locked = lock.tryLock(REINIT_WAIT_SECONDS, TimeUnit.SECONDS);
		// On timeout the base is replaced while requests may still be running, and finally then
		// skips the unlock, since the lock was never taken.
		if (!locked) {
			LOG.warn("Some requests are still running, reinit the emap base without waiting.");
		}
		try {
			LOG.info("Reinit the emap base.");
			// Waits for the old base's servlet before stopping that base.
			this.waitServletInit(this.base);
			this.stopBase();
			// Old messages are dropped so getInitMsgs shows only those of the new start.
			BaseEnv.clearInitMsgs();
			this.startBase();
		} finally {
			if (locked) {
				lock.unlock();
			}
		}
	}

	/**
	 * 等待基础环境在后台线程中完成servlet的初始化, 以免销毁后servlet才生成.
	 */
	private void waitServletInit(IEmapBase tmp)
			throws InterruptedException {
		if (tmp == null) {
			return;
		}
		// Deadline of 120 s from now; the loop below polls every 200 ms.
		long endTime = System.currentTimeMillis() + SERVLET_INIT_WAIT_SECONDS * 1000L;
		while (tmp.getEmapServlet() == null && System.currentTimeMillis() < endTime) {
			// 初始化servlet的线程在初始化期间会持有基础环境对象的锁
			synchronized (tmp) {
				if (tmp.getEmapServlet() != null) {
					break;
				}
				// E.g. with baseStartTime at t=0, a check at t=6000 ms that finds the lock free
				// and no servlet ends the wait early.
				if (System.currentTimeMillis() - this.baseStartTime > 5000L) {
					// 初始化线程早已开始, 已释放锁但未生成servlet, 表示初始化失败了
					break;
				}
			}
			// Sleeps outside the monitor so the initialising thread can take it.
			Thread.sleep(200L);
		}
		if (tmp.getEmapServlet() == null) {
			LOG.warn("The emap servlet hasn't initialized, destroy the emap base anyway.");
		}
	}

	/**
	 * 创建并初始化基础环境.
	 */
	private void startBase() {
		Thread thread = Thread.currentThread();
		ClassLoader oldLoader = thread.getContextClassLoader();
		try {
			IEmapBase tmp = this.createBase();
			// The new base's loader is the context loader only while it starts; finally restores
			// the caller's loader even on failure.
			thread.setContextClassLoader(tmp.getClassLoader());
			// Published to Tool before init, while this.base stays null until every step has
			// succeeded.
			Tool.setEmapBase(tmp);
			tmp.init(this.workspace, this.filterConfig.getServletContext(), this.contextName);
			this.encodingFilter = tmp.getCharacterEncodingFilter(this.makeEncodingConfig(tmp));
			this.emapFilter = tmp.getEmapFilter(this.filterConfig);
			this.baseStartTime = System.currentTimeMillis();
			// The servlet may be produced later on another thread, so getEmapServlet can still
			// return null after base is set.
			tmp.initEmapServlet(this.servletConfig);
			// Assigned last: if any step above throws, the filters may already be set but base
			// stays null, so doFilter keeps answering 503.
			this.base = tmp;
		} finally {
			thread.setContextClassLoader(oldLoader);
		}
	}

	/**
	 * 创建基础环境. 第一个在web应用的类加载器中创建, 重新初始化时,
	 * 平台的类由一个新的类加载器(优先从自身加载)重新加载, 这样被销毁的基础环境的静态数据不会被再次使用.
	 */
	private IEmapBase createBase() {
		// Post-increment: the first call sees 0 and uses the class directly, while later calls
		// build a new loader.
		if (this.baseCount++ == 0) {
			return new EmapBaseImpl();
		}
		URL platform = EmapBaseImpl.class.getProtectionDomain().getCodeSource().getLocation();
		ClassLoader loader = new EmapClassLoader(new URL[] {platform}, EmapBootFilter.class.getClassLoader(), true);
		try {
			// newInstance needs a public no-argument constructor, and any failure here, including
			// a class that is not an IEmapBase, is wrapped in IllegalStateException.
			return (IEmapBase) loader.loadClass(EmapBaseImpl.class.getName()).newInstance();
		} catch (Exception ex) {
			throw new IllegalStateException("Error in load the emap base from [" + platform + "].", ex);
		}
	}

	/**
	 * 销毁当前的基础环境.
	 */
	private void stopBase() {
		IEmapBase tmp = this.base;
		// Fields are cleared before destory runs, so a request arriving meanwhile sees null and
		// gets 503.
		this.base = null;
		this.encodingFilter = null;
		this.emapFilter = null;
		if (tmp != null) {
			try {
				// Errors from destory are logged and not rethrown, so Tool is still reset and
				// reInit goes on to startBase.
				tmp.destory();
			} catch (RuntimeException ex) {
				LOG.error("Error in destroy emap base.", ex);
			}
		}
		Tool.setEmapBase(null);
	}

	/**
	 * 生成字符集过滤器的配置, 未设置字符集时使用emap的默认字符集.
	 */
	private FilterConfig makeEncodingConfig(IEmapBase tmp) {
		Map<String, String> defaults = new HashMap<String, String>();
		// The base's default charset is used only when no encoding is configured, and UTF-8 when
		// that charset is null or cannot be read.
		if (this.getParam(ENCODING_FLAG) == null) {
			String charset = null;
			try {
				charset = tmp.getBaseContext().getDefaultCharset();
			} catch (RuntimeException ex) {
				LOG.warn("Can't get default charset, use UTF-8.", ex);
			}
			defaults.put(ENCODING_FLAG, charset == null ? "UTF-8" : charset);
		} else {
			defaults.put(ENCODING_FLAG, this.getParam(ENCODING_FLAG));
		}
		// The wrapper prefers the filter's own init-param and falls back to these defaults; e.g.
		// -Dencoding=GBK with no init-param reaches the encoding filter as GBK through the
		// defaults map.
		return new BootFilterConfig(this.filterConfig, defaults);
	}

	/**
	 * 判断请求的目标是否由emap的servlet处理.
	 */
	private static boolean isEmapPath(HttpServletRequest req) {
		String uri = null;
		// During an include the request URI is the outer page's, so the included target's URI is
		// read from the standard include attribute.
		if (req.getDispatcherType() == DispatcherType.INCLUDE) {
			uri = (String) req.getAttribute(INCLUDE_URI_ATTR);
		}
		if (uri == null) {
			uri = req.getRequestURI();
		}
		if (uri == null) {
			return false;
		}
		// Path parameters are cut off first, so /a/list.do;jsessionid=1 counts as a .do path.
		int index = uri.indexOf(';');
		if (index != -1) {
			uri = uri.substring(0, index);
		}
		return uri.endsWith(EMAP_EXT);
	}

	/**
	 * 读取配置, 依次从系统属性, 过滤器的init-param, context-param中读取.
	 */
	private String getParam(String name) {
		// A blank value at one level falls through to the next; the result is trimmed, and blank
		// at every level gives null.
		String v = System.getProperty(name);
		if (isEmpty(v)) {
			v = this.filterConfig.getInitParameter(name);
		}
		if (isEmpty(v)) {
			v = this.filterConfig.getServletContext().getInitParameter(name);
		}
		return isEmpty(v) ? null : v.trim();
	}

	private String findContextName(ServletContext context) {
		String name = this.getParam(CONTEXT_NAME_FLAG);
		if (name == null) {
			String path = context.getContextPath();
			// Leading slashes are stripped and inner ones become underscores: /shop/admin gives
			// shop_admin and the root context "" gives ROOT.
			while (path != null && path.startsWith("/")) {
				path = path.substring(1);
			}
			name = isEmpty(path) ? "ROOT" : path.replace('/', '_');
		}
		return name;
	}

	private File findWorkspace(ServletContext context) {
		String dir = this.getParam(WORKSPACE_FLAG);
		if (dir == null) {
			dir = context.getRealPath("/");
		}
		File result;
		if (dir == null) {
			// getRealPath can return null, e.g. when the app is not unpacked; then
			// emap_workspace/[context name] under the temp directory is created and used.
			result = new File(new File(System.getProperty("java.io.tmpdir"), "emap_workspace"), this.contextName);
			result.mkdirs();
		} else {
			result = new File(dir);
		}
		if (!result.isDirectory()) {
			// A path that is not a directory is only logged, and start-up continues with it.
			LOG.warn("The emap workspace [" + result + "] isn't a directory.");
		}
		return result.getAbsoluteFile();
	}

	private File findBaseDirectory(ServletContext context) {
		String dir = this.getParam(BASE_DIR_FLAG);
		if (dir == null) {
			dir = context.getRealPath("/WEB-INF");
		}
		// Without a real path for WEB-INF, the workspace doubles as the base directory.
		return dir == null ? this.workspace : new File(dir).getAbsoluteFile();
	}

	private File findRuntimeDirectory() {
		String dir = this.getParam(RUNTIME_DIR_FLAG);
		if (dir == null) {
			File root = new File(System.getProperty("java.io.tmpdir"), "emap_runtime");
			// Returned without being created; it is handed straight to Tool.initRuntimeDirectory.
			return new File(root, this.contextName);
		}
		return new File(dir).getAbsoluteFile();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * 将请求交给emap的servlet的处理链.
	 */
	private static class ServletChain
			implements FilterChain {

		private final IEmapBase base;

		ServletChain(IEmapBase base) {
			this.base = base;
		}

		public void doFilter(ServletRequest request, ServletResponse response)
				throws IOException, ServletException {
			// Read on every request, because the servlet can appear after the base is published.
			Servlet servlet = this.base.getEmapServlet();
			if (servlet == null) {
				((HttpServletResponse) response).sendError(
						HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The emap servlet is starting.");
				return;
			}
			servlet.service(request, response);
		}

	}

	/**
	 * 以过滤器的配置作为emap的servlet的配置.
	 */
	private static class BootServletConfig
			implements ServletConfig {

		private final String name;
		private final FilterConfig config;

		BootServletConfig(String name, FilterConfig config) {
			this.name = name;
			this.config = config;
		}

		public String getServletName() {
			return this.name;
		}

		public ServletContext getServletContext() {
			return this.config.getServletContext();
		}

		public String getInitParameter(String name) {
			// Init-params are the filter's, so the emap servlet sees the same values as this
			// filter.
			return this.config.getInitParameter(name);
		}

		public Enumeration<String> getInitParameterNames() {
			return this.config.getInitParameterNames();
		}

	}

	/**
	 * 可添加默认参数的过滤器配置.
	 */
	private static class BootFilterConfig
			implements FilterConfig {

		private final FilterConfig config;
		private final Map<String, String> defaults;

		BootFilterConfig(FilterConfig config, Map<String, String> defaults) {
			this.config = config;
			this.defaults = defaults;
		}

		public String getFilterName() {
			return this.config.getFilterName();
		}

		public ServletContext getServletContext() {
			return this.config.getServletContext();
		}

		public String getInitParameter(String name) {
			String v = this.config.getInitParameter(name);
			// A real init-param wins over a default even when it is an empty string.
			return v == null ? this.defaults.get(name) : v;
		}

		public Enumeration<String> getInitParameterNames() {
			// Default names come first, then the filter's own, each name only once.
			Set<String> names = new LinkedHashSet<String>(this.defaults.keySet());
			Enumeration<String> e = this.config.getInitParameterNames();
			while (e != null && e.hasMoreElements()) {
				names.add(e.nextElement());
			}
			return Collections.enumeration(names);
		}

	}

}
