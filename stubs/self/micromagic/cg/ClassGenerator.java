// Stand-in for Eterna (self.micromagic), which no registry serves: builds a class from Java source snippets (fields, methods) with javassist and defines it under a given class loader.
package self.micromagic.cg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

import self.micromagic.util.ref.IntegerRef;

/**
 * Snippets are javassist source: whole declarations like "public static Foo base;" or
 * "public void run() {...}". Type names must be fully qualified (nested classes as Outer$Inner)
 * or lie in a package given to importPackage. A class is defined in the class loader that was set
 * (when ClassLoader.defineClass can be reached), else by its own small loader whose parent is that
 * loader (default: the thread's context loader), which sees every class of that loader.
 */
public class ClassGenerator {

    /** Name of the loaders that define generated classes (ProxyTool.isGeneratedClass checks it). */
    public static final String GENERATED_LOADER_NAME = "self.micromagic.cg.ClassGenerator$GeneratedLoader";

    /**
     * ClassLoader.defineClass, to define a class in the loader that was set (as the callers check); on Java 9+ it
     * is reachable when java.lang is opened to this code (--add-opens java.base/java.lang=ALL-UNNAMED), else null.
     */
    private static final Method DEFINE_CLASS = findDefineClass();

    private static Method findDefineClass() {
        try {
            Method m = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
            m.setAccessible(true);
            return m;
        } catch (Exception ex) {
            return null;
        }
    }

    private String className;
    private ClassLoader classLoader;
    private Class<?> superClass;
    private final List<Class<?>> interfaces = new ArrayList<Class<?>>();
    private final List<String> packages = new ArrayList<String>();
    private final List<String> fields = new ArrayList<String>();
    private final List<String> methods = new ArrayList<String>();

    public void setClassName(String className) {
        this.className = className;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void setSuperClass(Class<?> superClass) {
        this.superClass = superClass;
    }

    public void addInterface(Class<?> type) {
        this.interfaces.add(type);
    }

    public void importPackage(String packageName) {
        this.packages.add(packageName);
    }

    public void addField(String code) {
        this.fields.add(code);
    }

    public void addMethod(String code) {
        this.methods.add(code);
    }

    /** Compiles the snippets and defines the class. */
    public Class<?> createClass() {
        if (this.className == null) {
            throw new IllegalStateException("The class name isn't set.");
        }
        ClassLoader loader = this.classLoader;
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        if (loader == null) {
            loader = ClassGenerator.class.getClassLoader();
        }
        ClassPool pool = new ClassPool(false);
        pool.appendSystemPath();
        pool.appendClassPath(new LoaderClassPath(loader));
        if (this.superClass != null) {
            pool.appendClassPath(new ClassClassPath(this.superClass));
        }
        for (Class<?> i : this.interfaces) {
            pool.appendClassPath(new ClassClassPath(i));
        }
        for (String p : this.packages) {
            pool.importPackage(p);
        }
        try {
            CtClass cc = pool.makeClass(this.className);
            if (this.superClass != null) {
                cc.setSuperclass(pool.get(this.superClass.getName()));
            }
            for (Class<?> i : this.interfaces) {
                cc.addInterface(pool.get(i.getName()));
            }
            for (String f : this.fields) {
                cc.addField(CtField.make(f, cc));
            }
            for (String m : this.methods) {
                cc.addMethod(CtNewMethod.make(m, cc));
            }
            byte[] code = cc.toBytecode();
            cc.detach();
            if (this.classLoader != null && DEFINE_CLASS != null) {
                try {
                    return (Class<?>) DEFINE_CLASS.invoke(this.classLoader, this.className, code, 0, code.length);
                } catch (InvocationTargetException ex) {
                    if (!(ex.getCause() instanceof LinkageError)) {
                        throw ex;
                    }
                    // the name is already defined in that loader: define this one beside it
                }
            }
            return new GeneratedLoader(loader).define(this.className, code);
        } catch (Exception ex) {
            throw new IllegalStateException("Error in create class [" + this.className + "].", ex);
        }
    }

    /** The name to write in source for a type: "a.b.C", "a.b.C$D", "int[][]". */
    public static String getClassName(Class<?> type) {
        if (type.isArray()) {
            return getClassName(type.getComponentType()) + "[]";
        }
        return type.getName();
    }

    /** The package of a type ("" for the default package). */
    public static String getPackageString(Class<?> type) {
        String name = type.getName();
        int index = name.lastIndexOf('.');
        return index == -1 ? "" : name.substring(0, index);
    }

    public static boolean isArray(Class<?> type) {
        return type != null && type.isArray();
    }

    /** The innermost component type of an array type; level gets the number of dimensions. */
    public static Class<?> getArrayElementType(Class<?> type, IntegerRef level) {
        int count = 0;
        Class<?> t = type;
        while (t.isArray()) {
            t = t.getComponentType();
            count++;
        }
        if (level != null) {
            level.value = count;
        }
        return t;
    }

    private static class GeneratedLoader extends ClassLoader {
        GeneratedLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String name, byte[] code) {
            return this.defineClass(name, code, 0, code.length, ClassGenerator.class.getProtectionDomain());
        }
    }

}
