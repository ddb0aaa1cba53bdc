// Stand-in for Eterna (self.micromagic), which no registry serves: the config and per-use state of a dao: script with #sub/#param/#const placeholders, parameters, sub-scripts, and the SQL built from them.
package self.micromagic.eterna.dao.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

import self.micromagic.eterna.dao.Dao;
import self.micromagic.eterna.dao.EntityItem;
import self.micromagic.eterna.dao.EntityRef;
import self.micromagic.eterna.dao.Parameter;
import self.micromagic.eterna.dao.preparer.PreparerManager;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.share.AttributeManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.EternaObject;
import self.micromagic.eterna.share.Tool;

/**
 * Script syntax: "?" is a parameter (the n-th "?" is bound to the n-th parameter); "#sub" or
 * "#sub[text with $]" is a sub-script (numbered from 1 in script order; with a template, "$" stands for
 * the sub text and nothing is written when the sub is empty); "#param(name)[text]" is written only when
 * the parameter (name or index) isn't ignored (a dynamic parameter); "#const(name)" is a constant.
 * "#auto[KIND,B,E]" writes the parameters B..E (1-based, negative counts from the last; E may be left
 * out for -1) as a list: KIND insertN "col1, col2", insertV "?, ?", update "col1 = ?, col2 = ?", and
 * "col1 = ? and col2 = ?"; "#auto[KIND,B,E;dynamic]" makes each a dynamic parameter written only when
 * not ignored (the separators go between the written ones), ";dynamic,lead" / ";dynamic,trail" also
 * put a separator before / after each written one (to join it to a list written before / after).
 */
public abstract class AbstractDao
{
    protected static final Log log = Tool.log;

    protected String name;
    protected EternaFactory factory;
    protected String preparedScript;
    /** Config data: a copy (create()) shares its generator's attributes. */
    protected AttributeManager attributes = new AttributeManager();
    /** ParameterGeneratorImpl and EntityRef objects, in the order they were added. */
    private List<Object> paramSources = new ArrayList<Object>();
    protected boolean initialized;

    // shared by the copies after initialize
    private List<Object> parts;
    private int slotCount;
    private int subCount;
    private Parameter[] parameters = new Parameter[0];
    private Map<String, Parameter> paramMap = new HashMap<String, Parameter>();
    private boolean[] dynamicParams = new boolean[0];

    // state of this use
    private PreparerManager preparerManager;
    private boolean[] ignoredParams;
    private String[] subScripts;
    private PreparerManager[] subManagers;
    /** While true, building the SQL shows unset parameters as '?' instead of failing. */
    private boolean preview;

    public abstract String getType() throws EternaException;

    /**
     * Parses the script and makes the parameters; the subclasses' initialize calls it.
     */
    protected void initDao(EternaFactory factory) throws EternaException
    {
        if (factory != null)
        {
            this.factory = factory;
        }
        if (this.preparedScript == null)
        {
            throw new EternaException("The " + this.getType() + " [" + this.name + "] has no script.");
        }
        String script = this.preChange(DaoManager.parseConstant(this.preparedScript, this.factory));
        this.autoColumns = script.indexOf("#auto[") == -1 ? null : this.listParamColumns();
        this.parseScript(script);
        this.initParameters();
        this.checkParamPermission(script);
    }

    /**
     * Gives subclasses the script before it is parsed; returns the script to use.
     */
    protected String preChange(String script)
    {
        return script;
    }

    /**
     * Called with the script after the parameters are made.
     */
    protected void checkParamPermission(String script)
    {
    }

    private void initParameters()
    {
        List<Parameter> list = new ArrayList<Parameter>();
        Map<String, Parameter> map = new HashMap<String, Parameter>();
        for (Object src : this.paramSources)
        {
            if (src instanceof ParameterGeneratorImpl)
            {
                this.addParam(((ParameterGeneratorImpl) src).createParameter(list.size() + 1), list, map);
            }
            else
            {
                EntityRef ref = (EntityRef) src;
                for (EntityItem item : EntityImpl.listRefItems(ref, this.factory))
                {
                    if (ref.isIgnoreSame() && map.containsKey(item.getName()))
                    {
                        continue;
                    }
                    this.addParam(createParamGenerator(item, ref.getTableAlias()).createParameter(list.size() + 1),
                            list, map);
                }
            }
        }
        if (list.size() > this.slotCount)
        {
            throw new EternaException("The " + this.getType() + " [" + this.name + "] has " + list.size()
                    + " parameters but only " + this.slotCount + " '?' in its script.");
        }
        // '?' with no configured parameter get plain ones
        while (list.size() < this.slotCount)
        {
            ParameterGeneratorImpl g = new ParameterGeneratorImpl();
            g.setName("$param" + (list.size() + 1));
            this.addParam(g.createParameter(list.size() + 1), list, map);
        }
        for (Parameter p : list)
        {
            p.initialize(this.factory);
        }
        this.parameters = list.toArray(new Parameter[list.size()]);
        this.paramMap = map;
        this.dynamicParams = new boolean[this.parameters.length];
        this.markDynamic(this.parts);
        this.resetState();
    }

