/*
 * Calls one public method on a fixed target through a MethodProxy from ProxyTool. Each argument is
 * first converted to its declared parameter type by a matching TypeConverter. A Class target means
 * the method is looked up on that class itself; any other target is looked up on its runtime
 * class.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.base.core.ExceptionWrapper;

import java.lang.reflect.Method;

import self.micromagic.cg.proxy.MethodProxy;
import self.micromagic.cg.proxy.ProxyTool;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.expression.SpecialOpt;

/**
 * 方法调用的操作.
 *
 */
class MethodInvokeOpt implements SpecialOpt {

  /**
   * The method is resolved once here by name and parameter count, and every later exec reuses the
   * same proxy and converters.
   */
  public MethodInvokeOpt(Object obj, String name, int paramCount) {
    this.target = obj;
    Class<?> type = obj instanceof Class? (Class<?>) obj : obj.getClass();
    Method wanted = findMethod(type, name, paramCount);
    this.proxy = ProxyTool.createMethodProxy(wanted, false);
    this.params = initParams(wanted);
  }

  public MethodInvokeOpt(Object target, Method method) {
    this.target = target;
    this.proxy = ProxyTool.createMethodProxy(method, false);
    this.params = initParams(method);
  }

  /**
   * Searches only public methods, including inherited ones. Overloads with the same arity are
   * treated as ambiguous: two one-parameter print methods raise an error instead of one being
   * picked.
   */
  private static Method findMethod(Class<?> type, String name, int paramCount) {
    Method wanted = null;
    for (Method method : type.getMethods()) {
      if (name.equals(method.getName()) && method.getParameterTypes().length == paramCount) {
        if (wanted != null) {
          throw new EternaException(
              "#E2140600056 More then one method [" + name + "] with " + paramCount
                  + " param in [" + type.getCanonicalName() + "].");
        }
        wanted = method;
      }
    }
    if (wanted == null) {
      throw new EternaException(
          "#E2140600056 Not found method [" + name + "] with " + paramCount
              + " param in [" + type.getCanonicalName() + "].");
    }
    return wanted;
  }

  private static TypeConverter[] initParams(Method method) {
    Class<?>[] paramArr = method.getParameterTypes();
    TypeConverter[] tmpParams = new TypeConverter[paramArr.length];
    for (int i = 0; i < paramArr.length; i++) {
      tmpParams[i] = new TypeConverter(paramArr[i], false);
    }
    return tmpParams;
  }

  /**
   * args must hold at least as many entries as there are parameters; extra entries are ignored. A
   * null argument becomes its converter's default value, for example the default value for an int
   * parameter. Any exception thrown by the call is wrapped by ExceptionWrapper.
   */
  public Object exec(Object[] args) {
    Object[] values = new Object[this.params.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = this.params[i].convertValue(args[i]);
    }
    try {
      return this.proxy.invoke(this.target, values);
    } catch (Exception ex) {
      throw ExceptionWrapper.wrapException(ex);
    }
  }

  public boolean isStabile() {
    return false;
  }

  private final Object target;

  private final MethodProxy proxy;

  private final TypeConverter[] params;

}
