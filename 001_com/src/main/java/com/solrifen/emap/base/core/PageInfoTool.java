/*
 * Builds and normalizes the URL paths of pages and apps, all rooted at the "/sys/<app>/" segment
 * in SYS_PREFIX, and looks up page objects. Path builders take the servlet context path from a
 * request given to them or bound to the current AppData, and the app name from the current app or
 * the page container. Page lookups go through AppManager and the app context, or through the
 * CurrentInfo bound to the thread. A second group of string helpers (getSysEndPos, findPage,
 * mergePath, checkAppPath) parses and rewrites such paths.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.mvc.CurrentInfo;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;
import com.solrifen.emap.pedestal.core.AppManager;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.ObjectRef;

/**
 * 页面相关的工具类.
 *
 */
@Service
public class PageInfoTool {

   private PageInfoTool() {
      // prevent new instance.
   }

   /**
    * 获取当前应用的path.
    */
   public static String getCurrentAppPath(HttpServletRequest req, String path) {
      // Result is context path, "/sys/<app>/" and the path without its leading '/', e.g. context
      // "/ctx", app "MyApp", path "/a/b.jsp" gives "/ctx/sys/MyApp/a/b.jsp"; a null request drops
      // the context part.
      StringAppender appPath = StringTool.createStringAppender(32);
      if (req != null) {
         appPath.append(req.getContextPath());
      }
      IEmapApp app = AppManager.currentApp();
      if ("ROOT" != app.getName()) {
         appPath.append(SYS_PREFIX).append(app.getName()).append('/');
      }
      // The leading '/' is dropped because the app segment already ends with '/'.
      if (!StringTool.isEmpty(path)) {
         appPath.append(path.charAt(0) == '/' ? path.substring(1) : path);
      }

      return appPath.toString();
   }

   /**
    * 获取页面path.
    */
   public static String getPagePath(PageContainer page, HttpServletRequest req) {
      StringAppender pagePath = StringTool.createStringAppender(32);
      if (req != null) {
         pagePath.append(req.getContextPath());
      }
      pagePath.append(SYS_PREFIX).append(page.getAppName()).append('/');

      String tmpId = page.getId();
      if (tmpId.lastIndexOf('/') == -1) {
         pagePath.append("*default").append('/');
      }
      return pagePath.append(tmpId).append(".do").toString();
   }

   /**
    * 将相对的页面资源路径定位成为一个绝对路径.
    */
   public static String locatePageRes(IEmapPage page, String res) {
      if (page == null || res == null) {
         return null;
      }
      StringAppender buf = StringTool.createStringAppender(32);
      PageContainer container = page.getContainer();

      buf.append(SYS_PREFIX).append(container.getAppName()).append('/');

      // Each '*' in the container id becomes a path separator, e.g. app "MyApp", id "biz*info",
      // res "img/a.png" gives "/sys/MyApp/biz/info/img/a.png".
      String path = container.getId();
      buf.append(path.replace('*', '/')).append('/').append(res);
      return buf.toString();
   }

   /**
    * 获取指定应用名称，模块名称，页面名称对应的页面.
    *
    * @param app
    *           指定的应用的名称
    * @param module
    *           指定的模块名称
    * @param page
    *           指定的页面名称
    * @return 如果没有找到指定的页面，则返回null
    */
   public static IEmapPage getPage(String app, String module, String page) {

      AppManager m = AppManager.getInstance();
      IEmapApp tmpApp = m.getApp(app);
      // An unknown app name falls back to the root app's context, but the page id is still built
      // from the name passed in.
      tmpApp = tmpApp == null ? AppManager.getRootApp() : tmpApp;
      IEmapAppContext context = tmpApp.getAppContext();
      String pageId = context.createPageId(app, module, page);
      PageContainer c = context.getPage(pageId);
      if (c == null && LOG.isWarnEnabled()) {
         LOG.warn("Not found page [" + pageId + "].");
      }
      return c == null ? null : (c.getPage());
   }

   /**
    * 获取当前的页面(当前线程中的).
    */
   public static IEmapPage getCurrentPage() {
      return getCurrentPage(null);
   }

   /**
    * 获取当前的页面(当前线程中的)，并且得到当前页面所在的应用.
    *
    * @param nowApp
    *           用于保存页面所对应的应用的对象
    */
   public static IEmapPage getCurrentPage(ObjectRef nowApp) {
      CurrentInfo info = CurrentInfo.getInfo();
      if (info != null) {
         PageContainer page = info.getPage();
         if (page == null) {
            LOG.error("Not found current page, app [" + info.getAppName()
                  + "] module [" + info.getModuleName() + "] page ["
                  + info.getPageName() + "].");
            return null;
         }
         // nowApp is set only when the page belongs to another app than the request; otherwise it
         // keeps whatever it held.
         if (nowApp != null && page.getApp() != info.getApp()) {
            // 页面的应用与请求的应用不相同.
            nowApp.setObject(info.getApp());
         }
         return page.getPage();
      } else {
         LOG.error("Not found current info.");
         return null;
      }
   }

