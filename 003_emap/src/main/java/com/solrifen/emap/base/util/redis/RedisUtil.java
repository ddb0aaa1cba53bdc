/*
 * Static wrapper around a shared Jedis pool that stores Java-serialized objects under keys encoded
 * in the configured charset. Each operation borrows a connection and returns it in a finally
 * block. Every public operation first checks the enable flag and does nothing when it is off, with
 * getCache returning null and exists returning false. The internal put and get log and swallow
 * Redis errors, while the other operations rethrow them.
 */
package com.solrifen.emap.base.util.redis;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.util.SerializeUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import self.micromagic.util.annotation.Config;

/**
 * redis Client 工具类
 *
 */
public class RedisUtil {
	
	private static transient Log LOG = LogFactory.getLog(RedisUtil.class);
	
	@Config(name = "redis.enable", description = "redis是否生效")
	private static boolean redisEnable;
	
	@Config(name = "redis.ip", description = "redis的ip地址")
	private static String redisIP;
	
	@Config(name = "redis.port", defaultValue = "6379", description = "redis的端口")
	private static int redisPort;
	
	@Config(name = "redis.timeout", defaultValue = "2000", description = "redis的超时时间")
	private static int redisTimeout;
	
	@Config(name = "redis.password", description = "redis服务器的密码")
	private static String redisPassword;
	
	@Config(name = "redis.database", defaultValue = "0", description = "redis的数据库编号")
	private static int redisDatabase;

	@Config(name = "redis.charset", defaultValue = "UTF-8", description = "redis使用的字符集")
	private static String redisCharset;
	
	/**
	 * 字典字段代码缓存父键
	 */
	public static final String DICCACHEPARENTKEY = "business_component_dic_";
	
	static {
		// init runs after EmapTool.bindConfig and builds the pool from the @Config fields. An
		// exception from init is only logged, which leaves pool null.
		EmapTool.bindConfig();
		try {
			init();
		} catch (Exception e) {
			LOG.error(RedisUtil.class, e);
		}
	}

	private RedisUtil() {
		
	}
	
	private static void init() {
		// Keeps any existing pool. init is reached only from the static initializer, so nothing
		// rebuilds the pool after destroy.
		if (pool != null) {
			return;
		}
		JedisPoolConfig config = new JedisPoolConfig();
		config.setMaxTotal(1000);			// 设置最大连接数为1000
		config.setMaxIdle(300);				// 设置最大空闲实例数，当空闲链接大于这个数量时，自动关的链接，直到数量降到这个数量以下
		config.setMaxWaitMillis(2000L);		// 获取链接时最多等待2000毫秒
		config.setTestOnBorrow(false);		// 借用链接时不做校验
		pool = new JedisPool(config, redisIP, redisPort, redisTimeout, redisPassword, redisDatabase);
	}

	public static void destroy() {
		// The field is copied and nulled before destroying, so a second destroy call finds null
		// and does nothing.
		JedisPool tmp = pool;
		if (tmp != null) {
			pool = null;
			tmp.destroy();
		}
	}
	
	private static void returnJedis(Jedis redis) {
		if (redis != null) {
			pool.returnResource(redis);
		}
	}
	
	private static Jedis getRedisClient() {
		return pool.getResource();
	}
	
	private static JedisPool pool;

	private static void putCacheInternal(String key, Object value) {
		Jedis redis = getRedisClient();
		try {
			redis.set(getBytes(key), SerializeUtil.serialize(value));
		} catch (Exception e) {
			LOG.error("redis set value error.", e);
		} finally {
			returnJedis(redis);
		}
	}

	private static Object getCacheInternal(String key) {
		Jedis redis = getRedisClient();
		Object ret = null;
		try {
			byte[] obytes = redis.get(getBytes(key));
			// Any failure in the lookup or in deserialization is logged and yields null, so
			// callers cannot tell an error from a missing key.
			ret = SerializeUtil.unserialize(obytes);
		} catch (Exception e) {
			LOG.error("redis get value error.", e);
		} finally {
			returnJedis(redis);
		}
		return ret;
	}

	public static void remove(String key) throws Exception {
		if (!isEnabled()) return;

		Jedis redis = getRedisClient();
		try {
			redis.del(getBytes(key));
		} catch (Exception e) {
			throw e;
		} finally {
			returnJedis(redis);
		}
	}
	
	public static void clear() throws Exception {
		if (!isEnabled()) return;

		Jedis redis = getRedisClient();
		try {
			// flushDB empties the whole selected database, not only the keys under
			// DICCACHEPARENTKEY.
			redis.flushDB();
		} catch (Exception e) {
			throw e;
		} finally {
			returnJedis(redis);
		}
	}
	
	/**
	 * An unsupported charset name surfaces as ExceptionWrapper from every key operation.
	 */
	private static byte[] getBytes(String value) {
		try {
			return value.getBytes(redisCharset);
		} catch (UnsupportedEncodingException e) {
			throw new ExceptionWrapper(e);
		}
	}
	
	/* ***
	 * 操作方法
	 *****/
	public static void putCache(String key, Object value) throws Exception {
		if (!isEnabled()) return;

		try {
			// Storage errors are logged inside putCacheInternal and not rethrown, so only a
			// failure to borrow a connection reaches this catch.
			LOG.info("^_^ Put data to redis cache ["+ key +"]-->" + value);
			putCacheInternal(key, value);
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static void putCache(String key, Object value, int time) throws Exception {
		if (!isEnabled()) return;
		
		Jedis redis = getRedisClient();
		try {
			// setex stores the value with an expiry of time seconds. Unlike the two-argument
			// putCache, Redis errors here reach the caller.
			redis.setex(getBytes(key), time, SerializeUtil.serialize(value));
			LOG.info("^_^ Put data to redis cache ["+ key +"]-->" + value);
		} catch (Exception e) {
			throw e;
		} finally {
			returnJedis(redis);
		}
	}

	public static Object getCache(String key) throws Exception {
		if (!isEnabled()) return null;

		try {
			Object value = getCacheInternal(key);
			LOG.info("^_^ Obtain data from redis cache with key ["+ key +"]-->" + value);
			return value;
		} catch (Exception e) {
			throw e;
		}
	}

	public static void removeCache(String key) throws Exception {
		if (!isEnabled()) return;

		try {
			// remove repeats the enabled check and rethrows Redis errors.
			remove(key);
			LOG.info("^_^ Remove data from redis cache with ["+ key +"]");
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static boolean exists(String key) throws Exception {
		if (!isEnabled()) return false;

		Jedis redis = getRedisClient();
		try {
			return redis.exists(getBytes(key));
		} catch (Exception e) {
			throw e;
		} finally {
			returnJedis(redis);
		}
	}

	/**
	 * The flag only gates the public operations; the static initializer builds the pool whether or
	 * not it is set.
	 */
	public static boolean isEnabled() {
		return redisEnable;
	}
}
