/*
 * Implements an action flow: a graph of named nodes that run in sequence and pass values through a
 * shared variable cache. initialize resolves the flow's container and initializes every node
 * against the flow's own VarCache, collecting the variables that are filled from call parameters.
 * It also resolves the begin node and the display model name. create copies the initialized flow
 * into a new instance bound to one result type. execute then loads the first argument into
 * variables and walks nodes from the begin node until one returns the end marker. Finally it reads
 * the "$_Result" variable and converts it to the wanted type. The nested node classes (reference,
 * assignment, spring call, gateway) supply the per-node steps, and the static helpers validate
 * aliases and build error-message names.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.base.common.MemberOptCreater;
import com.solrifen.emap.base.common.TypeConverter;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.base.util.JSONUtil;
import com.solrifen.emap.biz.logger.EnvironmentInfo;
import com.solrifen.emap.biz.logger.LoggerTask;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.container.ActionContainer;
import com.solrifen.emap.model2.container.ActionFlowContainer;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.slf4j.Logger;

import self.micromagic.cg.BeanTool;
import self.micromagic.cg.ClassGenerator;
import self.micromagic.cg.proxy.ProxyTool;
import self.micromagic.eterna.digester2.ParseException;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.AppDataLogExecute;
import self.micromagic.eterna.model.VarCache;
import self.micromagic.eterna.model.VarCache.VarInfo;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.expression.AbstractExpression;
import self.micromagic.expression.ExprTool;
import self.micromagic.expression.SpecialOpt;
import self.micromagic.util.ResManager;
import self.micromagic.util.StringTool;
import self.micromagic.util.logging.TimeLogger;
import self.micromagic.util.ref.ObjectRef;

/**
 * EMAP动作流程的实现.
 *
 */
public class ActionFlowImpl implements EternaObject, IActionCreater, IEmapAction<Object>, ISysConst {

    /**
     * Static so that the nested node classes and their static initializer can log through it as
     * well.
     */
    private static final Logger LOG = EmapTool.createSlf4jLogger();

    /**
     * 动作流程执行结果的变量名称后缀.
     */
    public static final String RESULT_VAR_SUFFIX = "_Result";
    /**
     * 动作流程模型输入是否整表的变量名.
     */
    public static final String ALL_ROW_VAR_FLAG = "$actionFlow_allRow";
    /**
     * 动作流程容器在工厂容器中的属性名.
     */
    public static final String CONTAINER_FLAG = "actionFlowContainer";
    /**
     * 动作流程的特殊开始节点名称.
     */
    public static final String SYS_NODE_BEGIN = "begin";
    /**
     * 动作流程的特殊结束节点名称.
     */
    public static final String SYS_NODE_END = "end";

    /**
     * 可执行的最大流程栈的个数.
     */
    private static final int MAX_STACK_COUNT = 512;
    /**
     * 动作流程栈中多余节点标识的前缀.
     */
    private static final String MORE_PREFIX = "... ";

    /**
     * 动作流程的容器.
     */
    ActionFlowContainer container;
    /**
     * 动作流程的名称.
     */
    private String name;
    /**
     * 流程的自定义干预的beanId.
     */
    private String interventionBeanId;
    /**
     * 流程的自定义干预的动作对象.
     */
    private Object beanObj;
    /**
     * 标识该动作流程有权限的标志, true表示有权限, false表示无权限, null表示未初始化.
     */
    private Boolean permissionFlag;
    /**
     * 动作流程的起始节点的名称.
     */
    private String beginNodeName;
    /**
     * 动作流程的起始节点.
     */
    private ActionFlowNode beginNode;
    /**
     * 流程包含的节点.
     */
    private Map<String, ActionFlowNode> nodeCache;
    /**
     * 动作流程的变量缓存.
     */
    private VarCache varCache;
    /**
     * 动作流程执行结果变量信息.
     */
    private VarInfo resultVar;
    /**
     * 标识调用流程的参数是否全表对象的变量.
     */
    private VarInfo allRowVar;
    /**
     * 在执行初始化时需要设置的变量信息.
     */
    private VarInfo[] initVars;
    /**
     * 该动作流程的展现模型.
     */
    private String modelRef;
    /**
     * Include setting handed to ActionGenerator.makeModelRefName together with modelRef in
     * initialize0, then set to null once modelRef has been resolved.
     */
    private String modelInclude;
    /**
     * 执行流程后执行节点堆栈的名称.
     */
    private String stackName;
    /**
     * 标识执行流程后是否需要执行节点的堆栈.
     */
    private boolean showStack;
    /**
     * 执行流程后结果值的转换器, 如果为<code>null</code>则不转换.
     */
    private TypeConverter typeConverter;
    /**
     * 标识是否执行结果是一个有效的分组对象.
     */
    private boolean validRowType;


    // impl EternaObject methods.

