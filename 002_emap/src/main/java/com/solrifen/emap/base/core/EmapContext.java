/*
 * Holds the platform's process-wide settings and request helpers as static state: a static block
 * binds the @Config-annotated fields and setters from configuration, initServletContext and
 * setApplicationContext store the servlet and Spring contexts once at startup, and the getters
 * read them afterwards. Request helpers work out response content types, error codes and messages
 * for a thrown error, and request paths with the context path removed. getRealRequestURI caches
 * its result in a request attribute, so later calls for the same request reuse it.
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

/**
 * Emap平台的系统环境.
 */
public class EmapContext {

    /**
     * 默认的mime类型<code>text/html</code>.
     */
    public static final String DEFAULT_MIME_TYPE = "text/html";

    /**
     * javascript类型:<code>text/javascript</code>.
     */
    public static final String JAVASCRIPT_MIME_TYPE = "text/javascript";

    /**
     * JSON的mime类型:<code>application/json</code>.
     */
    public static final String JSON_MIME_TYPE = "application/json";

    /**
     * 默认的学校ID,为<code>solrifen</code>.
     */
    public static final String DEFAULT_SCHOOL_ID = "solrifen";

    /**
     * 获取请求的来源的标识符.
     */
    public static final String REFERER_FLAG = "Referer";

    /**
     * 用于标识语言的key.
     */
    public static final String LANGUAGE_FLAG = "EMAP_LANG";

    /**
     * 真实URI存放在属性中的标识符.
     */
    private static final String REAL_REQ_URI_FLAG = "_emap.realReqURI";

    /**
     * MVC约定错误码的键.
     */
    public static final String ATTR_CODE_FLAG = "_emapCode";

    /**
     * 定义系统错误码的前缀
     */
    public static final String ERROR_CODE_PREFIX = "#E";

    /**
     * SOCKET错误的错误码
     */
    public static final String EC_SOCKET_OTHER = "#E2140500091";

    /**
     * 运行时错误的默认错误码
     */
    public static final String EC_RUNTIME_OTHER = "#E2140600091";

    /**
     * 应用部署的名称
     */
    public static final String WAR_NAME = EmapTool.getProperty(EmapTool.EMAP_CONTEXT_NAME_FLAG, "DEFAULT");

    /**
     * Null until initServletContext runs; getServletContext and getContextPath simply return
     * whatever has been stored.
     */
    private static ServletContext servletContext;
    private static String contextPath;

    /**
     * Emap平台框架的版本.
     */
    private static String version = "1.9.0.B200";

    /**
     * 学校ID.
     */
    @Config(name = "solrifen.schoolId", description = "学校编号")
    private static String schoolId = "solrifen";

    /**
     * 集群部署标记.
     */
    @Config(name = "context.cluster", description = "是否为集群部署")
    private static boolean cluster;

    /**
     * 是否为调试模式.
     */
    @Config(name = "context.debug", description = "是否为调试模式")
    private static boolean debug;

    /**
     * 是否为单体系统标记
     */
    @Config(name = "solrifen.singleSystem", description = "是否为单体系统")
    private static boolean singleSystem;

    /**
     * 管理员用户名.
     */
    @Config(name = "context.managerUser", description = "可对系统环境进行管理的用户名")
    private static String managerUser = "admin";

    /**
     * 是否运行在campusphere中的标记.
     */
    @Config(name = "context.campusphere", description = "是否运行在campusphere生态中")
    private static boolean inCampusphere;

    /**
     * 是否需要权限检查.
     */
    @Config(name = "context.checkMetaPermission", description = "是否需要在获取模型时检查权限")
    private static boolean checkMetaPermission = true;

    /**
     * 多外语标记.
     */
    @Config(name = "emap.multiForeign", description = "是否为多个外语")
    private static boolean multiForeign;

    /**
     * 应用是否放在同一个共享盘标志.
     */
    @Config(name = "context.shareAppBase", description = "应用的部署目录是否在同一个共享盘中")
    private static boolean shareAppBase;

