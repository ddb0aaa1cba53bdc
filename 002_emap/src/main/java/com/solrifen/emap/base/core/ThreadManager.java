/*
 * Runs tasks on pooled threads, and can carry the caller's current app into each task through
 * EnvCallabale or EnvRunnable wrappers. Spring builds the bean, and afterPropertiesSet publishes
 * the first initialized manager for getInstance; other code may build sized pools directly. Every
 * constructor registers its manager in a static weak-reference list, which destroyAll uses to shut
 * all live pools down. Callable variants block the caller until results arrive and rethrow
 * failures through ExceptionWrapper.wrapException, while Runnable variants return at once.
 */
package com.solrifen.emap.base.core;

import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * 线程池管理器.
 *
 */
@Service
public class ThreadManager implements InitializingBean {

    private static ThreadManager instance;
    private ExecutorService executorService;

    private static List<Reference<ThreadManager>> managers = new LinkedList<Reference<ThreadManager>>();
    /**
     * Pruning runs only when an add pushes the list above this size, so up to 32 entries may hold
     * collected or destroyed managers.
     */
    private static final int MANAGERS_NEED_CLEAR_SIZE = 32;

    public ThreadManager() {
        long time = EmapContext.isDebug() ? 3 : 35;
        // Zero core threads and a SynchronousQueue mean each task goes to an idle thread or gets a
        // new one, with no cap on thread count; idle threads end after 3 seconds in debug mode, 35
        // otherwise.
        executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                time, TimeUnit.SECONDS, new SynchronousQueue(), new EmapThreadFactory());
        addManager(this);
    }
    public ThreadManager(int maxThreadCount) {
        this(maxThreadCount, 120);
    }
    public ThreadManager(int maxThreadCount, long keepAliveSecond) {
        // Core equals maximum, and with an unbounded queue extra tasks wait instead of adding
        // threads, so at most maxThreadCount run; for a count of 1 the core is 0, and
        // ThreadPoolExecutor still starts one worker when none exists, letting it end after the
        // keep-alive.
        int coreSize = (maxThreadCount == 1 ? 0 : maxThreadCount);
        executorService = new ThreadPoolExecutor(coreSize, maxThreadCount,
                keepAliveSecond, TimeUnit.SECONDS, new LinkedBlockingQueue(), new EmapThreadFactory());
        addManager(this);
    }

    /**
     * 获取线程池管理器实例.
     * 需要首先通过Spring的配置，创建ThreadManager对象.
     */
    public static ThreadManager getInstance() {
        return instance;
    }

    @Override
    public void afterPropertiesSet() {
        // Only the first manager Spring initializes becomes the shared instance; later beans still
        // work but getInstance never returns them.
        synchronized (ThreadManager.class) {
            if (instance == null) {
                instance = this;
            }
        }
    }

    /**
     * 在新的线程里调用方法.
     * @param calls     需要执行的调用列表
     * @param env       是否需要将环境保持到新的线程当中
     * @param initAdmin 是否需要初始化为admin用户(如果指定, 必须指定env为true)
     * @param onlyFirst 执行所有调用, 并返回执行完成的第一个结果, 其他的结果被抛弃
     * @return 结果列表, onlyFirst为true时列表长度为1
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> newThreadInvoke(List<Callable<T>> calls, boolean env, boolean initAdmin, boolean onlyFirst) {
        if (calls == null || calls.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            List<Callable<T>> tmpList = calls;
            if (env) {
                // The current app is read once on the calling thread and passed into every
                // wrapper.
                tmpList = new ArrayList(calls.size());
                IEmapApp app = AppManager.currentApp();
                for (Callable<T> call : calls) {
                    tmpList.add(new EnvCallabale(call, app, initAdmin, false));
                }
            }
            List<T> result;
            if (onlyFirst) {
                // invokeAny returns one successfully completed result and cancels the rest; with
                // invokeAll, get rethrows a task failure as the checked ExecutionException, which
                // ends up wrapped in ExceptionWrapper.
                result = Collections.singletonList(executorService.invokeAny(tmpList));
            } else {
                List<Future<T>> futures = executorService.invokeAll(tmpList);
                result = new ArrayList(futures.size());
                for (Future<T> future : futures) {
                    result.add(future.get());
                }
            }
            return result;
        } catch (Exception ex) {
            throw ExceptionWrapper.wrapException(ex);
        }
    }

    public <T> T newThreadInvoke(Callable<T> callable, boolean env, boolean initAdmin) {
        if (callable == null) {
            return null;
        }
        try {
            if (env) {
                IEmapApp app = AppManager.currentApp();
                callable = new EnvCallabale(callable, app, initAdmin, true);
                // Even a single task goes through invokeAny, so the caller blocks until it
                // finishes.
                return executorService.invokeAny(Collections.singletonList(callable));
            }
            return executorService.invokeAny(Collections.singletonList(callable));
        } catch (Exception ex) {
            throw ExceptionWrapper.wrapException(ex);
        }
    }

    /**
     * 在新的线程里执行给定的任务.
     * @param callable 要执行的任务
     * @return 任务的执行结果
     */
    public <T> T newThreadInvoke(Callable<T> callable) {
        return this.newThreadInvoke(callable, false, false);
    }

    public void newThreadInvoke(Runnable command, boolean env, boolean initAdmin) {
        if (command == null) {
            return;
        }
        try {
            if (env) {
                IEmapApp app = AppManager.currentApp();
                this.executeThread(new EnvRunnable(command, app, initAdmin));
            } else {
                this.executeThread(command);
            }
        } catch (Exception ex) {
            throw ExceptionWrapper.wrapException(ex);
        }
    }

    /**
     * 在新的线程里执行给定的命令.
     * @param command 要执行的任务
     */
    public void newThreadInvoke(Runnable command) {
        this.newThreadInvoke(command, false, false);
    }

    private void executeThread(Runnable command) {
        ExecutorService tmp = executorService;
        if (tmp != null) {
            tmp.execute(command);
        } else {
            // After destroy the field is null, so commands fall back to an unpooled thread.
            Thread thread = new Thread(command);
            thread.start();
        }
    }

    public void destroy() {
        ExecutorService tmp = executorService;
        // The field is cleared before shutdown so executeThread stops using the pool; shutdown
        // still lets already submitted tasks finish.
        executorService = null;
        if (tmp != null) {
            tmp.shutdown();
        }
    }

    private static void addManager(ThreadManager manager) {
        synchronized (managers) {
            managers.add(new WeakReference(manager));
            if (managers.size() > MANAGERS_NEED_CLEAR_SIZE) {
                Iterator<Reference<ThreadManager>> itr = managers.iterator();
                while (itr.hasNext()) {
                    ThreadManager tmp = itr.next().get();
                    // Drops entries whose manager was collected or already destroyed.
                    if (tmp == null || tmp.executorService == null) {
                        itr.remove();
                    }
                }
            }
        }
    }

    public static void destroyAll() {
        synchronized (managers) {
            for (Reference<ThreadManager> ref : managers) {
                ThreadManager manager = ref.get();
                if (manager != null) {
                    manager.destroy();
                }
            }
            // The list is emptied, including references whose manager was already collected.
            managers.clear();
        }
    }

}
