/*
 * Turns a web-service call into a DAO action, building the outgoing parameter map and converting
 * the reply into a result iterator. initModel must run first: it reads the service's declared
 * parameter fields to set the config, setting, user-info and permission flags, the extra names and
 * the POJO type, and it scans the param model for processors. parseMapParam removes each consumed
 * key from a working copy, and whatever is left becomes the POJO. A reply map holding "result" and
 * "totalCount" is turned into rows that match the display model's column aliases.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.auth.IUser;
import com.solrifen.emap.base.common.TypeConverter;
import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.base.util.JSONUtil;
import com.solrifen.emap.biz.ws.ptype.BooleanDesc;
import com.solrifen.emap.biz.ws.ptype.StringDesc;
import com.solrifen.emap.dao.DaoParam;
import com.solrifen.emap.model2.IDaoAction;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.QueryResult;
import com.solrifen.emap.model2.action.ActionGenerator;
import com.solrifen.emap.model2.impl.AbstractModel;
import com.solrifen.emap.model2.impl.ModelImpl;
import com.solrifen.emap.mvc.CurrentThread;
import com.solrifen.emap.mvc.SearchMeta;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import self.micromagic.cg.BeanTool;
import self.micromagic.eterna.dao.CustomResultIterator;
import self.micromagic.eterna.dao.ResultIterator;
import self.micromagic.eterna.dao.ResultMetaData;
import self.micromagic.eterna.dao.preparer.CreaterManager;
import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.search.Search;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.TypeManager;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.BooleanConverter;
import self.micromagic.util.converter.IntegerConverter;
import self.micromagic.util.ref.BooleanRef;

/**
 * Dao调用的WebService的处理器.
 * <p/>
 */
class DaoServiceCaller extends WebServiceCaller implements IDaoAction {

	/**
	 * 查询配置的参数名.
	 */
	private static final String QUERY_CONFIG_PARAM_NAME = "config";

	/**
	 * 查询设置的参数名.
	 */
	private static final String QUERY_SETTING_PARAM_NAME = "setting";

	/**
	 * POJO对象的参数名.
	 */
	private static final String POJO_PARAM_NAME = "param";

	/**
	 * 用户信息的参数名.
	 */
	private static final String USER_INFO_NAME = "userInfo";

	/**
	 * 应用名称的参数名.
	 */
	private static final String USER_INFO_APP_NAME = "appName";

	/**
	 * 用户ID的参数名.
	 */
	private static final String USER_INFO_USER_ID = "userId";

	/**
	 * 用户名称的参数名.
	 */
	private static final String USER_INFO_USER_NAME = "userName";

	/**
	 * 角色ID的参数名.
	 */
	private static final String USER_INFO_ROLE_ID = "roleId";

	/**
	 * 扩展信息的参数名.
	 */
	private static final String USER_INFO_EXT_INFO = "extInfo";

	/**
	 * 验证码的参数名.
	 */
	private static final String USER_INFO_VERIFICATION = "verification";

	/**
	 * 操作是否需要权限的参数名.
	 */
	private static final String UNREQUIRED_PERMISSION = "unrequiredPermission";

	/**
	 * 页码的参数名.
	 */
	private static final String PAGE_NUM_NAME = "pageNumber";

	/**
	 * 每页大小的参数名.
	 */
	private static final String PAGE_SIZE_NAME = "pageSize";

	/**
	 * 总条数的参数名.
	 */
	private static final String TOTAL_COUNT_NAME = "totalCount";

	/**
	 * 查询结果的名称.
	 */
	private static final String RESULT_NAME = "result";

	/**
	 * 结果模型引用.
	 */
	private String resultModelRef;

	/**
	 * 条件模型引用.
	 */
	private String paramModelRef;

	/**
	 * 是否有查询配置.
	 */
	private boolean hasQueryConfig;

	/**
	 * 是否有查询的设置.
	 */
	private boolean hasQuerySetting;

	/**
	 * 是否有用户信息.
	 */
	private boolean hasUserInfo;

	/**
	 * 操作是否需要权限.
	 */
	private boolean permissionFlag;

	/**
	 * POJO对象的参数类型.
	 */
	private ITypeDesc paramType;

	/**
	 * 其他参数的名称.
	 */
	private Set<String> otherNames;

