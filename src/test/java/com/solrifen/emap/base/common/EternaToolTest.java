/*
 * Exercises EternaTool.getNextSequence on the demo app. It checks that a sequence starts at its
 * init value and steps by its increment, and that concurrent callers never share a value. Every
 * value taken goes through next(), which ends the transaction afterwards.
 */
package com.solrifen.emap.base.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.solrifen.emap.EmapServer;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

/**
 * The platform's sequences (EternaTool.getNextSequence over the tables of db unit emap_base).
 */
public class EternaToolTest {

	private static IEmapApp app;
	/**
	 * Used only to end the transaction after each sequence call.
	 */
	private static DaoService daoService = new DaoService();

	@BeforeClass
	public static void start() throws Exception {
		EmapServer.start();
		app = AppManager.getInstance().getApp("demo");
	}

	/**
	 * Ends the transaction in finally, so it is closed even when getNextSequence throws, and each
	 * value is taken in a transaction of its own.
	 */
	private static long next(String seqId, long init, int increment) throws Exception {
		try {
			return EternaTool.getNextSequence(app, seqId, init, increment);
		} finally {
			daoService.endTrans(true);
		}
	}

	@Test
	public void sequenceStartsAtItsInitValueAndIncrements() throws Exception {
		assertEquals(100L, next("seqTest.a", 100L, 5));
		assertEquals(105L, next("seqTest.a", 100L, 5));
		// init 1 and increment 1 are ignored here: the sequence already exists with step 5, so 105
		// + 5 = 110.
		assertEquals(110L, next("seqTest.a", 1L, 1));
		// The short overload on a new sequence starts at 1 and then steps by 1.
		assertEquals(1L, EternaTool.getNextSequence(app, "seqTest.b"));
		daoService.endTrans(true);
		assertEquals(2L, EternaTool.getNextSequence(app, "seqTest.b"));
		daoService.endTrans(true);
	}

	/** Threads taking values of one sequence at once never get the same value. */
	@Test
	public void concurrentCallersGetDistinctValues() throws Exception {
		// 4 threads × 15 values = 60, so a set of size 60 means no value was handed out twice.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<List<Long>>> futures = new ArrayList<Future<List<Long>>>();
			for (int t = 0; t < 4; t++) {
				futures.add(pool.submit(new Callable<List<Long>>() {
					@Override
					public List<Long> call() throws Exception {
						List<Long> r = new ArrayList<Long>();
						for (int i = 0; i < 15; i++) {
							r.add(next("seqTest.c", 1L, 1));
						}
						return r;
					}
				}));
			}
			Set<Long> all = new HashSet<Long>();
			for (Future<List<Long>> f : futures) {
				// Waits at most 60 seconds per thread; a timeout fails the test.
				all.addAll(f.get(60, TimeUnit.SECONDS));
			}
			assertEquals(60, all.size());
		} finally {
			pool.shutdownNow();
		}
	}
}
