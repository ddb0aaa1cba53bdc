/*
 * Splits a request path into app, module and page names plus a path root, and keeps the result for
 * the current thread in a ThreadLocal. create does the parsing and, when asked, stores the result.
 * getInfo, setInfo and clearInfo read, replace and remove that per-thread value. When no app
 * segment can be taken from the path, create falls back to the app that the Spring
 * EmapHandlerMapping bean gives for the path, or else to the root app. getPage resolves the page
 * container lazily from the app context once app, module and page are all known.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.base.util.SpringUtil;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;
import com.solrifen.emap.pedestal.core.AppManager;

import java.lang.reflect.Method;

import org.springframework.emap.EmapHandlerMapping;

import self.micromagic.util.StringTool;
import self.micromagic.util.ref.StringRef;

public class CurrentInfo
        implements ICoreInfo
{
    private static final String[] OTHER_PATH_PRES = StringTool.EMPTY_STRING_ARRAY;

    /**
     * One CurrentInfo per thread; it stays until clearInfo removes it or a later setInfo replaces
     * it.
     */
    private static ThreadLocal<CurrentInfo> info = new ThreadLocal<CurrentInfo>();

    /**
     * Fetched from Spring on first need and then kept. It stays null while no such bean exists, so
     * the lookup repeats.
     */
    private static EmapHandlerMapping handlerMapping;

    private PageContainer page;
    private final IEmapApp app;
    private final String root;
    private final String appName;
    private final String moduleName;
    private final String pageName;
    private final boolean otherPath;
    /**
     * Package-private; ControllerInfo.getNestedCount returns this value.
     */
    int nestedCount;
    Method handlerMethod;

    private CurrentInfo(String appName, String moduleName, String pageName, String root, boolean otherPath)
    {
        this.appName = appName;
        this.moduleName = moduleName;
        this.pageName = pageName;
        this.root = root;
        this.otherPath = otherPath;

        AppManager m = AppManager.getInstance();
        IEmapApp tmpApp = m.getApp(appName);
        // An app name unknown to AppManager falls back to the root app instead of leaving app
        // null.
        this.app = tmpApp == null ? AppManager.getRootApp() : tmpApp;
    }

    /**
     * Used for paths without an app segment: module and page stay null, root is "/" and otherPath
     * is true.
     */
    private CurrentInfo(IEmapApp app)
    {
        this.appName = app.getName();
        this.moduleName = null;
        this.pageName = null;
        this.root = "/";
        this.app = app;
        this.otherPath = true;
    }

    public String getRoot()
    {
        return root;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public String getPageName()
    {
        return pageName;
    }

    public boolean isOtherPath()
    {
        return otherPath;
    }

    public IEmapApp getApp()
    {
        return app;
    }

    public PageContainer getPage()
    {
        // Resolved only when module and page names are both set. For infos built without them this
        // returns null on every call, and a null lookup result is not cached.
        if (page == null && this.app != null && this.moduleName != null && this.pageName != null)
        {
            IEmapAppContext context = this.app.getAppContext();
            page = context.getPage(context.createPageId(this.appName, this.moduleName, this.pageName));
        }
        return page;
    }

    static CurrentInfo create(String path, boolean change)
    {
        // If the system marker is found, the part of the path from flagEnd onward is parsed.
        // Otherwise the path is tried against the OTHER_PATH_PRES prefixes, and a match replaces
        // the "/sys/" root and sets otherPath.
        int flagEnd = PageInfoTool.getSysEndPos(path);
        StringRef root = new StringRef("/sys/");
        String leftPath;
        boolean otherPath = false;
        if (flagEnd != -1)
        {
            leftPath = path.substring(flagEnd);
        }
        else
        {
            otherPath = true;
            leftPath = removePrefix(path, root);
        }
        CurrentInfo info;
        if (leftPath != null)
        {
            int appEnd = leftPath.indexOf('/');
            if (appEnd != -1)
            {
                String app = leftPath.substring(0, appEnd);
                // With change false only the app name is kept. The result is returned without
                // module or page and without touching the ThreadLocal; getAppFromPath relies on
                // this.
                if (!change)
                {
                    return new CurrentInfo(app, null, null, root.getString(), otherPath);
                }
                int moduleEnd = leftPath.indexOf('/', appEnd + 1);
                // moduleEnd is the slash after the module name; for example, leftPath
                // "crm/order/x" gives app "crm" and module "order". If there is no second slash or
                // findPage returns null, the info keeps only the app.
                String page = PageInfoTool.findPage(leftPath, moduleEnd);
                if (moduleEnd != -1 && page != null)
                {
                    String module = leftPath.substring(appEnd + 1, moduleEnd);
                    info = new CurrentInfo(app, module, page, root.getString(), otherPath);
                }
                else
                {
                    info = new CurrentInfo(app, null, null, root.getString(), otherPath);
                }
                setInfo(info);
                return info;
            }
        }
        // Reached when no app segment was found, for example when no slash follows the app part of
        // the path.
        IEmapApp app = getGlobalHandlerApp(path);
        if (app != null)
        {
            info = new CurrentInfo(app);
        }
        else
        {
            info = new CurrentInfo(AppManager.getRootApp());
        }
        // The fallback info is stored for the thread only when change is true.
        if (change)
        {
            setInfo(info);
        }
        return info;
    }

    private static String removePrefix(String path, StringRef root)
    {
        for (String prefix : OTHER_PATH_PRES)
        {
            if (path.startsWith(prefix))
            {
                root.setString(prefix);
                return path.substring(prefix.length());
            }
        }
        return null;
    }

    private static IEmapApp getGlobalHandlerApp(String path)
    {
        EmapHandlerMapping tmp = handlerMapping;
        if (tmp == null)
        {
            handlerMapping = tmp = SpringUtil.getBean(EmapHandlerMapping.class);
        }
        return tmp != null ? tmp.getGlobalHandlerApp(path) : null;
    }

    public static CurrentInfo getInfo()
    {
        return info.get();
    }

    static void clearInfo()
    {
        info.remove();
    }

    static void setInfo(CurrentInfo c)
    {
        info.set(c);
    }
}
