// Stand-in for Eterna (self.micromagic), which no registry serves: reads config XML with dom4j into named factory objects by plain rules.
package self.micromagic.eterna.digester2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

import self.micromagic.eterna.digester2.dom.DocumentTool;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.util.ResManager;

/**
 * Reads a config XML into objects of an EternaFactory, element by element, by rules.
 *
 * <h3>Where the rules are</h3>
 * The section "rules" of each ResManager given ({@code rm.getRes("rules")}, i.e. the lines after a line
 * "## rules" in the .res file); with several managers a later one's rule for the same pattern replaces
 * an earlier one's. "${key}" in the rules text is replaced by
 * the value of key in the Properties given (left as is when missing).
 *
 * <h3>Rule lines</h3>
 * <pre>
 *   PATTERN = DIRECTIVE ; DIRECTIVE ; ...
 * </pre>
 * Blank lines and lines starting with "#" or "//" are skipped (but "## " at a line start begins a new
 * ResManager section, so write comments as "# ..." or "// ..."); a line ending with "\" goes on in the next.
 * PATTERN is an element name ("query"), or "parent/child" (the rule for a child of a parent element of
 * that name, chosen over the plain name's rule).
 *
 * <h3>Directives</h3>
 * <pre>
 *   new:CLASS        make an instance of CLASS (public no-arg constructor; loaded by the factory
 *                    container's class loader); it is the current object for the element and its children
 *   attrs            give every attribute of the element to the current object's setter
 *                    ("table-name" / "table_name" / "tableName" -> setTableName); on by default with new:;
 *                    an attribute with no setter is a ParseException
 *   attrs:a,b        give only these attributes (missing ones are left alone)
 *   noattrs          give no attributes
 *   text:METHOD      pass the element's trimmed text to METHOD of the current object (e.g. text:setScript)
 *   call:M(ARG,..)   call method M of the current object before the children are read
 *                    ("#parent.M(..)" calls it on the parent object, "#factory.M(..)" on the factory)
 *   end:M(ARG,..)    like call:, but after the children are read
 *   attach:M         after the children, pass the new object to method M of the parent object; without
 *                    attach: a new object whose parent is the factory is registered there
 *                    (registerObject(obj), or registerObject(@name, obj) when it has no getName())
 *   rule:CLASS       read the element with CLASS, a ParseRule subclass with a (Digester) constructor,
 *                    which gets the other directives of the line (its doRule may call super.doRule)
 *   children:off     don't read the child elements
 *   skip             ignore the element and everything in it
 * </pre>
 * ARG of call:/end: is one of: {@code @name} (the attribute, null when missing), {@code #text} (the trimmed
 * text), {@code #element} (the dom4j Element), {@code #this} (current object), {@code #parent},
 * {@code #factory}, {@code 'literal'}; "A?B" takes B when A is null.
 * Values are converted to the parameter type: String, primitives and their wrappers, enums (by name,
 * any case), Class (loaded by name), String[] (comma separated), else a String names an object of the
 * factory (createObject).
 *
 * <h3>Elements with no rule</h3>
 * An element with child elements is a group: its children are read with the same current object. A leaf
 * element with text goes to the current object's setter of the element name ({@code <script>..</script>}
 * -> setScript); a leaf with neither text nor attributes is skipped; anything else is a ParseException.
 * The root element has the factory as current object. One rule is built in (a rules section may replace
 * it): {@code attribute = call:setAttribute(@name,@value?#text)}, an attribute of the current object
 * (of the factory at the top).
 *
 * <h3>Example</h3>
 * <pre>
 *   query = new:self.micromagic.eterna.dao.impl.QueryImpl
 *   query/prepared-sql = text:setPreparedSQL
 *   role = new:com.solrifen.emap.model2.impl.RoleInfo ; call:checkPrefix(@name) ; attrs:desc,menu
 *   role/role = new:com.solrifen.emap.model2.impl.RoleInfo ; attrs ; attach:registerObject
 *   func = call:addFunc(@page,@actionR,@linkR,@app)
 * </pre>
 */
public class Digester {

    private static final String BUILT_IN_RULES = "attribute = call:setAttribute(@name,@value?#text)";

    private static Digester defaultDigester;

    private final Map<String, ParseRule> rules = new HashMap<String, ParseRule>();