    public boolean initialize(EternaFactory factory)
            throws EternaException {
        // A non-null container means this object has already been initialized, so the call returns
        // true and does nothing else; a first-time initialization returns false at the end.
        if (this.container != null) {
            return true;
        }
        // The current thread's var cache and special-option slot are saved here and restored in
        // the finally block, so the caller's state is unchanged even when node initialization
        // throws.
        AppData appData = AppData.getCurrentData();
        VarCache old = appData.varCache;
        Object oldObj = appData.caches[SPECIAL_OPT_OBJ];

        try {
            FactoryContainer c = factory.getFactoryContainer();
            // The flow container is read from the factory container's attributes;
            // getActionFlowName and getModel depend on it, so both assume initialize has run.
            this.container = (ActionFlowContainer) c.getAttribute(CONTAINER_FLAG);

            // 初始化期间将干预对象放入缓存中
            appData.caches[SPECIAL_OPT_OBJ] = this.getInterventionObject();
            // The flow's own VarCache is made current while nodes initialize, so variables
            // registered by nodes land in this cache rather than the caller's.
            this.varCache = new VarCache();
            appData.varCache = this.varCache;
            // The all-row flag variable is registered before any node is initialized, and the
            // result variable only after all nodes have been.
            this.allRowVar = this.varCache.getVarInfo(ALL_ROW_VAR_FLAG,
                    2, null);
            this.initialize0(factory);
            // Registers "$" + "_Result", i.e. "$_Result", which execute reads as the flow's return
            // value.
            this.resultVar = this.varCache.getVarInfo("$".concat(RESULT_VAR_SUFFIX),
                    1, null);

        } finally {
            // Restored in the reverse order of setup.
            appData.caches[SPECIAL_OPT_OBJ] = oldObj;
            appData.varCache = old;
        }
        return false;
    }

    /**
     * 对该动作流程进行最后的初始化.
     */
    private void initialize0(EternaFactory factory) {
        // A flow with no added nodes gets an empty map, so its begin node cannot be found and
        // initialize0 throws below.
        if (this.nodeCache == null) {
            this.nodeCache = new HashMap<>();
        }
        // 初始化流程所包含的节点
        List<VarInfo> vars = new ArrayList<>();
        for (ActionFlowNode node : this.nodeCache.values()) {
            // Each node initializes itself against this flow and may append variables to vars;
            // those become the variables filled from call parameters.
            node.initialize(this, vars);
        }
        // 初始化流程所使用的变量
        if (!vars.isEmpty()) {
            // initVars stays null when no node registered a variable, and setInitVars then skips
            // filling variables.
            this.initVars = vars.toArray(new VarInfo[vars.size()]);
        }
        // 最后赋值起始节点
        if (StringTool.isEmpty(this.beginNodeName)) {
            throw new EternaException("Need begin node name in "
                    + getActionFlowName(this) + ".");
        }
        // Accepts only a real node alias here; the "begin" and "end" names handled by getNode are
        // not looked up at this point.
        this.beginNode = this.nodeCache.get(this.beginNodeName);
        if (this.beginNode == null) {
            throw new EternaException("Not found begin node ["
                    + this.beginNodeName + "] in " + getActionFlowName(this) + ".");
        }
        // The name is cleared once beginNode holds the resolved node; copies made by copyTo after
        // initialization therefore carry a null name and rely on beginNode.
        this.beginNodeName = null;
        if (StringTool.isEmpty(this.modelRef)) {
            this.modelRef = null;
        } else {
            // Replaces the configured reference with the resolved model name, using the flow name
            // and the ".flowModel" suffix; an empty reference becomes null, so getModel returns
            // null.
            this.modelRef = ActionGenerator.makeModelRefName(this.modelRef, this.modelInclude,
                    this.getName(), ".flowModel", factory, false);
        }
        this.modelInclude = null;
    }

    // impl Others Interface.

    /**
     * 获取整表输入的变量.
     */
    VarInfo getAllRowVar() {
        return this.allRowVar;
    }

    // impl IActionCreater Interface.

    public <T> IEmapAction<T> create(ActionContainer container, Class<?> type) {
        // Each call yields a new flow object that shares this flow's nodes and caches but has its
        // own result converter for the requested type.
        ActionFlowImpl other = new ActionFlowImpl();
        this.copyTo(other, type);
        return (IEmapAction<T>) other;
    }

    /**
     * 拷贝数据到指定的ActionFlowImpl对象中.
     *
     * @param other  待拷贝的目标ActionFlowImpl
     * @param result 标识返回结果的类型
     */
    protected void copyTo(ActionFlowImpl other, Class<?> result) {
        // Fields are copied as plain references, so the node map, VarCache and variable infos are
        // the same objects as in this flow, and node changes are seen by every copy.
        other.container = this.container;
        other.name = this.name;
        other.interventionBeanId = this.interventionBeanId;
        other.beanObj = this.beanObj;
        other.permissionFlag = this.permissionFlag;
        other.beginNodeName = this.beginNodeName;
        other.beginNode = this.beginNode;
        other.nodeCache = this.nodeCache;
        other.varCache = this.varCache;
        other.resultVar = this.resultVar;
        other.allRowVar = this.allRowVar;
        other.initVars = this.initVars;
        other.modelRef = this.modelRef;
        other.modelInclude = this.modelInclude;
        other.stackName = this.stackName;
        other.showStack = this.showStack;
        // Built fresh for each copy from the requested result type; validRowType records whether
        // that type can be applied directly to a QueryResult in execute.
        other.typeConverter = new TypeConverter(result, true);
        other.validRowType = QueryResult.isValidType(result);
    }


    public String getId() {
        return this.name;
    }

    public IEmapModel getModel() {
        if (this.modelRef == null) {
            return null;
        }
        // Looked up in the container on every call; no model object is cached here.
        return (IEmapModel) this.container.getObject(this.modelRef);
    }