    /**
     * 平台默认的字符集.
     */
    @Config(name = "context.charset", description = "默认的字符集")
    private static String defaultCharset = "UTF-8";

    /**
     * 是否使用默认的charset,默认为<code>true</code>.
     */
    @Config(name = "context.useDefaultCharset", description = "是否强制使用默认的字符集", defaultValue = "1")
    private static boolean useDefaultCharset;

    /**
     * 主页的地址.
     */
    @Config(name = "context.mainPath", description = "首页的地址")
    private static String mainPath;

    /**
     * 出错页面的地址.
     */
    @Config(name = "context.errorPath", description = "出错页面的地址")
    private static String errorPath;

    /**
     * 页面未找到的提示信息地址.
     */
    @Config(name = "context.notFoundPath", description = "页面未找到的提示信息地址")
    private static String notFoundPath;

    /**
     * 静态资源的根路径.
     */
    private static String staticResRoot = "http://res.example";

    /**
     * 返回json的结果时的mime类型.
     */
    private static String jsonMimeType = JSON_MIME_TYPE;

    /**
     * 页面的扩展.
     */
    public static final String PAGE_EXT = ".do";

    /**
     * Spring的环境对象.
     */
    private static ApplicationContext springContext = null;

    private EmapContext() {}

    static {
        // Static initializers run in textual order, so the defaults assigned above (schoolId,
        // managerUser, defaultCharset and so on) are already in place and bound configuration
        // values replace them. EmapTool.bindConfig() resolves its caller to this class, so this
        // class's fields and setters are the ones bound.
        EmapTool.bindConfig();
    }

    /**
     * 获取emap框架的版本.
     */
    public static String getVersion() {
        return version;
    }

    /**
     * 获取emap框架核心的版本.
     */
    public static String getCoreVersion() {
        return BaseEnv.getCoreVersion();
    }

    /**
     * 获取学校ID.
     */
    public static String getSchoolId() {
        return schoolId;
    }

    /**
     * 获取主页的地址.
     */
    public static String getMainPath() {
        return mainPath;
    }

    /**
     * 获取错误页面的地址.
     */
    public static String getErrorPath() {
        return errorPath;
    }

    /**
     * 获取页面未找到的提示信息地址
     */
    public static String getNotFoundPath() {
        return notFoundPath;
    }

    /**
     * 判断当前用户是否为管理员.
     */
    public static boolean isManagerUser() {
        // In debug mode every caller counts as a manager, even with no logged-in user.
        if (debug) {
            return true;
        }
        IUser user = AuthTool.currentUser();
        if (user == null) {
            return false;
        }
        // A user qualifies either through its own admin flag or by a user ID equal to the
        // configured managerUser. Calling equals on managerUser means a null user ID just gives
        // false.
        return user.isAdmin() || managerUser.equals(user.getUserId());
    }

    /**
     * 当前环境是否为调试模式.
     */
    public static boolean isDebug() {
        return debug;
    }

    /**
     * 是否为测试模式.
     */
    public static boolean isTestMode() {
        return EmapEngine.isTestMode();
    }

    /**
     * 当前环境是否为单体系统
     */
    public static boolean isSingleSystem() {
        return singleSystem;
    }

    /**
     * 当前环境是否为集群部署.
     */
    public static boolean isCluster() {
        return cluster;
    }

    /**
     * 是否运行在campusphere生态中.
     */
    public static boolean isInCampusphere() {
        return inCampusphere;
    }

    /**
     * 是否需要在获取模型的元数据时检查权限.
     */
    public static boolean isCheckMetaPermission() {
        return checkMetaPermission;
    }

    /**
     * 是否为多个外语.
     */
    public static boolean isMultiForeign() {
        return multiForeign;
    }

    /**
     * 应用是否放在同一个共享盘标志.
     */
    public static boolean isShareAppBase() {
        return shareAppBase;
    }