    /**
     * The names and columns of the parameters initParameters will make, in order (for #auto).
     */
    private List<String[]> listParamColumns()
    {
        List<String[]> result = new ArrayList<String[]>();
        for (Object src : this.paramSources)
        {
            if (src instanceof ParameterGeneratorImpl)
            {
                ParameterGeneratorImpl g = (ParameterGeneratorImpl) src;
                result.add(new String[]{g.getName(), g.getColumnName()});
            }
            else
            {
                EntityRef ref = (EntityRef) src;
                java.util.Set<String> names = new java.util.HashSet<String>();
                for (String[] one : result)
                {
                    names.add(one[0]);
                }
                for (EntityItem item : EntityImpl.listRefItems(ref, this.factory))
                {
                    if (ref.isIgnoreSame() && names.contains(item.getName()))
                    {
                        continue;
                    }
                    result.add(new String[]{item.getName(),
                            EntityImpl.getColumnNameWithTableAlias(ref.getTableAlias(), item.getColumnName())});
                }
            }
        }
        return result;
    }

    private void addParam(Parameter p, List<Parameter> list, Map<String, Parameter> map)
    {
        if (p.getName() != null && map.put(p.getName(), p) != null)
        {
            throw new EternaException("Duplicate parameter [" + p.getName() + "] in " + this.getType()
                    + " [" + this.name + "].");
        }
        list.add(p);
    }

    /**
     * The parameter generator for an entity item (the item's attribute "parameter.generator" may give its class).
     */
    static ParameterGeneratorImpl createParamGenerator(EntityItem item, String tableAlias)
    {
        Object tmp = item.getAttribute("parameter.generator");
        ParameterGeneratorImpl g = tmp instanceof ParameterGeneratorImpl
                ? (ParameterGeneratorImpl) ((ParameterGeneratorImpl) tmp).create() : new ParameterGeneratorImpl();
        g.setName(item.getName());
        g.setColumnName(EntityImpl.getColumnNameWithTableAlias(tableAlias, item.getColumnName()));
        if (item.getType() >= 0)
        {
            g.setTypeName(self.micromagic.eterna.share.TypeManager.getTypeName(item.getType()));
        }
        if (item.getPermissionSet() != null)
        {
            g.setPermission(String.join(",", item.getPermissionSet().getNames()));
        }
        String[] names = item.getAttributeNames();
        if (names != null)
        {
            for (String n : names)
            {
                if (!"parameter.generator".equals(n))
                {
                    g.setAttribute(n, item.getAttribute(n));
                }
            }
        }
        return g;
    }

    // ---------------------------------------------------------------- script parsing

    private static final class Slot
    {
        final int index;

        Slot(int index)
        {
            this.index = index;
        }
    }

    private static final class Sub
    {
        final int index;
        final String template;

        Sub(int index, String template)
        {
            this.index = index;
            this.template = template;
        }
    }

    /**
     * A dynamic #auto list: the written items get the separator between them (and before / after each).
     */
    private static final class AutoList
    {
        final String sep;
        final boolean lead;
        final boolean trail;
        final List<Object> items = new ArrayList<Object>();

        AutoList(String sep, boolean lead, boolean trail)
        {
            this.sep = sep;
            this.lead = lead;
            this.trail = trail;
        }
    }

    private static final class Dynamic
    {
        final String paramName;
        final List<Object> children;
        int paramIndex;

        Dynamic(String paramName, List<Object> children)
        {
            this.paramName = paramName;
            this.children = children;
        }
    }