    private final ThreadLocal<State> state = new ThreadLocal<State>();

    public Digester(ResManager rules, Properties config) {
        this(new ResManager[]{rules}, config);
    }

    public Digester(ResManager[] rules, Properties config) {
        this.addRules(BUILT_IN_RULES, null);
        if (rules != null) {
            for (ResManager rm : rules) {
                if (rm != null) {
                    this.addRules(rm.getRes("rules"), config);
                }
            }
        }
    }

    /** The system property naming the class path resource of the default rules. */
    public static final String DEFAULT_RULES_PROPERTY = "eterna.digester.defaultRules";

    /**
     * The digester used when a factory container is given none: the "rules" section of the class path
     * resource named by the system property "eterna.digester.defaultRules" (default
     * "self/micromagic/eterna/digester2/default_rules.res"; ResManager format), or the built-in rule
     * alone when there's no such resource.
     */
    public static synchronized Digester getDefault() {
        if (defaultDigester == null) {
            ResManager rm = null;
            String path = System.getProperty(DEFAULT_RULES_PROPERTY, "self/micromagic/eterna/digester2/default_rules.res");
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            InputStream in = Digester.class.getClassLoader().getResourceAsStream(path);
            if (in != null) {
                rm = new ResManager();
                try {
                    rm.load(in);
                } catch (IOException ex) {
                    throw new ParseException("Can't read the default rules.", ex);
                }
            }
            defaultDigester = new Digester(rm, null);
        }
        return defaultDigester;
    }

    private void addRules(String text, Properties config) {
        if (text == null) {
            return;
        }
        String[] lines = text.split("\r?\n");
        StringBuilder cur = new StringBuilder();
        for (String line : lines) {
            String t = line.trim();
            if (cur.length() == 0 && (t.length() == 0 || t.startsWith("#") || t.startsWith("//"))) {
                continue;
            }
            if (t.endsWith("\\")) {
                cur.append(t, 0, t.length() - 1).append(' ');
                continue;
            }
            cur.append(t);
            this.addRule(substitute(cur.toString(), config));
            cur.setLength(0);
        }
        if (cur.length() > 0) {
            this.addRule(substitute(cur.toString(), config));
        }
    }

    private static String substitute(String line, Properties config) {
        if (config == null || line.indexOf("${") == -1) {
            return line;
        }
        StringBuilder buf = new StringBuilder();
        int pos = 0;
        while (true) {
            int b = line.indexOf("${", pos);
            int e = b == -1 ? -1 : line.indexOf('}', b);
            if (e == -1) {
                buf.append(line.substring(pos));
                return buf.toString();
            }
            String v = config.getProperty(line.substring(b + 2, e));
            buf.append(line, pos, b).append(v == null ? line.substring(b, e + 1) : v);
            pos = e + 1;
        }
    }

    private void addRule(String line) {
        int eq = line.indexOf('=');
        if (eq <= 0) {
            throw new ParseException("Wrong digester rule [" + line + "], need PATTERN = DIRECTIVES.");
        }
        String pattern = line.substring(0, eq).trim();
        List<String> directives = new ArrayList<String>();
        String ruleClass = null;
        for (String d : splitDirectives(line.substring(eq + 1))) {
            if (d.startsWith("rule:")) {
                ruleClass = d.substring(5).trim();
            } else if (d.length() > 0) {
                directives.add(d);
            }
        }
        ParseRule rule;
        if (ruleClass == null) {
            rule = new ParseRule(this);
        } else {
            try {
                Class<?> c = Class.forName(ruleClass, true, Thread.currentThread().getContextClassLoader() != null
                        ? Thread.currentThread().getContextClassLoader() : Digester.class.getClassLoader());
                Constructor<?> ctor = c.getConstructor(Digester.class);
                rule = (ParseRule) ctor.newInstance(this);
            } catch (Exception ex) {
                throw new ParseException("Can't create parse rule [" + ruleClass + "] for [" + pattern + "].", ex);
            }
        }
        rule.configure(pattern, directives);
        this.rules.put(pattern, rule);
    }

    /** Splits on ';' outside quotes and parentheses. */
    private static List<String> splitDirectives(String text) {
        List<String> result = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        int depth = 0;
        boolean quote = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ';') {
                result.add(cur.toString().trim());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        result.add(cur.toString().trim());
        return result;
    }

