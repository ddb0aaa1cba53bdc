/*
 * Serves as the Emap engine's entry filter: requests arriving before the engine has initialized
 * are forwarded to a wait page, and HTTP requests after that are wrapped and stored in the current
 * AppData before anything else runs. Each request then passes through beginChain for timing and
 * optional call logging, and doFilter0 routes it to an app controller inside AppManager.call, to
 * an app resource handler or web resource, or on down the chain. Any throwable is unwrapped and
 * rendered as JSON for AJAX requests or through the error JSP otherwise, and endChain always
 * records timing and releases the thread environment. Static helpers parse query strings, classify
 * content types, answer conditional GETs and report execution-time statistics.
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

/**
 * 一个Emap引擎配置的过滤器.
 */
public class EmapFilter implements Filter, ISysConst {

  private static final Logger LOG = EmapTool.createSlf4jLogger();

  /**
   * 当请求异常时返回的错误页面.
   */
  public static final String ERR_JSP = "/sys/error.jsp";
  /**
   * Target of a forward, not an include, used only while EmapEngine.hasInitialized() is false; no
   * wrapping, logging or timing happens for such requests.
   */
  public static final String WAIT_JSP = "/sys/wait.jsp";

  /**
   * AJAX请求的头名称.
   */
  public static final String AJAX_HEADER_NAME = "x-requested-with";

  /**
   * AJAX请求的头值.
   */
  public static final String AJAX_HEADER_VAULE = "XMLHttpRequest";

  /**
   * isFormEncoded matches this case-insensitively, either exactly or followed directly by ';' and
   * parameters.
   */
  public static final String FORM_ENCODED_VALUE = "application/x-www-form-urlencoded";

  /**
   * isMultipart compares this against the lowercased content type, so "Multipart/Form-Data" also
   * matches.
   */
  public static final String MULTIPART_PREFIX = "multipart/";

  public static final String REQUEST_URI = "_emap.requestURI";
  public static final String QUERY_STRING = "_emap.queryString";

  /**
   * 一个属性名, 用于标识Emap引擎在web控制台中只记录那个登录用户的日志.
   */
  public static final String ONLY_LOG_USER_FLAG = "emap.onlyLog.user";

  /**
   * 日志的ID: 当访问的页面出错时.
   */
  private static final String EC_ERROR_PAGE = "#E2140600022";

  /**
   * When true, endChain feeds each request's TimeItem into execTimeInfo, which the getter methods
   * at the end report on.
   */
  @Config(name = "emap.logExecTime", description = "是否需要记录页面的处理时间")
  private static boolean logExecTime;

  /**
   * Only affects AJAX errors: when true their JSON carries the exception class name; non-AJAX
   * error pages always get both the type and the exception.
   */
  @Config(name = "emap.ajax.showErrorType", description = "AJAX请求出错时是否需要显示错误类型")
  private static boolean showErrorType;

  /**
   * 在web控制台中只记录哪个登录用户的日志.
   */
  @Config(name = ONLY_LOG_USER_FLAG, description = "web控制台中只记录哪个登录用户的日志")
  private static String onlyLogUser;

  /**
   * Static, so the first init call across all filter instances creates it and binds config; later
   * init calls skip both steps.
   */
  private static DaoService daoService;
  /**
   * Set by init; doFilter places it in data.objs[2] and readAppRes uses its servlet context to
   * look up MIME types.
   */
  protected FilterConfig config;
  protected MultipartResolver multipartResolver;

  /**
   * Request and response header names used only by checkLastModified to answer conditional GETs.
   */
  private static final String HEADER_IFMODSINCE = "If-Modified-Since";
  private static final String HEADER_LASTMOD = "Last-Modified";

  /**
   * Compared with equalsIgnoreCase, so a lowercase "get" method is treated the same way.
   */
  private static final String METHOD_GET = "GET";

  /**
   * Emap引擎执行时间的信息.
   */
  private static ExecTimeInfo execTimeInfo = new ExecTimeInfo();

