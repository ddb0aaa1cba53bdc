/*
 * Caches the rows of a configured dictionary table as key-to-CodeEntity maps, fetched through the
 * app's query action. It keeps separate slots for plain results, results under the table's default
 * condition, and results per type value, and it creates one child container per Locale on demand.
 * get() answers from these slots or builds the missing map under a lock, then registers the
 * container with ContainerManager; isTimeout lets outside code judge expiry from lastActive and
 * maxCacheTime. getDictionaryData sends ordered, filtered or permission-limited requests straight
 * to the query instead, building a DaoParam with columns, ordering and either a condition
 * subscript or named parameters. Clearing can happen at once, at a scheduled time through
 * nextClearTime, or through a data-model update listener, and in a cluster it is forwarded to
 * other nodes through AppSyncTask.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.auth.AuthTool;
import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.core.ThreadManager;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.base.util.JSONUtil;
import com.solrifen.emap.base.util.StringUtil;
import com.solrifen.emap.biz.container.ContainerManager;
import com.solrifen.emap.biz.container.IContainer;
import com.solrifen.emap.biz.dictionary.CodeEntity;
import com.solrifen.emap.biz.dictionary.DicSearchInfo;
import com.solrifen.emap.biz.dictionary.DicType;
import com.solrifen.emap.biz.dictionary.DictionaryTable;
import com.solrifen.emap.dao.ConditionManager;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.dao.SubScript;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IQueryAction;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.action.IDataModelQueryAction;
import com.solrifen.emap.model2.container.DataModelContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.eterna.search.ConditionInfo;
import self.micromagic.eterna.search.Search;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

/**
 * 辅助数据的缓存容器.
 * 
 */