    /** Reads a config resource into the factory (its objects registered, its attributes set). */
    public void parse(ConfigResource res, EternaFactory factory, ClassLoader loader) throws ParseException {
        InputStream in;
        try {
            in = res.getAsStream();
        } catch (IOException ex) {
            throw new ParseException("Can't open config [" + res.getConfig() + "].", ex);
        }
        if (in == null) {
            throw new ParseException("Not found config [" + res.getConfig() + "].");
        }
        Document doc;
        try {
            doc = DocumentTool.createDoc(in);
        } catch (DocumentException ex) {
            throw new ParseException("Wrong XML in config [" + res.getConfig() + "].", ex);
        }
        this.parse(doc.getRootElement(), factory, loader, res.getConfig());
    }

    /** Reads an element (as a root) into the factory. */
    public void parse(Element root, EternaFactory factory, ClassLoader loader, String configName)
            throws ParseException {
        State old = this.state.get();
        State s = new State(factory, loader == null ? Digester.class.getClassLoader() : loader);
        s.objects.add(factory);
        this.state.set(s);
        try {
            this.readElement(root);
        } catch (RuntimeException ex) {
            throw new ParseException("Error in config [" + configName + "]: " + ex.getMessage(), ex);
        } finally {
            if (old == null) {
                this.state.remove();
            } else {
                this.state.set(old);
            }
        }
    }

    /** Reads one element by its rule (or the default handling when it has none). */
    public void readElement(Element e) throws ParseException {
        ParseRule rule = this.findRule(e);
        if (rule != null) {
            rule.doRule(e);
            return;
        }
        if (!e.elements().isEmpty()) {
            this.readChildren(e);
            return;
        }
        String text = e.getTextTrim();
        if (text.length() > 0) {
            Object cur = this.getCurrentObject();
            String setter = ParseRule.setterName(e.getName());
            if (ParseRule.findMethod(cur.getClass(), setter, 1) == null) {
                throw new ParseException("No rule for element <" + e.getName() + "> and no method ["
                        + setter + "] in [" + cur.getClass().getName() + "].");
            }
            ParseRule.invoke(this, cur, setter, new Object[]{text});
            return;
        }
        if (e.attributeCount() > 0) {
            throw new ParseException("No rule for element <" + e.getName() + "> with attributes.");
        }
    }

    /** Reads the child elements of e, in order. */
    public void readChildren(Element e) throws ParseException {
        for (Iterator<?> itr = e.elementIterator(); itr.hasNext();) {
            Element child = (Element) itr.next();
            try {
                this.readElement(child);
            } catch (ParseException ex) {
                throw ex;
            } catch (RuntimeException ex) {
                throw new ParseException("Error at element <" + child.getName() + "> (" + child.getPath() + "): "
                        + ex.getMessage(), ex);
            }
        }
    }

    private ParseRule findRule(Element e) {
        Element parent = e.getParent();
        if (parent != null) {
            ParseRule r = this.rules.get(parent.getName() + "/" + e.getName());
            if (r != null) {
                return r;
            }
        }
        return this.rules.get(e.getName());
    }

    private State state() {
        State s = this.state.get();
        if (s == null) {
            throw new ParseException("The digester isn't parsing now.");
        }
        return s;
    }

    /** The object the current element works on (the factory at the top). */
    public Object getCurrentObject() {
        List<Object> objs = this.state().objects;
        return objs.get(objs.size() - 1);
    }

    /** The object under the current one (null at the top). */
    public Object getParentObject() {
        List<Object> objs = this.state().objects;
        return objs.size() < 2 ? null : objs.get(objs.size() - 2);
    }

    public void pushObject(Object obj) {
        this.state().objects.add(obj);
    }

    public Object popObject() {
        List<Object> objs = this.state().objects;
        return objs.remove(objs.size() - 1);
    }

    /** The factory being filled. */
    public EternaFactory getFactory() {
        return this.state().factory;
    }

    /** The class loader for new: classes. */
    public ClassLoader getClassLoader() {
        return this.state().loader;
    }

    private static class State {
        final EternaFactory factory;
        final ClassLoader loader;
        final List<Object> objects = new ArrayList<Object>();

        State(EternaFactory factory, ClassLoader loader) {
            this.factory = factory;
            this.loader = loader;
        }
    }
}
