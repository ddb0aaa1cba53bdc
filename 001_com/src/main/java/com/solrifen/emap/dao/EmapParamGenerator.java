/*
 * Extends the Eterna parameter generator so that every parameter it creates, with or without
 * preparer indexes, is wrapped in an EmapParameterWrapper that DaoService checks.
 */
package com.solrifen.emap.dao;

import self.micromagic.eterna.dao.Parameter;
import self.micromagic.eterna.dao.impl.ParameterGeneratorImpl;

/**
 * 覆盖了默认的参数实现类, 用于支持参数的 forceDefault 功能.
 *
 */
public class EmapParamGenerator extends ParameterGeneratorImpl {

    @Override
    public Object create() {
        // Returns a new instance of this subclass, so generators made through create keep
        // wrapping.
        return new EmapParamGenerator();
    }

    @Override
    public Parameter createParameter(int paramIndex) {
        return new EmapParameterWrapper(super.createParameter(paramIndex));
    }

    @Override
    public Parameter createParameter(int paramIndex, int[] preparers) {
        return new EmapParameterWrapper(super.createParameter(paramIndex, preparers));
    }

}
