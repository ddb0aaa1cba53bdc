/*
 * Throttled DAO listener that reaches its dictionary container only through a weak reference, so
 * the listener does not keep the container reachable. Equality and hash code use an "app
 * name/table id" key, so two listeners for the same app and dictionary table count as one in sets
 * or maps.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.base.platform.IDaoListener;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import self.micromagic.eterna.dao.Dao;

class DictionaryClearListenerRef extends AbstractDictionaryClear implements IDaoListener {

   private final Reference<DictionaryContainer> ref;
   private final String id;

   public DictionaryClearListenerRef(DictionaryContainer container) {
      this.id = container.getAppName().concat("/").concat(container.getDictionaryTable().getId());
      this.ref = new WeakReference(container);
   }

   @Override
   public IDaoListener afterInit(Dao dao) {
      return null;
   }

   @Override
   public void doClear(long nextTime) {
      DictionaryContainer container = this.ref.get();
      // Once the container has been collected, clearing does nothing.
      if (container != null) {
         container.clear(nextTime);
      }
   }

   @Override
   public int hashCode() {
      return this.id.hashCode();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof DictionaryClearListenerRef) {
         return this.id.equals(((DictionaryClearListenerRef) obj).id);
      }
      return false;
   }
}
