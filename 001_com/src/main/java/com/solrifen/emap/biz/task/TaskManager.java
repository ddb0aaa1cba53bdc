/*
 * Turns public no-argument methods marked with TaskScheduled on an app's IEmapTask beans into
 * Quartz jobs, and removes them when the app is destroyed. Non-cluster jobs go to one global
 * in-memory scheduler built by init, and their JobKeys are recorded in the app cache so
 * BEFORE_DESTROY can delete them. Cluster jobs in cluster mode go to a per-app scheduler built
 * from the cluster properties and kept in the app cache. Each job is first wrapped in a
 * JobDelayCreater and queued in delayJobs by creation time; a thread started through ThreadManager
 * drains that queue. The static resetTask and removeTask need the Spring-created instance set in
 * afterPropertiesSet.
 */
package com.solrifen.emap.biz.task;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapEngine;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.core.ThreadManager;
import com.solrifen.emap.base.platform.IEmapComponent;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.dao.ds.InitialDataSource;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppListener;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;

/**
 * EMap定时任务管理器，应用初始化完成后会为其准备好定时任务。
 *
 */
@Component
public class TaskManager
        implements IEmapComponent, IEmapAppListener,
        InitializingBean, Runnable {

   private static final Logger LOG = EmapTool.createSlf4jLogger();

   /**
    * Under this app-cache key lives the map of non-cluster JobKeys; addAppRamTask only ever stores
    * Boolean.FALSE as a value.
    */
   private static final String APP_JOB_KEY_NAME = "emap.app.rem.JobKey";
   /**
    * The per-app cluster scheduler is named this prefix plus the app name, which keeps schedulers
    * of different apps and WARs apart.
    */
   @SuppressWarnings("null")
   private static final String APP_SCHEDULER_PREFIX = "EmapClusterScheduler2-"
         + EmapContext.WAR_NAME + "-";
   private static final String APP_CLUSTER_SF_NAME = "emap.app.cluster.SchedulerFactory";

   /**
    * Assigned by afterPropertiesSet; getInstance throws until then.
    */
   private static TaskManager instance;
   private static DaoService daoService = new DaoService();

   @Autowired
   private ThreadManager threadManager;

   /**
    * Null until init succeeds and again after destroy. When it is null, makeJobCreater fails on
    * it, logs the error and skips the task.
    */
   private SchedulerFactory globalFactory;

   /**
    * 所有需要延迟添加的job列表.
    */
   private final List<JobDelayCreater> delayJobs
         = new LinkedList<JobDelayCreater>();

   /**
    * 供应用程序调用的重设定时任务的操作。
    * @param springName 在spring中beans的名称
    * @param task 任务对象的实例
    * @param method 任务对应的method名称，需为无参数的public方法
    */
   public static void resetTask(String springName, Object task, String method) {
      if (EmapEngine.isTestMode()) {
         return;
      }
      try {
         Class<?> type = task.getClass();
         IEmapApp app = getAppFromType(type);
         // Only methods declared on the task's own class are found. A missing name becomes an
         // EternaException, and a non-public or unannotated method silently does nothing.
         Method m = type.getDeclaredMethod(method);
         int mod = m.getModifiers();
         if (Modifier.isPublic(mod)) {
            TaskScheduled scheduled = m.getAnnotation(TaskScheduled.class);
            if (scheduled != null) {
               TaskManager taskManager = getInstance();
               JobDelayCreater creater = taskManager.makeJobCreater(
                     scheduled, app, springName, task, method);
               if (creater != null) {
                  taskManager.addJobCreaters(
                        Collections.singletonList(creater));
               }
            }
         }
      } catch (RuntimeException ex) {
         throw ex;
      } catch (Exception ex) {
         String msg = "Reset task [" + task.getClass().getName() + "/"
               + method + "] failed.";
         throw new EternaException(msg, ex);
      }
   }

   /**
    * 执行删除任务的操作.
    */
   public static boolean removeTask(String springName, Class<?> type,
         String method, boolean cluster) {
      if (EmapEngine.isTestMode()) {
         return true;
      }
      try {
         IEmapApp app = getAppFromType(type);
         // Same key format as makeJobCreater: app "hr" with bean "syncTask" gives group
         // "hr/syncTask", with the method name as job name.
         final String groupName = app.getName().concat("/".concat(springName));
         boolean needLock = false;
         final SchedulerFactory f;
         // With create false the cluster factory is null if no cluster job was ever made for this
         // app, and the result stays false.
         if (cluster && EmapContext.isCluster()) {
            f = getInstance().getAppClusterSchedulerFactory(app, false);
            // 此时应该使用锁来阻止并发的修改/删除/启动定时任务的操作
            needLock = true;
         } else {
            f = getInstance().globalFactory;
         }
         boolean result = false;
         if (f != null) {
            if (needLock) {
               // The parameter is copied into a final local so the anonymous Callable can capture
               // it.
               final String methodName = method;
               // Runs the deletion inside lockAndModifyJob under the app's named database lock, so
               // concurrent changes to the same app's cluster jobs are serialized.
               result = lockAndModifyJob(app.getName(),
                     new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws SchedulerException {
                           return removeTask(groupName, methodName, f.getScheduler())
                                 ? Boolean.TRUE : Boolean.FALSE;
                        }
                     }).booleanValue();
            } else {
               result = removeTask(groupName, method, f.getScheduler());
               // 不是集群重设，需要在APP_JOB_KEY_NAME保存的key中删除
               if (result) {
                  // The recorded RAM key is dropped only if the scheduler really deleted the job.
                  // When no map exists, an empty map comes back and nothing is locked.
                  Map<JobKey, Boolean> keys = getAppRamTasks(app, false);
                  if (!keys.isEmpty()) {
                     synchronized (keys) {
                        keys.remove(new JobKey(method, groupName));
                     }
                  }
               }
            }
         }
         return result;
      } catch (Exception ex) {
         throw ExceptionWrapper.wrapException(ex);
      }
   }

   /**
    * 删除.
    */
   static boolean removeTask(String groupName, String methodName,
         Scheduler scheduler) {
      try {
          // Uses the scheduler object as monitor, the same one action holds for shutdown and bulk
          // delete. Once the scheduler is shut down the delete is skipped and false is returned.
          synchronized (scheduler) {
              boolean result = false;
              if (!scheduler.isShutdown()) {
                  result = scheduler.deleteJob(
                          new JobKey(methodName, groupName));
              }
              return result;
          }
      } catch (RuntimeException ex) {
         throw ex;
      } catch (Exception ex) {
         String msg = "Remove task [" + groupName + "/"
               + methodName + "] failed.";
         throw new EternaException(msg, ex);
      }
   }

   /**
    * 通过一个类型来获取它应该归属的app.
    */
   private static IEmapApp getAppFromType(Class<?> type) {
      // The app is matched by the class's loader. If none matches, the current app is used after
      // an error log; a different app is only warned about.
      IEmapApp app = AppManager.getInstance().findApp(type.getClassLoader());
      IEmapApp nowApp = AppManager.currentApp();
      if (app == null) {
         LOG.error("Not found the [" + type.getName()
               + "]'s app, use current app [" + nowApp.getName() + "].");
         return nowApp;
      }
      if (app != nowApp) {
         LOG.warn("The task [" + type.getName()
               + "]'s app [" + app.getName()
               + "] not same as current app [" + nowApp.getName() + "].");
      }
      return app;
   }

   /**
    * 获取应用使用的集群定时器工厂。
    *
    * @param create 如果缓存中不存在，是否创建一个
    */
   private SchedulerFactory getAppClusterSchedulerFactory(
         IEmapApp app, boolean create) {
      // Without a default data source, a non-cluster run falls back to the global factory, which
      // may be null, while a cluster run fails.
      if (!InitialDataSource.hasDefaultDataSource()) {
         if (EmapContext.isCluster()) {
            throw new IllegalStateException(
                  "#E2140200061 Cluster scheduler need default data source.");
         }
         return this.globalFactory;
      }
      Map<String, Object> cache = app.getCache();
      SchedulerFactory f = (SchedulerFactory) cache.get(APP_CLUSTER_SF_NAME);
      if (f != null) {
         return f;
      }
      if (!create) {
         return null;
      }
      // Checked again under the cache monitor, so concurrent callers build at most one factory per
      // app.
      synchronized (cache) {
         f = (SchedulerFactory) cache.get(APP_CLUSTER_SF_NAME);
         if (f != null) {
            return f;
         }
         try {
            Properties props = new Properties();
            InputStream stream = TaskManager.class.getResourceAsStream(
                  "/config/emap_cluster_quartz.properties");
            Utility.loadProperties(props, stream);
            props.setProperty("org.quartz.scheduler.instanceName",
                  APP_SCHEDULER_PREFIX.concat(app.getName()));
            TaskConnectionProvider.changeConfigByDataBase(props);
            SchedulerFactory tmp = new StdSchedulerFactory(props);
            // Queued with no job class, cron or key map, due 3000 ms from now. That is ahead of
            // job creaters for this app made at the same moment, which are due after 5317 ms.
            long startTime = System.currentTimeMillis() + 3000L;
            JobDelayCreater delayCreater = new JobDelayCreater(
                  tmp.getScheduler(), null,
                  startTime, app.getName(), null, null, null);
            this.addJobCreaters(Collections.singletonList(delayCreater));
            // Cached only after every step succeeded; on an exception nothing is stored and the
            // next call tries again.
            cache.put(APP_CLUSTER_SF_NAME, tmp);
            return tmp;
         } catch (Exception ex) {
            String msg = "Error in make app [" + app.getName()
                  + "]'s cluster SchedulerFactory.";
            throw new EternaException(msg, ex);
         }
      }
   }

   /**
    * 接收到app相关的事件，以下事件会实际会处理:
    * 应用初始化完成后，会初始化此应用的定时任务；
    * 应用销毁之前，会关闭此应用的定时器
    */
   @Override
   public void action(IEmapApp app, IEmapAppListener.Type type) throws SchedulerException  {
      if (EmapEngine.isTestMode()) {
         return;
      }
      if (type == IEmapAppListener.Type.AFTER_INITIALIZED) {
         // init returns at once after the first success, so each app's AFTER_INITIALIZED ensures
         // the global scheduler before its tasks are made.
         this.init();
         this.initAppTask(app);
      } else if (type == IEmapAppListener.Type.BEFORE_DESTROY) {
         // No factory is built just to shut it down. When the result is the shared global factory
         // (no default data source), it is left running for other apps.
         SchedulerFactory f = getAppClusterSchedulerFactory(app, false);
         if (f != null) {
            if (f != this.globalFactory) {
               Scheduler scheduler = f.getScheduler();
               synchronized (scheduler) {
                   // shutdown(true) waits for running jobs to finish before returning.
                   scheduler.shutdown(true);
               }
            }
         }
         // clear true removes the map from the cache, so later adds start a fresh map. Keys are
         // copied and cleared under the map's lock, then deleted holding only the scheduler lock.
         Map<JobKey, Boolean> keys = getAppRamTasks(app, true);
         f = this.globalFactory;
         if (f != null && !keys.isEmpty()) {
            List<JobKey> delKeys;
            synchronized (keys) {
               delKeys = new ArrayList<JobKey>(keys.keySet());
               keys.clear();
            }
            Scheduler scheduler = f.getScheduler();
            synchronized (scheduler) {
               scheduler.deleteJobs(delKeys);
            }
         }
      }
   }

   /**
    * 初始化app的定时任务.
    */
   private void initAppTask(IEmapApp app) {
      ApplicationContext spring = app.getSpring();
      String[] names = spring.getBeanNamesForType(IEmapTask.class);
      List<JobDelayCreater> creaters = new ArrayList<JobDelayCreater>();
      for (String name : names) {
         IEmapTask t = (IEmapTask) spring.getBean(name);
         // TaskClassLoadHelper decides which class's declared methods are scanned; methods with
         // parameters or not public are passed over.
         Class<?> type = TaskClassLoadHelper.getTaskClass(t.getClass());
         Method[] methods = type.getDeclaredMethods();
         for (Method m : methods) {
            int mod = m.getModifiers();
            if (!Modifier.isPublic(mod) || m.getParameterTypes().length > 0) {
               continue;
            }
            TaskScheduled scheduled = m.getAnnotation(TaskScheduled.class);
            if (scheduled != null) {
               JobDelayCreater creater = makeJobCreater(
                     scheduled, app, name, t, m.getName());
               if (creater != null) {
                  creaters.add(creater);
               }
            }
         }
      }
      // All of one app's creaters go in a single call, so at most one drain thread is started for
      // them.
      if (!creaters.isEmpty()) {
         this.addJobCreaters(creaters);
      }
   }

   private JobDelayCreater makeJobCreater(TaskScheduled scheduled, IEmapApp app, String springName, Object task, String method) {
      try {
         String jobName = method;
         // Job key is (method, "app/springName"), matching removeTask so a later removal finds it.
         String group = app.getName().concat("/".concat(springName));
         final Class<?> tClass = TaskClassLoadHelper.createClass(
        		 springName, task , method, app);

         Scheduler sched;
         Map<JobKey, Boolean> keys = null;
         if (scheduled.cluster() && EmapContext.isCluster()) {
            sched = this.getAppClusterSchedulerFactory(app, true).getScheduler();
         } else {
            sched = this.globalFactory.getScheduler();
            // 不是集群重设，需要在APP_JOB_KEY_NAME保存key
            keys = addAppRamTask(app, new JobKey(jobName, group));
         }
         // The cron is resolved now, when the creater is built, not when the job is later created.
         String cron = getCron(scheduled, task, method);
         // 延迟一段时间后再创建job
         return new JobDelayCreater(sched, tClass,
               System.currentTimeMillis() + 5317, jobName, group, cron, keys);
      } catch (Exception ex) {
         String msg = "Error in make task [" + task.getClass().getName()
               + "/" + method + "].";
         LOG.error(msg, ex);
         return null;
      }
   }

   /**
    * Exactly one of cron and methodCron must be non-empty. For cron "" with methodCron "loadCron",
    * the public no-argument task.loadCron(), possibly inherited, is called and its result is cast
    * to String. A non-String result makes the cast fail, which the caller logs.
    */
   private String getCron(TaskScheduled ts, Object task, String method) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      String strCron = ts.cron();
      String methodCron = ts.methodCron();
      if (StringTool.isEmpty(strCron)) {
         if (StringTool.isEmpty(methodCron)) {
            String msg = "Both cron and methodCron in task ["
                  + task.getClass().getName() + "/"
                  + method + "] are not found.";
            throw new EternaException(msg);
         }
         Method tmpMethod = task.getClass().getMethod(methodCron);
         strCron = (String) tmpMethod.invoke(task);
      } else {
         if (!StringTool.isEmpty(methodCron)) {
            String msg = "Can't set both cron and methodCron in task ["
                  + task.getClass().getName() + "/"
                  + method + "].";
            throw new EternaException(msg);
         }
      }
      return strCron;
   }

   /**
    * Job创建的线程运行方法，依次创建延迟列表中的Job.
    */
   @Override
   public void run() {
      // One creater is taken at a time under the list lock and run outside it. needBreak is fixed
      // when the last item is taken, so an item added later finds an empty list and starts a new
      // thread instead.
      JobDelayCreater delayCreater;
      boolean needBreak;
      do {
         delayCreater = null;
         needBreak = true;
         synchronized (this.delayJobs) {
            if (!this.delayJobs.isEmpty()) {
               delayCreater = this.delayJobs.remove(0);
               needBreak = this.delayJobs.isEmpty();
            }
         }
         if (delayCreater != null) {
            try {
               delayCreater.createJob();
            } catch (Exception ex) {
               String msg = "Error in make task ["
                     + delayCreater.getTaskName() + "].";
               // A failing creater is only logged, so the remaining queued ones still run.
               LOG.error(msg, ex);
            }
         }
      }
      while (!needBreak);
   }

   /**
    * 添加多个Job的创建器，依据它们的创建时间，把它们添加到执行列表中.
    */
   private void addJobCreaters(List<JobDelayCreater> creaters) {
      // needStart is true only if some add found the list empty; the thread is started outside the
      // lock.
      boolean needStart = false;
      synchronized (this.delayJobs) {
         for (JobDelayCreater creater : creaters) {
            if (this.addJobCreater(creater)) {
               needStart = true;
            }
         }
      }
      if (needStart) {
         this.threadManager.newThreadInvoke(this, true, false);
      }
   }

   /**
    * 添加一个Job，添加时按创建时间保持列表有序。
    * 列表原先为空时返回true，表示需要启动创建线程。
    */
   private boolean addJobCreater(JobDelayCreater creater) {
      // The caller must hold the delayJobs lock. Scanning from the tail, equal times go after
      // existing ones. Times [100,200,300] plus 250: 300 > 250, then 200 <= 250 at i=1, so it goes
      // to index 2. Plus 50: i reaches -1 and it goes to index 0.
      if (this.delayJobs.isEmpty()) {
         this.delayJobs.add(creater);
         return true;
      }
      long time = creater.getCreateTime();
      int i = this.delayJobs.size() - 1;
      if (this.delayJobs.get(i).getCreateTime() <= time) {
         this.delayJobs.add(creater);
      } else {
         while (--i >= 0) {
            if (this.delayJobs.get(i).getCreateTime() <= time) {
              break;
            }
         }
         this.delayJobs.add(i + 1, creater);
      }
      return false;
   }

   /**
    * 往缓存中检索并且创建.
    */
   private static Map<JobKey, Boolean> addAppRamTask(IEmapApp app, JobKey key) {
      // The map is created lazily under the cache lock. A duplicate key keeps its existing value,
      // and the live map is returned for sharing with the creater.
      Map<String, Object> cache = app.getCache();
      synchronized (cache) {
         @SuppressWarnings("unchecked")
         Map<JobKey, Boolean> map = (Map<JobKey, Boolean>) cache.get(
               APP_JOB_KEY_NAME);
         if (map == null) {
            map = new HashMap<JobKey, Boolean>();
            cache.put(APP_JOB_KEY_NAME, map);
         }
         synchronized (map) {
            if (!map.containsKey(key)) {
               map.put(key, Boolean.FALSE);
            }
         }
         return map;
      }
   }

   /**
    * 获取应用缓存中保存的内存定时任务key，clear为true时将其从缓存中移除.
    */
   private static Map<JobKey, Boolean> getAppRamTasks(IEmapApp app, boolean clear) {
      Map<String, Object> cache = app.getCache();
      synchronized (cache) {
         @SuppressWarnings("unchecked")
         Map<JobKey, Boolean> map = (Map<JobKey, Boolean>) (clear ? cache.remove(APP_JOB_KEY_NAME) : cache.get(APP_JOB_KEY_NAME));
         if (map == null) {
            map = Collections.emptyMap();
         }
         return map;
      }
   }

   /**
    * 在注册锁表获取到锁的情况下,去修改定时任务的状态.
    */
   static <T> T lockAndModifyJob(String appName, Callable<T> callback) {
      // Lock "emapTask.<app>" on the default data source; every caller for the same app contends
      // for the same lock.
      String lockName = "emapTask.".concat(appName);
      String dsId = DaoService.getDefaultDataSourceId();
      return daoService.lockAndInvoke(lockName, dsId, callback);
   }

   public static TaskManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("#E2140600016 The task manager"
               + " hasn't initialized in spring.");
      }
      return instance;
   }

   @Override
   public void afterPropertiesSet() {
      // The first bean to finish initializing stays the instance; later ones do not replace it.
      synchronized (TaskManager.class) {
         if (instance == null) {
            instance = this;
         }
      }
   }

   @Override
   public void init() {
      if (EmapEngine.isTestMode()) {
         return;
      }
      // Checked again inside the lock. If start fails, the field stays null and a later call tries
      // again.
      if (this.globalFactory != null) {
         return;
      }
      synchronized (this) {
         if (this.globalFactory != null) {
            return;
         }
         try {
            SchedulerFactory tmp = new StdSchedulerFactory(
                  "config/emap_ram_quartz.properties");
            tmp.getScheduler().start();
            this.globalFactory = tmp;
         } catch (Exception ex) {
            LOG.error("Error in init global scheduler factory.", ex);
         }
      }
   }

   @Override
   public void destroy() {
      try {
         SchedulerFactory f = this.globalFactory;
         // Cleared before shutdown, so removeTask and action treat the global scheduler as gone
         // while it stops.
         this.globalFactory = null;
         if (f != null) {
             f.getScheduler().shutdown(true);
         }
      } catch (Exception ex) {
         LOG.error("Error in shutdown tasks.", ex);
      }
   }

}
