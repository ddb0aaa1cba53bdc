/*
 * Wraps one prebuilt action so it can be handed out through IActionCreater. The first create call
 * binds the container, also setting it on the action when the action is an AbstractDaoAction.
 * Later calls return the same action, ignoring both their container and the type argument.
 */
package com.solrifen.emap.model2.action;

import com.solrifen.emap.dao.AbstractDaoAction;
import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.container.ActionContainer;

class JavaActionCreater implements IActionCreater {

    private final IEmapAction<?> action;
    private ActionContainer container;

    public JavaActionCreater(IEmapAction<?> action) {
        this.action = action;
    }

    @Override
    public <T> IEmapAction<T> create(ActionContainer container, Class<?> type) {
        if (this.container == null) {
            this.container = container;
            if (action instanceof AbstractDaoAction) {
                ((AbstractDaoAction) action).setContainer(container);
            }
        }
        return (IEmapAction) action;
    }

}
