// Stand-in for Eterna (self.micromagic), which no registry serves: splits SQL text into tokens (names, keywords, operators, literals, ? parameters).
package self.micromagic.eterna.dao.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScriptParser
{
    /** "(" ")" "," "=" "<>" "||" and other operators or punctuation. */
    public static final int TYPE_OPERATOR = 1;
    /** A "?" parameter. */
    public static final int TYPE_PARAM = 5;
    /** A name (plain or quoted). */
    public static final int TYPE_NAME = 10;
    /** A string literal ('...'). */
    public static final int TYPE_STRING = 15;
    /** A number. */
    public static final int TYPE_NUMBER = 20;
    /** A keyword; its text is upper case. */
    public static final int TYPE_KEYWORD = 31;
    /** An Eterna flag such as #sub, #param, #const. */
    public static final int TYPE_FLAG = 41;

    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
        "SELECT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "BETWEEN", "EXISTS",
        "ORDER", "BY", "GROUP", "HAVING", "UNION", "ALL", "DISTINCT", "AS", "ON", "JOIN", "LEFT", "RIGHT",
        "INNER", "OUTER", "FULL", "CROSS", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "CASE",
        "WHEN", "THEN", "ELSE", "END", "ASC", "DESC", "LIMIT", "OFFSET", "CREATE", "DROP", "ALTER", "TABLE",
        "INDEX", "VIEW", "PRIMARY", "KEY", "DEFAULT", "CONSTRAINT", "FOREIGN", "REFERENCES", "UNIQUE",
        "CHECK", "WITH", "INTERSECT", "EXCEPT", "MINUS", "ANY", "SOME", "ESCAPE", "USING", "TRUNCATE",
        "GRANT", "REVOKE", "USER", "LEVEL", "SIZE", "COMMENT", "ROWNUM", "FETCH", "FIRST", "NEXT", "ROWS", "ONLY"));

    /**
     * One token of the script.
     */
    public static class Element
    {
        private final int type;
        private final String text;
        private final int position;

        Element(int type, String text, int position)
        {
            this.type = type;
            this.text = text;
            this.position = position;
        }

        public int getType()
        {
            return this.type;
        }

        public String getText()
        {
            return this.text;
        }

        /**
         * Where the token starts in the script.
         */
        public int getPosition()
        {
            return this.position;
        }

        public String toString()
        {
            return this.text;
        }
    }

    /**
     * Splits the script into tokens; comments and white space are dropped.
     *
     * @param level  how deep to parse; only the token level (1) is done here, other values act the same
     */
    public Element[] parseScript(String script, int level)
    {
        List<Element> result = new ArrayList<Element>();
        int len = script.length();
        int i = 0;
        while (i < len)
        {
            char c = script.charAt(i);
            int begin = i;
            if (Character.isWhitespace(c))
            {
                i++;
            }
            else if (c == '-' && i + 1 < len && script.charAt(i + 1) == '-')
            {
                while (i < len && script.charAt(i) != '\n')
                {
                    i++;
                }
            }
            else if (c == '/' && i + 1 < len && script.charAt(i + 1) == '*')
            {
                int end = script.indexOf("*/", i + 2);
                i = end == -1 ? len : end + 2;
            }
            else if (c == '\'')
            {
                i = skipQuoted(script, i, '\'');
                result.add(new Element(TYPE_STRING, script.substring(begin, i), begin));
            }
            else if (c == '"' || c == '`')
            {
                i = skipQuoted(script, i, c);
                result.add(new Element(TYPE_NAME, script.substring(begin, i), begin));
            }
            else if (c == '?')
            {
                i++;
                result.add(new Element(TYPE_PARAM, "?", begin));
            }
            else if (c == '#' && i + 1 < len && Character.isLetter(script.charAt(i + 1)))
            {
                i++;
                while (i < len && Character.isLetterOrDigit(script.charAt(i)))
                {
                    i++;
                }
                result.add(new Element(TYPE_FLAG, script.substring(begin, i), begin));
            }
            else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(script.charAt(i + 1))))
            {
                while (i < len && (Character.isLetterOrDigit(script.charAt(i)) || script.charAt(i) == '.'))
                {
                    i++;
                }
                result.add(new Element(TYPE_NUMBER, script.substring(begin, i), begin));
            }
            else if (Character.isLetter(c) || c == '_' || c == '$')
            {
                while (i < len && isNamePart(script.charAt(i)))
                {
                    i++;
                }
                String word = script.substring(begin, i);
                String upper = word.toUpperCase();
                if (KEYWORDS.contains(upper))
                {
                    result.add(new Element(TYPE_KEYWORD, upper, begin));
                }
                else
                {
                    result.add(new Element(TYPE_NAME, word, begin));
                }
            }
            else
            {
                i++;
                if (i < len)
                {
                    String two = script.substring(begin, i + 1);
                    if ("<>".equals(two) || "<=".equals(two) || ">=".equals(two) || "!=".equals(two)
                            || "||".equals(two))
                    {
                        i++;
                    }
                }
                result.add(new Element(TYPE_OPERATOR, script.substring(begin, i), begin));
            }
        }
        return result.toArray(new Element[result.size()]);
    }

    private static boolean isNamePart(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /**
     * The index after the closing quote (a doubled quote is part of the text).
     */
    static int skipQuoted(String script, int begin, char quote)
    {
        int len = script.length();
        int i = begin + 1;
        while (i < len)
        {
            if (script.charAt(i) == quote)
            {
                if (i + 1 < len && script.charAt(i + 1) == quote)
                {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return len;
    }

    /**
     * Whether the word is an SQL keyword.
     */
    public static boolean isKeyword(String word)
    {
        return word != null && KEYWORDS.contains(word.toUpperCase());
    }

    /**
     * Puts a name (each part of "schema.table") into double quotes when it is a keyword or isn't a
     * plain name; otherwise gives it back as it is.
     */
    public static String checkNameForQuote(String name)
    {
        if (name == null || name.length() == 0)
        {
            return name;
        }
        String[] parts = name.split("\\.", -1);
        StringBuilder buf = null;
        for (int i = 0; i < parts.length; i++)
        {
            String p = parts[i];
            boolean plain = p.length() > 0 && (Character.isLetter(p.charAt(0)) || p.charAt(0) == '_');
            for (int j = 1; plain && j < p.length(); j++)
            {
                plain = isNamePart(p.charAt(j));
            }
            boolean quoted = p.length() > 1 && p.charAt(0) == '"' && p.charAt(p.length() - 1) == '"';
            String r = plain && !KEYWORDS.contains(p.toUpperCase()) || quoted ? p
                    : "\"" + p.replace("\"", "\"\"") + "\"";
            if (r != p && buf == null)
            {
                buf = new StringBuilder();
                for (int j = 0; j < i; j++)
                {
                    buf.append(parts[j]).append('.');
                }
            }
            if (buf != null)
            {
                buf.append(r);
                if (i < parts.length - 1)
                {
                    buf.append('.');
                }
            }
        }
        return buf == null ? name : buf.toString();
    }
}
