// Stand-in for Eterna (self.micromagic), which no registry serves: a condition builder config bean (name, caption, operator) and the built-in builders (equal, include, m_value_equal...).
package self.micromagic.eterna.search.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.search.BuilderResult;
import self.micromagic.eterna.search.ConditionBuilder;
import self.micromagic.eterna.search.ConditionProperty;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

/**
 * Setters read from config: setName, setCaption, setOperator, setPrepareName (a PreparerCreater object).
 * Operators: "=", "<>", ">", ">=", "<", "<=", "include" (like %v%), "notInclude", "beginWith" (v%),
 * "endWith" (%v), "like" (the value as given), "isNull", "notNull", "in" (several values; an array, a
 * collection or a text split by ","), "notIn".
 */
public class BuilderGenerator extends AbstractGenerator implements ConditionBuilder
{
    private static final Map<String, BuilderGenerator> DEFAULTS = new HashMap<String, BuilderGenerator>();
    static
    {
        addDefault("equal", "=", "=");
        addDefault("notEqual", "<>", "<>");
        addDefault("more", ">", ">");
        addDefault("moreEqual", ">=", ">=");
        addDefault("less", "<", "<");
        addDefault("lessEqual", "<=", "<=");
        addDefault("include", "include", "include");
        addDefault("notInclude", "notInclude", "notInclude");
        addDefault("beginWith", "beginWith", "beginWith");
        addDefault("endWith", "endWith", "endWith");
        addDefault("like", "like", "like");
        addDefault("isNull", "isNull", "isNull");
        addDefault("notNull", "notNull", "notNull");
        addDefault("m_value_equal", "in", "in");
        addDefault("m_value_not_equal", "notIn", "notIn");
    }

    private String caption;
    private String operator = "=";
    private String prepareName;
    private PreparerCreater preparerCreater;

    private static void addDefault(String name, String caption, String operator)
    {
        BuilderGenerator b = new BuilderGenerator();
        b.name = name;
        b.caption = caption;
        b.operator = operator;
        DEFAULTS.put(name, b);
    }

    /**
     * The built-in builder list of the name (cbl_String, cbl_Number, cbl_Date, cbl_Other), null for others.
     */
    static List<ConditionBuilder> getDefaultList(String name)
    {
        String[] names;
        if ("cbl_String".equals(name))
        {
            names = new String[] {"include", "equal", "notEqual", "notInclude", "beginWith", "endWith",
                "isNull", "notNull"};
        }
        else if ("cbl_Number".equals(name) || "cbl_Date".equals(name))
        {
            names = new String[] {"equal", "notEqual", "more", "moreEqual", "less", "lessEqual", "isNull",
                "notNull"};
        }
        else if ("cbl_Other".equals(name))
        {
            names = new String[] {"equal", "notEqual", "isNull", "notNull"};
        }
        else
        {
            return null;
        }
        List<ConditionBuilder> result = new ArrayList<ConditionBuilder>(names.length);
        for (String n : names)
        {
            result.add(DEFAULTS.get(n));
        }
        return result;
    }

    /**
     * The built-in builder of the name, null when there is none.
     */
    static ConditionBuilder getDefault(String name)
    {
        return DEFAULTS.get(name);
    }

