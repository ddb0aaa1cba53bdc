/*
 * Returns the value of a public static field from the target's class, or from the target itself
 * when the target is a Class. A field name given as a constant expression is resolved once at
 * construction, and the operator is then stable only if that field is final. Any other field name
 * is looked up again on every exec.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.base.core.ExceptionWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.expression.ExprTool;
import self.micromagic.expression.SpecialOpt;

/**
 * 静态字段获取的操作.
 *
 */
class StaticGetOpt implements SpecialOpt {

  public StaticGetOpt(Object obj, Object[] args) {
    if (args == null || args.length == 0 || args[0] == null) {
      throw new EternaException(
          "#E2140600056 Not found parameter [field name] in opt [" + MemberOptCreater.STATIC_GET_NAME + "].");
    }
    this.type = (obj instanceof Class ? (Class<?>) obj : obj.getClass());
    // A non-constant name leaves field null and stabile false, because the name may differ from
    // one call to the next.
    if (ExprTool.isConstObject(args[0])) {
      this.field = getField(args[0].toString());
      int mod = this.field.getModifiers();
      this.stabile = Modifier.isFinal(mod);
    } else {
      this.stabile = false;
    }
  }

  public Object exec(Object[] args) {
    // When the name was not constant, args[0] is read again and looked up on every call.
    Field tmp = (this.field != null ? this.field : getField(args[0].toString()));
    try {
      return tmp.get(null);
    } catch (Exception ex) {
      throw ExceptionWrapper.wrapException(ex);
    }
  }

  /**
   * Class.getField finds only public fields, including inherited ones. A missing field is wrapped
   * by ExceptionWrapper. An instance field is rejected, because exec reads the value with a null
   * target.
   */
  private Field getField(String fieldName) {
    Field result;
    try {
      result = this.type.getField(fieldName);
    } catch (Exception ex) {
      throw ExceptionWrapper.wrapException(ex);
    }
    int mod = result.getModifiers();
    if (!Modifier.isStatic(mod)) {
      throw new EternaException(
          "#E2140600056 The field [" + fieldName + "] in ["
              + this.type.getCanonicalName() + "] isn't static.");
    }
    return result;
  }

  public boolean isStabile() {
    return this.stabile;
  }

  private final boolean stabile;

  private final Class<?> type;

  private Field field;

}
