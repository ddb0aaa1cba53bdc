/*
 * Serves EMAP pages, page actions, dictionary codes and i18n messages. Most endpoints write JSON
 * through the inherited dataPrinter, and when a callbackFunName parameter is present they wrap it
 * in a script call after checkXSS has vetted the name. showPage has three outcomes: it forwards to
 * a JSP with a "page" model, writes JSON page metadata when *json is present, or writes a callback
 * carrying the page name and version. execAction returns either a query action's search metadata
 * or the data produced by running the action.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.biz.dictionary.CodeEntity;
import com.solrifen.emap.biz.dictionary.DicSearchInfo;
import com.solrifen.emap.biz.i18n.EmapMessageSource;
import com.solrifen.emap.model2.IDaoAction;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.IPageIntervention;
import com.solrifen.emap.pedestal.app.DictionaryContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;
import com.solrifen.emap.tag.PageMetaTag;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.search.Search;
import self.micromagic.eterna.share.Generator;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;
import self.micromagic.util.ref.BooleanRef;
import self.micromagic.util.ref.ObjectRef;

/**
 * 公共的控制器.
 *
 */
@Controller
public class CommonController
		extends BaseController
{

	/**
	 * Logs requests for page actions that are not found.
	 */
	private static final Logger LOG = EmapTool.createSlf4jLogger();

	public static final String MESSAGE_SOURCE = "messageSource";
	public static final String CALL_BACK_FUN_NAME = "callbackFunName";

	public CommonController()
	{
	}

	@RequestMapping("/sys/{app}/{path}/{page}.do")
	public ModelAndView showPage(HttpServletRequest req, HttpServletResponse resp)
			throws IOException, SQLException
	{
		String callbackFunName = req.getParameter(CALL_BACK_FUN_NAME);
		// The mere presence of *json, even with an empty value, selects the JSON metadata branch.
		String json = req.getParameter("*json");
		String var = req.getParameter("*var");
		String dataName = req.getParameter("*datas");
		ObjectRef nowAppRef = new ObjectRef();
		IEmapPage page = PageInfoTool.getCurrentPage(nowAppRef);
		IEmapApp nowApp = (IEmapApp) nowAppRef.getObject();
		ModelAndView result = null;
		if (page == null)
		{
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		else
		{
			if (json != null)
			{
				this.makePageInfoWithJSON(req, resp, callbackFunName, var, dataName, page);
			}
			else
			{
				Object pageObj;
				// Without a callback the whole page object is the model; with one, only its
				// version and name are sent as strings, e.g. {"version":"3","name":"p"}.
				if (callbackFunName == null)
				{
					pageObj = page;
				}
				else
				{
					if (checkXSS(callbackFunName))
					{
						throw new IllegalArgumentException("#E2140100026 Error parameter.");
					}
					Map<String, String> tmpMap = new HashMap<>();
					tmpMap.put("version", Long.toString(page.getVersion()));
					tmpMap.put("name", page.getName());
					pageObj = tmpMap;
				}
				IPageIntervention interven = page.getIntervention();
				Map<String, Object> model;
				// singletonMap cannot be changed, so a HashMap is used when an intervention may
				// add entries to the model.
				if (interven == null)
				{
					model = Collections.singletonMap("page", pageObj);
				}
				else
				{
					model = new HashMap<>(8);
					model.put("page", pageObj);
				}
				// The app's JSP location for the page container is used first; the page's own
				// forward path is used only when no app was found.
				String jspPath = nowApp == null ? page.getForwardPath()
						: nowApp.locateJSP(page.getContainer());
				if (interven != null)
				{
					// The intervention may replace the path and fill the model.
					jspPath = interven.interveneForward(jspPath, model, page);
				}
				// The callback output is written as name(model) with no trailing semicolon, and no
				// view is returned, so jspPath is ignored.
				if (callbackFunName != null)
				{
					Writer out = resp.getWriter();
					out.write(callbackFunName);
					out.write("(");
					this.dataPrinter.print(out, model);
					out.write(")");
				}
				else if (!StringTool.isEmpty(jspPath))
				{
					// An empty jspPath leaves result null.
					result = new ModelAndView(jspPath, model);
				}
			}
		}
		return result;
	}

	/**
	 * 获取页面相关的信息.
	 */
	protected void makePageInfoWithJSON(HttpServletRequest req, HttpServletResponse resp,
			String callbackFunName, String var,
			String dataName, IEmapPage page)
			throws IOException, SQLException
	{
		EmapContext.setResponseCharset(req, resp, EmapContext.getJsonMimeType());
		// 创建应用数据
		AppData appData = AppData.getCurrentData();
		if (!StringTool.isEmpty(dataName))
		{
			PageMetaTag.executePageAction(appData, page, StringTool.separateString(dataName, ",", true));
		}
		Map<String, Object> rData = PageMetaTag.getPageMeta(appData, page);
		if (! rData.containsKey("code"))
		{
			// The code is set to "0" only when the page meta does not already carry one.
			rData.put("code", "0");
		}
		Writer out = resp.getWriter();
		String endStr = null;
		// There are three output shapes: callback(data); when there is a callback, window[var] =
		// data; when only var is set, and the bare data otherwise. The callback wins when both are
		// given.
		if (var != null || callbackFunName != null)
		{
			if (callbackFunName != null)
			{
				if (checkXSS(callbackFunName))
				{
					throw new IllegalArgumentException("#E2140100026 Error parameter.");
				}
				out.write(callbackFunName);
				out.write("(");
				endStr = ");";
			}
			else
			{
				out.write("window[");
				// var goes through dataPrinter, so it is written as a quoted string inside the
				// brackets.
				this.dataPrinter.print(out, var);
				out.write("] = ");
				endStr = ";";
			}
		}
		this.dataPrinter.print(out, rData);
		if (endStr != null)
		{
			out.write(endStr);
		}
	}

	@RequestMapping("/sys/{app}/{path}/{page}/{action}.do")
	public void execAction(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable("action") String action)
			throws IOException, SQLException
	{
		String searchMeta = req.getParameter("*searchMeta");
		EmapContext.setResponseCharset(req, resp, EmapContext.getJsonMimeType());
		String code = "0";
		IEmapPage.Action pageAction = PageInfoTool.getPageAction(action);
		if (pageAction == null)
		{
			LOG.error("#E2140600056 Not found action [" + action + "] in [" + req.getRequestURI() + "].");
			code = "404";
			// The not-found reply is plain {"code":"404"}, never wrapped in the callback, unlike
			// printData.
			this.dataPrinter.print(resp.getWriter(), Collections.singletonMap("code", code));
			return;
		}
		Map<String, Object> rData = new HashMap<>();
		rData.put("code", code);
		// searchMeta=1 returns only the query metadata and does not run the action; any other
		// value runs it with the binder's intervention. datas is added in both cases.
		if ("1".equals(searchMeta))
		{
			Object meta = this.getSearchMeta(pageAction);
			if (meta != null)
			{
				rData.put("searchMeta", meta);
			}
		}
		else
		{
			this.actionProcessor.exec(pageAction, pageAction.getBinder().getIntervention(), false);
		}
		rData.put("datas", this.getDatas());
		this.printData(rData, resp, req);
	}

	@RequestMapping("/code/{table}/{type}.do")
	public void getCodeWithType(@PathVariable String table, @PathVariable String type, HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		getCode0(table, type, req, resp);
	}

	@RequestMapping("/code/{table}.do")
	public void getCode(@PathVariable String table, HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		getCode0(table, null, req, resp);
	}

	/**
	 * Looks up the dictionary named by table in the current app; type is null for
	 * /code/{table}.do.
	 */
	protected void getCode0(String table, String type, HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		EmapContext.setResponseCharset(req, resp, EmapContext.getJsonMimeType());
		IEmapApp app = AppManager.currentApp();
		DictionaryContainer c = app.getAppContext().getDictionary(table);
		Map<String, Object> rData = new HashMap<>();
		if (c == null)
		{
			rData.put("code", "404");
		}
		else
		{
			rData.put("code", "0");
			Map<String, Object> rows = new HashMap<>();
			DicSearchInfo info = DicSearchInfo.makeByRequest(req);
			String useStr = req.getParameter("useDefault");
			// useDefault is true when the parameter is absent; otherwise BooleanConverter parses
			// it.
			boolean useDefault = useStr == null || BooleanConverter.toBoolean(useStr);
			Map<String, CodeEntity> r = c.getDictionaryData(type, null, useDefault, info);
			// The reply has the shape {"code":"0","datas":{"code":{"rows":[...]}}}, where rows
			// holds the dictionary entries.
			rows.put("rows", r.values());
			rData.put("datas", Collections.singletonMap("code", rows));
		}
		this.printData(rData, resp, req);
	}

	@RequestMapping("/i18n.do")
	public void getAppI18n(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		BooleanRef fromParam = new BooleanRef();
		// fromParam records whether the app was chosen by the appName parameter.
		IEmapApp app = getRequestApp(req, "appName", fromParam);
		getAppI18n0(app, fromParam.value, req, resp);
	}

	/**
	 * Messages are included only when the app's messageSource bean is an EmapMessageSource with a
	 * config; otherwise the reply is code "0" with no datas.
	 */
	public void getAppI18n0(IEmapApp app, boolean fromParam, HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		EmapContext.setResponseCharset(req, resp, EmapContext.getJsonMimeType());
		Map<String, Object> rData = new HashMap<>();
		boolean needCache = false;
		boolean needPrint = true;
		if (app == null)
		{
			rData.put("code", "404");
		}
		else
		{
			rData.put("code", "0");
			Object obj = app.getSpring().getBean(MESSAGE_SOURCE);
			if (obj instanceof EmapMessageSource)
			{
				EmapMessageSource ems = (EmapMessageSource) obj;
				if (ems.hasConfig())
				{
					// Caching applies only when the app came from the parameter and EMAP_LANG is
					// present. When checkLastModified returns false, nothing is printed.
					needCache = fromParam && req.getParameter("EMAP_LANG") != null;
					long time = ems.getLastModified();
					if (needCache && ! EmapFilter.checkLastModified(req, resp, time))
					{
						needPrint = false;
					}
					else
					{
						Locale locale = req.getLocale();
						rData.put("datas", ems.getOriginalMessages(locale));
					}
				}
			}
		}
		if (needCache)
		{
			// Added whenever caching applies, including when the body is not printed.
			resp.addHeader("Cache-Control", "must-revalidate");
		}
		if (needPrint)
		{
			this.printData(rData, resp, req);
		}
	}

	/**
	 * The callback name is checked before anything is written, so a rejected name throws
	 * IllegalArgumentException with the response still empty.
	 */
	private void printData(Map<String, Object> rData, HttpServletResponse resp,
			HttpServletRequest req)
			throws IOException
	{
		Writer out = resp.getWriter();
		String callbackFunName = req.getParameter(CALL_BACK_FUN_NAME);
		if (callbackFunName != null)
		{
			if (checkXSS(callbackFunName))
			{
				throw new IllegalArgumentException("#E2140100026 Error parameter.");
			}
			out.write(callbackFunName);
			out.write("(");
		}
		this.dataPrinter.print(out, rData);
		if (callbackFunName != null)
		{
			out.write(");");
		}
	}

	/**
	 * 获取查询动作的查询元信息.
	 */
	protected SearchMeta getSearchMeta(IEmapPage.Action pageAction)
	{
		IEmapAction<?> tmpAction = pageAction.getAction();
		if (! (tmpAction instanceof IDaoAction) || ! ((IDaoAction) tmpAction).isQuery())
		{
			return null;
		}
		IEmapModel model = ((IDaoAction) tmpAction).getConditionModel();
		Generator generator = model == null ? null : (Generator) model.getAttribute("_search");
		if (generator != null)
		{
			String realModelRef = (String) generator.getAttribute("_searchModel");
			IEmapModel realModel = null;
			if (realModelRef != null)
			{
				// The model named by "_searchModel" replaces the condition model, so both
				// variables end up pointing at it.
				realModel = (IEmapModel) ((Search) generator).getFactory().createObject(realModelRef);
			}
			if (realModel == null)
			{
				realModel = model;
			}
			else
			{
				model = realModel;
			}
			IPageIntervention pIntervention = pageAction.getBinder().getIntervention();
			if (pIntervention != null)
			{
				// The intervention may substitute a different model, or null, which suppresses the
				// metadata.
				realModel = pIntervention.interveneModel(model, pageAction);
			}
			if (realModel != null)
			{
				// If the model was not substituted, the generator builds the search. Otherwise a
				// new search is made for the substituted model; for example, with no intervention
				// and no "_searchModel", realModel == model and generator.create() is used.
				Search search = realModel == model ? (Search) generator.create()
						: SearchMeta.makeSearch(realModel, model.getFactory(), true);
				return new SearchMeta(pageAction, realModel, search);
			}
		}
		return null;
	}

}
