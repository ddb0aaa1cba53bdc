/*
 * Wraps another Parameter and passes every Parameter call through to it unchanged. It adds two
 * values that initialize reads from the base's attributes: a forceDefault flag and a default
 * value. DaoService uses them when it binds dao parameters. A forced default is applied in place
 * of any value the caller supplies. Otherwise the default fills a parameter the caller left out,
 * before that parameter is ignored as dynamic or rejected.
 */
package com.solrifen.emap.dao;

import self.micromagic.eterna.dao.Parameter;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.model.AppData;
import self.micromagic.eterna.model.DataHandler;
import self.micromagic.eterna.security.PermissionSet;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.converter.BooleanConverter;

/**
 * 覆盖了默认的参数实现类, 用于支持参数的 forceDefault 功能.
 *
 */
class EmapParameterWrapper implements Parameter {

    private final Parameter base;
    /**
     * This flag is set only in initialize, so it stays false until initialize has run.
     */
    private boolean forceDefault;
    /**
     * Holds either a plain value or a DataHandler that is resolved on each call to
     * getDefaultValue. When it is null there is no default, and DaoService's checkDefault then
     * returns false.
     */
    private Object defaultValue;

    /**
     * 构造函数.
     *
     * @param base Parameter实现
     */
    public EmapParameterWrapper(Parameter base) {
        this.base = base;
    }

    @Override
    public void initialize(EternaFactory factory) {
        base.initialize(factory);
        this.forceDefault = BooleanConverter.toBoolean(base.getAttribute("forceDefault"));
        this.defaultValue = base.getAttribute("defaultValue");
    }

    public boolean isForceDefault() {
        return forceDefault;
    }

    public Object getDefaultValue(AppData appData) {
        Object v = this.defaultValue;
        // A DataHandler default is evaluated against the given AppData on every call, so the bound
        // value can change from one request to the next.
        if (v instanceof DataHandler) {
            v = ((DataHandler) v).getData(appData, false);
        }
        return v;
    }

    /**
     * From here on, every member delegates straight to base.
     */
    @Override
    public String getName() {
        return base.getName();
    }

    @Override
    public String getColumnName() {
        return base.getColumnName();
    }

    @Override
    public PermissionSet getPermissionSet() {
        return base.getPermissionSet();
    }

    @Override
    public int getType() {
        return base.getType();
    }

    @Override
    public int getPureType() {
        return base.getPureType();
    }

    @Override
    public boolean isMultiple() {
        return base.isMultiple();
    }

    @Override
    public int getIndex() {
        return base.getIndex();
    }

    @Override
    public int getValuePreparerIndex() {
        return base.getValuePreparerIndex();
    }

    @Override
    public int[] listValuePreparerIndex() {
        return base.listValuePreparerIndex();
    }

    @Override
    public boolean containsValuePreparerIndex(int index) {
        return base.containsValuePreparerIndex(index);
    }

    @Override
    public String getTypeName() {
        return base.getTypeName();
    }

    @Override
    public Object getAttribute(String name) {
        return base.getAttribute(name);
    }

    @Override
    public String[] getAttributeNames() {
        return base.getAttributeNames();
    }

    @Override
    public ValuePreparer createValuePreparer(String value) {
        return base.createValuePreparer(value);
    }

    @Override
    public ValuePreparer[] listValuePreparer(String value) {
        return base.listValuePreparer(value);
    }

    @Override
    public ValuePreparer createValuePreparer(Object value) {
        return base.createValuePreparer(value);
    }

    @Override
    public ValuePreparer[] listValuePreparer(Object value) {
        return base.listValuePreparer(value);
    }

}
