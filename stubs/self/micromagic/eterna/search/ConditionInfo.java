// Stand-in for Eterna (self.micromagic), which no registry serves: one condition: property name, link to the previous one (and/or), value, builder name.
package self.micromagic.eterna.search;

public class ConditionInfo
{
    public final String name;
    /** "and" (when null) or "or". */
    public final String linkOpt;
    public final Object value;
    /** The condition builder's name; null for the property's default builder. */
    public final String builderName;

    public ConditionInfo(String name, String linkOpt, Object value, String builderName)
    {
        this.name = name;
        this.linkOpt = linkOpt;
        this.value = value;
        this.builderName = builderName;
    }

    public String toString()
    {
        return "ConditionInfo[" + this.name + " " + this.builderName + " " + this.value + "]";
    }
}