  /**
   * web控制台中的Emap引擎会忽略的路径.
   */
  private static Map<String, Boolean> ignoreLogPaths = new HashMap<String, Boolean>();
  static {
    // checkNeedLog matches the request path exactly against these keys and disables logging on a
    // hit; only containsKey is used, so the Boolean values carry no meaning.
    ignoreLogPaths.put("/sys/emapConsole/showLog.do", Boolean.TRUE);
    ignoreLogPaths.put("/eterna/showLog.jsp", Boolean.TRUE);
    ignoreLogPaths.put("/eterna/setting.jsp", Boolean.TRUE);
    ignoreLogPaths.put("/eterna/config.jsp", Boolean.TRUE);
  }

  public void init(FilterConfig filterConfig) {
    ServletContext context = filterConfig.getServletContext();

    if (daoService == null) {
      daoService = new DaoService();
      EmapTool.bindConfig();
    }
    // Built once per filter instance and handed to every RequestInfo so multipart requests can be
    // resolved.
    this.multipartResolver = new CommonsMultipartResolver(context);

    this.config = filterConfig;
  }

  public void doFilter(ServletRequest request, ServletResponse response,
                       FilterChain chain)
          throws IOException, ServletException {
    // Checked before AppData is touched, so requests during startup leave no log node and no
    // timing entry.
    if (!EmapEngine.hasInitialized()) {
      request.getRequestDispatcher(WAIT_JSP).forward(request, response);
      return;
    }

    AppData data = AppData.getCurrentData();

    // Non-HTTP requests skip the wrappers, logging and error handling completely and go straight
    // to the chain.
    if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
      data.objs[2] = this.config;
      // 在过滤器中使用的位置变量是8
      data.position = 8;
      data.export = null;
      // The response wrapper is built from the request wrapper, and both replace the raw objects
      // in data.objs[0] and data.objs[1], so later code reading AppData sees the wrappers.
      EmapRequestWrapper req = new EmapRequestWrapper((HttpServletRequest) request, data);
      EmapResponseWrapper resp = new EmapResponseWrapper(req, (HttpServletResponse) response);

      data.objs[0] = req;
      data.objs[1] = resp;
      data.contextRoot = req.getContextPath();

      // With a null chain the request is only wrapped: no logging, routing or endFilter cleanup
      // runs.
      if (chain != null) {
        Throwable err = null;
        try {
          // The same RequestInfo is used by beginChain's log check and by doFilter0, and both call
          // init on it.
          RequestInfo reqInfo = new RequestInfo(req, this.multipartResolver);
          this.beginChain(reqInfo, data);
          this.doFilter0(reqInfo, resp, data, chain);
        } catch (Throwable ex) {
          err = ex;
        } finally {
          // Runs on both success and failure, so timing, CurrentInfo cleanup and thread-env
          // release always happen; the original, not unwrapped, throwable is passed to
          // checkThrowable afterwards.
          this.endFilter(req, resp, err, data);
          if (err != null) {
            ExceptionWrapper.checkThrowable(err);
          }
        }
      }
    } else {
      chain.doFilter(request, response);
    }
  }

  private void doFilter0(RequestInfo reqInfo, HttpServletResponse resp,
                         AppData data, FilterChain chain)
          throws IOException, ServletException {
    // 初始化请求的相关信息
    reqInfo.init(data);
    // The wrapped request is used from here on.
    HttpServletRequest req = reqInfo.getRequest();

    // 请求的页面路径就是应用的控制器路径(如"/index.do")
    if (reqInfo.isPageExt()) {
      // 是对应用的请求
      IEmapApp app = reqInfo.getApp();
      // A controller path with no matching app is left to the rest of the chain, while an app that
      // exists but is invalid gets a 404 and a warning.
      if (app != null) {
        // 检查应用的有效性
        if (app.isValid()) {
          // The remaining chain runs inside the app's context through the callback rather than
          // being called directly.
          AppManager.call(app, false, new FilterChainCallback(chain, req, resp));
        } else {
          LOG.warn("The app [" + app.getName() + "] is invalid(" + app.getStatus() + ").");
          resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
      } else {
        chain.doFilter(req, resp);
      }
    } else {
      String path = reqInfo.getPath();
      // The extension is taken after the last dot of the whole path, e.g. "/app/img/logo.png"
      // gives "png"; paths with no dot go straight to the chain.
      int index = path.lastIndexOf('.');
      if (index != -1) {
        String ext = path.substring(index + 1);
        // A true result means the response was written or answered with 304, so the chain must not
        // run as well.
        if (this.readAppRes(path, ext, reqInfo.getInfo(), req, resp)) {
          return;
        }
      }
      chain.doFilter(req, resp);
    }
  }

  /**
   * 结束过滤器的操作.
   *
   * @param req   请求
   * @param resp  响应
   * @param err   异常
   * @param data  数据，执行完后会进行清理
   */
  private void endFilter(HttpServletRequest req, HttpServletResponse resp,
                         Throwable err, AppData data)
          throws IOException, ServletException {
    // 得到真实的error
    Throwable error = (err == null ? null : getRealError(err));
    // The finally block makes sure endChain runs even when writing the error response itself
    // throws.
    try {
      if (error != null) {
        this.endFilter0(req, resp, error, data);
      }
    } finally {
      this.endChain(data, error);
    }
  }

  private void endFilter0(HttpServletRequest req, HttpServletResponse resp,
                          Throwable error, AppData data)
          throws IOException, ServletException {
    // The same map becomes either the JSON body for AJAX calls or the errorInfo request attribute
    // read by the error JSP.
    Map<String, Object> rData = new HashMap<String, Object>();

    StringRef msg = new StringRef();
    // getErrorCode returns the code and fills msg through the StringRef, so msg is read only after
    // this call.
    rData.put("code", EmapContext.getErrorCode(req, error, msg));
    rData.put("logId", EnvironmentInfo.currentLogSeriesId(data));
    rData.put("msg", msg.getString());

    // Slot 13 of the AppData caches may hold an action flow stack, which is included only when
    // present.
    Object actionFlowStack = data.caches[13];
    if (actionFlowStack != null) {
      rData.put("actionFlowStack", actionFlowStack);
    }

    boolean ajaxFlag = isAJAX(req);
    // Result: a non-AJAX page gets "err" and "type"; AJAX gets "type" only when showErrorType is
    // set, otherwise neither.
    if (showErrorType || (!ajaxFlag)) {
      // 显示错误类型
      if (!ajaxFlag) {
        // 显示错误信息
        rData.put("err", error);
      }
      rData.put("type", error.getClass().getName());
    }
    if (ajaxFlag) { // 是AJAX请求
      // 设置数据格式
      EmapContext.setResponseCharset(req, resp, EmapContext.getJsonMimeType());
      // 将数据以JSON格式输出
      PlatformEnv.printAsJSON(resp.getWriter(), rData);
    } else {
      // 设置数据格式
      EmapContext.setResponseCharset(req, resp, "text/html");
      // The error JSP receives the failing URI and the data under the errorInfo attribute.
      rData.put("url", req.getRequestURI());
      req.setAttribute("errorInfo", rData);
      // 跳转到错误页面
      try {
        req.getRequestDispatcher(ERR_JSP).include(req, resp);
      } catch (Exception ex) {
        // If the error page itself fails, the failure is logged with the page error ID and the
        // client gets a bare 500.
        LOG.error(EC_ERROR_PAGE + " Show error page fail.", ex);
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }

  public void destroy() {
    // do nothing.
  }

  /**
   * 得到真实的错误.
   */
  private Throwable getRealError(Throwable err) {
    // Unwraps layers recursively, e.g. a ServletException wrapping an InvocationTargetException
    // wrapping an SQLException yields the SQLException; a wrapper whose cause is null is returned
    // itself.
    if ((err instanceof ServletException) || (err instanceof ExceptionWrapper)
            || (err instanceof InvocationTargetException)) {
      Throwable tmp = err.getCause();
      return (tmp == null ? err : this.getRealError(tmp));
    }
    return err;
  }

  /**
   * 解析一个请求字符串成查询参数, 具体可以参见javax.servlet.ServletRequest的getParameter等方法
   * 
   * @param queryString  要被解析的字符串
   * @param charset      编码格式
   * @return  一个Map, key为String, value为String[]
   */
  public static Map parseQueryString(String queryString, String charset)
          throws IOException {
    // Null or empty input returns Collections.emptyMap(), which cannot be modified, unlike the
    // HashMap returned otherwise.
    if (StringTool.isEmpty(queryString)) {
      return Collections.emptyMap();
    }
    String[] items = StringTool.separateString(queryString, "&");
    Map params = new HashMap();
    for (int i = 0; i < items.length; i++) {
      String item = items[i];
      // Skips the empty pieces that "a=1&&b=2" or a trailing '&' produce.
      if (item.length() == 0) {
        continue;
      }
      int index = item.indexOf('=');
      String key;
      String value;
      // A bare item such as "flag" maps to an empty string; only the first '=' splits, so "a=b=c"
      // gives key "a" and value "b=c".
      if (index == -1) {
        key = URLDecoder.decode(item, charset);
        value = "";
      } else {
        key = URLDecoder.decode(item.substring(0, index), charset);
        value = URLDecoder.decode(item.substring(index + 1), charset);
      }
      // 记录key是否已经存在
      String[] values = (String[]) params.get(key);
      if (values == null) {
        // 不存在
        params.put(key, new String[]{value});
      } else {
        // 已存在
        String[] newValues = new String[values.length + 1];
        // The new value goes in the last slot and the old values are copied in front of it.
        newValues[newValues.length - 1] = value;
        System.arraycopy(values, 0, newValues, 0, values.length);
        params.put(key, newValues);
      }
    }
    return params;
  }

  public static boolean isFormEncoded(HttpServletRequest request) {
    // GET always counts as form encoded, since its parameters come from the query string whatever
    // the content type is.
    if (METHOD_GET.equalsIgnoreCase(request.getMethod())) {
      return true;
    }
    String contentType = request.getContentType();
    if (StringTool.isEmpty(contentType)) {
      return false;
    }
    contentType = contentType.trim();
    // For "application/x-www-form-urlencoded; charset=UTF-8" the character after the prefix is
    // ';', so the result is true; a longer type such as "...urlencodedX" gives false.
    if (contentType.length() > FORM_ENCODED_VALUE.length()
            && FORM_ENCODED_VALUE.equalsIgnoreCase(
                    contentType.substring(0, FORM_ENCODED_VALUE.length()))) {
      return (';' == contentType.charAt(FORM_ENCODED_VALUE.length()));
    }
    return FORM_ENCODED_VALUE.equalsIgnoreCase(contentType);
  }

  public static boolean isMultipart(HttpServletRequest request) {
    // Only POST is considered; a multipart PUT returns false.
    if (!"post".equalsIgnoreCase(request.getMethod())) {
      return false;
    }
    String contentType = request.getContentType();
    return (contentType != null && contentType.toLowerCase().startsWith(MULTIPART_PREFIX));
  }

  /**
   * 判断请求是否AJAX请求.
   */
  public static boolean isAJAX(HttpServletRequest request) {
    // A missing header gives null, and equalsIgnoreCase(null) is false, so such requests are
    // treated as non-AJAX.
    return AJAX_HEADER_VAULE.equalsIgnoreCase(request.getHeader(AJAX_HEADER_NAME));
  }

  /**
   * 将一个模式规整化.
   * 
   * @param pattern  模式字符串
   * @return  规整化后的模式字符串
   */
  public static String parseGlobalPattern(String pattern) {
    if (pattern == null) {
      return null;
    }
    // "/index" becomes "/index.do", and "/index.do" is returned unchanged.
    return (pattern.endsWith(".do") ? pattern : pattern.concat(".do"));
  }

  /**
   * 根据请求初始化当前的应用信息.
   */
  static CurrentInfo initCurrentInfo(HttpServletRequest req, String path) {
    // Under "/code/" the app is resolved from the Referer header when one is present, falling back
    // to the request path otherwise.
    if (path.startsWith("/code/")) {
      // 对代码解析功能的支持
      String ref = EmapContext.getRequestReferer(req);
      if (ref != null) {
        return CurrentInfo.create(ref, true);
      }
    }
    return CurrentInfo.create(path, true);
  }

  /**
   *
   * @param uri  请求的URI
   * @param ext  URI的扩展名(不包含).)
   * @param info 当前应用的信息
   * @param req  请求
   * @param resp 响应
   * @return  返回True表示读取了资源
   */
  private boolean readAppRes(
          String uri, String ext, CurrentInfo info,
          HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException {
    // With no current info the root app is used.
    IEmapApp app = (info == null ? AppManager.getRootApp() : info.getApp());
    boolean result = false;
    // 应用存在且有效
    if (app != null && app.isValid()) {
      // A registered resource handler takes precedence over the app's web resources.
      if (checkResourceHandler(uri, app, req, resp)) {
        result = true;
      } else if (!"jsp".equalsIgnoreCase(ext)) { // 不处理jsp文件
        ConfigResource res = app.getWebRes(uri, app.getName());
        if (res != null) {
          // When unmodified, checkLastModified has already set 304, so no body is written, but
          // result is still true.
          if (checkLastModified(req, resp, res.getLastModified())) {
            String mType = config.getServletContext().getMimeType(uri);
            if (mType == null) {
              // Fallback when the servlet context knows no MIME type for the URI's extension.
              mType = "application/stream";
            }
            resp.setContentType(mType);
            InputStream in = res.getAsStream();
            // The stream is closed in finally even if copying to the client fails.
            try {
              Utility.copyStream(in, resp.getOutputStream());
            } finally {
              in.close();
            }
          }
          result = true;
        }
      }
    }
    return result;
  }

  /**
   *
   * @param path  资源的路径
   * @param app   应用
   * @param req   请求
   * @param resp  响应
   * @return  返回True表示处理了资源
   */
  private static boolean checkResourceHandler(String path, IEmapApp app,
                                              HttpServletRequest req, HttpServletResponse resp)
          throws ServletException, IOException {
    // Only AbstractContainer apps can supply resource handlers; any other app returns false.
    if (!(app instanceof AbstractContainer)) {
      return false;
    }
    AbstractContainer container = (AbstractContainer) app;
    IResourceHandler handler = container.getResourceHandler(path);
    if (handler != null) {
      // 在没有修改的情况下只响应HEADER
      if (checkLastModified(req, resp, handler.getLastModified())) {
        handler.service(req, resp);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * 判断是否需要写入内容.
   *
   * @return  如果返回true，需要写入内容
   */
  public static boolean checkLastModified(
          HttpServletRequest req, HttpServletResponse resp, long lastModified) {
    boolean result = true;
    // 支持在没有修改的情况下只响应HEADER
    if (lastModified == -1 || (!METHOD_GET.equalsIgnoreCase(req.getMethod()))) {
      return result;
    }
    long ifModifiedSince = req.getDateHeader(HEADER_IFMODSINCE);
    // lastModified is cut to whole seconds, matching HTTP date precision: with lastModified 1500
    // ms and If-Modified-Since 1000 ms, 1000 < 1000 is false, so 304 is sent. A missing header
    // reads as -1, so content is sent.
    if (ifModifiedSince < (lastModified / 1000 * 1000)) {
      // resource has been modified since last fetch, let the client have it
      if (!resp.containsHeader(HEADER_LASTMOD) && (lastModified >= 0)) {
        resp.setDateHeader(HEADER_LASTMOD, lastModified);
      }
    } else {
      resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      result = false;
    }
    return result;
  }

  /**
   * 在开始运行过滤器的filter方法前的操作.
   */
  protected void beginChain(RequestInfo reqInfo, AppData data)
          throws IOException, ServletException {
    // Created before the log check so that endChain always finds a TimeItem in slot 2 once this
    // method has run.
    data.caches[2] = new TimeItem();

    // The && order means checkNeedLog, which can disable logging, runs only when some log type is
    // active.
    if (data.getLogType() > 0 && checkNeedLog(reqInfo, data)) {
      HttpServletRequest req = reqInfo.getRequest();
      IEmapApp app = reqInfo.getApp();
      Element e = data.beginNode("call",
              (app == null ? null : app.getName()), null);
      e.addAttribute("logSeriesId",
              EnvironmentInfo.currentLogSeriesId(data));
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

      // Form-encoded requests log parsed parameters; any other type logs only the raw query string
      // as CDATA.
      if (reqInfo.isFormEncoded()) {
        Element params = e.addElement("params");
        AppDataLogExecute.printObject(params, req.getParameterMap());
      } else {
        Element params = e.addElement("query-string");
        params.addCDATA(req.getQueryString());
      }

      // 缓存日志的元素
      data.caches[15] = e;
    }
  }

  /**
   * 在运行完过滤器的filter方法结束时的操作.
   */
  protected void endChain(AppData data, Throwable err)
          throws IOException, ServletException {
    try {
      if (err != null) {
        // Business failures and IllegalArgumentException log at warn level; any other error is
        // also marked on the TimeItem before being logged as an error.
        if (onlyWarnLevel(err)) {
          LOG.warn("Error in EmapFilter.", err);
        } else {
          TimeItem.markExtError(data);
          LOG.error("Error in EmapFilter.", err);
        }
      }

      // Can be null when beginChain never ran, e.g. if the RequestInfo constructor threw;
      // Monitor.addAccess is still called with it.
      TimeItem time = (TimeItem) data.caches[2];
      // 处理配置中设置的是否统计页面执行时间
      if (logExecTime && time != null) {
        execTimeInfo.addTime(time);
      }
      Monitor.addAccess(time, data);
    } finally {
      // The finally block clears the per-request CurrentInfo and releases the thread environment
      // even if the statistics above throw.
      CurrentInfo.clearInfo();
      Element e = (Element) data.caches[15];
      EmapInitThread.releaseThreadEnv(data, e, err);
    }
  }

  /**
   * 根据参数判断当前请求的数据是否需要记录日志.
   */
  private static boolean checkNeedLog(RequestInfo reqInfo, AppData data)
          throws IOException {
    boolean result = true;
    // Reads the configured user once, so the empty check and the comparison use the same value.
    final String tmpUser = onlyLogUser;

    reqInfo.init(data);
    // Exact path match only; "/eterna/showLog.jsp?x" style variations depend on what getPath
    // returns.
    if (ignoreLogPaths.containsKey(reqInfo.getPath())) {
      // 当前请求不记录日志
      data.disableLog();
      result = false;
    } else if (!StringTool.isEmpty(tmpUser)) {
      IUser user;
      IEmapApp app = reqInfo.getApp();
      if (app != null) {
        // When an app is known, the current user is looked up inside that app's context; otherwise
        // it is looked up directly.
        user = (IUser) AppManager.call(app, false, new IAppCallback<IUser>() {
          public IUser invoke() {
            return AuthTool.currentUser(false, data);
          }
        });
      } else {
        user = AuthTool.currentUser(false, data);
      }
      // An anonymous request or any other user disables logging when a single user is configured.
      if ((user == null) || (!tmpUser.equals(user.getUserId()))) {
        data.disableLog();
        result = false;
      }
    }
    return result;
  }

  /**
   * 判断异常信息是可忽略的, 只打印warn级别的日志.
   *
   * @param err	异常
   * @return  如果返回true，只记录warn级别的日志
   */
  public static boolean onlyWarnLevel(Throwable err) {
    // Also decides whether endChain marks the TimeItem with an external error.
    return ((err instanceof IBusinessFail) || (err instanceof IllegalArgumentException));
  }

  /**
   * 得到Emap引擎执行页面超出限制时间的TimeItem列表.
   */
  public static Object[] getOverGaps() {
    // Locks execTimeInfo while copying, so callers receive a snapshot array rather than the live
    // list.
    synchronized (execTimeInfo) {
      return execTimeInfo.overGaps.toArray();
    }
  }

  /**
   * 得到Emap引擎执行时间最大的TimeItem列表.
   */
  public static Object[] getMaxTimes() {
    synchronized (execTimeInfo) {
      return execTimeInfo.maxTimes.toArray();
    }
  }

  /**
   * 得到Emap引擎执行的时间信息.
   */
  public static String getExecTimeInfo() {
    // Reads the statistic fields without taking the lock that the list getters use.
    StringAppender buf = StringTool.createStringAppender();
    buf.append("minTime:").append(execTimeInfo.minTime);
    buf.append(", maxTime:").append(execTimeInfo.maxTime);
    // Rounds the average to three decimals, e.g. 12.34567 -> 12346 / 1000 = 12.346.
    double avgTime = (double) (Math.round(execTimeInfo.avgTime * 1000)) / 1000;
    buf.append(", avgTime:").append(avgTime);
    buf.append(", execCount:").append(execTimeInfo.execCount);
    buf.append(", overGapCount:").append(execTimeInfo.overGapCount);
    return buf.toString();
  }

}
