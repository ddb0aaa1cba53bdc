/*
 * Two around advices wrap Spring calls: one gives @Transactional methods a session in the
 * request's TransactionContainer, the other runs the controller supervisers around the handler
 * method of the current request. The transaction advice pushes a session before the call and ends
 * it in finally, so it succeeds unless the error is one the attribute rolls back on. The
 * controller advice runs each superviser's before hook in array order, and any of them can return
 * a result instead of the controller. It then calls after hooks in reverse for every superviser
 * whose before returned, ends the DAO transaction, saves a modified user and closes the log
 * entries. Any other matching call just proceeds.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.dao.ds.TransactionContainer;
import com.solrifen.emap.pedestal.app.impl.SysAppHelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttributeSource;

import self.micromagic.eterna.model.AppData;
import self.micromagic.util.logging.TimeLogger;
import self.micromagic.util.ref.ObjectRef;

/**
 * 定义的公共切面实现类.
 *
 */
@Aspect
@Component("emapCommonAspectForWiseduXa0b1cd34efg567")
public class CommonAspect
		implements ISysConst
{

	/**
	 * Used only by fireAfter, to report a superviser whose after() throws.
	 */
	private static final Logger LOG = EmapTool.createSlf4jLogger();

	private final TransactionAttributeSource transAttrSource
			= new AnnotationTransactionAttributeSource();

	/**
	 * Supplies the controller supervisers consulted by doAroundController.
	 */
	@Autowired
	private SysAppHelper sysAppHelper;

	/**
	 * Ends the request's DAO transaction in doEndController.
	 */
	@Autowired
	private DaoService daoService;

	public CommonAspect()
	{
	}

	/**
	 * Matches methods annotated directly as well as every method of an annotated class.
	 */
	@Around("@annotation(org.springframework.transaction.annotation.Transactional)"
			+ " || @within(org.springframework.transaction.annotation.Transactional)")
	public Object doAroundTransaction(ProceedingJoinPoint point)
			throws Throwable
	{
		Signature signature = point.getSignature();
		Method method = ((MethodSignature) signature).getMethod();
		// The lookup uses the class of the object the join point runs in, so class-level
		// annotations on that class are found too.
		TransactionAttribute transAttr = this.transAttrSource
				.getTransactionAttribute(method, point.getThis().getClass());
		TransactionContainer container = null;
		if (transAttr != null)
		{
			AppData appData = AppData.getCurrentData();
			container = TransactionContainer.currentTransactionContainer(appData);
			// Each push is matched by exactly one endSession in the finally block, so the
			// container stays balanced even when proceed throws.
			container.pushTransactionSession(transAttr);
		}
		Throwable error = null;
		try
		{
			return point.proceed();
		}
		catch (Throwable err)
		{
			// The error is kept so the finally block can decide success; it is rethrown unchanged.
			error = err;
			throw err;
		}
		finally
		{
			if (transAttr != null)
			{
				// With Spring's default rules, no error gives true, a RuntimeException gives false
				// (rollbackOn is true), and a checked exception gives true because rollbackOn is
				// false for it.
				boolean success = error == null || ! transAttr.rollbackOn(error);
				container.endSession(success);
			}
		}
	}

	@Around("@annotation(org.springframework.web.bind.annotation.RequestMapping)"
			+ " || @within(org.springframework.stereotype.Controller)")
	public Object doAroundController(ProceedingJoinPoint point)
			throws Throwable
	{
		final Signature signature = point.getSignature();
		CurrentInfo info = CurrentInfo.getInfo();
		// Only the handler method recorded in CurrentInfo for this request gets the full
		// treatment; other controller methods called on the way fall through to the plain proceed
		// at the end.
		if (info != null && info.handlerMethod != null
				&& info.handlerMethod.equals(((MethodSignature) signature).getMethod()))
		{
			AppData appData = AppData.getCurrentData();
			final IControllerSuperviser[] spvers = sysAppHelper.getControllerSupervisers();
			int beforeIndex = -1;
			ControllerInfo controllerInfo = null;
			HttpServletRequest req = null;
			HttpServletResponse resp = null;
			Throwable error = null;
			// ControllerInfo, request and response are built only when supervisers exist;
			// otherwise they stay null and the before loop does not run.
			if (spvers.length > 0)
			{
				controllerInfo = new ControllerInfo(appData, point, info);
				req = appData.getHttpServletRequest();
				resp = appData.getHttpServletResponse();
			}
			String cName = signature.getName();
			String superviserCount = Integer.toString(spvers.length);
			// Links the begin and end temporary log entries of this call.
			ObjectRef link = new ObjectRef();
			Element logNode = null;
			// A log node is opened only for a positive log type, and beginNode may still return
			// null, so every later use checks it.
			if (appData.getLogType() > 0)
			{
				logNode = appData.beginNode("controller", cName, null);
				if (logNode != null)
				{
					logNode.addAttribute("className", signature.getDeclaringTypeName());
					logNode.addAttribute("superviserCount", superviserCount);
				}
			}
			EnvironmentInfo.checkNeedRecord(appData);
			String[] attrs = {"className", signature.getDeclaringTypeName(),
					"superviserCount", superviserCount};
			EnvironmentInfo.addTempLogger(appData, "begin", "controller", cName, attrs, link);
			TimeLogger timeLogger = new TimeLogger();
			try
			{
				for (int i = 0; i < spvers.length; i++)
				{
					Object r = spvers[i].before(controllerInfo, req, resp);
					// The index is set only after before() returns. With supervisers 0, 1 and 2,
					// if before() of 1 throws, beforeIndex stays 0 and only after() of 0 runs.
					beforeIndex = i;
					// A non-null result skips the controller and is returned as its result; the
					// finally block still runs after() for supervisers 0..i.
					if (r != null)
					{
						// 直接返回
						Map<String, String> returnAttrs = new HashMap<>();
						returnAttrs.put("index", Integer.toString(i));
						returnAttrs.put("resultType", r.getClass().getName());
						CurrentThread.addLogger("superviser-return",
								spvers[i].getClass().getName(), returnAttrs);
						return r;
					}
				}
				return point.proceed();
			}
			catch (Throwable ex)
			{
				error = ex;
				throw ex;
			}
			finally
			{
				// beforeIndex is -1 when there are no supervisers or when the first before()
				// threw.
				if (beforeIndex >= 0)
				{
					fireAfter(req, resp, spvers, controllerInfo, error, beforeIndex);
				}
				// Runs on normal return, on short-circuit and on error alike.
				doEndController(appData, error, logNode, timeLogger, link);
			}
		}
		return point.proceed();
	}

	/**
	 * Ends the DAO transaction with success equal to "no error", then writes back a modified user;
	 * the inner finally still records the elapsed time and closes the log node if either step
	 * throws.
	 */
	private void doEndController(AppData appData, Throwable error, Element logNode,
			TimeLogger timeLogger, ObjectRef link)
	{
		try
		{
			daoService.endTrans(appData, error == null);
			IUser nowUser = CurrentThread.getUser();
			if (nowUser == null)
			{
				// Falls back to the user cached in appData when the thread has none.
				Object user = appData.caches[AUTH_USER];
				if (user instanceof IUser)
				{
					nowUser = (IUser) user;
				}
			}
			// Only a user marked as modified is written back.
			if (nowUser != null && nowUser.isModified())
			{
				AuthTool.updateUser(nowUser);
			}
		}
		finally
		{
			String usedTime = timeLogger.formatPassTime(false);
			EnvironmentInfo.addTempLogger(appData, "end", usedTime, link, error);
			if (logNode != null)
			{
				logNode.addAttribute("usedTime", usedTime);
				appData.endNode(logNode, error, null);
			}
		}
	}

	/**
	 * Calls after() from beforeIndex down to 0. Each call has its own try, so a failing after() is
	 * only logged: it stops neither the remaining calls nor the controller's own error.
	 */
	private static void fireAfter(HttpServletRequest req, HttpServletResponse resp,
			IControllerSuperviser[] ctlerSpvers, ControllerInfo controllerInfo,
			Throwable error, int beforeIndex)
	{
		for (int i = beforeIndex; i >= 0; i--)
		{
			try
			{
				ctlerSpvers[i].after(controllerInfo, error, req, resp);
			}
			catch (Throwable ex)
			{
				String msg = "{-EMAP_ALERM-} The [" + ctlerSpvers[i].getClass() + "].after() has error.";
				LOG.error(msg, ex);
			}
		}
	}

}
