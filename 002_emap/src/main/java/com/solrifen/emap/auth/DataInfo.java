/*
 * Identifies one data model or action model of an app and carries the row-permission factor ids
 * and column names that apply to it. It turns those factors into condition scripts, one per action
 * type (0 or 1). Equality and hashing use only the app name, model type, data source and model
 * name, so two infos for the same model with different factors are equal and can be merged by the
 * two-argument constructor. getRowScript looks up factor ids in the model's "_rowPermission" map,
 * ORs the scripts of each type together and caches them. The keyed path also folds in factors from
 * a next chain and caches the result per role id. makeRowCondition hands the script to
 * ConditionManager.
 */
package com.solrifen.emap.auth;

import com.solrifen.emap.dao.ConditionManager;
import com.solrifen.emap.dao.DaoTool;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.action.ActionGenerator;
import com.solrifen.emap.model2.container.BaseContainer;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.app.IEmapAppContext;
import com.solrifen.emap.pedestal.core.AppManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;

public class DataInfo {

	/**
	 * For Data Model Permission
	 */
	public static final int MODEL_TYPE_DATA = 1;

	/**
	 * For Action Model Permission
	 */
	public static final int MODEL_TYPE_ACTION = 2;

	/**
	 * 所属app的名称
	 */
	private final String appName;
	/**
	 * 模型唯一标识
	 */
	private final String modelId;
	/**
	 * Upper-cased for data models only, so lookups and equality for data models ignore the case of
	 * the name given.
	 */
	private final String modelName;
	/**
	 * 数据源id
	 */
	private final String dataSourceId;
	private final int modelType;

	/**
	 * 权限因子id
	 */
	private final Set<String> rowFactors;
	/**
	 * 实际使用到的列名
	 */
	private final Set<String> columns;
	/**
	 * Lazily computed; 0 means not yet computed, so a hash that really is 0 is recomputed on every
	 * call.
	 */
	private int hashCode;
	/**
	 * 执行计算合并的脚本
	 */
	private volatile String[] makedScripts;
	/**
	 * Maps role id to its merged scripts for the keyed getRowScript path. It is created and filled
	 * only inside synchronized(this).
	 */
	private Map<String, String[]> scriptCache;

	/**
	 * Next link of a chain whose factors are merged in when this info is used as the key argument
	 * of makeRowCondition.
	 */
	private DataInfo next;
	/**
	 * Its keys are factor ids that the chain merge skips for later links.
	 */
	private Map<String, RowFactor> defRowFactors;


	/**
	 * For Data Model
	 */
	public DataInfo(String appName, String modelName) {
		this(appName, modelName, MODEL_TYPE_DATA, (String) null, null);
	}

	/**
	 * For Data Model or Action Model
	 */
	public DataInfo(String appName, String modelName, int modelType) {
		this(appName, modelName, modelType, (String) null, null);
	}

	/**
	 * Delegates with a null factor id and no columns, then attaches the chain link and its factor
	 * map.
	 */
	public DataInfo(String appName, String modelName, int modelType, DataInfo next, Map<String, RowFactor> rowFactors) {
		this(appName, modelName, modelType, (String) null, null);
		this.next = next;
		this.defRowFactors = rowFactors;
	}

	/**
	 * For Data Model or Action Model
	 *
	 * @param modelType
	 *            MODEL_TYPE_DATA:1(数据源) or MODEL_TYPE_ACTION:2(流程)
	 * @param factorId
	 *            用于计算权限条件的因子id
	 * @param columns
	 *            此数据模型需要的列, 多个列名使用逗号隔开
	 */
	public DataInfo(String appName, String modelName, int modelType,
			String factorId, String columns) {
		this.modelType = modelType;
		// Interning makes appName a single shared instance, which lets equals and getContainer
		// compare it by reference.
		this.appName = appName.intern();
		// Example: type 1 with name "student" gives modelName "STUDENT" and modelId "1:STUDENT";
		// type 2 with "save" keeps "save" and gives "2:save".
		this.modelName = modelType == MODEL_TYPE_DATA ?
				modelName.toUpperCase() : modelName;
		this.modelId = Integer.toString(this.modelType)
				.concat(":").concat(this.modelName);
		this.dataSourceId = null;
		// Always a one-element set, even when factorId is null, so rowFactors is never null from
		// this constructor.
		this.rowFactors = Collections.singleton(factorId);
		if (columns == null) {
			this.columns = null;
		} else {
			// Splits the comma-separated names into a set, so repeated names collapse into one.
			String[] items = StringTool.separateString(columns, ",", true);
			this.columns = new HashSet<String>(Arrays.asList(items));
		}
	}

