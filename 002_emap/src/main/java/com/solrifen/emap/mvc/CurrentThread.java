/*
 * Keeps per-thread user state and offers static helpers around the current AppData: request and
 * response access, locale checks, extension info and log entries. init stores a new EmapThreadInfo
 * holding this thread's user, and clear removes it; getUser and isCurrentThreadEnable read it.
 * changeUserInvoke swaps the user for the length of a callback, both in the AppData cache and in
 * that thread info, then restores both. The addLogger methods add an element to the AppData log
 * tree when logging is on and also report the entry to LoggerTask. The callback form also times
 * the work and closes the entry afterwards.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.biz.container.EmapRequestWrapper;
import com.solrifen.emap.biz.i18n.EmapMessage;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.LoggerTask;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.slf4j.Logger;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.logging.TimeLogger;
import self.micromagic.util.ref.ObjectRef;

/**
 * Emap线程信息
 */
public class CurrentThread
        implements ISysConst
{
    // 日志记录对象
    private static final Logger LOGGER = EmapTool.createSlf4jLogger();
    // 日志序列ID标志
    public static final String LOG_SERIES_ID_FLAG = "solrifenLogSeriesId";
    // 线程信息
    private static ThreadLocal<EmapThreadInfo> info = new ThreadLocal<EmapThreadInfo>();

    // 是否需要打印当前的用户信息
    @Config(name = "emap.showUserInfo", description = "是否需要打印当前的用户信息")
    private static boolean showUserInfo;
    // 是否需要打印访问信息
    @Config(name = "emap.showVisitInfo", description = "是否需要打印访问信息")
    private static boolean showVisitInfo;

    static
    {
        EmapTool.bindConfig();
    }

    private CurrentThread()
    {
    }

    /**
     * 是否需要打印访问信息
     *
     * @return 是否需要打印访问信息
     */
    public static boolean isShowVisitInfo()
    {
        return showVisitInfo;
    }

    /**
     * 判断当前请求的语言是否不是默认语言
     *
     * @return boolean 是否国际化
     */
    public static boolean isForeign()
    {
        return CurrentThread.isForeign(AppData.getCurrentData());
    }

    public static boolean isForeign(AppData appData)
    {
        HttpServletRequest req = appData.getHttpServletRequest();
        // A missing request yields a null locale, which is passed to EmapMessage.isDefaultLocale
        // as it is.
        Locale locale = (req != null ? req.getLocale() : null);
        return !EmapMessage.isDefaultLocale(locale);
    }

    /**
     * 设置当前线程的扩展信息
     *
     * @param extInfo 扩展信息
     */
    public static void setExtInfo(String extInfo)
    {
        AppData appData = AppData.getCurrentData();
        // Writes the AppData cache slot EXT_INFO from ISysConst, replacing any earlier value;
        // getExtInfo reads the same slot.
        appData.caches[EXT_INFO] = extInfo;
    }

    /**
     * 获取扩展信息
     *
     * @param appData 数据对象
     * @return 扩展信息
     */
    public static Object getExtInfo(AppData appData)
    {
        return appData.caches[EXT_INFO];
    }

    /**
     * 设置保留日志
     */
    public static boolean setLoggerHold()
    {
        // Returns false when the current AppData has no EnvironmentInfo; nothing is marked in that
        // case.
        EnvironmentInfo envInfo = EnvironmentInfo.currentEnvironmentInfo(AppData.getCurrentData());
        if (envInfo != null)
        {
            envInfo.markHold();
            return true;
        }
        return false;
    }

    /**
     * 根据日志类型, 增加一个日志节点
     *
     * @param type  日志类型, 不能为null
     * @param name  日志的名称
     * @param attrs 日志的属性. 值为null的属性会被忽略
     */
    public static void addLogger(String type, String name, Map<String, String> attrs)
    {
        // type is checked first because it becomes both the element name and the LoggerTask type.
        if (type == null)
        {
            throw new NullPointerException("#E2140600056 Parameter [type] is null.");
        }
        AppData appData = AppData.getCurrentData();
        // The XML element is added only when the log type is positive and a current node exists.
        // The current node itself is not changed.
        if (appData.getLogType() > 0)
        {
            Element node = appData.getCurrentNode();
            if (node != null)
            {
                Element tmp = node.addElement(type);
                if (name != null)
                {
                    tmp.addAttribute("name", name);
                }
                addAttrs(tmp, attrs);
            }
        }
        // LoggerTask is told in every case, with a fresh EnvironmentInfo and a null link, and no
        // end entry follows in this form.
        EnvironmentInfo envInfo = EnvironmentInfo.create(appData);
        LoggerTask.addBeginSubLogger(type, name, attrs, null, envInfo);
    }

    /**
     * 根据日志类型, 增加一个日志节点, 并在其中执行callback
     *
     * @param type     日志类型, 不能为null
     * @param name     日志的名称
     * @param attrs    日志的属性. 值为null的属性会被忽略
     * @param callback 调用此日志进行的操作, 如果为null, 就直接调用addLogger(type, name, attrs), 返回值也是null
     * @param <T>      返回类型
     * @return 返回 callback 代码块的返回值
     * @throws NullPointerException type为null
     */
    public static <T> T addLogger(String type, String name, Map<String, String> attrs, Callable<T> callback)
    {
        // A null callback delegates to the three-argument form, which checks type for null itself.
        if (callback == null)
        {
            addLogger(type, name, attrs);
            return null;
        }
        if (type == null)
        {
            throw new NullPointerException("#E2140600056 Parameter [type] is null.");
        }
        AppData appData = AppData.getCurrentData();
        EnvironmentInfo envInfo = EnvironmentInfo.create(appData);
        // The same link object is passed to the begin entry and to the end entry written in
        // finally.
        ObjectRef link = new ObjectRef();
        Throwable error = null;
        String usedTime;
        Element logNode = null;
        if (appData.getLogType() > 0)
        {
            // beginNode opens a node that endNode closes in finally. If it returns null,
            // attributes and closing are skipped.
            logNode = appData.beginNode(type, name, null);
            if (logNode != null)
            {
                addAttrs(logNode, attrs);
            }
        }
        TimeLogger timeLogger = new TimeLogger();
        try
        {
            // Placed inside try so that a failure here still reaches the finally block and its end
            // entry.
            LoggerTask.addBeginSubLogger(type, name, attrs, link, envInfo);
            return callback.call();
        }
        catch (Exception ex)
        {
            // Exceptions are recorded for the log and rethrown wrapped by ExceptionWrapper. An
            // Error is not caught, so it passes through with error still null.
            error = ex;
            throw ExceptionWrapper.wrapException(ex);
        }
        finally
        {
            // Elapsed time since timeLogger was created; it goes to LoggerTask and into the node's
            // usedTime attribute.
            usedTime = timeLogger.formatPassTime(false);
            LoggerTask.addEndSubLogger(usedTime, link, error, envInfo);
            if (logNode != null)
            {
                logNode.addAttribute("usedTime", usedTime);
                appData.endNode(logNode, error, null);
            }
        }
    }

    private static void addAttrs(Element node, Map<String, String> attrs)
    {
        if (attrs != null)
        {
            for (Map.Entry<String, String> e : attrs.entrySet())
            {
                String key = e.getKey();
                String value = e.getValue();
                // Entries with a null key or value are skipped, and a null map adds nothing.
                if (value != null && key != null)
                {
                    node.addAttribute(key, value);
                }
            }
        }
    }

    /**
     * Sets current locale.
     *
     * @param locale current locale
     * @return the result of the request wrapper, or null if the current request isn't wrapped.
     */
    public static Locale setCurrentLocale(Locale locale)
    {
        HttpServletRequest req = getCurrentRequest();
        Locale result = null;
        // Only an EmapRequestWrapper can change its locale. For any other request nothing changes
        // and null is returned.
        if (req instanceof EmapRequestWrapper)
        {
            result = ((EmapRequestWrapper) req).setLocale(locale);
        }
        return result;
    }

    /**
     * 返回日志使用的访问序列标识
     *
     * @return String
     */
    public static String getLogSeriesId()
    {
        return EnvironmentInfo.currentLogSeriesId(AppData.getCurrentData());
    }

    /**
     * 根据请求路径获取相关应用
     *
     * @param path 请求路径
     * @return 相关应用, 路径为空时返回null
     */
    public static IEmapApp getAppFromPath(String path)
    {
        if (StringTool.isEmpty(path))
        {
            return null;
        }
        // Passes change as false, so the ThreadLocal in CurrentInfo is left untouched; only the
        // resolved app is used.
        CurrentInfo info = CurrentInfo.create(path, false);
        return info.getApp();
    }

    public static void initAdmin(AppData appData)
    {
        // Reuses an IUser already cached in the AppData, or else installs the shared admin user
        // there, then initializes the thread with that user.
        CurrentThread.init(UserMocker.tryCreateAdmin(appData));
    }

    /**
     * 初始化当前线程
     *
     * @param nowUser 当前用户
     */
    public static void init(IUser nowUser)
    {
        // Any previous thread info is removed first, so init always starts from a fresh
        // EmapThreadInfo.
        CurrentThread.clear();
        EmapThreadInfo nowInfo = new EmapThreadInfo();
        info.set(nowInfo);
        nowInfo.currentUser = nowUser;
        // User details are logged only when emap.showUserInfo is on, INFO logging is enabled and
        // the user is not the shared admin instance.
        if (CurrentThread.showUserInfo && !UserMocker.isAdminUser(nowUser))
        {
            if (CurrentThread.LOGGER.isInfoEnabled())
            {
                if (nowUser == null)
                {
                    CurrentThread.LOGGER.info("user [null]");
                }
                else
                {
                    StringAppender buf = StringTool.createStringAppender(32);
                    buf.append("user [id=").append(nowUser.getUserId()).append(", name=").append(nowUser.getUserName()).append(", role=").append(nowUser.getRoleId());
                    buf.append(", admin=").append(nowUser.isAdmin()).append(']');
                    CurrentThread.LOGGER.info(buf.toString());
                }
            }
        }
    }

    /**
     * 以指定的用户信息执行callback, 只有当前用户为管理员时才会切换用户
     *
     * @param userId   用户id
     * @param userName 用户名
     * @param roleId   角色id
     * @param callback 回调
     * @param <T>      返回类型
     * @return 返回 callback 代码块的返回值
     */
    public static <T> T changeUserInvoke(String userId, String userName, String roleId, Callable<T> callback)
    {
        if (callback != null)
        {
            // A null callback returns null before any UserMocker is built. A non-null roleId is
            // resolved through AuthTool in the constructor.
            UserMocker user = new UserMocker(userId, userName, roleId);
            return CurrentThread.changeUserInvoke(user, callback);
        }
        return null;
    }

    /**
     * 指定切换的用户
     *
     * @param nowUser  用户
     * @param callback 回调
     * @param <T>      返回类型
     * @return 返回 callback 代码块的返回值
     */
    public static <T> T changeUserInvoke(IUser nowUser, Callable<T> callback)
    {
        if (callback == null)
        {
            return null;
        }
        AppData appData = AppData.getCurrentData();
        // The raw cache value is kept so that finally can restore it exactly, including the
        // NULL_USER marker.
        Object oldUserObj = appData.caches[AUTH_USER];
        IUser oldUser = oldUserObj == NULL_USER ? null : (IUser) oldUserObj;
        EmapThreadInfo nowInfo = null;
        try
        {
            // Only a current admin may switch. Otherwise a warning is logged and the callback
            // still runs as the unchanged user.
            if (oldUser != null && oldUser.isAdmin())
            {
                nowInfo = info.get();
                // A null new user is stored in the cache as NULL_USER, while the thread info holds
                // plain null.
                appData.caches[AUTH_USER] = (nowUser == null ? NULL_USER : nowUser);
                if (nowInfo != null)
                {
                    nowInfo.currentUser = nowUser;
                }
            }
            else
            {
                CurrentThread.LOGGER.warn("Current user " + (oldUser == null ? "<null>" : "[" + oldUser.getUserId() + "]") + " isn't admin, so can't change user.");
            }
            return callback.call();
        }
        catch (Exception ex)
        {
            throw ExceptionWrapper.wrapException(ex);
        }
        finally
        {
            // The restore runs even when the callback throws. The thread info is reset only if it
            // was changed above.
            if (nowInfo != null)
            {
                nowInfo.currentUser = oldUser;
            }
            appData.caches[AUTH_USER] = oldUserObj;
        }
    }

    public static boolean isCurrentThreadEnable()
    {
        // True between init and clear on this thread.
        return info.get() != null;
    }

    /**
     * 返回当前线程的HTTP请求对象
     *
     * @return HttpServletRequest
     */
    public static HttpServletRequest getCurrentRequest()
    {
        return AppData.getCurrentData().getHttpServletRequest();
    }

    /**
     * 返回当前线程的HTTP响应对象
     *
     * @return HttpServletResponse
     */
    public static HttpServletResponse getCurrentResponse()
    {
        return AppData.getCurrentData().getHttpServletResponse();
    }

    /**
     * 返回当前用户信息
     *
     * @return 用户
     */
    public static IUser getUser()
    {
        EmapThreadInfo nowInfo = info.get();
        // Null when init has not run on this thread or clear has removed the info.
        return (nowInfo == null ? null : nowInfo.currentUser);
    }

    /**
     * 清除线程信息
     */
    public static void clear()
    {
        info.remove();
    }
}
