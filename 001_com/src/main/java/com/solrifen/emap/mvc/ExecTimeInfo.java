/*
 * Collects request timing statistics. addTime updates the count, minimum, maximum and running
 * average. For times above TIME_GAP it also keeps the 15 most recent slow requests, newest first,
 * and a list of the slowest paths. maxTimes is ordered slowest first, holds one entry per path and
 * is trimmed to MAX_TIMES_COUNT, while minInMaxTimes caches its last entry's time so that
 * addMaxTime runs only for times that can enter it. Shared fields change only inside
 * synchronized(this).
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.TimeItem;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

class ExecTimeInfo {

	private static final Logger LOG = EmapTool.getLog();

	/**
	 * 超过指定的时间段，则记录为超时.
	 */
	private final static double TIME_GAP = 300;
	/**
	 * 记录指定数量的最大时间.
	 */
	private final static int MAX_TIMES_COUNT = 5;

	double maxTime;

	double minTime = 300;

	double avgTime;

	int execCount;

	int overGapCount;

	double minInMaxTimes;

	final List<PathTimeUnit> overGaps = new LinkedList<PathTimeUnit>();

	final List<PathTimeUnit> maxTimes = new LinkedList<PathTimeUnit>();

	public void addTime(TimeItem time) {
		double usedTime = time.getPassTime();
		String msg = null;
		AppData appData = null;
		PathTimeUnit ptUnit = null;
		// Work for slow requests, including reading the URI from the current AppData, is done
		// before the lock is taken.
		if (usedTime > TIME_GAP) {
			appData = AppData.getCurrentData();
			String path = appData.getHttpServletRequest().getRequestURI();
			String timeStr = time.formatPassTime();
			ptUnit = new PathTimeUnit(usedTime, timeStr, path);
			StringAppender buf = StringTool.createStringAppender(128);
			buf.append("{-LONG_TIME-} The path [").append(path).append("] executed [")
			.append(timeStr).append("].");
			msg = buf.toString();
		}
		synchronized (this) {
			int oldCount = this.execCount++;
			if (msg != null) {
				this.overGapCount++;
				if (usedTime > this.minInMaxTimes) {
					this.addMaxTime(ptUnit, usedTime);
				}
				this.overGaps.add(0, ptUnit);
				int tmpSize = this.overGaps.size();
				if (tmpSize > 15) {
					this.overGaps.remove(tmpSize - 1);
				}
			}
			if (usedTime < this.minTime) {
				this.minTime = usedTime;
			}
			if (usedTime > this.maxTime) {
				this.maxTime = usedTime;
			}
			// Running mean from the previous count: an average of 100 over 2 calls plus a time of
			// 400 gives (200 + 400) / 3 = 200.
			this.avgTime = (this.avgTime * oldCount + usedTime) / this.execCount;
		}
		if (msg != null) {
			LOG.warn(msg);
			// 超过1.5s后在环境记录中标记
			if (usedTime > 1500) {
				EnvironmentInfo envInfo = EnvironmentInfo.create(appData);
				envInfo.markOvertime();
			}
		}
	}

	void addMaxTime(PathTimeUnit unit, double usedTime) {
		ListIterator<PathTimeUnit> litr = this.maxTimes.listIterator();
		int size = this.maxTimes.size();
		boolean added = false;
		boolean finished = false;
		// Loops over the original size only, so an element inserted during the walk is not
		// visited.
		for (int i = 0; i < size; i++) {
			PathTimeUnit tmp = litr.next();
			if (added) {
				if (unit.getPath().equals(tmp.getPath())) {
					litr.remove();
					finished = true;
				}
			} else {
				// For [900 /a, 600 /b, 400 /c], adding 700 /c inserts it before /b, and the later
				// 400 /c is then removed. If /c already held 800 instead, the new entry would be
				// dropped.
				if (usedTime > tmp.getTime()) {
					if (unit.getPath().equals(tmp.getPath())) {
						added = true;
						litr.set(unit);
						finished = true;
					} else {
						litr.previous();
						litr.add(unit);
						litr.next();
						added = true;
					}
				} else {
					if (unit.getPath().equals(tmp.getPath())) {
						added = true;
						finished = true;
					}
				}
			}
			if (finished) {
				break;
			}
		}
		if (!added) {
			this.maxTimes.add(unit);
		}
		size = this.maxTimes.size();
		// minInMaxTimes stays 0 until five entries exist, so every slow time is offered until
		// then.
		if (size >= MAX_TIMES_COUNT) {
			this.minInMaxTimes = this.maxTimes.get(MAX_TIMES_COUNT - 1).getTime();
			if (size > MAX_TIMES_COUNT) {
				this.maxTimes.remove(size - 1);
			}
		}
	}

}