    private void parseScript(String script)
    {
        this.slotCount = 0;
        this.subCount = 0;
        int[] pos = {0};
        this.parts = this.parseParts(script, pos, false);
    }

    private List<Object> parseParts(String script, int[] pos, boolean inBlock)
    {
        List<Object> result = new ArrayList<Object>();
        StringBuilder text = new StringBuilder();
        int len = script.length();
        int depth = 0;
        while (pos[0] < len)
        {
            int i = pos[0];
            char c = script.charAt(i);
            if (c == '\'' || c == '"')
            {
                int end = ScriptParser.skipQuoted(script, i, c);
                text.append(script, i, end);
                pos[0] = end;
            }
            else if (c == '?')
            {
                flushText(text, result);
                result.add(new Slot(++this.slotCount));
                pos[0]++;
            }
            else if (script.startsWith("#sub", i))
            {
                flushText(text, result);
                pos[0] = i + 4;
                String template = null;
                if (pos[0] < len && script.charAt(pos[0]) == '[')
                {
                    int end = findBlockEnd(script, pos[0]);
                    template = script.substring(pos[0] + 1, end);
                    pos[0] = end + 1;
                }
                result.add(new Sub(++this.subCount, template));
            }
            else if (script.startsWith("#auto[", i))
            {
                flushText(text, result);
                int end = script.indexOf(']', i);
                if (end == -1)
                {
                    throw new EternaException("Not closed #auto in script [" + script + "].");
                }
                this.parseAuto(script.substring(i + 6, end), result);
                pos[0] = end + 1;
            }
            else if (script.startsWith("#param(", i))
            {
                flushText(text, result);
                int close = script.indexOf(')', i);
                if (close == -1 || close + 1 >= len || script.charAt(close + 1) != '[')
                {
                    throw new EternaException("Error #param in script [" + script + "].");
                }
                String pName = script.substring(i + 7, close).trim();
                pos[0] = close + 2;
                List<Object> children = this.parseParts(script, pos, true);
                result.add(new Dynamic(pName, children));
            }
            else if (inBlock && c == '[')
            {
                depth++;
                text.append(c);
                pos[0]++;
            }
            else if (inBlock && c == ']')
            {
                pos[0]++;
                if (depth == 0)
                {
                    flushText(text, result);
                    return result;
                }
                depth--;
                text.append(c);
            }
            else
            {
                text.append(c);
                pos[0]++;
            }
        }
        if (inBlock)
        {
            throw new EternaException("Not closed #param block in script [" + script + "].");
        }
        flushText(text, result);
        return result;
    }

    private List<String[]> autoColumns;

    /**
     * Adds the parts of "#auto[KIND,B,E;FLAGS]" (see the class comment).
     */
    private void parseAuto(String spec, List<Object> result)
    {
        int semi = spec.indexOf(';');
        String flags = semi == -1 ? "" : spec.substring(semi + 1);
        String[] arr = (semi == -1 ? spec : spec.substring(0, semi)).split(",");
        String kind = arr[0].trim();
        List<String[]> cols = this.autoColumns;
        int count = cols.size();
        int begin = arr.length > 1 ? Integer.parseInt(arr[1].trim()) : 1;
        int end = arr.length > 2 ? Integer.parseInt(arr[2].trim()) : -1;
        begin = begin < 0 ? count + 1 + begin : begin;
        end = end < 0 ? count + 1 + end : end;
        String sep = "and".equals(kind) ? " and " : ", ";
        if (!"insertN".equals(kind) && !"insertV".equals(kind) && !"update".equals(kind) && !"and".equals(kind))
        {
            throw new EternaException("Unknown #auto kind [" + kind + "] in " + this.getType() + " [" + this.name + "].");
        }
        AutoList list = flags.indexOf("dynamic") == -1 ? null
                : new AutoList(sep, flags.indexOf("lead") != -1, flags.indexOf("trail") != -1);
        for (int k = Math.max(begin, 1); k <= end && k <= count; k++)
        {
            String col = cols.get(k - 1)[1];
            List<Object> parts = list == null ? result : new ArrayList<Object>();
            if (list == null && k > Math.max(begin, 1))
            {
                parts.add(sep);
            }
            if (!"insertV".equals(kind))
            {
                parts.add(col);
            }
            if (!"insertN".equals(kind))
            {
                parts.add("insertV".equals(kind) ? "" : " = ");
                parts.add(new Slot(++this.slotCount));
            }
            if (list != null)
            {
                list.items.add(new Dynamic(cols.get(k - 1)[0], parts));
            }
        }
        if (list != null)
        {
            result.add(list);
        }
    }

