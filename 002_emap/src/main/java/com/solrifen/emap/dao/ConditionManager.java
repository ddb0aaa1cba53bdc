/*
 * Builds the dynamic condition scripts (sub scripts) of a Dao from configured searches and from
 * caller-supplied DaoParam values. Static helpers parse and cache ${...} condition texts and merge
 * sub scripts together with their preparer managers. They also turn JSON strings, lists or maps
 * into a SubScript by running a Search against temporarily injected search parameters. Per
 * instance, configs are registered with addConditionConfig and their search references are
 * resolved by init. makeCondition then builds a script for each config and writes the merged
 * result into each target sub position of the Dao, unless the DaoParam already set those
 * positions.
 */
package com.solrifen.emap.dao;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.base.util.JSONUtil;
import com.solrifen.emap.model2.IDaoAction;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import self.micromagic.cg.ClassGenerator;
import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.search.ConditionInfo;
import self.micromagic.eterna.search.Search;
import self.micromagic.eterna.search.SearchAttributes;
import self.micromagic.eterna.search.SearchManager;
import self.micromagic.eterna.search.SearchParam;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.Generator;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;

/**
 * query对象的动态条件管理器。
 */
public class ConditionManager implements ISysConst {

	/**
	 * 表示主查询的标志属性。
	 */
	public static final String MAIN_SEARCH_FLAG = "_mainSearch";

	private static final Logger LOG = EmapTool.createSlf4jLogger();

	/**
	 * Cache keyed by raw condition text and shared across all instances and threads. Nothing here
	 * removes entries, so each distinct text is parsed only once.
	 */
	private static Map<String, ConditionData> conDataCache = Collections.synchronizedMap(new HashMap<String, ConditionData>());

	/**
	 * 对给定的字符串进行解析，返回解析后的字符串。
	 *
	 * @param text      要转换的字符串
	 * @param params    存放所有的参数
	 * @param toValue   true  表示转为真正的参数值
	 *                  false 表示在params中存放参数的名称
	 * @return String   转换后的字符串
	 */
	public static String parseCondition(String text, List<Object> params, boolean toValue) {
		// Double-checked lookup: the unsynchronized get serves the common case, and the second get
		// inside the lock keeps two threads from parsing and storing the same text twice.
		ConditionData tmp = conDataCache.get(text);
		if (tmp == null) {
			synchronized (conDataCache) {
				tmp = conDataCache.get(text);
				if (tmp == null) {
					tmp = new ConditionData(text);
					conDataCache.put(text, tmp);
				}
			}
		}
		return tmp.fillParams(params, toValue);
	}

	private final List<ConditionConfig> conConfigList = new ArrayList<ConditionConfig>();
	private EternaFactory factory;
	/**
	 * Only configs added before this call get their searchIndex resolved, and makeCondition needs
	 * both the factory and those indexes. Call this after all addConditionConfig calls and before
	 * makeCondition.
	 */
	public void init(EternaFactory factory) {
		this.factory = factory;
		for (ConditionConfig conf : this.conConfigList) {
			conf.searchIndex = factory.findObjectId(conf.searchRef);
		}
	}

	public void addConditionConfig(ConditionConfig conf) {
		this.conConfigList.add(conf);
	}

	/**
	 * 设置子脚本。
	 *
	 * @param dao        数据操作对象
	 * @param data       当前线程的属性
	 * @param condition  动态条件的脚本
	 */
	public static void setSubs(Dao dao, AppData data, SubScript condition) {
		// caches中下标4处存放的是DaoParam
		DaoParam param = (DaoParam) data.caches[EMAP_PARAM];
		// Each entry maps a sub position to a caller value. A Boolean means use the given default
		// condition, or an empty script when there is none. A String is used as raw script text, a
		// SubScript brings its own preparers, and null clears the position.
		if (param != null && param.getSubs() != null) {
			for (Map.Entry<Integer, Object> e : param.getSubs().entrySet()) {
				Object v = e.getValue();
				if (v instanceof Boolean) {
					if (condition == null) {
						dao.setSubScript(e.getKey(), "");
					} else {
						//如果提供了默认查询条件则根据条件查询
						dao.setSubScript(e.getKey(), condition.getSubScript(),
								condition.getPreparerManager());
					}
				} else if (v instanceof String) {
					dao.setSubScript(e.getKey(), (String) v);
				} else if (v instanceof SubScript) {
					dao.setSubScript(e.getKey(), ((SubScript) v).getSubScript(),
							((SubScript) v).getPreparerManager());
				} else if (v == null) {
					dao.setSubScript(e.getKey(), "");
				} else {
					// Any other value type is only logged, and setSubScript is not called for that
					// position.
					LOG.error("Error sub type [" + 
							(v == null ? "null" : v.getClass()) + "].");
				}
			}
		}
	}

