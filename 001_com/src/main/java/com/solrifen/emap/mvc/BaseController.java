/*
 * Base for controllers, holding the ActionProcessor injected by Spring and the static DataPrinter
 * set by init, plus static helpers for dispatching to a path, detecting a script tag in a value,
 * and finding the app a request belongs to. changePath handles three path forms: "redirect:" sends
 * an HTTP redirect, "forward:" forwards, and any other path is included, using the PageContext
 * when one is given or the request dispatcher otherwise.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.springframework.beans.factory.annotation.Autowired;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.BooleanRef;

public abstract class BaseController {

    public static final String EC_XSS = "#E2140100026";
    
    public static final String FORWARD_PREFIX = "forward:";
    
    public static final String REDIRECT_PREFIX = "redirect:";
    
    public static final String CONTEXT_PREFIX = "/sys/{app}/{path}";
    
    public static final String APP_NAME_FLAG = "appName";
    public static final String CODE_NAME = "code";
    public static final String DATAS_NAME = "datas";
    public static final String MSG_NAME = "msg";
    
    @Autowired
    protected ActionProcessor actionProcessor;
    
	protected Object getDatas(){
		AppData appData = AppData.getCurrentData();
		return appData.dataMap;
	}
    
    /**
     * 数据打印工具
     */
    protected static DataPrinter dataPrinter;

    /**
     * 初始化方法
     *
     * @param printer 数据打印工具
     */
    public static void init(DataPrinter printer) {
        // A null printer keeps the one set earlier.
        if (printer != null) {
            dataPrinter = printer;
        }
    }
    
    /**
     * 改变跳转路径, 供外部程序调用
     *
     * @param path  要跳转到的路径
     * @param increaseNested  是否要增加嵌套count
     * @param page    页面上下文, 为null时使用请求的分发器
     * @param req     HTTP请求
     * @param resp    HTTP响应
     * @return 是否切换了路径
     * @throws ServletException servlet异常
     * @throws IOException      输入输出异常
     */
    public static boolean changePath(String path, boolean increaseNested, PageContext page,
            HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (StringTool.isEmpty(path)) {
            // 路径为空时，返回false
            return false;
        }
        if (path.startsWith(REDIRECT_PREFIX)) {
            String realPath = path.substring(REDIRECT_PREFIX.length());
            // A redirect path starting with "/" is made relative to the web context, e.g.
            // "redirect:/a/b" under context "/app" goes to "/app/a/b"; other paths are sent
            // unchanged.
            if (realPath.startsWith("/")) {
                realPath = req.getContextPath().concat(realPath);
            }

            resp.sendRedirect(realPath);
            return true;
        }
        // Redirects return before this point, so only forwards and includes raise the nested
        // count. When no CurrentInfo exists yet, one is created for this path before it is
        // incremented.
        if (increaseNested) {
            CurrentInfo info = CurrentInfo.getInfo();
            if (info == null) {
                info = CurrentInfo.create(path, true);
            }
            info.nestedCount++;
        }
        if (path.startsWith(FORWARD_PREFIX)) {
            String realPath = path.substring(FORWARD_PREFIX.length());
            if (page == null) {
                req.getRequestDispatcher(realPath).forward(req, resp);
            } else {
                page.forward(realPath);
            }
        } else {
            // A path without a prefix is included rather than forwarded, so the caller's response
            // stays active after the included content is written.
            if (page == null) {
                req.getRequestDispatcher(path).include(req, resp);
            } else {
                page.include(path);
            }
        }
        return true;
    }
    
    /**
     * 检查字符串中是否已经存在"<script"字符串, 以检测是否有攻击的代码
     *
     * @param value 要检查的字符串
     * @return 如果存在攻击的代码, 则返回<code>true</code>, 否则返回<code>false</code>
     */
    public static boolean checkXSS(String value) {
        if (StringTool.isEmpty(value)) {
            return false;
        }
        // The test ignores case, e.g. "<SCRIPT src=x>" returns true, while a null or empty value
        // returns false.
        return value.toLowerCase(Locale.ENGLISH).indexOf("<script") != -1;
    }
    
    
    /**
     * 获取请求对应的应用程序<br>
     * 如果获取到的appName是ROOT则返回null
     */
    public static IEmapApp getRequestApp(HttpServletRequest req,
            String paramName, BooleanRef fromParam) {
        // A null paramName skips the parameter and goes straight to the referer lookup.
        String appName = paramName == null ? null : req.getParameter(paramName);
        IEmapApp app = null;
        if (StringTool.isEmpty(appName)) {
            // 不存在请求参数, 通过referer来获取应用程序
            String ref = EmapContext.getRequestReferer(req);
            app = CurrentThread.getAppFromPath(ref);
            // An app named ROOT found through the referer is reported as null. An app named by the
            // parameter is returned even if it is ROOT, and fromParam is set only on that path.
            if (app != null && "ROOT".equals(app.getName())) {
                app = null;
            }
        } else {
            if (fromParam != null) {
                fromParam.value = true;
            }
            app = AppManager.getInstance().getApp(appName);
        }
        return app;
    }

}
