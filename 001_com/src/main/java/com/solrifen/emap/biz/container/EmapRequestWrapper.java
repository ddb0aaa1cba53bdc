/*
 * Wraps a servlet request so its locale comes from, in order, an explicit setLocale, the EMAP_LANG
 * entry in the cookie data of the bound AppData, the container's request locale, and finally
 * EmapMessage's default. The result is cached in the wrapper. Static helpers read and update that
 * cookie data through one shared DataHandler.
 */
package com.solrifen.emap.biz.container;

import com.solrifen.emap.biz.i18n.EmapMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;
import self.micromagic.util.StringTool;
import self.micromagic.util.converter.LocaleConverter;

/**
 * 请求类的包装类.
 */
public class EmapRequestWrapper extends HttpServletRequestWrapper {
  /**
   * 主题提取标志.
   */
  public static final String THEME_FLAG = "THEME";

  /**
   * cookie处理器.
   */
  private static DataHandler cookieHandler;

  /**
   * 语言信息的转换工具.
   */
  private static LocaleConverter localeConverter = new LocaleConverter();

  /**
   * 此请求包装类所属的数据包装类.
   */
  private final AppData appData;

  /**
   * 请求指定的语言版本.
   */
  private Locale locale;

  static {
    cookieHandler = new DataHandler("request-cookie", false, true);
    cookieHandler.setConfig("cookie");
  }

  public EmapRequestWrapper(HttpServletRequest request, AppData appData) {
    super(request);
    this.appData = appData;
  }

  /**
   * 获取cookie的属性.
   */
  public static Map<String, Object> getCookieMap(AppData appData) {
    // With no AppData a fresh empty map is returned, so writes to it are lost.
    return appData == null ? new HashMap<String, Object>()
        : (Map<String, Object>) cookieHandler.getData(appData, false);
  }

  /**
   * 对于某些属性, 当请求的属性与cookie值不一样时, 存入cookie属性中.
   */
  public static void checkParamAndCookie(AppData appData, String... paramName) {
    Map<String, Object> cookies = getCookieMap(appData);
    String value;
    for (String name : paramName) {
      // appData must be non-null here because its request parameter is read directly; empty
      // parameters never overwrite the cookie entry.
      value = appData.getRequestParameter(name);
      if (!StringTool.isEmpty(value) && !value.equals(cookies.get(name))) {
        cookies.put(name, value);
      }
    }
  }

  /**
   * 改变语言版本.
   */
  public static void changeLocale(AppData appData, String locale) {
    // A wrapper that has already resolved its locale keeps it; only later resolutions see the new
    // value.
    getCookieMap(appData).put("EMAP_LANG", locale);
  }

  /**
   * 设置语言信息. 若传入为空, 则使用默认的语言. 返回原来的语言.
   */
  public Locale setLocale(Locale locale) {
    // Reading through getLocale means the returned old value is the resolved locale even if none
    // was cached yet.
    Locale old = getLocale();
    this.locale = locale == null ? EmapMessage.getDefaultLocale() : locale;
    return old;
  }

  /**
   * 返回客户请求的语言.
   */
  @Override
  public Locale getLocale() {
    if (this.locale == null) {
      Map<String, Object> cookies = getCookieMap(this.appData);
      String tmp = (String) cookies.get("EMAP_LANG");
      if (StringTool.isEmpty(tmp)) {
        this.locale = super.getLocale();
        if (this.locale == null) {
          this.locale = EmapMessage.getDefaultLocale();
        }
      } else {
        this.locale = localeConverter.convertToLocale(tmp);
      }
    }
    return this.locale;
  }

}