	/**
	 * 合并两个参数生成器。
	 *
	 * @param pm1  参数生成器1
	 * @param pm2  参数生成器2
	 * @return PreparerManager 合并后的参数生成器
	 */
	public static PreparerManager mergePreparerManager(PreparerManager pm1, PreparerManager pm2) {
		// A null side returns the other one as is, so two nulls give null.
		if (pm1 == null) {
			return pm2;
		}
		if (pm2 == null) {
			return pm1;
		}
		// With both present, a fresh PreparerManager is built and filled from pm1 and then from
		// pm2.
		PreparerManager result = new PreparerManager(0);
		result.inserPreparerManager(pm1, 0, 1);
		result.inserPreparerManager(pm2, 0, 2);
		return result;
	}

	/**
	 * 合并两个子脚本对象。
	 *
	 * @param sub1      子脚本1
	 * @param sub2      子脚本2
	 * @param link      脚本之间的连接方式，如"and"、"or"等
	 * @param bracketed 是否需要使用括号
	 * @return SubScript 合并后的子脚本
	 */
	public static SubScript mergeSubScript(SubScript sub1, SubScript sub2,
			String link, boolean bracketed) {
		// An empty or missing side yields the other unchanged, so no dangling link word is
		// produced. Example with link 'or': 'a = ?' and 'b = ?' give '(a = ?) or (b = ?)' when
		// bracketed and 'a = ? or b = ?' otherwise.
		if (sub1 == null || StringTool.isEmpty(sub1.getSubScript())) {
			return sub2;
		}
		if (sub2 == null || StringTool.isEmpty(sub2.getSubScript())) {
			return sub1;
		}
		String str1 = sub1.getSubScript();
		String str2 = sub2.getSubScript();
		final StringAppender buf = StringTool.createStringAppender(
				str1.length() + str2.length() + 8);
		if (bracketed) {
			buf.append('(').append(str1).append(") ").append(link).append(" (").append(str2).append(')');
		} else {
			buf.append(str1).append(' ').append(link).append(' ').append(str2);
		}
		str1 = buf.toString();
		// The preparer managers are merged alongside so the combined script carries the parameters
		// of both parts.
		PreparerManager preparerManager = ConditionManager.mergePreparerManager(
				sub1.getPreparerManager(), sub2.getPreparerManager());
		return new SubScript(str1, preparerManager);
	}

	/**
	 * 合并两个子脚本对象。
	 *
	 * @param sub1  子脚本1
	 * @param sub2  子脚本2
	 * @return SubScript 合并后的子脚本，合并时连接方式为"and"，且不使用括号
	 */
	public static SubScript mergeSubScript(SubScript sub1, SubScript sub2) {
		return mergeSubScript(sub1, sub2, "and", false);
	}

	public List<ConditionConfig> getConditionConfigs() {
		// Returns a read-only view of the live list, or an empty list when no config was added.
		if (this.conConfigList != null && !this.conConfigList.isEmpty()) {
			return Collections.unmodifiableList(this.conConfigList);
		} else {
			return Collections.emptyList();
		}
	}

