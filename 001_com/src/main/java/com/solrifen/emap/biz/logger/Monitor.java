/*
 * Gathers per-app access statistics and per-key wrong-use counts in two static maps, each guarded
 * by locking on the map itself. sendInfo snapshots and clears both maps, formats their contents as
 * strings whose fields are joined by the '\1' character, and sends them with MessageSender under
 * the flags "A2", "WU" and "LA". The scheduled run sends on the scheduler's thread; other calls
 * hand the sending to a new thread.
 */
package com.solrifen.emap.biz.logger;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.ThreadManager;
import com.solrifen.emap.base.security.MessageSender;
import com.solrifen.emap.biz.task.IEmapTask;
import com.solrifen.emap.biz.task.TaskScheduled;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppContainer;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.stereotype.Component;

import self.micromagic.dbvm.DataBaseLocker;
import self.micromagic.eterna.model.AppData;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.IntegerRef;

/**
 * 系统监控的任务.
 */
@Component
public class Monitor implements IEmapTask {

	private static final char ITEM_SPLIT = '\1';

	/**
	 * Keyed by the TimeItem's ext app name; each value accumulates count, overtime and the two
	 * error totals.
	 */
	private static Map<String, AppAccessInfo> accessMap = new HashMap<>(128);
	private static Map<String, IntegerRef> wrongMap = new HashMap<String, IntegerRef>();

	/**
	 * 添加访问的信息项.
	 */
	public static void addAccess(TimeItem item, AppData appData) {
		// Only items that carry an ext type are counted.
		if (item != null && item.getExtType() != null) {
			synchronized (accessMap) {
				String appName = item.getExtAppName();
				AppAccessInfo info = accessMap.get(appName);
				if (info == null) {
					info = new AppAccessInfo(appName);
					accessMap.put(appName, info);
				}
				info.addAccess(item, appData);
			}
		}
	}

	/**
	 * 错误使用的次数.
	 */
	public static void addWrongUse(String key, boolean serious) {
		synchronized (wrongMap) {
			IntegerRef count = wrongMap.get(key);
			if (count == null) {
				count = new IntegerRef();
				wrongMap.put(key, count);
			}
			count.value++;
		}
		if (serious) {
			// A serious misuse also marks an ext error on the current request's TimeItem.
			TimeItem.markExtError(AppData.getCurrentData());
		}
	}

	/**
	 * 发送信息的任务.
	 */
	@TaskScheduled(cluster = false, methodCron = "getSendTaskCron")
	public void execSendInfo() {
		sendInfo(true);
	}

	/**
	 * 发送信息.
	 *
	 */
	public static void sendInfo(boolean inTask) {
		AppAccessInfo[] infos;
		synchronized (accessMap) {
			infos = accessMap.values().toArray(new AppAccessInfo[accessMap.size()]);
			accessMap.clear();
		}
		// && binds tighter than ||, so a scheduled run always sends, even with no data; other runs
		// send only when there is data and debug mode is off.
		if (inTask || infos.length > 0 && !EmapContext.isDebug()) {
			sendAccessAndApp(infos, inTask);
		}
		sendWrongUse(inTask);
	}

	private static void sendWrongUse(boolean inTask) {
		String[] arr;
		synchronized (wrongMap) {
			int count = wrongMap.size();
			arr = new String[count];
			Iterator<Map.Entry<String, IntegerRef>> itr = wrongMap.entrySet().iterator();
			for (int i = 0; i < count; i++) {
				Map.Entry<String, IntegerRef> e = itr.next();
				StringAppender buf = StringTool.createStringAppender();
				buf.append(e.getKey()).append(ITEM_SPLIT).append(e.getValue());
				arr[i] = buf.toString();
			}
			wrongMap.clear();
		}
		if (arr.length > 0) {
			doSend(arr, "WU", inTask);
		}
	}