	/**
	 * 参数预处理列表.
	 */
	private List<ParamProcessor> ppList;


	/**
	 * 构造函数.
	 *
	 * @param soapAction      SOAPAction的值
	 * @param endpoint        WebService入口的地址
	 * @param dataType        返回结果的类型
	 * @param docDataGenerator 数据生成的处理器
	 */
	public DaoServiceCaller(String soapAction, String endpoint, Integer connectTimeout, Integer socketTimeout,
							ITypeDesc dataType, DataGenerator docDataGenerator) {
		super(soapAction, endpoint, connectTimeout, socketTimeout, dataType, docDataGenerator);
	}

	/**
	 * 复制构造函数.
	 *
	 * @param base           复制的对像
	 * @param typeConverter 转换结果的类型
	 */
	protected DaoServiceCaller(WebServiceCaller base, Class<?> typeConverter) {
		super(base, typeConverter);
		// The base must itself be a DaoServiceCaller, or this cast throws ClassCastException.
		DaoServiceCaller tmpBase = (DaoServiceCaller) base;
		this.resultModelRef = tmpBase.resultModelRef;
		this.paramModelRef = tmpBase.paramModelRef;
		this.hasQueryConfig = tmpBase.hasQueryConfig;
		this.hasQuerySetting = tmpBase.hasQuerySetting;
		this.hasUserInfo = tmpBase.hasUserInfo;
		this.permissionFlag = tmpBase.permissionFlag;
		this.paramType = tmpBase.paramType;
		// The otherNames set and the ppList list are shared by reference, so the copy and the base
		// use the same objects.
		this.otherNames = tmpBase.otherNames;
		this.ppList = tmpBase.ppList;
	}

	/**
	 * Builds the call map from a DAO request, then writes the DAO's paging and ordering into the
	 * query config.
	 */
	protected Map<String, Object> transDaoParam(DaoParam daoParam, AppData appData) {
		Map<String, Object> realParams = daoParam.getParams(false);
		Map<String, Object> tmpMap = new HashMap<String, Object>();
		if (realParams != null) {
			tmpMap.putAll(realParams);
		}
		// parseMapParam removes the keys it consumes, so it works on this copy and leaves the
		// DaoParam's own map untouched.
		Map<String, Object> result = this.parseMapParam(tmpMap, appData);
		if (this.hasQueryConfig) {
			Object tmpConfig = result.get(QUERY_CONFIG_PARAM_NAME);
			// Paging is only merged into a config that is a HashMap or null; a config of any other
			// type, such as a String, is sent unchanged.
			if ((tmpConfig == null) || (tmpConfig instanceof HashMap)) {
				Map<String, Object> config = (Map<String, Object>) tmpConfig;
				if (config == null) {
					config = new HashMap<String, Object>();
					result.put(QUERY_CONFIG_PARAM_NAME, config);
				}
				config.put(PAGE_NUM_NAME, daoParam.getPageNum());
				config.put(PAGE_SIZE_NAME, daoParam.getPageSize());
				// For example, page 2 of size 20 becomes config {pageNumber:2, pageSize:20,
				// order:…} beside any defaultCondition or dicType already present.
				config.put("order", daoParam.getOrderColumns());
			}
		}
		return result;
	}

	/**
	 * Without user info and with a non-null map, the parent's translation is used. Otherwise,
	 * including when param is null, an empty or copied map goes through parseMapParam.
	 */
	protected Map<String, Object> transMapParam(Map<String, ?> param, AppData appData) {
		if (!this.hasUserInfo && (param != null)) {
			return super.transMapParam(param, appData);
		}
		Map<String, Object> tmpMap = new HashMap<String, Object>();
		if (param != null) {
			tmpMap.putAll(param);
		}
		return this.parseMapParam(tmpMap, appData);
	}

