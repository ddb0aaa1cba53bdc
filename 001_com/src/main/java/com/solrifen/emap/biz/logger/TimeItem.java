/*
 * Records the timing of one request: the start time taken at construction, a TimeLogger, and extra
 * tags for a type path, an app name, a long-time flag and an error flag. The static helpers find
 * the item in the AppData cache slot at ISysConst.TIME_LOG and do nothing when that slot holds
 * null. The pass time is formatted once by the TimeLogger and kept both as a string and as a
 * double until clear drops the cached values.
 */
package com.solrifen.emap.biz.logger;

import com.solrifen.emap.base.platform.ISysConst;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.logging.TimeLogger;

public class TimeItem {
	private long beginMillis = System.currentTimeMillis();
	private final TimeLogger timeLogger = new TimeLogger();
	private String extType;
	private String extAppName;
	private boolean extLongTime;
	private boolean extError;

	public static void setExtLogInfo(AppData appData, String type, String appName) {
		// caches[2] holds the TimeItem of the current request
		TimeItem item = (TimeItem) (appData.caches[ISysConst.TIME_LOG]);
		if (item != null) {
			if (item.extType == null) {
				item.extType = type;
			} else {
				// Each later call puts the new type in front, so setting "a" and then "b" gives
				// "b/a".
				item.extType = type.concat("/".concat(item.extType));
			}
			// The app name is overwritten on each call, so the last call wins.
			item.extAppName = appName;
		}
	}

	public static void markExtError(AppData appData) {
		TimeItem item = (TimeItem) (appData.caches[ISysConst.TIME_LOG]);
		if (item != null) {
			item.extError = true;
		}
	}

	public static void markLongTime(AppData appData) {
		TimeItem item = (TimeItem) (appData.caches[ISysConst.TIME_LOG]);
		if (item != null) {
			item.extLongTime = true;
		}
	}

	private Double passTime;
	public double getPassTime() {
		if (passTime == null) {
			// Parses the cached formatted text, so both getters report the same value until clear
			// is called.
			passTime = new Double(formatPassTime());
		}
		return passTime;
	}
	private String formatedPassTime;
	public String formatPassTime() {
		if (formatedPassTime == null) {
			formatedPassTime = timeLogger.formatPassTime(false);
		}
		return formatedPassTime;
	}

	/**
	 * clear(false) only drops the cached values so the next get reads the running logger again;
	 * clear(true) also restarts the start time and the timer.
	 */
	public void clear(boolean reset) {
		formatedPassTime = null;
		passTime = null;
		if (reset) {
			beginMillis = System.currentTimeMillis();
			timeLogger.reset();
		}
	}

	public long getBeginMillis() {
		return beginMillis;
	}

	public TimeLogger getTimeLogger() {
		return timeLogger;
	}

	public String getExtType() {
		return extType;
	}

	public String getExtAppName() {
		return extAppName;
	}

	public boolean isExtLongTime() {
		return extLongTime;
	}

	public boolean isExtError() {
		return extError;
	}

}
