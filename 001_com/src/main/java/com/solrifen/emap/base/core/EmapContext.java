/*
 * Holds process-wide static settings and request helpers. The static block runs
 * EmapTool.bindConfig when the class first initializes, before any accessor returns.
 * initServletContext later stores the servlet context and context path and may replace the
 * version. setApplicationContext supplies the Spring context that getApplicationContext requires.
 * The request helpers build content types with a charset, error codes with messages, referer paths
 * and the request URI without its context path. The URI is cached in a request attribute.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.core.BaseEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.ApplicationContext;

import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.ref.StringRef;

public class EmapContext {

	private EmapContext() {
	}

	public static final String DEFAULT_MIME_TYPE       = "text/html";
	public static final String JAVASCRIPT_MIME_TYPE    = "text/javascript";
	public static final String JSON_MIME_TYPE          = "application/json";
	public static final String DEFAULT_SCHOOL_ID       = "solrifen";
	public static final String REFERER_FLAG            = "Referer";
	public static final String LANGUAGE_FLAG           = "EMAP_LANG";
	private static final String REAL_REQ_URI_FLAG      = "_emap.realReqURI";
	public static final String ATTR_CODE_FLAG          = "_emapCode";
	public static final String ERROR_CODE_PREFIX       = "#E";
	public static final String EC_SOCKET_OTHER         = ERROR_CODE_PREFIX + 2140500091;
	public static final String EC_RUNTIME_OTHER        = ERROR_CODE_PREFIX + 2140600091;
	/**
	 * Static initializers run in textual order, so this lookup happens before the bindConfig call
	 * below.
	 */
	public static final String WAR_NAME = EmapTool.getProperty("emap.context.name", "DEFAULT");
	private static ServletContext servletContext;
	private static String contextPath;
	private static String version = "1.9.0.B200";
	@Config(name = "solrifen.schoolId", description = "学校编号")
	private static String schoolId = DEFAULT_SCHOOL_ID;
	@Config(name = "context.cluster", description = "是否为集群部署")
	private static boolean cluster;
	@Config(name = "context.debug", description = "是否为调试模式")
	private static boolean debug;
	@Config(name = "solrifen.singleSystem", description = "是否为单体系统")
	private static boolean singleSystem;
	@Config(name = "context.managerUser", description = "可对系统环境进行管理的用户名")
	private static String managerUser = "admin";
	@Config(name = "context.campusphere", description = "是否运行在campusphere生态中")
	private static boolean inCampusphere;
	@Config(name = "context.checkMetaPermission", description = "是否需要在获取模型时检查权限")
	private static boolean checkMetaPermission = true;
	@Config(name = "context.needModelParam", description = "是否需要模型的参数字段")
	private static boolean needModelParam;
	@Config(name = "emap.multiForeign", description = "是否为多个外语")
	private static boolean multiForeign;
	@Config(name = "context.shareAppBase", description = "应用的部署目录是否在同一个共享盘中")
	private static boolean shareAppBase;
	@Config(name = "context.charset", description = "默认的字符集")
	private static String defaultCharset = "UTF-8";
	@Config(name = "context.useDefaultCharset", description = "是否强制使用默认的字符集", defaultValue = "1")
	private static boolean useDefaultCharset;
	@Config(name = "context.mainPath", description = "首页的地址")
	private static String mainPath;
	@Config(name = "context.errorPath", description = "出错页面的地址")
	private static String errorPath;
	@Config(name = "context.notFoundPath", description = "页面未找到的提示信息地址")
	private static String notFoundPath;
	/**
	 * Changed only through setStaticResourceRoot, which stores the value without a trailing slash.
	 */
	private static String staticResRoot = "http://res.example";
	private static String jsonMimeType = JSON_MIME_TYPE;

	static {
		EmapTool.bindConfig();
	}

	public static String getVersion() {
		return version;
	}

	public static String getCoreVersion() {
		return BaseEnv.getCoreVersion();
	}

	public static String getSchoolId() {
		return schoolId;
	}

	public static String getMainPath() {
		return mainPath;
	}

	public static String getErrorPath() {
		return errorPath;
	}

	public static String getNotFoundPath() {
		return notFoundPath;
	}

	public static boolean isManagerUser() {
		// In debug mode everyone counts as a manager, even with no logged-in user.
		if (debug) {
			return true;
		}
		IUser user = AuthTool.currentUser();
		if (user == null) {
			return false;
		}
		// An admin, or a user whose id equals the configured managerUser, qualifies.
		return user.isAdmin() || managerUser.equals(user.getUserId());
	}

	public static boolean isDebug() {
		return debug;
	}

	public static boolean isTestMode() {
		return EmapEngine.isTestMode();
	}

	public static boolean isSingleSystem() {
		return singleSystem;
	}

	public static boolean isCluster() {
		return cluster;
	}

	public static boolean isInCampusphere() {
		return inCampusphere;
	}

	public static boolean isCheckMetaPermission() {
		return checkMetaPermission;
	}

	public static boolean isNeedModelParam() {
		return needModelParam;
	}

	public static boolean isMultiForeign() {
		return multiForeign;
	}

	public static boolean isShareAppBase() {
		return shareAppBase;
	}

	public static String getDefaultCharset() {
		return defaultCharset;
	}

	public static String getStaticResourceRoot() {
		return staticResRoot;
	}

	@Config(name = "context.staticResource", description = "静态资源文件的根路径")
	static void setStaticResourceRoot(String path) {
		// Empty input keeps the current root. Otherwise a trailing '/' is removed, so "/res/" is
		// stored as "/res".
		if (!StringTool.isEmpty(path)) {
			staticResRoot = StringTool.removeEnd(path, "/");
		}
	}

	/**
	 * 设置响应的字符集.
	 */
	public static void setResponseCharset(HttpServletRequest req, HttpServletResponse resp, String mimeType) {
		// With useDefaultCharset on, the request encoding is ignored. Otherwise it is used when
		// present. For example: not forced, no request encoding, default UTF-8 and an empty
		// mimeType give "text/html; charset=UTF-8".
		String charset = useDefaultCharset ? defaultCharset : req.getCharacterEncoding();
		if (charset == null) {
			charset = defaultCharset;
		}
		String suffix = "; charset=".concat(charset);
		if (StringTool.isEmpty(mimeType)) {
			resp.setContentType(DEFAULT_MIME_TYPE.concat(suffix));
		} else {
			resp.setContentType(mimeType.concat(suffix));
		}
	}

	public static String getJsonMimeType() {
		return jsonMimeType;
	}

	@Config(name = "context.json.mimeType", description = "返回JSON时的mime类型")
	static void setJsonMimeType(String mimeType) {
		// An empty value keeps the current JSON mime type.
		if (!StringTool.isEmpty(mimeType)) {
			jsonMimeType = mimeType;
		}
	}

	/**
	 * 根据Exception获取错误码.
	 */
	public static String getErrorCode(HttpServletRequest req, Throwable err, StringRef msg) {
		// A code embedded at the start of the message wins. In that case msg gets the text after
		// the code and one separator, or the vendor error code for an SQLException.
		String errCode = findErrorCodeFromMsg(err);
		if (errCode != null) {
			if (err instanceof SQLException) {
				msg.setString("S_CODE: " + ((SQLException) err).getErrorCode());
			} else {
				String errMsg = err.getMessage();
				// For example, the message "#E123456 bad input" yields code "#E123456" and msg
				// "bad input". A message that is only the code gives an empty msg.
				msg.setString(errMsg.length() > errCode.length() ? errMsg.substring(errCode.length() + 1) : "");
			}
			return errCode;
		}

		if (err instanceof SQLException) {
			msg.setString("S_CODE: " + ((SQLException) err).getErrorCode());
		} else {
			msg.setString(ExceptionWrapper.makeMessage(err));
		}
		// Without an embedded code, a code stored earlier in the request attribute takes
		// precedence over one derived from the exception type.
		Object rErrCode = req.getAttribute(ATTR_CODE_FLAG);
		if (rErrCode == null) {
			return makeErrorCodeByType(err);
		} else {
			return String.valueOf(rErrCode);
		}
	}

	/**
	 * 尝试从异常消息中找出错误码.
	 */
	private static String findErrorCodeFromMsg(Throwable err) {
		String msg = err.getMessage();
		// Only the first space-delimited token is examined. It must be the prefix followed by 5 to
		// 12 digits. "#E1234 x" fails with four digits, while "#E123456789" passes.
		if (msg == null || !msg.startsWith(ERROR_CODE_PREFIX)) {
			return null;
		}
		int index = msg.indexOf(' ');
		if (index != -1) {
			msg = msg.substring(0, index);
		}
		int len = msg.length();
		int prefixLen = ERROR_CODE_PREFIX.length();
		if (len < prefixLen + 5 || len > prefixLen + 12) {
			return null;
		}
		for (int i = prefixLen; i < len; i++) {
			char c = msg.charAt(i);
			if (c < '0' || c > '9') {
				return null;
			}
		}
		return msg;
	}

	/**
	 * 根据异常类型生成错误码.
	 */
	private static String makeErrorCodeByType(Throwable err) {
		String errCode;
		// SQL errors, socket errors and everything else each map to their own fixed code.
		if (err instanceof SQLException) {
			errCode = ERROR_CODE_PREFIX + 2140200091;
		} else if (err instanceof SocketException) {
			errCode = EC_SOCKET_OTHER;
		} else {
			errCode = EC_RUNTIME_OTHER;
		}
		return errCode;
	}

	public static String checkAndRemoveContextPath(HttpServletRequest req, String path) {
		// An empty path or an empty context path returns the input unchanged. Otherwise
		// StringTool.removeBegin strips the context path from the front.
		if (StringTool.isEmpty(path)) {
			return path;
		}
		String cPath = req.getContextPath();
		if (StringTool.isEmpty(cPath)) {
			return path;
		}
		return StringTool.removeBegin(path, cPath);
	}

	public static String getRequestReferer(HttpServletRequest req) {
		String ref = req.getHeader(REFERER_FLAG);
		if (ref != null) {
			int index = ref.indexOf("://");
			if (index != -1) {
				int begin = ref.indexOf('/', index + 3);
				if (begin != -1) {
					int end = ref.lastIndexOf('?');
					if (end == -1) {
						end = ref.length();
					}
					return checkAndRemoveContextPath(req, ref.substring(begin, end));
				}
			}
		}
		return null;
	}

	/**
	 * 判断是否请求最小化的页面资源.
	 */
	public static boolean isMin(HttpServletRequest req) {
		return "1".equals(req.getParameter("min"));
	}

	/**
	 * 获取实际请求的地址.
	 */
	public static String getRealRequestURI(HttpServletRequest req) {
		// The first result is stored in a request attribute, and later calls in the same request
		// return it. The context path is stripped only when a '/' follows it. With context "/app",
		// "/app/x" gives "/x", while "/appx" or "/app" stays whole.
		String r = (String) req.getAttribute(REAL_REQ_URI_FLAG);
		if (r == null) {
			String uri = req.getRequestURI();
			String contextPath = req.getContextPath();
			if (uri.startsWith(contextPath)) {
				int len = contextPath.length();
				if (uri.length() > len && uri.charAt(len) == '/') {
					r = uri.substring(len);
					req.setAttribute(REAL_REQ_URI_FLAG, r);
					return r;
				}
			}
			r = uri;
			req.setAttribute(REAL_REQ_URI_FLAG, r);
		}
		return r;
	}

	public static String getContextPath() {
		return contextPath;
	}

	public static ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * Called from EmapBaseImpl.init. When lib/.VERSION exists under the base directory, its first
	 * line replaces version.
	 */
	static void initServletContext(ServletContext context) {
		servletContext = context;
		contextPath = context.getContextPath();

		File file = new File(new File(BaseEnv.getBaseDirectory(), "lib"), ".VERSION");
		if (file.isFile()) {
			readVersionFile(file);
		}
	}

	private static void readVersionFile(File file) {
		try {
			InputStream stream = new FileInputStream(file);
			String[] arr = StringTool.separateString(
					StringTool.toString(stream, "UTF-8"), "\n", true);
			stream.close();
			// Only the first line is kept. Read failures are logged and leave the previous version
			// in place.
			version = arr[0];
		} catch (Exception ex) {
			EmapTool.getLog().error("Error in read version file [" + file + "].", ex);
		}
	}

	public static final String PAGE_EXT = ".do";

	private static ApplicationContext springContext = null;

	/**
	 * Throws NullPointerException until setApplicationContext has supplied a context.
	 */
	public static ApplicationContext getApplicationContext() {
		ApplicationContext tmp = springContext;
		if (tmp == null) {
			throw new NullPointerException("System hasn't initialized, the spring isn't exists.");
		}
		return tmp;
	}

	static void setApplicationContext(ApplicationContext applicationContext) {
		springContext = applicationContext;
	}
}
