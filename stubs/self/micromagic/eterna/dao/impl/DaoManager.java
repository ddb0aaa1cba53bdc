// Stand-in for Eterna (self.micromagic), which no registry serves: fills #const(name) placeholders of scripts from the factory.
package self.micromagic.eterna.dao.impl;

import self.micromagic.eterna.share.EternaException;
import self.micromagic.eterna.share.EternaFactory;

public class DaoManager
{
    private static final String CONST_FLAG = "#const(";

    private DaoManager()
    {
    }

    /**
     * Replaces each "#const(name)" (outside quotes) with the constant of the name: the factory
     * attribute of the name, else the factory object of the name.
     */
    public static String parseConstant(String script, EternaFactory factory) throws EternaException
    {
        if (script == null || script.indexOf(CONST_FLAG) == -1)
        {
            return script;
        }
        StringBuilder buf = new StringBuilder(script.length());
        int len = script.length();
        int i = 0;
        while (i < len)
        {
            char c = script.charAt(i);
            if (c == '\'' || c == '"')
            {
                int end = ScriptParser.skipQuoted(script, i, c);
                buf.append(script, i, end);
                i = end;
            }
            else if (script.startsWith(CONST_FLAG, i))
            {
                int end = script.indexOf(')', i);
                if (end == -1)
                {
                    throw new EternaException("Error #const in script [" + script + "].");
                }
                String name = script.substring(i + CONST_FLAG.length(), end).trim();
                buf.append(getConstant(name, factory));
                i = end + 1;
            }
            else
            {
                buf.append(c);
                i++;
            }
        }
        return buf.toString();
    }

    private static String getConstant(String name, EternaFactory factory)
    {
        if (factory == null)
        {
            throw new EternaException("No factory to find the constant [" + name + "].");
        }
        Object v = factory.getAttribute(name);
        if (v == null)
        {
            v = factory.createObject(name);
        }
        return String.valueOf(v);
    }
}
