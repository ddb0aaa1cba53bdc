/*
 * Throttled DAO listener that holds its dictionary container by a strong reference and asks it to
 * clear whenever a clear is due; afterInit returns null.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.base.platform.IDaoListener;

import self.micromagic.eterna.dao.Dao;

class DictionaryClearListener extends AbstractDictionaryClear implements IDaoListener {

   private final DictionaryContainer container;

   public DictionaryClearListener(DictionaryContainer container) {
      this.container = container;
   }

   @Override
   public IDaoListener afterInit(Dao dao) {
      return null;
   }

   @Override
   public void doClear(long nextTime) {
      this.container.clear(nextTime);
   }

}