public class DictionaryContainer
		implements IContainer<Map<String, CodeEntity>>, ISysConst {

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	/**
	 * Names of parameters added to the DaoParam when the action has no search condition index, so
	 * the action itself must read them.
	 */
	public static final String DIC_SEARCH_INFO_PREFIX = "dicSearchInfo_";
	public static final String USE_DEFAULT_CONDITION_FLAG = "useDefaultCondition";
	public static final String DICTIONARY_TYPE_FLAG = "dictionaryType";

	/**
	 * OPT_MATCH is used for free-text searches on the value column; OPT_EQUAL is used for keys,
	 * ids, parents and map entries.
	 */
	private static final String OPT_MATCH = "include";
	private static final String OPT_EQUAL = "equal";
	/**
	 * Keeps default-condition results for a type apart from plain results for the same type in
	 * typeDataCache. For example, type "A" is stored under "A" in the plain case and under
	 * "<default>/A" under the default condition.
	 */
	private static final String DEFAULT_TYPE_PREFIX = "<default>/";   //缓存key值前缀标记

	/**
	 * 每个Locale对应一个索引, 降低内存占用, 提供效率.
	 */
	private static final int LOCALE_CACHE_SIZE = 3;   //对应索引的缓存大小
	/**
	 * Shared by every container. Each Locale gets the next number (0, 1, 2, ...) the first time it
	 * is seen, and that number is its slot in every localeCache array. Entries are never removed.
	 */
	private static Map<Locale, Integer> localeIndex = new HashMap<Locale, Integer>(8);

	/**
	 * 所属的app
	 */
	private final IEmapApp app;

	/**
	 * 相关的资源
	 */
	private final ConfigResource res;

	/**
	 * 配置的字典表
	 */
	private final DictionaryTable dictionaryTable;

	/**
	 * 当前Container的locale
	 */
	private final Locale locale;

	/**
	 * 允许下次清除的时间
	 */
	private final AtomicLong nextClearTime = new AtomicLong(0);

	/**
	 * 已经处理过的清除时间
	 */
	private final AtomicLong dealedClearTime = new AtomicLong(0);

	/**
	 * 每次读取数据都重置激活时间
	 */
	private final boolean resetActiveTime;
	/**
	 * 上次激活的时间
	 */
	private long lastActive;
	/**
	 * 最大的存在时间
	 */
	private final long maxCacheTime;
	/**
	 * 字典表默认条件是否动态的.
	 */
	private boolean hasDynamicDefault;

	/**
	 * 每个locale的数据缓存.
	 */
	private DictionaryContainer[] localeCache;

	/**
	 * 字典的数据缓存.
	 */
	private Map<String, CodeEntity> dataCache;

	/**
	 * 字典的默认条件的数据缓存.
	 */
	private Map<String, CodeEntity> defaultCache;
	
	/**
	 * 字典的分类型字段的缓存
	 */
	private Map<String, Map<String, CodeEntity>> typeDataCache;


	/**
	 * 构造一个新的字典容器.
	 */
	public DictionaryContainer(IEmapApp app, ConfigResource res, DictionaryTable dic) {
		// The public constructor builds the root container, whose locale is null; locale children
		// come from the private constructor.
		this.app = app;
		this.res = res;
		this.dictionaryTable = dic;
		this.locale = null;
		this.lastActive = System.currentTimeMillis();
		// A positive timeout is in minutes and fixes the lifetime from the last rebuild; for
		// example, 10 gives 600000 ms. Otherwise each cache hit refreshes lastActive, and the
		// window is 7 hours.
		int timeout = dic.getCacheTimeout();
		if (timeout > 0) {
			this.resetActiveTime = false;
			this.maxCacheTime = timeout * 60 * 1000L;
		} else {
			this.resetActiveTime = true;
			this.maxCacheTime = 7 * 60 * 60 * 1000L;
		}
		// checkDynamic reads dictionaryTable, so it must run after the fields are set. Only
		// data-model query actions get an update listener that clears this cache.
		IEmapAction<?> action = getAction();
		this.checkDynamic(action);
		if (action instanceof IDataModelQueryAction) {
			this.initUpdateListener((IDataModelQueryAction<?>) action);
		}
	}

	/**
	 * 只设置locale的子容器.
	 */
	private DictionaryContainer(DictionaryContainer base, Locale locale) {
		// The child shares the parent's configuration and timing rules but starts with empty
		// caches and no update listener of its own. The parent's clear0 reaches it through
		// localeCache.
		this.app = base.app;
		this.res = base.res;
		this.dictionaryTable = base.dictionaryTable;
		this.locale = locale;
		this.hasDynamicDefault = base.hasDynamicDefault;
		this.resetActiveTime = base.resetActiveTime;
		this.maxCacheTime = base.maxCacheTime;
	}

	/**
	 * 获取所属的应用名称.
	 */
	public String getAppName() {
		return this.app == null ? null : this.app.getName();
	}

	/**
	 * 获取所属的应用引用.
	 */
	public IEmapApp getApp() {
		return this.app;
	}

	/**
	 * 获取相关的资源.
	 */
	public ConfigResource getConfigResource() {
		return this.res;
	}

	/**
	 * 获取配置的字典表.
	 */
	public DictionaryTable getDictionaryTable() {
		return this.dictionaryTable;
	}

	/**
	 * 获取容器中的数据, 如果没有缓存则先生成再返回, 属性值中包含字典项及其对 应的描述.
	 */
	public Map<String, CodeEntity> get() {
		return get(null, false);
	}

	/**
	 * 获取容器中的数据, 如果没有缓存则先生成再返回, 属性值中包含字典项及其对 应的描述, 对于有type字段的字典表可以有type参数进行过滤
	 */
	public Map<String, CodeEntity> get(String type, boolean useDefault) {   //业务字典缓存
		// Scheduled clear: it runs at most once for each distinct nextClearTime, after that time
		// has passed. For example, clear(1000) sets 1030; the first get after 1030 clears the
		// caches and records 1030, so later calls skip this step.
		long nextTime = nextClearTime.get();
		if (nextTime != dealedClearTime.get() && nextTime < System.currentTimeMillis()){
			dealedClearTime.getAndSet(nextTime);
			this.clear0();
		}
		// Without a type column, the type argument is ignored and only the plain or default slot
		// is used.
		boolean noneType = StringTool.isEmpty(dictionaryTable.getTypeColumn());  //是否有type字段
		// Lock-free read first. The same lookup is repeated inside the synchronized block so that
		// only one thread runs the query for a missing slot.
		Map<String, CodeEntity> tmp = getCachedDic(noneType, type, useDefault);
		if (tmp != null) {
			if (resetActiveTime) {
				lastActive = System.currentTimeMillis();
			}
			return tmp;
		}
		lastActive = System.currentTimeMillis();
		boolean toContainerManager = false;
		synchronized(this) {
			tmp = getCachedDic(noneType, type, useDefault);
			if (tmp == null) { //缓存字典
				if (noneType || StringTool.isEmpty(type)) {   //没有type字段或者type为null
					// Passing initAdmin=true lets getDictionaryData1 run the query through
					// DicDataCallable when the action has a permission and the current user is not
					// an admin.
					tmp = this.getDictionaryData1(true, null, null, useDefault, null, null);
					if (tmp == null || tmp.isEmpty()) {
						LOG.warn("{-EMPTY_DIC-} The app [" + this.getAppName()
								+ "]'s (default:" + useDefault + ") dic ["
								+ this.dictionaryTable.getId() + "] is empty。");
					}
					checkTreeNodeType(tmp);
					// The container registers with ContainerManager only when a top-level slot is
					// filled or typeDataCache is first created, not for each later type.
					toContainerManager = true;
					if (useDefault) {
						defaultCache = tmp;
					} else {
						dataCache = tmp;
					}
				}
				else{    //存在type且type不为null
					tmp = this.getDictionaryData1(true, type, null, useDefault, null, null);
					checkTreeNodeType(tmp);
					Map<String, Map<String, CodeEntity>> typeCache = typeDataCache;
					if (typeCache == null) {
						toContainerManager = true;
						typeCache = new HashMap<String, Map<String,CodeEntity>>();
						typeDataCache = typeCache;
					}
					typeCache.put(useDefault ?  DEFAULT_TYPE_PREFIX + type : type, tmp);
				}
			}
		}
		// Registration happens after the lock is released.
		if (toContainerManager) {
			ContainerManager.getInstance().addContainer(this);
		}
		return tmp;
	}

	/**
	 * Reads the same slot that get() would fill for these arguments; it returns null when that
	 * slot has not been built yet.
	 */
	private Map<String, CodeEntity> getCachedDic(boolean noneType, String type, boolean useDefault) {
		if (noneType || StringTool.isEmpty(type)) {
			return useDefault ? defaultCache : dataCache;
		}
		Map<String, Map<String, CodeEntity>> typeCache = typeDataCache;
		return typeCache == null ? null : typeCache.get(useDefault ? DEFAULT_TYPE_PREFIX + type :  type);
	}

	/**
	 * 判断缓存是否过期, 以参入的时间为当前时间.
	 */
	public boolean isTimeout(long now) {
		// Worked example: with lastActive 0 and maxCacheTime 600000, the result is true only once
		// now exceeds 600000.
		return lastActive + maxCacheTime < now;
	}

	/**
	 * 清除缓存中的数据.
	 */
	private void clear0() {
		// Also empties every locale child recursively. nextClearTime is left as it is, so a
		// pending scheduled clear still runs.
		this.dataCache = null;
		this.defaultCache = null;
		this.typeDataCache = null;
		DictionaryContainer[] arr = localeCache;
		if (arr != null) {
			for (DictionaryContainer one : arr) {
				if (one != null) {
					one.clear0();
				}
			}
		}
	}

	/**
	 * 清除缓存中的数据, 在集群环境下同时通知其他节点清除该字典.
	 */
	public void clear() {
		// Clears locally first; in cluster mode it then queues a message naming this app and
		// dictionary id.
		this.clear0();
		if (EmapContext.isCluster()) {
			AppSyncTask.getInstance().addSyncInfo(
				"ROOT", "appManageService",
				"clearDictionaryCache", this.getAppName(), dictionaryTable.getId());
		}
	}

	/**
	 * 清除缓存的数据,供其它节点的远程方法调用使用.
	 */
	public void clear(long nextTime){
		//多加<集群同步延迟时间>,清除缓存
		long tmpTime = nextTime + 30L ;
		// Schedules a later clear and also clears at once. The value forwarded to the cluster is a
		// further 2300 ms beyond the local time.
		nextClearTime.getAndSet(tmpTime);
		clear0();
		if (EmapContext.isCluster()) {
			AppSyncTask.getInstance().addSyncInfo(
				"ROOT", "appManageService",
				"clearDictionaryCache", this.getAppName(), dictionaryTable.getId(),
				Long.toString(tmpTime + 2300L));
		}
	}

	/**
	 * 注册监听器, 当相关的数据模型被修改时, 清除已缓存的数据.
	 */
	private void initUpdateListener(IDataModelQueryAction<?> queryAction) {
		// Uses DictionaryClearListener when the data model belongs to this app and
		// DictionaryClearListenerRef when it belongs to another app.
		DataModelContainer container = (DataModelContainer)queryAction.getContainer();
		if (this.app == container.getApp()) {
			container.registerUpdateListener(new DictionaryClearListener(this));
		} else {
			container.registerUpdateListener(new DictionaryClearListenerRef(this));
		}
	}
	
	/**
	 * Sets hasDynamicDefault, which decides whether default-condition queries may be cached.
	 */
	private void checkDynamic(IEmapAction<?> action) {
		String defaultCondition = this.dictionaryTable.getDefaultCondition();
		if (!StringTool.isEmpty(defaultCondition)) {
			// In subscript mode, the condition counts as dynamic when parsing it yields any
			// parameter. Otherwise only the exact string "1" marks it dynamic. A parse error is
			// rethrown as EternaException, so the constructor fails.
			if (this.getMainSearchIndex(action) > 0) {
				List<Object> tmp = new ArrayList<Object>();
				try {
					ConditionManager.parseCondition(defaultCondition, tmp, false);
				} catch(Exception ex) {
					String msg = "The app [" + getAppName()
							+ "]'s dic [" + this.getDictionaryTable().getId()
							+ "]'s default condition [" + defaultCondition + "] has error.";
					throw new EternaException(msg, ex);
				}
				hasDynamicDefault = !tmp.isEmpty();
			} else {
				hasDynamicDefault = "1".equals(defaultCondition);
			}
		}
	}

	/**
	 * 获取字典表中的数据, 会使用到缓存中的数据. 如果缓存中的数据为空, 则先生成缓存再返回 属性值中包含字典项及其对应的描述.
	 * 
	 * @param type
	 *            字典的分类
	 * @param orderConfig
	 *            字典表的字段排序
	 * @param containDefaultCondition
	 *            是否包含字典表配置的默认条件参数
	 * @param otherParams
	 *            查询时的额外参数, 可以是Map、DicSearchInfo或Json字符串。Map的
	 *            内容与DicSearchInfo类似, 默认为精确匹配
	 * @return 返回字段对数据
	 */
	public Map<String, CodeEntity> getDictionaryData(String type, String orderConfig, boolean containDefaultCondition,
			Object otherParams) {
		return getDictionaryData0(false, type, orderConfig, containDefaultCondition, otherParams);
	}

	/**
	 * The action is looked up by the table's ref through the app context on every call; it is not
	 * stored.
	 */
	public IEmapAction<QueryResult<Map<String, Object>>> getAction() {
		String actionRef = dictionaryTable.getRef();
		return getApp().getAppContext().<QueryResult<Map<String, Object>>>findAction(Map.class, actionRef);
	}
	
	/**
	 * The cache is used only when there is no order override and no extra parameters, and when the
	 * default condition is either not applied or static.
	 */
	private boolean canUseCache(String orderConfig, boolean useDefaultCondtion, Object otherParams) {
		return (!useDefaultCondtion || !hasDynamicDefault)
				 && StringTool.isEmpty(orderConfig) && otherParams == null;
	}

	/**
	 * Public calls pass initAdmin=false. The cache then also requires that the action has no
	 * permission or that the user is an admin, so results limited by permission are never served
	 * from or stored in the shared maps.
	 */
	private Map<String, CodeEntity> getDictionaryData0(boolean initAdmin, String type, String orderConfig,
			boolean containDefaultCondtion, Object otherParams) {
		IEmapAction<QueryResult<Map<String, Object>>> eAction = this.getAction();
		boolean useDefaultCondtion = containDefaultCondtion && !StringTool.isEmpty(this.dictionaryTable.getDefaultCondition());
		if (canUseCache(orderConfig, useDefaultCondtion, otherParams) && (initAdmin || !eAction.hasPermission() || AuthTool.isAdmin())) {
			return get(type, useDefaultCondtion);
		} else {
			Map<String, CodeEntity> result = getDictionaryData1(initAdmin, type, orderConfig, useDefaultCondtion, otherParams, eAction);
			// Results that bypass the cache still go through the tree step, so tree nodes can come
			// back as the cached entities.
			return checkNoneCacheTreeParent(result, type, otherParams);
		}
	}

	/**
	 * Fetches every row with no total count. eAction may be null, and then the action is looked up
	 * again.
	 */
	private Map<String, CodeEntity> getDictionaryData1(boolean initAdmin, String type, String orderConfig,
			boolean useDefaultCondtion, Object otherParams, IEmapAction<QueryResult<Map<String, Object>>> eAction) {
			
		IEmapAction<QueryResult<Map<String, Object>>> emapAction = eAction != null ? eAction : this.getAction();
		DaoParam param = new DaoParam();
		param.setAllRow(true);
		param.setTotalCountModel(DaoParam.TOTAL_COUNT_MODEL_NONE);
		makeDicQueryCondition(param, type, useDefaultCondtion, otherParams, emapAction);
		if (emapAction instanceof IQueryAction) {
			// Column selection applies only to query actions; other actions return whatever
			// columns they produce.
			this.makeDicColumns(param);
		}
		this.makeDicOrderColumns(param, orderConfig);
		Map<String, CodeEntity> dictMap;
		// Only cache builds take this branch. The query then runs through DicDataCallable on a new
		// thread from ThreadManager instead of calling execute directly.
		if (initAdmin && emapAction.hasPermission() && ! AuthTool.isAdmin()) {
			dictMap = ThreadManager.getInstance().newThreadInvoke(
					new DicDataCallable(emapAction, param, this), true, true);
		} else {
			dictMap = makeDictionaryData(emapAction.execute(param));
		}
		return dictMap;
	}
	
	/**
	 * LinkedHashMap keeps the query's row order. A later row with the same key replaces the entity
	 * but keeps the first row's position. A row without the key column is stored under a null key.
	 */
	Map<String, CodeEntity> makeDictionaryData(QueryResult<Map<String, Object>> result) {
		Map<String, CodeEntity> dictMap = new LinkedHashMap<String, CodeEntity>();
		String keyColumn = this.dictionaryTable.getKeyColumn();     //相当于value字段
		String valueColumn = this.dictionaryTable.getValueColumn(); //相当于label值
		String foreignColumn = this.getForeignColumn();
		String typeColumn = this.dictionaryTable.getTypeColumn();
		String parentColumn = this.dictionaryTable.getParentColumn();
		for (Map<String, Object> temp : result) {
			CodeEntity codeEntity = new CodeEntity();
			String codeKey = null;
			for (Map.Entry<String, Object> tmp : temp.entrySet()) {
				String key = tmp.getKey();
				Object value = tmp.getValue();
				if (key.equals(keyColumn)) {
					codeKey = StringUtil.getString(value);
					codeEntity.setKey(codeKey);
					continue;
				}
				if (key.equals(typeColumn)) {
					codeEntity.setType(StringUtil.getString(value));
					continue;
				}
				// The foreign column overwrites the value whenever it is non-empty, while the
				// value column only fills an empty value, so column order does not matter. For
				// example, name "A" with name_en "B" gives "B"; with name_en null it gives "A".
				if (key.equals(valueColumn)) {
					if (StringTool.isEmpty(codeEntity.getValue())) {
						//foreignColumn为null或则foreignColumn的值为null将用valueColumn的值代替
						codeEntity.setValue(value);
					}
					continue;
				}
				if (key.equals(foreignColumn)) {
					if (!StringTool.isEmpty(value)) {
						codeEntity.setValue(value);
					}
					continue;
				}
				if (key.equals(parentColumn)) {
					codeEntity.setParentId(StringUtil.getString(value));
					continue;
				}
				// Any other column, including ones listed in otherFields, goes into the entity's
				// other fields.
				codeEntity.setOtherField(key, value);
			}
			dictMap.put(codeKey, codeEntity);
		}
		return dictMap;
	}

	/**
	 * Two modes. With a positive search index, all conditions become a SubScript at that index.
	 * Otherwise the expression pairs, search info, the default flag and the type are passed as
	 * named parameters.
	 */
	private void makeDicQueryCondition(DaoParam param, String type, boolean useDefaultCondtion, Object otherParams,
		IEmapAction<?> emapAction) {
		String expr = dictionaryTable.getExpression();
		int conditionIndex = getMainSearchIndex(emapAction);
		if (conditionIndex > 0) {  //实体数据字典
			// The cast holds because getMainSearchIndex returns a positive value only for
			// IQueryAction.
			SubScript subScript = makeSubScript((IQueryAction)emapAction, type, useDefaultCondtion, otherParams);
			param.setSubScript(conditionIndex, subScript);
		} else {  
			if (!StringTool.isEmpty(expr)) {
				appendExpressionParam(expr, param);
			}
			if (otherParams instanceof DicSearchInfo) {
				appendSearchInfo((DicSearchInfo)otherParams, param);
			}
			if (useDefaultCondtion) {
				param.addParam(USE_DEFAULT_CONDITION_FLAG, Boolean.TRUE);
			}
			if (!StringTool.isEmpty(type)) {
				param.addParam(DICTIONARY_TYPE_FLAG, type);
			}
		}
	}
	
	/**
	 * 合并条件(type, 默认条件, otherParams, 表达式相关常量, 其中表达式相关常量条件直接写在子查询中, 其他条件都做为子查询的参数)
	 */
	private SubScript makeSubScript(IQueryAction<?> queryAction, String type, boolean useDefaultCondtion,
			Object otherParams) {
		// Joins the conditions with " and ". If the type column cannot be resolved to an item, the
		// type filter is dropped and only logged at debug level. The expression is merged last
		// with no parameters. The result is null when there is no type, no default condition, no
		// extra parameters and no expression.
		String defaultCondition = this.dictionaryTable.getDefaultCondition();
		StringAppender conBuf = StringTool.createStringAppender();
		List<Object> params = new ArrayList<Object>();
		if (!StringTool.isEmpty(type)) {
			try {
				IEmapItem item = queryAction.getConditionModel().getItem(dictionaryTable.getTypeColumn());
				conBuf.append(item.getColumnName()).append(" = ?");
				params.add(type);
			} catch (Exception ex) {
				LOG.debug("ignore", ex);
			}
		}
		if (useDefaultCondtion) {  
			String tmp = ConditionManager.parseCondition(defaultCondition, params, true);
			if (!StringTool.isEmpty(tmp)) {
				if (conBuf.length() > 0) {
					conBuf.append(" and ");
				}
				conBuf.append(tmp);
			}
		}
		
		SubScript subScript = null;
		if (conBuf.length() > 0) {
			if (otherParams == null) {
				subScript = new SubScript(conBuf.toString(), params);
			} else {
				// Extra parameters are merged with the built condition, so both restrictions
				// apply.
				subScript = ConditionManager.mergeSubScript(new SubScript(conBuf.toString(), params), makeOtherParam(otherParams, queryAction));
			}
		} else if (otherParams != null) {
			subScript = makeOtherParam(otherParams, queryAction);
		}
	
		String expr = this.dictionaryTable.getExpression();
		if (!StringTool.isEmpty(expr)) {
			if (subScript == null) {
				subScript = new SubScript(expr, (List)null);
			} else {
				subScript = ConditionManager.mergeSubScript(subScript, new SubScript(expr, (List)null));
			}
		}
		
		return subScript;
	}

	/**
	 * matchType is always sent; id, name, parent id and search value are sent only when non-null.
	 */
	private static void appendSearchInfo(DicSearchInfo searchInfo, DaoParam param) {
		param.addParam(DIC_SEARCH_INFO_PREFIX + "matchType", String.valueOf(searchInfo.getMatchType()));
		if (searchInfo.getId() != null) {
			param.addParam(DIC_SEARCH_INFO_PREFIX + "id", searchInfo.getId());
		}
		if (searchInfo.getName() != null) {
			param.addParam(DIC_SEARCH_INFO_PREFIX + "name", searchInfo.getName());
		}
		if (searchInfo.getParentId() != null) {
			param.addParam(DIC_SEARCH_INFO_PREFIX + "pId", searchInfo.getParentId());
		}
		if (searchInfo.getSearchValue() != null) {
			param.addParam(DIC_SEARCH_INFO_PREFIX + "searchValue", searchInfo.getSearchValue());
		}
	}

	private static void appendExpressionParam(String expr, DaoParam param) {
		if (StringTool.isEmpty(expr)) {
			return;
		}
		Map<?, ?> params = null;
		// Text wrapped in braces is read as a JSON object; anything else is split as
		// comma-separated key=value pairs. Each entry becomes a named parameter, and its key is
		// cast to String.
		if (expr.charAt(0) == '{' && expr.charAt(expr.length() - 1) == '}') {
			// Map格式解析
			params = (Map<?, ?>) JSONUtil.parse2Obj(expr);
		} else {
			// Expr格式解析
			params = StringTool.string2Map(expr, ",", '=', true, false, null, null);
		}
		if (params != null) {
			for (Map.Entry<?, ?> e : params.entrySet()) {
				param.addParam((String) e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Only locale children have a foreign column, so the root container always gets null. In
	 * multi-foreign mode the locale is appended; for example, "NAME" with Locale en_US gives
	 * "NAME_en_US".
	 */
	private String getForeignColumn() {
		String foreignColumn = this.dictionaryTable.getForeignColumn();
		if (!StringTool.isEmpty(foreignColumn) && this.locale != null) {
			return !EmapContext.isMultiForeign() ? foreignColumn : foreignColumn.concat("_").concat(locale.toString());
		}
		return null;
	}

	/**
	 * appendDefCol skips the key, value, foreign, type and parent columns when they also appear in
	 * otherFields. Each column is therefore listed once, with the otherFields entries placed at
	 * the end.
	 */
	private void makeDicColumns(DaoParam param) {
		String keyColumn = this.dictionaryTable.getKeyColumn();
		String valueColumn = this.dictionaryTable.getValueColumn();
		String foreignColumn = this.getForeignColumn();
		String typeColumn = this.dictionaryTable.getTypeColumn();
		String parentColumn = this.dictionaryTable.getParentColumn();
		Set<String> otherFields = this.dictionaryTable.getOtherFields();
		StringAppender colBuf = StringTool.createStringAppender(32);
		appendDefCol(colBuf, keyColumn, otherFields);
		appendDefCol(colBuf, valueColumn, otherFields);
		if (!StringTool.isEmpty(foreignColumn)) {
			appendDefCol(colBuf, foreignColumn, otherFields);
		}
		if (!StringTool.isEmpty(typeColumn)) {
			appendDefCol(colBuf, typeColumn, otherFields);
		}
		if (!StringTool.isEmpty(parentColumn)) {
			appendDefCol(colBuf, parentColumn, otherFields);
		}
		if (otherFields != null) {
			for (String col : otherFields) {
				if (colBuf.length() > 0) {
					colBuf.append(',');
				}
				colBuf.append(col);
			}
		}
		param.setDisplayColumns(colBuf.toString());
	}

	/**
	 * An explicit order wins. Otherwise the configured column gets a "+" unless it already starts
	 * with + or -; for example, "SORT" becomes "+SORT" and "-SORT" stays as it is.
	 */
	private void makeDicOrderColumns(DaoParam param, String orders) {
		String orderColumn = this.dictionaryTable.getOrderColumn();
		String orderConfig = null;
		if (!StringTool.isEmpty(orders)) {
			orderConfig = orders;
		} else if (!StringTool.isEmpty(orderColumn)) {
			char first = orderColumn.charAt(0);
			orderConfig = (first != '+' && first != '-') ? "+".concat(orderColumn) : orderColumn;
		}
		if (orderConfig != null) {
			param.setOrderColumns(orderConfig);
		}
	}

	private static void appendDefCol(StringAppender colBuf, String colName, Set<String> otherFields) {
		if (otherFields == null || !otherFields.contains(colName)) {
			if (colBuf.length() > 0) {
				colBuf.append(',');
			}
			colBuf.append(colName);
		}
	}
	
	/**
	 * Returns -1 for non-query actions and 0 when the condition model has no "_search" attribute;
	 * callers treat only positive values as subscript mode.
	 */
	private static int getMainSearchIndex(IEmapAction<?> action) {
		if (action instanceof IQueryAction) {
			IEmapModel model = ((IQueryAction<?>) action).getConditionModel();
			Search search = model == null ? null : (Search)model.getAttribute("_search");
			return search != null ? search.getConditionIndex() : 0;
		} else {
			return -1;
		}
	}

	/**
	 * An empty string gives an empty SubScript. A string that does not parse as JSON becomes an
	 * include match on the value column, and parsed JSON is handled by recursing on the result. A
	 * Map becomes equal conditions per entry, and any other object is passed to ConditionManager
	 * as it is.
	 */
	private SubScript makeOtherParam(Object otherParams, IQueryAction<?> queryAction) {
		if (otherParams instanceof String) {
			if (StringTool.isEmpty((String) otherParams)) {
				return new SubScript("", Collections.emptyList());
			}
			Object obj = JSONUtil.parse2Obj((String) otherParams);
			if (obj == null) {
				ConditionInfo info = new ConditionInfo(this.getValueColumn(), null, otherParams, OPT_MATCH);
				return ConditionManager.makeSubScript(Collections.singletonList(info), queryAction);
			} else {
				return makeOtherParam(obj, queryAction);
			}
		} else if (otherParams instanceof DicSearchInfo) {
			List<?> params = makeParamsBySearchInfo((DicSearchInfo) otherParams);
			return ConditionManager.makeSubScript(params, queryAction);
		} else if (otherParams instanceof Map<?, ?>) {
			@SuppressWarnings("unchecked")
			Map<String, ?> map = (Map<String, ?>)otherParams;
			return ConditionManager.makeSubScript(map2ConditionList(map), queryAction);
		} else {
			return ConditionManager.makeSubScript(otherParams, queryAction);
		}
	}

	private static List<Object> map2ConditionList(Map<String, ?> map) {
		List<Object> result = new ArrayList<Object>();
		for (Map.Entry<String, ?> e : map.entrySet()) {
			result.add(new ConditionInfo(e.getKey(), null, e.getValue(), OPT_EQUAL));
		}
		return result;
	}

	/**
	 * A plain-text search value becomes an include match on the value column, a JSON object
	 * becomes equal conditions, and any other JSON result is used as the condition list. The id,
	 * name and parent conditions are then appended.
	 */
	private List<Object> makeParamsBySearchInfo(DicSearchInfo info) {
		List<Object> params;
		if (StringTool.isEmpty(info.getSearchValue())) {
			params = new ArrayList<Object>();
		} else {
			String searchValue = info.getSearchValue();
			Object obj = JSONUtil.parse2Obj(searchValue);
			if (obj == null) {
				params = new ArrayList<Object>();
				String vName = this.getValueColumn();
				params.add(new ConditionInfo(vName, null, searchValue, OPT_MATCH));
			} else if (obj instanceof Map) {
				@SuppressWarnings("unchecked")
				List<Object> tmp = map2ConditionList((Map<String, ?>) obj);
				params = tmp;
			} else {
				@SuppressWarnings("unchecked")
				List<Object> tmp = (List<Object>) obj;
				params = tmp;
			}
		}
		if (!StringTool.isEmpty(info.getId())) {
			String kName = this.dictionaryTable.getKeyColumn();
			params.add(new ConditionInfo(kName, null, info.getId(), OPT_EQUAL));
		}
		if (!StringTool.isEmpty(info.getName())) {
			int matchType = info.getMatchType();
			String vName = this.getValueColumn();
			// matchType 0 means equal and 1 means include. For 2, a nested group matches the name
			// OR the key; any other value adds no name condition.
			if (matchType == 0) {
				params.add(new ConditionInfo(vName, null, info.getName(), OPT_EQUAL));
			} else if (matchType == 1) {
				params.add(new ConditionInfo(vName, null, info.getName(), OPT_MATCH));
			} else if (matchType == 2) {
				// name模糊匹配名称和id
				String value = info.getName();
				String kName = this.dictionaryTable.getKeyColumn();
				List<ConditionInfo> tmp = new ArrayList<ConditionInfo>(2);
				tmp.add(new ConditionInfo(vName, null, value, OPT_MATCH));
				tmp.add(new ConditionInfo(kName, "or", value, OPT_MATCH));
				params.add(tmp);
			}
		}
		// Unlike id and name, an empty parent id still adds a condition, because only null is
		// skipped.
		if (info.getParentId() != null) {
			String pName = this.dictionaryTable.getParentColumn();
			params.add(new ConditionInfo(pName, null, info.getParentId(), OPT_EQUAL));
		}
		return params;
	}

	/**
	 * The searchable label column is the localized foreign column when one exists, otherwise the
	 * plain value column.
	 */
	private String getValueColumn() {
		String fColumn = getForeignColumn();
		return StringTool.isEmpty(fColumn) ? dictionaryTable.getValueColumn() : fColumn;
	}

	/**
	 * For tree dictionaries, each row is replaced by the cached entity with the same key, which
	 * carries the tree node type set by checkTreeNodeType. When checkParent is on, cached
	 * ancestors are inserted before their child; for example, if C's parent is B and B's parent is
	 * A, the result order is A, B, C.
	 */
	private Map<String, CodeEntity> checkNoneCacheTreeParent(Map<String, CodeEntity> codeMap, String type, Object params) {
		if (this.dictionaryTable.getDicType() != DicType.TREE) {
			return codeMap;
		}
		Map<String, CodeEntity> result = new LinkedHashMap<String, CodeEntity>(codeMap.size() * 2);
		// This loads or reuses the full cache for the type without the default condition, so
		// parents outside the filtered rows can be found.
		Map<String, CodeEntity> cache = this.get(type, false);
		boolean checkParent = params instanceof DicSearchInfo && ((DicSearchInfo) params).isCheckParent();
		for (CodeEntity code : codeMap.values()) {
			if (checkParent) {
				checkCodeParent(code, result, cache);
			}
			String key = code.getKey();
			CodeEntity tmp = cache.get(key);
			result.put(key, tmp != null ? tmp : code);
		}
		return result;
	}

	/**
	 * Recursion stops at a parent that is already in the result or missing from the cache, and
	 * each ancestor is put in before its descendants.
	 */
	private void checkCodeParent(CodeEntity code, Map<String, CodeEntity> result, Map<String, CodeEntity> cache) {
		String pId = code.getParentId();
		if (!result.containsKey(pId)) {
			CodeEntity p = cache.get(pId);
			if (p != null) {
				checkCodeParent(p, result, cache);
				result.put(pId, p);
			}
		}
	}

	/**
	 * Any entity that is some row's parent gets type 1, and the rest still at -1 get type 0. A
	 * parent already set to 0 earlier in the loop is raised to 1 when its child is visited, while
	 * a 1 is never lowered, because only -1 is changed.
	 */
	private void checkTreeNodeType(Map<String, CodeEntity> codeMap) {
		if (this.dictionaryTable.getDicType() != DicType.TREE) {
			return;
		}
		for (CodeEntity code : codeMap.values()) {
			String pId = code.getParentId();
			CodeEntity tmp = codeMap.get(pId);
			if (tmp != null) {
				tmp.setTreeNodeType(1);
			}
			if (code.getTreeNodeType() == -1) {
				code.setTreeNodeType(0);
			}
		}
	}

	/**
	 * 获取当前Container在指定locale下的DictionaryContainer.<br>
	 * locale为null时返回自己, 否则返回与参数locale对应的容器.
	 */
	public DictionaryContainer getDictionaryContainerWithLocale(Locale locale) {
		// Reads localeCache without locking; a missing slot or a short array falls back to the
		// synchronized initWithLocale.
		if (locale == null) {
			return this;
		}
		int index = getLocaleIndex(locale);
		DictionaryContainer[] arr = this.localeCache;
		return (arr == null || arr.length <= index || arr[index] == null) ?
				this.initWithLocale(locale, index) : arr[index];
	}

	/**
	 * The first array holds at least 3 slots, or index+1 if that is larger. A later growth step
	 * makes the array index+2 long, so index 4 on a 3-slot array gives 6 slots. The slot is
	 * checked again under the lock so each locale gets one child.
	 */
	private synchronized DictionaryContainer initWithLocale(Locale locale, int index) {
		if (this.localeCache == null) {
			int size = index < LOCALE_CACHE_SIZE ? LOCALE_CACHE_SIZE : index + 1;
			this.localeCache = new DictionaryContainer[size];
		} else if (this.localeCache.length <= index) {
			DictionaryContainer[] newArr = new DictionaryContainer[index + 2];
			System.arraycopy(this.localeCache, 0, newArr, 0, localeCache.length);
			this.localeCache = newArr;
		}
		DictionaryContainer result = this.localeCache[index];
		if (result == null) {
			result = new DictionaryContainer(this, locale);
			this.localeCache[index] = result;
		}
		return result;
	}

	/**
	 * Double-checked: the unlocked get is repeated inside the lock before assigning. The new index
	 * equals the map's size at insertion, which keeps the numbers dense from 0.
	 */
	private static int getLocaleIndex(Locale locale) {
		Integer result = localeIndex.get(locale);
		if (result == null) {
			synchronized(localeIndex) {
				result = localeIndex.get(locale);
				if (result == null) {
					result = localeIndex.size();
					localeIndex.put(locale, result);
				}
			}
		}
		return result.intValue();
	}

}
