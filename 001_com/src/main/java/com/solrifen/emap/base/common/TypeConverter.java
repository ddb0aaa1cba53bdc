/*
 * Converts a value to a wanted Java type. A value whose type is already assignable passes through
 * unchanged. Arrays are converted element by element. Simple types use a ValueConverter from
 * ConverterFinder, and bean types are filled from a Map or from another bean's properties. For a
 * primitive type, null becomes that converter's value for null instead of null.
 */
package com.solrifen.emap.base.common;

import java.util.Map;

import self.micromagic.cg.ArrayTool;
import self.micromagic.cg.BeanMap;
import self.micromagic.cg.BeanTool;
import self.micromagic.cg.ClassGenerator;
import self.micromagic.eterna.dao.ResultRow;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;
import self.micromagic.util.ref.IntegerRef;

/**
 * 通用的字符串类型转换类.
 *
 */
public class TypeConverter {

  /**
   * 根据所给的类型创建类型转换器.
   */
  public TypeConverter(Class<?> wantedType, boolean checkInInit) {
    this.wantedType = wantedType;
    // cellType and arrayLevel are filled in by ClassGenerator.getArrayElementType. The converter
    // and the bean check then apply to the element type, not to the array type.
    if (ClassGenerator.isArray(wantedType)) {
      IntegerRef aLevel = new IntegerRef();
      this.cellType = ClassGenerator.getArrayElementType(wantedType, aLevel);
      this.arrayLevel = aLevel.value;
      this.converter = ConverterFinder.findConverter(this.cellType, false);
      this.beanType = this.converter == null && BeanTool.checkBean(this.cellType);
    } else {
      this.converter = ConverterFinder.findConverter(wantedType, wantedType.isPrimitive());
      this.beanType = this.converter == null && BeanTool.checkBean(wantedType);
    }
    // With checkInInit true, a type with no converter that is not a bean and cannot accept a
    // ResultRow fails here. With false, as MethodInvokeOpt uses it, such a type fails only in
    // convertValue.
    if (checkInInit && this.converter == null && !beanType && !wantedType.isAssignableFrom(ResultRow.class)) {
      throw new EternaException(
          "Can't make type converter for [" + wantedType.getCanonicalName() + "].");
    }

    // Converting null with emptyToNull switched off yields the primitive's stored default. The
    // flag is then turned back on, so later conversions keep their usual empty handling.
    if (wantedType.isPrimitive()) {
      this.converter.setEmptyToNull(false);
      this.defaultValue = this.converter.convert((Object) null);
      this.converter.setEmptyToNull(true);
    }
  }

  /**
   * 获取对应的类型.
   */
  public <T> Class<T> getWantedType() {
    return (Class<T>) this.wantedType;
  }

  /**
   * 转换一个值为当前类型的对象.
   */
  public Object convertValue(Object value) {
    if (value == null) {
      return this.defaultValue;
    }
    Object result;
    Class<?> valueType = value.getClass();
    // The assignability check comes first, so no conversion runs for a value that already fits.
    // The array branch must come before the converter branch, because for arrays the converter
    // belongs to the element type.
    if (valueType == this.wantedType || this.wantedType.isAssignableFrom(valueType)) {
      result = value;
    } else if (this.arrayLevel > 0) {
      result = ArrayTool.convertArray(this.arrayLevel, this.cellType, value, this.converter, true);
    } else if (this.converter != null) {
      result = this.converter.convert(value);
      // A converter that returns null for a primitive type falls back to the stored default, since
      // a null cannot be passed where a primitive is expected.
      if (result == null && this.defaultValue != null) {
        result = this.defaultValue;
      }
    } else if (this.beanType) {
      // A new bean of the wanted type is filled either directly from a Map or from the property
      // view of the source bean.
      BeanMap map = BeanTool.getBeanMap(this.wantedType, "");
      if (value instanceof Map) {
        map.setValues((Map) value);
      } else {
        BeanMap tmpMap = BeanTool.getBeanMap(value);
        tmpMap.setBean2Map(true);
        map.setValues(tmpMap);
      }
      result = map.getBean();
    } else {
      throw new EternaException("Can't convert [" + valueType.getCanonicalName() + "] to ["
          + this.wantedType.getCanonicalName() + "].");
    }
    return result;
  }

  private final Class<?> wantedType;

  /**
   * Stays 0 for non-array types, which sends convertValue past the array branch.
   */
  private int arrayLevel;

  private final ValueConverter converter;

  private final boolean beanType;

  private Class<?> cellType;

  private Object defaultValue;

}
