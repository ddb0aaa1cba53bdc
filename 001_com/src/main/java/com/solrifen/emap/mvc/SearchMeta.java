/*
 * Describes a search for a page action, prints that description through the Eterna DataPrinter,
 * and also builds Search objects for a model. print writes the action alias, the model info, one
 * ConditionMeta per visible, non-ignored condition property, and the condition builder lists those
 * conditions refer to. The builder-list map is shared: each ConditionMeta receives it while the
 * controls are built, and makeBuilderList then replaces each entry's value with BuilderMeta
 * objects taken from the factory.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.base.core.EmapContext;
import com.solrifen.emap.base.platform.PlatformEnv;
import com.solrifen.emap.model2.IEmapModel;
import com.solrifen.emap.model2.IEmapPage;
import com.solrifen.emap.model2.impl.ModelRef;
import com.solrifen.emap.model2.impl.PageActionMeta;
import com.solrifen.emap.pedestal.app.IEmapApp;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.context.MessageSource;

import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.search.ConditionBuilder;
import self.micromagic.eterna.search.ConditionProperty;
import self.micromagic.eterna.search.Search;
import self.micromagic.eterna.search.impl.SearchImpl;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.view.DataPrinter;
import self.micromagic.util.ref.ObjectRef;

public class SearchMeta implements DataPrinter.BeanPrinter {

   private final IEmapPage.Action action;
   private final IEmapModel model;
   private final Search search;

   public SearchMeta(IEmapPage.Action action, IEmapModel model, Search search) {
      this.action = action;
      this.model = model;
      this.search = search;
   }

   /**
    * Builds a SearchImpl named "<model name>.search" whose entity ref points at the model. With
    * init true, it is initialized against the factory and the created Search is returned.
    * Otherwise it is registered in the factory and returned uninitialized.
    */
   public static Search makeSearch(IEmapModel model, EternaFactory factory, boolean init) {
      SearchImpl search = new SearchImpl();
      ModelRef ref = new ModelRef();
      ref.setUseEntity(model);
      ref.setEntityName(model.getName());
      search.addEntityRef(ref);
      search.setFactory(factory);
      search.setName(model.getName().concat(".search"));
      if (init) {
         search.initialize(factory);
         return (Search) search.create();
      } else {
         factory.registerObject(search);
         return search;
      }
   }

   public void print(DataPrinter p, Writer out, Object bean) throws IOException {
      p.printObjectBegin(out);
      p.printPair(out, "name", this.action.getAlias(), true);

      PageActionMeta.printModelInfo(p, out, this.model, this.action, new ObjectRef());

      Map<String, List<BuilderMeta>> blCache = new HashMap();
      List<ConditionMeta> cList = new ArrayList();
      Locale locale = PlatformEnv.getLocale(AppData.getCurrentData());
      MessageSource messageSource;
      // Localized texts need both a locale and multi-language mode; otherwise ConditionMeta and
      // BuilderMeta get a null message source.
      if (locale != null && EmapContext.isMultiForeign()) {
         IEmapApp app = this.action.getBinder().getContainer().getApp();
         messageSource = app.getSpring();
      } else {
         messageSource = null;
      }
      int count = this.search.getConditionPropertyCount();
      for (int i = 0; i < count; i++) {
         ConditionProperty cp = this.search.getConditionProperty(i);
         if (cp.isVisible() && !cp.isIgnore()) {
            cList.add(new ConditionMeta(locale, messageSource, cp, blCache));
         }
      }
      p.printPair(out, "controls", cList, false);
      // Must run after all ConditionMeta objects are built, since only the keys present in blCache
      // at that point get builder lists.
      this.makeBuilderList(blCache, locale, messageSource);
      p.printPair(out, "builderLists", blCache, false);

      p.printObjectEnd(out);
   }

   private void makeBuilderList(Map<String, List<BuilderMeta>> blCache, Locale locale, MessageSource messageSource) {
      Iterator<Map.Entry<String, List<BuilderMeta>>> itr = blCache.entrySet().iterator();
      while (itr.hasNext()) {
         Map.Entry<String, List<BuilderMeta>> e = itr.next();
         String key = e.getKey();
         // Each key is looked up as a builder list name in the search's factory. Calling setValue
         // during iteration changes values only, not the map's structure, so the iterator stays
         // valid.
         List<?> bList = this.search.getFactory().getConditionBuilderList(key);
         Iterator<?> itr_bList = bList.iterator();
         List<BuilderMeta> bmList = new ArrayList();
         while (itr_bList.hasNext()) {
            ConditionBuilder builder = (ConditionBuilder) itr_bList.next();
            bmList.add(new BuilderMeta(locale, messageSource, builder));
         }
         e.setValue(bmList);
      }
   }
}
