// Stand-in for Eterna (self.micromagic), which no registry serves: a settings store (Properties with a parent chain) that fills @Config static members by reflection and re-fills them when a setting changes.
package self.micromagic.util;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import self.micromagic.eterna.digester2.ConfigResource;
import self.micromagic.util.annotation.Config;
import self.micromagic.util.converter.ConverterFinder;
import self.micromagic.util.converter.ValueConverter;
import self.micromagic.util.ref.StringRef;

/**
 * Lookup order of getProperty: this manager's own settings, then the parent manager,
 * then (for a manager without parent) the default Properties given to setDefaultProperties,
 * or the system properties when none were given.
 * The global manager (Utility.getPropertiesManager) first loads the classpath files
 * micromagic_config.properties and emap.properties when they exist.
 * Text may refer to other settings as ${name}; see resolveDynamicPropnames.
 */
public class PropertiesManager {

    private static volatile Properties defaultProperties;

    private final Properties props = new Properties();
    private final PropertiesManager parent;
    private final ConfigResource resource;
    private final List<Binding> bindings = new ArrayList<Binding>();
    private final List<WeakReference<PropertiesManager>> children = new ArrayList<WeakReference<PropertiesManager>>();

    /** A manager reading its own settings from res (properties format), falling back to parent. */
    public PropertiesManager(ConfigResource res, PropertiesManager parent) {
        this.parent = parent;
        this.resource = res;
        if (res != null) {
            this.reload(false, null);
        }
        if (parent != null) {
            synchronized (parent.children) {
                parent.children.add(new WeakReference<PropertiesManager>(this));
            }
        }
    }

