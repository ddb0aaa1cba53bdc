// Stand-in for Eterna (self.micromagic), which no registry serves: a container reading its configs into a new factory on (re)init.
package self.micromagic.eterna.digester2;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaFactoryImpl;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.eterna.share.FactoryContainer;
import self.micromagic.eterna.share.Tool;
import self.micromagic.util.ref.StringRef;

class FactoryContainerImpl implements FactoryContainer {

    private final String id;
    private final List<String> configs;
    private final Digester digester;
    private final Map<String, Object> attrs = new HashMap<String, Object>();
    private final ClassLoader loader;
    private final FactoryContainer share;

    private volatile EternaFactory factory;
    /** The factory being read now (before it's ready). */
    private EternaFactory loading;
    private Throwable initError;

    FactoryContainerImpl(String id, List<String> configs, Digester digester, Map<String, ?> attrs,
            ClassLoader loader, FactoryContainer share) {
        this.id = id;
        this.configs = configs;
        this.digester = digester;
        if (attrs != null) {
            this.attrs.putAll(attrs);
        }
        this.loader = loader;
        this.share = share;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public EternaFactory getFactory() throws EternaException {
        EternaFactory f = this.factory;
        if (f != null) {
            return f;
        }
        synchronized (this) {
            if (this.loading != null) {
                // asked while reading the config (same thread)
                return this.loading;
            }
            if (this.factory == null) {
                StringRef msg = new StringRef();
                this.reInit(msg);
                if (this.factory == null) {
                    throw new EternaException("Error in init factory container [" + this.id + "], "
                            + msg.getString(), this.initError);
                }
            }
            return this.factory;
        }
    }

    EternaFactory getLoadingFactory() {
        EternaFactory f = this.loading;
        return f != null ? f : this.getFactory();
    }

    @Override
    public synchronized void reInit(StringRef msg) {
        EternaFactoryImpl f = new EternaFactoryImpl(this, this.share == null ? null : this.share.getFactory());
        this.loading = f;
        ContainerManager.pushCurrent(this);
        try {
            for (String config : this.configs) {
                ConfigResource res = ContainerManager.createResource(config, this.loader);
                if (!exists(res)) {
                    Tool.log.warn("Not found config [" + config + "] of factory container [" + this.id + "].");
                    continue;
                }
                this.digester.parse(res, f, this.loader);
            }
            f.initialize();
            Object extInit = this.attrs.get("eterna.ext.init");
            if (extInit instanceof EternaObject) {
                ((EternaObject) extInit).initialize(f);
            }
            this.factory = f;
            this.initError = null;
        } catch (Throwable ex) {
            this.initError = ex;
            Tool.log.error("Error in init factory container [" + this.id + "].", ex);
            if (msg != null) {
                msg.setString(String.valueOf(ex.getMessage()));
            }
        } finally {
            this.loading = null;
            ContainerManager.popCurrent();
        }
    }

    private static boolean exists(ConfigResource res) {
        try {
            InputStream in = res.getAsStream();
            if (in == null) {
                return false;
            }
            in.close();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        return this.loader;
    }

    @Override
    public FactoryContainer getShareContainer() {
        return this.share;
    }

    @Override
    public Object getAttribute(String name) {
        synchronized (this.attrs) {
            return this.attrs.get(name);
        }
    }

    @Override
    public Object setAttribute(String name, Object value) {
        synchronized (this.attrs) {
            return value == null ? this.attrs.remove(name) : this.attrs.put(name, value);
        }
    }

    @Override
    public Object removeAttribute(String name) {
        synchronized (this.attrs) {
            return this.attrs.remove(name);
        }
    }

    @Override
    public synchronized void destroy() {
        EternaFactory f = this.factory;
        this.factory = null;
        if (f != null) {
            f.destroy();
        }
    }

    @Override
    public String toString() {
        return "FactoryContainer[" + this.id + "]";
    }
}
