/*
 * Recomputes the StackMap table of the given method or constructor from its declaring class's pool
 * and class file; rebuildStackMapIf6 acts only on class files for Java 6 or later, and exceptions
 * go to ExceptionWrapper.
 */
package com.solrifen.emap.base.common;

import com.solrifen.emap.base.core.ExceptionWrapper;

import javassist.CtBehavior;
import javassist.CtClass;

import self.micromagic.cg.JavassistCG;

/**
 * 重建方法的StackMap信息.
 *
 */
public class EmapReBuilder implements JavassistCG.ReBuilder {

    public void reBuild(CtBehavior member) {
        CtClass cc = member.getDeclaringClass();
        try {
            member.getMethodInfo2().rebuildStackMapIf6(cc.getClassPool(), cc.getClassFile2());
        }
        catch (Exception ex) {
            ExceptionWrapper.wrapException(ex);
        }
    }

}
