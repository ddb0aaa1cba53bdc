// Stand-in for Eterna (self.micromagic), which no registry serves: opens config resources and makes factory containers.
package self.micromagic.eterna.digester2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.FactoryContainer;

public class ContainerManager {

    /** The system property naming the global container's config (";" separated), default cp:/eterna_global.xml. */
    public static final String GLOBAL_CONFIG_PROPERTY = "eterna.global.config";

    private static final String CLASS_LOADER_FLAG = "eterna.classLoader";

    private static volatile FactoryContainer globalContainer;

    /** The containers reading their config in this thread, innermost last. */
    private static final ThreadLocal<List<FactoryContainer>> current = new ThreadLocal<List<FactoryContainer>>();

    /** True for "cp:...", "file:...", "/..." and "X:\..." (a Windows drive). */
    static boolean isAbsolute(String path) {
        return path.startsWith("cp:") || path.startsWith("file:") || path.startsWith("/")
                || path.startsWith(File.separator)
                || (path.length() > 2 && path.charAt(1) == ':' && Character.isLetter(path.charAt(0)));
    }

    private static ClassLoader defaultLoader() {
        ClassLoader l = Thread.currentThread().getContextClassLoader();
        return l == null ? ContainerManager.class.getClassLoader() : l;
    }

    static ConfigResource createResource(String config, ClassLoader loader) {
        String c = config.trim();
        if (c.startsWith("cp:")) {
            return new ClassPathResource(ClassPathResource.pathOf(c), loader);
        }
        return new FileResource(c, loader);
    }

    public static ConfigResource createResource(String config) {
        return createResource(config, defaultLoader());
    }

    /** Opens a resource with the class loader in attrs "eterna.classLoader" (else the thread's). */
    public static ConfigResource createResource(String config, Map<String, Object> attrs) {
        Object loader = attrs == null ? null : attrs.get(CLASS_LOADER_FLAG);
        return createResource(config, loader instanceof ClassLoader ? (ClassLoader) loader : defaultLoader());
    }

    /** Opens a resource with the container's class loader. */
    public static ConfigResource createResource(String config, FactoryContainer container) {
        ClassLoader loader = container == null ? null : container.getClassLoader();
        return createResource(config, loader == null ? defaultLoader() : loader);
    }

    /** Opens a class path resource ("cp:/a/b" or "a/b") with the class loader. */
    public static ConfigResource createClassPathResource(String config, ClassLoader loader) {
        String c = config.startsWith("cp:") ? ClassPathResource.pathOf(config) : config;
        return new ClassPathResource(c, loader == null ? defaultLoader() : loader);
    }

    /**
     * Makes a factory container.
     * @param id        the container's id
     * @param config    the main config ("cp:/..." or a file path; several may be ";" separated)
     * @param parents   more configs read before the main one (may be null)
     * @param digester  the rules to read them (null: Digester.getDefault())
     * @param attrs     the container's attributes (may be null)
     * @param loader    class loader for resources and classes (null: attrs "eterna.classLoader" or the thread's)
     * @param share     the container whose factory the new one falls back to (may be null)
     * @param initNow   read the config now (else on first getFactory() or reInit)
     */
    public static FactoryContainer createFactoryContainer(String id, String config, String[] parents,
            Digester digester, Map<String, ?> attrs, ClassLoader loader, FactoryContainer share, boolean initNow) {
        ClassLoader l = loader;
        if (l == null && attrs != null && attrs.get(CLASS_LOADER_FLAG) instanceof ClassLoader) {
            l = (ClassLoader) attrs.get(CLASS_LOADER_FLAG);
        }
        List<String> configs = new ArrayList<String>();
        if (parents != null) {
            for (String p : parents) {
                addConfigs(configs, p);
            }
        }
        addConfigs(configs, config);
        FactoryContainerImpl c = new FactoryContainerImpl(id, configs, digester == null ? Digester.getDefault() : digester,
                attrs, l == null ? defaultLoader() : l, share);
        if (initNow) {
            c.reInit(null);
        }
        return c;
    }

    private static void addConfigs(List<String> configs, String text) {
        if (text == null) {
            return;
        }
        for (String s : text.split(";")) {
            if (s.trim().length() > 0) {
                configs.add(s.trim());
            }
        }
    }

    /** The global container (config from the system property "eterna.global.config", default cp:/eterna_global.xml). */
    public static FactoryContainer getGlobalContainer() {
        FactoryContainer c = globalContainer;
        if (c == null) {
            synchronized (ContainerManager.class) {
                c = globalContainer;
                if (c == null) {
                    String config = System.getProperty(GLOBAL_CONFIG_PROPERTY, "cp:/eterna_global.xml");
                    c = createFactoryContainer("eterna.global", config, null, null, null,
                            ContainerManager.class.getClassLoader(), null, false);
                    globalContainer = c;
                }
            }
        }
        return c;
    }

    /** The container reading its config in this thread, else the global one. */
    public static FactoryContainer getCurrentContainer() {
        List<FactoryContainer> list = current.get();
        return list == null || list.isEmpty() ? getGlobalContainer() : list.get(list.size() - 1);
    }

    /** The factory being filled in this thread, else the global one. */
    public static EternaFactory getCurrentFactory() {
        List<FactoryContainer> list = current.get();
        if (list == null || list.isEmpty()) {
            return getGlobalContainer().getFactory();
        }
        return ((FactoryContainerImpl) list.get(list.size() - 1)).getLoadingFactory();
    }

    static void pushCurrent(FactoryContainer c) {
        List<FactoryContainer> list = current.get();
        if (list == null) {
            list = new ArrayList<FactoryContainer>();
            current.set(list);
        }
        list.add(c);
    }

    static void popCurrent() {
        List<FactoryContainer> list = current.get();
        list.remove(list.size() - 1);
        if (list.isEmpty()) {
            current.remove();
        }
    }
}
