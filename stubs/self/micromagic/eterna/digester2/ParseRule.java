// Stand-in for Eterna (self.micromagic), which no registry serves: the rule reading one kind of element (see Digester for the syntax).
package self.micromagic.eterna.digester2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Attribute;
import org.dom4j.Element;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

/**
 * Does the directives of one rule line of the Digester for an element. A subclass (named by "rule:" in the
 * rule line, with a (Digester) constructor) may override doRule and call super.doRule to do them.
 */
public class ParseRule {

    protected final Digester digester;

    private String pattern;
    private String newClass;
    /** null: all attributes (when new:), empty: none. */
    private String[] attrNames;
    private boolean attrsAll;
    private String textMethod;
    private final List<String> calls = new ArrayList<String>();
    private final List<String> endCalls = new ArrayList<String>();
    private String attachMethod;
    private boolean children = true;
    private boolean skip;

    public ParseRule(Digester digester) {
        this.digester = digester;
    }

    void configure(String pattern, List<String> directives) {
        this.pattern = pattern;
        Boolean attrs = null;
        for (String d : directives) {
            if (d.startsWith("new:")) {
                this.newClass = d.substring(4).trim();
            } else if (d.equals("attrs")) {
                attrs = Boolean.TRUE;
            } else if (d.startsWith("attrs:")) {
                attrs = Boolean.TRUE;
                this.attrNames = splitNames(d.substring(6));
            } else if (d.equals("noattrs")) {
                attrs = Boolean.FALSE;
            } else if (d.startsWith("text:")) {
                this.textMethod = d.substring(5).trim();
            } else if (d.startsWith("call:")) {
                this.calls.add(d.substring(5).trim());
            } else if (d.startsWith("end:")) {
                this.endCalls.add(d.substring(4).trim());
            } else if (d.startsWith("attach:")) {
                this.attachMethod = d.substring(7).trim();
            } else if (d.equals("children:off")) {
                this.children = false;
            } else if (d.equals("skip")) {
                this.skip = true;
            } else {
                throw new ParseException("Unknown directive [" + d + "] in digester rule [" + pattern + "].");
            }
        }
        this.attrsAll = attrs == null ? this.newClass != null : attrs.booleanValue();
        if (attrs == Boolean.FALSE) {
            this.attrNames = new String[0];
        }
    }