	public DataInfo(DataInfo info1, DataInfo info2) {
		// Throws unless info1 is non-null and equal to info2, meaning the same app, type, data
		// source and model name.
		if (info1 == null || !info1.equals(info2)) {
			throw new IllegalArgumentException(
					"#E2140600056 Two data info isn't same.");
		}
		this.modelType = info1.modelType;
		this.appName = info1.appName;
		this.modelName = info1.modelName;
		this.modelId = info1.modelId;
		this.dataSourceId = info1.dataSourceId;
		// Union of both factor sets; when one side is empty, the other side's Set instance is
		// reused instead of copied.
		if (StringTool.isEmpty(info1.rowFactors)) {
			this.rowFactors = info2.rowFactors;
		} else {
			if (StringTool.isEmpty(info2.rowFactors)) {
				this.rowFactors = info1.rowFactors;
			} else {
				this.rowFactors = new HashSet<String>(info1.rowFactors);
				this.rowFactors.addAll(info2.rowFactors);
			}
		}
		// Same rule for columns: a null side takes the other side's set, and two non-null sides
		// produce a new union.
		if (info1.columns == null) {
			this.columns = info2.columns;
		} else {
			if (info2.columns != null) {
				this.columns = new HashSet<String>(info1.columns);
				this.columns.addAll(info2.columns);
			} else {
				this.columns = info1.columns;
			}
		}
	}

	/**
	 * 仅复制,不合并权限因子.
	 */
	DataInfo(DataInfo base) {
		this.modelType = base.modelType;
		this.appName = base.appName;
		this.modelName = base.modelName;
		this.modelId = base.modelId;
		this.dataSourceId = base.dataSourceId;
		this.rowFactors = null;
		this.columns = null;
	}

	public int hashCode() {
		if (this.hashCode != 0) {
			return this.hashCode;
		}
		this.hashCode = this.appName.hashCode() ^ this.modelName.hashCode() ^
				(dataSourceId == null ? 0 : this.dataSourceId.hashCode());
		return this.hashCode;
	}

	public boolean equals(Object obj) {
		if (obj instanceof DataInfo) {
			DataInfo other = (DataInfo) obj;
			// Reference comparison works because every constructor either interns appName or
			// copies it from an info that did.
			if (this.appName != other.appName
					|| this.modelType != other.modelType) {
				return false;
			}
			// Compared by reference; the constructors shown either set dataSourceId to null or
			// copy it from another info.
			if (this.dataSourceId != other.dataSourceId) {
				return false;
			}
			return this.modelName.equals(other.modelName);
		} else {
			return false;
		}
	}

	public DataInfo getNext() {
		return next;
	}

	/**
	 * app的名称
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * 模型id(modelType + ":" + modelName)
	 */
	public String getModelId() {
		return modelId;
	}

	/**
	 * 模型名称
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * 模型类型:1(数据源) or 2(流程)
	 */
	public int getModelType() {
		return modelType;
	}

	/**
	 * 获取权限因子, 如果没有或者有多个则返回null.
	 * 如果想获取到所有权限信息, 应使用 {@link #getRowScript(int)}.
	 */
	public RowFactor getRowFactor() {
		// Works only when exactly one factor is present, and throws if the model or the factor
		// cannot be found.
		if (this.rowFactors.size() == 1) {
			String id = this.rowFactors.iterator().next();
			return getModelRowFactor(id, this.getModel());
		}
		return null;
	}

