/*
 * Builds the JSON metadata for a page stored as a request attribute. It can first run some of the
 * page's actions, then keeps only the actions the user may access. Their models and the page's
 * bound models become PageActionMeta entries after page intervention, and page parameters, routes
 * and the current data map are added. doPageMetaTag prints the result, while the helpers are
 * public for use with a given AppData and page.
 */
package com.solrifen.emap.tag;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.model2.IDaoAction;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.IPageIntervention;
import com.solrifen.emap.model2.container.PageContainer;
import com.solrifen.emap.model2.impl.PageActionMeta;
import com.solrifen.emap.model2.impl.PageImpl;
import com.solrifen.emap.mvc.ActionProcessor;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;
import self.micromagic.util.StringTool;
import self.micromagic.util.container.RequestParameterMap;

public class PageMetaTag {
    
    private static final Logger LOG = EmapTool.createSlf4jLogger();
    
    private static final String DEFAULT_PAGE_FLAG = "page";

    /**
     * One processor shared by all calls and threads.
     */
    private static ActionProcessor processor = new ActionProcessor();
    
    /**
     * Request parameters handled by the framework itself, which getAllReqParam leaves out; only
     * the keys are consulted.
     */
    private static Map<String, Boolean> emapParams = new HashMap<String, Boolean>();
    
    static {
    	emapParams.put("*json", true);
    	emapParams.put("*var", true);
    	emapParams.put("*datas", true);
    	emapParams.put("callbackFunName", true);
    	emapParams.put("*searchMeta", true);
    	emapParams.put("*extParam", true);
        emapParams.put("*jsonType", true);
	}
    
    private PageMetaTag() {}

    /**
     * pageFlag names the request attribute holding the page, "page" when empty, and if no page is
     * there nothing is printed. datas lists page action names to run first.
     */
    public static int doPageMetaTag(String pageFlag, String[] datas,
            PageContext context) throws JspException {
        IEmapPage page = (IEmapPage) context.getRequest()
                .getAttribute(StringTool.isEmpty(pageFlag) ? DEFAULT_PAGE_FLAG
                        : pageFlag);
        if (page != null) {
        	AppData appData = AppData.getCurrentData();
            // 执行页面元数据中的action
            if (datas != null) {
                executePageAction(appData, page, datas);
            }
            try {
            	// The whole metadata map is written as JSON to the page output; an IOException
            	// becomes a JspException.
            	PlatformEnv.printAsJSON(context.getOut(), getPageMeta(appData, page));
            } catch (IOException ex) {
                throw new JspException(ex);
            }
        }
        return Tag.SKIP_BODY;
    }

    /**
     * 执行页面元数据中action
     * 
     * @param appData
     * @param page
     * @param names
     */
    public static void executePageAction(AppData appData, IEmapPage page,
            String[] names) {
        if (names != null) {
            // A failure to set the page number is only logged, and the actions still run.
            try {
                processor.checkPageNumber(appData);
            } catch (Exception e) {
                LOG.error("Error in set page number.", e);
            }
            try {
                for (String name : names) {
                    IEmapPage.Action action = page.getAction(name);
                    // Names with no matching action are skipped.
                    if (action != null) {
                        processor.exec(action, page.getIntervention(),	appData, false);
                    }
                }
            } catch (SQLException e) {
                throw new ExceptionWrapper(e);
            }
        }
    }
    
    /**
     * Returns only {"code":"404"} for a page of version 2 or later with no permitted actions.
     * Otherwise the map holds models, routes, datas and, when present, params. Older pages with no
     * actions at all still get full metadata.
     */
    public static Map<String, Object> getPageMeta(AppData appData, IEmapPage page) {
    	//检测页面是否可以访问
        List<IEmapPage.Action> actions = getPageActions(page, appData);
        Map<String, Object> result = new HashMap<String, Object>();
        if (page.getVersion() >= 2 && CollectionUtils.isEmpty(actions)) {
            result.put("code", "404");
        } else {
            addParamToMeta(page, appData, result);
            //收集页面机器因干预的model
            Locale locale = PlatformEnv.getLocale(appData);
            // Action models come first in the list, then bound models, each in declaration order.
            List<Object> models = new ArrayList<Object>();
            IPageIntervention pIntervention = page.getIntervention();
            for(IEmapPage.Action pageAction : actions) {
               parseActionModel(models, pageAction, locale, pIntervention);
            }
            
            //解析页面绑定的model
            filterBindModel(models, page.getModels(), locale, pIntervention, page);
            
            result.put("models", models);
            result.put("routes", page.getRoutes());
            result.put("datas", appData.dataMap);
        }
        return result;
    }

