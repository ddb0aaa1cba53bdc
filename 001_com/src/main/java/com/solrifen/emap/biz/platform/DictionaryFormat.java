/*
 * Formats result values by translating dictionary codes into display values. format reads the
 * reader's dicInfo attribute and passes the value's string to transCode, which splits
 * comma-separated multi-values and looks up each code. For each AppData, a map keyed by DicInfo
 * identity caches a CodeEntityContainer built from getCodeMap, so a dictionary's map is fetched
 * once per AppData. A missing code is returned unchanged and, when printNoneValue is on, logged as
 * a warning once per dictionary and code, tracked in a second identity map. The static block
 * registers DicAttrListener so that columns with dicInfo get this format.
 */
package com.solrifen.emap.biz.platform;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.biz.dictionary.CodeEntity;
import com.solrifen.emap.dao.DaoTool;
import com.solrifen.emap.pedestal.core.AppManager;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import self.micromagic.eterna.dao.ResultReader;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.security.Permission;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.AbstractResultFormat;
import self.micromagic.util.StringAppender;
import self.micromagic.util.StringTool;
import self.micromagic.util.annotation.Config;

/**
 * 面向统一数据表格式的字典处理.
 */
public class DictionaryFormat extends AbstractResultFormat implements ISysConst {

	private static final String MULTI_SPLIT = ",";

	private static final String DIC_MAP_NAME = "emap.dicMap";
	private static final String NONE_MAP_NAME = "emap.nodeMap";
	/**
	 * 是否打印字典值不存在的错误信息的开关
	 */
	public static final String PRINT_NONE_VALUE_FLAG = "emap.print.dic.noneValue";
	/**
	 * Defaults to true and is exposed as a config under PRINT_NONE_VALUE_FLAG; when false, missing
	 * codes are returned silently.
	 */
	@Config(
			name = PRINT_NONE_VALUE_FLAG,
			description = "是否需要打印字典值不存在的错误信息")
	private static boolean printNoneValue = true;

	static {
		// 注册dicInfo属性的监听器
		DaoTool.registerAttrListener("dicInfo", new DicAttrListener());

		// 绑定本类中的配置。
		EmapTool.bindConfig();
	}

	public DictionaryFormat() {
	}

	public Object format(Object value, ResultRow row, ResultReader reader,
			Permission permission) throws EternaException {
		if (value == null) {
			return null;
		}
		// Without dicInfo the result is just the value's string, so Integer 5 becomes "5".
		Object r = value.toString();
		// 处理字典转换
		DicInfo dicInfo = (DicInfo) reader.getAttribute("dicInfo");
		if (dicInfo != null) {
			r = transCode((String) r, dicInfo, reader, row);
		}
		return r;
	}

	/**
	 * 可用于对字典值的完整转换。
	 * 
	 * @param value
	 *            待转换的字典原始值
	 * @param dicInfo
	 *            字典的数据描述信息
	 * @param reader
	 *            值保存到字段的保存器，用于提取字典转换的错误信息
	 * @param row
	 *            当前结果对应的行，用于提取字典转换的错误信息
	 * @return 转换的字典转换成的值
	 *          当字典为多值字段时，返回的是以“, ”隔开的多个值
	 */
	public static Object transCode(String value, DicInfo dicInfo,
			ResultReader reader, ResultRow row) {
		AppData appData = AppData.getCurrentData();
		Map dicMap = appData.getSpcialDataMap(DIC_MAP_NAME);
		if (dicMap == null) {
			// An IdentityHashMap keys on the DicInfo instance itself, so two equal but distinct
			// DicInfo objects get separate containers.
			dicMap = new IdentityHashMap();
			appData.setSpcialDataMap(DIC_MAP_NAME, dicMap);
		}
		CodeEntityContainer codeContainer = (CodeEntityContainer) dicMap
				.get(dicInfo);
		if (codeContainer == null) {
			codeContainer = new CodeEntityContainer(dicInfo.getCodeMap(),
					appData);
			dicMap.put(dicInfo, codeContainer);
		}
		String[] values = StringTool.separateString(value, MULTI_SPLIT, true);
		// A single code is looked up with the original value; an unknown code is returned
		// unchanged.
		if (values.length == 1) {
			CodeEntity ce = codeContainer.getCodeEntity(value);
			if (ce == null) {
				if (printNoneValue) {
					printNoneValueError(appData, value, dicInfo, reader, row, codeContainer);
				}
				return value;
			}
			return codeContainer.getDicValue(ce);
		}
		// Codes are joined with ", ", so "01,02", where "01" maps to "Male" and "02" is unknown,
		// gives "Male, 02".
		StringAppender buf = StringTool
				.createStringAppender(value.length() + 32);
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buf.append(MULTI_SPLIT).append(' ');
			}
			CodeEntity ce = codeContainer.getCodeEntity(values[i]);
			if (ce == null) {
				if (printNoneValue) {
					printNoneValueError(appData, values[i], dicInfo, reader, row, codeContainer);
				}
				buf.append(values[i]);
			} else {
				buf.append(codeContainer.getDicValue(ce));
			}
		}
		return buf.toString();
	}

	/**
	 * 打印字典值不存在的错误信息.
	 */
	private static void printNoneValueError(AppData appData, String value,
			DicInfo dicInfo, ResultReader reader, ResultRow row,
			CodeEntityContainer codeContainer) {
		Map<DicInfo, Set<String>> nodeDicMap = appData.getSpcialDataMap(NONE_MAP_NAME);
		if (nodeDicMap == null) {
			nodeDicMap = new IdentityHashMap<DicInfo, Set<String>>();
			appData.setSpcialDataMap(NONE_MAP_NAME, nodeDicMap);
		}
		Set<String> values = nodeDicMap.get(dicInfo);
		if (values == null) {
			values = new HashSet<String>();
			nodeDicMap.put(dicInfo, values);
		} else if (values.contains(value)) {
			return;
		}
		values.add(value);
		StringAppender buf = StringTool.createStringAppender(128);
		buf.append("Not found the code [").append(value)
			.append("] in dic [").append(dicInfo.getDicTable());
		if (!StringTool.isEmpty(dicInfo.getDicType())) {
			buf.append('/').append(dicInfo.getDicType());
		}
		buf.append("]. Context info: app [").append(AppManager.currentApp().getName()).append(']');
		// The container id is extra context only; a SQLException while reading it is logged at
		// debug level and the warning is still written.
		try {
			String id = row.getResultIterator().getMetaData()
					.getReaderManager().getFactory().getFactoryContainer().getId();
			buf.append(", container id [").append(id).append(']');
		} catch (SQLException ex) {
			log.debug("ignore", ex);
		}
		buf.append(", column [").append(reader.getColumnName()).append("]");
		buf.append(", dic size [").append(codeContainer.getSize()).append("].");
		log.warn(buf.toString());
	}

}
