/*
 * Null-object action that reports no permission, has no model and returns null from execute; it
 * marks operations a data model cannot perform.
 */
package com.solrifen.emap.model2.container;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.IEmapModel;

/**
 * 用于表示不可用的Action.
 */
class EmptyAction implements IEmapAction<Object> {

    public String getId() {
        return "empty";
    }

    public Object execute(Object... params) {
        return null;
    }

    public IEmapModel getModel() {
        return null;
    }

    public boolean hasPermission() {
        return false;
    }

}
