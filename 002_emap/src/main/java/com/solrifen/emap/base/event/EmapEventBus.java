/*
 * Routes named events to at most one listener per subject in each app, keeping the
 * subject-to-listener map inside that app's cache under the key emapEventBus.listener. fireEvent
 * only hands the event to EventItem, while getListenters collects the listeners for an item across
 * a set of apps. Events with the KEEP bit record each app that received them and are passed to
 * EventItem.addKeepItem, and registerListener replays pending KEEP items for its subject on a pool
 * thread. Each read or write of a listener map happens while holding the lock on its app cache.
 */
package com.solrifen.emap.base.event;

import com.solrifen.emap.base.core.ThreadManager;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.model.AppData;

/**
 * 用来管理事件.
 *
 * 事件的名称, 是一个唯一的字符串.
 */
public class EmapEventBus {

    /**
     * 查询, 不对共享的数据造成影响的操作.
     */
    public static final int EVENT_OPT_QUERY = 0x1;

    /**
     * 新增.
     */
    public static final int EVENT_OPT_ADD = 0x110;

    /**
     * 修改.
     */
    public static final int EVENT_OPT_MODIFY = 0x120;

    /**
     * 删除.
     */
    public static final int EVENT_OPT_DELETE = 0x130;


    /**
     * 事件操作类型的通用位掩码.
     */
    public static final int OPT_MASK_COMMON = 0xfff0;


    /**
     * 事件需要保持执行, 当相应的事件类型在所有的组件都没有监听器时, 会等待组件进行添加.
     * <strong>*当此种事件没有被合理的触发停止时, 可能会出现事件的积压, 后在运行的组件可能出现做无效的逻辑.*</strong>
     */
    public static final int EVENT_OPT_KEEP = 0x100000;


    private EmapEventBus() {}


    /**
     * 注册事件的监听器.
     * @param subject 事件的类型
     * @param listener  相应事件类型的监听器
     */
    public static void registerListener(String subject, IEmapEventListenter listener) {
        if (listener == null) {
            return;
        }
        IEmapApp app = AppManager.currentApp();
        Map<String, Object> cache = app.getCache();
        synchronized (cache) {
            Map<String, IEmapEventListenter> map = getListenerCache(true, cache);
            // A subject holds one listener per app; a second registration throws instead of
            // replacing the first.
            if (map.containsKey(subject)) {
                throw new IllegalArgumentException("The subject [" + subject + "] is exists.");
            }
            map.put(subject, listener);
        }

        // 将等待中的KEEP事件交给新注册的监听器处理
        List<EventItem> items = EventItem.getNeedFireKeep(subject, app);
        // The replay runs on a pool thread without carrying the app environment, so AppData is
        // read on that worker thread; ThreadManager.getInstance must already be set.
        if (items != null) {
            ThreadManager.getInstance().newThreadInvoke(new Runnable() {
                @Override
                public void run() {
                    AppData appData = AppData.getCurrentData();
                    for (EventItem item : items) {
                        item.fireAction(listener, appData);
                    }
                }
            }, false, false);
        }
    }


    static List<IEmapEventListenter> getListenters(IEmapApp[] apps, EventItem item) {
        List<IEmapEventListenter> result = new ArrayList<IEmapEventListenter>();
        String subject = item.getSubject();
        boolean keep = isKeepOpt(item.getOpt());
        for (IEmapApp app : apps) {
            Map<String, Object> cache = app.getCache();
            //检测是否有该事件的监听器
            synchronized (cache) {
                Map<String, IEmapEventListenter> map = getListenerCache(false, cache);
                // Apps with no listener map are skipped, and no map is created for them.
                if (map != null) {
                    IEmapEventListenter listener = map.get(subject);
                    if (listener != null) {
                        if (keep) {
                            // For KEEP events each app that had a listener is recorded on the
                            // item, and the item goes to addKeepItem even when no app matched.
                            item.addFiredApp(app.getName());
                        }
                        result.add(listener);
                    }
                }
            }
        }
        if (keep) {
            EventItem.addKeepItem(item);
        }
        return result;
    }

    private static Map<String, IEmapEventListenter> getListenerCache(boolean create, Map<String, Object> appCache) {
        // Callers hold the cache lock; the map is created only when create is true, otherwise null
        // is returned if it is absent.
        Map<String, IEmapEventListenter> listenerCache = (Map<String, IEmapEventListenter>) appCache.get(CACHE_NAME);
        if (listenerCache == null && create) {
            listenerCache = new HashMap<String, IEmapEventListenter>();
            appCache.put(CACHE_NAME, listenerCache);
        }
        return listenerCache;
    }
    private static final String CACHE_NAME = "emapEventBus.listener";

    public static void fireEvent(String subject, int opt, Map<String, String> content) {
        EventItem.addEvent(subject, opt, content);
    }

    /**
     * 判断一个操作配置是否表示一个需要保留的事件.
     * @param opt   需要被判断的的操作配置
     * @return  如果表示一个需要保留的事件, 返回true
     */
    public static boolean isKeepOpt(int opt) {
        return (opt & EVENT_OPT_KEEP) != 0;
    }

    public static boolean isQueryOpt(int opt) {
        return (opt & EVENT_OPT_QUERY) != 0;
    }


    /**
     * Keeps bits 4 to 15 and drops both the query bit and the KEEP bit: for EVENT_OPT_ADD |
     * EVENT_OPT_KEEP = 0x100110 this returns 0x110, while isKeepOpt gives true and isQueryOpt
     * gives false.
     */
    public static int getCommonOpt(int opt) {
        return opt & OPT_MASK_COMMON;
    }

}
