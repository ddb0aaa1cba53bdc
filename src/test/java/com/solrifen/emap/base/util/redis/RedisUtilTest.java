/*
 * Launches a private redis-server on a free loopback port, waits until it accepts connections, and
 * then points RedisUtil at it through system properties before RedisUtil is first used. The tests
 * store, read, expire and clear entries. A separate Jedis client on the same port checks that
 * clear empties only RedisUtil's database. The after-class hook shuts RedisUtil down and stops the
 * process.
 */
package com.solrifen.emap.base.util.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

import self.micromagic.util.Utility;

/** RedisUtil against a redis-server started on a free local port (skipped when redis-server isn't installed). */
public class RedisUtilTest {

	private static Process redis;
	private static int port;

	@BeforeClass
	public static void startRedis() throws Exception {
		File bin = new File("/usr/bin/redis-server");
		Assume.assumeTrue("redis-server is not installed", bin.canExecute());
		// Port 0 asks the OS for a free port; the socket is closed at once so that redis-server
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// An empty --save and --appendonly no keep this short-lived server from writing data
		// files; its output is sent to /dev/null.
		redis = new ProcessBuilder(bin.getPath(), "--port", Integer.toString(port), "--bind", "127.0.0.1",
				"--save", "", "--appendonly", "no").redirectErrorStream(true)
				.redirectOutput(new File("/dev/null")).start();
		// Tries a TCP connect every 50 ms for up to 10 s and takes the first successful connect as
		// the sign that the server is ready.
		long end = System.currentTimeMillis() + 10000L;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception ex) {
				if (System.currentTimeMillis() > end) {
					throw new IllegalStateException("redis-server didn't start", ex);
				}
				Thread.sleep(50L);
			}
		}
		// read once when RedisUtil loads (its @Config settings)
		System.setProperty("redis.enable", "true");
		System.setProperty("redis.ip", "127.0.0.1");
		System.setProperty("redis.port", Integer.toString(port));
		System.setProperty("redis.database", "1");
	}

	@AfterClass
	public static void stopRedis() throws Exception {
		// redis is null when the class was skipped or the process never started, so there is
		// nothing to shut down.
		if (redis != null) {
			RedisUtil.destroy();
			Utility.setProperty("redis.enable", "false");
			System.clearProperty("redis.enable");
			System.clearProperty("redis.ip");
			System.clearProperty("redis.port");
			System.clearProperty("redis.database");
			// waitFor blocks until the process has really exited, not just been signalled.
			redis.destroy();
			redis.waitFor();
		}
	}

	@Test
	public void cachedObjectsComeBackUntilRemoved() throws Exception {
		assertTrue(RedisUtil.isEnabled());
		Map<String, Object> value = new HashMap<String, Object>();
		value.put("name", "中文");
		value.put("count", 3);
		RedisUtil.putCache("test:map", value);
		assertTrue(RedisUtil.exists("test:map"));
		assertEquals(value, RedisUtil.getCache("test:map"));
		RedisUtil.removeCache("test:map");
		assertFalse(RedisUtil.exists("test:map"));
		assertNull(RedisUtil.getCache("test:map"));
	}

	@Test
	public void cacheWithTimeExpiresAndClearDropsAll() throws Exception {
		// A one-second expiry; the loop below polls for up to 5 s because the key need not
		// disappear at exactly one second.
		RedisUtil.putCache("test:short", "v1", 1);
		RedisUtil.putCache("test:long", "v2");
		assertEquals("v1", RedisUtil.getCache("test:short"));
		long end = System.currentTimeMillis() + 5000L;
		while (RedisUtil.exists("test:short") && System.currentTimeMillis() < end) {
			Thread.sleep(100L);
		}
		assertFalse(RedisUtil.exists("test:short"));
		assertEquals("v2", RedisUtil.getCache("test:long"));
		// clear empties its own database (redis.database) only
		try (Jedis other = new Jedis("127.0.0.1", port)) {
			// This connection selects no database, so by Jedis default it writes to database 0,
			// outside the database 1 that RedisUtil uses.
			other.set("test:db0", "kept");
			RedisUtil.clear();
			assertFalse(RedisUtil.exists("test:long"));
			assertEquals("kept", other.get("test:db0"));
		}
	}
}
