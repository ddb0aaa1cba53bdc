// Stand-in for Eterna (self.micromagic), which no registry serves: a config bean (name, type, column, prepare...) that makes the Parameters of a dao.
package self.micromagic.eterna.dao.impl;

import self.micromagic.eterna.dao.Parameter;
import self.micromagic.eterna.dao.preparer.CreaterManager;
import self.micromagic.eterna.dao.preparer.PreparerCreater;
import self.micromagic.eterna.dao.preparer.ValuePreparer;
import self.micromagic.eterna.security.PermissionSet;
import self.micromagic.eterna.share.AbstractGenerator;
import self.micromagic.eterna.share.AttributeManager;
import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;
import self.micromagic.eterna.share.TypeManager;

/**
 * Setters read from config: setName, setColumnName, setTypeName or setType ("String", "int", "Datetime"...),
 * setPattern (date/number pattern), setPrepareName or setPrepare (a PreparerCreater object of the factory),
 * setPermission (names separated by ","), setAttribute.
 */
public class ParameterGeneratorImpl extends AbstractGenerator
{
    private String columnName;
    private String typeName;
    private String pattern;
    private String prepareName;
    private String permission;

    public Object create() throws EternaException
    {
        try
        {
            return this.getClass().newInstance();
        }
        catch (Exception ex)
        {
            throw new EternaException("Can't create [" + this.getClass() + "].", ex);
        }
    }

    /**
     * A parameter bound to the '?' of the same index.
     */
    public Parameter createParameter(int paramIndex) throws EternaException
    {
        return this.createParameter(paramIndex, new int[] {paramIndex});
    }

    /**
     * A parameter bound to the given '?' indexes.
     */
    public Parameter createParameter(int paramIndex, int[] preparers) throws EternaException
    {
        AttributeManager attrs = new AttributeManager();
        for (String n : this.attributes.getAttributeNames())
        {
            attrs.setAttribute(n, this.attributes.getAttribute(n));
        }
        return new ParameterImpl(this.name, this.columnName, this.typeName, this.pattern,
                this.prepareName, this.permission, paramIndex, preparers.clone(), attrs);
    }

    public String getColumnName()
    {
        return this.columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String getTypeName()
    {
        return this.typeName;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    /**
     * Same as setTypeName (the config attribute "type").
     */
    public void setType(String typeName)
    {
        this.typeName = typeName;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public void setPrepareName(String prepareName)
    {
        this.prepareName = prepareName;
    }

    /**
     * Same as setPrepareName (the config attribute "prepare").
     */
    public void setPrepare(String prepareName)
    {
        this.prepareName = prepareName;
    }

    public void setPermission(String permission)
    {
        this.permission = permission;
    }

    private static class ParameterImpl implements Parameter
    {
        private final String name;
        private final String columnName;
        private final int type;
        private final String pattern;
        private final String prepareName;
        private final PermissionSet permissionSet;
        private final int index;
        private final int[] preparers;
        private final AttributeManager attributes;
        private PreparerCreater creater;

        ParameterImpl(String name, String columnName, String typeName, String pattern, String prepareName,
                String permission, int index, int[] preparers, AttributeManager attributes)
        {
            this.name = name;
            this.columnName = columnName;
            this.type = typeName == null || typeName.length() == 0 ? TypeManager.TYPE_OBJECT
                    : TypeManager.getTypeId(typeName);
            this.pattern = pattern;
            this.prepareName = prepareName;
            this.permissionSet = permission == null || permission.trim().length() == 0 ? null
                    : new PermissionSet(permission);
            this.index = index;
            this.preparers = preparers;
            this.attributes = attributes;
        }

        public void initialize(EternaFactory factory) throws EternaException
        {
            if (this.creater != null)
            {
                return;
            }
            String pName = this.prepareName;
            if (pName == null)
            {
                Object tmp = this.attributes.getAttribute("prepare");
                pName = tmp instanceof String && ((String) tmp).length() > 0 ? (String) tmp : null;
            }
            if (pName != null && factory != null)
            {
                Object obj = factory.createObject(pName);
                if (!(obj instanceof PreparerCreater))
                {
                    throw new EternaException("The object [" + pName + "] of parameter [" + this.name
                            + "] isn't a PreparerCreater.");
                }
                PreparerCreater c = (PreparerCreater) obj;
                c.initialize(factory);
                this.creater = c;
            }
            else
            {
                String p = this.pattern;
                if (p == null && this.attributes.getAttribute("pattern") instanceof String)
                {
                    p = (String) this.attributes.getAttribute("pattern");
                }
                this.creater = CreaterManager.createPreparerCreater(this.type, p, factory);
            }
        }

        private PreparerCreater getCreater()
        {
            if (this.creater == null)
            {
                this.initialize(null);
            }
            return this.creater;
        }

        public String getName()
        {
            return this.name;
        }

        public String getColumnName()
        {
            return this.columnName == null ? this.name : this.columnName;
        }

        public PermissionSet getPermissionSet()
        {
            return this.permissionSet;
        }

        public int getType()
        {
            return this.type;
        }

        public int getPureType()
        {
            return TypeManager.getPureType(this.type);
        }

        public String getTypeName()
        {
            return TypeManager.getTypeName(this.type);
        }

        public boolean isMultiple()
        {
            return this.preparers.length > 1;
        }

        public int getIndex()
        {
            return this.index;
        }

        public int getValuePreparerIndex()
        {
            return this.preparers[0];
        }

        public int[] listValuePreparerIndex()
        {
            return this.preparers.clone();
        }

        public boolean containsValuePreparerIndex(int index)
        {
            for (int p : this.preparers)
            {
                if (p == index)
                {
                    return true;
                }
            }
            return false;
        }

        public Object getAttribute(String name)
        {
            return this.attributes.getAttribute(name);
        }

        public String[] getAttributeNames()
        {
            return this.attributes.getAttributeNames();
        }

        public ValuePreparer createValuePreparer(String value)
        {
            ValuePreparer p = this.getCreater().createPreparer(value);
            p.setRelativeIndex(this.preparers[0]);
            return p;
        }

        public ValuePreparer[] listValuePreparer(String value)
        {
            ValuePreparer[] result = new ValuePreparer[this.preparers.length];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = this.getCreater().createPreparer(value);
                result[i].setRelativeIndex(this.preparers[i]);
            }
            return result;
        }

        public ValuePreparer createValuePreparer(Object value)
        {
            ValuePreparer p = value instanceof String ? this.getCreater().createPreparer((String) value)
                    : this.getCreater().createPreparer(value);
            p.setRelativeIndex(this.preparers[0]);
            return p;
        }

        public ValuePreparer[] listValuePreparer(Object value)
        {
            if (value instanceof String)
            {
                return this.listValuePreparer((String) value);
            }
            ValuePreparer[] result = new ValuePreparer[this.preparers.length];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = this.getCreater().createPreparer(value);
                result[i].setRelativeIndex(this.preparers[i]);
            }
            return result;
        }

        public String toString()
        {
            return "Parameter[" + this.index + ":" + this.name + "]";
        }
    }
}
