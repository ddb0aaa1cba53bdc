/*
 * Finds actions among those defined in the app context. The alias must name an ActionContainer,
 * which creates the action for the given page class; an unknown alias raises an EternaException
 * naming the alias and the app.
 */
package com.solrifen.emap.pedestal.app.impl;

import com.solrifen.emap.model2.IEmapAction;
import com.solrifen.emap.model2.container.ActionContainer;
import com.solrifen.emap.pedestal.app.IActionFinder;
import com.solrifen.emap.pedestal.app.IEmapAppContext;

import self.micromagic.eterna.share.EternaException;

public class DefineActionFinder implements IActionFinder {

   @Override
   public <T> IEmapAction<T> findAction(Class<?> pageClass, IEmapAppContext appCtx, String alias) {
      ActionContainer container = appCtx.getAction(alias);
      if (container == null) {
         throw new EternaException("Not found action [" + alias
               + "] in app [" + appCtx.getApp().getName() + "].");
      }
      return container.createAction(pageClass);
   }

   @Override
   public <T> IEmapAction<T> findAction(IEmapAppContext appCtx, String alias) {
      // Passes a null page class.
      return this.findAction(null, appCtx, alias);
   }

}