	/**
	 * The order matters: setting, config, user info and the other declared names are removed
	 * first, so those keys never end up inside the POJO built from what is left.
	 */
	protected Map<String, Object> parseMapParam(Map<String, ?> param, AppData appData) {
		Map<String, Object> result = new HashMap<String, Object>();
		if (this.hasQuerySetting) {
			// A "setting" value supplied directly is passed through; otherwise it comes from the
			// search query-setting tag.
			Object old = param.remove(QUERY_SETTING_PARAM_NAME);
			if (old == null) {
				result.put(QUERY_SETTING_PARAM_NAME, this.getQuerySetting(param));
			} else {
				result.put(QUERY_SETTING_PARAM_NAME, old);
			}
		}
		if (this.hasQueryConfig) {
			Object old = param.remove(QUERY_CONFIG_PARAM_NAME);
			if (old == null) {
				Map<String, Object> config = new HashMap<String, Object>();
				// useDefaultCondition and dictionaryType are removed, unless they are also
				// declared service parameters; in that case they are kept so the otherNames loop
				// below can still copy them.
				Object defObj = this.getOrRemoveParam("useDefaultCondition", param);
				boolean useDef = BooleanConverter.toBoolean(defObj);
				// The default-condition flag is always stored as an explicit Boolean.
				config.put("defaultCondition", (useDef ? Boolean.TRUE : Boolean.FALSE));
				Object typeObj = this.getOrRemoveParam("dictionaryType", param);
				if (typeObj != null) {
					config.put("dicType", typeObj.toString());
				}
				result.put(QUERY_CONFIG_PARAM_NAME, config);
			} else {
				result.put(QUERY_CONFIG_PARAM_NAME, old);
			}
		}
		if (this.hasUserInfo) {
			result.put(USER_INFO_NAME, makeUserInfo(appData));
		}
		for (String name : this.otherNames) {
			// A missing useDefaultCondition is sent as FALSE; every other missing declared name is
			// sent as null.
			if ("useDefaultCondition".equals(name)) {
				Object v = param.remove(name);
				result.put(name, (v == null ? Boolean.FALSE : v));
			} else {
				result.put(name, param.remove(name));
			}
		}
		if (this.paramModelRef != null) {
			// The POJO is built only when a param model is configured, and it uses the keys still
			// left in the map.
			result.put(POJO_PARAM_NAME, this.parsePOJO(param, appData));
		}
		return result;
	}

	/**
	 * Removes the factory's query-setting tag from the params and returns null when it is absent.
	 * A value that is not a string is rendered to text by the "dataPrinter" printer.
	 */
	protected String getQuerySetting(Map<String, ?> param) {
		EternaFactory factory = this.getActionContainer().getFactory();
		Object tmp = param.remove(factory.getSearchAttributes().querySettingTag);
		if (tmp == null) {
			return null;
		}
		if (!(tmp instanceof String)) {
			// 若设置不是字符串, 则使用DataPrinter输出
			DataPrinter dataPrinter = (DataPrinter) factory.getDataPrinter("dataPrinter");
			Writer out = StringTool.createWriter(128);
			try {
				dataPrinter.print(out, tmp);
				tmp = out.toString();
			} catch (IOException ex) {
				throw new ExceptionWrapper(ex);
			}
		}
		return ((String) tmp);
	}

	/**
	 * With no "param" key, the leftover map itself becomes the POJO. A String value must parse as
	 * JSON or an EternaException is thrown. Any other value, such as a Map, a bean or a list, is
	 * processed as it is.
	 */
	protected Object parsePOJO(Map<String, ?> param, AppData appData) {
		Object tmp = param.remove(POJO_PARAM_NAME);
		if (tmp == null) {
			tmp = this.processParam(param, appData);
			// When the POJO type is an array, the single object is wrapped. For example, leftover
			// {a:1} becomes [{a:1}], after processing.
			return (this.paramType instanceof ArrayTypeDesc ? Collections.singletonList(tmp) : tmp);
		} else if (tmp instanceof String) {
			// 若param的类型是字符串, 则需要转成POJO对象
			Object obj = JSONUtil.parse2Obj((String) tmp);
			if (obj == null) {
				throw new EternaException("The [param] type is [String], and value is ["
						+ tmp + "], can't parse to JSON object.");
			}
			tmp = obj;
		}
		return this.processParam(tmp, appData);
	}

	/**
	 * With no processors the value passes through unchanged. A map or bean is copied into a new
	 * HashMap, and each processor then mutates that copy in ppList order. A bean therefore comes
	 * back as a Map, not as a bean. Any other value goes to checkList.
	 */
	private Object processParam(Object param, AppData appData) {
		if (this.ppList == null) {
			return param;
		}
		// checkNull becomes true only for bean input, and it is handed to every processor.
		BooleanRef checkNull = new BooleanRef();
		Map<String, Object> map = this.makeMapAndCheckPOJO(param, checkNull);
		if (map == null) {
			return this.checkList(param, appData);
		}
		for (ParamProcessor p : this.ppList) {
			p.processParam(map, checkNull.value, appData);
		}
		return map;
	}

