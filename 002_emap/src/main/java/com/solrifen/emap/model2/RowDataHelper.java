/*
 * Turns each ResultRow of a query into a value of a chosen row type T. The constructor calls
 * initType once to pick a conversion strategy and keeps it in the instance fields. getRowData,
 * getEmptyRowData and checkRowType then branch on those fields in the same fixed order: special
 * converter, base-type converter, map, bean, raw row. The static initType and initOtherType also
 * accept a null helper; they then only report whether a type is usable, without configuring
 * anything or throwing.
 */
package com.solrifen.emap.model2;

import com.solrifen.emap.base.core.ExceptionWrapper;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import self.micromagic.cg.BeanMap;
import self.micromagic.cg.BeanTool;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.container.ValueContainerMap;
import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;

class RowDataHelper<T> {

  /**
   * Classes converted by a ValueConverter from the first column; IdentityHashMap matches the exact
   * Class object, so subclasses and primitive classes such as int.class are not found here.
   */
  static Map<Class<?>, Boolean> baseTypes;

  private final Class<T> type;
  private ValueConverter converter;
  private ValueConverter specialConverter;
  private BeanMap beanMap;
  private boolean mapType;
  private boolean rowType;

  RowDataHelper(Class<T> type, ValueConverter specialConverter) {
    this.type = type;
    initType(this, type, specialConverter);
  }

  /**
   * A non-null specialConverter wins over every type check, even for types not otherwise
   * supported. With a null helper an unsupported type returns false; with a helper it throws
   * EternaException.
   */
  static boolean initType(RowDataHelper<?> helper, Class<?> type, ValueConverter specialConverter) {
    if (specialConverter != null) {
      if (helper != null) {
        helper.specialConverter = specialConverter;
      }
    } else if (baseTypes.containsKey(type)) {
      if (helper != null) {
        helper.converter = ConverterFinder.findConverter(type, false);
      }
    } else if (!initOtherType(helper, type)) {
      if (helper == null) {
        return false;
      }
      throw new EternaException("Invaild row type [" + type.getCanonicalName() + "].");
    }
    return true;
  }

  static boolean initOtherType(RowDataHelper<?> helper, Class<?> type) {
    boolean result = false;
    // Object.class is handled like Map.class, so rows come back as maps; only ResultRow.class sets
    // rowType.
    if (type == Map.class || type == Object.class || type == ResultRow.class) {
      if (helper != null) {
        if (type == ResultRow.class) {
          helper.rowType = true;
        } else {
          helper.mapType = true;
        }
      }
      result = true;
    } else if (BeanTool.checkBean(type)) {
      if (helper != null) {
        helper.beanMap = BeanTool.getBeanMap(type, "");
      }
      result = true;
    }
    return result;
  }

  public Class<T> getType() {
    return this.type;
  }

  @SuppressWarnings("unchecked")
  public T getEmptyRowData() {
    T result;
    if (specialConverter != null) {
      // 如果存在特殊转换时的处理规则
      result = (T) specialConverter.convert(null);
    } else if (converter != null) {
      // 如果是基本类型，使用其对应的ValueConverter进行处理
      result = (T) converter.convert(null);
    } else if (mapType) {
      result = (T) new HashMap<Object, Object>();
    } else if (beanMap != null) {
      // beanMap keeps the created bean as its current one, so createBean must run before getBean.
      beanMap.createBean();
      result = (T) beanMap.getBean();
    } else if (rowType) {
      // The ResultRow type has no empty value and yields null.
      result = null;
    } else {
      result = (T) new HashMap<Object, Object>();
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  public T getRowData(ResultRow row) {
    try {
      T result;
      if (specialConverter != null) {
        // 如果存在特殊转换时的处理规则
        result = (T) specialConverter.convert(row);
      } else if (converter != null) {
        // 如果是基本类型，使用其对应的ValueConverter进行处理
        result = (T) converter.convert(row.getObject(1));
      } else if (mapType) {
        result = (T) ValueContainerMap.createResultRowMap(row);
      } else if (beanMap != null) {
        // Each row gets a new bean, and setValues fills its properties from the row's columns
        // before it is returned.
        beanMap.createBean();
        beanMap.setValues(row);
        result = (T) beanMap.getBean();
      } else if (rowType) {
        result = (T) row;
      } else {
        result = (T) ValueContainerMap.createResultRowMap(row);
      }
      return result;
    } catch (SQLException ex) {
      throw new ExceptionWrapper(ex);
    }
  }

  @SuppressWarnings("unchecked")
  public T checkRowType(Object obj) {
    // A raw ResultRow is converted as in getRowData; any other object is cast unchecked and
    // returned as is, so a wrong type only fails where the caller uses it.
    if (obj instanceof ResultRow) {
      return this.getRowData((ResultRow) obj);
    }
    return (T) obj;
  }

  static {
    baseTypes = new IdentityHashMap<Class<?>, Boolean>();
    baseTypes.put(Boolean.class, Boolean.TRUE);
    baseTypes.put(Byte.class, Boolean.TRUE);
    baseTypes.put(Character.class, Boolean.TRUE);
    baseTypes.put(Short.class, Boolean.TRUE);
    baseTypes.put(Integer.class, Boolean.TRUE);
    baseTypes.put(Long.class, Boolean.TRUE);
    baseTypes.put(Float.class, Boolean.TRUE);
    baseTypes.put(Double.class, Boolean.TRUE);
    baseTypes.put(String.class, Boolean.TRUE);
    baseTypes.put(Time.class, Boolean.TRUE);
    baseTypes.put(Date.class, Boolean.TRUE);
    baseTypes.put(Timestamp.class, Boolean.TRUE);
    baseTypes.put(java.util.Date.class, Boolean.TRUE);
  }

}
