/*
 * Writes a model through DataPrinter as one object holding its name and then its items, printed by
 * PageActionMeta.printModelItem under the key "controls". foreignFlag decides whether the locale
 * of the current AppData is passed along for foreign-key entries or null is passed instead.
 */
package com.solrifen.emap.model2.impl;

import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.model2.IEmapModel;

import java.io.IOException;
import java.io.Writer;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.view.DataPrinter;

/**
 * 
 * 用于对Model对象进行输出.
 */
public class ModelPrinter implements DataPrinter.BeanPrinter {

  private final boolean foreignFlag;
  private final IEmapModel model;
  
  /**
   * 构造函数.
   * 
   * @param foreignFlag 属性中的外码是否需要输出字典表的信息.
   */
  public ModelPrinter(boolean foreignFlag, IEmapModel model) {
    this.foreignFlag = foreignFlag;
    this.model = model;
  }

  @Override
  public void print(DataPrinter printer, Writer out, Object obj) throws IOException {
    printer.printObjectBegin(out);
    printer.printPair(out, "name", this.model.getName(), true);
    // The locale is looked up only when foreignFlag is set; otherwise printModelItem gets null for
    // it.
    if (this.foreignFlag) {
      PageActionMeta.printModelItem(this.model, "controls", PlatformEnv.getLocale(AppData.getCurrentData()), printer,
          out, null);
    } else {
      PageActionMeta.printModelItem(this.model, "controls", null, printer, out, null);
    }
    printer.printObjectEnd(out);
  }

}