	/**
	 * Only applies when the POJO type is an array. An Iterable or an Object[] becomes a new list
	 * with each element processed in turn; any other value is returned unchanged.
	 */
	private Object checkList(Object param, AppData appData) {
		Object result = param;
		if (this.paramType instanceof ArrayTypeDesc) {
			Iterable<?> tmp = null;
			if (param instanceof Iterable) {
				tmp = (Iterable<?>) param;
			} else if (result instanceof Object[]) {
				tmp = Arrays.asList((Object[]) param);
			}
			if (tmp != null) {
				List<Object> list = new ArrayList<Object>();
				for (Object item : tmp) {
					list.add(this.processParam(item, appData));
				}
				result = list;
			}
		}
		return result;
	}

	/**
	 * Returns a copy, so the processors never alter the caller's map or the bean's own map.
	 * Returns null when the value is neither a Map nor a bean.
	 */
	private Map<String, Object> makeMapAndCheckPOJO(Object param, BooleanRef checkResult) {
		Map<String, Object> result = null;
		if (param instanceof Map) {
			Map<String, Object> tmp = (Map<String, Object>) param;
			result = new HashMap<String, Object>(tmp);
		} else if (BeanTool.checkBean(param.getClass())) {
			Map<String, Object> tmp = BeanTool.getBeanMap(param);
			checkResult.value = true;
			result = new HashMap<String, Object>(tmp);
		}
		return result;
	}

	/**
	 * Reads without removing when the name is also a declared service parameter, so that parameter
	 * is still sent on its own.
	 */
	private Object getOrRemoveParam(String name, Map<String, ?> param) {
		return this.otherNames.contains(name)
				? param.get(name)
				: param.remove(name);
	}

	/**
	 * 创建用户信息.
	 * @return 用户信息
	 * @param appData
	 */
	private static Map<String, Object> makeUserInfo(AppData appData) {
		// The verification is computed over appName, userId, userName, roleId and extInfo, in that
		// order. Any change to this array changes every signature produced.
		String appName = AppManager.currentApp().getName();
		IUser user = CurrentThread.getUser();
		Object extInfo = CurrentThread.getExtInfo(appData);
		// A missing extInfo is signed as an empty string. In this branch the extInfo key itself is
		// only sent when the value exists.
		String extInfoStr = (extInfo == null ? "" : extInfo.toString());
		if (user != null) {
			String userId = user.getUserId();
			String userName = user.getUserName();
			String roleId = user.getRoleId();
			String[] datas = {
					appName,
					userId, userName, roleId,
					extInfoStr
			};
			String verification = VerifyTool.makeVerification(datas);

			Map<String, Object> userMap = new HashMap<String, Object>();
			userMap.put(USER_INFO_APP_NAME, appName);
			userMap.put(USER_INFO_USER_ID, userId);
			userMap.put(USER_INFO_USER_NAME, userName);
			userMap.put(USER_INFO_ROLE_ID, roleId);
			if (extInfo != null) {
				userMap.put(USER_INFO_EXT_INFO, extInfoStr);
			}
			userMap.put(USER_INFO_VERIFICATION, verification);
			return userMap;
		}
		// Without a logged-in user, the user id, name and role are signed as nulls, and only
		// appName, extInfo and verification are sent.
		String[] datas = {appName, null, null, null, extInfoStr};
		String verification = VerifyTool.makeVerification(datas);

		Map<String, Object> userMap = new HashMap<>(2);
		userMap.put(USER_INFO_APP_NAME, appName);
		// extInfoStr is never null here, so extInfo is always sent in this branch, as "" when
		// there is no extension info.
		if(extInfoStr != null){
			userMap.put(USER_INFO_EXT_INFO, extInfoStr);
		}
		userMap.put(USER_INFO_VERIFICATION, verification);
		return userMap;
	}