    private static int findBlockEnd(String script, int begin)
    {
        int depth = 0;
        for (int i = begin; i < script.length(); i++)
        {
            char c = script.charAt(i);
            if (c == '\'' || c == '"')
            {
                i = ScriptParser.skipQuoted(script, i, c) - 1;
            }
            else if (c == '[')
            {
                depth++;
            }
            else if (c == ']' && --depth == 0)
            {
                return i;
            }
        }
        throw new EternaException("Not closed '[' in script [" + script + "].");
    }

    private static void flushText(StringBuilder text, List<Object> result)
    {
        if (text.length() > 0)
        {
            result.add(text.toString());
            text.setLength(0);
        }
    }

    private void markDynamic(List<Object> list)
    {
        for (Object part : list)
        {
            if (part instanceof AutoList)
            {
                this.markDynamic(((AutoList) part).items);
            }
            else if (part instanceof Dynamic)
            {
                Dynamic d = (Dynamic) part;
                Parameter p = this.paramMap.get(d.paramName);
                if (p == null)
                {
                    try
                    {
                        int idx = Integer.parseInt(d.paramName);
                        p = idx >= 1 && idx <= this.parameters.length ? this.parameters[idx - 1] : null;
                    }
                    catch (NumberFormatException ex)
                    {
                        p = null;
                    }
                }
                if (p == null)
                {
                    throw new EternaException("Not found dynamic parameter [" + d.paramName + "] in "
                            + this.getType() + " [" + this.name + "].");
                }
                d.paramIndex = p.getIndex();
                this.dynamicParams[p.getIndex() - 1] = true;
                this.markDynamic(d.children);
            }
        }
    }

    /**
     * Clears the values and sub-scripts set for this use.
     */
    protected void resetState()
    {
        this.preparerManager = new PreparerManager(this.slotCount);
        this.ignoredParams = new boolean[this.parameters.length];
        this.subScripts = new String[this.subCount];
        this.subManagers = new PreparerManager[this.subCount];
    }

    // ---------------------------------------------------------------- building the SQL

    /**
     * The SQL and its values, in binding order.
     */
    protected static final class PreparedScript
    {
        public final String script;
        public final List<ValuePreparer> values;

        public PreparedScript(String script, List<ValuePreparer> values)
        {
            this.script = script;
            this.values = values;
        }
    }

    /**
     * Builds the SQL to run from the parsed script, the sub-scripts and the values set.
     *
     * @param specialSubs  texts used instead of the set sub-scripts (index -> text), may be null
     */
    protected PreparedScript buildScript(Map<Integer, String> specialSubs) throws EternaException
    {
        this.checkInitialized();
        StringBuilder buf = new StringBuilder(this.preparedScript.length() + 32);
        List<ValuePreparer> values = new ArrayList<ValuePreparer>();
        this.render(this.parts, buf, values, specialSubs);
        return new PreparedScript(buf.toString(), values);
    }

