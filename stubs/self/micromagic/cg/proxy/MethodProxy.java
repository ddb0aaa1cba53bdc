// Stand-in for Eterna (self.micromagic), which no registry serves: calls one method (by reflection here) on a target with an argument array.
package self.micromagic.cg.proxy;

import java.lang.reflect.Method;

public interface MethodProxy {

    Method getMethod();

    /** Calls the method (target is ignored for a static one); the method's own exception is thrown as is. */
    Object invoke(Object target, Object[] args) throws Exception;
}