	/**
	 * Without a result model the parent's conversion is used. Otherwise the reply must be a Map.
	 * When there is no converter, or the wanted type is QueryResult, the rows are typed as Map.
	 */
	protected Object convertResult(Object result) {
		if (this.resultModelRef == null) {
			return super.convertResult(result);
		}
		Map<?, ?> tmpMap = (Map<?, ?>) result;
		Class<?> resultType = (this.typeConverter == null ? null : this.typeConverter.getWantedType());
		TypeConverter tmpConverter = this.typeConverter;
		if ((tmpConverter == null) || (resultType == QueryResult.class)) {
			resultType = Map.class;
			tmpConverter = MAP_CONVERTER;
		}
		// The iterator takes its columns from getModel(), which falls back to the condition model.
		CustomResultIterator ritr = new CustomResultIterator(this.getModel(), null);
		Object resultField = tmpMap.get(RESULT_NAME);
		if (resultField != null) {
			ResultMetaData meta;
			try {
				meta = ritr.getMetaData();
			} catch (SQLException ex) {
				throw new ExceptionWrapper(ex);
			}
			// "result" may be a list of row maps or a single row map; either way each element must
			// be a Map.
			if (resultField instanceof List) {
				for (Object obj : (List<?>) resultField) {
					ritr.createRow(createRowData((Map<?, ?>) obj, meta));
				}
			} else {
				ritr.createRow(createRowData((Map<?, ?>) resultField, meta));
			}
			Object totalCount = tmpMap.get(TOTAL_COUNT_NAME);
			if (totalCount != null) {
				ritr.setTotalCount(IntegerConverter.toInt(totalCount));
			}
		}
		// finishCreateRow runs even when "result" is absent, which gives an empty iterator;
		// totalCount is only read when rows are present.
		ritr.finishCreateRow();
		return this.createQueryResult(resultType, ritr, tmpMap);
	}

	/**
	 * 创建查询结果.
	 *
	 * @param resultType 结果的参数类型
	 * @param ritr        结果迭代器
	 * @param map        返回的Map对象
	 * @return QueryResult对象
	 */
	private WebServiceResult<Object> createQueryResult(Class<?> resultType,
                                                       ResultIterator ritr, Map<?, ?> map) {
		// pageNumber and pageSize go to their setters, and result and totalCount are skipped
		// because they were already used. Every other reply key is kept as an extension parameter.
		// Reply keys must be Strings, or the cast fails.
		WebServiceResult<Object> queryResult = new WebServiceResult<Object>((Class) resultType, ritr);
		Object value;
		for (Map.Entry<?, ?> e : map.entrySet()) {
			String name = (String) e.getKey();
			value = e.getValue();
			if (PAGE_NUM_NAME.equals(name)) {
				queryResult.setPageNum(IntegerConverter.toInt(value));
			} else if (PAGE_SIZE_NAME.equals(name)) {
				queryResult.setPageSize(IntegerConverter.toInt(value));
			} else if (!(RESULT_NAME.equals(name))
					&& !(TOTAL_COUNT_NAME.equals(name))) {
				queryResult.addExtParam(name, value);
			}
		}
		return queryResult;
	}

	/**
	 * Metadata columns are numbered from 1 and the array from 0. For example, aliases [id, name]
	 * with row {name:"x", id:1, extra:2} give [1, "x"]: extra is dropped, and a missing alias
	 * gives null.
	 */
	private static Object[] createRowData(Map<?, ?> data, ResultMetaData meta) {
		int count = meta.getColumnCount();
		Object[] result = new Object[count];
		for (int i = 1; i <= count; i++) {
			result[i - 1] = data.get(meta.getColumnReader(i).getAlias());
		}
		return result;
	}

	public Object copy(Class<?> type) {
		return new DaoServiceCaller(this, type);
	}


	/**
	 * Non-empty display or param refs set the model refs. Each declared field is then sorted into
	 * a group. A config that is not complex, or a setting that is not a string, clears its flag
	 * and is dropped, not treated as an extra name.
	 */
	void initModel(ActionGenerator generator, ComplexTypeDesc params) {
		String ref = generator.getDisplayRef();
		if (!StringTool.isEmpty(ref)) {
			this.resultModelRef = ref;
		}

		ref = generator.getParamRef();
		if (!StringTool.isEmpty(ref)) {
			this.paramModelRef = ref;
		}

		int count = params.getFieldCount();
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			FieldDesc field = params.getFieldDesc(i);
			String name = field.getName();
			if (QUERY_CONFIG_PARAM_NAME.equals(name)) {
				this.hasQueryConfig = (field.getType() instanceof ComplexTypeDesc);
			} else if (QUERY_SETTING_PARAM_NAME.equals(name)) {
				this.hasQuerySetting = (field.getType() instanceof StringDesc);
			} else if (POJO_PARAM_NAME.equals(name)) {
				this.paramType = field.getType();
			} else if (USER_INFO_NAME.equals(name)) {
				BooleanRef flag = new BooleanRef();
				this.hasUserInfo = isUserInfo(field.getType(), flag, generator);
				this.permissionFlag = flag.value;
			} else {
				names.add(name);
			}
		}

