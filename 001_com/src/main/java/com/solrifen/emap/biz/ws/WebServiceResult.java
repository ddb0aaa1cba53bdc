/*
 * A query result that also carries named extra values added after it is built. getExtParam looks
 * up a single value. getExtParams returns null when nothing was added and otherwise a read-only
 * view of the map.
 */
package com.solrifen.emap.biz.ws;

import com.solrifen.emap.model2.QueryResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import self.micromagic.eterna.dao.ResultIterator;

class WebServiceResult<T> extends QueryResult<T> {

   /** 扩展参数. */
   private final Map<String, Object> extParams = new HashMap<String, Object>();

   public WebServiceResult(Class<T> type, ResultIterator resultItr) {
      super(type, resultItr);
   }

   @Override
   public Object getExtParam(String name) {
      return this.extParams.get(name);
   }

   @Override
   public Map<String, Object> getExtParams() {
      // When nothing was added the result is null rather than an empty map, so callers must check
      // for null.
      if (this.extParams.isEmpty()) {
         return null;
      }
      return Collections.<String, Object>unmodifiableMap(this.extParams);
   }

   public void addExtParam(String name, Object value) {
      // Adding a name that is already present overwrites its earlier value.
      this.extParams.put(name, value);
   }

}
