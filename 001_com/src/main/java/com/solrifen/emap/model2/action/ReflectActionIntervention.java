/*
 * Adapts a reflected method into an IActionIntervention that calls the method on the target with
 * the DaoParam and the wrapper and returns its result. The method must take those two arguments in
 * that order. Any failure, including one raised inside the method, is passed through
 * ExceptionWrapper.wrapException and thrown.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.base.core.ExceptionWrapper;
import com.solrifen.emap.dao.DaoParam;

import java.lang.reflect.Method;

class ReflectActionIntervention implements IActionIntervention {

    private final Method method;
    private final Object target;

    public ReflectActionIntervention(Object target, Method method) {
        super();
        this.target = target;
        this.method = method;
    }

    @Override
    public Object interveneExecute(DaoParam param,
            IActionIntervention.ActionWrapper<?> wrapper) {
        try {
            return method.invoke(target, param, wrapper);
        } catch (Exception ex) {
            throw ExceptionWrapper.wrapException(ex);
        }
    }

}