   /**
    * 获取当前页面的指定action.
    */
   public static IEmapPage.Action getPageAction(String action) {
      IEmapPage page = getCurrentPage();
      return page != null ? page.getAction(action) : null;
   }

   /**
    * 根据根路径，将一个不完整的页面路径补充完整，得到完整的页面路径.
    *
    * @param rootPath
    *           源页面路径
    * @param nowPath
    *           当前需要判断的页面路径
    */
   public static String mergePath(String rootPath, String nowPath) {
      // nowPath must be non-empty. A relative path replaces the last segment of rootPath, e.g.
      // "/sys/A/biz/x.do" and "y.do" give "/sys/A/biz/y.do"; if rootPath has no '/', index is -1
      // and nowPath comes back unchanged.
      if (nowPath.charAt(0) == '/') {
         return nowPath;
      }
      int index = rootPath.lastIndexOf('/');
      return rootPath.substring(0, index + 1).concat(nowPath);
   }

   /**
    * 获取sys后面指定的位置中的页面的名称(一个模块领域下面的页面).
    *
    * @param path
    *           原路径
    * @param moduleEnd
    *           模块领域结束位置(应该是一个'/'的位置)
    */
   public static String findPage(String path, int moduleEnd) {
      int count = path.length();
      // Takes the text between moduleEnd and the next '.' or '/', e.g. "/sys/A/biz/list.do" with
      // moduleEnd 10 gives "list"; null if neither character follows.
      for (int i = moduleEnd + 1; i < count; i++) {
         char c = path.charAt(i);
         if (c == '.' || c == '/') {
            return path.substring(moduleEnd + 1, i);
         }
      }
      return null;
   }

   /**
    * 获取页面路径中"/sys/"的结束位置.
    *
    * @param path
    *           页面路径
    * @return 若没有找到"/sys/"子字符串，则返回-1
    */
   public static int getSysEndPos(String path) {
      if (path != null) {
         // Returns the index just after the prefix, e.g. "/ctx/sys/A" gives 4 + 5 = 9, the
         // position of "A".
         int index = path.indexOf(SYS_PREFIX);
         if (index >= 0) {
            return index + SYS_PREFIX.length();
         }
      }
      return -1;
   }

   /**
    * 得到一个规范的应用页面路径。
    *
    * <br>如: path=/sys/MyApp/biz/EmapAppInfo.do, app=MyApp，
    * 则返回/sys/MyApp/biz/EmapAppInfo.do。
    * <br>如: path=/sys/def/emap/biz/EmapAppInfo.do, app=MyApp，
    * 则返回/sys/MyApp/emap/biz/EmapAppInfo.do。
    */
   public static String checkAppPath(String path, String appName) {
      if (StringTool.isEmpty(path) || StringTool.isEmpty(appName)) {
         return path;
      }
      String tmpPath = StringTool.checkBegin(path, "/");
      String prefix = SYS_PREFIX.concat(appName.concat("/"));
      if (tmpPath.startsWith(prefix)) {
         return tmpPath;
      }

      if (tmpPath.startsWith(SYS_PREFIX)) {
         // The app name ends at the first '/' after the prefix; with none, e.g. "/sys/abc", index
         // becomes 4 so the whole rest "abc" is kept and "/sys/MyApp/abc" results.
         int index = tmpPath.indexOf('/', SYS_PREFIX.length());
         if (index == -1) {
            index = SYS_PREFIX.length() - 1;
         }
         return prefix.concat(tmpPath.substring(index + 1));
      } else {
         // A path outside "/sys/" keeps everything after its first character, e.g. "/biz/x.do"
         // gives "/sys/MyApp/biz/x.do".
         return prefix.concat(tmpPath.substring(1));
      }
   }

   /**
    * 转换一个加入应用头的路径为一个完整的路径.
    * <br>如: /sys/appname/biz/EmapAppInfo.do
    * <br>转换成: /tsCMS/sys/appname/biz/EmapAppInfo.do
    */
   public static String checkContextPath(String path) {
      if (path == null) {
         return null;
      }
      // Only paths starting with '/' get the context path, and only when the current AppData holds
      // a request; the empty string and relative paths come back unchanged.
      if (path.length() > 0 && path.charAt(0) == '/') {
         HttpServletRequest req = AppData.getCurrentData().getHttpServletRequest();
         if (req != null) {
            return req.getContextPath().concat(path);
         }
      }
      return path;
   }

   private static final Logger LOG = EmapTool.createSlf4jLogger();

   public static final String SYS_PREFIX = "/sys/";

   public static final String CODE_PREFIX = "/code/";

}