    private static String[] splitNames(String text) {
        List<String> result = new ArrayList<String>();
        for (String s : text.split(",")) {
            if (s.trim().length() > 0) {
                result.add(s.trim());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Reads the element by the directives; returns true when the element was read, false when it was
     * skipped.
     */
    public boolean doRule(Element node) throws EternaException {
        if (this.skip) {
            return false;
        }
        Object obj = null;
        if (this.newClass != null) {
            obj = this.createObject(node);
            this.digester.pushObject(obj);
        }
        try {
            Object cur = this.digester.getCurrentObject();
            if (this.attrsAll) {
                this.setAttributes(node, cur);
            }
            if (this.textMethod != null) {
                invoke(this.digester, cur, this.textMethod, new Object[]{node.getTextTrim()});
            }
            for (String c : this.calls) {
                this.doCall(c, node);
            }
            if (this.children) {
                this.digester.readChildren(node);
            }
            for (String c : this.endCalls) {
                this.doCall(c, node);
            }
        } finally {
            if (obj != null) {
                this.digester.popObject();
            }
        }
        if (obj != null) {
            this.attach(node, obj);
        }
        return true;
    }

    /** Makes the new object of the element (new:CLASS). */
    protected Object createObject(Element node) throws EternaException {
        try {
            Class<?> c = Class.forName(this.newClass, true, this.digester.getClassLoader());
            return c.newInstance();
        } catch (Exception ex) {
            throw new ParseException("Can't create [" + this.newClass + "] for element <" + node.getName() + ">.", ex);
        }
    }

    private void setAttributes(Element node, Object cur) {
        if (this.attrNames != null) {
            for (String name : this.attrNames) {
                String value = node.attributeValue(name);
                if (value != null) {
                    this.setAttribute(cur, name, value);
                }
            }
            return;
        }
        for (Iterator<?> itr = node.attributeIterator(); itr.hasNext();) {
            Attribute a = (Attribute) itr.next();
            if (!this.isRuleAttribute(a.getName())) {
                this.setAttribute(cur, a.getName(), a.getValue());
            }
        }
    }

    /** An attribute the rule itself reads (not given to a setter by "attrs"); none here. */
    protected boolean isRuleAttribute(String name) {
        return false;
    }

    private void setAttribute(Object cur, String name, String value) {
        String setter = setterName(name);
        if (findMethod(cur.getClass(), setter, 1) == null) {
            throw new ParseException("No method [" + setter + "] in [" + cur.getClass().getName()
                    + "] for attribute [" + name + "] (rule [" + this.pattern + "]).");
        }
        invoke(this.digester, cur, setter, new Object[]{value});
    }

    private void attach(Element node, Object obj) {
        Object parent = this.digester.getCurrentObject();
        if (this.attachMethod != null) {
            invoke(this.digester, parent, this.attachMethod, new Object[]{obj});
        } else if (parent instanceof EternaFactory) {
            EternaFactory f = (EternaFactory) parent;
            Object name = findMethod(obj.getClass(), "getName", 0) == null ? null
                    : invoke(this.digester, obj, "getName", new Object[0]);
            f.registerObject(name != null ? name.toString() : node.attributeValue("name"), obj);
        }
    }

    /** Does "M(ARG,..)", "#parent.M(..)" or "#factory.M(..)". */
    private void doCall(String call, Element node) {
        int open = call.indexOf('(');
        if (open == -1 || !call.endsWith(")")) {
            throw new ParseException("Wrong call [" + call + "] in digester rule [" + this.pattern + "].");
        }
        String target = call.substring(0, open).trim();
        Object obj = this.digester.getCurrentObject();
        if (target.startsWith("#parent.")) {
            obj = this.digester.getParentObject();
            target = target.substring(8);
        } else if (target.startsWith("#factory.")) {
            obj = this.digester.getFactory();
            target = target.substring(9);
        } else if (target.startsWith("#this.")) {
            target = target.substring(6);
        }
        String argText = call.substring(open + 1, call.length() - 1).trim();
        List<Object> args = new ArrayList<Object>();
        if (argText.length() > 0) {
            for (String a : splitArgs(argText)) {
                args.add(this.argValue(a.trim(), node));
            }
        }
        invoke(this.digester, obj, target, args.toArray());
    }

    private static List<String> splitArgs(String text) {
        List<String> result = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quote = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (c == ',' && !quote) {
                result.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        result.add(cur.toString());
        return result;
    }

    private Object argValue(String arg, Element node) {
        for (String a : arg.split("\\?")) {
            Object v = this.oneArg(a.trim(), node);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private Object oneArg(String a, Element node) {
        if (a.startsWith("@")) {
            return node.attributeValue(a.substring(1));
        } else if (a.equals("#text")) {
            String t = node.getTextTrim();
            return t.length() == 0 ? null : t;
        } else if (a.equals("#element")) {
            return node;
        } else if (a.equals("#this")) {
            return this.digester.getCurrentObject();
        } else if (a.equals("#parent")) {
            return this.digester.getParentObject();
        } else if (a.equals("#factory")) {
            return this.digester.getFactory();
        } else if (a.length() >= 2 && a.startsWith("'") && a.endsWith("'")) {
            return a.substring(1, a.length() - 1);
        }
        throw new ParseException("Wrong argument [" + a + "] in digester rule [" + this.pattern + "].");
    }

    /** "table-name", "table_name" or "tableName" -> "setTableName". */
    static String setterName(String name) {
        StringBuilder buf = new StringBuilder("set");
        boolean upper = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '-' || c == '_' || c == '.') {
                upper = true;
                continue;
            }
            buf.append(upper ? Character.toUpperCase(c) : c);
            upper = false;
        }
        return buf.toString();
    }

    /** A public method of the name with count parameters (null if none). */
    static Method findMethod(Class<?> c, String name, int count) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == count
                    && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Calls the public method of the name whose parameters take the arguments (after conversion); among
     * overloads the first that converts all arguments is used, String parameters tried first.
     */
    static Object invoke(Digester digester, Object target, String name, Object[] args) {
        if (target == null) {
            throw new ParseException("No object to call [" + name + "] on.");
        }
        List<Method> candidates = new ArrayList<Method>();
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                if (stringParams(m)) {
                    candidates.add(0, m);
                } else {
                    candidates.add(m);
                }
            }
        }
        if (candidates.isEmpty()) {
            throw new ParseException("No method [" + name + "] with " + args.length + " parameter(s) in ["
                    + target.getClass().getName() + "].");
        }
        RuntimeException last = null;
        for (Method m : candidates) {
            Object[] real = new Object[args.length];
            try {
                Class<?>[] types = m.getParameterTypes();
                for (int i = 0; i < args.length; i++) {
                    real[i] = convert(digester, args[i], types[i]);
                }
            } catch (RuntimeException ex) {
                last = ex;
                continue;
            }
            try {
                return m.invoke(target, real);
            } catch (InvocationTargetException ex) {
                Throwable cause = ex.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new ParseException("Error in [" + name + "] of [" + target.getClass().getName() + "].", cause);
            } catch (IllegalAccessException ex) {
                throw new ParseException("Can't call [" + name + "] of [" + target.getClass().getName() + "].", ex);
            }
        }
        throw new ParseException("Can't pass the values to [" + name + "] of [" + target.getClass().getName()
                + "]: " + (last == null ? "" : last.getMessage()), last);
    }

    private static boolean stringParams(Method m) {
        for (Class<?> t : m.getParameterTypes()) {
            if (t != String.class) {
                return false;
            }
        }
        return true;
    }

    /** Converts a config value (mostly a String) to the parameter type. */
    static Object convert(Digester digester, Object value, Class<?> type) {
        if (value == null) {
            if (!type.isPrimitive()) {
                return null;
            }
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            if (type == char.class) {
                return Character.valueOf('\0');
            }
            return convert(digester, "0", type);
        }
        Class<?> boxed = box(type);
        if (boxed.isInstance(value)) {
            return value;
        }
        if (!(value instanceof String)) {
            throw new ParseException("Can't convert [" + value.getClass().getName() + "] to [" + type.getName() + "].");
        }
        String s = ((String) value).trim();
        try {
            if (boxed == Integer.class) {
                return Integer.valueOf(s);
            } else if (boxed == Long.class) {
                return Long.valueOf(s);
            } else if (boxed == Boolean.class) {
                String l = s.toLowerCase(Locale.ENGLISH);
                return Boolean.valueOf("true".equals(l) || "1".equals(l) || "yes".equals(l) || "on".equals(l));
            } else if (boxed == Double.class) {
                return Double.valueOf(s);
            } else if (boxed == Float.class) {
                return Float.valueOf(s);
            } else if (boxed == Short.class) {
                return Short.valueOf(s);
            } else if (boxed == Byte.class) {
                return Byte.valueOf(s);
            } else if (boxed == Character.class) {
                return Character.valueOf(s.length() == 0 ? '\0' : s.charAt(0));
            }
        } catch (NumberFormatException ex) {
            throw new ParseException("Wrong number [" + s + "] for [" + type.getName() + "].", ex);
        }
        if (type.isEnum()) {
            for (Object c : type.getEnumConstants()) {
                if (((Enum<?>) c).name().equalsIgnoreCase(s)) {
                    return c;
                }
            }
            throw new ParseException("No [" + s + "] in enum [" + type.getName() + "].");
        }
        if (type == Class.class) {
            try {
                return Class.forName(s, true, digester.getClassLoader());
            } catch (ClassNotFoundException ex) {
                throw new ParseException("Not found class [" + s + "].", ex);
            }
        }
        if (type == String[].class) {
            return splitNames(s);
        }
        if (type == Object.class || type == CharSequence.class) {
            return value;
        }
        Object obj = digester.getFactory().createObject(s);
        if (!type.isInstance(obj)) {
            throw new ParseException("The object [" + s + "] isn't a [" + type.getName() + "].");
        }
        return obj;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        } else if (t == long.class) {
            return Long.class;
        } else if (t == boolean.class) {
            return Boolean.class;
        } else if (t == double.class) {
            return Double.class;
        } else if (t == float.class) {
            return Float.class;
        } else if (t == short.class) {
            return Short.class;
        } else if (t == byte.class) {
            return Byte.class;
        } else if (t == char.class) {
            return Character.class;
        }
        return Void.class;
    }
}
