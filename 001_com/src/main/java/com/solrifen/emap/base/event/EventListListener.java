/*
 * Runs in a new thread when the event list reports pending events and delivers them. run takes
 * batches from the double-buffered list until none is left, finds each event's listeners across
 * all apps and fires each one with the AppData current in the thread.
 */
package com.solrifen.emap.base.event;

import com.solrifen.emap.base.core.ThreadManager;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.List;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.container.DoubleBufferList;

/**
 * 用于处理事件列表中出现事件时的行为的监听器.
 *
 */
class EventListListener implements DoubleBufferList.Listener, Runnable {

   private static ThreadManager threadManager = ThreadManager.getInstance();

   public EventListListener() {}

   public void run() {
      AppData appData = AppData.getCurrentData();
      // The set of apps is read once per run, so apps added meanwhile are missed until the next
      // run.
      IEmapApp[] apps = AppManager.getInstance().getApps();

      Iterable<EventItem> items = EventItem.eventList.getObjects();
      while (items != null) {
         for (EventItem item : items) {
            List<IEmapEventListenter> listeners = EmapEventBus.getListenters(
                  apps, item);
            for (IEmapEventListenter listener : listeners) {
               item.fireAction(listener, appData);
            }
         }

         // Events added while a batch is firing are picked up here rather than needing another
         // run.
         items = EventItem.eventList.getObjects();
      }
   }

   public boolean needFire(DoubleBufferList<?> list) {
      return list.needFireAction();
   }

   public void action(DoubleBufferList<?> list) {
      // Delivery runs on its own thread through ThreadManager, so adding an event does not run the
      // listeners in the adding thread.
      threadManager.newThreadInvoke(this, false, false);
   }

   public void afterEmpty(DoubleBufferList<?> list) {}

}