	private Object getModel() {
		// A null context forces the lookup through AppManager by app name; no app or no model
		// leads to the exception below.
		BaseContainer c = this.getContainer(null);
		if (c == null) {
			String errorMsg = "Not found data model [" + this.modelName
					+ "] in app [" + this.appName + "].";
			// Cannot find model define.
			throw new EternaException(errorMsg);
		}
		return c.getMainObj();
	}

	private BaseContainer getContainer(IEmapAppContext context) {
		IEmapAppContext tmp = context;
		// The context is reused only when its app name is the same instance as this appName;
		// otherwise the app is fetched from AppManager.
		if (context == null || context.getApp().getName() != this.appName) {
			IEmapApp app = AppManager.getInstance().getApp(this.appName);
			if (app == null) {
				return null;
			}
			tmp = app.getAppContext();
		}
		BaseContainer result = null;
		// Data models are looked up by name, plus the data source when one is set; action models
		// by name; any other type yields null.
		if (this.modelType == MODEL_TYPE_DATA) {
			result = this.dataSourceId == null
					? tmp.getDataModel(this.modelName)
					: tmp.getDataModel(this.modelName, this.dataSourceId, null);
		} else if (this.modelType == MODEL_TYPE_ACTION) {
			result = tmp.getAction(this.modelName);
		}
		return result;
	}

	public boolean isModelExists(IEmapAppContext context) {
		BaseContainer tmp = getContainer(context);
		if (tmp != null) {
			// The container must report this info's app name as the same instance, not merely an
			// equal string.
			return tmp.getAppName() == this.appName;
		}
		return false;
	}

	/**
	 * 根据动作的类型获取相应权限因子的脚本.
	 *
	 * @param type 动作类型: 0 或 1
	 */
	public String getRowScript(int type) {
		// Only types 0 and 1 are valid; any type of 2 or more is rejected.
		if (type >= 2) {
			throw new IllegalArgumentException(
					"#E2140600056 Error row factor type [" + type + "].");
		}
		// Copy-only infos made by the single-argument constructor have no factors, and for them
		// this returns null without error.
		if (this.rowFactors == null) {
			return null;
		}
		// Scripts built earlier are reused. checkScript still runs, so asking for a type with no
		// factor throws NO_PERMISSION on every call.
		if (this.makedScripts != null) {
			return checkScript(this.makedScripts[type]);
		}
		String[] scripts = new String[2];
		if (this.rowFactors.size() == 1) {
			String id = this.rowFactors.iterator().next();
			RowFactor rowFactor = getModelRowFactor(id, this.getModel());
			String script = rowFactor.getScript();
			// 类型255表示对所有动作类型都适用
			if (rowFactor.getType() == RowFactor.TYPE_ALL) {
				scripts[0] = script;
				scripts[1] = script;
			} else {
				// A factor's type is used directly as the index into scripts, so only the type it
				// names gets a script.
				scripts[rowFactor.getType()] = script;
			}
			this.makedScripts = scripts;
			return checkScript(scripts[type]);
		}
		// 因子个数大于1, 要检查并合并
		Object model = this.getModel();
		Object[] bufs = new Object[2];
		mergeScript(bufs, this.rowFactors, model, null);
		prepareMakedScripts(bufs, scripts);
		this.makedScripts = scripts;
		return checkScript(scripts[type]);
	}

	/**
	 * Closes the parenthesis that appendScript opened. Example: "(a=1 or b=2" becomes "(a=1 or
	 * b=2)", while a lone "a=1" stays as it is.
	 */
	private static void prepareMakedScripts(Object[] bufs, String[] makedScripts) {
		for (int i = 0; i < 2; i++) {
			if (bufs[i] == null) {
				continue;
			}
			if (bufs[i] instanceof String) {
				makedScripts[i] = (String) bufs[i];
			} else {
				StringAppender buf = (StringAppender) bufs[i];
				buf.append(')');
				makedScripts[i] = buf.toString();
			}
		}
	}

