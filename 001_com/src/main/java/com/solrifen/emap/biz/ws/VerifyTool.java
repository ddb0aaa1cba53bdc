/*
 * Provides two services to this package. The first is a per-application cached check of which type
 * names use JSON transport, configured by the "emapWS.type.JSON" property. The second creates and
 * checks verification strings over an ordered list of values. The values are joined by mergeDatas
 * and encoded with one shared Encrypt instance; verifying decodes the string and compares it with
 * the joined text.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.Encrypt;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.Map;

import org.slf4j.Logger;

import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * 用户验证的工具类
 * 
 */
public class VerifyTool {

	private static final Logger LOG = EmapTool.getLog();

	/**
	 * 缓存类型转换检测器的标志.
	 */
	private static final String TTC_FLAG = "TransTypeChecker";

	private VerifyTool() {
	}

	private static Encrypt encrypt = new Encrypt("user-verify");
	static {
		encrypt.setTimeMaskCount(19);
		encrypt.setTryCount(2);
	}

	public static boolean checkTransJSON(IEmapApp app, String typeName) {
		return VerifyTool.getTransTypeChecker(app).doCheck(typeName);
	}

	private static TransTypeChecker getTransTypeChecker(IEmapApp app) {
		Map<String, Object> sessionMap = app.getCache();
		TransTypeChecker checker = (TransTypeChecker) sessionMap.get(TTC_FLAG);
		// This is a double-checked lookup. The unlocked read serves the common case, and the
		// second read inside the lock lets only the first thread that finds the entry missing
		// build and store a checker.
		if (checker == null) {
			synchronized (sessionMap) {
				checker = (TransTypeChecker) sessionMap.get(TTC_FLAG);
				if (checker == null) {
					String config = app.getConfig().getProperty(
							"emapWS.type.JSON");
					checker = new TransTypeChecker(config);
					sessionMap.put(TTC_FLAG, checker);
				}
			}
		}
		return checker;
	}

	static String makeVerification(Object[] datas) {
		return encrypt.encode(mergeDatas(datas));
	}

	public static boolean doVerify(Object[] datas, String verification) {
		// A null or empty verification fails at once. Any failure while decoding is logged at
		// debug level and also reported as false.
		if (StringTool.isEmpty(verification)) {
			return false;
		}
		try {
			String tmp = encrypt.decode(verification, null);
			return tmp.equals(mergeDatas(datas));
		} catch (Exception ex) {
			LOG.debug("ignore", ex);
			return false;
		}
	}

	/**
	 * Each value is followed by '/', so {"a", 1} becomes "a/1/". A null or empty array gives an
	 * empty string.
	 */
	private static String mergeDatas(Object[] datas) {
		StringAppender buf = StringTool.createStringAppender(32);
		if (datas != null) {
			for (int i = 0; i < datas.length; i++) {
				buf.append(datas[i]).append('/');
			}
		}
		return buf.toString();
	}
}
