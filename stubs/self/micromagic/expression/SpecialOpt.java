// Stand-in for Eterna (self.micromagic), which no registry serves: a named function of the expression language, made by a SpecialCreater.
package self.micromagic.expression;

public interface SpecialOpt {

    /** Runs the function on the evaluated arguments. */
    Object exec(Object[] args);

    /** True when the result depends only on the arguments (so constant arguments give a constant). */
    boolean isStabile();
}
