/*
 * Writes one page action or page model as a JSON-style object. The object holds the alias, the
 * model and app names, the action URL and the model type. After these come a list of ModelItemMeta
 * for the result model under "controls" and, when EmapContext asks for it, one for the condition
 * model under "params". printModelInfo also returns, through an ObjectRef, the app bound to the
 * model's factory. print0 passes that app to every ModelItemMeta, so captions are localized with
 * that app's message source. The static path set tells ModelItemMeta which "web." attributes are
 * paths that need the context path check.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.core.PageInfoTool;
import com.solrifen.emap.model2.CustomModel;
import com.solrifen.emap.model2.IEmapItem;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.pedestal.app.IEmapApp;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import self.micromagic.eterna.security.Permission;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.util.StringTool;
import self.micromagic.util.ref.ObjectRef;

/**
 * 页面元数据封装类
 *
 */
public class PageActionMeta implements DataPrinter.BeanPrinter {

  private final Locale locale;
  private final IEmapPage.Action action;
  private final String modelType;
  private final IEmapModel resultModel;
  private final IEmapModel conditionModel;

  /**
   * 页面改写动作属性集合
   */
  private static Map<String, Boolean> pathAttrSet;

  static {
    // The map works as a set: only containsKey is checked and the Boolean values are never read.
    pathAttrSet = new HashMap<String, Boolean>();
    pathAttrSet.put("web.url", Boolean.TRUE);
  }

  /**
   * 创建页面元数据
   *
   * @param locale
   *          国际化语言
   * @param modelType
   *          模型类型
   * @param resultModel
   *          结果集模型
   * @param conditionModel
   *          参数集模型
   * @param action
   *          页面动作、页面模型
   */
  public PageActionMeta(Locale locale, String modelType, IEmapModel resultModel,
      IEmapModel conditionModel, IEmapPage.Action action) {
    this.locale = locale;
    this.modelType = modelType;
    this.resultModel = resultModel;
    this.conditionModel = conditionModel;
    this.action = action;
  }

  /**
   * 打印模型相关信息
   *
   * @param printer
   *          JSON解析
   * @param out
   *          字符输出流
   * @param model
   *          结果集模型或参数集模型
   * @param action
   *          页面动作或者页面模型
   * @param outApp
   *          应用对象
   * @throws IOException
   *           IO操作异常
   */
  public static void printModelInfo(DataPrinter printer, Writer out,
      IEmapModel model, IEmapPage.Action action, ObjectRef outApp) throws IOException {
    // The model must not be null; print0 passes resultModel or, failing that, conditionModel.
    EternaFactory factory = model.getFactory();
    // 若工厂为空或为自定义模型
    if (factory == null || model instanceof CustomModel) {
      // 针对自定义模型生成模型名称与模型所在应用名称
      String modelName = model.getName() + ".custom";
      // A custom or factory-less model gets the suffix ".custom", so "order" becomes
      // "order.custom". The app name comes from the page's container, and outApp is left unset, so
      // ModelItemMeta later falls back to the current app's message source.
      printer.printPair(out, "modelName", modelName, false);
      String appName = action.getBinder().getContainer().getAppName();
      printer.printPair(out, "appName", appName, false);
    } else {
      // 获取模型名称
      printer.printPair(out, "modelName", model.getName(), false);
      // 从工厂实例中获取模型所在应用名称，若工厂没有绑定应用则取当前运行中的应用
      IEmapApp app = (IEmapApp) factory.getFactoryContainer()
          .getAttribute("_app");
      // The ref is set even when the factory container has no "_app" attribute, in which case it
      // holds null.
      outApp.setObject(app);
      // Only the printed name falls back to the current app; outApp still carries null.
      String appName = app != null ? app.getName()
          : AppManager.currentApp().getName();
      printer.printPair(out, "appName", appName, false);
    }
  }

  @Override
  public void print(DataPrinter printer, Writer out, Object obj)
      throws IOException {
    // The passed object is ignored; everything printed comes from the fields given to the
    // constructor.
    this.print0(printer, out, null);
  }

  /**
   * 将页面元数据打印为JSON串
   *
   * @param printer
   *          JSON解析
   * @param out
   *          字符输出流
   * @param p
   *          权限
   * @throws IOException
   *           IO操作异常
   */
  private void print0(DataPrinter printer, Writer out, Permission p)
      throws IOException {

    printer.printObjectBegin(out);
    // 打印动作别名
    printer.printPair(out, "name", action.getAlias(), true);
    // 打印参数相关信息，若没有结果集则获取参数集模型
    IEmapModel model = this.resultModel != null ? this.resultModel
        : this.conditionModel;
    // This holder is filled by printModelInfo and read after the call to get the app used for item
    // captions.
    ObjectRef outApp = new ObjectRef();
    printModelInfo(printer, out, model, action, outApp);
    // 若页面动作URL存在，先检查URL的正确性且统一处理后再输出
    if (!StringTool.isEmpty(action.getPath())) {
      // PageModelImpl returns a null path, so page models are printed without a "url" pair.
      printer.printPair(out, "url", PageInfoTool.checkContextPath(action
          .getPath()), false);
    }
    // 输出模型类型
    printer.printPair(out, "type", this.modelType, false);
    // This is null for custom or factory-less models, or when the factory has no bound app.
    IEmapApp app = (IEmapApp) outApp.getObject();
    // 打印结果集元数据
    printModelItem(this.resultModel, "controls", this.locale, printer, out, app);
    // 是否打印参数集
    if (EmapContext.isNeedModelParam()) {
      // 打印参数集元数据
      printModelItem(this.conditionModel, "params", this.locale, printer, out,
          app);
    }
    // When the result model or the condition model is null, printModelItem writes no key for it.
    printer.printObjectEnd(out);
  }

  /**
   * 打印模型项元数据
   *
   * @param model
   *          模型
   * @param subName
   *          子项名
   * @param locale
   *          国际化语言
   * @param printer
   *          JSON解析
   * @param out
   *          字符输出流
   * @param app
   *          应用
   * @throws IOException
   *           IO操作异常
   */
  static void printModelItem(IEmapModel model, String subName, Locale locale,
      DataPrinter printer, Writer out, IEmapApp app) throws IOException {
    // A null model writes nothing at all, not even an empty list.
    if (model != null) {
      // 区分结果集或者参数集，若subName名为params则为参数集模型
      boolean resultFlag = !"params".equals(subName);
      // resultFlag is true for "controls" and for any subName other than "params".
      int itemCount = model.getItemCount();
      List<ModelItemMeta> items = new ArrayList<ModelItemMeta>(itemCount);
      for (int i = 0; i < itemCount; i++) {
        // 获取模型项元数据实例，全部存放入list中方便打印时直接解析
        IEmapItem item = model.getItem(i);
        // Each ModelItemMeta gets the same locale and app, so every item in the list resolves
        // captions in the same way.
        items.add(new ModelItemMeta(locale, app, item, resultFlag));
      }
      printer.printPair(out, subName, items, false);
    }
  }

  /**
   * 判断属性是否为页面改写属性
   *
   * @param name
   *          属性名
   * @return 是否为页面改写属性
   */
  static public boolean isPathAttr(String name) {
    // Matches whole attribute names only, including the "web." prefix, as in "web.url".
    return PageActionMeta.pathAttrSet.containsKey(name);
  }
}
