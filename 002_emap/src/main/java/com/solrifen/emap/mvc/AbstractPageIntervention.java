/*
 * Gives page interventions pass-through defaults. interveneForward returns the forward path
 * unchanged, and interveneModel returns the model unchanged. interveneExecute casts the wrapper to
 * IEmapPage.Action and hands it to interveneActionExecute, which just runs the action. Subclasses
 * override only the hooks they need. The other methods are helpers that read the current AppData
 * at call time for the request, response, parameter, attribute, session and result maps, or send
 * an HTTP error through the current response.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.IPageIntervention;
import com.solrifen.emap.model2.action.IActionIntervention;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

import self.micromagic.eterna.model.AppData;

/**
 * 默认的页面干预器抽象类
 */
public abstract class AbstractPageIntervention
        implements IPageIntervention
{
    /**
     * Used only by sendError, to record an IOException that is otherwise dropped.
     */
    private static final Logger LOG = EmapTool.getLog();

    /**
     * @see com.solrifen.emap.model2.IPageIntervention#interveneForward(String, Map, IEmapPage)
     */
    public String interveneForward(String forwardPath, Map<String, Object> param, IEmapPage page)
    {
        // The default keeps the target unchanged; param and page are not read here.
        return forwardPath;
    }

    /**
     * @see com.solrifen.emap.model2.IPageIntervention#interveneModel(IEmapModel, IEmapPage.Action)
     */
    public IEmapModel interveneModel(IEmapModel model, IEmapPage.Action action)
    {
        return model;
    }

    /**
     * @see com.solrifen.emap.model2.IPageIntervention#interveneExecute(DaoParam, IActionIntervention.ActionWrapper)
     */
    public Object interveneExecute(DaoParam param, IActionIntervention.ActionWrapper<?> action)
    {
        // The wrapper must really be an IEmapPage.Action, or the cast throws ClassCastException.
        // Overriding interveneActionExecute changes execution for every call that reaches this
        // hook.
        return interveneActionExecute(param, (IEmapPage.Action) action);
    }

    /**
     * 用于扩展执行动作的功能
     *
     * @param param  参数的接口定义
     * @param action 要执行的动作
     * @return 返回执行后的结果
     */
    public Object interveneActionExecute(DaoParam param, IEmapPage.Action action)
    {
        // Runs the page action with the same DaoParam and returns its result unchanged, so the
        // default adds nothing around execution.
        return action.getAction().execute(param);
    }

    public void sendError(int sc)
    {
        try
        {
            // An IOException from sendError is logged at debug level and swallowed, so the caller
            // gets no sign that the status was not sent.
            this.getResponse().sendError(sc);
        }
        catch (IOException ex)
        {
            AbstractPageIntervention.LOG.debug("ignore", ex);
        }
    }

    /**
     * 返回当前请求的参数Map
     *
     * @return 返回请求的参数Map
     */
    public Map<String, Object> getRequestParam()
    {
        // Each getter looks up AppData.getCurrentData() anew on every call; this object holds no
        // request state.
        return AppData.getCurrentData().getRequestParameterMap();
    }

    /**
     * 返回当前请求的属性Map
     *
     * @return 返回请求的属性Map
     */
    public Map<String, Object> getRequestAttr()
    {
        return AppData.getCurrentData().getRequestAttributeMap();
    }

    /**
     * 返回当前会话的属性Map
     *
     * @return 返回会话的属性Map
     */
    public Map<String, Object> getSessionAttr()
    {
        return AppData.getCurrentData().getSessionAttributeMap();
    }

    /**
     * 返回当前请求的请求对象
     *
     * @return 返回请求对象
     */
    public HttpServletRequest getRequest()
    {
        return AppData.getCurrentData().getHttpServletRequest();
    }

    /**
     * 返回当前请求的响应对象
     *
     * @return 返回请求的响应对象
     */
    public HttpServletResponse getResponse()
    {
        return AppData.getCurrentData().getHttpServletResponse();
    }

    /**
     * 返回用于保存执行结果的Map
     *
     * @return 返回用于保存执行结果的Map
     */
    public Map<String, Object> getResult()
    {
        return AppData.getCurrentData().maps[3];
    }
}