	public void makeCondition(Dao dao, AppData appData) {
		DaoParam param = (DaoParam) appData.caches[EMAP_PARAM];
		Map<Integer, Object> settedSubs = param == null ? null : param.getSubs();
		Map<Integer, SubScript> r = new HashMap<Integer, SubScript>();
		// Numbering starts at 1 and advances for every config, including skipped ones, so error
		// messages name the config's position in the list.
		int confIndex = 1;
		for (ConditionConfig config : this.conConfigList) {
			// A config whose sub positions the DaoParam already set is skipped, leaving those
			// positions to the caller's values.
			if (ConditionManager.checkSettedSub(settedSubs, config, dao, confIndex++)) {
				continue;
			}
			SearchManager searchManager = this.getSearchManager(config, appData);
			SubScript sub = new SubScript(searchManager.getConditionPart(),
					searchManager.getPreparerManager());
			// Configs sharing a sub position are joined with 'and' in list order. For example,
			// config A on subs 1 and 2 and config B on sub 2 give sub 1 = A and sub 2 = 'A and B'.
			for (Integer sIndex : config.subIndexes) {
				SubScript tmp = r.get(sIndex);
				if (tmp == null) {
					r.put(sIndex, sub);
				} else {
					r.put(sIndex, mergeSubScript(tmp, sub));
				}
			}
		}
		// Positions are written only after all configs are processed, so each receives its fully
		// merged script once.
		for (Map.Entry<Integer, SubScript> e : r.entrySet()) {
			int sIndex = e.getKey();
			SubScript tmp = e.getValue();
			dao.setSubScript(sIndex, tmp.getSubScript(), tmp.getPreparerManager());
		}
	}
	private static boolean checkSettedSub(Map<Integer, Object> settedSubs, ConditionConfig conf, Dao dao, int index) {
		if (settedSubs == null) {
			return false;
		}
		// Returns true when any position of the config is set. It throws when a set position is
		// followed by an unset one in subIndexes order, since the caller must set all subs of a
		// condition or none.
		boolean hasSub = false;
		for (int pos : conf.subIndexes) {
			if (settedSubs.containsKey(pos)) {
				hasSub = true;
			} else {
				if (hasSub) {
					IEmapApp app = (IEmapApp) dao.getFactory().getFactoryContainer().getAttribute("_app");
					String msg = "Some subs in the app [" + app.getName() + "]'s action [" + dao.getName()
							+ "]'s dynamic condition [" + index + "] has bean setted, you must set all subs or none sub.";
					throw new EternaException(msg);
				}
			}
		}
		return hasSub;
	}

	private SearchManager getSearchManager(ConditionConfig config, AppData appData) {
		Search search = this.factory.createSearch(config.searchIndex);
		SearchAttributes attrs = search.getFactory().getSearchAttributes();
		DaoParam daoParam = (DaoParam) appData.caches[EMAP_PARAM];
		// A search flagged as main reads its settings under the search attributes' querySetting
		// tag; other searches use the config's own parameter name.
		String paramName = BooleanConverter.toBoolean(search.getAttribute(MAIN_SEARCH_FLAG))
				? attrs.querySettingTag : config.paramName;
		if (!StringTool.isEmpty(paramName)) {
			Object querySetting = null;
			// With a DaoParam the value comes from its parameter map, otherwise from the request
			// parameters.
			if (daoParam != null) {
				Map<String, Object> map = daoParam.getParams(false);
				if (map != null) {
					querySetting = map.get(paramName);
				}
			} else {
				querySetting = appData.getRequestParameter(paramName);
			}
			SearchManager searchManager = makeSearchManager(querySetting, appData, attrs.queryTypeReset, search);
			if (searchManager != null) {
				return searchManager;
			}
		}
		// If the named setting is absent, or is not a list, a map or a JSON string of one, the
		// whole parameter map is used as the condition instead.
		Object param = daoParam != null ? daoParam.getParams() : appData.getRequestParameterMap();
		return makeSearchManager(param, appData, attrs.queryTypeReset, search);
	}
	/**
	 * 构造动态条件
	 *
	 * @param json  json格式JSON字符串
	 * @param action  action对象
	 */
	public static SubScript makeSubScript(String json, IDaoAction action) {
		if (json == null || action == null) {
			return null;
		}
		// The action's condition model must hold a '_search' generator; without one no condition
		// is built.
		IEmapModel model = action.getConditionModel();
		Generator generator = (Generator) model.getAttribute("_search");
		if (generator == null) {
			return null;
		}
		Search search = (Search) generator.create();
		String resetType = search.getFactory().getSearchAttributes().queryTypeReset;
		SearchManager searchManager = makeSearchManager(json, AppData.getCurrentData(), resetType, search);
		return new SubScript(searchManager.getConditionPart(), searchManager.getPreparerManager());
	}
	/**
	 * 构造动态条件
	 *
	 * @param condition  JSON字符串、List或Map格式的条件
	 * @param action  action对象
	 */
	public static SubScript makeSubScript(Object condition, IDaoAction action) {
		if (condition == null || action == null) {
			return null;
		}
		// Strings are treated as JSON and handled by the overload above.
		if (condition instanceof String) {
			return makeSubScript((String) condition, action);
		}
		IEmapModel model = action.getConditionModel();
		Generator generator = (Generator) model.getAttribute("_search");
		if (generator == null) {
			return null;
		}
		Search search = (Search) generator.create();
		String resetType = search.getFactory().getSearchAttributes().queryTypeReset;
		// The type check comes after the generator lookup, so an action without a search returns
		// null even for an unsupported condition type.
		if (!(condition instanceof List) && !(condition instanceof Map)) {
			throw new EternaException("Error condition type ["
					+ condition.getClass() + "].");
		}
		SearchManager searchManager = makeSearchManager(condition, AppData.getCurrentData(), resetType, search);
		return new SubScript(searchManager.getConditionPart(), searchManager.getPreparerManager());
	}

