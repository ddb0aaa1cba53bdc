/*
 * Holds one fired event and the two static lists that carry events. New events go into a
 * double-buffered list whose listener drains them on another thread; events flagged to be kept are
 * also put in a time-limited list for 90 seconds. For each kept event the item records which apps
 * have already received it, so a listener registered later in an app is replayed only events that
 * app has not yet seen.
 */
package com.solrifen.emap.base.event;

import com.solrifen.emap.base.core.EmapInitThread;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.slf4j.Logger;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.Utility;
import self.micromagic.util.container.DoubleBufferList;

/**
 * 事件项.
 *
 */
public class EventItem {

   /**
    * Batches of queued events are handed to EventListListener, which delivers them.
    */
   static DoubleBufferList<EventItem> eventList = new DoubleBufferList<EventItem>(
         8, new EventListListener());
   /**
    * Appended in keepTime order, since each item gets the same fixed offset from the current time;
    * checkKeepTime0 relies on this.
    */
   private static List<EventItem> keepItems = new LinkedList<EventItem>();


   /**
    * Purges expired items first, then returns every kept item with this subject not yet fired for
    * the app, marking each as fired for it; null when there is none.
    */
   static List<EventItem> getNeedFireKeep(String subject, IEmapApp app) {
      List<EventItem> items = null;
      long now = System.currentTimeMillis();
      String appName = app.getName();
      synchronized (keepItems) {
         checkKeepTime0(now);
         Iterator<EventItem> itr = keepItems.iterator();
         while (itr.hasNext()) {
            EventItem item = itr.next();
            if (Utility.objectEquals(item.getSubject(), subject) &&
                  (item.firedApps == null || !item.firedApps.containsKey(appName))) {
               item.addFiredApp(appName);
               if (items == null) {
                  items = new ArrayList<EventItem>();
               }
               items.add(item);
            }
         }
      }
      return items;
   }

   static void addKeepItem(EventItem item) {
      item.keepTime = System.currentTimeMillis() + OPT_KEEP_TIME;
      synchronized (keepItems) {
         keepItems.add(item);
      }
   }

   public static void checkKeepTime() {
      long now = System.currentTimeMillis();
      synchronized (keepItems) {
         checkKeepTime0(now);
      }
   }

   private static void checkKeepTime0(long now) {
      Iterator<EventItem> itr = keepItems.iterator();
      while (itr.hasNext()) {
         EventItem item = itr.next();
         // Stops at the first item not yet expired, because all items after it expire later.
         if (item.keepTime >= now) {
            break;
         }
         itr.remove();
      }
   }


   private final String subject;
   private final int opt;
   private final Map<String, String> content;
   private final IEmapApp app;
   private Map<String, Boolean> firedApps;
   private long keepTime;

   EventItem(String subject, int opt, Map<String, String> content,
         IEmapApp app) {
      this.subject = subject;
      this.opt = opt;
      // Listeners get a read-only view of the content; a null content stays null.
      this.content = content != null ? Collections.unmodifiableMap(content)
            : null;
      this.app = app;
   }

   public String getSubject() {
      return subject;
   }

   public int getOpt() {
      return opt;
   }

   void addFiredApp(String appName) {
      if (this.firedApps == null) {
         this.firedApps = new HashMap<String, Boolean>();
      }
      this.firedApps.put(appName, Boolean.TRUE);
   }

   public void fireAction(IEmapEventListenter listener, AppData appData) {
      Element beginNode = EmapInitThread.makeThreadEnv(appData, null, "task",
            "fireEvent", "Item");
      Throwable err = null;
      // Exceptions from a listener are logged so other listeners still run; Errors are rethrown,
      // and the thread environment is released with either error in both cases.
      try {
         listener.action(subject, opt, content, app);
      } catch (Exception ex) {
         err = ex;
         LOG.error("Error in fire event [" + listener + "].", ex);
      } catch (Error ex) {
         err = ex;
         throw ex;
      } finally {
         EmapInitThread.releaseThreadEnv(appData, beginNode, err);
      }
   }

   static void addEvent(String subject, int opt, Map<String, String> content) {
      // The event remembers the app current when it was fired, and passes it to every listener.
      IEmapApp app = AppManager.currentApp();
      eventList.add(new EventItem(subject, opt, content, app));
   }

   private static final Logger LOG = EmapTool.createSlf4jLogger();
   private static final long OPT_KEEP_TIME = 90 * 1000;//90秒

}
