/*
 * Lookup contract for finding an action by alias within an app context, optionally tied to a page
 * class.
 */
package com.solrifen.emap.pedestal.app;

import com.solrifen.emap.model2.IEmapAction;

public interface IActionFinder {

   public <T> IEmapAction<T> findAction(Class<?> pageClass, IEmapAppContext appCtx, String alias);

   public <T> IEmapAction<T> findAction(IEmapAppContext appCtx, String alias);

}
