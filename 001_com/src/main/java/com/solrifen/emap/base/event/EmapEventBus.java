/*
 * Simple per-app event bus: each app keeps a map from subject to a single listener inside its app
 * cache. fireEvent only queues an EventItem; the queue's listener later asks getListenters for the
 * matching listeners across all apps and fires them on a separate thread. Events whose opt carries
 * EVENT_OPT_KEEP are also held for a while by EventItem, so a listener registered later is
 * replayed those events, each app receiving a kept event once.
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
 * Emap的简单事件总线.
 *
 */
public class EmapEventBus {

   private EmapEventBus() {
      // prevent new instance.
   }

   /**
    * 注册一个消息的监听器。
    *
    * @param subject
    *           监听的消息项目
    * @param listener
    *           监听器，定义了如何触发事件
    */
   public static void registerListener(String subject,
         final IEmapEventListenter listener) {
      if (listener == null) {
         return;
      }

      IEmapApp app = AppManager.currentApp();
      Map<String, Object> cache = app.getCache();
      // The app cache is the lock for its listener map; getListenters locks the same object while
      // reading it.
      synchronized (cache) {
         Map<String, IEmapEventListenter> map = getListenerCache(true, cache);
         // Only one listener per subject per app; a second registration throws instead of
         // replacing the first.
         if (map.containsKey(subject)) {
            throw new IllegalArgumentException("The subject [" + subject
                  + "] is exists.");
         }
         map.put(subject, listener);
      }

      // Kept events with this subject not yet delivered to this app are replayed to the new
      // listener on another thread, using the caller's AppData.
      final List<EventItem> items = EventItem.getNeedFireKeep(subject, app);
      if (items != null) {
         ThreadManager.getInstance().newThreadInvoke(new Runnable() {
            public void run() {
               AppData appData = AppData.getCurrentData();
               for (EventItem item : items) {
                  item.fireAction(listener, appData);
               }
            }
         }, false, false);
      }
   }

   static List<IEmapEventListenter> getListenters(IEmapApp[] apps,
         EventItem item) {
      List<IEmapEventListenter> result = new ArrayList<IEmapEventListenter>();
      String subject = item.getSubject();
      boolean keep = isKeepOpt(item.getOpt());
      // Apps with no listener map or no listener for the subject are skipped.
      for (IEmapApp app : apps) {
         Map<String, Object> cache = app.getCache();
         synchronized (cache) {
            Map<String, IEmapEventListenter> map = getListenerCache(false, cache);
            if (map == null) {
               continue;
            }
            IEmapEventListenter listener = map.get(subject);
            if (listener != null) {
               if (keep) {
                  item.addFiredApp(app.getName());
               }
               result.add(listener);
            }
         }
      }
      // A keep event is stored even when no listener matched, so later registrants can still
      // receive it.
      if (keep) {
         EventItem.addKeepItem(item);
      }
      return result;
   }

   /**
    * With create false this returns null when the app has no map yet; with create true the map is
    * created and stored in the app cache.
    */
   private static Map<String, IEmapEventListenter> getListenerCache(
         boolean create, Map<String, Object> appCache) {
      @SuppressWarnings("unchecked")
      Map<String, IEmapEventListenter> listenerCache = (Map<String, IEmapEventListenter>) appCache
            .get(CACHE_NAME);
      if (listenerCache == null && create) {
         listenerCache = new HashMap<String, IEmapEventListenter>();
         appCache.put(CACHE_NAME, listenerCache);
      }
      return listenerCache;
   }

   /**
    * 触发一个事件。
    *
    * @param subject
    *           触发事件的消息主题
    * @param opt
    *           事件的操作
    * @param content
    *           用于传递事件的附加内容
    */
   public static void fireEvent(String subject, int opt,
         Map<String, String> content) {
      EventItem.addEvent(subject, opt, content);
   }

   /**
    * 判断一个调用是否需要记录调用的应用.
    */
   public static boolean isKeepOpt(int opt) {
      return (opt & EVENT_OPT_KEEP) != 0;
   }

   /**
    * 判断一个调用是否是查询了的调用。
    */
   public static boolean isQueryOpt(int opt) {
      return (opt & EVENT_OPT_QUERY) != 0;
   }

   /**
    * 获取一个操作中的通用操作.
    */
   public static int getCommonOpt(int opt) {
      // Masks out the low four bits and the keep flag, e.g. EVENT_OPT_ADD | EVENT_OPT_KEEP =
      // 0x100110 gives 0x110, and EVENT_OPT_QUERY gives 0.
      return opt & OPT_MASK_COMMON;
   }

   /**
    * 查询事件.
    */
   public static final int EVENT_OPT_QUERY = 1;

   /**
    * 增加事件.
    */
   public static final int EVENT_OPT_ADD = 0x110;

   /**
    * 更新事件.
    */
   public static final int EVENT_OPT_MODIFY = 0x120;

   /**
    * 删除事件.
    */
   public static final int EVENT_OPT_DELETE = 0x130;

   /**
    * 用于去除自定义信息的掩码，其它位表示通用特征.
    */
   public static final int OPT_MASK_COMMON = 0xFFF0;

   /**
    * 保持调用，设置此项表示这个调用是需要保持的，之后注册的监听器也能收到此事件.
    */
   public static final int EVENT_OPT_KEEP = 1 << 20;

   private static final String CACHE_NAME = "emapEventBus.listener";

}
