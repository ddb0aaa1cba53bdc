/*
 * Holds one role's definition as read from configuration: its name, description, type, parent,
 * menu flag, function entries and data (model or action) entries. While parsing, addParam collects
 * params that the next addPath takes and clears, and addData buffers raw data entries in tmpDatas
 * under an "app/model" key. The copy constructor binds a base role to an app, and merge then folds
 * other roles into it, keeping only entries of that app and turning buffered data into final
 * entries. Without a bound app, merge combines all function and data entries, and colliding
 * functions must carry the same app name. create hands back this same instance.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.auth.DataInfo;
import com.solrifen.emap.auth.FunctionInfo;
import com.solrifen.emap.auth.RoleType;
import com.solrifen.emap.auth.RowFactor;
import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.model2.container.RoleContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.dom4j.Element;

import self.micromagic.eterna.digester2.ContainerManager;
import self.micromagic.eterna.digester2.ParseException;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.util.StringTool;
import self.micromagic.util.Utility;
import self.micromagic.util.ref.IntegerRef;

/**
 * 角色的数据信息
 *
 */
public class RoleInfo extends AbstractGenerator
		implements EternaObject {

	public static final String DEFAULT_LEVEL_FLAG = "defaultLevel";

	/**
	 * 生成角色名称时用了这个标识则会强制不带前缀
	 */
	public final static String NONE_PREFIX_CHAR = "^";

	/**
	 * 在属性中设置项目前缀的键
	 */
	public final static String NAME_PREFIX_FLAG = "namePrefix";

	/**
	 * Function entries, keyed by "app:pageId" from addFunc or by the resolved path from addPath.
	 */
	private final Map<String, FunctionInfo> funcs = new HashMap<String, FunctionInfo>();

	/**
	 * Params waiting for the next addPath call, which attaches them and resets this to null.
	 */
	private Map<String, String> tmpParams;

	/**
	 * Final data entries keyed by model id; for a repeated id the first entry stored wins.
	 */
	private final Map<String, DataInfo> datas = new java.util.HashMap<String, DataInfo>();

	/**
	 * Raw data entries grouped by "app/model" key; they are read only when another role merges
	 * this one through mergeWithApp.
	 */
	private Map<String, List<DataInfo>> tmpDatas;

	private String desc;

	private RoleType roleType;

	private String parentName;

	private boolean menu;

	/**
	 * Set only by the copy constructor; whether it is null decides which branch merge takes.
	 */
	private IEmapApp app;

	public RoleInfo() {
		// USER stays the type unless it is set later; setTypeName leaves it unchanged for names it
		// does not know.
		this.roleType = RoleType.USER;
	}

	/**
	 * Copies only the descriptive fields, so the new role starts with no function or data entries
	 * and is filled by merge.
	 */
	public RoleInfo(RoleInfo infoBase, IEmapApp app) {
		this.app = app;
		this.name = infoBase.name;
		this.desc = infoBase.desc;
		this.roleType = infoBase.roleType;
		this.parentName = infoBase.parentName;
		this.menu = infoBase.menu;
		// The attributes object is shared with infoBase, not copied.
		this.attributes = infoBase.attributes;
	}

	public String getParentName() {
		return this.parentName;
	}

	public String getDesc() {
		return this.desc;
	}

	public RoleType getType() {
		return roleType;
	}

	public boolean isMenu() {
		return this.menu;
	}

	public IEmapApp getApp() {
		return app;
	}

	public Collection<FunctionInfo> getFunctionInfos() {
		return this.funcs.values();
	}

	public Collection<DataInfo> getDataInfos() {
		return this.datas.values();
	}

	@Override
	public boolean initialize(EternaFactory factory) {
		return true;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setName(String name) {
		RoleContainer.checkRoleId(name);
		super.setName(name);
	}

	public void setType(RoleType type) {
		this.roleType = type;
	}

	/**
	 * Matching ignores case; any other string, null included, keeps the previous type.
	 */
	public void setTypeName(String type) {
		if ("DATA".equalsIgnoreCase(type)) {
			this.roleType = RoleType.DATA;
		} else if ("FUNC".equalsIgnoreCase(type)) {
			this.roleType = RoleType.FUNC;
		} else if ("FLOW".equalsIgnoreCase(type)) {
			this.roleType = RoleType.FLOW;
		}
	}

	public void setMenu(boolean b) {
		this.menu = b;
	}

	public boolean isEmpty() {
		// A role that has a parent counts as non-empty even when it has no entries.
		return this.funcs.isEmpty() && this.datas.isEmpty() && this.parentName == null;
	}

	public void merge(RoleInfo other) {
		// The menu flag is ORed, so once any merged role is a menu the result stays one.
		this.menu = this.menu || other.menu;
		if (this.app != null) {
			mergeWithApp(this.app.getName(), other);
		} else {
			Iterator<Entry<String, FunctionInfo>> itr = other.funcs.entrySet().iterator();
			while (itr.hasNext()) {
				Entry<String, FunctionInfo> entry = itr.next();
				String key = entry.getKey();
				FunctionInfo funcInfo = entry.getValue();
				FunctionInfo old = this.funcs.get(key);
				if (old == null) {
					this.funcs.put(key, funcInfo);
				} else {
					String oldAppName = old.getAppName();
					// Two roles giving the same function key under different app names cannot be
					// merged, so this fails at once.
					if (!Utility.objectEquals(oldAppName, funcInfo.getAppName())) {
						throw new EternaException("The func [" + key + "]'s app name [" + oldAppName + "] and ["
								+ funcInfo.getAppName() + "] isn't same.");
					}
					this.funcs.put(key, mergeFuncInfo(oldAppName, key, old, funcInfo));
				}
			}
			Iterator<Entry<String, DataInfo>> dataItr = other.datas.entrySet().iterator();
			while (dataItr.hasNext()) {
				Entry<String, DataInfo> entry = dataItr.next();
				String key = entry.getKey();
				if (!this.datas.containsKey(key)) {
					this.datas.put(key, entry.getValue());
				}
			}
		}
		// If this role has no attributes it adopts the other's attributes object; otherwise each
		// of the other's entries is copied in, replacing values under the same key.
		Set<?> set = other.attributes.attributeEntrySet();
		if (!set.isEmpty()) {
			int myAttrCount = this.attributes.size();
			if (myAttrCount == 0) {
				this.attributes = other.attributes;
			} else {
				Iterator<?> itr = set.iterator();
				while (itr.hasNext()) {
					Entry<String, ?> entry = (Entry<String, ?>) itr.next();
					this.attributes.setAttribute(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	private void mergeWithApp(String appName, RoleInfo other) {
		Iterator<Entry<String, FunctionInfo>> itr = other.funcs.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<String, FunctionInfo> entry = itr.next();
			FunctionInfo funcInfo = entry.getValue();
			// Only functions whose app name matches the bound app are taken; a matching key is
			// combined with mergeFuncInfo.
			if (appName == funcInfo.getAppName()) {
				String key = entry.getKey();
				FunctionInfo old = this.funcs.get(key);
				if (old == null) {
					this.funcs.put(key, funcInfo);
				} else {
					this.funcs.put(key, mergeFuncInfo(appName, key, old, funcInfo));
				}
			}
		}
		if (other.tmpDatas != null) {
			Iterator<Entry<String, List<DataInfo>>> tmpItr = other.tmpDatas.entrySet().iterator();
			while (tmpItr.hasNext()) {
				Entry<String, List<DataInfo>> entry = tmpItr.next();
				int count = entry.getValue().size();
				// A group with one entry is stored directly, if its app matches and the model id
				// is still free; bigger groups go to mergeMultiDataInfo.
				if (count == 1) {
					DataInfo dataInfo = entry.getValue().iterator().next();
					if (appName == dataInfo.getAppName()) {
						if (!this.datas.containsKey(dataInfo.getModelId())) {
							this.datas.put(dataInfo.getModelId(), dataInfo);
						}
					}
					continue;
				}
				mergeMultiDataInfo(entry.getValue().toArray(new DataInfo[count]), entry.getKey());
			}
		}
		// Data the other role already resolved is added after the buffered groups, again without
		// replacing an existing model id.
		for (DataInfo o : other.datas.values()) {
			if (appName == o.getAppName()) {
				String mId = o.getModelId();
				if (!this.datas.containsKey(mId)) {
					this.datas.put(mId, o);
				}
			}
		}
	}

	/**
	 * When info2 has no page id (a path entry) and the two differ in login or expr flags, a new
	 * entry ORs both flags and copies info1's params. For example, needLogin true/expr false with
	 * needLogin false/expr true gives true/true. Then, if either side has params, info2's params
	 * are appended, and addParams(null) is called first when only one side has any. When info2 has
	 * a page id, its actionR is added to info1, which is returned.
	 */
	private FunctionInfo mergeFuncInfo(String appName, String key, FunctionInfo info1, FunctionInfo info2) {
		FunctionInfo result = info1;
		if (info2.getPageId() == null) {
			if (info1.isNeedLogin() != info2.isNeedLogin() || info1.isExpr() != info2.isExpr()) {
				result = new FunctionInfo(appName, key, info1.isExpr() || info2.isExpr(),
						info1.isNeedLogin() || info2.isNeedLogin());
				List<Map<String, String>> params = info1.getParamsList();
				if (params != null) {
					for (Map<String, String> param : params) {
						result.addParams(param);
					}
				}
			}
			if (result.getParamsList() != null || info2.getParamsList() != null) {
				List<Map<String, String>> params = info2.getParamsList();
				if (result.getParamsList() == null || params == null) {
					result.addParams(null);
				}
				if (params != null) {
					for (Map<String, String> param : params) {
						result.addParams(param);
					}
				}
			}
		} else {
			result.addActionR(info2.getActionR());
		}
		return result;
	}

	private void mergeMultiDataInfo(DataInfo[] infoArr, String key) {
		// At most two entries may share one "app/model" key.
		if (infoArr.length > 2) {
			throw new EternaException("Duplicate model name [" + key + "] in role [" + this.getName() + "].");
		}
		if (this.app.getName() != infoArr[0].getAppName()) {
			return;
		}
		if (this.datas.containsKey(infoArr[0].getModelId())) {
			return;
		}
		boolean[] types = new boolean[2];
		DataInfo newInfo = null;
		for (int i = 0; i < infoArr.length; i++) {
			RowFactor rf = infoArr[i].getRowFactor();
			int type = rf.getType();
			// Each row factor type may appear once, and type 0xFF is rejected; with two entries of
			// types 0 and 1, step i=1 builds new DataInfo(infoArr[0], infoArr[1]).
			if (type == 0xFF || types[type]) {
				throw new EternaException("Duplicate row factor type [" + rf.getTypeName() + "] in role [" + this.getName()
						+ "] for model [" + key + "].");
			}
			types[type] = true;
			if (i == 1) {
				newInfo = new DataInfo(infoArr[0], infoArr[1]);
			} else if (newInfo != null) {
				newInfo = new DataInfo(newInfo, infoArr[i]);
			}
		}
		this.datas.put(newInfo.getModelId(), newInfo);
	}

	@Override
	public Object create() {
		return this;
	}

	public void addData(String model, String factor, String columns, String appName) {
		if (this.tmpDatas == null) {
			this.tmpDatas = new HashMap<String, List<DataInfo>>();
		}
		// An empty app name falls back to the current app.
		appName = StringTool.isEmpty(appName) ? AppManager.currentApp().getName()
				: AppManager.checkAppExtName(appName);
		// The key keeps the raw model text, so "action:list" in app "demo" is filed under
		// "demo/action:list" as model "list" of type 2.
		String key = appName.concat("/".concat(model));
		List<DataInfo> list = this.tmpDatas.get(key);
		if (list == null) {
			list = new ArrayList<DataInfo>(3);
			this.tmpDatas.put(key, list);
		}
		IntegerRef type = new IntegerRef();
		String realModel = parseModelName(model, type);
		list.add(new DataInfo(appName, realModel, type.value, factor, columns));
	}

	// 类型值: 1 为 model, 2 为 action
	private static String parseModelName(String model, IntegerRef type) {
		// "model:user" gives "user" with type 1, a name with no colon gives type 1, and any other
		// prefix throws.
		int index = model.indexOf(':');
		String realName = model;
		if (index == -1) {
			type.value = 1;
		} else {
			realName = model.substring(index + 1);
			String modelType = model.substring(0, index);
			if ("action".equals(modelType)) {
				type.value = 2;
			} else if ("model".equals(modelType)) {
				type.value = 1;
			} else {
				throw new IllegalArgumentException("#E2140600056 Wrong model [" + model + "]");
			}
		}
		return realName;
	}

	public void addFunc(String pageId, String actionR, String linkR, String appName) {
		appName = StringTool.isEmpty(appName) ? AppManager.currentApp().getName()
				: AppManager.checkAppExtName(appName);
		// Keys take the form "app:pageId", and a second call with the same page in the same app
		// throws.
		String key = appName.concat(":").concat(pageId);
		if (this.funcs.containsKey(key)) {
			throw new EternaException("Duplicate func page id [" + key + "] in role [" + this.getName() + "].");
		}
		this.funcs.put(key, new FunctionInfo(appName, pageId, actionR));
	}

	public void addPath(String path, String type, boolean expr, boolean needLogin) {
		String appName = AppManager.currentApp().getName();
		String realPath;
		// "normal" paths are resolved against the current app; any other type only makes sure the
		// path starts with "/".
		if ("normal".equalsIgnoreCase(type)) {
			realPath = PageInfoTool.checkAppPath(path, appName);
		} else {
			realPath = StringTool.checkBegin(path, "/");
		}
		FunctionInfo newInfo = new FunctionInfo(appName, realPath, expr, needLogin);
		if (this.tmpParams != null) {
			newInfo.addParams(this.tmpParams);
			this.tmpParams = null;
		}
		// A second entry for the same path is combined with the first through mergeFuncInfo rather
		// than rejected.
		FunctionInfo old = this.funcs.get(realPath);
		if (old != null) {
			newInfo = mergeFuncInfo(appName, realPath, old, newInfo);
		}
		this.funcs.put(realPath, newInfo);
	}

	public void addParam(String name, String value) {
		if (this.tmpParams == null) {
			this.tmpParams = new HashMap<String, String>();
		}
		// Names must be unique within one pending set of params.
		if (this.tmpParams.put(name, value) != null) {
			throw new ParseException("Duplicate param name [" + name + "].");
		}
	}

	public void checkPrefix(String name) {
		// A leading "^" is stripped and the rest is used with no prefix, so "^admin" becomes
		// "admin".
		if (name.startsWith(NONE_PREFIX_CHAR)) {
			this.setName(name.substring(1));
		} else {
			// With no namePrefix attribute, app "demo" turns "admin" into "demo-admin"; an empty
			// prefix leaves the name as given.
			String prefix = (String) ContainerManager.getCurrentFactory().getAttribute(NAME_PREFIX_FLAG);
			if (prefix == null) {
				prefix = AppManager.currentApp().getName().concat("-");
			}
			this.setName(prefix.length() == 0 ? name : prefix.concat(name));
		}
		// The type becomes FUNC by passing FUNC's string form to setTypeName.
		this.setTypeName(RoleType.FUNC.toString());
	}

	public void makeDefaultName(Element element) {
		this.setName("emap.special.role.".concat(element.getName()));
	}

	public void registerObject(RoleInfo roleInfo) {
		// Makes this role the parent of the given one before it is registered in the current
		// factory.
		roleInfo.parentName = this.getName();
		ContainerManager.getCurrentFactory().registerObject(roleInfo);
	}

}