    private void render(List<Object> list, StringBuilder buf, List<ValuePreparer> values,
            Map<Integer, String> specialSubs)
    {
        for (Object part : list)
        {
            if (part instanceof String)
            {
                buf.append((String) part);
            }
            else if (part instanceof Slot)
            {
                int slot = ((Slot) part).index;
                ValuePreparer vp = this.preparerManager.getValuePreparer(slot);
                if (vp == null && this.preview)
                {
                    buf.append('?');
                    continue;
                }
                if (vp == null)
                {
                    Parameter p = this.findParamOfSlot(slot);
                    throw new EternaException("The parameter [" + (p == null ? "?" + slot : p.getName())
                            + "] hasn't been setted in " + this.getType() + " [" + this.name + "].");
                }
                buf.append('?');
                values.add(vp);
            }
            else if (part instanceof Sub)
            {
                Sub sub = (Sub) part;
                String text = specialSubs == null ? null : specialSubs.get(Integer.valueOf(sub.index));
                PreparerManager pm = null;
                if (text == null)
                {
                    text = this.subScripts[sub.index - 1];
                    pm = this.subManagers[sub.index - 1];
                }
                if (text == null || text.trim().length() == 0)
                {
                    continue;
                }
                if (sub.template == null)
                {
                    buf.append(text);
                }
                else
                {
                    int d = sub.template.indexOf('$');
                    buf.append(sub.template, 0, d == -1 ? sub.template.length() : d);
                    if (d != -1)
                    {
                        buf.append(text).append(sub.template, d + 1, sub.template.length());
                    }
                }
                if (pm != null)
                {
                    values.addAll(pm.listPreparers());
                }
            }
            else if (part instanceof AutoList)
            {
                AutoList auto = (AutoList) part;
                boolean first = true;
                for (Object item : auto.items)
                {
                    Dynamic d = (Dynamic) item;
                    if (this.ignoredParams[d.paramIndex - 1])
                    {
                        continue;
                    }
                    if (auto.lead || !first)
                    {
                        buf.append(auto.sep);
                    }
                    first = false;
                    this.render(d.children, buf, values, specialSubs);
                    if (auto.trail)
                    {
                        buf.append(auto.sep);
                    }
                }
            }
            else
            {
                Dynamic d = (Dynamic) part;
                if (!this.ignoredParams[d.paramIndex - 1])
                {
                    this.render(d.children, buf, values, specialSubs);
                }
            }
        }
    }

    private Parameter findParamOfSlot(int slot)
    {
        for (Parameter p : this.parameters)
        {
            if (p.containsValuePreparerIndex(slot))
            {
                return p;
            }
        }
        return null;
    }

    private void checkInitialized()
    {
        if (this.parts == null)
        {
            throw new EternaException("The " + this.getType() + " [" + this.name + "] hasn't been initialized.");
        }
    }

    /**
     * The SQL as it would be run now (unset parameters are still shown as '?').
     */
    public String getExecuteScript() throws EternaException
    {
        this.checkInitialized();
        this.preview = true;
        try
        {
            return this.buildExecuteScript();
        }
        finally
        {
            this.preview = false;
        }
    }

    /**
     * The SQL to run (queries add their order).
     */
    protected String buildExecuteScript() throws EternaException
    {
        return this.buildScript(null).script;
    }

    // ---------------------------------------------------------------- parameters and sub-scripts

    public int getParameterCount() throws EternaException
    {
        return this.parameters.length;
    }

    public Parameter getParameter(int index) throws EternaException
    {
        if (index < 1 || index > this.parameters.length)
        {
            throw new EternaException("Parameter index [" + index + "] out of range in " + this.getType()
                    + " [" + this.name + "].");
        }
        return this.parameters[index - 1];
    }

    public Parameter getParameter(String name) throws EternaException
    {
        Parameter p = this.paramMap.get(name);
        if (p == null)
        {
            throw new EternaException("Not found parameter [" + name + "] in " + this.getType()
                    + " [" + this.name + "].");
        }
        return p;
    }

    public boolean isParameterSetted(int index) throws EternaException
    {
        Parameter p = this.getParameter(index);
        if (this.ignoredParams[index - 1])
        {
            return true;
        }
        for (int slot : p.listValuePreparerIndex())
        {
            if (this.preparerManager.getValuePreparer(slot) == null)
            {
                return false;
            }
        }
        return true;
    }

    public boolean isDynamicParameter(int index) throws EternaException
    {
        this.getParameter(index);
        return this.dynamicParams[index - 1];
    }

    public boolean isDynamicParameter(String name) throws EternaException
    {
        return this.isDynamicParameter(this.getParameter(name).getIndex());
    }

    /**
     * Leaves out the parts of the script belonging to this dynamic parameter.
     */
    public void setIgnore(int index) throws EternaException
    {
        if (!this.isDynamicParameter(index))
        {
            throw new EternaException("The parameter [" + this.getParameter(index).getName()
                    + "] isn't dynamic in " + this.getType() + " [" + this.name + "].");
        }
        this.ignoredParams[index - 1] = true;
        for (int slot : this.parameters[index - 1].listValuePreparerIndex())
        {
            this.preparerManager.setIgnore(slot);
        }
    }

    public void setIgnore(String name) throws EternaException
    {
        this.setIgnore(this.getParameter(name).getIndex());
    }

    public void setValuePreparer(ValuePreparer preparer) throws EternaException
    {
        this.checkInitialized();
        this.preparerManager.setValuePreparer(preparer);
        Parameter p = this.findParamOfSlot(preparer.getRelativeIndex());
        if (p != null)
        {
            this.ignoredParams[p.getIndex() - 1] = false;
        }
    }