    /**
     * Escapes the LIKE wildcards ('%', '_') and the escape char '\' with '\' (use with ESCAPE '\').
     */
    public static String dealEscapeString(String str)
    {
        if (str == null)
        {
            return null;
        }
        StringBuilder buf = null;
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (c == '%' || c == '_' || c == '\\')
            {
                if (buf == null)
                {
                    buf = new StringBuilder(str.length() + 8).append(str, 0, i);
                }
                buf.append('\\');
            }
            if (buf != null)
            {
                buf.append(c);
            }
        }
        return buf == null ? str : buf.toString();
    }

    public boolean initialize(EternaFactory factory) throws EternaException
    {
        if (this.preparerCreater == null && this.prepareName != null && factory != null)
        {
            Object obj = factory.createObject(this.prepareName);
            if (!(obj instanceof PreparerCreater))
            {
                throw new EternaException("The object [" + this.prepareName + "] isn't a PreparerCreater.");
            }
            this.preparerCreater = (PreparerCreater) obj;
            this.preparerCreater.initialize(factory);
            return false;
        }
        return false;
    }

    public Object create() throws EternaException
    {
        return this;
    }

    public String getCaption()
    {
        return this.caption == null ? this.name : this.caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getOperator()
    {
        return this.operator;
    }

    public void setOperator(String operator)
    {
        this.operator = operator;
    }

    public void setPrepareName(String prepareName)
    {
        this.prepareName = prepareName;
    }

    public PreparerCreater getPreparerCreater()
    {
        return this.preparerCreater;
    }

    private ValuePreparer prepare(Object value, ConditionProperty cp)
    {
        if (this.preparerCreater != null)
        {
            return value instanceof String ? this.preparerCreater.createPreparer((String) value)
                    : this.preparerCreater.createPreparer(value);
        }
        return cp.createValuePreparer(value);
    }

    public BuilderResult buildeCondition(String colName, Object value, ConditionProperty cp) throws EternaException
    {
        String op = this.operator;
        if ("isNull".equals(op))
        {
            return new BuilderResult(colName + " IS NULL", null);
        }
        if ("notNull".equals(op))
        {
            return new BuilderResult(colName + " IS NOT NULL", null);
        }
        Object v = value;
        if (v != null && v.getClass().isArray() && !"in".equals(op) && !"notIn".equals(op))
        {
            v = Array.getLength(v) > 0 ? Array.get(v, 0) : null;
        }
        if (v == null || (v instanceof String && ((String) v).length() == 0))
        {
            return null;
        }
        if ("in".equals(op) || "notIn".equals(op))
        {
            List<Object> values = toList(v);
            if (values.isEmpty())
            {
                return null;
            }
            StringBuilder buf = new StringBuilder(colName).append("in".equals(op) ? " IN (" : " NOT IN (");
            ValuePreparer[] ps = new ValuePreparer[values.size()];
            for (int i = 0; i < ps.length; i++)
            {
                buf.append(i == 0 ? "?" : ", ?");
                ps[i] = this.prepare(values.get(i), cp);
            }
            return new BuilderResult(buf.append(')').toString(), ps);
        }
        String text = null;
        if ("include".equals(op) || "notInclude".equals(op))
        {
            text = "%" + dealEscapeString(v.toString()) + "%";
        }
        else if ("beginWith".equals(op))
        {
            text = dealEscapeString(v.toString()) + "%";
        }
        else if ("endWith".equals(op))
        {
            text = "%" + dealEscapeString(v.toString());
        }
        if (text != null)
        {
            String not = "notInclude".equals(op) ? " NOT" : "";
            return new BuilderResult(colName + not + " LIKE ? ESCAPE '\\'",
                    new ValuePreparer[] {this.prepareText(text, cp)});
        }
        if ("like".equals(op))
        {
            return new BuilderResult(colName + " LIKE ?", new ValuePreparer[] {this.prepareText(v.toString(), cp)});
        }
        if (!op.matches("=|<>|!=|>|>=|<|<="))
        {
            throw new EternaException("Unknown operator [" + op + "] of condition builder [" + this.name + "].");
        }
        return new BuilderResult(colName + " " + op + " ?", new ValuePreparer[] {this.prepare(v, cp)});
    }

    /**
     * A like pattern is always bound as a string.
     */
    private ValuePreparer prepareText(String text, ConditionProperty cp)
    {
        if (this.preparerCreater != null)
        {
            return this.preparerCreater.createPreparer(text);
        }
        return self.micromagic.eterna.dao.preparer.CreaterManager.createPreparerCreater(
                self.micromagic.eterna.share.TypeManager.TYPE_STRING, null, null).createPreparer(text);
    }

    private static List<Object> toList(Object v)
    {
        List<Object> result = new ArrayList<Object>();
        if (v.getClass().isArray())
        {
            for (int i = 0; i < Array.getLength(v); i++)
            {
                result.add(Array.get(v, i));
            }
        }
        else if (v instanceof Collection)
        {
            result.addAll((Collection<?>) v);
        }
        else if (v instanceof String)
        {
            for (String s : ((String) v).split(","))
            {
                if (s.trim().length() > 0)
                {
                    result.add(s.trim());
                }
            }
        }
        else
        {
            result.add(v);
        }
        return result;
    }
}
