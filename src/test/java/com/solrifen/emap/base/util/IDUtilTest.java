/*
 * Checks IDUtil: long ids rise strictly, and their fields decode to worker 1 and the current time.
 * Ids of both kinds stay unique across threads, string ids are 32 lowercase hex chars, and an
 * unknown generator type maps to the number generator.
 */
package com.solrifen.emap.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import com.solrifen.emap.base.util.id.IdGenerator;

public class IDUtilTest {

	@Test
	public void longIdsAreUniqueRisingAndCarryTimeAndWorker() throws Exception {
		long before = System.currentTimeMillis();
		long prev = 0;
		for (int i = 0; i < 20000; i++) {
			long id = IDUtil.generateLongId();
			// Strictly greater, so no duplicates occur even within one millisecond.
			assertTrue(id > prev);
			prev = id;
		}
		// snowflake: [time since 2011-04-27 ms][10 bits worker = 1][12 bits sequence]
		assertEquals(1L, (prev >> 12) & 0x3FF);
		// Dropping the 22 low bits (worker and sequence) leaves the time offset; adding the base
		// gives epoch milliseconds, which must fall within this test's run.
		long time = (prev >> 22) + 1303895660503L;
		assertTrue(time >= before && time <= System.currentTimeMillis());
	}

	@Test
	public void idsStayUniqueAcrossThreads() throws Exception {
		final Set<Object> ids = ConcurrentHashMap.newKeySet();
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++) {
			Thread thread = new Thread(() -> {
				for (int i = 0; i < 5000; i++) {
					ids.add(IDUtil.generateLongId());
					ids.add(IDUtil.generateStringId());
				}
			});
			threads.add(thread);
			thread.start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// 4 threads × 5000 × 2 ids = 40000. A Long never equals a String, so the count fails on
		// any repeat within either kind.
		assertEquals(40000, ids.size());
	}

	@Test
	public void stringIdsAre32HexAndUnknownTypeFallsBackToNumber() {
		assertTrue(IDUtil.generateStringId().matches("[0-9a-f]{32}"));
		// assertSame: "other" must return the very same object as NUMBER.
		assertSame(IdGenerator.getNextVal(IdGenerator.NUMBER), IdGenerator.getNextVal("other"));
	}
}
