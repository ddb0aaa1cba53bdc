/*
 * Binds map entries onto bean properties through Spring's DataBinder and reads property values
 * back through a BeanPropertyBindingResult.
 */
package com.solrifen.emap.base.util;

import java.util.Map;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.DataBinder;

public class EntityUtil {

    public static <T> T bind(Map<String,Object> key,T obj){
        DataBinder binder = new DataBinder(obj);
        binder.bind(new MutablePropertyValues(key));
        // Binding errors are recorded on the binder rather than thrown, so the returned object is
        // obj itself, filled as far as binding succeeded.
        return (T)binder.getTarget();
    }

    public static BindHandler createBindHandler(Object obj){
        return new EntityUtil().new BindHandler(obj);
    }

    public class BindHandler{
        BeanPropertyBindingResult binder;
        BindHandler(Object obj){
            binder=new BeanPropertyBindingResult(obj, "now");
        }

        public <T> T getTarget(String key){
            return (T) binder.getFieldValue(key);
        }
    }
}