	private static void sendAccessAndApp(AppAccessInfo[] infos, boolean inTask) {
		AppManager manager = AppManager.getInstance();
		int count = 0;
		int overtime = 0;
		int error1 = 0;
		int error2 = 0;
		// Slot 0 holds the summary, and slots 1..n hold one line per app. For example, two apps
		// with counts 3 and 5 give a summary count of 8.
		String[] arr = new String[infos.length + 1];
		for (int i = 0; i < infos.length; i++) {
			AppAccessInfo info = infos[i];
			arr[i + 1] = makeAppAccessStr(info, manager);
			count += info.getCount();
			overtime += info.getOvertime();
			error1 += info.getError1();
			error2 += info.getError2();
		}
		IEmapApp[] apps = manager.getApps();
		StringAppender buf = StringTool.createStringAppender(32);
		// The summary fields are: task flag, number of apps, number of invalid apps, total count,
		// overtime, error1, error2 and the current millis.
		buf.append(inTask ? '1' : '0').append(ITEM_SPLIT);
		buf.append(apps.length).append(ITEM_SPLIT);
		buf.append(countInvalidApp(apps)).append(ITEM_SPLIT);
		buf.append(count).append(ITEM_SPLIT);
		buf.append(overtime).append(ITEM_SPLIT);
		buf.append(error1).append(ITEM_SPLIT);
		buf.append(error2).append(ITEM_SPLIT);
		buf.append(Long.toString(System.currentTimeMillis()));
		arr[0] = buf.toString();
		doSend(arr, "A2", inTask);
		if (inTask) {
			Calendar calendar = Calendar.getInstance();
			// The list of apps is sent only by a scheduled run that falls in hour 0.
			if (calendar.get(Calendar.HOUR_OF_DAY) == 0) {
				// 每日向服务端发送应用列表的信息
				sendAppList(apps);
			}
		}
	}

	private static String makeAppAccessStr(AppAccessInfo info, AppManager manager) {
		StringAppender buf = StringTool.createStringAppender(62);
		// The app may not be found, for example when it is no longer registered; getAppCN and
		// getAppVersion then yield empty strings.
		IEmapApp app = manager.getApp(info.getAppName());
		buf.append(info.getAppName()).append(ITEM_SPLIT);
		buf.append(getAppCN(app)).append(ITEM_SPLIT);
		buf.append(getAppVersion(app)).append(ITEM_SPLIT);
		buf.append(info.getCount()).append(ITEM_SPLIT);
		buf.append(info.getOvertime()).append(ITEM_SPLIT);
		buf.append(info.getError1()).append(ITEM_SPLIT);
		buf.append(info.getError2());
		return buf.toString();
	}

	private static String getAppCN(IEmapApp app) {
		String appCN = "";
		// Only an AppContainer provides the appCN property; any other app gets an empty string.
		if (app instanceof AppContainer) {
			AppContainer tmp = (AppContainer) app;
			appCN = (String) tmp.getAppProperty("appCN");
			appCN = (appCN == null ? "" : appCN);
		}
		return appCN;
	}

	private static String getAppVersion(IEmapApp app) {
		String version = (app == null ? "" : app.getVersion());
		return (version == null ? "" : version);
	}

	private static int countInvalidApp(IEmapApp[] apps) {
		int count = 0;
		for (IEmapApp app : apps) {
			if (!app.isValid()) {
				count++;
			}
		}
		return count;
	}

	private static void sendAppList(IEmapApp[] apps) {
		String[] arr = new String[apps.length];
		for (int i = 0; i < apps.length; i++) {
			IEmapApp app = apps[i];
			StringAppender buf = StringTool.createStringAppender(52);
			buf.append(app.getName()).append(ITEM_SPLIT);
			buf.append(getAppCN(app)).append(ITEM_SPLIT);
			buf.append(app.getVersion()).append(ITEM_SPLIT);
			buf.append(app.getStatus().toString());
			arr[i] = buf.toString();
		}
		doSend(arr, "LA", true);
	}

	private static void doSend(String[] arr, String flag, boolean inTask) {
		MessageSender sender = new MessageSender(flag, arr, false);
		if (inTask) {
			sender.run();
		} else {
			ThreadManager.getInstance().newThreadInvoke(sender, false, false);
		}
	}

	/**
	 * 返回发送信息的计划任务表达式.
	 */
	public static String getSendTaskCron() {
		///////// 构造分钟
		String mStr = EmapContext.getSchoolId() + "/" + EmapContext.WAR_NAME;
		int m = sumCharCode(mStr) % 30 + 15;
		///////// 构造秒
		int s = sumCharCode(DataBaseLocker.getRuntimeName()) % 60;
		return s + " " + m + " 0/2 * * ?";
	}

	/**
	 * Adds up UTF-16 code units; for example, "ab" gives 97 + 98 = 195.
	 */
	private static int sumCharCode(String str) {
		int sum = 0;
		for (int i = 0, len = str.length(); i < len; i++) {
			sum += str.charAt(i);
		}
		return sum;
	}

}
