/*
 * Logs each dao call by tagging the current runtime log node with the owning app's name. It then
 * queues an InvokeInfo, with the formatted elapsed time and the request environment, to
 * LoggerTask. checkRuntimeLog is shared with the subclass that skips queuing for fast calls.
 */
package com.solrifen.emap.dao.log;

import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.InvokeInfo;
import com.solrifen.emap.biz.logger.LoggerTask;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.sql.Connection;
import java.sql.SQLException;

import org.dom4j.Element;
import org.dom4j.Node;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.DaoLogger;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.Utility;
import self.micromagic.util.logging.TimeLogger;

public class EmapDaoLogger implements DaoLogger {

	public static final String LOGGER_NAME = "emapDaoLogger";

	private String name;

	public boolean initialize(EternaFactory factory)
			throws EternaException {
		return false;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void log(Dao base, Element node, TimeLogger usedTime, Throwable error, Connection conn)
			throws EternaException, SQLException {
		AppData appData = AppData.getCurrentData();
		// Tagging happens whether or not the call failed; the error is carried only by the
		// InvokeInfo.
		checkRuntimeLog(base, appData);
		InvokeInfo invokeInfo = new InvokeInfo(node, null, base, error);
		LoggerTask.addDaoLogger(invokeInfo, usedTime.formatPassTime(false), EnvironmentInfo.create(appData));
	}

	/**
	 * 在DAO级别的日志节点为当前模型上运行时的信息添加应用名称属性。
	 * @param base Dao对象
	 * @param appData 应用级别上的数据
	 */
	protected void checkRuntimeLog(Dao base, AppData appData) {
		// 如果Dao对象不支持运行时的模型信息记录或此次的模型日志类型为不记录则退出
		if ((base.getLogType() & 2) == 0 || appData.getLogType() == 0) {
			return;
		}

		// 寻找当前模型上最后一个被记录的日志节点
		Element nowNode = appData.getCurrentNode();
		// The app is read from the factory container's "_app" attribute, and a value that is not
		// an IEmapApp would fail this cast.
		IEmapApp app = (IEmapApp) base.getFactory().getFactoryContainer().getAttribute("_app");
		// 没有日志节点或应用则退出
		if (nowNode == null || app == null) {
			return;
		}
		// 为当前日志节点添加应用名称属性
		int count = nowNode.nodeCount();
		// Only the last child is examined: an element whose tag equals the dao type and whose name
		// attribute equals the dao name. Anything else leaves the node unchanged.
		if (count > 0) {
			Node node = nowNode.node(count - 1);
			if (node instanceof Element && Utility.objectEquals(node.getName(), base.getType())) {
				Element tmp = (Element) node;
				if (Utility.objectEquals(tmp.attributeValue("name"), base.getName())) {
					tmp.addAttribute("app", app.getName());
				}
			}
		}
	}

}
