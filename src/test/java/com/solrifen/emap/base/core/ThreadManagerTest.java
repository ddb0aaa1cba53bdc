package com.solrifen.emap.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.pedestal.core.AppManager;

public class ThreadManagerTest {

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
	}

	@Test
	public void newThreadRunsInTheCallersAppAndMayChangeUser() throws Exception {
		// Compared by identity to tell whether the callable ran on this thread.
		final Thread caller = Thread.currentThread();
		// The callable returns "same thread" if it ran on the caller, so "demo" shows a new thread
		// that took the caller's app.
		assertEquals("demo", AppManager.call("demo", () -> ThreadManager.getInstance().newThreadInvoke(
				() -> Thread.currentThread() == caller ? "same thread" : AppManager.currentApp().getName(), true, false)));
		// an admin thread of the app: changeUserInvoke runs the callback as the given user, then restores the admin
		final BlockingQueue<String> got = new ArrayBlockingQueue<String>(1);
		// The runnable form returns nothing, so the result comes back through the queue, waited on
		// for up to 10 s.
		AppManager.call("demo", () -> {
			ThreadManager.getInstance().newThreadInvoke(() -> {
				IUser admin = CurrentThread.getUser();
				String as = CurrentThread.changeUserInvoke("u1", "User One", "r1", () -> CurrentThread.getUser().getUserId());
				got.add(AppManager.currentApp().getName() + "/" + as + "/" + (CurrentThread.getUser() == admin));
			}, true, true);
			return null;
		});
		assertEquals("demo/u1/true", got.poll(10, TimeUnit.SECONDS));
		// a callable with the env works on the caller's data (AppData), as admin here
		assertEquals("u1", AppManager.call("demo", () -> ThreadManager.getInstance().newThreadInvoke(
				() -> CurrentThread.changeUserInvoke("u1", "User One", "r1", () -> CurrentThread.getUser().getUserId()), true, true)));
	}

	@Test
	public void listsErrorsAndNonAdminUsers() {
		Callable<String> a = () -> AppManager.currentApp().getName() + "a";
		Callable<String> b = () -> AppManager.currentApp().getName() + "b";
		// Results come back in the order of the callables, each run in the caller's app.
		assertEquals(Arrays.asList("demoa", "demob"), AppManager.call("demo",
				() -> ThreadManager.getInstance().newThreadInvoke(Arrays.asList(a, b), true, true, false)));
		try {
			ThreadManager.getInstance().newThreadInvoke(() -> {
				throw new IllegalStateException("boom");
			});
			org.junit.Assert.fail();
		} catch (RuntimeException ex) {
			// the ExecutionException of the pool, wrapped
			assertEquals("boom", ExceptionWrapper.unwrapException(ex).getCause().getMessage());
		}
		// a thread without an admin user can't change user: the callback runs as it is
		assertNull(ThreadManager.getInstance().newThreadInvoke(
				() -> CurrentThread.changeUserInvoke("u1", "User One", "r1", () -> CurrentThread.getUser())));
	}
}
