// Stand-in for Eterna (self.micromagic), which no registry serves: holds the hook type a project may give to fix up methods javassist compiled (ClassGenerator compiles with javassist, which already builds stack maps).
package self.micromagic.cg;

import javassist.CtBehavior;

public class JavassistCG {

    private JavassistCG() {
    }

    /** Reworks a compiled method or constructor (e.g. rebuilds its StackMap). */
    public interface ReBuilder {

        void reBuild(CtBehavior member);
    }

}