    /**
     * 获取默认的字符集.
     */
    public static String getDefaultCharset() {
        return defaultCharset;
    }

    /**
     * 获取静态资源的根路径.
     */
    public static String getStaticResourceRoot() {
        return staticResRoot;
    }

    /**
     * 设置静态资源的根路径.
     */
    @Config(name = "context.staticResource", description = "静态资源文件的根路径")
    static void setStaticResourceRoot(String path) {
        // An empty configured value is ignored, so the built-in default root stays in use.
        if (StringTool.isEmpty(path)) {
            return;
        }
        // A trailing slash is removed so callers can append paths that start with "/"; for example
        // "/static/" is stored as "/static".
        staticResRoot = StringTool.removeEnd(path, "/");
    }

    /**
     * 设置返回结果的字符集和mime类型.
     */
    public static void setResponseCharset(HttpServletRequest req,
            HttpServletResponse resp, String mimeType) {
        // When useDefaultCharset is off, the request's encoding is used, and it falls back to the
        // default when the request declares none. Example: flag off, no request encoding, null
        // mimeType gives "text/html; charset=UTF-8" with the stock default.
        String charset = (useDefaultCharset ? defaultCharset : req.getCharacterEncoding());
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

    /**
     * 获取返回JSON结果的mime类型.
     */
    public static String getJsonMimeType() {
        return jsonMimeType;
    }

    /**
     * 设置返回JSON结果的mime类型.
     */
    @Config(name = "context.json.mimeType", description = "返回JSON时的mime类型")
    static void setJsonMimeType(String mimeType) {
        // An empty value is ignored and the application/json default is kept.
        if (StringTool.isEmpty(mimeType)) {
            return;
        }
        jsonMimeType = mimeType;
    }

    /**
     * 获取错误的编码信息.
     */
    public static String getErrorCode(HttpServletRequest req, Throwable err, StringRef msg) {
        // An error code embedded at the start of the message wins over every other source. For
        // "#E2140600019 Not found config [x]." the code is "#E2140600019" and msg becomes "Not
        // found config [x].", because substring skips the code plus the one space after it; a
        // message that is only the code gives an empty msg. SQLExceptions report the driver's
        // numeric code instead. msg must be non-null because it is always written.
        String errCode = findErrorCodeFromMsg(err);
        if (errCode != null) {
            if (err instanceof SQLException) {
                msg.setString("S_CODE: " + ((SQLException) err).getErrorCode());
            } else {
                String errMsg = err.getMessage();
                // 错误码之后可能没有描述信息
                msg.setString(errMsg.length() > errCode.length() ? errMsg.substring(errCode.length() + 1) : "");
            }
            return errCode;
        }
        if (err instanceof SQLException) {
            msg.setString("S_CODE: " + ((SQLException) err).getErrorCode());
        } else {
            msg.setString(ExceptionWrapper.makeMessage(err));
        }
        // With no code in the message, a code stored on the request under ATTR_CODE_FLAG is used,
        // and then one chosen from the error's type.
        Object rErrCode = req.getAttribute(ATTR_CODE_FLAG);
        return (rErrCode == null ? makeErrorCodeByType(err) : String.valueOf(rErrCode));
    }

    private static String findErrorCodeFromMsg(Throwable err) {
        String msg = err.getMessage();
        // A code is the token before the first space: the "#E" prefix followed by 5 to 12 decimal
        // digits. "#E12345 x" yields "#E12345"; "#E1234" (too short) and "#E12A45" (non-digit)
        // yield null.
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

    private static String makeErrorCodeByType(Throwable err) {
        String errCode;
        // SQLException is tested before SocketException and a generic fallback, so database and
        // network failures each get their own fixed code and everything else gets
        // EC_RUNTIME_OTHER.
        if (err instanceof SQLException) {
            errCode = "#E2140200091";
        } else if (err instanceof SocketException) {
            errCode = EC_SOCKET_OTHER;
        } else {
            errCode = EC_RUNTIME_OTHER;
        }
        return errCode;
    }

    /**
     * 检查并删除路径中的contextPath值. 如果全等于contextPath会返回空字符串.
     */
    public static String checkAndRemoveContextPath(HttpServletRequest req,
            String path) {
        // Empty paths and root deployments (empty context path) are returned unchanged. Otherwise
        // the leading context path is removed; with context "/app", "/app/a.do" becomes "/a.do".
        if (StringTool.isEmpty(path)) {
            return path;
        }
        String cPath = req.getContextPath();
        if (StringTool.isEmpty(cPath)) {
            return path;
        }
        return StringTool.removeBegin(path, cPath);
    }

    /**
     * 获取请求的来源.
     */
    public static String getRequestReferer(HttpServletRequest req) {
        // The path starts at the first '/' after "://" and ends before the last '?'. With context
        // "/app", a Referer whose path part is "/app/p.do?a=1" gives "/p.do". Null is returned
        // when the header is absent, has no "://", or has no path after the host.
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
     * 判断是否对返回的内容进行压缩
     */
    public static boolean isMin(HttpServletRequest req) {
        // Only the exact parameter value "1" turns this on; a missing parameter or any other value
        // means false.
        return "1".equals(req.getParameter("min"));
    }

    /**
     * 获取真实的请求路径.
     */
    public static String getRealRequestURI(HttpServletRequest req) {
        // Computed once per request and stored as a request attribute, so later calls return the
        // cached value.
        String r = (String) req.getAttribute(REAL_REQ_URI_FLAG);
        if (r == null) {
            String uri = req.getRequestURI();
            String contextPath = req.getContextPath();
            if (uri.startsWith(contextPath)) {
                int len = contextPath.length();
                // The context path is stripped only when a '/' follows it. With context "/app",
                // "/app/a.do" becomes "/a.do", while "/appx/a.do" and a bare "/app" are kept
                // whole. For the root context "" the check sees the URI's leading '/' and returns
                // the URI unchanged.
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

    /**
     * 获取当的context-path
     */
    public static String getContextPath() {
        return contextPath;
    }

    /**
     * 获取servlet的环境对象.
     */
    public static ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * 初始化servlet的环境对象.
     */
    static void initServletContext(ServletContext context) {
        // Called once at startup; it also fixes contextPath for the static getContextPath().
        EmapContext.servletContext = context;
        EmapContext.contextPath = context.getContextPath();

        // 读取lib目录中的版本文件
        File file = new File(new File(BaseEnv.getBaseDirectory(), "lib"), ".VERSION");
        // The version file is optional; without it the built-in version string is kept.
        if (file.isFile()) {
            readVersionFile(file);
        }
    }

    /**
     * The first line of the UTF-8 file becomes the version. Any failure is only logged, and
     * version keeps its previous value.
     */
    private static void readVersionFile(File file) {
        try {
            InputStream stream = new FileInputStream(file);
            String[] arr = StringTool.separateString(StringTool.toString(stream, "UTF-8"), "\n", true);
            stream.close();
            version = arr[0]; // 版本号
        } catch (Exception ex) {
            EmapTool.getLog().error("Error in read version file [" + file + "].", ex);
        }
    }

    /**
     * 获取Spring的环境对象.
     */
    public static ApplicationContext getApplicationContext() {
        // The field is read once into a local so that the null check and the returned value refer
        // to the same read. Calling this before setApplicationContext throws the
        // NullPointerException below.
        ApplicationContext tmp = EmapContext.springContext;
        if (tmp == null) {
            throw new NullPointerException("System hasn't initialized, the spring isn't exists.");
        }
        return tmp;
    }

    /**
     * 设置Spring的根上下文.
     */
    static void setApplicationContext(ApplicationContext applicationContext) {
        EmapContext.springContext = applicationContext;
    }

}