    static PropertiesManager createGlobal() {
        PropertiesManager r = new PropertiesManager(null, null);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = PropertiesManager.class.getClassLoader();
        }
        for (String name : new String[] {"micromagic_config.properties", "emap.properties"}) {
            try {
                Utility.loadProperties(r.props, loader.getResourceAsStream(name));
            } catch (Exception ex) {
                System.err.println("Error in load [" + name + "]: " + ex);
            }
        }
        return r;
    }

    /** Sets the Properties that parentless managers fall back to (kept by reference). */
    public static void setDefaultProperties(Properties props) {
        defaultProperties = props;
    }

    /**
     * Reads the settings again from the resource given to the constructor (keepOld: settings
     * missing from it stay, else they go) and re-fills bound members. A read error is thrown,
     * or, when msg is given, put into msg (and the settings stay as they were).
     */
    public void reload(boolean keepOld, StringRef msg) {
        if (this.resource == null) {
            return;
        }
        Properties tmp = new Properties();
        try {
            InputStream in = this.resource.getAsStream();
            Utility.loadProperties(tmp, in);
        } catch (Exception ex) {
            if (msg != null) {
                msg.setString("Error in load config [" + this.resource.getConfig() + "]: " + ex);
                return;
            }
            throw new IllegalStateException("Error in load config [" + this.resource.getConfig() + "].", ex);
        }
        synchronized (this.props) {
            if (!keepOld) {
                this.props.clear();
            }
            this.props.putAll(tmp);
        }
        this.rebindAll();
    }

    public String getProperty(String name) {
        if (name == null) {
            return null;
        }
        String v = this.props.getProperty(name);
        if (v != null) {
            return v;
        }
        if (this.parent != null) {
            return this.parent.getProperty(name);
        }
        Properties def = defaultProperties;
        return def != null ? def.getProperty(name) : System.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        String v = this.getProperty(name);
        return v == null ? defaultValue : v;
    }

    /** The setting with its ${name} references replaced. */
    public String getResolvedProperty(String name) {
        return this.resolveDynamicPropnames(this.getProperty(name));
    }

    public String getResolvedProperty(String name, String defaultValue) {
        String v = this.getProperty(name);
        return this.resolveDynamicPropnames(v == null ? defaultValue : v);
    }

    /**
     * Replaces each ${name} in text by the setting's value (itself resolved, up to a fixed depth);
     * references to missing settings are left as they are.
     */
    public String resolveDynamicPropnames(String text) {
        return this.resolve(text, 0);
    }

    private String resolve(String text, int depth) {
        if (text == null || depth > 16) {
            return text;
        }
        int begin = text.indexOf("${");
        if (begin == -1) {
            return text;
        }
        StringBuilder buf = new StringBuilder(text.length() + 32);
        int pos = 0;
        while (begin != -1) {
            int end = text.indexOf('}', begin + 2);
            if (end == -1) {
                break;
            }
            String value = this.getProperty(text.substring(begin + 2, end));
            buf.append(text, pos, begin);
            if (value == null) {
                buf.append(text, begin, end + 1);
            } else {
                buf.append(this.resolve(value, depth + 1));
            }
            pos = end + 1;
            begin = text.indexOf("${", pos);
        }
        buf.append(text.substring(pos));
        return buf.toString();
    }

    /** Sets (or, for null, removes) a setting of this manager and re-fills members bound to it. */
    public void setProperty(String name, String value) {
        synchronized (this.props) {
            if (value == null) {
                this.props.remove(name);
            } else {
                this.props.setProperty(name, value);
            }
        }
        this.propertyChanged(name);
    }

    public void removeProperty(String name) {
        this.setProperty(name, null);
    }

    /** Sets the value only when the current value still equals oldValue; tells whether it did. */
    public boolean setPropertyWithCheck(String name, String value, String oldValue) {
        synchronized (this.props) {
            if (!Utility.objectEquals(this.getProperty(name), oldValue)) {
                return false;
            }
            if (value == null) {
                this.props.remove(name);
            } else {
                this.props.setProperty(name, value);
            }
        }
        this.propertyChanged(name);
        return true;
    }

    /** Names of all settings visible through this manager. */
    public Set<String> getPropertyNames() {
        Set<String> names = new LinkedHashSet<String>();
        if (this.parent != null) {
            names.addAll(this.parent.getPropertyNames());
        } else {
            Properties def = defaultProperties;
            names.addAll((def != null ? def : System.getProperties()).stringPropertyNames());
        }
        synchronized (this.props) {
            names.addAll(this.props.stringPropertyNames());
        }
        return names;
    }

    public boolean contains(String name) {
        return this.getProperty(name) != null;
    }

    /**
     * Fills every static field / static one-argument method of c annotated with @Config from the
     * setting it names (or its defaultValue), and keeps it bound so later changes re-fill it.
     * Members whose setting and default are both absent are left as they are.
     */
    public List<BindingError> autoBind(Class<?> c) {
        List<BindingError> errors = new ArrayList<BindingError>();
        List<Binding> found = new ArrayList<Binding>();
        for (Field f : c.getDeclaredFields()) {
            Config cfg = f.getAnnotation(Config.class);
            if (cfg != null) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
                    errors.add(new BindingError(f, cfg.name(),
                            new IllegalArgumentException("The field must be static and not final.")));
                } else {
                    found.add(new Binding(f, cfg));
                }
            }
        }
        for (Method m : c.getDeclaredMethods()) {
            Config cfg = m.getAnnotation(Config.class);
            if (cfg != null) {
                if (!Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 1) {
                    errors.add(new BindingError(m, cfg.name(),
                            new IllegalArgumentException("The method must be static with one parameter.")));
                } else {
                    found.add(new Binding(m, cfg));
                }
            }
        }
        for (Binding b : found) {
            BindingError err = this.apply(b, false);
            if (err != null) {
                errors.add(err);
            }
        }
        synchronized (this.bindings) {
            for (Binding b : found) {
                boolean exists = false;
                for (Binding old : this.bindings) {
                    exists |= old.member.equals(b.member);
                }
                if (!exists) {
                    this.bindings.add(b);
                }
            }
        }
        return errors;
    }

    private void propertyChanged(String name) {
        List<Binding> tmp;
        synchronized (this.bindings) {
            tmp = new ArrayList<Binding>(this.bindings);
        }
        for (Binding b : tmp) {
            if (b.config.name().equals(name)) {
                BindingError err = this.apply(b, true);
                if (err != null) {
                    System.err.println("Error in bind config: " + err);
                }
            }
        }
        List<PropertiesManager> subs = new ArrayList<PropertiesManager>();
        synchronized (this.children) {
            Iterator<WeakReference<PropertiesManager>> itr = this.children.iterator();
            while (itr.hasNext()) {
                PropertiesManager sub = itr.next().get();
                if (sub == null) {
                    itr.remove();
                } else {
                    subs.add(sub);
                }
            }
        }
        for (PropertiesManager sub : subs) {
            if (sub.props.getProperty(name) == null) {
                // the child reads this setting through its parent
                sub.propertyChanged(name);
            }
        }
    }

    private void rebindAll() {
        List<Binding> tmp;
        synchronized (this.bindings) {
            tmp = new ArrayList<Binding>(this.bindings);
        }
        for (Binding b : tmp) {
            this.apply(b, false);
        }
    }

    /**
     * Fills one member. An absent setting (with no default) leaves a field as it is; a method is
     * then called with null only when the setting was removed (changed), so it can reset itself.
     */
    private BindingError apply(Binding b, boolean changed) {
        String value = this.getProperty(b.config.name());
        if (value == null && b.config.defaultValue().length() > 0) {
            value = b.config.defaultValue();
        }
        if (value == null && !(changed && b.member instanceof Method)) {
            return null;
        }
        try {
            ((AccessibleObject) b.member).setAccessible(true);
            if (b.member instanceof Field) {
                Field f = (Field) b.member;
                f.set(null, convert(f.getType(), value));
            } else {
                Method m = (Method) b.member;
                m.invoke(null, convert(m.getParameterTypes()[0], value));
            }
            return null;
        } catch (InvocationTargetException ex) {
            return new BindingError(b.member, b.config.name(), ex.getTargetException());
        } catch (Exception ex) {
            return new BindingError(b.member, b.config.name(), ex);
        }
    }

    private static Object convert(Class<?> type, String value) {
        if (value == null) {
            return null;
        }
        if (type == String.class || type == Object.class) {
            return value;
        }
        ValueConverter converter = ConverterFinder.findConverter(type, type.isPrimitive());
        if (converter == null) {
            throw new IllegalArgumentException("Can't convert config to [" + type.getName() + "].");
        }
        return converter.convert(value);
    }

    private static class Binding {
        final Member member;
        final Config config;

        Binding(Member member, Config config) {
            this.member = member;
            this.config = config;
        }
    }

}
