/*
 * Prepares one named entry of a parameter map before it is used. A configured default is written
 * when it is forced, or when the entry counts as missing; a DataHandler default is first resolved
 * against the current AppData. Otherwise an existing non-null value is passed through the
 * preparer's conversion. Without a preparer, values are stored unchanged.
 */
package com.solrifen.emap.biz.ws;

import java.util.Map;

import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;

class ParamProcessor {

  private final String name;
  private final Object defaultValue;
  private final boolean forceDefault;
  private final PreparerCreater preparer;

  public ParamProcessor(String name, Object defaultValue, boolean forceDefault,
      PreparerCreater preparer) {
    this.name = name;
    this.defaultValue = defaultValue;
    this.forceDefault = forceDefault;
    this.preparer = preparer;
  }

  @SuppressWarnings("unchecked")
  public void processParam(Map<String, Object> params, boolean checkNull, AppData appData) {
    if (defaultValue != null) {
      if (forceDefault) {
        Object paramValue = defaultValue;
        if (paramValue instanceof DataHandler) {
          paramValue = ((DataHandler) paramValue).getData(appData, false);
        }
        params.put(name, convertValue(paramValue));
        return;
      } else {
        boolean needDefault;
        // With checkNull, a key that is present but holds null counts as missing and gets the
        // default. Without it, only an absent key does, so an explicit null is kept.
        if (checkNull) {
          needDefault = params.get(name) == null;
        } else {
          needDefault = !params.containsKey(name);
        }
        if (needDefault) {
          Object paramValue = defaultValue;
          if (paramValue instanceof DataHandler) {
            paramValue = ((DataHandler) paramValue).getData(appData, false);
          }
          params.put(name, convertValue(paramValue));
          return;
        }
      }
    }
    if (preparer != null) {
      Object paramValue = params.get(name);
      if (paramValue != null) {
        Object newValue = convertValue(paramValue);
        // The entry is written back only when the conversion returned a different object, so the
        // map is not touched when the value comes back identical.
        if (newValue != paramValue) {
          params.put(name, newValue);
        }
      }
    }
  }

  private Object convertValue(Object value) {
    return preparer != null ? preparer.convertValue(value) : value;
  }

}