    public boolean hasPermission() {
        // Computed on first call and cached in permissionFlag; copies made by copyTo after that
        // inherit the cached value.
        Boolean tmp = this.permissionFlag;
        if (tmp == null) {
            // 判断只要流程中的节点有一个权限就返回true
            tmp = Boolean.FALSE;
            // The flow is permitted when at least one node is permitted; a flow whose node map is
            // empty gets false.
            for (ActionFlowNode node : this.nodeCache.values()) {
                if (node.hasPermission()) {
                    tmp = Boolean.TRUE;
                    break;
                }
            }
            this.permissionFlag = tmp;
        }
        return tmp.booleanValue();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取干预此动作流程的对象.
     */
    private Object getInterventionObject() {
        // Without a configured bean id there is no intervention object and no Spring lookup is
        // attempted.
        if (this.interventionBeanId == null) {
            return null;
        }
        Object tmp = this.beanObj;
        // The bean is fetched from the app's Spring context once and kept in beanObj; before the
        // container is set nothing is looked up, and beanObj is returned as it is.
        if (tmp == null && this.container != null) {
            try {
                tmp = this.container.getApp().getSpring()
                        .getBean(this.interventionBeanId);
                this.beanObj = tmp;
            } catch (Exception ex) {
                String msg = "Intervention [" + this.interventionBeanId + "] not found in "
                        + getActionFlowName(this) + ".";
                LOG.error(msg, ex);
                // Clearing the id after a failed lookup makes later calls return null at once
                // instead of retrying and logging the error again.
                this.interventionBeanId = null;
            }
        }
        return tmp;
    }

    public void setInterventionBeanId(String beanId) {
        this.interventionBeanId = beanId;
    }

    public void setBeginNodeName(String name) {
        this.beginNodeName = name;
    }

    public void setDisplayRef(String ref) {
        this.modelRef = ref;
    }

    public void setDisplayInclude(String include) {
        this.modelInclude = include;
    }

    public void setStackName(String stackName) {
        this.stackName = stackName;
    }

    public void setShowStack(boolean show) {
        this.showStack = show;
    }

    /**
     * 根据名称获取流程中的节点, 结束节点返回<code>null</code>.
     *
     * @param name     节点的名称
     * @param fromNode 发起查找的节点
     */
    ActionFlowNode getNode(String name, ActionFlowNode fromNode) {
        // A null name means the calling node was configured without a next node, which is reported
        // as an error.
        if (name == null) {
            throw new EternaException("The node [" + fromNode.getAlias() + "] in "
                    + getActionFlowName(this) + " hasn't next.");
        }
        ActionFlowNode node = null;
        // "end" maps to null, and a null return stops the loop in execute; "begin" jumps back to
        // the resolved begin node; any other name must be a registered alias or an exception is
        // thrown.
        if (!SYS_NODE_END.equals(name)) {
            if (SYS_NODE_BEGIN.equals(name)) {
                node = this.beginNode;
            } else {
                node = this.nodeCache.get(name);
            }
            if (node == null) {
                throw new EternaException("Not found node [" + name + "] at ["
                        + fromNode.getAlias() + "]' path in " + getActionFlowName(this) + ".");
            }
        }
        return node;
    }

    /**
     * 添加一个流程节点.
     */
    public void addNode(ActionFlowNode node) {
        // Nodes are keyed by alias, so a second node with an already used alias is rejected rather
        // than replacing the first one.
        if (this.nodeCache == null) {
            this.nodeCache = new HashMap<>();
        }
        String alias = node.getAlias();
        if (this.nodeCache.containsKey(alias)) {
            throw new EternaException("Duplicate action node alias [" + alias + "] in app ["
                    + AppManager.currentApp().getName() + "]'s action flow [" + this.getName() + "].");
        }
        this.nodeCache.put(alias, node);
    }

    // 以下为执行部分

    public Object execute(Object... args) {
        // newStack is set only when this call creates the node stack. Nested flows find the stack
        // already in caches and append to it, so only the outermost call publishes and clears it.
        boolean newStack = false;
        AppData appData = AppData.getCurrentData();
        VarCache old = appData.varCache;
        Object[] oldVars = appData.modelVars;
        Map oldParamMap = appData.maps[0];

        ObjectRef link = new ObjectRef();
        EnvironmentInfo envInfo = EnvironmentInfo.create(appData);
        Element logNode = null;
        Exception error = null;
        // The XML log node is created only when the log type is positive; the sub-logger and timer
        // run on every call.
        if (appData.getLogType() > 0) {
            logNode = appData.beginNode("action-flow", this.getName(), null);
        }
        LoggerTask.addBeginSubLogger("flow", this.getName(), null, link, envInfo);
        TimeLogger timeLogger = new TimeLogger();
        try {
            // Global variables are created lazily, once per AppData, and kept for later flows.
            if (appData.globalVars == null) {
                appData.globalVars = VarCache.getGlobalCache().createCache();
            }
            appData.varCache = this.varCache;
            // A fresh variable store per execution keeps values from one run out of the next, even
            // though the VarCache definitions are shared.
            appData.modelVars = this.varCache.createCache();

            // 初始化参数变量
            this.initVarByParam(args, appData);

            // 获取执行节点的堆栈
            List<String> stack = (List<String>) appData.caches[ACTION_FLOW_STACK];
            // appData.caches holds the stack for the whole nested run; a new LinkedList is made
            // only when no outer flow has installed one.
            if (stack == null) {
                newStack = true;
                stack = new LinkedList<>();
                appData.caches[ACTION_FLOW_STACK] = stack;
            }
            // 循环执行节点操作
            ActionFlowNode next = this.beginNode;
            // Each executeNode call returns the next node, so the loop follows the flow's path
            // until a node returns null, as getNode does for "end".
            while (next != null) {
                next = this.executeNode(next, stack, appData);
            }

            // 返回执行结果
            Object result = resultVar.getValue(appData);
            if (this.typeConverter != null) {
                // When the wanted type is valid for a QueryResult and the value is one, its type
                // is changed in place; any other value goes through convertValue. A flow object
                // that did not come from copyTo has no converter and returns the raw value.
                if (this.validRowType && (result instanceof QueryResult<?>)) {
                    // 执行结果为分组对象时, 则设置结果的分组类型
                    QueryResult<Object> tmp = (QueryResult<Object>) result;
                    tmp.changeType(this.typeConverter.getWantedType());
                    result = tmp;
                } else {
                    result = this.typeConverter.convertValue(result);
                }
            }
            return result;

        } catch (Exception ex) {
            error = ex;
            // The exception is remembered for the stack logging and sub-logger in finally, then
            // rethrown wrapped.
            throw ExceptionWrapper.wrapException(ex);
        } finally {
            // Restores the parameter map, variable store and var cache saved on entry, so an outer
            // flow resumes with its own state.
            appData.maps[0] = oldParamMap;
            appData.modelVars = oldVars;
            appData.varCache = old;
            // Only the call that created the stack reports it and removes it from caches.
            if (newStack) {
                this.setExecutedStack(appData, error);
                appData.caches[ACTION_FLOW_STACK] = null;
            }
            // The elapsed time is written both to the sub-logger and, when XML logging is on, to
            // the log node.
            String usedTime = timeLogger.formatPassTime(false);
            LoggerTask.addEndSubLogger(usedTime, link, error, envInfo);
            if (logNode != null) {
                logNode.addAttribute("usedTime", usedTime);
                appData.endNode(logNode, error, null);
            }
        }
    }

    /**
     * 根据传入的参数进行变量初始化.
     */
    private void initVarByParam(Object[] params, AppData appData) {
        // Only the first argument is used; with no arguments or a null first argument no variable
        // is set and appData.maps[0] is left as it was.
        if (params.length > 0) {
            Object obj = params[0];
            if (obj != null) {
                // A Map is used directly as the name-to-value source for the parameter variables.
                if (obj instanceof Map) {
                    this.setInitVars((Map<?, ?>) obj, appData);
                } else if (obj instanceof DaoParam) {
                    // 对参数进行包装, 将参数中整表的标识放到流程中
                    DaoParam daoParam = (DaoParam) obj;
                    this.setInitVars(daoParam.getParams(false), appData);
                    // For a DaoParam its parameter map is used, and when it is marked all-row the
                    // flow's all-row variable is set to TRUE for this run.
                    if (daoParam.isAllRow()) {
                        this.allRowVar.setValue(appData, Boolean.TRUE);
                    }
                } else {
                    // Other objects are read through BeanTool when their class is a bean; any
                    // other type only produces a warning, and the flow runs with unset parameter
                    // variables.
                    if (BeanTool.checkBean(obj.getClass())) {
                        this.setInitVars(BeanTool.getBeanMap(obj), appData);
                    } else {
                        LOG.warn("Unknow param type [" + obj.getClass()
                                + "] in execute " + getActionFlowName(this) + ".");
                    }
                }
            }
        }
    }

    /**
     * 设置执行过的堆栈值.
     */
    private void setExecutedStack(AppData appData, Throwable error) {
        Object tmp = appData.caches[ACTION_FLOW_STACK];
        // The full executed-node list is logged only for a failed run that still has a stack.
        if (error != null && tmp != null) {
            LOG.error("Error in action flow [" + this.getName() + "], stack " + tmp + ".");
        }
        // The stack is exposed under stackName in appData.maps[3] only when a name is configured
        // and showStack is true.
        if (this.stackName != null && tmp != null && this.showStack) {
            appData.maps[3].put(this.stackName, tmp);
        }
    }

    /**
     * 执行动作流程的节点操作.
     *
     * @param node     执行的流程的节点
     * @param stack    已经执行的节点的堆栈
     * @param appData  app执行时用的数据对象
     * @return 执行节点后， 下一个执行的节点
     */
    private ActionFlowNode executeNode(ActionFlowNode node,
                                       List<String> stack, AppData appData) {
        // 判断是否执行的节点个数达到上限
        if (stack.size() > MAX_STACK_COUNT) {
            // Once the stack exceeds 512 entries the oldest quarter (128) is dropped and replaced
            // by a marker. At 513 entries, 128 are removed, "... 128 in front" is inserted, and
            // the current node is appended, giving 387 entries.
            final int tmpCount = MAX_STACK_COUNT >> 2;
            List<String> tmpList = new ArrayList<>(tmpCount);
            Iterator<String> itr = stack.iterator();
            String moreMsg = null;
            for (int i = 0; i < tmpCount; i++) {
                if (i == 0) {
                    // 动作流程栈中多余节点标识的前缀，用来记录流程栈中移除的节点个数与开始的描述信息
                    String tmpName = itr.next();
                    // If the first removed entry is an earlier marker, its count is carried
                    // forward instead of being lost.
                    if (tmpName.startsWith(MORE_PREFIX)) {
                        moreMsg = tmpName;
                    }
                    tmpList.add(tmpName);
                } else {
                    tmpList.add(itr.next());
                }
                // Removal goes through the iterator so the front entries can be taken from the
                // LinkedList while walking it.
                itr.remove();
            }
            // First trim: the marker counts the 128 removed nodes.
            if (moreMsg == null) {
                moreMsg = MORE_PREFIX.concat(String.valueOf(tmpCount))
                        .concat(" in front");
            } else {
                // Later trims parse the old count from the marker. With "... 128 in front" the new
                // text is "... 255 in front", because the old marker was one of the 128 removed
                // entries and only 127 were real nodes.
                int end = moreMsg.indexOf(' ', MORE_PREFIX.length());
                int num = Integer.parseInt(
                        moreMsg.substring(MORE_PREFIX.length(), end));
                moreMsg = MORE_PREFIX.concat(String.valueOf(num + tmpCount - 1))
                        .concat(" in front");
            }
            // The marker goes to the front so it stays the first entry that the next trim
            // inspects.
            stack.add(0, moreMsg);
            // 代表的是本次移除的流程栈
            LOG.warn("There are too many node action flow ["
                    + this.getName() + "]'s in stack, so remove the nodes "
                    + tmpList + ".");
        }
        // Entries are never popped, so the stack is the ordered list of every node executed in the
        // run, including nested flows.
        stack.add(node.fullName);
        ObjectRef link = new ObjectRef();
        EnvironmentInfo envInfo = EnvironmentInfo.create(appData);
        Element logNode = null;
        Exception error = null;
        // The node type is passed to the sub-logger as a name/value pair array.
        String[] attrs = {"type", node.getNodeType()};
        if (appData.getLogType() > 0) {
            logNode = appData.beginNode("flow-node", node.getAlias(), null);
            if (logNode != null) {
                logNode.addAttribute("type", node.getNodeType());
            }
        }
        LoggerTask.addBeginSubLogger("node", node.getAlias(), attrs, link, envInfo);
        TimeLogger timeLogger = new TimeLogger();
        try {
            // The node returns its successor; null ends the flow.
            return node.execute(appData);

        } catch (Exception ex) {
            error = ex;
            throw ExceptionWrapper.wrapException(ex);
        } finally {
            String usedTime = timeLogger.formatPassTime(false);
            LoggerTask.addEndSubLogger(usedTime, link, error, envInfo);
            if (logNode != null) {
                logNode.addAttribute("usedTime", usedTime);
                appData.endNode(logNode, error, null);
            }
        }
    }

    /**
     * 将指定的参数设置到变量中.
     *
     * @param params  待设置到变量中的参数
     * @param appData app执行时用的数据对象
     */
    private void setInitVars(Map<?, ?> params, AppData appData) {
        // The raw parameter map is exposed in appData.maps[0] even when it is empty or no variable
        // is read from it; execute restores the previous map afterwards.
        appData.maps[0] = params;
        if (this.initVars == null || params == null
                || params.isEmpty()) {
            return;
        }
        for (VarInfo info : this.initVars) {
            // The variable name minus its first character is the map key, so the variable
            // "$userId" reads params.get("userId").
            Object value = params.get(info.getName().substring(1));
            // 当前变量值为String并且有值，value会被转为Map或list对象
            boolean flag = value instanceof String;
            // A string that starts with '{' or '[' after trimming is parsed as JSON; for example "
            // [1,2]" is stored as a parsed list rather than as text.
            if (flag) {
                String str = ((String) value).trim();
                char first = str.length() > 0 ? str.charAt(0) : ' ';
                if (first == '{' || first == '[') {
                    Object tmp = JSONUtil.parse2Obj(str);
                    // When JSON parsing yields null, the loop falls through and stores the
                    // original string.
                    if (tmp != null) {
                        setVarValue(info, appData, tmp, "set-init-var");
                        continue;
                    }
                }
            }
            // Null or missing parameters are skipped, so those variables keep whatever the fresh
            // variable store holds.
            if (value != null) {
                setVarValue(info, appData, value, "set-init-var");
            }
        }
    }

    /**
     * 设置变量值.
     *
     * @param info    变量信息实例
     * @param appData app执行时用的数据对象
     * @param value   待替换的变量值
     * @param title   xml节点标签
     */
    static void setVarValue(VarInfo info, AppData appData, Object value, String title) {
        // The value is always set; the XML log element, named by title and holding the variable
        // name and printed value, is added only when logging is on and a current node exists.
        info.setValue(appData, value);
        if (appData.getLogType() > 0) {
            Element nowNode = appData.getCurrentNode();
            if (nowNode != null) {
                Element vNode = nowNode.addElement(title);
                vNode.addAttribute("name", info.getName());
                AppDataLogExecute.printObject(vNode, value);
            }
        }
    }

    /**
     * 引用动作的流程节点, 可通过自定义干预对象进行干预.
     *
     */
    public static class RefActionNode extends AbstractActionNode {

        /**
         * Built on first use by getIntervention and reused for later executions of this node.
         */
        protected IActionIntervention intervention;
        /**
         * 生成自定义干预实例的res加载器.
         */
        private static ResManager res = new ResManager();
        /**
         * 自定义干预类的序列.
         */
        private static int interventionSerial = 1;

        static {
            try {
                // The class-generation templates come from "nodeIntervention.res" beside
                // IEmapModel. If loading fails the error is only logged, and makeIntervention
                // fails later for ordinary beans.
                res.load(IEmapModel.class.getResourceAsStream("nodeIntervention.res"));
            } catch (Exception ex) {
                LOG.error("Error in read res for node.", ex);
            }
        }

        /**
         * The node's alias, when it is a valid variable name, becomes both a parameter variable
         * "$alias" and a result variable "$alias_Result".
         */
        public void initialize(ActionFlowImpl flow, List<VarInfo> initVars) {
            super.initialize(flow, initVars);
            // 判断别名是否是有效的变量名
            if (ActionFlowImpl.isValidVarName(this.getAlias())) {
                this.paramVar = flow.varCache.getVarInfo(
                        "$".concat(this.getAlias()), 1, null);
                // Adding paramVar to initVars lets a call parameter named after the alias fill
                // this node's parameter variable at execute.
                initVars.add(this.paramVar);
                String varName = "$".concat(this.getAlias()).concat(RESULT_VAR_SUFFIX);
                this.resultVar = flow.varCache.getVarInfo(varName, 1, null);
            }
        }

        protected IActionIntervention getIntervention() {
            // Nodes without a method name have no intervention.
            if (this.methodName == null) {
                return null;
            }
            IActionIntervention tmp = this.intervention;
            if (tmp == null) {
                Object obj = this.actionFlow.getInterventionObject();
                // Without an intervention object on the flow, the method name is cleared, so the
                // error is logged once and later calls return null at once.
                if (obj == null) {
                    String msg = "The " + getActionFlowNodeName(this)
                            + " need intervention method [" + this.methodName
                            + "], but not found intervention object in it's action flow.";
                    LOG.error(msg);
                    this.methodName = null;
                    return null;
                }
                try {
                    // The built intervention is stored in the field; if building throws, the
                    // method name is cleared and this call returns null.
                    this.intervention = tmp = makeIntervention(this.methodName, this.actionFlow, obj);
                } catch (Exception ex) {
                    String msg = "Error in create intervention for "
                            + getActionFlowNodeName(this) + ".";
                    LOG.error(msg, ex);
                    this.methodName = null;
                }
            }
            return tmp;
        }

        /**
         * 对指定的方法生成自定义干预实例.
         *
         * @param methodName 在自定义干预中执行的方法名
         * @param flow       动作流程
         * @param obj        需要生成自定义干预的方法所属对象
         */
        protected static synchronized IActionIntervention makeIntervention(
                String methodName, ActionFlowImpl flow, Object obj)
                throws InstantiationException, IllegalAccessException {
            // Synchronized because interventionSerial is a shared static counter used to name each
            // generated class.
            try {
                Class<?> baseClass = obj.getClass();
                IActionIntervention result;
                // Objects whose class is recognized by ProxyTool.isGeneratedClass are called by
                // reflection on a public method taking (DaoParam, ActionWrapper); getMethod throws
                // when no such method exists.
                if (ProxyTool.isGeneratedClass(baseClass)) {
                    Method method = baseClass.getMethod(methodName,
                            new Class[]{DaoParam.class, IActionIntervention.ActionWrapper.class});
                    result = new ReflectActionIntervention(obj, method);
                } else {
                    // 如果是普通对象, 则生成对应方法的执行类
                    ClassGenerator g = new ClassGenerator();
                    // Each generated class gets the next serial number in its name, so two nodes
                    // never produce the same class name.
                    g.setClassName("com.solrifen.emap.model2.action.flow.node.Intervention"
                            + interventionSerial++);
                    // The class is defined in the app's class loader so the generated code can
                    // refer to the bean's class by name.
                    g.setClassLoader(flow.container.getApp().getClassLoader());
                    g.addInterface(IActionIntervention.class);

                    Map<String, Object> params = new HashMap<>();
                    params.put("type", ClassGenerator.getClassName(baseClass));
                    params.put("methodName", methodName);
                    // The field and the execute method are rendered from the res templates, with
                    // the bean's class name and the method name filled in.
                    g.addField(res.getRes("field_obj", params, 1));
                    g.addMethod(res.getRes("execMethod", params, 1));

                    Class<?> tmpClass = g.createClass();
                    result = (IActionIntervention) tmpClass.newInstance();
                    // The generated instance is linked to the bean through its public "beanObj"
                    // field.
                    tmpClass.getField("beanObj").set(result, obj);
                }
                return result;
            } catch (Exception ex) {
                throw ExceptionWrapper.wrapException(ex);
            }
        }

    }

    /**
     * Node that evaluates a list of expressions in order, for their effect on variables, and then
     * continues along its single path.
     */
    public static class AssignmentNode extends SinglePathNode {

        /**
         * 赋值的表达式.
         */
        private List<Object> expressions = new ArrayList<>();

        public void initialize(ActionFlowImpl flow, List<VarInfo> initVars) {
            super.initialize(flow, initVars);
            // At least one expression must be configured; later empty entries are skipped, not
            // rejected.
            if (this.expressions.isEmpty()) {
                throw new EternaException(
                        "The assignment " + getActionFlowNodeName(this)
                                + " hasn't expression.");
            }
            List<Object> tmp = new ArrayList<>();
            for (Object expr : this.expressions) {
                if (!StringTool.isEmpty(expr)) {
                    String tmpExpr = expr.toString().trim();
                    // A leading ":=" is dropped, so ":= $a = 1" and "$a = 1" parse the same.
                    if (tmpExpr.startsWith(":=")) {
                        tmpExpr = tmpExpr.substring(2);
                    }
                    try {
                        // A ';' is appended before parsing, and one configured string may yield
                        // several expressions, all of which are kept in order.
                        Object[] arr = ExprTool.parseExps(tmpExpr + ';', false);
                        for (Object one : arr) {
                            tmp.add(one);
                        }
                    } catch (Exception ex) {
                        String msg = "Error expression [" + expr
                                + "] at assignment " + getActionFlowNodeName(this) + ".";
                        throw new ParseException(msg, ex);
                    }
                }
            }
            this.expressions = tmp;

            // 判断别名是否是有效的变量名
            if (ActionFlowImpl.isValidVarName(this.getAlias())) {
                VarInfo tmpVarInfo = flow.varCache.getVarInfo("$".concat(this.getAlias()),
                        1, null);
                initVars.add(tmpVarInfo);
            }
        }

        public String getNodeType() {
            return "assignment";
        }

        protected void executeNode(AppData appData) {
            Element parent;
            Element exprInfo;
            int index = 0;
            for (Object expr : this.expressions) {
                // Results are only logged; the effect of an assignment lies in the expression
                // evaluation itself.
                Object result = AbstractExpression.getValue(expr, appData);
                if (appData.getLogType() > 0) {
                    parent = appData.getCurrentNode();
                    if (parent != null) {
                        exprInfo = parent.addElement("expression-result");
                        // The index advances only when a result is logged, so it numbers logged
                        // results.
                        exprInfo.addAttribute("index", Integer.toString(index++));
                        AppDataLogExecute.printObject(exprInfo, result);
                    }
                }
            }
        }

        public void addExpression(String expression) {
            this.expressions.add(expression);
        }

    }

    /**
     * Node that calls a method on a Spring bean, with arguments computed from expressions, and
     * stores a non-null result in "$alias_Result".
     */
    public static class SpringNode extends SinglePathNode {

        /**
         * spring中bean的名称.
         */
        private String springName;
        /**
         * 要调用的方法名.
         */
        private String methodName;
        /**
         * 目标spring所属的app名称.
         */
        private String appName;
        /**
         * 调用spring中bean的方法的选项.
         */
        private SpecialOpt opt;
        /**
         * 结果的变量信息.
         */
        private VarInfo resultVar;
        /**
         * 调用的方法参数.
         */
        private final List<Object[]> params = new ArrayList<>();

        protected void executeNode(AppData appData)
                throws SQLException, IOException {
            Element node = null;
            if (appData.getLogType() > 0) {
                node = appData.getCurrentNode();
                if (node != null) {
                    node.addAttribute("appName", this.appName);
                    node.addAttribute("springName", this.springName);
                    node.addAttribute("methodName", this.methodName);
                }
            }
            // Each entry of params is a {name, expression} pair; the expression is a parsed object
            // after initialize.
            int paramCount = this.params.size();
            Iterator<Object[]> itr = this.params.iterator();
            Object[] args = new Object[paramCount];
            {
                // 设置调用方法的参数
                for (int i = 0; i < paramCount; i++) {
                    Object[] pair = itr.next();
                    Object expr = pair[1];
                    // Arguments are evaluated in declaration order, and that order gives the
                    // position of each argument in the call.
                    args[i] = AbstractExpression.getValue(expr, appData);
                    if (node != null) {
                        Element param = node.addElement("parameter");
                        param.addAttribute("index", Integer.toString(i + 1));
                        param.addAttribute("name", (String) pair[0]);
                        AppDataLogExecute.printObject(param, args[i]);
                    }
                }
            }
            // 调用方法
            Object r = this.opt.exec(args);
            // 记录方法调用的结果
            if (r != null && this.resultVar != null) {
                // A null result, or an alias that is not a valid variable name, leaves the result
                // variable untouched; the result is then only logged.
                ActionFlowImpl.setVarValue(this.resultVar, appData, r, "set-result-var");
            } else if (node != null) {
                AppDataLogExecute.printObject(node.addElement("result"), r);
            }
        }

        public void initialize(ActionFlowImpl flow, List<VarInfo> initVars) {
            super.initialize(flow, initVars);
            // With no app name configured, the bean is looked up in the app that is current during
            // initialization.
            if (StringTool.isEmpty(this.appName)) {
                this.appName = AppManager.currentApp().getName();
            }
            int paramCount = this.params.size();
            // The invoker is made for the exact argument count, so the number of addParam calls
            // selects among same-named methods by arity.
            this.opt = MemberOptCreater.createSpringInvokeOpt(
                    this.appName, this.springName, this.methodName, paramCount);
            for (Object[] pair : this.params) {
                if (pair[1] != null) {
                    try {
                        // Each parameter expression must parse to exactly one expression; for
                        // example "$a; $b" gives two and is rejected.
                        Object[] arr = ExprTool.parseExps(pair[1] + ";", true);
                        if (arr.length != 1) {// 必须为单表达式
                            throw new IllegalArgumentException("Wrong expression count [" + arr.length + "].");
                        }
                        // The source text is replaced in place by its parsed form, which
                        // executeNode then evaluates.
                        pair[1] = arr[0];
                    } catch (Exception ex) {
                        String msg = "Error param [" + pair[0]
                                + "]'s expression [" + pair[1] + "] at spring "
                                + getActionFlowNodeName(this) + ".";
                        throw new ParseException(msg, ex);
                    }
                }
            }

            // 判断别名是否是有效的变量名
            if (ActionFlowImpl.isValidVarName(this.getAlias())) {
                // Only a valid alias gets a result variable; otherwise resultVar stays null.
                String varName = "$".concat(this.getAlias()).concat(RESULT_VAR_SUFFIX);
                this.resultVar = flow.varCache.getVarInfo(varName, 1, null);
            }
        }

        public void addParam(String name, String value) {
            // An empty expression string is stored as null and left unparsed by initialize.
            this.params.add(new Object[]{name,
                    StringTool.isEmpty(value) ? null : value});
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public void setSpringName(String springName) {
            this.springName = springName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public String getNodeType() {
            return "spring";
        }

    }

    /**
     * Branching node that picks the next node from the first path whose condition holds.
     */
    public static class GatewayNode extends ActionFlowNode {

        /**
         * 网关包含的路径.
         */
        private final List<GatewayPath> paths = new LinkedList<>();

        @Override
        public void initialize(ActionFlowImpl flow, List<VarInfo> initVars) {
            super.initialize(flow, initVars);
            // A gateway must have at least one path; every path is initialized against the flow
            // and this node.
            if (this.paths.isEmpty()) {
                throw new EternaException(
                        "The gateway " + getActionFlowNodeName(this) + " hasn't next path.");
            }
            for (GatewayPath path : this.paths) {
                path.initialize(flow, this);
            }
        }

        public String getNodeType() {
            return "gateway";
        }

        public void addNextNodeName(String name, int order, String expression) {
            // Paths are kept sorted by order. A new path goes before the first path with a larger
            // order, so equal orders keep insertion order; for example, adding order 2 to [1, 3]
            // gives [1, 2, 3].
            int count = this.paths.size();
            Iterator<GatewayPath> itr = this.paths.iterator();
            for (int i = 0; i < count; i++) {
                GatewayPath path = itr.next();
                if (path.getIndex() > order) {
                    // The method returns right after the insert, so the iterator is never used
                    // after the list changes.
                    this.paths.add(i, new GatewayPath(order, expression, name));
                    return;
                }
            }
            this.paths.add(new GatewayPath(order, expression, name));
        }

        public ActionFlowNode execute(AppData appData) throws SQLException, IOException {
            for (GatewayPath path : this.paths) {
                // Paths are tried in ascending order and the first whose check passes decides the
                // next node.
                if (path.check(appData)) {
                    ActionFlowNode next = path.getNext();
                    String validIndex = Integer.toString(path.getIndex());
                    EnvironmentInfo envInfo = EnvironmentInfo.create(appData);
                    String[] attrs = new String[]{"validIndex", validIndex, "script", path.getScript()};
                    LoggerTask.addBeginSubLogger("check-result", null, attrs, null, envInfo);
                    if (appData.getLogType() > 0) {
                        Element nowNode = appData.getCurrentNode();
                        if (nowNode != null) {
                            Element rNode = nowNode.addElement("check-result");
                            rNode.addAttribute("validIndex", validIndex);
                            if (path.getScript() != null) {
                                rNode.addAttribute("script", path.getScript());
                            }
                        }
                    }
                    // The chosen path's index and script are logged before its target node is
                    // returned.
                    return next;
                }
            }
            // When no path matches, the flow fails instead of stopping.
            throw new EternaException("The gateway " + getActionFlowNodeName(this)
                    + " hasn't match path in current condition.");
        }

    }

    /**
     * 判断是否是有效的变量名称.
     *
     * @param name 待判断的变量名称
     */
    static boolean isValidVarName(String name) {
        // A name is valid when it starts with a letter or '_' and then has only letters, digits or
        // '_'. A name of 20 or more characters is also rejected when none of its letters is
        // outside a–f/A–F; for example, "orderId" passes. An empty name passes because the loop
        // does not run.
        int len = name.length();
        boolean allSerial = true;
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            if (!isValidVarChar(c, i == 0)) {
                return false;
            }
            // allSerial stays true only while every character is a digit, '_' or one of the
            // letters a–f/A–F.
            if (allSerial && isInvalidSerial(c)) {
                allSerial = false;
            }
        }
        // Short names pass whatever their letters; long names pass only if at least one letter
        // from g–z or G–Z appears.
        return len < 20 || !allSerial;
    }

    /**
     * 判断指定的字符是否是有效的变量名称字符.
     *
     * @param c     待判断的字符
     * @param first 标识是否是变量名称的首字符
     */
    private static boolean isValidVarChar(char c, boolean first) {
        // Only ASCII letters are accepted; other Unicode letters make the name invalid.
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return true;
        }
        if (c == '_') {
            return true;
        }
        return (!first && (c >= '0' && c <= '9'));
    }

    /**
     * 判断指定的字符是否是不能出现在连续字符中的字符.
     */
    private static boolean isInvalidSerial(char c) {
        // The letters g through z in either case are what end a run counted by isValidVarName.
        return (c >= 'g' && c <= 'z') || (c >= 'G' && c <= 'Z');
    }

    /**
     * 返回名称描述信息, 包含动作流程的信息.
     *
     * @param flow 包含在描述信息中的动作流程
     */
    static String getActionFlowName(ActionFlowImpl flow) {
        // Needs the container, so it is only usable once initialize has set it; it is used to name
        // the flow in error messages.
        return "app [" + flow.container.getAppName() + "]'s action flow ["
                + flow.getName() + "]";
    }

    /**
     * 返回名称描述信息, 包含动作流程节点的信息.
     *
     * @param node 包含在描述信息中的动作流程节点
     */
    static String getActionFlowNodeName(ActionFlowNode node) {
        // Combines the node alias with its owning flow's description for error messages.
        return "node [" + node.getAlias() + "] in " + getActionFlowName(node.actionFlow);
    }

}
