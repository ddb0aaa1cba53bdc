// Stand-in for the logger product (the sys app emapLogger), which can't be had: it writes a line a log to the slf4j logger "emapLogger" (logback.xml).
package com.solrifen.emaplogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.solrifen.emap.base.util.GuidUtil;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.ILoggerFactory;
import com.solrifen.emap.biz.logger.ILoggerProcessor;
import com.solrifen.emap.biz.logger.InvokeInfo;
import com.solrifen.emap.biz.logger.LoggerEnvData;
import com.solrifen.emap.biz.logger.LoggerTask;
import com.solrifen.emap.biz.logger.TimeItem;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.ISysAppLoader;
import com.solrifen.emap.pedestal.core.SysAppConfig;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.ref.ObjectRef;

/**
 * The logger sys app's loader (bean of its config/spring.xml) and its logger factory: init hands it to
 * LoggerTask.setLoggerFactory, destroy takes it back. Its processors write their logs, a line each, to the
 * slf4j logger "emapLogger" (the info logs, which are the platform's own log events, at debug level).
 */
public class EmapLoggerApp implements ISysAppLoader, ILoggerFactory {

    static final Logger LOG = LoggerFactory.getLogger("emapLogger");

    public void init(SysAppConfig config) {
        LoggerTask.setLoggerFactory(this);
    }

    public void destroy(SysAppConfig config) {
        LoggerTask.destroy();
    }

    public void initEnvOthers(AppData appData, Map<String, String> others) {
    }

    public ILoggerProcessor createDaoLogger(InvokeInfo invokeInfo, LoggerEnvData envData, EnvironmentInfo envInfo) {
        Object dao = invokeInfo.getTarget();
        return line("dao", envInfo, (dao instanceof Dao ? ((Dao) dao).getName() : dao) + " usedTime="
                + envData.getUsedTime() + error(invokeInfo.getError()));
    }

    public ILoggerProcessor createWebServiceLogger(InvokeInfo invokeInfo, String methodName,
            LoggerEnvData envData, EnvironmentInfo envInfo) {
        return line("web-service", envInfo, methodName + " usedTime=" + envData.getUsedTime()
                + error(invokeInfo.getError()));
    }

    public ILoggerProcessor createEnvModifyLogger(EnvironmentInfo envInfo, TimeItem rootTi, Throwable error) {
        return line("env-change", envInfo, envInfo.getOthers() + (rootTi == null ? "" : " usedTime="
                + rootTi.formatPassTime()) + error(error));
    }

    public ILoggerProcessor createErrorInfoLogger(IEmapApp app, String text, String position, Object data,
            Throwable error, EnvironmentInfo envInfo) {
        return line("error-info", envInfo, text + " [" + position + "] " + message(data) + error(error));
    }

    public ILoggerProcessor createBeginSubLogger(String subName, String subType, Object data, ObjectRef ref,
            EnvironmentInfo envInfo) {
        return line("sub-begin", envInfo, subName + " " + subType
                + (data instanceof Object[] ? " " + Arrays.toString((Object[]) data) : data == null ? "" : " " + data));
    }

    public ILoggerProcessor createEndSubLogger(LoggerEnvData envData, ObjectRef ref, Throwable error,
            EnvironmentInfo envInfo) {
        return line("sub-end", envInfo, (envData == null ? "" : "usedTime=" + envData.getUsedTime()) + error(error));
    }

    public void processInfoLogger(IEmapApp app, String text, Object data) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("info [" + text + "] app=" + (app == null ? null : app.getName()) + " " + message(data));
        }
    }

    /** The logs kept before this factory came: params are a create method's name and its arguments. */
    public ILoggerProcessor createListProcessor(List<Object[]> params) {
        List<String> lines = new ArrayList<String>();
        for (Object[] p : params) {
            for (Method m : ILoggerFactory.class.getMethods()) {
                if (m.getName().equals(p[0]) && m.getParameterTypes().length == p.length - 1) {
                    try {
                        lines.addAll(((Line) m.invoke(this, Arrays.copyOfRange(p, 1, p.length))).lines);
                    } catch (Exception ex) {
                        lines.add("unreadable " + p[0] + ": " + ex);
                    }
                }
            }
        }
        return new Line(lines);
    }

    public String createLogSeriesId(AppData appData) {
        return GuidUtil.getRandomGuid(appData);
    }

    public EternaFactory getEternaFactory() {
        return null;
    }

    public ILoggerProcessor destroy() {
        return null;
    }

    private static Line line(String type, EnvironmentInfo envInfo, String text) {
        String env = envInfo == null ? "" : "[" + envInfo.getLogSeriesId() + "] " + envInfo.getType() + " app="
                + envInfo.getAppName() + " user=" + envInfo.getUserId() + " ";
        return new Line(Collections.singletonList(type + " " + env + text));
    }

    /** A log event's text, other data as it is. */
    private static Object message(Object data) {
        return data instanceof ILoggingEvent ? ((ILoggingEvent) data).getFormattedMessage() : data;
    }

    private static String error(Throwable error) {
        return error == null ? "" : " error=" + error;
    }

    /** Writes its lines when the logger task runs it. */
    static class Line implements ILoggerProcessor {

        final List<String> lines;

        Line(List<String> lines) {
            this.lines = lines;
        }

        public void process(DaoService daoService) {
            for (String one : this.lines) {
                LOG.info(one);
            }
        }

        public String getLoggerMsg() {
            return String.join("\n", this.lines);
        }
    }
}