    private void setPreparers(Parameter p, ValuePreparer[] vps)
    {
        for (ValuePreparer vp : vps)
        {
            this.preparerManager.setValuePreparer(vp);
        }
        this.ignoredParams[p.getIndex() - 1] = false;
    }

    public void setString(int index, String value) throws EternaException
    {
        Parameter p = this.getParameter(index);
        this.setPreparers(p, p.listValuePreparer(value));
    }

    public void setString(String name, String value) throws EternaException
    {
        Parameter p = this.getParameter(name);
        this.setPreparers(p, p.listValuePreparer(value));
    }

    public void setObject(int index, Object value) throws EternaException
    {
        Parameter p = this.getParameter(index);
        this.setPreparers(p, p.listValuePreparer(value));
    }

    public void setObject(String name, Object value) throws EternaException
    {
        Parameter p = this.getParameter(name);
        this.setPreparers(p, p.listValuePreparer(value));
    }

    public int getSubScriptCount() throws EternaException
    {
        return this.subCount;
    }

    public void setSubScript(int index, String subPart) throws EternaException
    {
        this.setSubScript(index, subPart, null);
    }

    /**
     * Sets the text of the index-th #sub (1-based) and the values of its '?'s.
     */
    public void setSubScript(int index, String subPart, PreparerManager pm) throws EternaException
    {
        this.checkInitialized();
        if (index < 1 || index > this.subCount)
        {
            throw new EternaException("Sub-script index [" + index + "] out of range [1, " + this.subCount
                    + "] in " + this.getType() + " [" + this.name + "].");
        }
        this.subScripts[index - 1] = subPart;
        this.subManagers[index - 1] = pm;
    }

    // ---------------------------------------------------------------- config beans

    public String getName() throws EternaException
    {
        return this.name;
    }

    public void setName(String name) throws EternaException
    {
        this.name = name;
    }

    public EternaFactory getFactory() throws EternaException
    {
        return this.factory;
    }

    public void setFactory(EternaFactory factory)
    {
        this.factory = factory;
    }

    public String getPreparedScript() throws EternaException
    {
        return this.preparedScript;
    }

    public void setPreparedScript(String script) throws EternaException
    {
        this.preparedScript = script;
    }

    public void setPreparedSQL(String script) throws EternaException
    {
        this.setPreparedScript(script);
    }

    /**
     * Adds a parameter (in '?' order).
     */
    public void addParameter(ParameterGeneratorImpl generator) throws EternaException
    {
        this.paramSources.add(generator);
    }

    /**
     * Adds one parameter per item of the referenced entity (in '?' order).
     */
    public void addEntityRef(EntityRef ref) throws EternaException
    {
        this.paramSources.add(ref);
    }

    public Object getAttribute(String name) throws EternaException
    {
        return this.attributes.getAttribute(name);
    }

    public Object setAttribute(String name, Object value) throws EternaException
    {
        return this.attributes.setAttribute(name, value);
    }

    public Object removeAttribute(String name) throws EternaException
    {
        return this.attributes.removeAttribute(name);
    }

    public String[] getAttributeNames() throws EternaException
    {
        return this.attributes.getAttributeNames();
    }

    /**
     * Copies the config and the parsed state into a new instance (fresh values and sub-scripts).
     */
    protected void copy(Dao copyObj)
    {
        if (this.parts == null && this.factory != null && this instanceof EternaObject)
        {
            // a template copied before its factory initialized it
            ((EternaObject) this).initialize(this.factory);
        }
        AbstractDao other = (AbstractDao) copyObj;
        other.name = this.name;
        other.factory = this.factory;
        other.preparedScript = this.preparedScript;
        other.attributes = this.attributes;
        other.paramSources = this.paramSources;
        other.initialized = this.initialized;
        other.parts = this.parts;
        other.slotCount = this.slotCount;
        other.subCount = this.subCount;
        other.parameters = this.parameters;
        other.paramMap = this.paramMap;
        other.dynamicParams = this.dynamicParams;
        if (this.parts != null)
        {
            other.resetState();
        }
    }

    public String toString()
    {
        return this.getClass().getSimpleName() + "[" + this.name + "]";
    }
}