    /**
     * For a query DAO action the model describes results and the DAO's condition model describes
     * inputs. For a non-query DAO action the model is only the condition, and any other action's
     * model is a result model. Intervention applies to the result model only and may replace it
     * with null.
     */
    private static void parseActionModel(List<Object> models, IEmapPage.Action pAction , Locale locale, IPageIntervention pIntervention) {
        IEmapAction<?> action = pAction.getAction();
        IEmapModel model = action.getModel();
        if (model != null) {
        	IEmapModel conditionModel = null;
        	IEmapModel resultModel = null;
            if (action instanceof IDaoAction) {
            	IDaoAction daoAction = (IDaoAction) action;
                if (daoAction.isQuery()) {
                	resultModel = model;
                	conditionModel = daoAction.getConditionModel();
                } else {
                	conditionModel = model;
                }
            } else {
            	resultModel = model;
            }
            
            if (pIntervention != null && resultModel != null) {
            	resultModel = pIntervention.interveneModel(resultModel, pAction);
            }
            if (resultModel != null || conditionModel != null) {
            	// The type is "set" when there is only a condition model, "list" for a multiple
            	// action, and "get" otherwise; if neither model is left, nothing is added.
            	String modelType;
            	if (resultModel == null) {
            		modelType = "set";
            	} else {
            		modelType = pAction.isMultiple() ? "list" : "get"; 
            	}
            	PageActionMeta meta = new PageActionMeta(locale, modelType, resultModel, conditionModel, pAction);
            	models.add(meta);
            }
        }
    }

    /**
     * Each bound model is turned into an action for intervention and emitted as a "temp" entry
     * without a condition model; a model that intervention returns as null is dropped.
     */
    private static void filterBindModel(List<Object> result, IEmapPage.Model[] models, Locale locale, IPageIntervention pIntervention, IEmapPage page) {
        if (models != null && models.length > 0) {
            for (IEmapPage.Model bindModel : models) {
            	IEmapPage.Action action = PageImpl.trans2Action(bindModel, page);
                IEmapModel model = bindModel.getModel();
                if (pIntervention != null) {
                    model = pIntervention.interveneModel(model, action);
                }
                if (model != null) {
                	PageActionMeta meta = new PageActionMeta(locale, "temp", model, null, action);
                	result.add(meta);
                }
            }
        }
    }
    
    /**
     * Keeps the page's actions whose path, resolved against the page's directory, passes the
     * permission check for appData; returns an empty list when the page has no actions.
     */
    public static List<IEmapPage.Action> getPageActions(IEmapPage page, AppData appData) {
    	List<IEmapPage.Action> results = null;
        IEmapPage.Action[] actions = page.getActions();
        if (actions == null || actions.length == 0) {
            results = Collections.emptyList();
        } else {
            results = new ArrayList<IEmapPage.Action>(actions.length);
            PageContainer container = page.getContainer();
            String pagePath = PageInfoTool.getPagePath(container, null);
            IEmapApp app = AppManager.currentApp();
            // When the page belongs to another app, the path is adjusted with the current app's
            // name before permissions are checked.
            if (container.getApp() != app) {
            	pagePath = PageInfoTool.checkAppPath(pagePath, app.getName());
            }
            // Example: page path "a/b/page" gives prefix "a/b/", so action "list" is checked as
            // "a/b/list"; a path with no '/' gives an empty prefix.
            int index = pagePath.lastIndexOf('/');
            String pathPrefix = pagePath.substring(0, index + 1);
            for (IEmapPage.Action action : actions) {
            	String actionPath = pathPrefix.concat(action.getPath());
                if (AuthTool.hasPermission(actionPath, appData)) {
                    results.add(action);
                } else if (page.getVersion() < 2 && !EmapContext.isCheckMetaPermission()) {
                    LOG.error("The page action [" + actionPath + "] hasn't permission.");
                    results.add(action);
                }
            }
        }
        return results;
    }

    /**
     * Adds "params" only when the page wants all request parameters or declares its own. Declared
     * values override request values with the same key, and DataHandler values are resolved
     * against appData.
     */
    private static void addParamToMeta(IEmapPage page, AppData appData,
            Map<String, Object> result) {
        Map<String, Object> params = page.getParams();
        if (page.needAllReqParam() || params != null) {
            Map<String, Object> rParams = page.needAllReqParam() ? getAllReqParam(appData) : new HashMap<String, Object>();
            if (params != null) {
            	for (Map.Entry<String, Object> e : params.entrySet()) {
            		Object v = e.getValue();
            		if (v instanceof DataHandler) {
            			rParams.put(e.getKey(), ((DataHandler) v).getData(appData, false));
            		} else {
            			rParams.put(e.getKey(), v);
            		}
            	}
            }
            result.put("params", rParams);
        }
    }
    /**
     * Copies request parameters except the framework's own keys, reducing each non-String value
     * with RequestParameterMap.getFirstParam.
     */
    public static Map<String, Object> getAllReqParam(AppData data) {
    	Map<String, Object> result = new HashMap<>();
    	//过滤emap自己定义的一些参数
    	Map tmpMap = data.getRequestParameterMap();
        for (Iterator itr = tmpMap.entrySet().iterator(); itr.hasNext();) {
            Map.Entry entry = (Map.Entry) itr.next();
            String key = (String) entry.getKey();
            if (!emapParams.containsKey(key)) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    result.put(key, value);
                } else {
                    result.put(key, RequestParameterMap.getFirstParam(value));
                }
            }
        }
    	return result;
    }
}