	/**
	 * Factor ids in a non-empty ignoreSet are skipped. Each remaining factor must exist in the
	 * model, or an exception is thrown.
	 */
	private static void mergeScript(Object[] bufs, Set<String> rowFactors, Object model, Set<String> ignoreSet) {
		for (String id : rowFactors) {
			if (!CollectionUtils.isEmpty(ignoreSet) &&
					ignoreSet.contains(id)) {
				continue;
			}
			RowFactor rowFactor = getModelRowFactor(id, model);
			String script = rowFactor.getScript();
			if (rowFactor.getType() == RowFactor.TYPE_ALL) {
				appendScript(bufs, 0, script);
				appendScript(bufs, 1, script);
			} else {
				appendScript(bufs, rowFactor.getType(), script);
			}
		}
	}

	/**
	 * An empty script means no restriction and wins over everything else. Adding "a=1" then "b=2"
	 * gives "(a=1 or b=2"; adding "" at any point turns the slot into "" for good.
	 */
	private static void appendScript(Object[] bufs, int type, String script) {
		if (bufs[type] == null) {
			bufs[type] = script;
		} else {
			if (bufs[type] instanceof String) {
				if (StringTool.isEmpty(bufs[type]) || StringTool.isEmpty(script)) {
					bufs[type] = "";
				} else {
					String old = (String) bufs[type];
					StringAppender buf = StringTool.createStringAppender();
					buf.append('(').append(old).append(" or ").append(script);
					bufs[type] = buf;
				}
			} else {
				if (StringTool.isEmpty(script)) {
					bufs[type] = "";
				} else {
					StringAppender buf = (StringAppender) bufs[type];
					buf.append(" or ").append(script);
				}
			}
		}
	}

	/**
	 * A null script means no factor covers this action type, so access is denied with the shared
	 * NO_PERMISSION exception.
	 */
	private static String checkScript(String script) {
		if (script == null) {
			throw DaoTool.NO_PERMISSION;
		}
		return script;
	}

	/**
	 * Never returns null: a missing map or a missing factor id both end in an EternaException from
	 * makeNotFoundError.
	 */
	private static RowFactor getModelRowFactor(String factorId, Object model) {
		Map<String, RowFactor> map = (Map<String, RowFactor>) getPermissionObj(model);
		RowFactor result = null;
		if (map != null) {
			result = map.get(factorId);
		}
		if (result == null) {
			makeNotFoundError(factorId, model);
		}
		return result;
	}

	private static Object getPermissionObj(Object model) {
		if (model instanceof IEmapModel) {
			return ((IEmapModel) model).getAttribute("_rowPermission");
		} else if (model instanceof ActionGenerator) {
			return ((ActionGenerator) model).getAttribute("_rowPermission");
		}
		return null;
	}

	/**
	 * Builds the message from the model's factory container id and name, using "unknow" and "none"
	 * when the model is neither kind.
	 */
	private static void makeNotFoundError(String factorId, Object model) {
		String factoryId = "unknow";
		String name = "none";
		if (model instanceof IEmapModel) {
			factoryId = ((IEmapModel) model).getFactory().getFactoryContainer().getId();
			name = ((IEmapModel) model).getName();
		} else if (model instanceof ActionGenerator) {
			factoryId = ((ActionGenerator) model).getFactory().getFactoryContainer().getId();
			name = ((ActionGenerator) model).getName();
		}
		// Not found row factor in model
		throw new EternaException("Not found row factor [" + factorId +
				"] in model [" + factoryId + ":" + name + "].");
	}

	/**
	 * Without a chain on key, this falls back to the plain cached scripts; with one, the merge is
	 * cached per role of the user.
	 */
	private String getRowScript(int type, DataInfo key, IUser user) {
		if (key.next == null) {
			return this.getRowScript(type);
		}
		if (type >= 2) {
			throw new IllegalArgumentException(
					"#E2140600056 Error row factor type [" + type + "].");
		}
		if (this.rowFactors == null) {
			return null;
		}
		String[] buffedScripts = getBuffedScripts(type, key, user);
		return checkScript(buffedScripts[type]);
	}

