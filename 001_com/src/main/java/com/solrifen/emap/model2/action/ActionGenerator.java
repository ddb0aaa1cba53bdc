/*
 * Builds an executable action from parsed configuration. The setters collect the type, script,
 * model references, dynamic search references, row-permission settings and per-database special
 * scripts or action classes. initialize then runs once per instance and, by type, prepares a query
 * or update DAO, a Java action or a web-service creater, registering the DAOs, searches and models
 * it builds in the EternaFactory. For DAO actions, each setting applied to the main DAO is
 * repeated on every special DAO, keyed by standardized database name, and their factory ids are
 * gathered into a DaoIdInfo. create(container, type) later hands out action instances, preferring
 * the special action manager over the generic actionCreater.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.RowFactor;
import com.solrifen.emap.biz.ws.WebServiceCreater;
import com.solrifen.emap.dao.AbstractDaoAction;
import com.solrifen.emap.dao.ConditionConfig;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.dao.EmapQuery;
import com.solrifen.emap.dao.EmapUpdate;
import com.solrifen.emap.dao.IEmapDao;
import com.solrifen.emap.dao.log.CheckTimeDaoLogger;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.container.AbstractModelContainer;
import com.solrifen.emap.model2.container.ActionContainer;
import com.solrifen.emap.model2.container.DataModelContainer;
import com.solrifen.emap.model2.impl.AbstractModel;
import com.solrifen.emap.model2.impl.ModelImpl;
import com.solrifen.emap.model2.impl.ModelRef;
import com.solrifen.emap.model2.impl.RowPermissionAgent;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.dbvm.DataBaseLocker;
import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.EntityRef;
import self.micromagic.eterna.dao.impl.BaseDao;
import self.micromagic.eterna.dao.impl.EntityRefImpl;
import self.micromagic.eterna.digester2.ParseException;
import self.micromagic.eterna.search.impl.SearchImpl;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * 动作的生成器, 也是动作的入口.
 */
