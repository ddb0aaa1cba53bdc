/*
 * Runs an action for the current request and stores its result in the request's result map under
 * the action's alias. Parameters are looked for first in a request attribute named by the alias,
 * then in a request parameter of that name parsed as JSON, and last in the whole request parameter
 * map. A list, a non-JSON string, other non-bean objects, or a ParamMatrix built for multiple
 * updates sends the action down a batch path that runs it once per row. For query actions, page
 * number, page size, order columns and a querySetting condition are moved from the parameters into
 * the DaoParam. The static search attributes and DaoService come from init, which has to run
 * first, since searchAttrs is read without a null check.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.base.util.JSONUtil;
import com.solrifen.emap.dao.ConditionManager;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.dao.DaoService;
import com.solrifen.emap.dao.SubScript;
import com.solrifen.emap.model2.IDaoAction;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.action.IActionIntervention;
import com.solrifen.emap.model2.action.IDataModelQueryAction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import self.micromagic.cg.BeanTool;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.search.SearchAttributes;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.IntegerConverter;
import self.micromagic.util.ref.ObjectRef;

@Service
public class ActionProcessor {

  /**
   * Added to an item name to find its array-valued request parameter, e.g. item "id" is looked up
   * as "id[]" before plain "id".
   */
  private static final String ARRAY_SUFFIX = "[]";

  /**
   * 数据库服务
   */
  private static DaoService daoService;

  /**
   * 搜索属性设置
   */
  private static SearchAttributes searchAttrs;

  /**
   * 检查请求中的页号, 如果没有请求中没有记录页号, 则设置为第一页
   *
   * @param appData 当前应用程序数据
   * @return 当前请求中是否已经记录页号
   */
  public boolean checkPageNumber(AppData appData) {
    String pageNum = appData.getRequestParameter(searchAttrs.pageNumTag);
    // The default "1" is written into the request parameter map itself, so later search parsing
    // sees page one, while the return value still reports whether a page number was present before
    // this write.
    if (pageNum == null) {
      Map<String, Object> map = appData.getRequestParameterMap();
      map.put(searchAttrs.pageNumTag, "1");
    }
    return pageNum != null;
  }

  /**
   * 执行查询或操作
   *
   * @param wrapper       要执行的查询或操作
   * @param intervention  查询干预器
   * @param focusAll      是否要取全部数据
   * @throws SQLException 数据库访问错误时抛出
   */
  public void exec(IActionIntervention.ActionWrapper<?> wrapper,
      IActionIntervention intervention, boolean focusAll) throws SQLException {
    this.exec(wrapper, intervention, AppData.getCurrentData(), focusAll);
  }

  /**
   * 执行查询或操作
   *
   * @param wrapper       要执行的查询或操作
   * @param intervention  查询干预器
   * @param appData       应用数据
   * @param focusAll      是否要取全部数据
   * @throws SQLException 数据库访问错误时抛出
   */
  public void exec(IActionIntervention.ActionWrapper<?> wrapper,
     IActionIntervention intervention, AppData appData, boolean focusAll) throws SQLException {
    try {
      this.execAction(wrapper, intervention, appData, focusAll);
    } catch (Exception ex) {
      // Any exception, checked or not, ends this request's transaction with a false flag before it
      // is wrapped and rethrown, so batch rows already executed share the outcome of the failed
      // call.
      daoService.endTrans(appData, false);
      throw ExceptionWrapper.wrapException(ex);
    }
  }

  private void execAction(IActionIntervention.ActionWrapper<?> wrapper,
     IActionIntervention intervention, AppData appData, boolean focusAll) throws SQLException {
   // makeParam fills paramMatrix instead of returning a DaoParam when the input is a batch; a
   // non-null matrix here chooses the per-row path below.
   ObjectRef paramMatrix = new ObjectRef();
   DaoParam p = this.makeParam(wrapper, appData, paramMatrix);
   // Slot 3 of appData.maps is the map that results are stored in, keyed by the wrapper's alias.
   Map<String, Object> resultMap = appData.maps[3];
   if (paramMatrix.getObject() == null) {
     if (focusAll) {
       p.setAllRow(true);
     }
       Object result = (intervention != null ?
           intervention.interveneExecute(p, wrapper) : wrapper.getAction().execute(p));
       if (result != null && wrapper.needStoreResult()) {
         // A single, non-multiple query run without focusAll stores only the first row, so the
         // alias maps to one record; multiple or focusAll runs, and non-QueryResult results, store
         // the whole result.
         if (!focusAll && result instanceof QueryResult && !wrapper.isMultiple()) {
            QueryResult<?> r = (QueryResult<?>) result;
          resultMap.put(wrapper.getAlias(), r.getFirst());
            r.getExtParams();
         } else {
          resultMap.put(wrapper.getAlias(), result);
         }
       }
   } else {
     List<Object> results = new ArrayList<Object>();
     this.batchUpdate(appData, wrapper, intervention, paramMatrix.getObject(), results);
     if (wrapper.needStoreResult()) {
       resultMap.put(wrapper.getAlias(), results);
     }
   }
  }

  /**
   * 以批量的方式更新一个表的数据
   *
   * @param appData         应用数据
   * @param wrapper         要执行的操作
   * @param intervention    操作干预器
   * @param paramMatrix     批量参数
   * @param results         存储批量更新结果的List
   * @throws SQLException 数据库访问错误时抛出
   */
  private void batchUpdate(AppData appData, IActionIntervention.ActionWrapper<?> wrapper,
      IActionIntervention intervention, Object paramMatrix, List<Object> results) throws SQLException {
    // Rows are built column by column: a column with one value is shared by every row, a longer
    // column gives its i-th value, and a null column is left out. E.g. names {id, state},
    // id=[3,7], state=[1], count 2 gives rows {id:3, state:1} and {id:7, state:1}.
    if (paramMatrix instanceof ParamMatrix) {
      ParamMatrix matrix = (ParamMatrix) paramMatrix;
      for (int i = 0; i < matrix.count; i++) {
        Map<String, Object> tmpMap = new HashMap();
        for (int j = 0; j < matrix.names.length; j++) {
        String n = matrix.names[j];
          Object[] v = matrix.matrix[j];
        if (v != null) {
          if (v.length == 1) {
            tmpMap.put(n, v[0]);
          } else {
             tmpMap.put(n, v[i]);
          }
        }
        }
        DaoParam p = new DaoParam();
        p.setParams(tmpMap);
        Object result = (intervention != null ?
          intervention.interveneExecute(p, wrapper) : wrapper.getAction().execute(p));
        results.add(result);
      }
    } else {
      // Any other batch input is treated as an Iterable or an Object array; each element may be a
      // Map, null (a DaoParam whose params are set from null), or a ready DaoParam. Any other
      // element type throws an EternaException after the earlier rows have already run.
      Iterable params;
      if (paramMatrix instanceof Iterable) {
        params = (Iterable) paramMatrix;
      } else {
        params = Arrays.asList((Object[]) paramMatrix);
      }
      for (Object param : params) {
        DaoParam p;
        if (param == null || param instanceof Map) {
          p = new DaoParam();
          Map<String, ?> tmpMap = (Map<String, ?>) param;
          p.setParams(tmpMap);
        } else if (param instanceof DaoParam) {
          p = (DaoParam) param;
        } else {
          throw new EternaException("Error param type [" + param.getClass() + "].");
        }
        Object result = (intervention != null ?
          intervention.interveneExecute(p, wrapper) : wrapper.getAction().execute(p));
        results.add(result);
      }
    }
  }

  /**
   * 通过请求生成参数
   */
  private DaoParam makeParam(IActionIntervention.ActionWrapper<?> wrapper,
      AppData appData, ObjectRef paramMatrix) {
  // A request attribute under the alias takes priority over all request parameters, so code
  // earlier in the request can supply parameters directly.
  Map<String, ?> aMap = appData.getRequestAttributeMap();
    Object tmpParam = (aMap != null ? aMap.get(wrapper.getAlias()) : null);
    if (tmpParam != null) {
      return makeParamFromObject(tmpParam, paramMatrix, wrapper);
    }

    DaoParam daoParam = null;
  String paramValue;
  Map<String, ?> pMap = appData.getRequestParameterMap();
  if (pMap != null) {
  paramValue = (String) pMap.get(wrapper.getAlias());
  } else {
  paramValue = null;
  pMap = Collections.emptyMap();
  }
    // If the JSON parse gives null, daoParam stays null and the plain request parameters are used
    // below.
    if (paramValue != null) {
    // 尝试将参数按json的方式解析
      Object jsonValue = JSONUtil.parse2Obj(paramValue);
      if (jsonValue != null) {
        daoParam = makeParamFromJson(jsonValue, paramMatrix);
        checkSearchParam(wrapper, daoParam);
      }
    }

    // 没有JSON对象执行, 需要将请求参数设到daoParam中
    if (daoParam == null) {
    IEmapAction<?> emapAction = wrapper.getAction();
    boolean daoAction = emapAction instanceof IDaoAction;
    boolean queryType = daoAction && ((IDaoAction) emapAction).isQuery();
    // A multiple, non-query DAO action gets a ParamMatrix built from its model items, unless the
    // platform flag turns this off; in that case daoParam stays null and the caller takes the
    // batch path.
    if (!PlatformEnv.isIgnoreMultipleForUpdate() &&
      daoAction && !queryType && wrapper.isMultiple()) {
      paramMatrix.setObject(makeParamMatrixFromRequest(emapAction, pMap));
        } else {
      daoParam = new DaoParam();
      daoParam.setParams(pMap);
      // Paging, ordering and querySetting are read only for query actions.
      if (queryType) {
        initSearchParam(daoParam, pMap, emapAction, wrapper.isMultiple());
      }
        }
      }

    return daoParam;
  }

  /**
   * 通过对象生成参数
   */
  private static DaoParam makeParamFromObject(Object param, ObjectRef paramMatrix,
      IActionIntervention.ActionWrapper<?> wrapper) {
    // A DaoParam is used as is, a Map or Java bean becomes the params of a new DaoParam, and a
    // string is tried as JSON. An Iterable, a string that is not JSON, or any other object becomes
    // the batch matrix, and null is returned.
    DaoParam daoParam;
    if (param instanceof DaoParam) {
      daoParam = (DaoParam) param;
    } else if (param instanceof Map) {
      Map<String, ?> tmpMap = (Map<String, ?>) param;
      daoParam = new DaoParam();
      daoParam.setParams(tmpMap);
    } else if (param instanceof Iterable) {
      paramMatrix.setObject(param);
        daoParam = null;
    } else if (param instanceof String) {
      Object jsonValue = JSONUtil.parse2Obj((String) param);
      if (jsonValue != null) {
        daoParam = makeParamFromJson(jsonValue, paramMatrix);
      } else {
        paramMatrix.setObject(param);
        daoParam = null;
      }
    } else if (BeanTool.checkBean(param.getClass())) {
      Map<String, ?> tmpMap = BeanTool.getBeanMap(param);
      daoParam = new DaoParam();
      daoParam.setParams(tmpMap);
    } else {
      paramMatrix.setObject(param);
      daoParam = null;
    }
    // checkSearchParam ignores a null DaoParam, so batch inputs get no paging setup.
    checkSearchParam(wrapper, daoParam);
    return daoParam;
  }

  /**
   * 通过json对象生成参数
   */
  private static DaoParam makeParamFromJson(Object jsonValue, ObjectRef paramMatrix) {
    DaoParam p;
    // A JSON list is a batch, one element per execution; any other parsed value is taken as the
    // parameter map.
    if (jsonValue instanceof List<?>) {
      p = null;
      paramMatrix.setObject(jsonValue);
    } else {
      p = new DaoParam();
      p.setParams((Map<String, ?>) jsonValue);
    }
    return p;
  }

  /**
   * 从请求的参数中生成矩阵参数
   */
  private static ParamMatrix makeParamMatrixFromRequest(IEmapAction<?> action,
      Map<String, ?> paramMap) {
    // With no model there are no item names to read, so null is returned and the caller ends up
    // with no matrix.
    IEmapModel model = action.getModel();
    if (model == null) {
      return null;
    }
    String[] names = new String[model.getItemCount()];
    Iterator<IEmapItem> items = model.getItemIterator();
    Object[][] mv = new Object[names.length][];
    // count stays -1 when no item has a value. The first item with values sets it, to its length
    // when that is above one or to 1 otherwise. Every later item with more than one value must
    // match it or an EternaException is thrown; e.g. a=[1,2,3] then b=[x] gives count 3.
    int count = -1;
    for (int i = 0; i < names.length; i++) {
      String n = items.next().getName();
      names[i] = n;
      // The "name[]" key is tried first; a value under plain "name" is wrapped in a one-element
      // array unless it is already an array.
      Object[] v = (Object[]) paramMap.get(n.concat(ARRAY_SUFFIX));
      if (v == null && paramMap.containsKey(n)) {
        Object pv = paramMap.get(n);
        v = pv instanceof Object[] ? (Object[]) pv : new Object[] {pv};
      }
      if (v != null) {
        mv[i] = v;
        if (v.length > 1) {
          if (count == -1) {
            count = v.length;
          } else if (count != v.length) {
             throw new EternaException(
               "The param count isn't same " + count + " != " + v.length + ".");
          }
        } else if (v.length == 1 && count == -1) {
          count = 1;
        }
      }
    }

    return new ParamMatrix(count, names, mv);
  }

  /**
   * 检查param参数中查询用的参数
   */
  private static void checkSearchParam(IActionIntervention.ActionWrapper<?> wrapper, DaoParam daoParam) {
    if (daoParam != null) {
      Map<String, Object> map = daoParam.getParams(false);
      IEmapAction<?> emapAction = wrapper.getAction();
      if (map != null && emapAction instanceof IDaoAction &&
        ((IDaoAction) emapAction).isQuery()) {
        initSearchParam(daoParam, map, emapAction, wrapper.isMultiple());
      }
    }
  }
  /**
   * Reads paging and order settings from the given map into param. Page values are converted with
   * IntegerConverter from strings, and a blank string is treated as absent.
   */
  private static void initSearchParam(DaoParam param, Map<String, ?> pMap,
      IEmapAction<?> emapAction, boolean multiple) {
        boolean hasPage = false;
    String pNum = (String) pMap.get(searchAttrs.pageNumTag);
        if (!StringTool.isEmpty(pNum)) {
          hasPage = true;
      param.setPageNum(IntegerConverter.toInt(pNum));
        }
    String pSize = (String) pMap.get(searchAttrs.pageSizeTag);
        if (!StringTool.isEmpty(pSize)) {
          hasPage = true;
      param.setPageSize(IntegerConverter.toInt(pSize));
        }
    // With no page number and no page size, a non-multiple action gets page size 1, so only one
    // row is fetched.
    if (!hasPage && !multiple) {
      param.setPageSize(1);
    }
    String orderConf = (String) pMap.get(searchAttrs.orderConfigTag);
    if (orderConf != null) {
      param.setOrderColumns(orderConf);
    }

    // 检查querySetting
    checkQuerySettingForDataModelQuery(param, emapAction);
  }

  /**
   * 仅对当前是IDataModelQueryAction的情况进行querySetting条件的处理
   * 
   * @param param   保存解析好的数据
   * @param action  数据模型查询的动作方法
   * @return        是否存在querySetting的查询条件
   */
  public static boolean checkQuerySettingForDataModelQuery(DaoParam param, Object action) {
    // The querySetting entry is turned into a SubScript by ConditionManager and set at index 1.
    // The method returns false when params are absent, the action is not a data-model query, or no
    // SubScript is produced.
    Map<String, Object> pMap = param.getParams(false);
    if (pMap != null && action instanceof IDataModelQueryAction) {
      Object condition = pMap.get(searchAttrs.querySettingTag);
      SubScript sub = ConditionManager.makeSubScript(condition, (IDaoAction) action);
      if (sub != null) {
        param.setSubScript(1, sub);
        return true;
      }
    }
    return false;
  }

  /**
   * 初始化方法
   *
   * @param factory Eterna的工厂
   * @param dao     数据库服务
   */
  public static void init(EternaFactory factory, DaoService dao) {
    // searchAttrs is always replaced, but a null dao keeps the DaoService set earlier.
    searchAttrs = factory.getSearchAttributes();
    if (dao != null) {
      daoService = dao;
    }
  }



}