	private static SearchManager makeSearchManager(Object param, AppData appData, 
			String resetType, Search search) {
		if (param == null) {
			return null;
		}
		Object obj = null;
		// String input is parsed as JSON. A list becomes a structured condition tree and a map a
		// flat name-to-value condition, both with the query type set to the search attributes'
		// reset type.
		if (param instanceof String) {
			obj = JSONUtil.parse2Obj((String) param);
		} else {
			obj = param;
		}
		SearchParam searchParam = null;
		if (obj != null) {
			if (obj instanceof List) {
				searchParam = new SearchParam();
				searchParam.queryType = resetType;
				searchParam.conditionStruct = parseStruct((List<?>) obj);
			} else if (obj instanceof Map) {
				searchParam = new SearchParam();
				searchParam.queryType = resetType;
				searchParam.condition = (Map<String, Object>) obj;
			}
		}
		if (searchParam != null) {
			// The search parameter and the force flag are placed in the request attributes only
			// for this call. They are restored in finally, and a key that was absent before is
			// removed again, so later searches in the same request see the earlier values.
			Map<String, Object> raMap = appData.getRequestAttributeMap();
			Object oldSearchParam = raMap.get("ETERNA_ATTR_SEARCH_PARAM");
			Object oldForceDeal = raMap.get("ETERNA_FORCE_DEAL_CONDITION");
			try {
				raMap.put("ETERNA_FORCE_DEAL_CONDITION", "1");
				raMap.put("ETERNA_ATTR_SEARCH_PARAM", searchParam);
				return search.getSearchManager(appData);
			} finally {
				recoverMapValue(raMap, "ETERNA_ATTR_SEARCH_PARAM", oldSearchParam);
				recoverMapValue(raMap, "ETERNA_FORCE_DEAL_CONDITION", oldForceDeal);
			}
		}
		return null;
	}

	private static Object[] parseStruct(List<?> items) {
		List<Object> result = new ArrayList<Object>();
		// Map items become ConditionInfo from the keys name, value, linkOpt and builder, and
		// existing ConditionInfo objects pass through. Nested arrays or lists become nested
		// Object[] groups, and null items are dropped. Example: [{name:'a', value:1}, [{name:'b'},
		// {name:'c'}]] gives [ConditionInfo a, [ConditionInfo b, ConditionInfo c]].
		for (Object cItem : items) {
			if (cItem instanceof Map) {
				Map<?, ?> item = (Map<?, ?>) cItem;
				String name = (String) item.get("name");
				Object value = item.get("value");
				String linkOpt = (String) item.get("linkOpt");
				String builder = (String) item.get("builder");
				result.add(new ConditionInfo(name, linkOpt, value, builder));
			} else if (cItem instanceof ConditionInfo) {
				result.add(cItem);
			} else if (cItem != null) {
				if (ClassGenerator.isArray(cItem.getClass())) {
					result.add(parseStruct(Arrays.asList((Object[]) cItem)));
				} else {
					result.add(parseStruct((List<?>) cItem));
				}
			}
		}
		return result.toArray();
	}

	private static void recoverMapValue(Map<String, Object> map, String name, Object value) {
		// A null old value means the key was absent or held null, so it is removed rather than
		// stored as null.
		if (value == null) {
			map.remove(name);
		} else {
			map.put(name, value);
		}
	}

	public static ValuePreparer[] createPrepareByParams(List<Object> params) {
		// A null list gives an empty array. Otherwise one preparer is built per parameter in
		// iteration order using the global factory, for example for the list parseCondition fills
		// when toValue is true.
		int count = params == null ? 0 : params.size();
		ValuePreparer[] result = new ValuePreparer[count];
		EternaFactory f = PlatformEnv.getGlobalEternaFactory();
		Iterator<?> itr = params == null ? null : params.iterator();
		for (int i = 0; i < count; i++) {
			result[i] = SubScript.createPrepareByObj(f, itr.next());
		}
		return result;
	}

}