	private String[] getBuffedScripts(int type, DataInfo key, IUser user) {
		// A null user is cached under the role id "".
		String roleId = user != null ? user.getRoleId() : "";
		// The first lookup is done without the lock; a miss is checked again under
		// synchronized(this) before any merge runs.
		String[] buffedScripts = this.scriptCache == null ?
				null : this.scriptCache.get(roleId);
		if (buffedScripts == null) {
			synchronized (this) {
				if (this.scriptCache == null) {
					this.scriptCache = new HashMap();
				} else {
					buffedScripts = this.scriptCache.get(roleId);
					if (buffedScripts != null) {
						return buffedScripts;
					}
				}
				buffedScripts = new String[2];
				Object[] bufs = new Object[2];

				mergeScript(bufs, this.rowFactors, this.getModel(), null);

				// Requires key.defRowFactors to be non-null whenever key.next is set. Its factor
				// ids are skipped in every linked info.
				Set<String> ignoreSet = new HashSet<String>(key.defRowFactors.keySet());
				DataInfo tmp = key.next;
				while (tmp != null) {
					// Each link is resolved for this user through AuthTool, so the link's factors
					// depend on the installed context.
					DataInfo realInfo = AuthTool.getDataInfo(tmp, user);
					if (realInfo != null) {
						mergeScript(bufs, realInfo.rowFactors, realInfo.getModel(), ignoreSet);
					}
					// A link's own factor ids join the ignore set only after that link has been
					// merged, and only when another link follows it.
					if (tmp.next != null) {
						ignoreSet.addAll(tmp.defRowFactors.keySet());
						tmp = tmp.next;
					} else {
						tmp = null;
					}
				}

				prepareMakedScripts(bufs, buffedScripts);
				this.scriptCache.put(roleId, buffedScripts);
				return buffedScripts;
			}
		}
		return buffedScripts;
	}

	/**
	 * 用当前权限规则构造查询条件, 用于sql中.
	 *
	 * @param type
	 *            动作类型, 见{@link #getRowScript(int)}
	 * @param params
	 *            要格式化成sql的参数
	 * @param key
	 *            key信息
	 * @param user
	 *            用户信息
	 */
	public String makeRowCondition(int type, List<Object> params, DataInfo key, IUser user) {
		String script = null;
		try {
			script = this.getRowScript(type, key, user);
			return ConditionManager.parseCondition(script, params, true);
		} catch (Exception ex) {
			EternaException realEx;
			// NO_PERMISSION is rethrown unchanged so callers can recognise it by identity; any
			// other failure is wrapped with the failing script.
			if (ex == DaoTool.NO_PERMISSION) {
				realEx = (EternaException) ex;
			} else {
				String msg = "The app [" + this.getAppName()
						+ "]'s model [" + this.getModelId()
						+ "]'s row factor [" + script + "] has error.";
				realEx = new EternaException(msg, ex);
			}
			throw realEx;
		}
	}

	/**
	 * 用当前权限规则构造查询条件, 用于hql中.
	 *
	 * @param type
	 *            动作类型, 见{@link #getRowScript(int)}
	 * @param params
	 *            要格式化成sql的参数
	 * @param toValue
	 *            是否需要把属性替换成字段名
	 */
	public String makeRowCondition(int type, List<Object> params, boolean toValue) {
		// This variant ignores any chain and uses only this info's own cached scripts.
		try {
			return ConditionManager.parseCondition(
					this.getRowScript(type), params, toValue);
		} catch (Exception ex) {
			EternaException realEx;
			if (ex == DaoTool.NO_PERMISSION) {
				realEx = (EternaException) ex;
			} else {
				String msg = "The app [" + this.getAppName()
						+ "]'s model [" + this.getModelId()
						+ "]'s row factor [" + this.getRowScript(type) + "] has error.";
				realEx = new EternaException(msg, ex);
			}
			throw realEx;
		}
	}

	/**
	 * 获取列名.
	 */
	public Set<String> getColumns() {
		// Null for copy-only infos, or when no column list was given.
		return this.columns;
	}

}
