/*
 * Maps configuration strings to four web service call modes, each a fixed pair of flags: whether
 * the call runs in a WESB environment and whether namespaces are needed.
 */
package com.solrifen.emap.biz.ws;

import java.util.HashMap;
import java.util.Map;

/**
 * webservice调用的环境模式.
 */
enum CallModel {

	/**
	 * WESB环境.
	 */
	WESB(true, false),

	/**
	 * WESB环境, 需要命名空间.
	 */
	WESB_NN(true, true),

	/**
	 * 普通环境.
	 */
	NORMAL(false, true),

	/**
	 * 普通环境, 不需要命名空间.
	 */
	NORMAL_WN(false, false);

	private CallModel(boolean wesb, boolean nFlag) {
		this.wesb = wesb;
		this.namespaceFlag = nFlag;
	}

	private final boolean wesb;
	private final boolean namespaceFlag;

	/**
	 * Keys match exactly and case-sensitively: "true" and "1" give WESB, "false" and "0" give
	 * NORMAL, and each constant's own name gives that constant.
	 */
	private static Map<String, CallModel> modelCache = new HashMap<String, CallModel>();
	static {
		modelCache.put("true", WESB);
		modelCache.put("false", NORMAL);
		modelCache.put("1", WESB);
		modelCache.put("0", NORMAL);
		modelCache.put("WESB", WESB);
		modelCache.put("WESB_NN", WESB_NN);
		modelCache.put("NORMAL", NORMAL);
		modelCache.put("NORMAL_WN", NORMAL_WN);
	}

	/**
	 * 根据字符串获得对应的调用模式的环境对象.
	 */
	public static CallModel getCallModel(String model) {
		CallModel callModel = modelCache.get(model);
		// An unknown or null key ends here; no default mode is chosen.
		if (callModel == null) {
			throw new IllegalArgumentException("#E2140600056 Not found call model [" + model + "].");
		}
		return callModel;
	}

	public boolean isWESB() {
		return wesb;
	}

	public boolean needNamespace() {
		return namespaceFlag;
	}

}