		if (names.isEmpty()) {
			// otherNames is only assigned here and parseMapParam iterates over it, so this method
			// must run before any parameters are translated.
			this.otherNames = Collections.emptySet();
		} else {
			this.otherNames = names;
		}

		// Runs after the refs are set, because it reads paramModelRef and hasQuerySetting.
		this.initParamModel(generator);
	}

	/**
	 * Processors are scanned from the declared param model before paramModelRef may be replaced.
	 */
	private void initParamModel(ActionGenerator generator) {
		if (this.paramModelRef != null) {
			EternaFactory factory = generator.getFactory();
			this.scanParamProcessor(this.paramModelRef, factory);

			// The generated model carries its Search under the "_search" attribute. Switching
			// paramModelRef also changes what getConditionModel returns.
			if (this.hasQuerySetting) {
				// 有需要查询的设置时, 使用单独生成的searchModel对参数进行处理,
				// 而不直接使用paramModelRef定义的model.
				String refName = ActionGenerator.makeModelRefName(
						this.paramModelRef, null, generator.getName(), ".searchModel", factory, true);
				IEmapModel base = (IEmapModel) factory.createObject(refName);
				Search search = SearchMeta.makeSearch(base, factory, false);
				// The created model must be a ModelImpl or an AbstractModel, or the cast fails.
				if (base instanceof ModelImpl) {
					((ModelImpl) base).setAttribute("_search", search);
				} else {
					((AbstractModel) base).setAttribute("_search", search);
				}
				this.paramModelRef = refName;
			}
		}
	}

	/**
	 * Only items with a defaultValue, pattern or prepare, or with a date type, get a processor. If
	 * no item qualifies, ppList stays null and processParam passes values through unchanged.
	 */
	private void scanParamProcessor(String refName, EternaFactory factory) {
		IEmapModel model = (IEmapModel) factory.createObject(refName);
		for (IEmapItem item : model) {
			Object defaultValue = item.getAttribute("defaultValue");
			String pattern = (String) item.getAttribute("pattern");
			String prepare = (String) item.getAttribute("prepare");
			int itemType = item.getType();
			boolean dateType = TypeManager.isDate(itemType);
			if ((defaultValue == null) && (pattern == null)
					&& (prepare == null) && !dateType) {
				continue;
			}
			if (this.ppList == null) {
				this.ppList = new ArrayList<ParamProcessor>();
			}
			boolean forceDefault = false;
			if (defaultValue != null) {
				// forceDefault is read only when a default value exists.
				forceDefault = BooleanConverter.toBoolean((Object) item.getAttribute("forceDefault"));
			}
			PreparerCreater preparerCreater = null;
			if ((pattern != null) || (prepare != null) || dateType) {
				// A pattern without prepare builds the preparer from the type name and the
				// pattern. Every other case, including a date item with neither attribute, builds
				// it from the type code and prepare, which may be null.
				if (prepare == null && pattern != null) {
					preparerCreater = CreaterManager.createPreparerCreater(
							TypeManager.getTypeName(itemType), pattern, model.getFactory());
				} else {
					preparerCreater = CreaterManager.createPreparerCreater(
							itemType, prepare, model.getFactory());
				}
			}
			ParamProcessor p = new ParamProcessor(
					item.getName(), defaultValue, forceDefault, preparerCreater);
			this.ppList.add(p);
		}
	}

	/**
	 * 判断用户是否有权限使用该方法.
	 *
	 * @return 如果有权限则返回true, 否则返回false
	 */
	public boolean hasPermission() {
		// Set in initModel, and true only when isUserInfo accepted the userInfo field and its
		// permission rule held.
		return this.permissionFlag;
	}

	/**
	 * 获得用于显示数据的模型.
	 *
	 * @return 结果模型
	 */
	public IEmapModel getModel() {
		// Falls back to the condition model when no display model is set.
		if (this.resultModelRef == null) {
			return this.getConditionModel();
		}
		return (IEmapModel) this.getActionContainer().getObject(resultModelRef);
	}

	/**
	 * 获得用于条件的模型.
	 *
	 * @return 条件模型, 没有时将返回null
	 */
	public IEmapModel getConditionModel() {
		if (this.paramModelRef == null) {
			return null;
		}
		return (IEmapModel) this.getActionContainer().getObject(paramModelRef);
	}

	/**
	 * 返回是否为查询的信息.
	 *
	 * @return 如果为查询则返回true, 若为单个查看则返回false
	 */
	public boolean isQuery() {
		// True exactly when a display model ref was configured.
		return (this.resultModelRef != null);
	}


	/**
	 * A non-empty model ref is enough. Otherwise at least one of userInfo or config must be
	 * declared and valid, and an invalid one rejects the service. For example, fields
	 * [userInfo(valid), name] give true and [name] gives false.
	 */
	static boolean isDaoService(ActionGenerator generator, ComplexTypeDesc params) {
		// 如果指定Model则认为是DaoService
		if ((!(StringTool.isEmpty(generator.getDisplayRef())))
				|| (!(StringTool.isEmpty(generator.getParamRef())))) {
			return true;
		}

		int count = params.getFieldCount();
		if (count == 0) {
			return false;
		}

		boolean hasSpecialParam = false;
		for (int i = 0; i < count; i++) {
			FieldDesc field = params.getFieldDesc(i);
			String name = field.getName();
			if (USER_INFO_NAME.equals(name)) {
				boolean flag = isUserInfo(field.getType(), null, generator);
				if (!flag) {
					return false;
				}
				hasSpecialParam = true;
			}
			if (QUERY_CONFIG_PARAM_NAME.equals(name)) {
				if (!(field.getType() instanceof ComplexTypeDesc)) {
					return false;
				}
				hasSpecialParam = true;
			}
		}

		return hasSpecialParam;
	}

	/**
	 * Requires a complex type with at least five fields, and the container attribute
	 * "emap_WS_client" must not be true. appName, userId, userName, roleId and verification must
	 * all be present and string-typed, and extInfo, if present, must also be a string.
	 */
	static boolean isUserInfo(ITypeDesc type, BooleanRef permissionFlag, ActionGenerator generator) {
		if (type instanceof ComplexTypeDesc) {
			Object selfUser = generator.getFactory().getFactoryContainer().getAttribute("emap_WS_client");
			ComplexTypeDesc infoType = (ComplexTypeDesc) type;
			int count = infoType.getFieldCount();
			if ((count >= 5) && !BooleanConverter.toBoolean(selfUser)) {
				boolean tmpFlag = true;
				Map<String, Boolean> set = new HashMap<String, Boolean>();
				set.put(USER_INFO_APP_NAME, Boolean.TRUE);
				set.put(USER_INFO_USER_ID, Boolean.TRUE);
				set.put(USER_INFO_USER_NAME, Boolean.TRUE);
				set.put(USER_INFO_ROLE_ID, Boolean.TRUE);
				set.put(USER_INFO_VERIFICATION, Boolean.TRUE);
				for (int i = 0; i < count; i++) {
					FieldDesc field = infoType.getFieldDesc(i);
					String fName = field.getName();
					if ((set.remove(fName) != null) || USER_INFO_EXT_INFO.equals(fName)) {
						if (!(field.getType() instanceof StringDesc)) {
							// Returning here leaves permissionFlag untouched.
							return false;
						}
					} else if (UNREQUIRED_PERMISSION.equals(fName)) {
						// A Boolean-typed unrequiredPermission field makes tmpFlag false; any
						// other type leaves it true.
						tmpFlag = (!(field.getType() instanceof BooleanDesc));
					}
				}
				if (permissionFlag != null) {
					// For example, all five required fields plus a Boolean unrequiredPermission
					// return true but set permission to false.
					permissionFlag.value = (tmpFlag && set.isEmpty());
				}
				return set.isEmpty();
			}
		}
		return false;
	}

}