public class ActionGenerator extends AbstractGenerator
		implements EternaObject {

	/**
	 * Query类型的Dao.
	 */
	private static final int TYPE_QUERY = 0;
	/**
	 * Update类型的Dao.
	 */
	private static final int TYPE_UPDATE = 1;
	/**
	 * Java类型的Action.
	 */
	private static final int TYPE_JAVA = 3;
	/**
	 * WebService类型的Action.
	 */
	private static final int TYPE_WS = 5;

	/**
	 * 动作中DAO的脚本.
	 */
	private String script;
	/**
	 * 数据库类型不同时使用的特殊DAO.
	 */
	private Map<String, SpeicalDao> specialDaos;
	/**
	 * 特殊动作的管理器.
	 */
	private SpecialActionManager specialActionManager;

	/**
	 * 记录总数的统计策略.
	 */
	private int totalCountType;

	/**
	 * 动态参数引用的bean名称.
	 */
	private String dynamicRef;
	/**
	 * 动态参数的包含设置.
	 */
	private String dynamicInclude;
	/**
	 * 动作参数引用的bean名称.
	 */
	private String paramRef;
	/**
	 * 动作参数的包含设置.
	 */
	private String paramInclude;
	/**
	 * 动作展示层引用的bean名称.
	 */
	private String displayRef;
	/**
	 * 动作展示层的包含设置.
	 */
	private String displayInclude;
	/**
	 * 外部动态参数.
	 */
	private List<ExtDynamicRef> extDynamicRefs;

	/**
	 * 从动态参数中取得查询参数的方式.
	 */
	private String conditionIndex;
	/**
	 * 增加排序语句的位置.
	 */
	private int orderIndex;
	/**
	 * 动作权限部分的从动态参数中取得查询参数的方式.
	 */
	private String authorityIndex;
	/**
	 * 动作条件行权限.
	 */
	private Map<String, RowFactor> rowFactors;
	/**
	 * 行权限的代理.
	 */
	private RowPermissionAgent agent;
	/**
	 * java类型动作.
	 */
	private IEmapAction<?> javaAction;
	/**
	 * 是否要保存SQL的日志信息.
	 */
	private boolean saveLog;

	/**
	 * 动作的类型.
	 */
	private int type;

	/**
	 * 初始化时使用的EternaFactory.
	 */
	private EternaFactory factory;

	/**
	 * 初始化动作.
	 */
	public boolean initialize(EternaFactory factory)
			throws EternaException {
		// The factory field doubles as the "already initialized" flag: a second call returns true
		// at once and nothing is rebuilt, so every setter must run before the first call.
		if (this.factory != null) {
			return true;
		}
		this.factory = factory;
		// A type that was never set stays 0, which equals TYPE_QUERY, so an action without a type
		// is initialized as a query action.
		if (type == TYPE_WS) {
			this.initWebServiceAction();
		} else if (type == TYPE_QUERY || type == TYPE_UPDATE) {
			this.initDaoAction();
		} else if (type == TYPE_JAVA) {
			this.initJavaAction();
		}
		if (specialActionManager != null) {
			// The manager's init returns the instance that replaces the field; this runs after the
			// type-specific setup.
			specialActionManager = specialActionManager.init(factory);
		}
		return false;
	}

	/**
	 * Matching ignores case; any other value, including null, throws EternaException.
	 */
	public void setType(String type) {
		if ("QUERY".equalsIgnoreCase(type)) {
			this.type = TYPE_QUERY;
		} else if ("UPDATE".equalsIgnoreCase(type)) {
			this.type = TYPE_UPDATE;
		} else if ("JAVA".equalsIgnoreCase(type)) {
			this.type = TYPE_JAVA;
		} else if ("WS".equalsIgnoreCase(type)) {
			this.type = TYPE_WS;
		} else {
			throw new EternaException("Invalid action type ["
					+ type + "].");
		}
	}

	/**
	 * 设置是否保存SQL日志.
	 */
	public void setSaveLog(boolean saveLog) {
		this.saveLog = saveLog;
	}

	public String getParamRef() {
		return paramRef;
	}

	/**
	 * 设置动作的参数引用.
	 */
	public void setParamRef(String ref) {
		this.paramRef = ref;
	}

	/**
	 * 设置动作参数的包含.
	 */
	public void setParamInclude(String include) {
		this.paramInclude = include;
	}

	/**
	 * 设置动作动态参数的引用.
	 */
	public void setDynamicRef(String ref) {
		this.dynamicRef = ref;
	}
	/**
	 * 设置动作动态参数的包含.
	 */
	public void setDynamicInclude(String include) {
		this.dynamicInclude = include;
	}
	/**
	 * 设置其他的动态参数.
	 */
	public void addExtDynamicRef(String ref, String index,
			String include, Integer order, String paramName) {
		// An empty ref is silently ignored, but a non-empty ref must come with a condition index.
		if (!StringTool.isEmpty(ref)) {
			if (StringTool.isEmpty(index)) {
				throw new ParseException("The condition index is empty.");
			}
			if (extDynamicRefs == null) {
				extDynamicRefs = new ArrayList<ExtDynamicRef>();
			}
			extDynamicRefs.add(new ExtDynamicRef(ref, index, include, order, paramName));
		}
	}

	public String getDisplayRef() {
		return displayRef;
	}

	/**
	 * 设置动作的展示层引用.
	 */
	public void setDisplayRef(String ref) {
		this.displayRef = ref;
	}

	/**
	 * 设置动作展示层的包含.
	 */
	public void setDisplayInclude(String include) {
		this.displayInclude = include;
	}

	/**
	 * 设置动作脚本.
	 */
	public void setScript(String script) {
		this.script = script;
	}

	/**
	 * 检查数据库名是否合法.
	 */
	private String checkDbName(String dbName) {
		// An unrecognized name yields an empty result; the error is only logged, and the callers
		// then skip the entry.
		String result = DataBaseLocker.getStandardDataBaseName(dbName);
		if (StringTool.isEmpty(result)) {
			log.error("Illegal db name [" + dbName
					+ "] in action [" + this.name + "].");
		}
		return result;
	}

	/**
	 * 添加特殊DAO的脚本.
	 */
	public void addSpecialScript(String dbName, String script) {
		// Empty scripts are dropped before the name check, so no error is logged for them; a
		// second script for the same standardized name replaces the first.
		if (StringTool.isEmpty(script)) {
			return;
		}
		dbName = this.checkDbName(dbName);
		if (StringTool.isEmpty(dbName)) {
			return;
		}
		if (specialDaos == null) {
			specialDaos = new HashMap<String, SpeicalDao>();
		}
		specialDaos.put(dbName, new SpeicalDao(script));
	}

	/**
	 * 添加动作的特殊类.
	 */
	public void addSpecialAction(String dbName, String actionName) {
		// Once any special action is added, create() uses the manager for every call, whatever the
		// action type.
		dbName = this.checkDbName(dbName);
		if (StringTool.isEmpty(dbName)) {
			return;
		}
		if (specialActionManager == null) {
			specialActionManager = new SpecialActionManager();
		}
		specialActionManager.addAction(dbName, actionName);
	}

	/**
	 * 设置记录总数的统计策略.
	 */
	public void setTotalCountType(String type) {
		// Any other value, including null, selects the none model; if this setter is never called
		// the field stays 0 and initDaoAction turns it into the count model.
		if ("auto".equalsIgnoreCase(type)) {
			totalCountType = DaoParam.TOTAL_COUNT_MODEL_AUTO;
		} else if ("count".equalsIgnoreCase(type)) {
			totalCountType = DaoParam.TOTAL_COUNT_MODEL_COUNT;
		} else {
			totalCountType = DaoParam.TOTAL_COUNT_MODEL_NONE;
		}
	}

	/**
	 * 设置从动态参数中取得查询参数的方式.
	 */
	public void setConditionIndex(String index) {
		conditionIndex = index;
	}

	/**
	 * 增加排序语句的位置.
	 */
	public void setOrderIndex(String index) {
		if (!StringTool.isEmpty(index)) {
			// Non-numeric text throws NumberFormatException; an empty value leaves 0, which
			// initQueryAction treats as "no order position".
			orderIndex = Integer.parseInt(index);
		}
	}

	/**
	 * 设置权限部分的条件位.
	 */
	public void setAuthorityIndex(String index) {
		authorityIndex = index;
	}

	/**
	 * 设置行权限的代理.
	 */
	public void setRowPermissionProxy(String flag, String beanId) {
		// Without a bean id no agent is created here, but initPermission0 may still take one from
		// the main data model.
		if (!StringTool.isEmpty(beanId)) {
			agent = new RowPermissionAgent(flag, beanId, "action", this.getName());
		}
	}

	/**
	 * 增加自定义的权限因子.
	 */
	public void addRowFactor(String name, String script, String type) {
		// Factor names must be unique within one action; a duplicate throws instead of replacing
		// the earlier factor.
		if (rowFactors == null) {
			rowFactors = new HashMap<String, RowFactor>();
		}
		if (rowFactors.containsKey(name)) {
			throw new EternaException("Duplicate row factor name ["
					+ name + "] in action [" + this.getName() + "].");
		}
		rowFactors.put(name, new RowFactor(name, script, type));
	}

	/**
	 * 动作的生成器.
	 */
	private IActionCreater actionCreater;

	/**
	 * 设置动作的webservice节点.
	 */
	public void setWebService(WebServiceCreater wsCreater) {
		// For a WS action this is a precondition, since initWebServiceAction requires
		// actionCreater to be a WebServiceCreater.
		actionCreater = wsCreater;
	}

	/**
	 * 设置java动作的具体实现类.
	 */
	public void setJavaAction(IEmapAction<?> action) {
		javaAction = action;
	}

	/**
	 * 不通过此方法生成动作, 始终返回null.
	 */
	@Override
	public IEmapAction<Object> create() {
		return null;
	}

	/**
	 * 根据容器和参数的类型来创建一个新的动作.
	 */
	public <T> IEmapAction<T> create(
			ActionContainer container, Class<?> type) {
		// 有特殊动作的, 使用特殊类
		if (specialActionManager != null) {
			// The special manager takes priority over actionCreater; before initialize,
			// actionCreater is null unless setWebService was called, so this throws.
			return specialActionManager.create(type);
		}
		// 调用具体的生成器来生成
		if (actionCreater != null) {
			return actionCreater.create(container, type);
		}
		throw new EternaException("The action [" + name
				+ "] hasn't initialized.");
	}

	/**
	 * 初始化java动作.
	 */
	private void initJavaAction() {
		if (javaAction == null) {
			throw new EternaException("The action [" + this.getName()
					+ "] hasn't implement node.");
		}
		// DAO-backed Java actions receive the name, display ref, param ref and factory before
		// being wrapped, and the same instance is handed to the creater.
		if (javaAction instanceof AbstractDaoAction) {
			((AbstractDaoAction) javaAction).init(
					this.getName(), this.getDisplayRef(),
					this.getParamRef(), this.getFactory());
		}
		actionCreater = new JavaActionCreater(javaAction);
	}

	/**
	 * 初始化webservice类型动作.
	 */
	private void initWebServiceAction() {
		// The creater set through setWebService is initialized with this generator, so it can read
		// refs such as getParamRef and getDisplayRef.
		if (actionCreater instanceof WebServiceCreater) {
			((WebServiceCreater) actionCreater).initialize(this);
		} else {
			throw new EternaException("The action [" + this.getName()
					+ "] hasn't wservice node.");
		}
	}

	/**
	 * 初始化Dao类型动作.
	 */
	private void initDaoAction() {
		// An unset strategy (0) defaults to the count model for every DAO action.
		if (totalCountType == 0) {
			totalCountType = DaoParam.TOTAL_COUNT_MODEL_COUNT;
		}
		if (StringTool.isEmpty(script)) {
			throw new EternaException("The action [" + this.getName()
					+ "] hasn't script.");
		}
		// Only QUERY or UPDATE reach this point.
		if (type == TYPE_QUERY) {
			this.initQueryAction();
		} else {
			this.initUpdateAction();
		}
	}

	/**
	 * 初始化更新类型动作.
	 */
	private void initUpdateAction() {
		EmapUpdate update = new EmapUpdate();
		update.setFactory(factory);
		// The app stored under "_app" in the factory container feeds the DAO loggers and the
		// DaoIdInfo.
		IEmapApp app = (IEmapApp) factory.getFactoryContainer()
				.getAttribute("_app");
		CheckTimeDaoLogger.initDaoLogger(update, app, saveLog);

		// 设置更新的名称
		String updateName = this.getName().concat(".update");
		update.setName(updateName);
		// Special DAOs are named from this base, e.g. action "save" with database key K gives
		// "save.update.K"; each keeps its own script.
		this.initSpecialDao(updateName, app, false);

		update.setPreparedScript(script);

		// 初始化参数
		String paramModelName = this.initDaoParam(update);

		// 设置权限
		boolean permissionFlag = false;
		// Update permissions are checked against the parameter model; with neither a param ref nor
		// a dynamic ref there is no model and row permission stays off.
		if (paramModelName != null) {
			IEmapModel model = (IEmapModel) factory.createObject(paramModelName);
			permissionFlag = initPermission(update, model);
		}

		// Special DAOs are registered before makeDaoIdInfo, which looks up their ids by name.
		this.registerSpecialDao();
		factory.registerObject(update);
		actionCreater = new UpdateActionImpl(
				this.makeDaoIdInfo(app, update), this.getName(), paramModelName, permissionFlag);
	}

	/**
	 * 初始化查询类型动作.
	 */
	private void initQueryAction() {
		EmapQuery query = new EmapQuery();
		query.setFactory(factory);
		IEmapApp app = (IEmapApp) factory.getFactoryContainer()
				.getAttribute("_app");
		CheckTimeDaoLogger.initDaoLogger(query, app, saveLog);

		// 设置查询的名称
		String queryName = this.getName().concat(".query");
		query.setName(queryName);
		this.initSpecialDao(queryName, app, true);

		query.setPreparedSQL(script);

		IEmapModel resultModel = null;
		String resultRef = null;
		// 设置动作的显示层引用
		if (StringTool.isEmpty(displayRef)) {
			throw new EternaException("The display ref can't be empty in query action.");
		} else {
			// needCreate is false, so without an include the display ref name is used as it
			// stands.
			resultRef = this.checkRefModel(displayRef, displayInclude, ".displayModel", false);
			resultModel = (IEmapModel) factory.createObject(resultRef);
		}
		{
			// The same reader entity ref goes to the main DAO and to every special query DAO.
			EntityRefImpl ref = new EntityRefImpl();
			ref.setEntityName(resultRef);
			query.addReaderEntityRef(ref);
			this.addSpecialReaderEntityRef(ref);
		}

		// 初始化参数
		String paramModelName = this.initDaoParam(query);

		// Only a positive order index is applied, to the main and special DAOs alike.
		if (orderIndex > 0) {
			query.setOrderIndex(orderIndex);
			this.setSpecialOrderIndex(orderIndex);
		}

		// 设置权限
		boolean permissionFlag = initPermission(query, resultModel);

		this.registerSpecialDao();
		factory.registerObject(query);
		actionCreater = new QueryActionImpl<Object>(this.makeDaoIdInfo(app, query), totalCountType,
				this.getName(), paramModelName, resultRef, permissionFlag);
	}

	/**
	 * 初始化Dao类型动作的行权限.
	 */
	private boolean initPermission(IEmapDao dao, IEmapModel model) {
		// authorityIndex overrides conditionIndex; initDaoParam runs first and sets conditionIndex
		// to "1" when a dynamic ref exists, so a dynamic ref alone enables checking at index 1,
		// while an empty value or "0" disables it.
		String authIndex = StringTool.isEmpty(authorityIndex) ?
				conditionIndex : authorityIndex;
		if (StringTool.isEmpty(authIndex)
				|| "0".equals(authIndex)) {
			return false;
		}
		if (rowFactors != null) {
			// The row factors are also kept on this generator under "_rowPermission".
			this.setAttribute("_rowPermission", rowFactors);
		}
		DataInfo dataInfo = this.initPermission0(model);
		// Permission is switched on only when a DataInfo or an agent exists; the index string is
		// stored as "rowPermissions" on the main and all special DAOs.
		if (dataInfo != null || agent != null) {
			dao.setAttribute("rowPermissions", authIndex);
			this.setSpecialAttribute("rowPermissions", authIndex);
			if (dataInfo != null) {
				dao.setAttribute("mainDataInfo", dataInfo);
				this.setSpecialAttribute("mainDataInfo", dataInfo);
			}
			if (agent != null) {
				dao.setAttribute("rowPermissionAgent", agent);
				this.setSpecialAttribute("rowPermissionAgent", agent);
			}
			return true;
		}
		return false;
	}

	/**
	 * 初始化操作的权限数据.
	 */
	private DataInfo initPermission0(IEmapModel model) {
		DataInfo dataInfo = null;
		// The model's "_mainDataModel" container supplies base data only if it has permission; the
		// base is taken from the main model's "_dataInfo" attribute or built from the container.
		if (model != null) {
			DataModelContainer mainContainer = (DataModelContainer)
					model.getAttribute("_mainDataModel");
			if (mainContainer != null && mainContainer.hasPermission()) {
				IEmapModel tmpModel = mainContainer.getModel();
				DataInfo base = (DataInfo) tmpModel.getAttribute(
						"_dataInfo");
				if (base == null) {
					base = AbstractModelContainer.makeDataInfo(mainContainer);
				}
				// When row factors exist, a new DataInfo wraps the base together with this
				// action's factors, under the current app's name.
				if (rowFactors == null) {
					dataInfo = base;
				} else {
					String appName = AppManager.currentApp().getName();
					dataInfo = new DataInfo(appName, this.getName(),
							2, base, rowFactors);
				}
				// The main model's agent is used only when the action did not set its own.
				if (agent == null) {
					agent = (RowPermissionAgent) tmpModel.getAttribute(
							"rowPermissionAgent");
				}
			}
		}
		// Row factors without a permitted main model still produce a DataInfo, just without a
		// base.
		if (dataInfo == null && rowFactors != null) {
			String appName = AppManager.currentApp().getName();
			dataInfo = new DataInfo(appName, this.getName(),
					2);
		}
		return dataInfo;
	}

	/**
	 * 初始化dao的参数.
	 */
	private String initDaoParam(IEmapDao dao) {
		String paramModelName = null;
		// needCreate is true here, so a reference that resolves to a differently named model gets
		// an ActionModelFacade registered.
		if (!StringTool.isEmpty(paramRef)) {
			paramModelName = this.checkRefModel(
					paramRef, paramInclude, ".paramModel", true);

			EntityRefImpl ref = new EntityRefImpl();
			ref.setEntityName(paramModelName);
			dao.addEntityRef(ref);
			this.addSpecialEntityRef(ref);
		}
		// A dynamic ref without a condition index uses position "1".
		if (!StringTool.isEmpty(dynamicRef)) {
			if (StringTool.isEmpty(conditionIndex)) {
				conditionIndex = "1";
			}

			SearchImpl search = new SearchImpl();
			search.setName(this.getName().concat(".search"));
			// "_mainSearch" marks the primary search; the extra searches built below do not carry
			// it.
			search.setAttribute("_mainSearch", Boolean.TRUE);

			String searchRef;
			// With no param ref, the search model also becomes the parameter model and is created
			// like one; otherwise it only supplies conditions.
			if (paramModelName == null) {
				searchRef = this.checkRefModel(dynamicRef, dynamicInclude, ".searchModel", true);
				paramModelName = searchRef;
			} else {
				searchRef = this.checkRefModel(dynamicRef, dynamicInclude, ".searchModel", false);
			}

			this.initDaoSearch(search, conditionIndex, searchRef, null, dao);
			IEmapModel paramModel = (IEmapModel) factory.createObject(paramModelName);
			// The search is attached as "_search" to the parameter model through whichever of the
			// two concrete model classes it is.
			if (paramModel instanceof ModelImpl) {
				((ModelImpl) paramModel).setAttribute("_search", search);
			} else {
				((AbstractModel) paramModel).setAttribute("_search", search);
			}
		}
		if (extDynamicRefs != null) {
			// Extra searches are numbered from 2 because the main search counts as 1, e.g.
			// "save.search_2" with model suffix ".searchModel_2", then "save.search_3".
			int index = 2;
			for (ExtDynamicRef ext : extDynamicRefs) {
				SearchImpl search = new SearchImpl();
				search.setName(this.getName().concat(".search_" + index));
				String refName = this.checkRefModel(ext.refName, ext.include, ".searchModel_" + index, false);
				this.initDaoSearch(search, ext.conditionIndex, refName, ext.paramName, dao);
				index++;
			}
		}
		return paramModelName;
	}

	/**
	 * 初始化dao的参数search.
	 */
	private void initDaoSearch(SearchImpl search, String index,
			String refName, String paramName, IEmapDao dao) {
		// The referenced model serves both as the search entity and as the base of the
		// ConditionConfig.
		IEmapModel base = (IEmapModel) factory.createObject(refName);
		search.setAttribute("_searchModel", refName);

		ModelRef ref = new ModelRef();
		ref.setUseEntity(base);
		ref.setEntityName(refName);
		search.addEntityRef(ref);
		search.setFactory(factory);
		factory.registerObject(search);

		// The index is a comma list, e.g. "1,3" becomes {1, 3}; only a single value is set on the
		// search itself, while several positions are carried only by the ConditionConfig.
		// Non-numeric parts throw NumberFormatException.
		String[] arr = StringTool.separateString(index, ",", true);
		int[] intArr = new int[arr.length];
		for (int i = 0; i < arr.length; i++) {
			intArr[i] = Integer.parseInt(arr[i]);
		}
		if (intArr.length == 1) {
			search.setConditionIndex(intArr[0]);
		}
		ConditionConfig config = new ConditionConfig(search.getName(), base, intArr, paramName);
		// The same config object is shared with every special DAO.
		dao.addConditionConfig(config);
		addSpecialConditionConfig(config);
	}

	/**
	 * 初始化特殊的dao.
	 */
	private void initSpecialDao(String baseName, IEmapApp app, boolean queryOrUpdate) {
		// queryOrUpdate true builds query DAOs; each is named baseName plus "." plus its database
		// key.
		if (specialDaos != null) {
			for (Map.Entry<String, SpeicalDao> e : specialDaos.entrySet()) {
				BaseDao dao = e.getValue().initDao(queryOrUpdate);
				String name = baseName.concat(".".concat(e.getKey()));
				dao.setFactory(factory);
				CheckTimeDaoLogger.initDaoLogger(dao, app, saveLog);
				dao.setName(name);
			}
		}
	}
	/**
	 * 给特殊的Dao增加EntityRef.
	 */
	private void addSpecialEntityRef(EntityRef ref) {
		if (specialDaos != null) {
			for (SpeicalDao dao : specialDaos.values()) {
				dao.getDao().addEntityRef(ref);
			}
		}
	}
	/**
	 * 给特殊的Dao增加ReaderEntityRef.
	 */
	private void addSpecialReaderEntityRef(EntityRef ref) {
		if (specialDaos != null) {
			// Special DAOs are built as queries only on the query path, which is the only caller
			// of this cast.
			for (SpeicalDao dao : specialDaos.values()) {
				((EmapQuery) dao.getDao()).addReaderEntityRef(ref);
			}
		}
	}
	/**
	 * 设置特殊Dao中增加排序语句的位置.
	 */
	private void setSpecialOrderIndex(int index) {
		if (specialDaos != null) {
			for (SpeicalDao dao : specialDaos.values()) {
				((EmapQuery) dao.getDao()).setOrderIndex(index);
			}
		}
	}
	/**
	 * 给特殊的Dao增加ConditionConfig.
	 */
	private void addSpecialConditionConfig(ConditionConfig config) {
		if (specialDaos != null) {
			for (SpeicalDao dao : specialDaos.values()) {
				((IEmapDao) dao.getDao()).addConditionConfig(config);
			}
		}
	}
	/**
	 * 设置特殊Dao的attribute.
	 */
	private void setSpecialAttribute(String name, Object value) {
		if (specialDaos != null) {
			for (SpeicalDao dao : specialDaos.values()) {
				dao.getDao().setAttribute(name, value);
			}
		}
	}
	/**
	 * 注册特殊的dao.
	 */
	private void registerSpecialDao() {
		if (specialDaos != null) {
			for (SpeicalDao dao : specialDaos.values()) {
				factory.registerObject(dao.getDao());
			}
		}
	}
	/**
	 * 生成各种Dao的id信息
	 */
	private DaoIdInfo makeDaoIdInfo(IEmapApp app, Dao base) {
		// The map stays null when there are no special DAOs; otherwise it maps each database key
		// to the factory id of its registered DAO.
		Map<String, Integer> idMap = null;
		if (specialDaos != null) {
			idMap = new HashMap<String, Integer>();
			for (Map.Entry<String, SpeicalDao> e : specialDaos.entrySet()) {
				int id = factory.findObjectId(
						e.getValue().getDao().getName());
				idMap.put(e.getKey(), id);
			}
		}
		return new DaoIdInfo(idMap, base, app);
	}

	/**
	 * 检查引用的模型名.
	 */
	private String checkRefModel(String refName, String include,
			String suffix, boolean needCreate) {
		// The action's own name is the base for any derived model name.
		return makeModelRefName(refName, include,
				this.getName(), suffix, factory, needCreate);
	}

	/**
	 * 生成根据模型进行包含设置后的模型的名称.
	 *
	 * @param refName    原来模型的引用名
	 * @param include    设置的包含
	 * @param baseName   生成模型名时使用的基础名称
	 * @param suffix     生成模型名时使用的后缀
	 * @param factory    生成时使用的EternaFactory
	 * @param needCreate 未设置包含时, 若模型名与refName不同, 是否要创建一个新的模型
	 * @return 新生成的模型名
	 */
	public static String makeModelRefName(String refName, String include,
			String baseName, String suffix, EternaFactory factory, boolean needCreate) {
		String modelName;
		// Without an include, the ref is reused or wrapped in a facade; with one, a new ModelImpl
		// restricted to the included items is registered.
		if (StringTool.isEmpty(include)) {
			if (needCreate) {
				IEmapModel baseModel = (IEmapModel) factory.createObject(refName);
				modelName = baseModel.getName();
				// When the created model already has the ref's name it is used directly and
				// nothing is registered; otherwise a facade is registered under the model's name,
				// plus the suffix if that name equals the action name.
				if (!modelName.equals(refName)) {
					if (modelName.equals(baseName)) {
						modelName = modelName.concat(suffix);
					}
					ActionModelFacade model = new ActionModelFacade(
							modelName, baseModel, factory, refName);
					factory.registerObject(model);
				}
			} else {
				modelName = refName;
			}
		} else {
			IEmapModel origin = (IEmapModel) factory.createObject(refName);
			// E.g. origin "user", action "list", suffix ".displayModel" gives
			// "user.list.displayModel".
			modelName = makeModelName(origin, baseName, suffix);

			ModelImpl model = new ModelImpl();
			model.setFactory(factory);
			model.setName(modelName);

			EntityRefImpl ref = new ModelRef();
			ref.setEntityName(refName);
			ref.setInclude(include);
			model.addEntityRef(ref);
			model.setOrder(parseNewName(include));

			// Attributes are copied once, at build time, so values read later, such as
			// "_mainDataModel" in initPermission0, are also found on the derived model.
			String[] attrNames = origin.getAttributeNames();
			for (String name : attrNames) {
				model.setAttribute(name, origin.getAttribute(name));
			}
			factory.registerObject(model);
		}
		return modelName;
	}

	/**
	 * 生成名称.
	 */
	private static String makeModelName(IEmapModel origin,
			String baseName, String suffix) {
		StringAppender buf = StringTool.createStringAppender();
		buf.append(origin.getName()).append('.')
				.append(baseName).append(suffix);
		return buf.toString();
	}

	/**
	 * 解析include中名称.
	 */
	private static String parseNewName(String include) {
		// Entries keep the part after their first colon, e.g. "name:userName,age" becomes
		// "userName,age"; without any colon the include is returned unchanged.
		if (include.indexOf(':') == -1) {
			return include;
		}
		String[] arr = StringTool.separateString(include, ",", true);
		StringAppender buf = StringTool.createStringAppender(32);
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				buf.append(',');
			}
			int index = arr[i].indexOf(':');
			buf.append(index == -1 ? arr[i] : arr[i].substring(index + 1));
		}
		return buf.toString();
	}

	public EternaFactory getFactory() {
		return factory;
	}


}
