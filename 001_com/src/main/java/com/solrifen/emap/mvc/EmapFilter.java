/*
 * Servlet filter that runs each HTTP request through the EMAP engine. Until EmapEngine reports it
 * has initialized, requests are forwarded to a wait page. After that, request and response are
 * wrapped and stored in the current AppData. Page requests then go down the chain through
 * AppManager for their app, and other paths are first offered to the app's resource handlers and
 * static files. beginChain starts a TimeItem and may build a request log node, and endChain is
 * always reached through endFilter's finally block to log errors, record timing and release the
 * thread environment. Errors are unwrapped to their root cause and shown as JSON for AJAX requests
 * or through an error JSP otherwise, and a shared ExecTimeInfo collects timing statistics read by
 * the static getters.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.core.EmapInitThread;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.biz.container.EmapRequestWrapper;
import com.solrifen.emap.biz.container.EmapResponseWrapper;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.Monitor;
import com.solrifen.emap.biz.logger.TimeItem;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.pedestal.app.IAppCallback;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AbstractContainer;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.AppDataLogExecute;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.container.RequestHeaderContainer;
import self.micromagic.util.container.ValueContainer;
import self.micromagic.util.container.ValueContainerMap;
import self.micromagic.util.ref.StringRef;

public class EmapFilter implements Filter, ISysConst {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	/**
	 * Included for non-AJAX errors, with the error details in the request attribute errorInfo.
	 */
	public static final String ERR_JSP = "/sys/error.jsp";
	/**
	 * Forwarded to for every request that arrives before EmapEngine reports it has initialized.
	 */
	public static final String WAIT_JSP = "/sys/wait.jsp";
	/**
	 * isAJAX compares this header's value with AJAX_HEADER_VAULE, ignoring case.
	 */
	public static final String AJAX_HEADER_NAME = "x-requested-with";
	public static final String AJAX_HEADER_VAULE = "XMLHttpRequest";
	/**
	 * isFormEncoded accepts this type on its own, or followed directly by ';' and parameters.
	 */
	public static final String FORM_ENCODED_VALUE = "application/x-www-form-urlencoded";
	public static final String MULTIPART_PREFIX = "multipart/";
	public static final String REQUEST_URI = "_emap.requestURI";
	public static final String QUERY_STRING = "_emap.queryString";
	public static final String ONLY_LOG_USER_FLAG = "emap.onlyLog.user";

	/**
	 * Prefix of the error logged when the error page itself cannot be included.
	 */
	private static final String EC_ERROR_PAGE = "#E2140600022";

	/**
	 * When true, endChain feeds each request's TimeItem into execTimeInfo.
	 */
	@Config(name = "emap.logExecTime", description = "是否需要记录页面的处理时间")
	private static boolean logExecTime;

	/**
	 * When true, AJAX error JSON also carries the exception class name; non-AJAX errors always
	 * carry it.
	 */
	@Config(name = "emap.ajax.showErrorType", description = "AJAX请求出错时是否需要显示错误类型")
	private static boolean showErrorType;

	/**
	 * When non-empty, checkNeedLog turns off request logging for requests with no user and for
	 * every user whose id differs from this value.
	 */
	@Config(name = ONLY_LOG_USER_FLAG, description = "web控制台中只记录哪个登录用户的日志")
	private static String onlyLogUser;

	/**
	 * Created only by the first init call; once it is non-null, later filter instances also skip
	 * EmapTool.bindConfig.
	 */
	private static DaoService daoService;

	protected FilterConfig config;
	/**
	 * Passed to each RequestInfo so that multipart bodies can be parsed.
	 */
	protected MultipartResolver multipartResolver;

	@Override
	public void init(FilterConfig filterConfig) {
		ServletContext context = filterConfig.getServletContext();
		if (daoService == null) {
			daoService = new DaoService();
			EmapTool.bindConfig();
		}
		//初始化Multipart解析工具
		this.multipartResolver = new CommonsMultipartResolver(context);
		this.config = filterConfig;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
		// 若引擎尚未启动， 则告诉用户服务器正在启动中
		if (!EmapEngine.hasInitialized()) {
			request.getRequestDispatcher(WAIT_JSP).forward(request, response);
			return;
		}
		AppData data = AppData.getCurrentData();

		// Non-HTTP traffic passes straight down the chain with no wrapping, timing or logging.
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			filterChain.doFilter(request, response);
			return;
		}

		// Slot 2 holds the filter config and slots 0 and 1 get the wrappers below; position is set
		// to 8 and export is cleared before this request's work.
		data.objs[2] = this.config;
		data.position = 8;
		data.export = null;

		// Every later step receives these wrappers, including the chain, logging and error
		// rendering; the response wrapper is built from the wrapped request.
		HttpServletRequest req = new EmapRequestWrapper((HttpServletRequest) request, data);
		HttpServletResponse resp = new EmapResponseWrapper(req, (HttpServletResponse) response);
		data.objs[0] = req;
		data.objs[1] = resp;
		data.contextRoot = req.getContextPath();
		// With no chain the request ends here after setup, before beginChain and endFilter, so no
		// timing or cleanup runs.
		if (filterChain == null) {
			return;
		}

		Throwable err = null;
		// Any Throwable is caught so that endFilter can show it, log it and release per-request
		// state before it is handed to ExceptionWrapper.checkThrowable.
		try {
			RequestInfo reqInfo = new RequestInfo(req, this.multipartResolver);
			// beginChain runs first so that its TimeItem covers all the app work done in
			// doFilter0.
			this.beginChain(reqInfo, data);
			this.doFilter0(reqInfo, resp, data, filterChain);
		} catch (Throwable ex) {
			err = ex;
		} finally {
			this.endFilter(req, resp, err, data);
			if (err != null) {
				ExceptionWrapper.checkThrowable(err);
			}
		}
	}

	private void doFilter0(RequestInfo reqInfo, HttpServletResponse resp, AppData data, FilterChain filterChain)
			throws IOException, ServletException {
		reqInfo.init(data);
		HttpServletRequest req = reqInfo.getRequest();
		if (reqInfo.isPageExt()) {
			IEmapApp app = reqInfo.getApp();
			if (app != null) {
				if (app.isValid()) {
					// The rest of the chain runs through AppManager.call for this app rather than
					// directly.
					AppManager.call(app, false,
							new FilterChainCallback(filterChain, req, resp));
				} else {
					LOG.warn("The app [" + app.getName() + "] is invalid("
							+ app.getStatus() + ").");
					// An app that exists but is not valid is answered with 404, and the chain is
					// not continued.
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} else {
				filterChain.doFilter(req, resp);
			}
		} else { // 以静态资源交给应用处理
			// The chain gets the request only when neither a resource handler nor a static file
			// answered it.
			if (!this.readAppRes(req, resp, reqInfo, data)) {
				filterChain.doFilter(req, resp);
			}
		}
	}

	/**
	 * endChain is reached even if showing the error throws, so per-request cleanup is not skipped.
	 */
	private void endFilter(HttpServletRequest req, HttpServletResponse resp, Throwable err, AppData data)
			throws IOException, ServletException {
		// The root cause is computed once and passed to both rendering and endChain, so logs show
		// the unwrapped error.
		Throwable error = (err == null ? null : this.getRealError(err));
		try {
			if (error != null) {
				this.endFilter0(req, resp, error, data);
			}
		} finally {
			this.endChain(data, error);
		}
	}

	/**
	 * 处理过滤器链结束时的功能.
	 */
	private void endFilter0(HttpServletRequest req, HttpServletResponse resp, Throwable error, AppData data)
			throws IOException, ServletException {
		// This map is written as JSON for AJAX, or exposed to the error JSP as the request
		// attribute errorInfo.
		Map<String, Object> rData = new HashMap<>();
		StringRef msg = new StringRef();
		// getErrorCode fills msg as a side effect, so it must run before msg is read below.
		rData.put("code", EmapContext.getErrorCode(req, error, msg));
		rData.put("logId", EnvironmentInfo.currentLogSeriesId(data));
		rData.put("msg", msg.getString());
		// Added only when an action flow stack was cached for this request.
		Object actionFlowStack = data.caches[ACTION_FLOW_STACK];
		if (actionFlowStack != null) {
			rData.put("actionFlowStack", actionFlowStack);
		}

		boolean ajaxFlag = EmapFilter.isAJAX(req);
		// An AJAX request without showErrorType gets neither err nor type, one with showErrorType
		// gets type only, and a non-AJAX request always gets both the exception object and its
		// type.
		if (EmapFilter.showErrorType || !ajaxFlag) {
			if (!ajaxFlag) {
				rData.put("err", error);
			}
			rData.put("type", error.getClass().getName());
		}
		if (ajaxFlag) {
			EmapContext.setResponseCharset(req, resp, EmapContext.getJsonMimeType());
			PlatformEnv.printAsJSON(resp.getWriter(), rData);
		} else {
			EmapContext.setResponseCharset(req, resp, "text/html");
			// The requested URI is added only for the HTML page.
			rData.put("url", req.getRequestURI());
			req.setAttribute("errorInfo", rData);
			try {
				// If the JSP cannot be included, the failure is logged and a bare 500 is sent
				// instead.
				req.getRequestDispatcher(ERR_JSP).include(req, resp);
			} catch (Exception ex) {
				EmapFilter.LOG.error(EC_ERROR_PAGE + " Show error page fail.", ex);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	/**
	 * 获得实际产生的错误.
	 */
	private Throwable getRealError(Throwable err) {
		// Unwraps recursively until a cause is missing or of another type. A ServletException
		// caused by an InvocationTargetException caused by a NullPointerException yields the
		// NullPointerException, while a ServletException with no cause is returned as is.
		if ((err instanceof ServletException)
				|| (err instanceof ExceptionWrapper)
				|| (err instanceof InvocationTargetException)) {
			Throwable tmp = err.getCause();
			return (tmp == null ? err : this.getRealError(tmp));
		}
		return err;
	}

	/**
	 * 解析一个查询字符串.
	 */
	public static Map parseQueryString(String queryString, String charset) throws IOException {
		// Null or empty input yields the immutable empty map from Collections, not a new HashMap.
		if (StringTool.isEmpty(queryString)) {
			return Collections.emptyMap();
		}
		// Pairs are split on '&', and empty items such as the one in "a=1&&b=2" are skipped.
		String[] items = StringTool.separateString(queryString, "&");
		Map params = new HashMap();
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			if (item.length() == 0) {
				continue;
			}
			// Only the first '=' separates key and value: "k=a=b" gives key k with value "a=b",
			// and a bare "flag" gives the value "".
			int index = item.indexOf('=');
			String key;
			String value;
			if (index == -1) {
				key = URLDecoder.decode(item, charset);
				value = "";
			} else {
				key = URLDecoder.decode(item.substring(0, index), charset);
				value = URLDecoder.decode(item.substring(index + 1), charset);
			}

			// Repeated keys collect in arrival order: "a=1&a=2" gives a -> {"1","2"}, copying into
			// an array one longer each time.
			String[] values = (String[]) params.get(key);
			if (values == null) {
				params.put(key, new String[] { value });
			} else {
				String[] newValues = new String[values.length + 1];
				newValues[newValues.length - 1] = value;
				System.arraycopy(values, 0, newValues, 0, values.length);
				params.put(key, newValues);
			}
		}
		return params;
	}

	/**
	 * 判断请求是否用标准的URL编码方式进行编码的.
	 *
	 * @param request  判断的请求
	 * @return  请求是用标准的URL编码方式进行编码时返回true, 否则返回false
	 */
	public static boolean isFormEncoded(HttpServletRequest request) {
		// Every GET counts as form encoded, whatever its content type.
		if (EmapFilter.METHOD_GET.equalsIgnoreCase(request.getMethod())) {
			return true;
		}

		String contentType = request.getContentType();
		// A non-GET request without a content type is not form encoded.
		if (StringTool.isEmpty(contentType)) {
			return false;
		}
		contentType = contentType.trim();
		// A longer type matches only if it starts with the form type in any case and the next
		// character is ';'. So "application/x-www-form-urlencoded;charset=UTF-8" is accepted, but
		// a space before the ';' is rejected.
		if (contentType.length() > (EmapFilter.FORM_ENCODED_VALUE.length())) {
			if ((EmapFilter.FORM_ENCODED_VALUE
					.equalsIgnoreCase(contentType
							.substring(0, EmapFilter.FORM_ENCODED_VALUE.length())))) {
				return ((';') == contentType
						.charAt(EmapFilter.FORM_ENCODED_VALUE.length()));
			}
		}
		return EmapFilter.FORM_ENCODED_VALUE.equalsIgnoreCase(contentType);
	}

	/**
	 * 判断请求是否用Multipart编码方式进行编码的.
	 *
	 * @param request  判断的请求
	 * @return  请求是用Multipart编码方式进行编码时返回true, 否则返回false
	 */
	public static boolean isMultipart(HttpServletRequest request) {
		// Only POST requests can be multipart; the prefix test ignores case, so
		// "Multipart/form-data" matches.
		if (!"post".equalsIgnoreCase(request.getMethod())) {
			return false;
		}
		String contentType = request.getContentType();
		return (contentType != null && contentType.toLowerCase()
				.startsWith(EmapFilter.MULTIPART_PREFIX));
	}

	/**
	 * 判断请求是否是ajax请求.
	 *
	 * @param request 判断的请求
	 * @return  请求是ajax请求时返回true, 否则返回false
	 */
	public static boolean isAJAX(HttpServletRequest request) {
		// A missing header yields false, since equalsIgnoreCase returns false for null.
		return EmapFilter.AJAX_HEADER_VAULE.equalsIgnoreCase(request
				.getHeader(EmapFilter.AJAX_HEADER_NAME));
	}

	/**
	 * 将*.*的匹配模式转换成都以.do结尾的统一匹配模式.
	 *
	 * @param pattern  需要解析的模式
	 * @return  返回解析后的模式
	 */
	public static String parseGlobalPattern(String pattern) {
		if (pattern == null) {
			return null;
		}
		return (pattern.endsWith(".do") ? pattern : pattern.concat(".do"));
	}

	/**
	 * 开始进入过滤器链时的功能.
	 */
	protected void beginChain(RequestInfo reqInfo, AppData data) throws IOException, ServletException {
		// Set before any early return, so endChain always finds a TimeItem for timing and Monitor.
		data.caches[TIME_LOG] = new TimeItem();
		// Logging is skipped entirely when the log type is zero or negative.
		if (data.getLogType() <= 0) {
			return;
		}
		if (!checkNeedLog(reqInfo, data)) {
			return;
		}
		// 记录请求的日志
		HttpServletRequest req = reqInfo.getRequest();
		IEmapApp app = reqInfo.getApp();
		// The call node carries the app name when the request maps to an app; it is stored in
		// LOG_NODE and later handed to releaseThreadEnv by endChain.
		Element e = data.beginNode("call", (app == null ? null : app.getName()), null);
		e.addAttribute("logSeriesId", EnvironmentInfo.currentLogSeriesId(data));
		e.addAttribute("remoteAddr", data.getRemoteAddr(null));
		e.addAttribute("scheme", req.getScheme());
		String host = req.getHeader("host");
		if (host != null) {
			e.addAttribute("host", host);
		}
		e.addAttribute("uri", req.getRequestURI());
		Element header = e.addElement("header");
		ValueContainer c = new RequestHeaderContainer(req, null);
		AppDataLogExecute.printObject(header, ValueContainerMap.create(c));
		// Form-encoded requests log their decoded parameters; other requests log only the raw
		// query string, as CDATA.
		if (reqInfo.isFormEncoded()) {
			Element params = e.addElement("params");
			AppDataLogExecute.printObject(params, req.getParameterMap());
		} else {
			Element params = e.addElement("query-string");
			params.addCDATA(req.getQueryString());
		}
		data.caches[LOG_NODE] = e;
	}

	/**
	 * 当前过滤器链结束时的功能.
	 */
	protected void endChain(AppData data, Throwable err) throws IOException, ServletException {
		try {
			if (err != null) {
				// IBusinessFail and IllegalArgumentException are logged as warnings and are not
				// marked on the TimeItem; anything else is marked with markExtError and logged as
				// an error.
				if (EmapFilter.onlyWarnLevel(err)) {
					EmapFilter.LOG.warn("Error in EmapFilter.", err);
				} else {
					TimeItem.markExtError(data);
					EmapFilter.LOG.error("Error in EmapFilter.", err);
				}
			}
			TimeItem time = (TimeItem) data.caches[TIME_LOG];
			// Statistics are collected only when emap.logExecTime is on, but Monitor.addAccess
			// runs for every request.
			if (EmapFilter.logExecTime && time != null) {
				execTimeInfo.addTime(time);
			}
			Monitor.addAccess(time, data);
		} finally {
			// Cleanup sits in finally, so it runs even if logging or statistics throw.
			CurrentInfo.clearInfo();
			Element e = (Element) data.caches[LOG_NODE];
			EmapInitThread.releaseThreadEnv(data, e, err);
		}
	}

	/**
	 * 检查处理当前路径时，是否需要记录日志.
	 */
	private static boolean checkNeedLog(RequestInfo reqInfo, AppData data) throws IOException {
		boolean result = true;
		String tmpUser = EmapFilter.onlyLogUser;
		// beginChain calls this before doFilter0 initializes reqInfo, so reqInfo is initialized
		// here before its path and app are read.
		reqInfo.init(data);
		// Paths must match ignoreLogPaths exactly, and a match turns off logging for the whole
		// request.
		if (EmapFilter.ignoreLogPaths.containsKey(reqInfo.getPath())) {
			data.disableLog();
			result = false;
		} else if (!StringTool.isEmpty(tmpUser)) {
			IEmapApp app = reqInfo.getApp();
			IUser user;
			if (app != null) {
				// When the request has an app, the user is looked up inside that app through
				// AppManager.call.
				user = AppManager.call(app, false, new IAppCallback<IUser>() {
					@Override
					public IUser invoke() {
						return AuthTool.currentUser(false, data);
					}
				});
			} else {
				user = AuthTool.currentUser(false, data);
			}
			// Anonymous requests, and any user id not equal to onlyLogUser, turn logging off.
			if (user == null || !tmpUser.equals(user.getUserId())) {
				data.disableLog();
				result = false;
			}
		}
		return result;
	}

	/**
	 * 判断指定的错误信息是否只需要log警告级别.
	 */
	public static boolean onlyWarnLevel(Throwable err) {
		return (err instanceof IBusinessFail) || (err instanceof IllegalArgumentException);
	}

	@Override
	public void destroy() {
	}

	/**
	 * Header and method names used by checkLastModified and isFormEncoded.
	 */
	private static final String HEADER_IFMODSINCE = "If-Modified-Since";
	private static final String HEADER_LASTMOD = "Last-Modified";
	private static final String METHOD_GET = "GET";

	/**
	 * 根据请求直接读取应用中的资源, 并返回.
	 *
	 * @return  若读取到资源, 则返回true, 否则返回false
	 */
	private boolean readAppRes(HttpServletRequest req, HttpServletResponse resp, RequestInfo reqInfo, AppData data)
			throws ServletException, IOException {
		// Requests without a CurrentInfo fall back to the root app; no app, or an invalid app,
		// leaves the request to the chain.
		CurrentInfo info = reqInfo.getInfo();
		IEmapApp app = (info != null ? info.getApp() : AppManager.getRootApp());
		boolean result = false;
		if (app != null && app.isValid()) {
			String path = reqInfo.getPath();
			// A resource handler for the path takes precedence over a static file with the same
			// path.
			if (EmapFilter.checkResourceHandler(path, app, data, req, resp)) {
				result = true;
			} else {
				result = this.readAppRes0(req, resp, app, path);
			}
		}
		return result;
	}

	/**
	 * 根据路径读取应用中的资源, 并返回, 这里不会解析动态页面, 也就是只会读取静态的资源.
	 *
	 * @return  已读取到资源时返回true, 否则返回false
	 */
	private boolean readAppRes0(HttpServletRequest req, HttpServletResponse resp, IEmapApp app, String path)
			throws IOException {
		boolean result = false;
		// The extension is the text after the last dot, so "/js/a.min.js" gives "js"; a path with
		// no dot gives "".
		int index = path.lastIndexOf('.');
		String ext = index != -1 ? path.substring(index + 1) : "";
		// JSP and epg paths are not served as raw files here and fall through to the chain.
		if (!isIgnoreExt(ext)) {
			ConfigResource res = app.getWebRes(path, app.getName());
			if (res != null) {
				// When the client's copy is current, checkLastModified has set 304 and the body is
				// skipped, yet result is still true so the chain does not run.
				if (checkLastModified(req, resp, res.getLastModified())) {
					String mType = this.config.getServletContext().getMimeType(path);
					if (mType == null) {
						mType = "application/stream";
					}
					resp.setContentType(mType);
					InputStream in = res.getAsStream();
					// The stream is closed even if copying to the response fails.
					try {
						Utility.copyStream(in, resp.getOutputStream());
					} finally {
						in.close();
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * 判断指定的扩展名是否需要忽略来自web目录的处理.
	 */
	private static boolean isIgnoreExt(String ext) {
		return ("jsp".equalsIgnoreCase(ext) || "epg".equalsIgnoreCase(ext));
	}

	/**
	 * 检查某个路径下的资源是否有自定义的处理对象, 若有的话, 则使用此处理对象来处理.
	 *
	 * @return  已处理资源请求时返回true, 否则返回false
	 */
	private static boolean checkResourceHandler(String path, IEmapApp app, final AppData data, final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		boolean result = false;
		// Only AbstractContainer apps can supply resource handlers.
		if (app instanceof AbstractContainer) {
			final IResourceHandler handler = ((AbstractContainer) app).getResourceHandler(path);
			if (handler != null) {
				// Environment data for the app is set up before the handler runs inside it.
				EnvironmentInfo.initEnvData(data, app, null);
				AppManager.call(app, new IAppCallback<Void>() {
					@Override
					public Void invoke() throws ServletException, IOException {
						if (checkLastModified(req, resp, handler.getLastModified())) {
							handler.service(req, resp);
						}
						return null;
					}
				});
				// True as soon as a handler exists, including when a 304 replaced the handler
				// call.
				result = true;
			}
		}
		return result;
	}

	/**
	 * 检查是否修改过,若未修改, 则发送 HttpServletResponse.SC_NOT_MODIFIED.
	 *
	 * @param lastModified  检查的修改时间
	 * @return  资源已经发生了变化或不需要检查时返回true, 否则返回false
	 */
	public static boolean checkLastModified(HttpServletRequest req, HttpServletResponse resp, long lastModified) {
		boolean result = true;
		// Only GET requests with a known lastModified (not -1) are checked; anything else returns
		// true.
		if (lastModified != -1 && EmapFilter.METHOD_GET.equalsIgnoreCase(req.getMethod())) {
			// getDateHeader returns -1 when the header is absent, which is below any non-negative
			// lastModified, so the resource is sent.
			long ifModifiedSince = req.getDateHeader(EmapFilter.HEADER_IFMODSINCE);
			// lastModified is cut to whole seconds because HTTP dates carry no milliseconds. With
			// lastModified 5750 and If-Modified-Since 5000, 5000 < 5000 is false, so 304 is sent.
			if (ifModifiedSince < lastModified / 1000 * 1000) {
				// Last-Modified is set only if the response lacks it and the value is
				// non-negative.
				if (!resp.containsHeader(EmapFilter.HEADER_LASTMOD) && lastModified >= 0) {
					resp.setDateHeader(EmapFilter.HEADER_LASTMOD, lastModified);
				}
			} else {
				resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				result = false;
			}
		}
		return result;
	}

	/**
	 * Exact request paths for which checkNeedLog always turns logging off.
	 */
	private static Map<String, Boolean> ignoreLogPaths = new HashMap<String, Boolean>();

	static {
		ignoreLogPaths.put("/sys/emapConsole/showLog.do", Boolean.TRUE);
		ignoreLogPaths.put("/eterna/showLog.jsp", Boolean.TRUE);
		ignoreLogPaths.put("/eterna/setting.jsp", Boolean.TRUE);
		ignoreLogPaths.put("/eterna/config.jsp", Boolean.TRUE);
	}

	/**
	 * 整理系统的请求信息，通过这个将多个用到请求信息的方法更好的结合起来.
	 */
	static CurrentInfo initCurrentInfo(HttpServletRequest req, String path) {
		// For paths under /code/, the Referer is used when one is present, so the CurrentInfo
		// reflects the referring page; otherwise the path itself is used.
		if (path.startsWith("/code/")) {
			String ref = EmapContext.getRequestReferer(req);
			if (ref != null) {
				return CurrentInfo.create(ref, true);
			}
		}
		return CurrentInfo.create(path, true);
	}

	/**
	 * 获取所有超过阀值的时间段.
	 */
	public static Object[] getOverGaps() {
		// execTimeInfo is the same monitor that addTime synchronizes on, so the copied array is
		// consistent.
		synchronized (execTimeInfo) {
			return execTimeInfo.overGaps.toArray();
		}
	}

	/**
	 * 获取最大的时间段.
	 */
	public static Object[] getMaxTimes() {
		synchronized (execTimeInfo) {
			return execTimeInfo.maxTimes.toArray();
		}
	}

	/**
	 * 获取当前执行时间数据的信息.
	 */
	public static String getExecTimeInfo() {
		StringAppender buf = StringTool.createStringAppender();
		buf.append("minTime:").append(execTimeInfo.minTime);
		buf.append(", maxTime:").append(execTimeInfo.maxTime);
		// Rounds to three decimals: 12.34567 becomes 12346 / 1000.0 = 12.346.
		double avgTime = Math.round((execTimeInfo.avgTime * 1000)) / 1000.0;
		buf.append(", avgTime:").append(avgTime);
		buf.append(", execCount:").append(execTimeInfo.execCount);
		buf.append(", overGapCount:").append(execTimeInfo.overGapCount);
		return buf.toString();
	}

	/**
	 * One statistics object shared by all requests and all filter instances.
	 */
	private static ExecTimeInfo execTimeInfo = new ExecTimeInfo();

}
