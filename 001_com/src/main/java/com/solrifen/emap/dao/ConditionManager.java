/*
 * Builds the dynamic condition parts of a dao's statement from search definitions and DaoParam or
 * request parameters. Each ConditionConfig names a search and the sub indexes it fills; init
 * resolves the search ids, then makeCondition asks getSearchManager for each config's condition,
 * joins conditions that share a sub index with "and", and sets them on the dao. The static
 * makeSubScript and merge helpers build and combine SubScript values outside that flow, and
 * parseCondition caches a parsed ConditionData per statement text.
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
import java.util.concurrent.ConcurrentHashMap;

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

public class ConditionManager implements ISysConst {

   /**
    * 表示是否为主查询条件的属性名，
    * 为主查询条件时使用 querySettingTag 作为参数名
    */
   public static final String MAIN_SEARCH_FLAG = "_mainSearch";

   private static final Logger LOG = EmapTool.createSlf4jLogger();

   // ---------sql语句中使用条件来表示参数是否存在-------------//
   private static Map<String, ConditionData> conDataCache = new ConcurrentHashMap<String, ConditionData>();

   /**
    * 这里存储的是 dao 所对应的额外条件的情况
    */
   private final List<ConditionConfig> conConfigList = new ArrayList<ConditionConfig>();
   /**
    * Set by init and used by getSearchManager to create each search.
    */
   private EternaFactory factory;

   /**
    * Each distinct text is parsed once into a ConditionData; the second lookup inside the lock
    * keeps two threads from storing different instances for the same text, and entries are never
    * removed. fillParams then builds the result from params and toValue.
    */
   public static String parseCondition(String text, List<Object> params, boolean toValue) {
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

   // ---------用于解析条件查询相关信息-------------//
   /**
    * 初始化
    * @param factory
    */
   public void init(EternaFactory factory) {
      // Must run before makeCondition, since searchIndex stays -1 until the ref is resolved here.
      this.factory = factory;
      for (ConditionConfig conf : this.conConfigList) {
         conf.searchIndex = factory.findObjectId(conf.searchRef);
      }
   }

   /**
    * 添加条件配置
    * @param conf
    */
   public void addConditionConfig(ConditionConfig conf) {
      this.conConfigList.add(conf);
   }

   // ----------------创建语句的动态部分相关方法--------------//

   /**
    * 设置静态语句的 subScript 
    * @param dao
    * @param data
    * @param condition    值为 Boolean 的 sub 所使用的条件
    */
   public static void setSubs(Dao dao, AppData data, SubScript condition) {
      // caches[4] holds the DaoParam of the current call; without it or its subs nothing is set.
      DaoParam param = (DaoParam) data.caches[4];
      if (param == null || param.getSubs() == null) {
         return;
      }
      for (Map.Entry<Integer, Object> e : param.getSubs().entrySet()) {
         Object v = e.getValue();
         // A Boolean sub takes the shared condition, or an empty script when none is given;
         // DaoHelperImpl passes null, so there such subs become empty.
         if (v instanceof Boolean) {
            if (condition == null) {
               dao.setSubScript(e.getKey(), "");
            } else {
               dao.setSubScript(e.getKey(), condition.getSubScript(), condition.getPreparerManager());
            }
         } else if (v instanceof String) {
            dao.setSubScript(e.getKey(), (String) v);
         } else if (v instanceof SubScript) {
            dao.setSubScript(e.getKey(), ((SubScript) v).getSubScript(), ((SubScript) v).getPreparerManager());
         } else if (v == null) {
            dao.setSubScript(e.getKey(), "");
         } else {
            LOG.error("Error sub type [" + (v == null ? "null" : v.getClass()) + "].");
         }
      }
   }
   /**
    * 合并 SubScript
    * @param sub1
    * @param sub2
    * @param link
    * @param bracketed
    * @return
    */
   public static SubScript mergeSubScript(SubScript sub1, SubScript sub2, String link, boolean bracketed) {
      // A null or empty side returns the other unchanged. E.g. "a=?" and "b=?" with link or give
      // "(a=?) or (b=?)" when bracketed and "a=? or b=?" when not.
      if ((sub1 == null) || (StringTool.isEmpty(sub1.getSubScript()))) {
         return sub2;
      }
      if ((sub2 == null) || (StringTool.isEmpty(sub2.getSubScript()))) {
         return sub1;
      }
      String str1 = sub1.getSubScript();
      String str2 = sub2.getSubScript();
      StringAppender buf = StringTool.createStringAppender(str1.length() + str2.length() + 8);
      if (bracketed) {
         buf.append('(').append(str1).append(") ").append(link).append(" (").append(str2).append(')');
      } else {
         buf.append(str1).append(' ').append(link).append(' ').append(str2);
      }
      String newScript = buf.toString();

      // The preparers of both sides are combined by mergePreparerManager, with sub1's passed
      // first.
      PreparerManager preparerManager = mergePreparerManager((PreparerManager) sub1.getPreparerManager(),
            (PreparerManager) sub2.getPreparerManager());
      return new SubScript(newScript, preparerManager);
   }

   /**
    * 合并 SubScript
    * @param sub1
    * @param sub2
    * @return
    */
   public static SubScript mergeSubScript(SubScript sub1, SubScript sub2) {
      return mergeSubScript(sub1, sub2, "and", false);
   }

   /**
    * Returns a read-only view, or an empty list when no config was added.
    */
   public List<ConditionConfig> getConditionConfigs() {
      if (this.conConfigList == null || this.conConfigList.isEmpty()) {
         return Collections.emptyList();
      }
      return Collections.unmodifiableList(this.conConfigList);
   }

   public void makeCondition(Dao dao, AppData appData) {
      DaoParam param = (DaoParam) appData.caches[4];
      Map<Integer, Object> settedSubs = (param == null ? null : param.getSubs());
      Map<Integer, SubScript> r = new HashMap<Integer, SubScript>();
      // confIndex is 1-based and only used to name the config in checkSettedSub's error.
      int confIndex = 1;
      for (ConditionConfig config : this.conConfigList) {
         // Configs whose subs the caller already set are skipped, leaving those subs to setSubs.
         if (checkSettedSub(settedSubs, config, dao, confIndex++)) {
            continue;
         }
         SearchManager searchManager = getSearchManager(config, appData);
         SubScript sub = new SubScript(searchManager.getConditionPart(), searchManager.getPreparerManager());
         // Several configs can target one index; e.g. config 1 on [1,2] with condition c1 and
         // config 2 on [2] with c2 give index 1 "c1" and index 2 "c1 and c2".
         for (int tmpIndex : config.subIndexes) {
            Integer sIndex = Integer.valueOf(tmpIndex);
            SubScript tmp = r.get(sIndex);
            if (tmp == null) {
               r.put(sIndex, sub);
            } else {
               r.put(sIndex, mergeSubScript(tmp, sub));
            }
         }
      }
      // Subs are set only after every config is merged, so each index is set once.
      for (Map.Entry<Integer, SubScript> e : r.entrySet()) {
         int sIndex = ((Integer) e.getKey()).intValue();
         SubScript tmp = e.getValue();
         dao.setSubScript(sIndex, tmp.getSubScript(), tmp.getPreparerManager());
      }
   }

   /**
    * 检查条件配置中的 sub 是否已被设置，只设置了部分时抛出异常
    */
   private static boolean checkSettedSub(Map<Integer, Object> settedSubs, ConditionConfig conf, Dao dao, int index) {
      if (settedSubs == null) {
         return false;
      }
      // Indexes are checked in listed order: once one is set, any later unset index throws; an
      // unset index before the first set one does not, e.g. [1,2] with only 2 set returns true.
      boolean hasSub = false;
      for (int pos : conf.subIndexes) {
         if (settedSubs.containsKey(Integer.valueOf(pos))) {
            hasSub = true;
         } else if (hasSub) {
            IEmapApp app = (IEmapApp) dao.getFactory().getFactoryContainer().getAttribute("_app");
            String msg = "Some subs in the app [" + app.getName() + "]'s action [" + dao.getName()
                  + "]'s dynamic condition [" + index + "] has bean setted, "
                  + "you must set all subs or none sub.";
            throw new EternaException(msg);
         }
      }
      return hasSub;
   }

   private SearchManager getSearchManager(ConditionConfig config, AppData appData) {
      Search search = this.factory.createSearch(config.searchIndex);
      SearchAttributes attrs = search.getFactory().getSearchAttributes();
      DaoParam daoParam = (DaoParam) appData.caches[4];
      // 主查询条件使用 querySettingTag 作为参数名
      String paramName = (BooleanConverter.toBoolean((Object) search.getAttribute(MAIN_SEARCH_FLAG)) ? attrs.querySettingTag
            : config.paramName);
      // The named value comes from the DaoParam params when a DaoParam exists, otherwise from the
      // request; a missing value, or one that is not a list, map or JSON text for them, yields no
      // manager and falls through.
      if (!StringTool.isEmpty(paramName)) {
         Object querySetting = null;
         if (daoParam != null) {
            Map<String, Object> map;
            if ((map = daoParam.getParams(false)) != null) {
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
      // 未取得查询设置时，使用全部参数构造
      Object param = (daoParam != null ? daoParam.getParams() : appData.getRequestParameterMap());
      // The fallback hands the whole parameter map to the search, preferring DaoParam params over
      // the request map.
      return makeSearchManager(param, appData, attrs.queryTypeReset, search);
   }

   // ----------------将静态的条件与其他条件合并相关的方法--------------//

   /**
    * 动态合并条件，主要用于后台设置静态条件
    * @param json
    * @param action
    * @return
    */
   public static SubScript makeSubScript(String json, IDaoAction action) {
      if ((json == null) || (action == null)) {
         return null;
      }

      IEmapModel model = action.getConditionModel();
      // Returns null when the condition model has no _search generator; each call creates a new
      // Search from it.
      Generator generator = (Generator) model.getAttribute("_search");
      if (generator == null) {
         return null;
      }
      Search search = (Search) generator.create();

      String resetType = search.getFactory().getSearchAttributes().queryTypeReset;
      // The JSON text is parsed in makeSearchManager against the current thread's AppData.
      SearchManager searchManager = makeSearchManager(json, AppData.getCurrentData(), resetType, search);

      return new SubScript(searchManager.getConditionPart(), searchManager.getPreparerManager());
   }
   /**
    * 动态合并条件，主要用于后台设置静态条件
    * @param condition 可为字符串、list 或 map
    * @param action
    * @return
    */
   public static SubScript makeSubScript(Object condition, IDaoAction action) {
      if (condition == null || action == null) {
         return null;
      }
      // Strings go to the JSON overload; other values must be a List or a Map, checked only after
      // a generator is found.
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
      if (!(condition instanceof List) && !(condition instanceof Map)) {
         throw new EternaException("Error condition type [" + condition.getClass() + "].");
      }
      SearchManager searchManager = makeSearchManager(condition, AppData.getCurrentData(), resetType, search);

      return new SubScript(searchManager.getConditionPart(), searchManager.getPreparerManager());
   }

   /**
    * Returns null for null input, for JSON that does not parse to a list or map, and for other
    * types. A list becomes a condition structure via parseStruct, a map becomes the condition
    * values, and both use resetType as the query type.
    */
   private static SearchManager makeSearchManager(Object param, AppData appData, String resetType, Search search) {
      if (param == null) {
         return null;
      }
      Object obj = null;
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
            searchParam.condition = ((Map<?, ?>) obj);
         }
      }
      if (searchParam == null) {
         return null;
      }
      // The search reads its parameters from request attributes, so they are set only around the
      // getSearchManager call and restored in finally, even when it throws, with keys that had no
      // earlier value removed.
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

   /**
    * Map items become ConditionInfo from their name, value, linkOpt and builder keys;
    * ConditionInfo items are kept; nulls are dropped; any other item must be an Object array or a
    * List and becomes a nested Object[] group, recursively.
    */
   private static Object[] parseStruct(List<?> items) {
      List<Object> result = new ArrayList<Object>();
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
      if (value == null) {
         map.remove(name);
      } else {
         map.put(name, value);
      }
   }

   // --------------------  语句中条件的替换相关方法    ------------------//
   public static PreparerManager mergePreparerManager(PreparerManager pm1, PreparerManager pm2) {
      // A null side returns the other itself; otherwise a new empty manager receives pm1 and then
      // pm2 through two inserts.
      if (pm1 == null) {
         return pm2;
      }
      if (pm2 == null) {
         return pm1;
      }
      PreparerManager result = new PreparerManager(0);
      result.inserPreparerManager(pm1, 0, 1);
      result.inserPreparerManager(pm2, 0, 2);
      return result;
   }

   public static ValuePreparer[] createPrepareByParams(List<Object> params) {
      // A null list gives an empty array, and the null iterator is never touched because count is
      // 0; each value becomes a preparer made with the global factory.
      int count = (params == null ? 0 : params.size());
      ValuePreparer[] result = new ValuePreparer[count];
      EternaFactory f = PlatformEnv.getGlobalEternaFactory();
      Iterator<?> itr = (params == null ? null : params.iterator());
      for (int i = 0; i < count; ++i) {
         result[i] = SubScript.createPrepareByObj(f, itr.next());
      }
      return result;
   }

}
