/*
 * Writes one model item as a JSON-style object through a DataPrinter: its name, its pure type name
 * and, when a caption exists, a caption localized where possible. After that it writes either the
 * item's "web." attributes, for result items, or the required and dataSize values, for parameters,
 * and it ends with a format value. The constructor picks the message source once, and getCaption
 * uses it to resolve the foreign caption key. PageActionMeta.printModelItem builds one instance
 * per model item and passes the app found by printModelInfo, which may be null.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.springframework.context.MessageSource;

import self.micromagic.eterna.share.TypeManager;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.util.StringTool;

/**
 * Model项元数据封装类
 *
 */
class ModelItemMeta implements DataPrinter.BeanPrinter {

  /**
   * web模块format属性名
   */
  private static final String ITEM_FORMAT_FLAG = "format";

  private final Locale locale;
  private final MessageSource messageSource;
  private final IEmapItem item;
  /**
   * 是否为结果集
   */
  private final boolean resultFlag;

  /**
   * 创建项元数据
   *
   * @param locale
   *          国际化语言
   * @param app
   *          应用
   * @param item
   *          项信息
   * @param resultFlag
   *          是否为结果集
   */
  public ModelItemMeta(Locale locale, IEmapApp app, IEmapItem item, boolean resultFlag) {
    this.locale = locale;
    // The message source stays null when no locale is given or multi-language mode is off;
    // getCaption then returns the foreign caption key as it is.
    this.messageSource = getMessageSource(locale, app);
    this.item = item;
    this.resultFlag = resultFlag;
  }

  /**
   * 获取国际化对象
   *
   * @param locale
   *          国际化对象
   * @param app
   *          应用
   * @return 国际化对象
   */
  static private MessageSource getMessageSource(Locale locale, IEmapApp app) {
    // A null app falls back to the current app's Spring context, so captions still resolve when
    // the model's factory has no bound app.
    return locale == null || EmapContext.isMultiForeign() == false ? null
        : app == null ? AppManager.currentApp().getSpring()
            : app.getSpring();
  }

  @Override
  public void print(DataPrinter printer, Writer out, Object obj)
      throws IOException {
    printer.printObjectBegin(out);
    printer.printPair(out, "name", item.getName(), true);
    printer.printPair(out, "dataType", TypeManager.getPureTypeName(
        item.getType()), false);
    // The null check uses the plain caption, but the printed value comes from getCaption and may
    // be the localized text instead.
    if (item.getCaption() != null) {
      printer.printPair(out, "caption", getCaption(), false);
    }
    // 分别对结果集与参数进行不同的输出
    if (resultFlag) {
      String[] names = item.getAttributeNames();
      // The prefix is 4 characters long, so an attribute "web.url" is printed under the key "url".
      int prefixCount = "web.".length();
      for (String name : names) {
        if (name.startsWith("web.")) {
          Object v = item.getAttribute(name);
          // 页面改写属性需要处理上下文路径
          if (v != null && PageActionMeta.isPathAttr(name)) {
            // Only names in PageActionMeta's path set, which holds "web.url", are passed through
            // the context path check; null values are printed unchanged.
            v = PageInfoTool.checkContextPath(v.toString());
          }
          printer.printPair(out, name.substring(prefixCount), v, false);
        }
      }
    } else {
      // "required" is written only when it is true, and dataSize only when it is positive, so 0 or
      // a negative size leaves the key out.
      if (item.isRequired()) {
        printer.printPair(out, "required", true, false);
      }
      int dataSize = item.getDataSize();
      if (dataSize > 0) {
        printer.printPair(out, "dataSize", dataSize, false);
      }
    }
    // 格式化属性取属性前缀为web的format；若没有这个属性则取pattern属性
    String format = (String) item.getAttribute("web."
        + ModelItemMeta.ITEM_FORMAT_FLAG);
    // When "web.format" exists, a result item has already printed it as "format" in the loop
    // above, so this branch prints it again only for parameters. When it is absent, a non-empty
    // "pattern" is printed as "format" for both kinds of item.
    if (format == null) {
      format = (String) item.getAttribute("pattern");
      if (!StringTool.isEmpty(format)) {
        printer.printPair(out, ModelItemMeta.ITEM_FORMAT_FLAG, format, false);
      }
    } else if (!resultFlag) {
      printer.printPair(out, ModelItemMeta.ITEM_FORMAT_FLAG, format, false);
    }
    printer.printObjectEnd(out);
  }

  /**
   * 获取标题，如果有国际化属性则从国际化对象里获取其对应的值
   *
   * @return 标题
   */
  private String getCaption() {
    // The foreign caption is used only when a locale was given; without one the plain caption is
    // returned.
    if (locale != null) {
      String tmp = item.getForeignCaption();
      if (!StringTool.isEmpty(tmp)) {
        // Spring's getMessage without a default message throws NoSuchMessageException when the key
        // has no entry for the locale.
        return messageSource == null ? tmp : messageSource.getMessage(tmp,
            null, locale);
      }
    }
    // This fallback is reached when there is no locale or the foreign caption is empty.
    return item.getCaption();
  }
}
