// Stand-in for Eterna (self.micromagic), which no registry serves: makes MethodProxys (reflection with the method made accessible) and tells generated classes apart.
package self.micromagic.cg.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import self.micromagic.cg.ClassGenerator;

public class ProxyTool {

    private ProxyTool() {
    }

    public static MethodProxy createMethodProxy(Method method) {
        return createMethodProxy(method, false);
    }

    /** A proxy calling the method; privateMethod allows non-public methods (made accessible either way when possible). */
    public static MethodProxy createMethodProxy(Method method, boolean privateMethod) {
        if (method == null) {
            throw new IllegalArgumentException("The method is null.");
        }
        try {
            method.setAccessible(true);
        } catch (RuntimeException ex) {
            // a public method of a public type still works
        }
        return new ReflectMethodProxy(method);
    }

    /**
     * True for classes made at run time: by ClassGenerator, java.lang.reflect.Proxy, or
     * byte-code proxies whose names carry "$$" (CGLIB/Spring, javassist).
     */
    public static boolean isGeneratedClass(Class<?> type) {
        if (type == null) {
            return false;
        }
        ClassLoader loader = type.getClassLoader();
        if (loader != null && ClassGenerator.GENERATED_LOADER_NAME.equals(loader.getClass().getName())) {
            return true;
        }
        return Proxy.isProxyClass(type) || type.getName().contains("$$");
    }

    private static class ReflectMethodProxy implements MethodProxy {
        private final Method method;

        ReflectMethodProxy(Method method) {
            this.method = method;
        }

        public Method getMethod() {
            return this.method;
        }

        public Object invoke(Object target, Object[] args) throws Exception {
            try {
                return this.method.invoke(target, args);
            } catch (InvocationTargetException ex) {
                Throwable t = ex.getTargetException();
                if (t instanceof Exception) {
                    throw (Exception) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw ex;
            }
        }
    }

}
