/*
 * Maps the special expression operator names to SpecialOpt objects. "static" reads a static field,
 * "property" reads app configuration, "invoke_" names call a method, and "spring$" names call a
 * Spring bean method. The static and invoke forms act on the object that an earlier step placed in
 * the current AppData cache slot SPECIAL_OPT_OBJ. Any other name returns null.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.base.platform.ISysConst;
import com.solrifen.emap.pedestal.core.AppManager;

import java.lang.reflect.Method;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.expression.SpecialCreater;
import self.micromagic.expression.SpecialOpt;
import self.micromagic.util.StringTool;

/**
 * 根据字段或者方法创建执行表达式的对象.
 *
 */
public class MemberOptCreater
    implements SpecialCreater {


  public SpecialOpt create(String name, Object[] args) {
    SpecialOpt result = null;
    if (name.equals(STATIC_GET_NAME)) {
      result = new StaticGetOpt(this.getOptObj(name), args);
    } else if (name.equals(PROPERTY_GET_NAME)) {
      result = new PropertyGetOpt(args);
    } else if (name.startsWith(METHOD_INVOKE_PREFIX)) {
      // The text after the prefix is the method name, and the number of arguments chooses the
      // overload. For example, "invoke_getName" with no args looks up a getName method that takes
      // zero parameters.
      result = new MethodInvokeOpt(this.getOptObj(name), name.substring(METHOD_INVOKE_PREFIX.length()), args.length);
    } else if (name.startsWith(SPRING_INVOKE_PREFIX)) {
      String config = name.substring(SPRING_INVOKE_PREFIX.length());
      // "spring$app$bean$method" gives three parts and names the app explicitly.
      // "spring$bean$method" gives two parts and uses the current app. Any other part count is an
      // error.
      String[] arr = StringTool.separateString(config, "$", false);
      if (arr.length == 3) {
        result = createSpringInvokeOpt(arr[0], arr[1], arr[2], args.length);
      } else if (arr.length == 2) {
        String appName = AppManager.currentApp().getName();
        result = createSpringInvokeOpt(appName, arr[0], arr[1], args.length);
      } else {
        throw new EternaException("#E2140600056 Error spring invoke [" + name + "].");
      }
    }
    return result;
  }

  public static SpecialOpt createSpringInvokeOpt(String appName, String beanId, String methodName, int paramCount) {
    return new SpringInvokeOpt(appName, beanId, methodName, paramCount);
  }

  public static SpecialOpt createMethodInvokeOpt(Object target, String methdName, int argsCount) {
    return new MethodInvokeOpt(target, methdName, argsCount);
  }

  public static SpecialOpt createMethodInvokeOpt(Object target, Method method) {
    return new MethodInvokeOpt(target, method);
  }

  /**
   * Throws if no object has been stored in the SPECIAL_OPT_OBJ cache slot for the current thread's
   * AppData.
   */
  private Object getOptObj(String name) {
    AppData appData = AppData.getCurrentData();
    Object obj = appData.caches[ISysConst.SPECIAL_OPT_OBJ];
    if (obj == null) {
      throw new EternaException("#E2140600019 Not exists object for opt [" + name + "].");
    }
    return obj;
  }

  public static final String METHOD_INVOKE_PREFIX = "invoke_";

  public static final String STATIC_GET_NAME = "static";

  public static final String PROPERTY_GET_NAME = "property";

  public static final String SPRING_INVOKE_PREFIX = "spring$";

}
