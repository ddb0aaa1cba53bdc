/*
 * Prints a condition builder as an object with its name and caption through a DataPrinter. When a
 * locale is given, the caption is translated by the MessageSource if there is one. Otherwise it is
 * looked up in a from/to map read once from builder_caption_translation.xml, found first under the
 * ROOT folder of the app root directory and then at the classpath root, and kept in a static
 * field.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.EmapTool;
import com.solrifen.emap.pedestal.core.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.springframework.context.MessageSource;

import self.micromagic.eterna.digester2.dom.DocumentTool;
import self.micromagic.eterna.search.ConditionBuilder;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.util.StringTool;

/**
 * 条件查询构建器, 用于显示时的操作类
 */
class BuilderMeta implements DataPrinter.BeanPrinter {

  private static final Logger LOG = EmapTool.createSlf4jLogger();

  private static final String TRANSLATION_FILE = "builder_caption_translation.xml";

  /**
   * Loaded on first use by getCaptionTranslationMap and shared by every instance after that.
   */
  private static Map<String, String> captionTranslation;

  private final Locale locale;
  private final MessageSource messageSource;
  private final ConditionBuilder builder;

  public BuilderMeta(Locale locale, MessageSource messageSource, ConditionBuilder builder) {
    this.locale = locale;
    this.messageSource = messageSource;
    this.builder = builder;
  }

  public void print(DataPrinter p, Writer out, Object bean) throws IOException {
    p.printObjectBegin(out);
    p.printPair(out, "name", builder.getName(), true);
    String caption = builder.getCaption();
    if (locale != null) {
      if (messageSource != null) {
        // With a MessageSource, the builder's caption is used as the message code.
        caption = messageSource.getMessage(caption, null, locale);
      } else {
        // A missing or empty translation keeps the original caption.
        Map<String, String> translationMap = getCaptionTranslationMap();
        String tmp = translationMap.get(caption);
        if (!StringTool.isEmpty(tmp)) {
          caption = tmp;
        }
      }
    }
    p.printPair(out, "caption", caption, false);
    p.printObjectEnd(out);
  }

  /**
   * 获取标题国际化的Map
   *
   * @return 标题国际化的Map
   */
  private static Map<String, String> getCaptionTranslationMap() {
    // The field is read once into a local, so the map returned is the one just checked or built.
    // Two threads may both build it; the last write wins, and the only cost is a repeated load.
    Map<String, String> tmp = captionTranslation;
    if (tmp == null) {
      File base = AppManager.getAppRootDir();
      if (base != null) {
        File root = new File(base, "ROOT");
        File translationFile = new File(root, TRANSLATION_FILE);
        if (translationFile.isFile()) {
          try {
            tmp = makeCaptionTranslationMap(new FileInputStream(translationFile));
          } catch (Exception ex) {
            LOG.error("Error in read file [" + TRANSLATION_FILE + "].", ex);
          }
        }
      }
      // The classpath copy is used when there is no app root, no file, or the file cannot be
      // opened. A parse error inside makeCaptionTranslationMap instead gives an empty map, and
      // that empty map is cached.
      if (tmp == null) {
        InputStream stream = BuilderMeta.class.getResourceAsStream(
          "/".concat(TRANSLATION_FILE));
        tmp = makeCaptionTranslationMap(stream);
      }
      captionTranslation = tmp;
    }
    return tmp;
  }

  private static Map<String, String> makeCaptionTranslationMap(InputStream stream) {
    // Each translation element needs a non-empty "from" and a present "to", which may be empty. A
    // repeated "from" is logged and its first mapping kept. Any failure is logged and the entries
    // read so far are returned, so the result is never null.
    Map<String, String> result = new HashMap<String, String>();
    try {
      Document doc = DocumentTool.createDoc(stream);
      Iterator<?> itr = doc.getRootElement().elementIterator("translation");
      while (itr.hasNext()) {
        Element e = (Element) itr.next();
        String from = e.attributeValue("from");
        String to = e.attributeValue("to");
        if (!StringTool.isEmpty(from) && to != null) {
          if (result.containsKey(from)) {
            LOG.error("Duplicate from [" + from
                + "] in file [" + TRANSLATION_FILE + "].");
          } else {
            result.put(from, to);
          }
        }
      }
    } catch (Exception ex) {
      LOG.error("Error in make builder caption translation map.", ex);
    }

    return result;
  }
}
